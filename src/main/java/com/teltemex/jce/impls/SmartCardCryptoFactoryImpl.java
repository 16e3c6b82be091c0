/*
 * Hands out card-backed cryptographic objects for a reader and lists the algorithms the inserted
 * card supports. Each factory method first checks that the reader passed to it reports a card
 * inserted, throws SmartCardNotInsertedException if not, and then builds the implementation bound
 * to that reader and algorithm. The getSupported methods instead use the reader given to the
 * constructor and ask its card for the algorithms of one type. On creation the object registers
 * itself as a high-priority observer of that reader.
 */
package com.teltemex.jce.impls;

import com.teltemex.jce.crypto.impls.KeyGenImpl;
import com.teltemex.jce.crypto.impls.KeyPairGenImpl;
import com.teltemex.jce.crypto.impls.KeyStoreImpl;
import com.teltemex.jce.crypto.impls.MessageDigestImpl;
import com.teltemex.jce.crypto.impls.SecureRandomImpl;
import com.teltemex.jce.crypto.impls.SignatureImpl;
import com.teltemex.jce.crypto.impls.SingleBlockCipherImpl;
import com.teltemex.jce.crypto.impls.StreamCipherImpl;
import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.notification.types.ReaderState;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.reader.types.ReaderObserver;
import com.teltemex.sdk.core.smartcard.Smartcard;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.core.types.AlgorithmType;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoCipher;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyGenerator;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyPairGenerator;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyStore;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoMessageDigest;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoSecureRandom;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoSignature;
import com.teltemex.sdk.jce.interfaces.SmartCardCryptoFactory;

import java.util.List;

public class SmartCardCryptoFactoryImpl extends ReaderObserver implements SmartCardCryptoFactory {
	
/**
 * The reader from the constructor. Only the getSupported methods use it; the factory methods use
 * their own reader argument.
 */
private Reader 	_reader 		= null;
	
	/**
	 * reader must not be null: it is dereferenced to register this observer before it is stored.
	 */
	public SmartCardCryptoFactoryImpl(Reader reader) {
		super(ReaderObserverPrio.READER_OBSERVER_PRIO_HIGH);
		reader.addObserver(this);
		_reader = reader;
	}

	@Override
	public void onCardRemoval() {
		
	}

	@Override
	public void onCardInsertion(Smartcard smartCard) {
		
	}
	
	@Override
	public void onDetached() {
		
	}

	@Override
	public CryptoCipher getStreamCipher(Algorithm algorithm, Reader reader)
			throws SmartCardNotInsertedException {
		// Only READER_CARD_INSERTED passes; any other state throws before the cipher object is
		// built, and the state is read once, at call time.
		if(reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard is currently not inserted");
		} else {
			return new StreamCipherImpl(reader, algorithm);
		}
	}

	/**
	 * Same state check as getStreamCipher, on the reader passed in, not on the stored one.
	 */
	@Override
	public CryptoCipher getSingleBlockCipher(Algorithm algorithm, Reader reader)
			throws SmartCardNotInsertedException {
		if(reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard is currently not inserted");
		} else {
			return new SingleBlockCipherImpl(reader, algorithm);
		}
	}
	
	/**
	 * Symmetric key generation goes through the same check, and the generator is tied to the given
	 * algorithm.
	 */
	@Override
	public CryptoKeyGenerator getKeyGenerator(Algorithm algorithm, Reader reader)
			throws SmartCardNotInsertedException {
		if(reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard is currently not inserted");
		} else {
			return new KeyGenImpl(reader, algorithm);
		}
	}
	
	/**
	 * Key pair generation follows the same pattern, with the reader and algorithm passed straight
	 * to the implementation.
	 */
	@Override
	public CryptoKeyPairGenerator getKeyPairGenerator(Algorithm algorithm,
			Reader reader) throws SmartCardNotInsertedException {
		if(reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard is currently not inserted");
		} else {
			return new KeyPairGenImpl(reader,algorithm);
		}
	}
	
