/*
 * Wraps a smart card stream cipher in javax.crypto.CipherSpi with the same delegation pattern as
 * the block cipher SPI. A CryptoCipher obtained for the algorithm and the provider's reader is
 * kept in one field and receives the data, mode, padding, parameter, IV and wrap calls unchanged.
 * Keys passed to the init methods must be SmartCardKey instances and are cast before forwarding,
 * and the key size is read from the key itself. The delegate is null until setSpiProperties runs,
 * so that call has to precede the rest.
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
 * Implements a Stream CipherSpi interface that delegates the methods to a smart card.
 * <p /> 
 * Do not instantiate this class directly, use SmartCardAuthProvider to instantiate Cipher Cryptography classes.
 */
public class StreamCipherSpi extends CipherSpi implements SmartCardProviderSpi {
    /**
     * Stream cipher from the card that every call except engineGetKeySize is sent to.
     */
    private CryptoCipher _cipher = null;

    /**
     * Requests the stream cipher for algorithm. Otherwise this class matches
     * SingleBlockCipherSpi method for method.
     */
    @Override
    public void setSpiProperties(SmartCardAuthProvider smProvider, Algorithm algorithm) throws SmartCardNotInsertedException {
        // A failing factory lookup leaves the old delegate in place and the exception reaches the
        // caller.
        _cipher = smProvider.getSmartCardCryptoFactory().getStreamCipher(algorithm, smProvider.getReader());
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
        // The block size reported for this stream cipher is whatever the card cipher returns;
        // nothing is fixed here.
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
        // A null key fails instanceof as well, so it is turned away with InvalidKeyException
        // before the card cipher is touched.
        if (key instanceof SmartCardKey) {
          _cipher.engineInit(opmode, (SmartCardKey) key, random);
        } else {
          throw new InvalidKeyException("key is not a smartcard key!");
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException,
        InvalidAlgorithmParameterException {
        if (key instanceof SmartCardKey) {
          // The parameter spec goes through unchecked; only the key's type is tested.
          _cipher.engineInit(opmode, (SmartCardKey) key, params, random);
        } else {
          throw new InvalidKeyException("key is not a smartcard key!");
        }
      }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException,
        InvalidAlgorithmParameterException {
      // Same key gate as the other init forms, here with AlgorithmParameters.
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
      // The key's own size is returned without consulting the card cipher, so this does not depend
      // on setSpiProperties having run; a null key takes the else branch.
      if (key instanceof SmartCardKey) {
        return ((SmartCardKey)key).getKeySizeBits();
      } else {
        throw new InvalidKeyException("key is not a smartcard key!");
      } 
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        // No key-type check is made before wrapping, so what can be wrapped is decided by the card
        // cipher.
        return _cipher.engineWrap(key);
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        // The wrapped bytes, algorithm name and key type are forwarded unchanged, and the Key
        // returned is the one the card cipher produces.
        return _cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }
}
