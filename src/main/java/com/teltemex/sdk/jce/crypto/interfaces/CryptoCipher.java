/*
 * Declares the operations of a smartcard cipher, following the engine methods of
 * javax.crypto.CipherSpi, except that each engineInit overload takes a SmartCardKey instead of a
 * generic Key. Only wrap and unwrap deal in plain java.security.Key objects.
 */
package com.teltemex.sdk.jce.crypto.interfaces;

import com.teltemex.sdk.core.smartcard.types.SmartCardKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Interface for the JCE service cipher registered with the SmartCard JCE
 * provider.
 *
 */
public interface CryptoCipher {

	/**
	 * Writes the final result into output starting at offset and returns how many bytes were
	 * written; ShortBufferException covers an output array too small for that result.
	 */
	int engineDoFinal(byte[] input, int off, int len, byte[] output, int offset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException;

	byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException;

	int engineGetBlockSize();

	byte[] engineGetIV();

	int engineGetOutputSize(int inputLen);

	AlgorithmParameters engineGetParameters();

	/**
	 * The three init overloads differ only in how parameters arrive: as an AlgorithmParameters
	 * object, as none at all, or as an AlgorithmParameterSpec.
	 */
	void engineInit(int opmode, SmartCardKey key, AlgorithmParameters params, SecureRandom rand)
			throws InvalidKeyException, InvalidAlgorithmParameterException;

	void engineInit(int opmode, SmartCardKey key, SecureRandom rand) throws InvalidKeyException;

	void engineInit(int opmode, SmartCardKey key, AlgorithmParameterSpec param, SecureRandom rand)
			throws InvalidKeyException, InvalidAlgorithmParameterException;

	void engineSetMode(String mode) throws NoSuchAlgorithmException;

	void engineSetPadding(String padding) throws javax.crypto.NoSuchPaddingException;

	Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException;

	/**
	 * Unlike the output-array engineDoFinal, this update declares no checked exceptions, so it
	 * cannot signal a short output array through ShortBufferException.
	 */
	int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset);

	byte[] engineUpdate(byte[] input, int inputOffset, int inputLen);

	byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException;
}
