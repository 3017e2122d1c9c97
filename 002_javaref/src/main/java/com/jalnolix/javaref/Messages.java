/*
 * Looks up strings by key in one shared resource bundle and fills MessageFormat placeholders with
 * one or two arguments, marking keys the bundle lacks instead of throwing.
 */
package com.jalnolix.javaref;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages
{

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.jalnolix.javaref.Resources");

	private Messages()
	{
	}
	
	public static void reloadBundle()
	{
		// Later lookups use the bundle this call returns, resolved against the default locale at
		// this moment.
		bundle = ResourceBundle.getBundle("com.jalnolix.javaref.Resources");
	}

	private static String lookup(String key)
	{
		try
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key comes back wrapped in exclamation marks, e.g. "x" gives "!x!", so
			// formatting still proceeds and the gap shows in the output.
			return '!' + key + '!';
		}
	}

	public static String getMessage(String key)
	{
		return lookup(key);
	}

	public static String formatMessage(String key, Object arg1)
	{
		return MessageFormat.format(lookup(key), arg1);
	}

	public static String formatMessage(String key, Object arg1, Object arg2)
	{
		return MessageFormat.format(lookup(key), arg1, arg2);
	}

}
