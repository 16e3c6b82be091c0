package com.teltemex.sdk.jce.crypto.spis;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoMessageDigest;
import com.teltemex.sdk.jce.service.interfaces.SmartCardProviderSpi;

import java.security.MessageDigestSpi;

/**
 * Implements a MessageDigestSpi interface that delegates the methods to a smart card.
 * <p /> 
 * Do not instantiate this class directly, use SmartCardAuthProvider to instantiate Digest Cryptography classes.
 */
public class DigestSpi extends MessageDigestSpi implements SmartCardProviderSpi {
    /**
     * Stays null until setSpiProperties runs. Every engine method dereferences it, so calling one
     * first throws NullPointerException.
     */
    private CryptoMessageDigest _digest = null;

    /**
     * Binds this SPI to the reader's digest for algorithm. If the lookup throws, the field
     * keeps its previous value.
     */
    @Override
    public void setSpiProperties(SmartCardAuthProvider smProvider, Algorithm algorithm) throws SmartCardNotInsertedException {
        _digest = smProvider.getSmartCardCryptoFactory().getDigest(algorithm, smProvider.getReader());
    }

    @Override
    protected byte[] engineDigest() {
        return _digest.engineDigest();
    }

    @Override
    protected void engineReset() {
        _digest.engineReset();
    }

    @Override
    protected void engineUpdate(byte input) {
        _digest.engineUpdate(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        _digest.engineUpdate(input, offset, len);
    }
}
