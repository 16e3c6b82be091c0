package com.teltemex.sdk.core.smartcard.interfaces.exceptions;

/**
 * InvalidSmartCardObject - thrown if wrong {@link SmartCardObject} is used.
 */
public class InvalidSmartCardObjectException extends Exception
{

	// ==================================================================================================================================================================
	// Constructors
	// ==================================================================================================================================================================
	/**
	 * This function is the constructor of the {@link InvalidSmartCardObjectException}.<br>
	 * 
	 * @param errorMessage Error message
	 */
	public InvalidSmartCardObjectException(String errorMessage)
	{
		// The message is handed to Exception and returned by getMessage(); this class keeps no
		// state of its own.
		super(errorMessage);
	}
}
