/*
 * Performs PIN administration on one card reader: checking a PIN, changing a user's or the
 * security officer's own PIN, and letting the security officer set a new user PIN. Each operation
 * first refuses to run while the pair is in private session mode. It then logs in through the
 * shared session manager and always calls closePrivateSession in a finally block to release the
 * reader's permit. PINs the caller does not supply are requested through the callback manager,
 * keyed by this module and reader.
 */
package com.teltemex.smartcard.impls;

import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardInUseException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.notification.CallbackManager;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.core.smartcard.interfaces.SmartCardAdministrationFunctions;
import com.teltemex.sdk.core.types.UserType;
import com.teltemex.smartcard.P11SessionManager;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

public class P11SmartCardAdmin implements SmartCardAdministrationFunctions {
	
	// VARIABLES
	///////////////////////////////////////////
	
	private static final String SUBJECT_SO_PIN = "Please enter SO PIN";
	private static final String SUBJECT_USER_PIN = "Please enter your user PIN";
	
	private String _moduleName = null;
	private String _readerName = null;
	
	// PRIVATE
	///////////////////////////////////////////
	
	private char[] getPIN( String subject ) {
		// Asks the registered callback for a password for this module and reader; subject is the
		// prompt text.
		char[] retVal = CallbackManager.getInstance().getPassword(
			new ReaderModuleDescription(_moduleName, _readerName), subject);
		return retVal;
	}

	// INIT
	///////////////////////////////////////////
	
	public P11SmartCardAdmin( String moduleName, String readerName ) {
		_moduleName = moduleName;
		_readerName = readerName;
	}
	
	// PIN FUNCTIONS
	///////////////////////////////////////////
	
	@Override
	public boolean verifyPIN(UserType uType, char[] PIN) 
		throws SmartCardInUseException, SmartCardNotInsertedException {	
		boolean retVal = false;
		// In private mode the kept login can be neither checked nor replaced, so the call is
		// refused before any permit is taken.
		if (P11SessionManager.getInstance().isPrivateMode(_moduleName, _readerName) == true)
			throw new SmartCardInUseException("global private session is active - you verify the PIN as long as it is active");		
		try { 
			// A non-null session means the login or the cached-PIN comparison passed. A PIN error
			// gives false, while a missing-card exception still propagates after the permit is
			// released.
			if (P11SessionManager.getInstance().openPrivateSession(uType, _moduleName, _readerName, PIN) != null)
				retVal = true;
		} 
		catch (PINException ex) {
			retVal = false;
		}
		finally {
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);
		}	
		return retVal;
	}

	@Override
	public boolean setPIN(UserType uType, char[] newPIN)
		throws SmartCardInUseException, SmartCardNotInsertedException {
		boolean retVal = false;
		String subject = null;
		if (P11SessionManager.getInstance().isPrivateMode(_moduleName, _readerName) == true)
			throw new SmartCardInUseException("global private session is active - you can't change the PIN as long it is active");
		// Any type other than admin or user leaves subject null.
		switch (uType) {
			case USER_TYPE_ADMIN: subject = SUBJECT_SO_PIN; break;
			case USER_TYPE_USER: subject = SUBJECT_USER_PIN; break;
		}
		// The current PIN is requested, used to log in, and then passed to setPIN as the old PIN.
		char[] PIN = getPIN(subject);
		try 
		{ 
			Session session = 
				P11SessionManager.getInstance().openPrivateSession(uType, _moduleName, _readerName, PIN);
			if (session != null) {
				// If the card rejects the change, it raises a TokenException, and the method
				// returns false.
				session.setPIN(PIN, newPIN);
				retVal = true;
			}
		} 
		catch (TokenException ex) {
			retVal = false;
		}
		catch (PINException ex) {
			retVal = false;
		}
		finally {
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);
		}
		return retVal;
	}
	
	@Override
	public boolean overwriteUserPIN(char[] newPIN)
		throws SmartCardInUseException, SmartCardNotInsertedException {
		boolean retVal = false;
		if (P11SessionManager.getInstance().isPrivateMode(_moduleName, _readerName) == true)
			throw new SmartCardInUseException("global private session is active - SO can not be logged in");		
		// Only the security officer's PIN is requested; the user's current PIN is not needed.
		char[] PIN = getPIN(SUBJECT_SO_PIN);
		try { 
			Session session = 
				P11SessionManager.getInstance().openPrivateSession(UserType.USER_TYPE_ADMIN, _moduleName, _readerName, PIN);
			if (session != null) {
				// initPIN sets the user PIN from within the security officer's login session.
				session.initPIN(newPIN);
				retVal = true;
			}
		} 
		catch (TokenException ex) {
			retVal = false;
		}
		catch (PINException ex) {
			retVal = false;
		}
		finally {
			P11SessionManager.getInstance().closePrivateSession(_moduleName, _readerName);
		}
		return retVal;
	}
	
	// CALLS FROM SDK
	///////////////////////////////////////////

	@Override
	public void onSmartCardRemovedEvent() {
	}
}
