package com.teltemex.sdk.jce;

import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.notification.CallbackManager;
import com.teltemex.sdk.core.notification.types.ReaderState;
import com.teltemex.sdk.core.notification.types.ReaderStateBundle;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.PINCachingNotAllowedException;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.crypto.spis.DigestSpi;
import com.teltemex.sdk.jce.crypto.spis.KeyGenSpi;
import com.teltemex.sdk.jce.crypto.spis.KeyPairGenSpi;
import com.teltemex.sdk.jce.crypto.spis.KeyStoreSpi;
import com.teltemex.sdk.jce.crypto.spis.SecureRandomSpi;
import com.teltemex.sdk.jce.crypto.spis.SignatureSpi;
import com.teltemex.sdk.jce.crypto.spis.SingleBlockCipherSpi;
import com.teltemex.sdk.jce.crypto.spis.StreamCipherSpi;
import com.teltemex.sdk.jce.interfaces.SmartCardCryptoFactory;
import com.teltemex.sdk.jce.interfaces.SmartCardExtension;
import com.teltemex.sdk.jce.service.SmartCardService;

import java.security.AuthProvider;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Provider class to enable usage of smartcards with Java Cryptographic
 * Extensions (JCE). First step for the JCE integration is creating the
 * provider object. Within this constructor the AuthProvider constructor must
 * be invoked. This provider is the centralized point of communication between
 * smartcard specific objects and the JCE.
 */
public class SmartCardAuthProvider extends AuthProvider {

	/**
	 * Internal Observer-Pattern based notifier-class. It is used to forward
	 * updates about the reader state from within this provider to its observers
	 * (including the current status of the reader and/or smartcard).
	 */
	class ProviderObservable extends Observable {
		/**
		 * Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		 * the flag afterwards, so it is set on every call to make each update reach the observers.
		 */
		@Override
		public void notifyObservers(Object arg) {
			super.setChanged();
			super.notifyObservers(arg);
		}
	};

	/**
	 * Key for Config-Property for black listing unsupported algorithms
	 */
	public final static String CONFIG_DISABLED_ALGORITHMS = "DISABLED_ALGORITHMS";

	/**
	 * Reference to the internally used implementation of
	 * "SmartCardExtension")
	 */
	private SmartCardExtension _extension = null;
	/**
	 * Reference to the used factory of JCE module
	 */
	private SmartCardCryptoFactory _factory = null;
	/**
	 * Reference to the used reader object for smartcard communication
	 */
	private Reader _reader = null;
	/**
	 * Observer registered for updates with reader. Enables this provider to
	 * forward notifications about a reader state change
	 */
	protected Observer _myObserver = new Observer() {
		@Override
		public void update(Observable o, Object arg) {

			// The reader is expected to pass a ReaderStateBundle; any other argument type throws
			// ClassCastException, and a null argument throws NullPointerException on the next
			// line.
			ReaderStateBundle stateBundle = (ReaderStateBundle) arg;

			try {
				// Insertion registers the services; removal and detach drop all of them. Other
				// states change nothing but are still forwarded.
				switch (stateBundle.readerState) {
				case READER_CARD_INSERTED:
					// putService replaces an existing service of the same type and algorithm name,
					// so a repeated insertion event does not duplicate services.
					SmartCardAuthProvider.this.registerAlgorithms();
					break;
				case READER_CARD_REMOVED:
					// fall through
				case READER_DETACHED:
					SmartCardAuthProvider.this.unregisterAlgorithms();
					break;
				default:
					break;
				}
			} catch (SmartCardNotInsertedException e) {
				// card gone again: the update is still forwarded below
			}

			// forward update to observers
			_myObservable.notifyObservers(stateBundle);
		}
	};
	/**
	 * This property perform the actual notification to the observers about a
	 * state change of the observed reader.
	 */
	private ProviderObservable _myObservable = null;

	/**
	 * Secondary constructor. Introduces flexibility concerning what kind of
	 * reader / smartcard should be used.
	 * 
	 * @param name
	 *            Name of the provider
	 * @param version
	 *            Version number of the provider
	 * @param info
	 *            General usage-information of the provider
	 * @param config
	 *            Provider-specific configparameters
	 * @param reader
	 *            The reader used for this provider
	 * @param extension
	 *            The extension for the smartcard used in this provider
	 * @param factory
	 *            Factory used within this provider
	 */
	protected SmartCardAuthProvider(String name, double version, String info, Properties config, Reader reader,
			SmartCardExtension extension, SmartCardCryptoFactory factory) {

		// Lets a subclass choose the provider name, version and info string freely.
		super(name, version, info);
		initProvider(config, reader, extension, factory);
	}

