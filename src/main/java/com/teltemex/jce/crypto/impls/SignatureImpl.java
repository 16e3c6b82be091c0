/*
 * Signs and verifies on the inserted card for one fixed algorithm. The init methods store the key,
 * the update methods append to the buffer, and engineSign or engineVerify send the buffer with the
 * stored key to the card. Every engine method first checks the enabled flag and throws when it is
 * not set, so, unlike the digest and random engines, nothing is silently dropped. Private and
 * public keys are kept in separate fields and neither init clears the other, so after initSign
 * followed by initVerify, engineSign still uses the earlier private key.
 */
package com.teltemex.jce.crypto.impls;

import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.smartcard.types.SmartCardPrivateKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPublicKey;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoSignature;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.SignatureException;

/**
 * Sign and verify share one input buffer. Each init clears it, and so does a sign or verify that
 * reached the card, so a second call without re-init covers only the updates made after the first.
 */
public class SignatureImpl extends BaseImpl implements CryptoSignature {
    private Algorithm _algorithm = null;
    private ByteArrayOutputStream _buffer = null;
    /**
     * Set only by engineInitSign; it stays null until then, which engineSign reports as an
     * uninitialised key.
     */
    private SmartCardPrivateKey _privateKey = null;
    private SmartCardPublicKey _publicKey = null;

    public SignatureImpl(Reader reader, Algorithm algorithm) throws NullPointerException {
        super(reader);
        if (algorithm == null) {
            throw new NullPointerException("algorithm must not be null");
        } else {
            this._algorithm = algorithm;
            this._buffer = new ByteArrayOutputStream();
        }
    }

    /**
     * The enabled check comes before the null check, so with no card a null key is reported as a
     * missing card.
     */
    public void engineInitSign(SmartCardPrivateKey privateKey) throws InvalidKeyException {
        if (!this.isEnabled()) {

            throw new InvalidKeyException("currently there is no smartcard inserted");
        } else if (privateKey == null) {

            throw new InvalidKeyException("private key is not allowed to be initialized with null");
        } else {
            this._privateKey = privateKey;
            this._buffer.reset();
        }
    }

    public void engineInitVerify(SmartCardPublicKey publicKey) throws InvalidKeyException {
        if (!this.isEnabled()) {

            throw new InvalidKeyException("currently there is no smartcard inserted");
        } else if (publicKey == null) {

            throw new InvalidKeyException("public key is not allowed to be initialized with null");
        } else {
            this._publicKey = publicKey;
            this._buffer.reset();
        }
    }

    /**
     * The buffer is reset only after the card returns a signature, so when an exception is thrown
     * the collected input stays for a retry. A PINException keeps the card's own message, while
     * the other failures get a fixed text.
     */
    public byte[] engineSign() throws SignatureException {
        if (!this.isEnabled()) {

            throw new SignatureException("currently there is no smartcard inserted");
        } else if (this._privateKey == null) {

            throw new SignatureException("private key was not initialized");
        } else {
            try {
                byte[] retVal = super.getSmartcard().getSmartCardCryptoFunctions().sign(this._algorithm, this._privateKey, this._buffer.toByteArray());
                this._buffer.reset();
                return retVal;
            } catch (SmartCardNotInsertedException e) {

                throw new SignatureException("currently there is no smartcard inserted");
            } catch (PINException e) {

                throw new SignatureException(e.getMessage());
            } catch (SmartCardErrorException e) {

                throw new SignatureException("smart card error -> " + e.getMessage());
            }
        }
    }

    public void engineUpdate(byte b) throws SignatureException {
        if (!this.isEnabled()) {

            throw new SignatureException("currently there is no smartcard inserted");
        } else {
            this._buffer.write(new byte[]{b}, 0, 1);
        }
    }

    /**
     * Appends len bytes starting at off; ByteArrayOutputStream checks the range and throws
     * IndexOutOfBoundsException for a slice outside b.
     */
    public void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if (!this.isEnabled()) {

            throw new SignatureException("currently there is no smartcard inserted");
        } else {
            this._buffer.write(b, off, len);
        }
    }

    /**
     * Unlike engineSign, only missing-card and card-error exceptions are translated here, and the
     * card's boolean is returned as given.
     */
    public boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (!this.isEnabled()) {

            throw new SignatureException("currently there is no smartcard inserted");
        } else if (this._publicKey == null) {

            throw new SignatureException("public key was not initialized");
        } else {
            try {
                boolean retVal = super.getSmartcard().getSmartCardCryptoFunctions().verify(this._algorithm, this._publicKey, this._buffer.toByteArray(), sigBytes);
                this._buffer.reset();
                return retVal;
            } catch (SmartCardNotInsertedException e) {

                throw new SignatureException("currently there is no smartcard inserted");
            } catch (SmartCardErrorException e) {

                throw new SignatureException("smart card error -> " + e.getMessage());
            }
        }
    }

    /**
     * Always throws: the message only tells whether the card is enabled, since no parameters are
     * supported.
     */
    public Object engineGetParameter(String param) throws InvalidParameterException {
        if (this.isEnabled()) {

            throw new InvalidParameterException("currently unsupported");
        } else {

            throw new InvalidParameterException("currently there is no smartcard inserted");
        }
    }

    /**
     * Same rule as engineGetParameter; value is never stored.
     */
    public void engineSetParameter(String param, Object value) throws InvalidParameterException {
        if (this.isEnabled()) {

            throw new InvalidParameterException("currently unsupported");
        } else {

            throw new InvalidParameterException("currently there is no smartcard inserted");
        }
    }
}
