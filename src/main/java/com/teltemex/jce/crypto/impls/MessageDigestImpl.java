/*
 * Hashes on the card: input bytes are collected in an in-memory buffer, and the whole buffer is
 * sent to the card's hash function in one call when the digest is taken. While the card is
 * disabled, updates and reset do nothing, and engineDigest returns null without clearing the
 * buffer.
 */
package com.teltemex.jce.crypto.impls;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoMessageDigest;

import java.io.ByteArrayOutputStream;
import java.security.ProviderException;

public class MessageDigestImpl extends BaseImpl implements CryptoMessageDigest {
    private Algorithm _algorithm = null;
    private ByteArrayOutputStream _buffer = null;

    public MessageDigestImpl(Reader reader, Algorithm algorithm) throws NullPointerException {
        super(reader);
        if (algorithm == null) {
            throw new NullPointerException("algorithm must not be null");
        } else {
            this._algorithm = algorithm;
            this._buffer = new ByteArrayOutputStream();
        }
    }

    /**
     * Card failures become ProviderException, an unchecked exception, so they reach the caller
     * without a declared throws clause.
     */
    public byte[] engineDigest() {
        byte[] retVal = null;
        if (this.isEnabled()) {
            try {
                retVal = super.getSmartcard().getSmartCardCryptoFunctions().hash(this._algorithm, this._buffer.toByteArray());
                // Reset only after a successful hash, so on failure the collected input remains
                // and the failure is thrown.
                this._buffer.reset();
            } catch (SmartCardNotInsertedException e) {
                throw new ProviderException("currently there is no smartcard inserted");
            } catch (SmartCardErrorException e) {
                throw new ProviderException("smart card error -> " + e.getMessage());
            }
        }

        return retVal;
    }

    public void engineReset() {
        if (this.isEnabled()) {
            this._buffer.reset();
        }

    }

    public void engineUpdate(byte input) {
        if (this.isEnabled()) {
            this._buffer.write(new byte[]{input}, 0, 1);
        }

    }

    /**
     * Bytes passed while the card is disabled are dropped: 4 bytes before removal, 2 during it and
     * 3 after reinsertion hash as the 7 bytes given while enabled.
     */
    public void engineUpdate(byte[] input, int offset, int len) {
        if (this.isEnabled()) {
            this._buffer.write(input, offset, len);
        }

    }
}
