package com.teltemex.sdk.core.exceptions;

/**
 * Exception class extending from the Exception class.
 *
 *<p>Normally thrown by the SDK when trying to perform an action that requires exclusive
 *smart card access but the smart card is already used by another application or by a this SDK.
 *<br>Example: performing an RFC3447 based signature should be performed exclusive by the SDK.
 */

public class SmartCardInUseException extends Exception {
	/**
	 * Only a message is stored and no cause is chained, so the text must say who holds the card.
	 */
	public SmartCardInUseException( final String msg ) {
	    super( msg );
}
}
