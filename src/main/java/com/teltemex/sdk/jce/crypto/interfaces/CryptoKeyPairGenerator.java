package com.teltemex.sdk.jce.crypto.interfaces;

import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Interface for the KeyPairGenerator services registered with the SmartCard JCE
 * provider.
 *
 */
public interface CryptoKeyPairGenerator {
	/**
	 * Named as in KeyPairGeneratorSpi, without the engine prefix used elsewhere.
	 */
	KeyPair generateKeyPair();

	void initialize(int keySize, SecureRandom random);
}
