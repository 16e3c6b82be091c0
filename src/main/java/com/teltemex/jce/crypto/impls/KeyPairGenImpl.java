/*
 * Generates key pairs on the inserted card for a fixed algorithm, starting from the algorithm's
 * default key size, which initialize may change while the card is enabled.
 */
package com.teltemex.jce.crypto.impls;

import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidKeySizeException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyPairGenerator;

import java.security.KeyPair;
import java.security.SecureRandom;

public class KeyPairGenImpl extends BaseImpl implements CryptoKeyPairGenerator {
    private Algorithm _algorithm = null;
    private int _keySizeBits;

    public KeyPairGenImpl(Reader reader, Algorithm algorithm) throws NullPointerException {
        super(reader);
        if (algorithm == null) {
            throw new NullPointerException("algorithm must not be null");
        } else {
            this._algorithm = algorithm;
            this._keySizeBits = algorithm.getDefaultKeySizeBits();
        }
    }

    /**
     * Returns null when the card is disabled or when the card call fails with any of the caught
     * exceptions, which are dropped without a trace.
     */
    public KeyPair generateKeyPair() {
        KeyPair retVal = null;
        if (this.isEnabled()) {
            try {
                retVal = this.getSmartcard().getSmartCardCryptoFunctions().generateKeyPair(this._algorithm, this._keySizeBits);
            } catch (SmartCardNotInsertedException e) {

            } catch (PINException e) {

            } catch (InvalidKeySizeException e) {

            } catch (SmartCardErrorException e) {

            }
        }

        return retVal;
    }

    /**
     * The random source is not used, and a size given while disabled is lost, so a later
     * generateKeyPair keeps the previous size.
     */
    public void initialize(int keysize, SecureRandom random) {
        if (this.isEnabled()) {
            this._keySizeBits = keysize;
        }

    }
}