	/**
	 * Convenience constructor using the given reader. It is not allowed to
	 * pass null as reader parameter.
	 * 
	 * @param config
	 *            Provider-specific configuration parameters
	 * @param reader
	 *            Reader to be used for this provider.
	 * @param extension
	 *            The extension of the smartcard to use
	 * @param factory
	 *            The factory to use
	 */
	public SmartCardAuthProvider(Properties config, Reader reader, SmartCardExtension extension,
			SmartCardCryptoFactory factory) {
		// The reader is dereferenced here, before initProvider, so a null reader fails with
		// NullPointerException. The version is fixed at 1.0.
		super("TELTEMEX SmartCard Provider listening on " + reader.getReaderModuleDescription().getReaderName() + " ("
				+ reader.getReaderModuleDescription().getModuleName() + ")", 1.0, "Example Vendor");
		// init provider with given parameters
		initProvider(config, reader, extension, factory);
	}

	/**
	 * 
	 * Register the available algorithms to the JCE. This is done
	 * automatically, if a smartcard is inserted.
	 */
	protected void registerAlgorithms() throws SmartCardNotInsertedException {

		// Re-read on each registration, so a change to the disabled list takes effect at the next
		// card insertion.
		Vector<String> blackList = this.getDisabledAlgorithms();

		// register supported RNG (if allowed and supported)
		if ((!blackList.contains("HRNG")) && _extension.getSupportsRNG()) {
			Service rand = new SmartCardService(this, "SecureRandom", "HRNG", SecureRandomSpi.class.getName(), null,
					null);
			putService(rand);
		}

		// register supported Keyhandling
		if (!blackList.contains("Smartcard")) {
			Service keystore = new SmartCardService(this, "KeyStore", "Smartcard", KeyStoreSpi.class.getName(), null,
					null);
			putService(keystore);
		}

		// register supported key generators
		for (Algorithm keyGen : _factory.getSupportedKeyGens()) {
			// The disabled list is matched by exact, case-sensitive equality against the JCE name.
			if (!blackList.contains(keyGen.getJCEName())) {
				// possible additional attributes
				HashMap<String, String> attributes = null;
				// add service to provider object
				Service service = new SmartCardService(this, "KeyGenerator", keyGen, KeyGenSpi.class.getName(), null,
						attributes);
				putService(service);
			}
		}

		// register supported key pair generators
		for (Algorithm keyPairGen : _factory.getSupportedKeyPairGens()) {
			if (!blackList.contains(keyPairGen.getJCEName())) {
				// possible additional attributes
				HashMap<String, String> attributes = null;
				// add service to provider object
				Service service = new SmartCardService(this, "KeyPairGenerator", keyPairGen,
						KeyPairGenSpi.class.getName(), null, attributes);
				putService(service);
			}
		}

		// register supported stream cipher algos
		for (Algorithm cipher : _factory.getSupportedStreamCiphers()) {
			if (!blackList.contains(cipher.getJCEName())) {
				// retrieve any other supported mode/padding
				String smodes = cipher.getProperty(Algorithm.SUPPORTED_OPERATION_MODES_KEY);
				String spads = cipher.getProperty(Algorithm.SUPPORTED_PADDINGS_KEY);

				HashMap<String, String> attributes = new HashMap<String, String>();
				attributes.put(Algorithm.SUPPORTED_OPERATION_MODES_KEY, smodes);
				attributes.put(Algorithm.SUPPORTED_PADDINGS_KEY, spads);

				// add the service to the provider
				Service service = new SmartCardService(this, "Cipher", cipher, StreamCipherSpi.class.getName(), null,
						attributes);
				putService(service);
			}
		}

		// register supported non-streaming cipher algos
		for (Algorithm cipher : _factory.getSupportedSingleBlockCiphers()) {
			// Stream and single-block ciphers share the "Cipher" type, so a name present in both
			// lists ends up as the single-block service, which is put last.
			if (!blackList.contains(cipher.getJCEName())) {

				// possible additional attributes
				HashMap<String, String> attributes = null;
				// add service to provider object
				Service service = new SmartCardService(this, "Cipher", cipher, SingleBlockCipherSpi.class.getName(),
						null, attributes);
				putService(service);
			}
		}

		// register supported digests
		for (Algorithm digest : _factory.getSupportedDigests()) {
			if (!blackList.contains(digest.getJCEName())) {

				// add the service to the provider
				Service service = new SmartCardService(this, "MessageDigest", digest, DigestSpi.class.getName(), null,
						null);

				putService(service);
			}
		}

		// register supported signatures
		for (Algorithm signature : _factory.getSupportedSignatures()) {
			if (!blackList.contains(signature.getJCEName())) {

				// add the service to the provider
				Service service = new SmartCardService(this, "Signature", signature, SignatureSpi.class.getName(),
						null, null);

				putService(service);
			}
		}

	}

