package com.teltemex.sdk.jce.crypto.spis;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoSecureRandom;
import com.teltemex.sdk.jce.service.interfaces.SmartCardProviderSpi;

/**
 * Implements a SecureRandomSpi interface that delegates the methods to a smart card.
 * <p /> 
 * Do not instantiate this class directly, use SmartCardAuthProvider to instantiate SecureRandom Cryptography classes.
 */
public class SecureRandomSpi extends java.security.SecureRandomSpi implements SmartCardProviderSpi {
    /**
     * Null until setSpiProperties runs. Calling nextBytes, generateSeed or setSeed before then
     * throws NullPointerException.
     */
    private CryptoSecureRandom _random = null;

    /**
     * algorithm is ignored here. The random source depends only on the provider's reader.
     */
    @Override
    public void setSpiProperties(SmartCardAuthProvider smProvider, Algorithm algorithm) throws SmartCardNotInsertedException {
        _random = smProvider.getSmartCardCryptoFactory().getSecureRandom(smProvider.getReader());
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        return _random.engineGenerateSeed(numBytes);
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        _random.engineNextBytes(bytes);
    }

    /**
     * Seed bytes go to the card source as given. This class does not mix them itself.
     */
    @Override
    protected void engineSetSeed(byte[] seed) {
        _random.engineSetSeed(seed);
    }
}
