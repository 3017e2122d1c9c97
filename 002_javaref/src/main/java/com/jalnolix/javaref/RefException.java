package com.jalnolix.javaref;

/**
 * Exception of JavaRef whose message is reported as it is.
 */
class RefException extends Exception {
    /**
     * Creates the exception with the given message.
     * @param message
     *            The message text.
     */
    public RefException(String message) {
        super(message);
    }
}
