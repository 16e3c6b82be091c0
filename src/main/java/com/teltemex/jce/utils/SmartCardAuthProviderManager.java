/*
 * Keeps a process-wide registry of SmartCardAuthProvider objects, one per attached reader, each
 * also installed in java.security.Security. Registering attaches a reader through ReaderManager,
 * builds a SmartCardExtensionImpl and a SmartCardCryptoFactoryImpl on it, wraps them in a
 * provider, and adds the provider to Security and to _providers; unregistering detaches the reader
 * and removes the provider. At most one legacy provider is held in _legacyProvider, and removing
 * the normal provider on its reader removes it too. As the ReaderManager's system event handler,
 * the manager registers a provider when a reader is added and unregisters it when that reader is
 * removed.
 */
package com.teltemex.jce.utils;

import com.teltemex.jce.impls.SmartCardCryptoFactoryImpl;
import com.teltemex.jce.impls.SmartCardExtensionImpl;
import com.teltemex.sdk.core.exceptions.ReaderManagerException;
import com.teltemex.sdk.core.notification.interfaces.SystemEventHandler;
import com.teltemex.sdk.core.notification.types.ReaderState;
import com.teltemex.sdk.core.reader.ReaderManager;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.reader.types.ReaderModuleDescription;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.legacy.LegacySmartCardAuthProvider;

import java.security.Security;
import java.util.Vector;

/**
 * @brief singleton class that supports managing all available smartcardauthproviders / readers in system
 * @details - supports auto detection / refresh of connected readers<br>
 *          - supports register / unregister functionality for "actual" and "legacy" smartcardauthproviders<br>
 */
public class SmartCardAuthProviderManager implements SystemEventHandler {

	/**
	 * Created eagerly at class load, so the constructor's handler registration happens on first
	 * use of the class.
	 */
	private static SmartCardAuthProviderManager _myInstance = new SmartCardAuthProviderManager();
	/**
	 * Holds the non-legacy providers only; the legacy one is kept separately.
	 */
	private Vector<SmartCardAuthProvider> _providers = null;
	private LegacySmartCardAuthProvider _legacyProvider = null;

	/**
	 * 
	 * @brief Returns instance
	 * @return the singleton instance
	 */
	public static SmartCardAuthProviderManager getInstance() {
		return _myInstance;
	}

	private SmartCardAuthProviderManager() {
		_providers = new Vector<SmartCardAuthProvider>();

		try {
			// If this throws, the manager still exists but receives no reader added or removed
			// events.
			ReaderManager.getInstance().setSystemEventHandler(this);
		} catch (ReaderManagerException e) {
			// do nothing
		}
	}

	/**
	 * 
	 * @brief registers a "non legacy" (means not necessary as security provider) smartcardprovider on system
	 * @param readerModuleDescription => reader to hook smartcardauthprovider on
	 * @return the registered smartcardauthprovider
	 * @throws ReaderManagerException on impossible attach of specified reader (-module)
	 */
	public SmartCardAuthProvider registerSmartCardProvider(
			ReaderModuleDescription readerModuleDescription)
					throws ReaderManagerException {

		// A failed attach throws before any object is built or added to Security.
		Reader reader = ReaderManager.getInstance().attachReader(true,
				readerModuleDescription);
		SmartCardExtensionImpl extension = new SmartCardExtensionImpl(reader);
		SmartCardCryptoFactoryImpl factory = new SmartCardCryptoFactoryImpl(
				reader);
		SmartCardAuthProvider retVal = new SmartCardAuthProvider(null, reader,
				extension, factory);
		// Security.addProvider does not install a provider whose name is already present (it
		// returns -1), but the object is still kept in _providers.
		Security.addProvider(retVal);
		_providers.add(retVal);
		return retVal;
	}

	/**
	 * 
	 * @brief registers a "legacy" (means necessary for smartcardprovider) smartcardprovider on system
	 * @return the registered smartcardauthprovider on success or null else
	 * @throws ReaderManagerException on impossible attach of the chosen reader (-module)
	 */
	public LegacySmartCardAuthProvider registerLegacyProvider()
			throws ReaderManagerException {

		LegacySmartCardAuthProvider retVal = null;
		// Once a legacy provider exists, this branch is skipped and the method returns null.
		if (_legacyProvider == null) {
			ReaderModuleDescription useDescription = null;		
			// Picks the first system reader that reports an inserted card: with readers A (empty),
			// B (card) and C (card), B is used.
			for (ReaderModuleDescription description : ReaderManager.getInstance().getSystemReaders()) {
				if(ReaderManager.getInstance().isSmartCardInserted(description)){
					useDescription = description;
					break;
				}
			}
			
			if (useDescription == null) {
				// no reader with smartcard => register first additionally reader
				useDescription = ReaderManager.getInstance().getFirstAdditionallyReader();
			}
			// With no reader holding a card and no additional reader, nothing is attached and null
			// is returned.
			if(useDescription != null){
				Reader reader = ReaderManager.getInstance().attachReader(true,
						useDescription);
				SmartCardExtensionImpl extension = new SmartCardExtensionImpl(reader);
				SmartCardCryptoFactoryImpl factory = new SmartCardCryptoFactoryImpl(
						reader);
				LegacySmartCardAuthProvider legacyProvider = new LegacySmartCardAuthProvider(
						null, reader, extension, factory);
				Security.addProvider(legacyProvider);
				// Stored so that later calls take the already-registered path.
				_legacyProvider = legacyProvider;
				retVal = legacyProvider;
			}
			return retVal;
		} else {
			return retVal;
		}
	}