	/**
	 * Signature objects follow the same pattern; the algorithm chooses what the implementation
	 * will sign with.
	 */
	@Override
	public CryptoSignature getSignature(Algorithm algorithm, Reader reader)
			throws SmartCardNotInsertedException {
		if(reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard is currently not inserted");
		} else {
			return new SignatureImpl(reader, algorithm);
		}
	}


	/**
	 * Unlike the methods above, no algorithm is passed, so the random source depends only on the
	 * reader.
	 */
	@Override
	public CryptoSecureRandom getSecureRandom(Reader reader) throws SmartCardNotInsertedException {
		if(reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard is currently not inserted");
		} else {
			return new SecureRandomImpl(reader);
		}
	}
	
	/**
	 * The key store also takes only the reader, after the same card-inserted check.
	 */
	@Override
	public CryptoKeyStore getKeyStore(Reader reader) throws SmartCardNotInsertedException {
		if(reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard is currently not inserted");
		} else {
			return new KeyStoreImpl(reader);
		}
	}

	/**
	 * Digest objects follow the same check-then-build pattern as the ciphers.
	 */
	@Override
	public CryptoMessageDigest getDigest(Algorithm algorithm, Reader reader)
			throws SmartCardNotInsertedException {
		if(reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard is currently not inserted");
		} else {
			return new MessageDigestImpl(reader, algorithm);
		}
	}

	
	@Override
	public List<Algorithm> getSupportedStreamCiphers()throws SmartCardNotInsertedException {
		// Checks the stored reader, not one the caller gives, and returns whatever list the card's
		// info functions report for ALGO_TYPE_STREAM_CIPHER.
		if(_reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard us currently not inserted");
		} else {
			return  _reader.getSmartcard().getSmartCardInfoFunctions().getAlgorithms(AlgorithmType.ALGO_TYPE_STREAM_CIPHER);
		}
	}

	@Override
	public List<Algorithm> getSupportedSingleBlockCiphers()	throws SmartCardNotInsertedException {
		// Same as getSupportedStreamCiphers, queried with the single-block cipher type.
		if(_reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard us currently not inserted");
		} else {
			return  _reader.getSmartcard().getSmartCardInfoFunctions().getAlgorithms(AlgorithmType.ALGO_TYPE_SINGLE_BLOCK_CIPHER);
		}
	}

	@Override
	public List<Algorithm> getSupportedKeyPairGens() throws SmartCardNotInsertedException {
		// Same pattern, queried with the key pair generation type.
		if(_reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard us currently not inserted");
		} else {
			return  _reader.getSmartcard().getSmartCardInfoFunctions().getAlgorithms(AlgorithmType.ALGO_TYPE_KEYPAIRGEN);
		}
	}

	@Override
	public List<Algorithm> getSupportedKeyGens() throws SmartCardNotInsertedException {
		// Same pattern, queried with the key generation type.
		if(_reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard us currently not inserted");
		} else {
			return  _reader.getSmartcard().getSmartCardInfoFunctions().getAlgorithms(AlgorithmType.ALGO_TYPE_KEYGEN);
		}
	}

	@Override
	public List<Algorithm> getSupportedSignatures() throws SmartCardNotInsertedException {
		// Same pattern, queried with the signature type.
		if(_reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard us currently not inserted");
		} else {
			return  _reader.getSmartcard().getSmartCardInfoFunctions().getAlgorithms(AlgorithmType.ALGO_TYPE_SIGNATURE);
		}
	}

	@Override
	public List<Algorithm> getSupportedDigests() throws SmartCardNotInsertedException {
		// Same pattern, queried with the digest type.
		if(_reader.getReaderState() != ReaderState.READER_CARD_INSERTED) {
			throw new SmartCardNotInsertedException("The smartcard us currently not inserted");
		} else {
			return  _reader.getSmartcard().getSmartCardInfoFunctions().getAlgorithms(AlgorithmType.ALGO_TYPE_DIGEST);
		}
	}
}
