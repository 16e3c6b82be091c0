/*
 * Supplies random bytes from the card: nextBytes and generateSeed ask the card for the requested
 * count, and setSeed passes the seed to the card. In the two generating calls, missing cards and
 * card errors surface as the unchecked ProviderException, while setSeed ignores them.
 */
package com.teltemex.jce.crypto.impls;

import com.teltemex.sdk.core.exceptions.NotSupportedException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoSecureRandom;

import java.security.ProviderException;

public class SecureRandomImpl extends BaseImpl implements CryptoSecureRandom {
    public SecureRandomImpl(Reader reader) throws NullPointerException {
        super(reader);
    }

    /**
     * Fills the caller's array in place, one copied byte per card byte; a 16-byte array leads to a
     * request for 16 bytes. Unlike engineGenerateSeed, a disabled card throws instead of returning
     * quietly.
     */
    public void engineNextBytes(byte[] bytes) {
        if (this.isEnabled()) {
            try {
                byte[] result = super.getSmartcard().getSmartCardCryptoFunctions().generateRandom(bytes.length);

                for (int i = 0; i < result.length; ++i) {
                    bytes[i] = result[i];
                }
            } catch (SmartCardNotInsertedException e) {
                throw new ProviderException("currently there is no smartcard inserted");
            } catch (SmartCardErrorException e) {
                throw new ProviderException("smart card error -> " + e.getMessage());
            }
        } else {
            throw new ProviderException("currently there is no smartcard inserted");
        }

    }

    public byte[] engineGenerateSeed(int numBytes) {
        byte[] retVal = null;
        if (this.isEnabled()) {
            try {
                // Returns null when disabled; a failed card call throws.
                retVal = super.getSmartcard().getSmartCardCryptoFunctions().generateRandom(numBytes);
            } catch (SmartCardNotInsertedException e) {
                throw new ProviderException("currently there is no smartcard inserted");
            } catch (SmartCardErrorException e) {
                throw new ProviderException("smart card error -> " + e.getMessage());
            }
        }

        return retVal;
    }

    /**
     * A seed given while disabled, or one the card does not support or fails on, is dropped
     * without any signal to the caller.
     */
    public void engineSetSeed(byte[] seed) {
        if (this.isEnabled()) {
            try {
                super.getSmartcard().getSmartCardCryptoFunctions().seedRandom(seed);
            } catch (NotSupportedException e) {

            } catch (SmartCardNotInsertedException e) {

            } catch (SmartCardErrorException e) {

            }
        }

    }
}
