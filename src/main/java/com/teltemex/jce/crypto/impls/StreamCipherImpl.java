/*
 * Runs cipher operations on a reader's smart card behind the JCE cipher engine methods. A caller
 * first picks mode and padding through engineSetMode and engineSetPadding, which also record the
 * choice in the shared Algorithm map. Then one of the engineInit overloads maps the opmode, checks
 * the key kind against the direction and builds an ECB or CBC BlockMode. engineUpdate and
 * engineDoFinal pass their data to that BlockMode, while wrap and unwrap call the card's crypto
 * functions directly with the stored secret key. Card exceptions are turned into whichever
 * exception type each engine method declares.
 */
package com.teltemex.jce.crypto.impls;

import com.teltemex.jce.crypto.utils.BlockMode;
import com.teltemex.jce.crypto.utils.CBCMode;
import com.teltemex.jce.crypto.utils.ECBMode;
import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.smartcard.types.SmartCardKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPrivateKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoCipher;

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

public class StreamCipherImpl extends BaseImpl implements CryptoCipher {

	/**
	 * Public so the BlockMode implementations can receive the chosen padding through their
	 * constructors.
	 */
	public enum PaddingMode {
		NO_PADDING, PKCS5
	}

	private enum CipherMode {
		ECB, CBC
	}

	/**
	 * Public because it is passed to the BlockMode constructors; it is set from the
	 * javax.crypto.Cipher mode constants by setOpMode.
	 */
	public enum OpMode {
		ENCRYPT, DECRYPT, WRAP, UNWRAP
	}

	/**
	 * Taken from the last engineInit call and only handed to CBCMode; ECB never uses it.
	 */
	private SecureRandom _secureRandom = null;
	private Algorithm _algorithm = null;
	/**
	 * Both stay null until a supported name is given to engineSetMode or engineSetPadding, and
	 * isValidCipher needs both.
	 */
	private CipherMode _cipherMode = null;
	private PaddingMode _paddingMode = null;
	private OpMode _opMode = null;

	private Key _key = null;
	/**
	 * Replaced on every engineInit; stays null until one of them finishes initBlockMode.
	 */
	private BlockMode _blockMode = null;

	/**
	 * The Algorithm object is kept as given, and later engineSetMode and engineSetPadding calls
	 * write into it.
	 */
	public StreamCipherImpl(Reader reader, Algorithm algorithm)
			throws NullPointerException {
		super(reader);
		if (algorithm == null)
			throw new NullPointerException("algorithm must not be null");
		_algorithm = algorithm;
	}

	private boolean isValidCipher() {
		return (_cipherMode != null && _paddingMode != null);
	}

	/**
	 * Only the four Cipher mode constants are mapped; any other value leaves _opMode as it was,
	 * which is null on a fresh instance.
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
	 * Reads _opMode, so setOpMode must run first. A private key is refused for encrypt and wrap, a
	 * public key for decrypt and unwrap, and any other key type passes with no check.
	 */
	private void checkKeyCompatibility(Key key) throws InvalidKeyException {
		if (key instanceof PrivateKey) {
			if (_opMode == OpMode.WRAP)
				throw new InvalidKeyException(
						"you can't wrap with a private key");
			if (_opMode == OpMode.ENCRYPT)
				throw new InvalidKeyException(
						"you can't encrypt with a private key");
		} else if (key instanceof PublicKey) {
			if (_opMode == OpMode.UNWRAP)
				throw new InvalidKeyException(
						"you can't unwrap with a public key");
			if (_opMode == OpMode.DECRYPT)
				throw new InvalidKeyException(
						"you can't decrypt with a public key");
		}

	}

	/**
	 * Only CBC receives the SecureRandom. Switching on a null _cipherMode would throw, so every
	 * caller runs isValidCipher first.
	 */
	private void initBlockMode() throws SmartCardNotInsertedException,
			SmartCardErrorException, IllegalBlockSizeException {

		switch (_cipherMode) {
		case CBC: {
			_blockMode = new CBCMode(super.getSmartcard(), _algorithm, _opMode,
					_paddingMode, _key, _secureRandom);
			break;
		}
		case ECB: {
			_blockMode = new ECBMode(super.getSmartcard(), _algorithm, _opMode,
					_paddingMode, _key);
			break;
		}
		}

	}

	@Override
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		// Card exceptions are mapped to IllegalBlockSizeException because that is the checked type
		// this engine method may throw; a PINException keeps its own message.
		if (!isEnabled())
			throw new IllegalBlockSizeException(
					"currently there is no smartcard inserted");

		if (!isValidCipher())
			throw new IllegalBlockSizeException(
					"mode and / or padding is not supported! your padding: "
							+ _paddingMode + " your mode: " + _cipherMode);

