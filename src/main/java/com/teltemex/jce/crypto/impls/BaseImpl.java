/*
 * Base for the card-backed crypto engines. It registers itself as a low-priority observer of one
 * reader and remembers the serial of the card present at construction. It keeps an enabled flag
 * that card removal clears and reinsertion of that same card sets again. Subclasses check
 * isEnabled before an operation and fetch the current card through getSmartcard. The flag is read
 * and written only while holding a one-permit semaphore shared with the observer callbacks.
 */
package com.teltemex.jce.crypto.impls;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.reader.types.ReaderObserver;
import com.teltemex.sdk.core.smartcard.Smartcard;

import java.util.concurrent.Semaphore;

public class BaseImpl extends ReaderObserver {
    private String _createdWithSerial = null;
    private boolean _isEnabled = false;
    private Semaphore _semaphore = null;
    private Reader _reader = null;

    /**
     * Registers with the reader before asking it for the card, so the observer must be removed
     * again in the catch below when no card is inserted.
     */
    public BaseImpl(Reader reader) throws NullPointerException {
        super(ReaderObserver.ReaderObserverPrio.READER_OBSERVER_PRIO_LOW);
        reader.addObserver(this);
        _reader = reader;

        try {
            Smartcard smartcard = _reader.getSmartcard();
            if (smartcard != null) {
                _createdWithSerial = smartcard.getSmartCardSerial();
                _isEnabled = true;
                _semaphore = new Semaphore(1);
            }
        } catch (SmartCardNotInsertedException e) {

            // A missing card is reported as NullPointerException, the only exception the
            // constructor declares; the object that is not made leaves the reader's observers.
            _reader.deleteObserver(this);
            throw new NullPointerException("it is not possible to create a service object with no inserted smartcard");
        }
    }

    /**
     * An interrupt while waiting for the permit returns false, so callers treat it like a removed
     * card.
     */
    protected boolean isEnabled() {
        boolean retVal = false;
        try {
            _semaphore.acquire();
            retVal = _isEnabled;
            _semaphore.release();
        } catch (InterruptedException interruptedException) {

        }
        return retVal;
    }

    /**
     * Goes straight to the reader without checking the flag, so callers check isEnabled first.
     */
    protected Smartcard getSmartcard() throws SmartCardNotInsertedException {
        return _reader.getSmartcard();
    }

    public void onDetached() {

    }

    public void onCardRemoval() {
        try {
            _semaphore.acquire();
            _isEnabled = false;
            _semaphore.release();
        } catch (InterruptedException interruptedException) {

        }
    }

    public void onCardInsertion(Smartcard smartCard) {
        if (smartCard != null) {
            // only re-enable for the card this object was created with
            if (smartCard.getSmartCardSerial().compareTo(_createdWithSerial) == 0) {
                try {
                    _semaphore.acquire();
                    _isEnabled = true;
                    _semaphore.release();
                } catch (InterruptedException interruptedException) {

                }
            }
        }
    }
}
