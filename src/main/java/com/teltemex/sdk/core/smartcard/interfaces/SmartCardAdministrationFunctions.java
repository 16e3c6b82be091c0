package com.teltemex.sdk.core.smartcard.interfaces;

import com.teltemex.sdk.core.exceptions.SmartCardInUseException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.types.UserType;

/**
 * This interface defines all functions needed for administration of the smart card (import new pins etc. ...)<br>
 */
public interface SmartCardAdministrationFunctions
{
	/**
	 * This function is called when a smart card has been removed by the user.
	 */
	public void onSmartCardRemovedEvent();

	/**
	 * This function checks the provided PIN for correctness and returns if the PIN could be verified.<br>
	 * 
	 * @param userType type of the user the PIN belongs to
	 * @param PIN      PIN to be verified
	 * @return if PIN matches
	 * 
	 * @throws SmartCardInUseException       if smart card is in use
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 */
	public boolean verifyPIN(UserType userType, char[] PIN) throws SmartCardInUseException, SmartCardNotInsertedException;

	/**
	 * This function sets the given PIN for the given user type.<br>
	 * 
	 * @param userType type of the user the PIN belongs to
	 * @param newPIN   PIN that should be set
	 * @return if setting the PIN was successful
	 * @throws SmartCardInUseException       if smart card is in use
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 */
	public boolean setPIN(UserType userType, char[] newPIN) throws SmartCardInUseException, SmartCardNotInsertedException;

	/**
	 * This function overwrites the current user PIN with the given PIN<br>
	 * Unlike the setPIN function, this function does not have to use UserType parameter<br>
	 * 
	 * @param newPIN new user PIN
	 * @return if overwriting the PIN was successful
	 * @throws SmartCardInUseException       if smart card is in use
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 */
	public boolean overwriteUserPIN(char[] newPIN) throws SmartCardInUseException, SmartCardNotInsertedException;

}