	public void registerSmartCardProviderFromLegacyProvider(
			LegacySmartCardAuthProvider legacyProvider)
					throws ReaderManagerException {
		if (legacyProvider != null) {

			// Reuses the legacy provider's reader without attaching it again, so both providers
			// share one Reader. A null argument is ignored.
			Reader reader = legacyProvider.getReader();
			SmartCardExtensionImpl extension = new SmartCardExtensionImpl(reader);
			SmartCardCryptoFactoryImpl factory = new SmartCardCryptoFactoryImpl(
					reader);
			SmartCardAuthProvider smartCardAuthProvider = new SmartCardAuthProvider(
					null, reader, extension, factory);
			Security.addProvider(smartCardAuthProvider);
			this._providers.add(smartCardAuthProvider);
		}
	}

	public void unregisterSmartCardProvider(SmartCardAuthProvider provider)
			throws ReaderManagerException {
		if (provider != null) {
			if (provider instanceof LegacySmartCardAuthProvider) {
				// Legacy providers leave only through the normal provider that shares their
				// reader.
				throw new ReaderManagerException("you can't directly unregister a legacy smartcardauthprovider!\nunregister the actual smartcardauthprovider instead -> this will also unregister the legacy smartcardauthprovider");
			} else {
				Reader reader = provider.getReader();
				ReaderManager.getInstance().detachReader(reader.getReaderModuleDescription());
				// The legacy provider goes only when its reader equals the reader being detached.
				if(_legacyProvider != null && reader.equals(_legacyProvider.getReader())){
					Security.removeProvider(_legacyProvider.getName());
					_legacyProvider = null;
				}
				Security.removeProvider(provider.getName());
				this._providers.remove(provider);
			}
		}
	}

	public void registerAllAvailableProviders() throws ReaderManagerException {
		// One provider per detached reader; an exception stops the loop, and providers registered
		// before it stay registered.
		for (ReaderModuleDescription readerDescription : ReaderManager.getInstance().getDetachedReaders()) {
			registerSmartCardProvider(readerDescription);
		}
	}

	public Vector<SmartCardAuthProvider> getRegisteredSmartCardProviders() {
		// Returns a new Vector, so callers can change the list without touching the registry; the
		// provider objects are shared.
		Vector<SmartCardAuthProvider> retVal = new Vector<SmartCardAuthProvider>();
		for (SmartCardAuthProvider p : _providers) {
			retVal.add(p);
		}
		return retVal;
	}

	public Vector<SmartCardAuthProvider> getAdditionallyRegisteredSmartCardProviders() {
		Vector<SmartCardAuthProvider> retVal = new Vector<SmartCardAuthProvider>();
		for (SmartCardAuthProvider s : _providers) {
			// Keeps only providers whose reader reports itself as an additional reader.
			if (s.getReader().isAdditionallyReader()) {
				retVal.add(s);
			}
		}
		return retVal;
	}
	
	public LegacySmartCardAuthProvider getRegisteredLegacySmartCardProvider(){
		return this._legacyProvider;
	}
	
	public Vector<SmartCardAuthProvider> getRegisteredSmartCardProvidersWithSmartCardInserted() {
		Vector<SmartCardAuthProvider> retVal = new Vector<SmartCardAuthProvider>();
		for (SmartCardAuthProvider s : _providers) {
			// Filters by the provider's current reader state, so the result can change between
			// calls.
			if (s.getReaderState() == ReaderState.READER_CARD_INSERTED) {
				retVal.add(s);
			}
		}
		return retVal;
	}

	@Override
	public void onSystemEventReaderAdded(ReaderModuleDescription reader) {

		try {
			// A failed attach is swallowed, and the added reader then simply has no provider.
			registerSmartCardProvider(reader);
		} catch (ReaderManagerException e) {
			// do nothing
		}
	}

	@Override
	public void onSystemEventReaderRemoved(ReaderModuleDescription reader) {
		SmartCardAuthProvider provider = null;
		for (SmartCardAuthProvider p : _providers) {
			// Matches the removed reader by module description; the first match is taken.
			if (p.getReader().getReaderModuleDescription().equals(reader)) {
				provider = p;
				break;
			}
		}

		// A reader with no registered provider leads to no action.
		if (provider != null) {

			try {
				unregisterSmartCardProvider(provider);
			} catch (ReaderManagerException e) {
				// do nothing 
			}
		}

	}

}