	/**
	 * Unregisters all previously registered services. This is done
	 * automatically, if the smartcard is removed.
	 */
	protected void unregisterAlgorithms() {
		// unregister all registered services within the provider
		for (Service s : this.getServices()) {
			// Removes every service of this provider, not only the ones added by
			// registerAlgorithms.
			this.removeService(s);
		}
	}

	/**
	 * Returns list of disabled algorithms from this provider's configuration.
	 * 
	 * @return Vector containing the disabled algorithm names, if existing or an
	 *         empty vector otherwise
	 */
	private Vector<String> getDisabledAlgorithms() {
		// retrieve disabled algorithm list
		Vector<String> retVal = new Vector<String>();

		// The config passed at construction was copied into these properties. Entries are
		// separated by ";" with no trimming: "HRNG;MD5" disables two names, "HRNG; MD5" disables
		// "HRNG" and " MD5", and "HRNG;" disables only "HRNG".
		String data = this.getProperty(CONFIG_DISABLED_ALGORITHMS);
		if (data != null) {
			for (String s : data.split(";")) {
				retVal.add(s);
			}
		}
		return retVal;
	}

	/**
	 * Checks, if the provider is supported on the associated card. This is done
	 * by verifying, if a smartcard-instance can be created for the associated
	 * card. Thus, the result is only eligible if a card is really inserted.
	 * 
	 * @return true, if a token is inserted on the associated reader
	 */
	protected boolean checkSupported() {
		// Only SmartCardNotInsertedException yields false; any other exception from getSmartcard
		// propagates to the caller.
		boolean retVal = true;
		try {
			// trigger method that creates a smartcard. If it's not inserted,
			// an exception is thrown
			_reader.getSmartcard();
		} catch (SmartCardNotInsertedException e) {
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Initialization method in order to setup all needed properties of this
	 * provider
	 * 
	 * @param config
	 *            Provider-specific configuration parameter
	 * @param reader
	 *            Reader to be used within this provider
	 * @param extension
	 *            Extension of the smartcard to be used
	 * @param factory
	 *            JCE factory to be used with this provider
	 */
	private void initProvider(Properties config, Reader reader, SmartCardExtension extension,
			SmartCardCryptoFactory factory) {

		// initialize with given parameters
		if (config != null) {
			// Entries are copied, so later changes to the config object are not seen by this
			// provider.
			this.putAll(config);
		}

		// Fields are set before the observer is registered, because the observer's registration
		// path uses _extension and _factory.
		this._reader = reader;
		this._extension = extension;
		this._factory = factory;

		// use default callback handler for this reader by default, so we don't
		// need to implement a callback handler in every application
		CallbackManager.getInstance().setCallbackHandler(_reader.getReaderModuleDescription(),
				CallbackManager.CallbackHandlerType.CBTYPE_DEFAULT, CallbackManager.getDefaultCallbackHandler());

		// setup observer mechanism
		this._myObservable = new ProviderObservable();
		// Registered only after _myObservable exists, since every update is forwarded to it.
		reader.addObserver(_myObserver);

		// if a card is already inserted and usable, register the algorithms
		// right away
		if (_reader.getReaderState() == ReaderState.READER_CARD_INSERTED) {
			if (checkSupported()) {
				try {
					this.registerAlgorithms();
				} catch (SmartCardNotInsertedException e) {
				}
			}
		}
	}

	// getter

	/**
	 * Returns the JCE factory that is used in this provider.
	 * 
	 * @return JCE factory used here
	 */
	public SmartCardCryptoFactory getSmartCardCryptoFactory() {
		return this._factory;
	}

	/**
	 * Returns the reader used in this provider.
	 * 
	 * @return Reader used here
	 */
	public Reader getReader() {
		return this._reader;
	}

	/**
	 * Returns the extension of the smartcard used in this provider.
	 * 
	 * @return Extension of the used smartcard
	 */
	public SmartCardExtension getSmartCardExtension() {
		return this._extension;
	}

	/**
	 * Returns the state of the reader used in this provider.
	 * 
	 * @return State of the reader used in this provider.
	 */
	public ReaderState getReaderState() {
		return this._reader.getReaderState();
	}

	// end of getter methods
	// override methods

	/**
	 * Login handler. In order to make a successful login, we need to be sure
	 * that the smartcard is inserted. Only then (more precisely, only if a
	 * smartcard instance can be created) the PIN is cached.
	 * 
	 * @param subject
	 *            Subject for the login (its string form is passed along with
	 *            the PIN request).
	 * @param handler
	 *            CallbackHandler to receive PIN entry
	 */
	@Override
	public void login(Subject subject, CallbackHandler handler) throws LoginException {
		// set given callback handler for this reader so it is used henceforth
		CallbackManager.getInstance().enableLoginCallbackHandler(_reader.getReaderModuleDescription(), handler);

		// A null subject asks with a plain prompt. The PIN is requested before it is known
		// whether a card is inserted.
		char[] PIN = CallbackManager.getInstance().getPassword(_reader.getReaderModuleDescription(),
				subject != null ? subject.toString() : "Please enter your user PIN");

		try {
			// If caching is not allowed, login completes without any PIN being cached.
			this._reader.getSmartcard().getSmartCardCryptoFunctions().setCachedPIN(PIN, true);
		} catch (SmartCardNotInsertedException e1) {
			// a failed login gives the login handler's place back, as logout does
			CallbackManager.getInstance().disableLoginCallbackHandler(_reader.getReaderModuleDescription());
			throw new LoginException("currently there is no smartcard inserted");
		} catch (PINException e) {
			CallbackManager.getInstance().disableLoginCallbackHandler(_reader.getReaderModuleDescription());
			throw new LoginException(e.getMessage());
		} catch (PINCachingNotAllowedException e) {
			// PIN caching not allowed: ignored
		}
	}

	/**
	 * Logout implementation of this provider. Clears the PIN-Cache if a
	 * smartcard is inserted.
	 */
	@Override
	public void logout() throws javax.security.auth.login.LoginException {
		// reset given callback handler for this reader, as it is no longer
		// valid
		CallbackManager.getInstance().disableLoginCallbackHandler(_reader.getReaderModuleDescription());

		try {
			// The login handler is already disabled at this point, even when the exception below
			// is thrown because no card is inserted.
			this._reader.getSmartcard().getSmartCardCryptoFunctions().setCachedPIN(null, true);
		} catch (SmartCardNotInsertedException e) {
			throw new LoginException("currently there is no smartcard inserted");
		} catch (PINException e) {
		} catch (PINCachingNotAllowedException e) {
		}
	}

	/**
	 * Register given Callback handler for this reader in the CallbackManager.
	 */
	@Override
	public void setCallbackHandler(CallbackHandler handler) {
		// Set as the application handler; the default handler installed in initProvider is
		// registered separately.
		CallbackManager.getInstance().setCallbackHandler(_reader.getReaderModuleDescription(),
				CallbackManager.CallbackHandlerType.CBTYPE_APPLICATION, handler);
	}

	// override methods end
	// observer register/unregister methods

	/**
	 * Adds an observer to be notified about an update of this provider (e.g.
	 * card inserted).
	 * 
	 * @param o
	 *            Observer implementation to be notified about change
	 */
	public void addObserver(Observer o) {
		// Observers are notified only when the reader reports a state change, always after
		// services have been registered or removed.
		this._myObservable.addObserver(o);
	}

	/**
	 * Removes an observer from being notified about an update of this provider
	 * (If an observer no longer wants to be notified about a state change).
	 * 
	 * @param o
	 *            Observer implementation to be deregistered
	 */
	public void removeObserver(Observer o) {
		this._myObservable.deleteObserver(o);
	}
	// observer register/unregister methods end
}
