package com.teltemex.sdk.core.smartcard.interfaces;

import com.teltemex.sdk.core.exceptions.NotSupportedException;
import com.teltemex.sdk.core.exceptions.PINException;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.smartcard.Smartcard;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.InvalidKeySizeException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.PINCachingNotAllowedException;
import com.teltemex.sdk.core.smartcard.interfaces.exceptions.SmartCardErrorException;
import com.teltemex.sdk.core.smartcard.types.SmartCardKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardSecretKey;
import com.teltemex.sdk.core.types.Algorithm;

import java.security.KeyPair;

/**
 * This interface defines all functions needed for cryptographic operations on the smart card (encrypt, hash, generate keys etc. ...)<br>
 */
@SuppressWarnings("JavadocReference")
public interface SmartCardCryptoFunctions
{

	/**
	 * This function is called when a smart card has been removed by the user.
	 */
	public void onSmartCardRemovedEvent();

	/**
	 * This function sets the cached PIN and enables the smart card for further use.<br>
	 * If the cache is enabled, every operation that needs authentication will not need PIN anymore.<br>
	 * 
	 * @param PIN   Currently active user PIN
	 * @param cache Bool if cache should be enabled
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws PINException                  if PIN is invalid
	 * @throws PINCachingNotAllowedException if PIN caching is not allowed
	 */
	public void setCachedPIN(char[] PIN, boolean cache) throws SmartCardNotInsertedException, PINException, PINCachingNotAllowedException;

	/**
	 * This function returns if the PIN cache is already enabled or not.<br>
	 * 
	 * @return if the PIN is cached
	 * 
	 * @throws SmartCardNotInsertedException if the smart card is not inserted
	 */
	public boolean isPINCached() throws SmartCardNotInsertedException;

	/**
	 * This function checks if the smart card is able to perform a given algorithm using the given key.<br>
	 * 
	 * @param algorithm Algorithm for operation,
	 * @param key       {@link SmartCardKey} to be checked
	 * @return if algorithm is supported with the given key
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws SmartCardErrorException       if a smart card error occurred
	 */
	public boolean checkKeySupportsAlgorithm(Algorithm algorithm, SmartCardKey key) throws SmartCardNotInsertedException, SmartCardErrorException;

	/**
	 * This function hashes data using the given algorithm by the smart card.<br>
	 * 
	 * @param algorithm Algorithm for operation (for example an algorithm of type {@link AlgorithmType#SHA1})
	 * @param data      Data to be hashed
	 * @return Hash of the given data using the given algorithm
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws SmartCardErrorException       if a smart card error occurred
	 */
	public byte[] hash(Algorithm algorithm, byte[] data) throws SmartCardNotInsertedException, SmartCardErrorException;

	/**
	 * This function generates a KeyPair (public and private key) of the given type using the smart card.<br>
	 * 
	 * @param algorithm algorithm for operation (for example an algorithm of type {@link AlgorithmType#RSA})
	 * @param keySize   size of the key
	 * @return generated keypair
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws SmartCardErrorException       if smart card error occurred
	 * @throws InvalidKeySizeException       if the given key size does not match given algorithm size
	 * @throws PINException                  if PIN is invalid
	 */
	public KeyPair generateKeyPair(Algorithm algorithm, long keySize) throws SmartCardNotInsertedException, SmartCardErrorException, InvalidKeySizeException, PINException;

	/**
	 * This function generates a symmetric key using the given algorithm with the smart card.<br>
	 * 
	 * @param algorithm algorithm for operation (for example an algorithm of type {@link AlgorithmType#AES})
	 * @param keySize   size of the key
	 * @return generated secret key
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws SmartCardErrorException       if smart card error occurred
	 * @throws InvalidKeySizeException       if the given key size does not match given algorithm size
	 * @throws PINException                  if PIN is invalid
	 */
	public SmartCardSecretKey generateKey(Algorithm algorithm, long keySize) throws SmartCardNotInsertedException, SmartCardErrorException, InvalidKeySizeException, PINException;

	/**
	 * This function unwraps an encrypted key with the smart card using the given unwrapping key and algorithm.<br>
	 * 
	 * @param algorithm       algorithm for operation
	 * @param unwrappingKey   {@link SmartCardKey} to be used in unwrapping process
	 * @param encKey          the wrapped key data
	 * @param wrappedKeyClass class of the key to be unwrapped
	 * @return the unwrapped key
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws SmartCardErrorException       if smart card error occurred
	 * @throws PINException                  if PIN is invalid
	 */
	public abstract SmartCardKey unwrapKey(Algorithm algorithm, SmartCardKey unwrappingKey, byte[] encKey, Class<? extends SmartCardKey> wrappedKeyClass) throws SmartCardNotInsertedException, SmartCardErrorException, PINException;

