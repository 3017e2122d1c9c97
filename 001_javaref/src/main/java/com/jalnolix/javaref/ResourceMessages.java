/*
 * Fetches message strings from the com.jalnolix.javaref.Resources bundle and fills MessageFormat
 * placeholders with up to two arguments. A missing key does not throw; it yields the key wrapped
 * in exclamation marks.
 */
package com.jalnolix.javaref;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class ResourceMessages
{
    /**
     * getBundle uses the current default locale, so calling this picks up a changed locale.
     */
    public static void reload()
    {
        bundle = ResourceBundle.getBundle("com.jalnolix.javaref.Resources");
    }

    private static String lookup(String key)
    {
        try
        {
            return bundle.getString(key);
        }
        catch (MissingResourceException ex)
        {
            // Contains no placeholders, so the arguments given to getMessage are dropped from this
            // fallback.
            return "!" + key + '!';
        }
    }

    public static String getMessage(String key)
    {
        return lookup(key);
    }

    public static String getMessage(String key, Object arg)
    {
        return MessageFormat.format(lookup(key), arg);
    }

    public static String getMessage(String key, Object arg0, Object arg1)
    {
        return MessageFormat.format(lookup(key), arg0, arg1);
    }

    private static ResourceBundle bundle = ResourceBundle.getBundle("com.jalnolix.javaref.Resources");
}
