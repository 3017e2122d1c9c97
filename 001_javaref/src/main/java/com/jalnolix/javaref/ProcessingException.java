/*
 * Checked exception that carries only a message string.
 */
package com.jalnolix.javaref;

class ProcessingException extends Exception
{
	public ProcessingException(String msg)
	{
		super(msg);
	}
}
