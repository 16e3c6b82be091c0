/*
 * Presents the key store held on a smart card through the standard java.security.KeyStoreSpi
 * contract. setSpiProperties asks the provider's crypto factory for a CryptoKeyStore bound to the
 * provider's reader. Every engine method then forwards its arguments to that object and returns
 * its result unchanged. The only conversions are casts from card certificate types to
 * java.security.cert.Certificate on the read side. Because the delegate starts out null,
 * setSpiProperties has to run before any engine method.
 */
package com.teltemex.sdk.jce.crypto.spis;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.smartcard.types.SmartCardCertificate;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoKeyStore;
import com.teltemex.sdk.jce.service.interfaces.SmartCardProviderSpi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Implements a KeyStoreSpi interface that delegates the methods to a smart card.
 * <p /> 
 * Do not instantiate this class directly, use SmartCardAuthProvider to instantiate KeyStore Cryptography classes.
 */
public class KeyStoreSpi extends java.security.KeyStoreSpi implements SmartCardProviderSpi {
    /**
     * Card key store that every engine method delegates to; while it is still null, any engine
     * call throws NullPointerException.
     */
    private CryptoKeyStore _keyStore = null;

    /**
     * Unlike most of the other SPIs, this one ignores algorithm. The key store depends
     * only on the provider's reader.
     */
    @Override
    public void setSpiProperties(SmartCardAuthProvider smProvider, Algorithm algorithm) throws SmartCardNotInsertedException {
        // Each call replaces the delegate outright, so calling this again rebinds the SPI to
        // whatever key store the factory returns for the reader the provider reports at that
        // moment.
        _keyStore = smProvider.getSmartCardCryptoFactory().getKeyStore(smProvider.getReader());
    }

    @Override
    public Enumeration<String> engineAliases() {
        return _keyStore.engineAliases();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return _keyStore.engineContainsAlias(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        _keyStore.engineDeleteEntry(alias);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        // The cast passes null through unchanged and throws ClassCastException if the card store
        // returns an object that is not a Certificate.
        return (Certificate) _keyStore.engineGetCertificate(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return _keyStore.engineGetCertificateAlias(cert);
    }

    /**
     * Builds a Certificate[] of the same length and order as the card chain, casting each element.
     * An empty chain gives an empty array, a null chain gives null, and a non-Certificate element
     * throws ClassCastException.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        SmartCardCertificate[] chain = _keyStore.engineGetCertificateChain(alias);
        if (chain == null) return null;
        Certificate[] returnChain = new Certificate[chain.length];
        // i advances in step with the for-each loop, so card chain element k lands in
        // returnChain[k]; a three-element chain fills indices 0, 1 and 2.
        int i = 0;
        for(SmartCardCertificate nextCert : chain) {
            returnChain[i++] = (Certificate) nextCert;
        }
        return returnChain;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return _keyStore.engineGetCreationDate(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] pwd) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // The password array is handed over as given; how it is checked, and whether null is
        // accepted, is up to the card key store.
        return _keyStore.engineGetKey(alias, pwd);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return _keyStore.engineIsCertificateEntry(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return _keyStore.engineIsKeyEntry(alias);
    }

    @Override
    public void engineLoad(InputStream stream, char[] pin) throws IOException, NoSuchAlgorithmException, CertificateException {
        // Both the stream and the PIN go to the card key store unchanged; this class adds no check
        // of its own on either.
        _keyStore.engineLoad(stream, pin);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        _keyStore.engineSetCertificateEntry(alias, cert);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        _keyStore.engineSetKeyEntry(alias, key, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        _keyStore.engineSetKeyEntry(alias, key, password, chain);
    }

    @Override
    public int engineSize() {
        return _keyStore.engineSize();
    }

    @Override
    public void engineStore(OutputStream os, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        _keyStore.engineStore(os, password);
    }
}
