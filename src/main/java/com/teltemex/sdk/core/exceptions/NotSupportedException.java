package com.teltemex.sdk.core.exceptions;

/**
 * Exception class extending from the Exception class.
 *
 *<p>Thrown when trying to invoke for example the create connection method in order to transmit APDUs but the 
 *installed smart card wrapper or smart card middleware does not support the transmission of APDUs.
 *<br>This is normally the case when a PKCS#11 smart card wrapper is installed.
 */

public class NotSupportedException extends Exception {
	/**
	 * The message is passed unchanged to Exception, so getMessage() returns exactly this text to
	 * the caller.
	 */
	public NotSupportedException(final String msg) {
		super(msg);
	}
}