	/**
	 * This function signs data with the smart card using the given key and algorithm.<br>
	 * 
	 * @param algorithm algorithm for operation (for example an algorithm of type {@link AlgorithmType#ECC})
	 * @param key       {@link SmartCardKey} to be used in signing process
	 * @return the signature of the given data
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws SmartCardErrorException       if smart card error occurred
	 * @throws PINException                  if PIN is invalid
	 */
	public byte[] sign(Algorithm algorithm, SmartCardKey key, byte[] dataToBeSigned) throws SmartCardNotInsertedException, SmartCardErrorException, PINException;

	/**
	 * This function verifies the given signature using the smart card, the given key and algorithm.<br>
	 * 
	 * @param algorithm algorithm for operation (for example an algorithm of type {@link AlgorithmType#ECC})
	 * @param key       {@link SmartCardKey} to be used in verifying process
	 * @return if signature matches given data using given key and algorithm
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws SmartCardErrorException       if smart card error occurred
	 */
	public boolean verify(Algorithm algorithm, SmartCardKey key, byte[] data, byte[] signature) throws SmartCardNotInsertedException, SmartCardErrorException;

	/**
	 * This function encrypts data with the smart card using the given key and algorithm.<br>
	 * 
	 * @param algorithm algorithm for operation (for example an algorithm of type {@link AlgorithmType#AES})
	 * @param key       {@link SmartCardKey} to be used in encryption process
	 * @return the encrypted data
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws SmartCardErrorException       if smart card error occurred
	 * @throws PINException                  if PIN is invalid
	 */
	public byte[] encrypt(Algorithm algorithm, SmartCardKey key, byte[] data) throws SmartCardNotInsertedException, SmartCardErrorException, PINException;

	/**
	 * This function wraps a key with the smart card using the given key and algorithm.<br>
	 * 
	 * @param algorithm  algorithm for operation (for example an algorithm of type {@link AlgorithmType#AES})
	 * @param key        {@link SmartCardKey} to be used in wrapping process
	 * @param keyToWrap  the key to be wrapped
	 * @return the wrapped key data
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws SmartCardErrorException       if smart card error occurred
	 * @throws PINException                  if PIN is invalid
	 */
	public byte[] wrapKey(Algorithm algorithm, SmartCardKey key, SmartCardKey keyToWrap) throws SmartCardNotInsertedException, SmartCardErrorException, PINException;

	/**
	 * This function decrypts data with the smart card using the given key and algorithm.<br>
	 * 
	 * @param algorithm algorithm for operation (for example an algorithm of type {@link AlgorithmType#AES})
	 * @param key       {@link SmartCardKey} to be used in decryption process
	 * @param data      the encrypted data
	 * @return the decrypted data
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws SmartCardErrorException       if smart card error occurred
	 * @throws PINException                  if PIN is invalid
	 */
	public byte[] decrypt(Algorithm algorithm, SmartCardKey key, byte[] data) throws SmartCardNotInsertedException, SmartCardErrorException, PINException;

	/**
	 * This function generates a byte array of random data with the smart card.<br>
	 * 
	 * @param numberOfBytes number of bytes to be generated
	 * @return generated random data
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 * @throws SmartCardErrorException       if smart card error occurred
	 */
	public byte[] generateRandom(int numberOfBytes) throws SmartCardNotInsertedException, SmartCardErrorException;

	/**
	 * This function seeds the random with reader bytes.<br>
	 * 
	 * @param seed Seed created from reader dependent seed data
	 * @throws NotSupportedException         if the smart card in use does not support the random seeding
	 * @throws SmartCardErrorException       if smart card error occurred
	 * @throws SmartCardNotInsertedException if smart card is not inserted
	 */
	public void seedRandom(byte[] seed) throws NotSupportedException, SmartCardErrorException, SmartCardNotInsertedException;

	/**
	 * This function registers the given key generation observer.<br>
	 * 
	 * @param observer observer to be registered
	 */
	public void registerSmartCardKeyGenerationObserver(Smartcard.SmartCardKeyGenerationObserver observer);

}