		try {
			return _blockMode.engineDoFinal(input, inputOffset, inputLen);
		} catch (SmartCardNotInsertedException e) {
			throw new IllegalBlockSizeException(
					"currently there is no smartcard inserted");
		} catch (PINException i) {
			throw new IllegalBlockSizeException(i.getMessage());
		} catch (SmartCardErrorException s) {
			throw new IllegalBlockSizeException("smart card error -> "
					+ s.getMessage());
		}
	}

	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		// The output-buffer variant always throws, whatever the buffer size.
		throw new ShortBufferException("currently unsupported");
	}

	@Override
	public int engineGetBlockSize() {
		// Returns 0 unless the card check passes and mode and padding are set.
		int retVal = 0;
		if (isEnabled() && isValidCipher()) {
			// Example: a BlockSize entry of 128 bits gives 16 bytes. If BlockSize is 0 and a
			// 2048-bit key is set, the key size is used instead and the result is 256.
			retVal = (int) _algorithm.get("BlockSize");
			if (retVal == 0 && _key != null)
				retVal = ((SmartCardKey) _key).getKeySizeBits();

			retVal /= 8;
		}

		return retVal;
	}

	@Override
	public byte[] engineGetIV() {
		byte[] retVal = null;
		// Gives null until an engineInit has built a block mode.
		if (isEnabled() && isValidCipher() && _blockMode != null)
			retVal = _blockMode.getIV();

		return retVal;
	}

	@Override
	public int engineGetOutputSize(int inputLen) {
		// Always reports 0, whatever inputLen is.
		return 0;
	}

	@Override
	public AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * The params argument is not read. An IllegalBlockSizeException from the block mode setup
	 * comes back out as InvalidAlgorithmParameterException.
	 */
	@Override
	public void engineInit(int opmode, SmartCardKey key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (!isEnabled())
			throw new InvalidKeyException(
					"currently there is no smartcard inserted");

		if (!isValidCipher())
			throw new InvalidKeyException(
					"mode and / or padding is not supported! your padding: "
							+ _paddingMode + " your mode: " + _cipherMode);

		setOpMode(opmode);
		checkKeyCompatibility(key);
		// _key must be stored before initBlockMode, whose constructors read it.
		_key = key;

		_secureRandom = random;

		try {
			initBlockMode();
		} catch (SmartCardNotInsertedException e) {
			throw new InvalidKeyException(
					"currently there is no smartcard inserted");
		} catch (SmartCardErrorException s) {
			throw new InvalidKeyException("smart card error -> "
					+ s.getMessage());
		} catch (IllegalBlockSizeException i) {
			throw new InvalidAlgorithmParameterException(i.getMessage());
		}
	}

	/**
	 * Same steps as the AlgorithmParameterSpec overload; the AlgorithmParameters argument is
	 * ignored too.
	 */
	@Override
	public void engineInit(int opmode, SmartCardKey key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		if (!isEnabled())
			throw new InvalidKeyException(
					"currently there is no smartcard inserted");

		if (!isValidCipher())
			throw new InvalidKeyException(
					"mode and / or padding is not supported! your padding: "
							+ _paddingMode + " your mode: " + _cipherMode);

		setOpMode(opmode);
		checkKeyCompatibility(key);
		_key = key;

		_secureRandom = random;

		try {
			initBlockMode();
		} catch (SmartCardNotInsertedException e) {
			throw new InvalidKeyException(
					"currently there is no smartcard inserted");
		} catch (SmartCardErrorException s) {
			throw new InvalidKeyException("smart card error -> "
					+ s.getMessage());
		} catch (IllegalBlockSizeException i) {
			throw new InvalidAlgorithmParameterException(i.getMessage());
		}
	}

	/**
	 * This overload declares no InvalidAlgorithmParameterException, so an
	 * IllegalBlockSizeException from the block mode setup becomes InvalidKeyException here.
	 */
	@Override
	public void engineInit(int opmode, SmartCardKey key, SecureRandom random)
			throws InvalidKeyException {

		if (!isEnabled())
			throw new InvalidKeyException(
					"currently there is no smartcard inserted");

		if (!isValidCipher())
			throw new InvalidKeyException(
					"mode and / or padding is not supported! your padding: "
							+ _paddingMode + " your mode: " + _cipherMode);

		setOpMode(opmode);
		checkKeyCompatibility(key);
		_key = key;

		_secureRandom = random;

		try {
			initBlockMode();
		} catch (SmartCardNotInsertedException e) {
			throw new InvalidKeyException(
					"currently there is no smartcard inserted");
		} catch (SmartCardErrorException s) {
			throw new InvalidKeyException("smart card error -> "
					+ s.getMessage());
		} catch (IllegalBlockSizeException i) {
			throw new InvalidKeyException(i.getMessage());
		}
	}

	@Override
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (!isEnabled())
			throw new NoSuchAlgorithmException(
					"currently there is no smartcard inserted");

		// The match is exact and case-sensitive, so "ecb" is rejected. An unsupported name leaves
		// the earlier _cipherMode in place.
		if (mode.compareTo("ECB") == 0) {
			_cipherMode = CipherMode.ECB;
			_algorithm.put("ChosenCipherMode", "ECB");
		} else if (mode.compareTo("CBC") == 0) {
			_cipherMode = CipherMode.CBC;
			_algorithm.put("ChosenCipherMode", "CBC");
		} else {
			throw new NoSuchAlgorithmException("the mode " + mode
					+ " is currently not supported");
		}
	}

	@Override
	public void engineSetPadding(String padding) throws NoSuchPaddingException {

		if (!isEnabled())
			throw new NoSuchPaddingException(
					"currently there is no smartcard inserted");

		// Only the exact names NoPadding and PKCS5Padding are accepted; the chosen name is also
		// stored under ChosenPadding for code that reads the Algorithm map.
		if (padding.compareTo("NoPadding") == 0) {
			_paddingMode = PaddingMode.NO_PADDING;
			_algorithm.put("ChosenPadding", "NoPadding");

		} else if (padding.compareTo("PKCS5Padding") == 0) {
			_paddingMode = PaddingMode.PKCS5;
			_algorithm.put("ChosenPadding", "PKCS5Padding");

		} else {

			throw new NoSuchPaddingException("the padding " + padding
					+ " is currently not supported");
		}
	}

	@Override
	public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// Returns null when the card check fails or mode and padding are unset. This engine method
		// declares no checked exceptions, so card failures are rethrown as the unchecked
		// ProviderException.
		byte[] retVal = null;
		if (isEnabled() && isValidCipher()) {
			try {
				retVal = _blockMode.engineUpdate(input, inputOffset, inputLen,
						false);
			} catch (SmartCardNotInsertedException e) {
				throw new ProviderException(
						"currently there is no smartcard inserted");
			} catch (PINException i) {
				throw new ProviderException(i.getMessage());
			} catch (SmartCardErrorException s) {
				throw new ProviderException("smart card error -> "
						+ s.getMessage());
			}
		}
		return retVal;
	}

	@Override
	public int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) {
		// Writes nothing to output and always reports 0 bytes.
		return 0;
	}

	@Override
	public byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		// All failures before the key check are reported as IllegalBlockSizeException, including a
		// cipher that was not initialized in WRAP mode.
		if (!isEnabled())
			throw new IllegalBlockSizeException(
					"currently there is no smartcard inserted");

		if (!isValidCipher() || _opMode != OpMode.WRAP)
			throw new IllegalBlockSizeException(
					"cipher was not initialized correctly");

		// The wrapping key must be a card secret key, and the key to wrap must be a card private
		// or secret key. For example, wrapping a public key throws InvalidKeyException.
		if (!(_key instanceof SmartCardSecretKey)
				|| (!(key instanceof SmartCardPrivateKey) && !(key instanceof SmartCardSecretKey)))
			throw new InvalidKeyException(
					"this cipher can only wrap private & secret keys!");

		try {
			return super.getSmartcard().getSmartCardCryptoFunctions()
					.wrapKey(_algorithm, (SmartCardSecretKey) _key,
							(SmartCardKey) key);
		} catch (SmartCardNotInsertedException e) {
			throw new IllegalBlockSizeException(
					"currently there is no smartcard inserted");
		} catch (PINException i) {
			throw new IllegalBlockSizeException(i.getMessage());
		} catch (SmartCardErrorException s) {
			throw new IllegalBlockSizeException("smart card error -> "
					+ s.getMessage());
		}
	}

	@Override
	public Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		// wrappedKeyAlgorithm is not read; only wrappedKeyType decides the result class.
		if (!isEnabled())
			throw new InvalidKeyException(
					"currently there is no smartcard inserted");

		if (!isValidCipher() || _opMode != OpMode.UNWRAP)
			throw new InvalidKeyException(
					"cipher was not initialized correctly");

		// Cipher.PUBLIC_KEY is refused here, so only private and secret keys are unwrapped with a
		// card secret key.
		if (!(_key instanceof SmartCardSecretKey)
				|| (wrappedKeyType != Cipher.PRIVATE_KEY && wrappedKeyType != Cipher.SECRET_KEY))
			throw new InvalidKeyException(
					"this cipher can only unwrap private & secret keys!");

		try {
			return super.getSmartcard().getSmartCardCryptoFunctions()
					.unwrapKey(
							_algorithm,
							(SmartCardSecretKey) _key,
							wrappedKey,
							wrappedKeyType == Cipher.PRIVATE_KEY ? SmartCardPrivateKey.class
									: SmartCardSecretKey.class);
		} catch (SmartCardNotInsertedException e) {
			throw new InvalidKeyException(
					"currently there is no smartcard inserted");
		} catch (PINException i) {
			throw new InvalidKeyException(i.getMessage());
		} catch (SmartCardErrorException s) {
			throw new InvalidKeyException("smart card error -> "
					+ s.getMessage());
		}
	}
}
