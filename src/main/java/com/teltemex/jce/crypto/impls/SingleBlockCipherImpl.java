/*
 * Runs single-block smart-card cipher operations in the JCE cipher SPI shape. The engineInit
 * methods record the mode and key after checking the key type against the mode, engineUpdate
 * collects input in a byte buffer, and engineDoFinal sends the whole buffer as one block to the
 * card's encrypt or decrypt call. Wrapping and unwrapping skip the buffer and call the card's key
 * functions directly. All size limits go through fitsInBlock, which relies on engineGetBlockSize.
 * An init is needed first, because _opMode starts null and every mode-dependent check then fails.
 */
package com.teltemex.jce.crypto.impls;

import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.smartcard.types.SmartCardKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPrivateKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPublicKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoCipher;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class SingleBlockCipherImpl extends BaseImpl implements CryptoCipher {
    public static final String TAG = "SingleBlockCipherImpl";
    /**
     * Algorithm settings are read like a map. This code uses the keys BlockSize, SupportsPadding
     * and MinimalFormattingLengthEncrypt.
     */
    private Algorithm _algorithm = null;
    /**
     * Stays null until an engineInit is given one of the four Cipher mode constants.
     */
    private OpMode _opMode = null;
    private Key _key = null;
    /**
     * Holds the bytes of the single pending block, from engineUpdate and engineDoFinal.
     */
    private ByteArrayOutputStream _buffer = null;

    /**
     * A null algorithm is rejected here, so later lookups on _algorithm do not need their own null
     * check.
     */
    public SingleBlockCipherImpl(Reader r, Algorithm algorithm) throws NullPointerException {
        super(r);

        if (algorithm == null)
            throw new NullPointerException("algorithm must not be null");

        this._algorithm = algorithm;
        this._buffer = new ByteArrayOutputStream();
    }

    /**
     * Tells whether the bytes already buffered plus inputLen still fit in one block for the
     * current mode. Encrypt and wrap keep room for the formatting bytes; for example, a 64-byte
     * block with a formatting length of 4 admits at most 60 bytes. Decrypt and unwrap may fill the
     * whole block. With no mode set, it returns false.
     */
    private boolean fitsInBlock(int inputLen) {
        boolean retVal = false;

        if (_opMode == OpMode.ENCRYPT || _opMode == OpMode.WRAP) {
            if (_buffer.size() + inputLen <= engineGetBlockSize() - getMinimalFormattingLength())
                retVal = true;
            else
                retVal = false;
        } else if (_opMode == OpMode.DECRYPT || _opMode == OpMode.UNWRAP) {
            if (_buffer.size() + inputLen <= engineGetBlockSize())
                retVal = true;
            else
                retVal = false;
        }

        return retVal;
    }

    /**
     * With no MinimalFormattingLengthEncrypt entry, this returns 0 and nothing is reserved. Wrap
     * mode uses the same value.
     */
    private int getMinimalFormattingLength() {
        return (int) _algorithm.getOrDefault("MinimalFormattingLengthEncrypt", 0);
    }

    /**
     * A value other than the four Cipher mode constants leaves _opMode as it was, either null or
     * the mode of an earlier init.
     */
    private void setOpMode(int opMode) {
        switch (opMode) {
            case Cipher.ENCRYPT_MODE:
                _opMode = OpMode.ENCRYPT;
                break;
            case Cipher.DECRYPT_MODE:
                _opMode = OpMode.DECRYPT;
                break;
            case Cipher.WRAP_MODE:
                _opMode = OpMode.WRAP;
                break;
            case Cipher.UNWRAP_MODE:
                _opMode = OpMode.UNWRAP;
                break;
        }
    }

    /**
     * Only private keys with encrypt or wrap, and public keys with decrypt or unwrap, are refused.
     * Keys of any other type pass in every mode.
     */
    private void checkKeyCompatibility(Key key) throws InvalidKeyException {
        if (key instanceof PrivateKey) {
            if (_opMode == OpMode.WRAP) {
                throw new InvalidKeyException("you can't wrap with a private key");
            }
            if (_opMode == OpMode.ENCRYPT) {
                throw new InvalidKeyException("you can't encrypt with a private key");
            }
        } else if (key instanceof PublicKey) {
            if (_opMode == OpMode.UNWRAP) {
                throw new InvalidKeyException("you can't unwrap with a public key");
            }
            if (_opMode == OpMode.DECRYPT) {
                throw new InvalidKeyException("you can't decrypt with a public key");
            }
        }
    }

    @Override
    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException,
            BadPaddingException {
        byte[] retVal = null;
        

        if (!this.isEnabled()) {
            throw new IllegalBlockSizeException("currently there is no smartcard inserted");
        }

        if (!fitsInBlock(inputLen))
            throw new IllegalBlockSizeException("the input has reached its maximal size - you can't encrypt more than the blocksize");

        // Input is appended to whatever engineUpdate buffered. The buffer is cleared by engineInit
        // and by a card operation that succeeded, so the next doFinal starts a block of its own.
        if (input != null)
            _buffer.write(input, inputOffset, inputLen);

        // The fitsInBlock check above cannot see bytes written after it ran, so the total is
        // measured again here.
        int blockSize = engineGetBlockSize();
        if (_buffer.size() > blockSize)
            throw new IllegalBlockSizeException("you have reached the maximum block size! this is a single block cipher and will not support data > the blocksize!");

        // Encryption without card padding needs exactly a full block. When a formatting length is
        // set, fitsInBlock caps the input below the block size, so such algorithms only work with
        // a formatting length of 0.
        if (_opMode == OpMode.ENCRYPT) {
            boolean supportsPadding = (boolean) _algorithm.get("SupportsPadding");
            if (!supportsPadding && _buffer.size() < blockSize)
                throw new IllegalBlockSizeException("this algorithm does not support padding -> your block hasn't reached the blocksize!");
        } else if (_opMode == OpMode.DECRYPT) {
            if (_buffer.size() != blockSize)
                throw new IllegalBlockSizeException("encrypting blocks (" + _buffer.size() + ") smaller than the blocksize (" + blockSize + ") is not possible! " +
                        "during encryption a block was padded or already had full length -> encrypted data has always full blocklength!");
        }

        // In wrap or unwrap mode neither branch runs: the buffer is cleared and null is returned.
        // If the card call fails, the buffer is kept, so a later doFinal without new input sends
        // the same block again.
        try {
            if (_opMode == OpMode.DECRYPT)
                retVal = super.getSmartcard().getSmartCardCryptoFunctions().decrypt(_algorithm, (SmartCardKey) _key, _buffer.toByteArray());
            else if (_opMode == OpMode.ENCRYPT)
                retVal = super.getSmartcard().getSmartCardCryptoFunctions().encrypt(_algorithm, (SmartCardKey) _key, _buffer.toByteArray());
            _buffer.reset();
        } catch (SmartCardNotInsertedException snie) {
            throw new IllegalBlockSizeException("currently there is no smartcard inserted");
        } catch (PINException pe) {
            throw new IllegalBlockSizeException(pe.getMessage());
        } catch (SmartCardErrorException e) {
            throw new IllegalBlockSizeException("smart card error -> " + e.getMessage());
        }

        return retVal;

    }

    @Override
    public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // This output-array form always fails, so callers must use the form that returns a new
        // array.
        throw new ShortBufferException("currently unsupported");
    }

    @Override
    public int engineGetBlockSize() {
        int retVal = 0;

        if (this.isEnabled()) {
            retVal = (int) _algorithm.get("BlockSize");

            if (retVal == 0 && _key != null)
                retVal = ((SmartCardKey) _key).getKeySizeBits();

            retVal = retVal / 8;
        }

        return retVal;
    }

    @Override
    public byte[] engineGetIV() {
        return null;
    }

    @Override
    public int engineGetOutputSize(int inputLen) {
        return engineGetBlockSize();
    }

    @Override
    public AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    public void engineInit(int opmode, SmartCardKey key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!this.isEnabled()) {
            throw new InvalidKeyException("currently there is no smartcard inserted");
        }

        // The mode must be set before the key check, because checkKeyCompatibility reads _opMode.
        setOpMode(opmode);
        checkKeyCompatibility(key);
        _key = key;
        _buffer.reset();
    }

    @Override
    public void engineInit(int opmode, SmartCardKey key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!this.isEnabled()) {
            throw new InvalidKeyException("currently there is no smartcard inserted");
        }

        setOpMode(opmode);
        checkKeyCompatibility(key);
        _key = key;
        _buffer.reset();
    }

    @Override
    public void engineInit(int opmode, SmartCardKey key, SecureRandom random) throws InvalidKeyException {
        if (!this.isEnabled()) {
            throw new InvalidKeyException("currently there is no smartcard inserted");
        }

        setOpMode(opmode);
        checkKeyCompatibility(key);
        _key = key;
        _buffer.reset();
    }

    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!this.isEnabled())
            throw new NoSuchAlgorithmException("currently there is no smartcard inserted");
        else
            throw new NoSuchAlgorithmException("not supported for single block operations");
    }

    @Override
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!this.isEnabled())
            throw new NoSuchPaddingException("currently there is no smartcard inserted");
        else
            throw new NoSuchPaddingException("not supported for single block operations since the smartcard implements padding");
    }

    /**
     * Output only comes from engineDoFinal, so this always returns null. Input is only buffered
     * while a card is present; input that does not fit in the block, or comes before a valid
     * init, throws.
     */
    @Override
    public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        if (this.isEnabled() && fitsInBlock(inputLen))
            _buffer.write(input, inputOffset, inputLen);
        else if (this.isEnabled())
            throw new ProviderException("the input has reached its maximal size - you can't encrypt more than the blocksize");

        return null;
    }

    @Override
    public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {

        return 0;
    }

    @Override
    public byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        if (!this.isEnabled()) {
            throw new IllegalBlockSizeException("currently there is no smartcard inserted");
        }

        if (_opMode == OpMode.WRAP) {
            if (_key instanceof SmartCardPublicKey && (key instanceof SmartCardSecretKey || key instanceof SmartCardPrivateKey)) {
                if (fitsInBlock(((SmartCardKey) key).getKeySizeBits() / 8)) {
                    try {
                        return super.getSmartcard().getSmartCardCryptoFunctions().wrapKey(_algorithm, (SmartCardPublicKey) _key, (SmartCardKey) key);
                    } catch (SmartCardNotInsertedException snie) {
                        throw new IllegalBlockSizeException("currently there is no smartcard inserted");
                    } catch (PINException pe) {
                        throw new IllegalBlockSizeException(pe.getMessage());
                    } catch (SmartCardErrorException e) {
                        throw new IllegalBlockSizeException("smart card error -> " + e.getMessage());
                    }
                } else {
                    throw new IllegalBlockSizeException("keylength of key is not wrappable by this cipher!");
                }

            } else {
                throw new InvalidKeyException("this cipher can only wrap secret & private keys!");
            }
        } else {
            throw new IllegalBlockSizeException("cipher was not initialized correctly");
        }
    }

    @Override
    public Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        if (!this.isEnabled()) {
            throw new InvalidKeyException("currently there is no smartcard inserted");
        }

        if (this._opMode == OpMode.UNWRAP) {
            if (_key instanceof SmartCardPrivateKey && (wrappedKeyType == Cipher.SECRET_KEY || wrappedKeyType == Cipher.PRIVATE_KEY)) {
                if (fitsInBlock(wrappedKey.length)) {
                    try {
                        return super.getSmartcard().getSmartCardCryptoFunctions().unwrapKey(_algorithm, (SmartCardPrivateKey) _key, wrappedKey, wrappedKeyType == Cipher.SECRET_KEY ? SmartCardSecretKey.class : SmartCardPrivateKey.class);
                    } catch (SmartCardNotInsertedException snie) {
                        throw new InvalidKeyException("currently there is no smartcard inserted");
                    } catch (PINException pe) {
                        throw new InvalidKeyException(pe.getMessage());
                    } catch (SmartCardErrorException e) {
                        throw new InvalidKeyException("smart card error -> " + e.getMessage());
                    }
                } else {
                    throw new InvalidKeyException("length of wrappedKey is not unwrappable by this cipher!");
                }
            } else {
                throw new InvalidKeyException("this cipher can only unwrap secret & private keys!");
            }

        } else {
            throw new InvalidKeyException("cipher was not initialized correctly");
        }
    }

    /**
     * Internal form of the four Cipher mode constants, set by setOpMode and read by every size and
     * key check.
     */
    public static enum OpMode {ENCRYPT, DECRYPT, WRAP, UNWRAP}
}
