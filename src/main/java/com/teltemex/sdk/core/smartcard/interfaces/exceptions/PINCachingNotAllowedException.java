package com.teltemex.sdk.core.smartcard.interfaces.exceptions;

/**
 * PINCachingNotAllowed - thrown if caching PIN is not allowed.
 */
public class PINCachingNotAllowedException extends Exception
{
	// ==================================================================================================================================================================
	// Constructors
	// ==================================================================================================================================================================
	/**
	 * This function is the constructor of the {@link PINCachingNotAllowedException}.<br>
	 * 
	 * @param errorMessage Error message
	 */
	public PINCachingNotAllowedException(String errorMessage)
	{
		// The message is handed to Exception and returned by getMessage(); this class keeps no
		// state of its own.
		super(errorMessage);
	}
}
