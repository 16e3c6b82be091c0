package com.teltemex.sdk.core.smartcard.interfaces.exceptions;

/**
 * SmartCardError - thrown if something unexpected had to occur (programmers fault)
 */
public class SmartCardErrorException extends Exception
{
	// ==================================================================================================================================================================
	// Constructors
	// ==================================================================================================================================================================
	/**
	 * This function is the constructor of the {@link SmartCardErrorException}.<br>
	 * 
	 * @param errorMessage Error message
	 */
	public SmartCardErrorException(String errorMessage)
	{
		// The message is handed to Exception and returned by getMessage(); this class keeps no
		// state of its own.
		super(errorMessage);
	}
}
