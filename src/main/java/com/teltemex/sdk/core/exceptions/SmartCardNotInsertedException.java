package com.teltemex.sdk.core.exceptions;

/**
 * Exception class extending from the Exception class.
 *
 *<p>Normally thrown when querying the currently installed smart card
 *but the card was already removed from the system.
 */
public class SmartCardNotInsertedException extends Exception {
	/**
	 * ReaderManager catches this and continues with a null Smartcard.
	 */
	public SmartCardNotInsertedException(final String msg)
	{
		super(msg);
	}
}
