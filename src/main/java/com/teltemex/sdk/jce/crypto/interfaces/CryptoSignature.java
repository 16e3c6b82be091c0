/*
 * A caller puts an implementation into sign mode with a card private key or verify mode with a
 * card public key, then feeds data through the engineUpdate overloads. It finishes with engineSign
 * or engineVerify.
 */
package com.teltemex.sdk.jce.crypto.interfaces;

import com.teltemex.sdk.core.smartcard.types.SmartCardPrivateKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPublicKey;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.SignatureException;

/**
 * Interface for the Signature services registered with the SmartCard JCE
 * provider. The methods here mirror the ones in java.security.SignatureSpi.
 */
public interface CryptoSignature {
	Object engineGetParameter(String param) throws InvalidParameterException;

	/**
	 * Accepts only a SmartCardPrivateKey, not a generic PrivateKey, so only SmartCardPrivateKey
	 * objects can set up signing.
	 */
	void engineInitSign(SmartCardPrivateKey key) throws InvalidKeyException;

	void engineInitVerify(SmartCardPublicKey key) throws InvalidKeyException;

	void engineSetParameter(String param, Object value) throws InvalidParameterException;

	byte[] engineSign() throws SignatureException;

	void engineUpdate(byte in) throws SignatureException;

	void engineUpdate(byte[] b, int off, int len) throws SignatureException;

	boolean engineVerify(byte[] signature) throws SignatureException;
}
