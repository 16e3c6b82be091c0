package com.teltemex.sdk.jce.crypto.spis;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyPairGenerator;
import com.teltemex.sdk.jce.service.interfaces.SmartCardProviderSpi;

import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;

/**
 * Implements KeyPairGeneratorSpi interface that delegates the methods to a smart card.
 * <p /> 
 * Do not instantiate this class directly, use SmartCardAuthProvider to instantiate KeyPairGen Cryptography classes.
 */
public class KeyPairGenSpi extends KeyPairGeneratorSpi implements SmartCardProviderSpi {
    /**
     * Null until setSpiProperties runs. Calling generateKeyPair or initialize before then throws
     * NullPointerException.
     */
    private CryptoKeyPairGenerator _keyPairGen = null;

    /**
     * Looks up the card key pair generator for algorithm on the provider's reader.
     */
    @Override
    public void setSpiProperties(SmartCardAuthProvider smProvider, Algorithm algorithm) throws SmartCardNotInsertedException {
        _keyPairGen = smProvider.getSmartCardCryptoFactory().getKeyPairGenerator(algorithm, smProvider.getReader());
    }

    @Override
    public KeyPair generateKeyPair() {
        return _keyPairGen.generateKeyPair();
    }

    /**
     * Only this initialize form is overridden. The AlgorithmParameterSpec form keeps the JDK
     * default.
     */
    @Override
    public void initialize(int keysize, SecureRandom secRandom) {
        _keyPairGen.initialize(keysize, secRandom);
    }
}
