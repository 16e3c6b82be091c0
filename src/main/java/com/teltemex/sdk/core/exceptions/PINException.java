package com.teltemex.sdk.core.exceptions;

/**
 * Exception class extending from the Exception class.
 *
 *<p>Normally thrown when the PIN is wrong.
 */
public class PINException extends Exception {
	/**
	 * Only a message is kept, with no cause and no retry count.
	 */
	public PINException(final String msg)
	{
		super(msg);
	}
}
