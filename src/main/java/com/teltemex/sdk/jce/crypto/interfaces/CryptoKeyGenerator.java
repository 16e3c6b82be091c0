/*
 * Declares a smartcard secret-key generator: one of the engineInit overloads sets it up, then
 * engineGenerateKey returns a SmartCardSecretKey.
 */
package com.teltemex.sdk.jce.crypto.interfaces;

import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Interface for the KeyGenerator services registered with the SmartCard JCE
 * provider.
 */
public interface CryptoKeyGenerator {
	SmartCardSecretKey engineGenerateKey();

	void engineInit(SecureRandom random);

	void engineInit(AlgorithmParameterSpec param, SecureRandom random) throws InvalidAlgorithmParameterException;

	/**
	 * Sets the key size to generate along with the source of randomness.
	 */
	void engineInit(int keySize, SecureRandom random);
}
