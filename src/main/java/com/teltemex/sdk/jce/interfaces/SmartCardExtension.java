/*
 * Declares card-level operations outside the JCA set: reader and card status, card identity and
 * memory data, a card event observer hook, and PIN handling per UserType. Methods that read the
 * card declare SmartCardNotInsertedException, and the PIN methods also declare
 * SmartCardInUseException.
 */
package com.teltemex.sdk.jce.interfaces;

import com.teltemex.sdk.core.exceptions.SmartCardInUseException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.types.Attempts;
import com.teltemex.sdk.core.types.UserType;

import java.util.Observer;

/**
 * Extensions to the JCA Provider. Holds all Methods, not provided by the JCA Standard
 */
public interface SmartCardExtension {
    /**
     * These three declare no checked exception, so they can be called without a card inserted.
     */
    String getReaderName();
    boolean isCardPresent();
    void registerCardEventObserver(Observer observer);
    String getCardType() throws SmartCardNotInsertedException;
    String getSerialNumber() throws SmartCardNotInsertedException;
    String getManufacturerID() throws SmartCardNotInsertedException;
    long getFreeMemorySizeByte() throws SmartCardNotInsertedException;
    String getFirmwareVersion() throws SmartCardNotInsertedException;

    boolean getSupportsRNG() throws SmartCardNotInsertedException;
    
    /**
     * The PIN is a char array, so the caller can clear it after use.
     */
    boolean verifyPIN(UserType userType, char[] pin) throws SmartCardInUseException, SmartCardNotInsertedException;
    
    Attempts getRemainingAttempts(UserType userType) throws SmartCardInUseException, SmartCardNotInsertedException;
    
    /**
     * Only the new PIN is passed, with no old PIN parameter.
     */
    boolean changePIN(UserType userType, char[] pin) throws SmartCardInUseException, SmartCardNotInsertedException;
    /**
     * Takes no UserType, so the user PIN is the only target.
     */
    boolean overwriteUserPIN(char[] pin) throws SmartCardInUseException, SmartCardNotInsertedException;

}
