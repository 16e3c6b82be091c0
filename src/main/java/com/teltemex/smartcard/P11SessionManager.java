/*
 * Serializes access to a PKCS#11 token per module and reader pair, and keeps one session per pair
 * alive across calls. Each open method takes a one-permit semaphore for the pair, finds the token
 * through the module manager and opens the shared session on first use. The matching close method
 * releases that permit, so every open must be followed by a close; the admin and info classes do
 * this in a finally block. A private open logs in only once and afterwards compares each PIN with
 * the cached one. Mode flags set through setSessionMode decide whether a close logs out or closes
 * the session.
 */
package com.teltemex.smartcard;

import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.ReaderManager;
import com.teltemex.sdk.core.reader.interfaces.ModuleManager;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.core.types.UserType;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class P11SessionManager {
	
	// VARIABLES
	///////////////////////////////////////////
	
	private static P11SessionManager _myInstance = new P11SessionManager();
	/**
	 * One semaphore with a single permit for each module and reader pair, created lazily and never
	 * removed.
	 */
	HashMap<ReaderModuleDescription, Semaphore> _semaphores = null;
	/**
	 * Kept session state for each pair; entries are created on first lookup and never removed, not
	 * even by resetSession.
	 */
	HashMap<ReaderModuleDescription, ManagedSession> _sessions = null;
	
	// INIT
	///////////////////////////////////////////
	
	public static P11SessionManager getInstance()
	{
		return _myInstance;
	}
	
	private P11SessionManager()
	{
		_semaphores = new HashMap<ReaderModuleDescription, Semaphore>();
		_sessions = new HashMap<ReaderModuleDescription, ManagedSession>();
	}
	
	// SEMAPHOR
	///////////////////////////////////////////
	
	private synchronized Semaphore getSemaphore( String moduleName, String readerName )
	{
		// Synchronized so that two threads asking for the same pair at once get the same
		// semaphore; the key is a newly built description, so the lookup relies on its equals and
		// hashCode.
		Semaphore retVal = null;
		ReaderModuleDescription description = new ReaderModuleDescription(moduleName, readerName);
		if (_semaphores.containsKey(description)) retVal = _semaphores.get(description);
		else {
			retVal = new Semaphore(1);
			_semaphores.put(description, retVal);
		}
		return retVal;
	}	

	/**
	 * The same lazy lookup as getSemaphore, but for session state; callers change the returned
	 * object's fields outside this lock.
	 */
	private synchronized ManagedSession getSession( String moduleName, String readerName )
	{
		ManagedSession retVal = null;
		ReaderModuleDescription description = new ReaderModuleDescription(moduleName, readerName);
		if (_sessions.containsKey(description)) retVal = _sessions.get(description);
		else {
			retVal = new ManagedSession();
			_sessions.put(description, retVal);
		}
		return retVal;
	}
	
	// SESSIONS
	///////////////////////////////////////////
	
	public Session openPrivateSession( UserType user, String moduleName, String readerName, char[] PIN ) 
		throws SmartCardNotInsertedException, PINException 
	{
		Session retVal = null;
		
		// true logs in as the normal user and false as the security officer; every type other than
		// USER_TYPE_ADMIN counts as a card user.
		boolean cardUser = true;
		if (user == UserType.USER_TYPE_ADMIN) cardUser = false;
		
		Token token = null;
		try {
			// Blocks until the pair's permit is free. The permit is still held when this method
			// returns or throws, and only a close method releases it. If the wait is interrupted,
			// the method returns null.
			getSemaphore(moduleName, readerName).acquire();
			try {
				ModuleManager m = ReaderManager.getInstance().getModuleManager();
				// getToken is looked up by reflection on the runtime class; any failure here or
				// inside the call leaves token null, which is reported as no card inserted.
				Method method = m.getClass().getMethod("getToken",new Class[]{String.class, String.class});
				try { token = (Token)method.invoke(m, new Object[]{moduleName, readerName}); }
				catch (Exception ex) { }
			}catch (Exception ex) { }
			if (token == null) throw new SmartCardNotInsertedException("currently there is no smartcard inserted");
			else {
				ManagedSession mS = getSession(moduleName,readerName);
				try {
					// A session is opened only when none is kept for the pair, so later calls
					// reuse it.
					if (mS._session == null) {
						mS._session = token.openSession(true, true, null, null);
						mS._isLoggedIn = false;
					}
					// The card sees a login only once per kept session; later calls are checked
					// against the cached PIN and the user type logged in. The array reference is
					// stored, not a copy, so later changes the caller makes to it show up here.
					if (mS._isLoggedIn == false) {
						mS._session.login(cardUser, PIN);
						mS._isLoggedIn = true;
						mS._cachedPIN = PIN;
						mS._isCardUser = cardUser;
					}
					// Example: after a login as user with PIN 1234, a call with 9999, or with 1234
					// as admin, throws PINException without contacting the card.
					if (Arrays.equals(mS._cachedPIN, PIN)==false || mS._isCardUser != cardUser) 
						throw new PINException("pin error - invalid PIN");
					retVal = mS._session;
				} catch (TokenException ex) { 
					// A TokenException raised after a session exists comes from the login and is
					// reported as a PIN error; the session stays kept and not logged in. One
					// raised by openSession is reported as a missing card.
					if (mS._session != null)
						throw new PINException ("pin error - " + ex.getMessage());
					else
						throw new SmartCardNotInsertedException("currently there is no smartcard inserted");
				}
			}
		} 
		catch (InterruptedException ex) { }

		return retVal;
	}
	
	public Session openPublicSession( String moduleName, String readerName )
			throws SmartCardNotInsertedException 
	{
		Session retVal = null;
		
		Token token = null;
		try {
			getSemaphore(moduleName, readerName).acquire();
			try {
				ModuleManager m = ReaderManager.getInstance().getModuleManager();
				Method method = m.getClass().getMethod("getToken",new Class[]{String.class, String.class});
				try { token = (Token)method.invoke(m, new Object[]{moduleName, readerName}); }
				catch (Exception ex) { }
			}catch (Exception ex) { }
			if (token == null) throw new SmartCardNotInsertedException("currently there is no smartcard inserted");
			else {
				try {
					ManagedSession mS = getSession(moduleName,readerName);
					// Opens the shared session when needed but never logs in; if a private call
					// already logged in, that logged-in session is returned.
					if (mS._session == null) {
						mS._session = token.openSession(true, true, null, null);
						mS._isLoggedIn = false;
					}
					retVal = mS._session;
				} catch (TokenException ex) { 
					throw new SmartCardNotInsertedException("currently there is no smartcard inserted");
				}
			}
		} 
		catch (InterruptedException ex) { }

		return retVal;
	}
	
	public void closePrivateSession ( String moduleName, String readerName )
		throws SmartCardNotInsertedException 
	{
		// In private mode nothing is logged out or closed. In public mode only the login is
		// dropped, the session stays open and the cached PIN is kept. With neither mode set, the
		// method logs out, forgets the PIN and closes the session, so the next private open logs
		// in afresh.
		ManagedSession mS = getSession(moduleName, readerName);
		if (mS._session != null) { 
			try { 
				if (mS._isPublicMode == true) {
					if (mS._isLoggedIn == true) {
						mS._session.logout();
						mS._isLoggedIn = false;
					}
				}
				else if (mS._isPrivateMode == false) {
					if (mS._isLoggedIn == true) {
						mS._session.logout();
						mS._isLoggedIn = false;
						mS._cachedPIN = null;
					}
					mS._session.closeSession();
					mS._session = null;
				} 
			}
			catch (TokenException ex) { 
				throw new SmartCardNotInsertedException("currently there is no smartcard inserted");
			}
			finally { 
				Semaphore s = getSemaphore(moduleName, readerName);
				// The permit is released only when none is free, so a close without a matching
				// open never raises the count above one.
				if (s.availablePermits() == 0) s.release();
			}
		} 
		else {
			Semaphore s = getSemaphore(moduleName, readerName);
			if (s.availablePermits() == 0) s.release();
		}
	}
	
	public void closePublicSession ( String moduleName, String readerName )
			throws SmartCardNotInsertedException 
	{
		ManagedSession mS = getSession(moduleName, readerName);
		if (mS._session != null) { 
			try { 
				// The session is closed only when neither mode is set; this method never calls
				// logout.
				if (mS._isPrivateMode == false && mS._isPublicMode == false) {
					mS._session.closeSession();
					mS._session = null;
				} 
			}
			catch (TokenException ex) { 
				throw new SmartCardNotInsertedException("currently there is no smartcard inserted");
			}
			finally { 
				Semaphore s = getSemaphore(moduleName, readerName);
				if (s.availablePermits() == 0) s.release();
			}
		} 
		else {
			Semaphore s = getSemaphore(moduleName, readerName);
			if (s.availablePermits() == 0) s.release();
		}
	}
	
	// SESSION MODES
	///////////////////////////////////////////
	
	public void setSessionMode ( String moduleName, String readerName, boolean isPrivate, boolean isPublic ) 
		throws Exception 
	{
		ManagedSession mS = getSession(moduleName, readerName);
		// Setting both modes at once is rejected before any flag changes; setting both to false
		// restores the default close behaviour.
		if (isPrivate == true && isPublic == true) throw new Exception("invalid arguments");
		mS._isPrivateMode = isPrivate;
		mS._isPublicMode = isPublic;
	}
	
	public boolean isPrivateMode ( String moduleName, String readerName )
	{
		ManagedSession mS = getSession(moduleName, readerName);
		return mS._isPrivateMode;
	}
	
	public boolean isPublicMode ( String moduleName, String readerName )
	{
		ManagedSession mS = getSession(moduleName, readerName);
		return mS._isPublicMode;
	}
	
	public void resetSession ( String moduleName, String readerName ) 
	{
		// Clears the modes and drops the session reference without calling logout or closeSession
		// and without touching the permit. The cached PIN and user type stay, but the next open
		// starts a new session and a new login.
		ManagedSession mS = getSession(moduleName, readerName);
		mS._isPrivateMode = false;
		mS._isPublicMode = false;
		mS._session = null;
		mS._isLoggedIn = false;
	}
	
	// CLASS
	/////////////////////////////////////
	
	private class ManagedSession 
	{
		/**
		 * The shared session for the pair, or null when none is kept.
		 */
		public Session _session = null;
		public boolean _isLoggedIn = false;
		/**
		 * User type of the current login; true means card user.
		 */
		public boolean _isCardUser = true;
		/**
		 * When set, neither close method logs out or closes the session.
		 */
		public boolean _isPrivateMode = false;
		/**
		 * When set, closePrivateSession only logs out and closePublicSession keeps the session.
		 */
		public boolean _isPublicMode = false;
		/**
		 * PIN of the current login, compared against later private opens; it is cleared only when
		 * closePrivateSession closes the session.
		 */
		public char[] _cachedPIN = null;
		
		public ManagedSession()
		{
		}
	}
}
