/*
 * Declares a factory that reports which algorithms a card supports in each category and hands out
 * card-backed crypto objects for a given reader. The supported-list getters return Algorithm
 * values, and the creators take an Algorithm together with a Reader. The key store and secure
 * random take only a Reader. Every method declares SmartCardNotInsertedException.
 */
package com.teltemex.sdk.jce.interfaces;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoCipher;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyGenerator;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyPairGenerator;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyStore;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoMessageDigest;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoSecureRandom;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoSignature;

import java.util.List;

public interface SmartCardCryptoFactory {

    /**
     * Each list covers one category, so an algorithm is looked up in the list that matches the
     * creator it is meant for.
     */
    List<Algorithm> getSupportedStreamCiphers() throws SmartCardNotInsertedException;
    List<Algorithm> getSupportedSingleBlockCiphers() throws SmartCardNotInsertedException;
    List<Algorithm> getSupportedDigests() throws SmartCardNotInsertedException;
    List<Algorithm> getSupportedSignatures() throws SmartCardNotInsertedException;
    List<Algorithm> getSupportedKeyPairGens() throws SmartCardNotInsertedException;
    List<Algorithm> getSupportedKeyGens() throws SmartCardNotInsertedException;

    CryptoSignature getSignature(Algorithm algorithm, Reader reader) throws SmartCardNotInsertedException;
    CryptoMessageDigest getDigest(Algorithm algorithm, Reader reader) throws SmartCardNotInsertedException;
    /**
     * Both cipher creators return the same CryptoCipher type, so the category is chosen by which
     * method is called, not by the result type.
     */
    CryptoCipher getStreamCipher(Algorithm algorithm, Reader reader) throws SmartCardNotInsertedException;
    CryptoCipher getSingleBlockCipher(Algorithm algorithm, Reader reader) throws SmartCardNotInsertedException;

    CryptoKeyPairGenerator getKeyPairGenerator(Algorithm algorithm, Reader reader) throws SmartCardNotInsertedException;
    CryptoKeyGenerator getKeyGenerator(Algorithm algorithm, Reader reader) throws SmartCardNotInsertedException;

    /**
     * No Algorithm is passed here, so one key store and one random source are requested per
     * reader.
     */
    CryptoKeyStore getKeyStore(Reader reader) throws SmartCardNotInsertedException;
    CryptoSecureRandom getSecureRandom(Reader reader) throws SmartCardNotInsertedException;
}
