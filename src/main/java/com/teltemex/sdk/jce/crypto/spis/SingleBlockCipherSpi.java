/*
 * Wraps a smart card block cipher in javax.crypto.CipherSpi. setSpiProperties obtains a
 * CryptoCipher from the provider's factory through getSingleBlockCipher, for the given algorithm
 * and the provider's reader, and stores it for all later calls. The three init variants check that
 * the key is a SmartCardKey before passing it on cast. The data, mode, padding, IV and wrap
 * methods forward unchanged, and engineGetKeySize is answered from the key alone. Apart from
 * engineGetKeySize, every method dereferences the delegate, so setSpiProperties must come first.
 */
package com.teltemex.sdk.jce.crypto.spis;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.smartcard.types.SmartCardKey;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoCipher;
import com.teltemex.sdk.jce.service.interfaces.SmartCardProviderSpi;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Implements a Single Block CipherSpi interface that delegates the methods to a smart card.
 * <p /> 
 * Do not instantiate this class directly, use SmartCardAuthProvider to instantiate Cipher Cryptography classes.
 */
public class SingleBlockCipherSpi extends CipherSpi implements SmartCardProviderSpi {
    /**
     * Card cipher that receives every call except engineGetKeySize; null until setSpiProperties
     * succeeds.
     */
    private CryptoCipher _cipher = null;

    @Override
    public void setSpiProperties(SmartCardAuthProvider smProvider, Algorithm algorithm) throws SmartCardNotInsertedException {
        // If the factory throws, the exception propagates and the previous delegate, if any, stays
        // in place.
        _cipher = smProvider.getSmartCardCryptoFactory().getSingleBlockCipher(algorithm, smProvider.getReader());
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return _cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        return _cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected int engineGetBlockSize() {
        return _cipher.engineGetBlockSize();
    }

    @Override
    protected byte[] engineGetIV() {
        return _cipher.engineGetIV();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return _cipher.engineGetOutputSize(inputLen);
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return _cipher.engineGetParameters();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      // Rejecting non-card keys here, null included, means the card cipher only ever sees a
      // SmartCardKey in engineInit.
      if (key instanceof SmartCardKey) {
      _cipher.engineInit(opmode, (SmartCardKey) key, random);
      } else {
        throw new InvalidKeyException("key is not a smartcard key!");
      }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        // The AlgorithmParameterSpec is forwarded unchecked; only the key type is tested.
        if (key instanceof SmartCardKey) {
        _cipher.engineInit(opmode, (SmartCardKey) key, params, random);
        } else {
          throw new InvalidKeyException("key is not a smartcard key!");
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        // Same key gate as the other init variants, here with AlgorithmParameters instead of a
        // parameter spec.
        if (key instanceof SmartCardKey) {
          _cipher.engineInit(opmode, (SmartCardKey) key, params, random);
        } else {
          throw new InvalidKeyException("key is not a smartcard key!");
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        _cipher.engineSetMode(mode);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        _cipher.engineSetPadding(padding);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return _cipher.engineUpdate(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        return _cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
      // Checked before the cast so that a foreign or null key yields InvalidKeyException rather
      // than ClassCastException or NullPointerException.
      if (!(key instanceof SmartCardKey)) {
        throw new InvalidKeyException("key is not a smartcard key!");
      }
      // The size comes from the key object, not from the card cipher, so this works even before
      // setSpiProperties has run.
      return ((SmartCardKey)key).getKeySizeBits();
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        // Unlike the init methods, no SmartCardKey check is made here, so which key types can be
        // wrapped is left to the card cipher.
        return _cipher.engineWrap(key);
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        return _cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }
}
