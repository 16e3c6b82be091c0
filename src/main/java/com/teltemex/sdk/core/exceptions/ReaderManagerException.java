package com.teltemex.sdk.core.exceptions;

/**
 * Exception class extending from the Exception class.
 *
 *<p>Normally thrown by the SDK when working with the ReaderManager class.
 */

public class ReaderManagerException extends Exception {
	  /**
	   * Message only; ReaderManager throws it for registration and attach or detach state errors.
	   */
	  public ReaderManagerException( final String msg ) {
		    super( msg );
	  }
}
