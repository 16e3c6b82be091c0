package com.teltemex.sdk.jce.crypto.spis;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyGenerator;
import com.teltemex.sdk.jce.service.interfaces.SmartCardProviderSpi;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Implements a KeyGeneratorSpi interface that delegates the methods to a smart card.
 * <p /> 
 * Do not instantiate this class directly, use SmartCardAuthProvider to instantiate KeyGenerator Cryptography classes.
 */
public class KeyGenSpi extends KeyGeneratorSpi implements SmartCardProviderSpi {
    /**
     * Null until setSpiProperties runs. Each engine method below dereferences it, so any earlier
     * call ends in NullPointerException.
     */
    private CryptoKeyGenerator _keyGen = null;

    /**
     * Fetches the key generator for algorithm from the provider's reader. If this throws,
     * the previous generator stays in place.
     */
    @Override
    public void setSpiProperties(SmartCardAuthProvider smProvider, Algorithm algorithm) throws SmartCardNotInsertedException {
        _keyGen = smProvider.getSmartCardCryptoFactory().getKeyGenerator(algorithm, smProvider.getReader());
    }

    @Override
    protected SecretKey engineGenerateKey() {
        return _keyGen.engineGenerateKey();
    }

    @Override
    protected void engineInit(SecureRandom secRandom) {
        _keyGen.engineInit(secRandom);
    }

    /**
     * The parameter spec and random source go to the card generator as given. This class does no
     * checking of its own.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec algParamSpec, SecureRandom secRandom) throws InvalidAlgorithmParameterException {
        _keyGen.engineInit(algParamSpec, secRandom);
    }

    @Override
    protected void engineInit(int keysize, SecureRandom secRandom) {
        _keyGen.engineInit(keysize, secRandom);
    }
}
