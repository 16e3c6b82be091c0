/*
 * Adapts one Reader to the SmartCardExtension interface: PIN attempts, PIN checks and PIN changes
 * go to the card currently in the reader, and card facts come from its info object. Counting
 * queries pass true to getSmartCardInfo, while the other info getters pass false. The object
 * observes the reader and relays card insertion, card removal and detach events as ReaderState
 * values to observers added through registerCardEventObserver. Reader and reader info are captured
 * once, in the constructor.
 */
package com.teltemex.jce.impls;

import com.teltemex.sdk.core.exceptions.SmartCardInUseException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.notification.types.ReaderState;
import com.teltemex.sdk.core.reader.info.types.ModuleInfo;
import com.teltemex.sdk.core.reader.info.types.ReaderInfo;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.reader.types.ReaderObserver;
import com.teltemex.sdk.core.smartcard.Smartcard;
import com.teltemex.sdk.core.types.Attempts;
import com.teltemex.sdk.core.types.UserType;
import com.teltemex.sdk.jce.interfaces.SmartCardExtension;

import java.util.Observable;
import java.util.Observer;

/**
 * @brief Implementation of SmartCardExtension
 */
public class SmartCardExtensionImpl extends ReaderObserver implements
SmartCardExtension {

	/**
	 * Fetched once at construction, so getReaderName reads this object and does not ask the reader
	 * again.
	 */
	private ReaderInfo _readerInfo = null;
	private ModuleInfo _moduleInfo = null;
	private Observable _observable = null;
	private Reader _reader = null;

	public SmartCardExtensionImpl(Reader reader) {
		super(ReaderObserver.ReaderObserverPrio.READER_OBSERVER_PRIO_HIGH);
		// Subscribing to the reader is what routes its events to onCardInsertion, onCardRemoval
		// and onDetached below.
		reader.addObserver(this);
		this._reader = reader;
		this._moduleInfo = reader.getModuleInfo();
		this._readerInfo = reader.getReaderInfo();
		// Reader events are relayed through this private Observable. Card-event observers register
		// here, not on the reader. It marks itself changed, or notifyObservers would reach nobody.
		this._observable = new Observable() {
			@Override
			public void notifyObservers(Object arg) {
				setChanged();
				super.notifyObservers(arg);
			}
		};
	}

	/**
	 * The card is looked up on the reader at each call, so a swapped card is used. Exceptions from
	 * the card layer pass straight to the caller.
	 */
	@Override
	public Attempts getRemainingAttempts(UserType u)
			throws SmartCardInUseException, SmartCardNotInsertedException {
		return _reader.getSmartcard().getSmartCardInfo(true)
				.getRemainingAttempts(u);

	}

	/**
	 * Same as getRemainingAttempts with the user type fixed to USER_TYPE_USER.
	 */
	public Attempts getRemainingAttemptsUser()
			throws SmartCardInUseException, SmartCardNotInsertedException {
		return _reader
				.getSmartcard()
				.getSmartCardInfo(true)
				.getRemainingAttempts(UserType.USER_TYPE_USER);
	}

	/**
	 * Same as getRemainingAttempts with the user type fixed to USER_TYPE_ADMIN.
	 */
	public Attempts getRemainingAttemptsAdmin()
			throws SmartCardInUseException, SmartCardNotInsertedException {
		return _reader
				.getSmartcard()
				.getSmartCardInfo(true)
				.getRemainingAttempts(UserType.USER_TYPE_ADMIN);
	}

	/**
	 * Returns the administration functions' verdict for the given user type without keeping any
	 * state here.
	 */
	@Override
	public boolean verifyPIN(UserType u, final char[] PIN)
			throws SmartCardInUseException, SmartCardNotInsertedException {

		return this._reader.getSmartcard().getSmartCardAdministrationFunctions()
				.verifyPIN(u, PIN);
	}

	public boolean verifyPINUser(final char[] PIN)
			throws SmartCardInUseException, SmartCardNotInsertedException {

		return this._reader
				.getSmartcard()
				.getSmartCardAdministrationFunctions()
				.verifyPIN(UserType.USER_TYPE_USER, PIN);
	}

	public boolean verifyPINAdmin(final char[] PIN)
			throws SmartCardInUseException, SmartCardNotInsertedException {

		return this._reader
				.getSmartcard()
				.getSmartCardAdministrationFunctions()
				.verifyPIN(UserType.USER_TYPE_ADMIN, PIN);
	}

	/**
	 * A PIN change is a plain setPIN on the card for the given user type; no check of the old PIN
	 * happens in this method.
	 */
	@Override
	public boolean changePIN(UserType u, final char[] newPIN)
			throws SmartCardInUseException, SmartCardNotInsertedException {

		return this._reader.getSmartcard().getSmartCardAdministrationFunctions()
				.setPIN(u, newPIN);
	}

	public boolean changePINUser(final char[] newPIN)
			throws SmartCardInUseException, SmartCardNotInsertedException {

		return this._reader
				.getSmartcard()
				.getSmartCardAdministrationFunctions()
				.setPIN(UserType.USER_TYPE_USER, newPIN);
	}

	public boolean changePINAdmin(final char[] newPIN)
			throws SmartCardInUseException, SmartCardNotInsertedException {

		return this._reader
				.getSmartcard()
				.getSmartCardAdministrationFunctions()
				.setPIN(UserType.USER_TYPE_ADMIN, newPIN);
	}
	/**
	 * Takes no user type: the target is fixed by the administration call.
	 */
	@Override
	public boolean overwriteUserPIN(final char[] newPIN)
			throws SmartCardInUseException, SmartCardNotInsertedException {

		return this._reader
				.getSmartcard()
				.getSmartCardAdministrationFunctions()
				.overwriteUserPIN(newPIN);
	}


	/**
	 * Firmware, manufacturer, free memory and RNG support all come from getSmartCardInfo(false).
	 */
	@Override
	public String getFirmwareVersion() throws SmartCardNotInsertedException {
		return _reader.getSmartcard().getSmartCardInfo(false).getFirmware();
	}

	@Override
	public String getManufacturerID() throws SmartCardNotInsertedException {
		return _reader.getSmartcard().getSmartCardInfo(false).getManufacturerID();
	}

	/**
	 * Read directly from the Smartcard object, not from its info object.
	 */
	@Override
	public String getSerialNumber() throws SmartCardNotInsertedException {
		return _reader.getSmartcard().getSmartCardSerial();
	}

	@Override
	public String getCardType() throws SmartCardNotInsertedException {

		return null;
	}

	@Override
	public String getReaderName() {
		return this._readerInfo.getReaderName();
	}

	@Override
	public long getFreeMemorySizeByte() throws SmartCardNotInsertedException {
		return _reader.getSmartcard().getSmartCardInfo(false).getFreeMemory();
	}

	@Override
	public boolean getSupportsRNG() throws SmartCardNotInsertedException {

		return _reader.getSmartcard().getSmartCardInfo(false).getHasRNG();
	}

	/**
	 * Observers are later called with a ReaderState value as the argument.
	 */
	@Override
	public void registerCardEventObserver(Observer o) {
		_observable.addObserver(o);

	}

	/**
	 * Each relay goes through the overridden notifyObservers, so every event reaches all
	 * registered observers.
	 */
	@Override
	public void onCardRemoval() {

		_observable.notifyObservers(ReaderState.READER_CARD_REMOVED);
	}

	/**
	 * Only the state is passed on; the smartCard argument is not forwarded.
	 */
	@Override
	public void onCardInsertion(Smartcard smartCard) {
		_observable.notifyObservers(ReaderState.READER_CARD_INSERTED);
	}

	@Override
	public void onDetached() {
		_observable.notifyObservers(ReaderState.READER_DETACHED);
	}

	/**
	 * Reads the reader state only, so unlike the card getters it declares no
	 * SmartCardNotInsertedException.
	 */
	@Override
	public boolean isCardPresent() {

		return _reader.getReaderState() == ReaderState.READER_CARD_INSERTED;
	}

}
