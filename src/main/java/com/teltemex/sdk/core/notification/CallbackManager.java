package com.teltemex.sdk.core.notification;

import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Internal class used as Singleton.
 *<br>Manages the three different callback handler types so that they are transparent usable for the SDK.
 */

public class CallbackManager {
	/**
	 * Created when the class loads, so getInstance() never returns null and needs no locking.
	 */
	private static CallbackManager _myInstance = new CallbackManager();
	/**
	 * One CallbackHandlerManager per reader; lookups depend on ReaderModuleDescription equality.
	 */
	ConcurrentHashMap<ReaderModuleDescription, CallbackHandlerManager> _callbackManagers = new ConcurrentHashMap<ReaderModuleDescription, CallbackHandlerManager>();
	public enum CallbackHandlerType {
		CBTYPE_DEFAULT,
		CBTYPE_APPLICATION,
		CBTYPE_LOGIN
	}
	
	/** Get singleton instance. */
	public static CallbackManager getInstance() {
		return _myInstance;
	}

	/** Set a callback handler. */
	public void setCallbackHandler(ReaderModuleDescription description, CallbackHandlerType type, CallbackHandler handler) {
		CallbackHandlerManager manager;


		// The per-reader manager is created on first use and reused by later calls; of two
		// threads creating it at once, both use the one put first.
		_callbackManagers.putIfAbsent(description, new CallbackHandlerManager());
		manager = _callbackManagers.get(description);
		switch(type)
		{
		case CBTYPE_DEFAULT:
			manager.setDefaultCallbackHandler(handler);
			break;
		case CBTYPE_APPLICATION:
			manager.setApplicationCallbackHandler(handler);
			break;
		// CBTYPE_LOGIN is ignored here; a login handler can be set only through
		// enableLoginCallbackHandler.
		default:
			break;
		}
	}

	/** Enable Login callback handler.
	 * Blocks while another Login Callback Handler is enabled */
	public void enableLoginCallbackHandler(ReaderModuleDescription description, CallbackHandler loginCallbackHandler)
	{
		CallbackHandlerManager manager;

		_callbackManagers.putIfAbsent(description, new CallbackHandlerManager());
		manager = _callbackManagers.get(description);
		// Blocks until any earlier login handler for the same reader has been disabled, because
		// the login semaphore has one permit.
		manager.setLoginCallbackHandler(loginCallbackHandler);
	}

	/** Disable Login Callback handler */
	public void disableLoginCallbackHandler(ReaderModuleDescription description) {
		// Readers without a manager are ignored, and no manager is created for them.
		if (_callbackManagers.containsKey(description)) {
			CallbackHandlerManager manager = _callbackManagers.get(description);
			manager.unsetLoginCallbackHandler();
		}
	}

	/** Get password using callback */
	public char[] getPassword(ReaderModuleDescription description,String subject) {
		// Stays null when the reader has no manager or handler, or when the handler sets no
		// password.
		char[] retVal = null;

		if (_callbackManagers.containsKey(description)) {
			CallbackHandlerManager manager = _callbackManagers.get(description);
			if(manager!=null) {
				CallbackHandler cHandler = manager.getCallbackHandler();
				if(cHandler!=null) {
					PasswordCallback pCb = new PasswordCallback(subject, true);
					try {
						cHandler.handle(new Callback[] {pCb});
					} catch (IOException | UnsupportedCallbackException e) {}
					// Handler errors are not passed on; the result is whatever the callback holds
					// at this point, possibly null.
					retVal = pCb.getPassword();
				}
			}
		}
		return retVal;
	}

	/** Get default callback handler */
	public static CallbackHandler getDefaultCallbackHandler() {
		// Console handler: prints each PasswordCallback prompt and reads one line from System.in.
		// Other callback types are skipped, and end of input gives a null password.
		return new CallbackHandler() {			
			@Override
			public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
				for (Callback c : callbacks) {
					if(c instanceof PasswordCallback) {
						System.out.println(((PasswordCallback)c).getPrompt());
						BufferedReader bufferRead = new BufferedReader(new InputStreamReader(System.in));
						String pw = bufferRead.readLine();
						char[] PIN = null;
						if(pw!=null)
						{
							PIN = pw.toCharArray();
						}
						((PasswordCallback)c).setPassword(PIN);
					}
				}

			}
		};

	}


	/** Internal class managing callback handlers for one reader */
	private class CallbackHandlerManager {
		/**
		 * The login semaphore allows one login handler at a time and is held from set to unset.
		 * The handler semaphore guards the three handler fields.
		 */
		private Semaphore _loginSetSemaphore;
		private Semaphore _handlerSettingSemaphore;
		private CallbackHandler _defaultCallbackHandler;
		private CallbackHandler _loginCallbackHandler;
		private CallbackHandler _applicationCallbackHandler;

		public CallbackHandlerManager() {
			_loginSetSemaphore = new Semaphore(1);
			_handlerSettingSemaphore = new Semaphore(1);
			_defaultCallbackHandler = null;
			_loginCallbackHandler = null;
			_applicationCallbackHandler = null;
		}

		/** Get callback handler*/
		public CallbackHandler getCallbackHandler() {
			// Priority order: login handler, then application handler, then default handler.
			CallbackHandler retVal = _defaultCallbackHandler;

			_handlerSettingSemaphore.acquireUninterruptibly();
			if(_loginCallbackHandler!=null)
				retVal=_loginCallbackHandler;
			else
			{
				if(_applicationCallbackHandler!=null)
					retVal=_applicationCallbackHandler;
			}

			_handlerSettingSemaphore.release();
			return retVal;
		}

		/** Set the login callback handler.
		 * 
		 * Blocks while another login handler is set
		 */
		public void setLoginCallbackHandler(CallbackHandler loginCallbackHandler) {
			// Take sem
			// This permit is still held after the method returns and is given back only by
			// unsetLoginCallbackHandler.
			_loginSetSemaphore.acquireUninterruptibly();
			_handlerSettingSemaphore.acquireUninterruptibly();
			_loginCallbackHandler = loginCallbackHandler;			
			_handlerSettingSemaphore.release();
		}

		/** Unset the login callback handler */
		public void unsetLoginCallbackHandler () {
			// return sem
			_handlerSettingSemaphore.acquireUninterruptibly();
			_loginCallbackHandler = null;
			_handlerSettingSemaphore.release(); 
			// Released after the field is cleared, so a blocked setter starts with no login
			// handler in place.
			_loginSetSemaphore.release();
		}

		/** Set the application callback handler */
		public void setApplicationCallbackHandler(CallbackHandler applicationCallbackHandler) {
			// Set even if sem is taken by login callback handler.
			// While a login handler is set, this handler is stored but getCallbackHandler does
			// not return it.
			_handlerSettingSemaphore.acquireUninterruptibly();
			_applicationCallbackHandler = applicationCallbackHandler;
			_handlerSettingSemaphore.release(); 
		}

		/** Set the default callback handler. */
		public void setDefaultCallbackHandler(CallbackHandler defaultCallbackHandler) {
			_handlerSettingSemaphore.acquireUninterruptibly();
			_defaultCallbackHandler = defaultCallbackHandler;
			_handlerSettingSemaphore.release();
		}
	}
}
