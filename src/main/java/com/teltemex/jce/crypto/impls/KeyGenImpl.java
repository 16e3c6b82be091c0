/*
 * Generates secret keys on the inserted card for a fixed algorithm, using the algorithm's default
 * key size until engineInit with a size changes it. Each engine method first asks BaseImpl whether
 * the card is enabled. When it is not, size changes are dropped and key generation returns null.
 */
package com.teltemex.jce.crypto.impls;

import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidKeySizeException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyGenerator;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class KeyGenImpl extends BaseImpl implements CryptoKeyGenerator {
    private Algorithm _algorithm = null;
    private int _keySizeBits;

    public KeyGenImpl(Reader reader, Algorithm algorithm) throws NullPointerException {
        super(reader);
        if (algorithm == null) {
            throw new NullPointerException("algorithm must not be null");
        } else {
            this._algorithm = algorithm;
            this._keySizeBits = algorithm.getDefaultKeySizeBits();
        }
    }

    /**
     * Only checks for the card: params and random are not used, and the key size is left as it
     * was.
     */
    public void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!this.isEnabled()) {

            throw new InvalidAlgorithmParameterException("currently there is no smartcard inserted");
        }
    }

    /**
     * While enabled, engineInit(256, r) makes the next engineGenerateKey ask the card for a
     * 256-bit key; while disabled the call is ignored without an error.
     */
    public void engineInit(int keysize, SecureRandom random) {
        if (this.isEnabled()) {
            this._keySizeBits = keysize;
        }

    }

    public void engineInit(SecureRandom random) {
        this.isEnabled();

    }

    /**
     * Every card exception is swallowed, so null means either no enabled card or a failed
     * generation.
     */
    public SmartCardSecretKey engineGenerateKey() {
        SmartCardSecretKey retVal = null;
        if (this.isEnabled()) {
            try {
                retVal = this.getSmartcard().getSmartCardCryptoFunctions().generateKey(this._algorithm, this._keySizeBits);
            } catch (SmartCardNotInsertedException e) {

            } catch (InvalidKeySizeException e) {

            } catch (PINException e) {

            } catch (SmartCardErrorException e) {

            }
        }

        return retVal;
    }
}
