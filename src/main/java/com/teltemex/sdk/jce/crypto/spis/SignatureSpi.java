/*
 * Adapts a smart card signature engine to java.security.SignatureSpi. setSpiProperties fetches a
 * CryptoSignature for the requested algorithm and the provider's reader. The init methods accept
 * only card key types and hand them over already cast, while update, sign, verify and the
 * parameter methods forward straight to the card engine. setSpiProperties must run first, since
 * the delegate starts as null.
 */
package com.teltemex.sdk.jce.crypto.spis;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.smartcard.types.SmartCardPrivateKey;
import com.teltemex.sdk.core.smartcard.types.SmartCardPublicKey;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.crypto.interfaces.CryptoSignature;
import com.teltemex.sdk.jce.service.interfaces.SmartCardProviderSpi;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Implements a SignatureSpi interface that delegates the methods to a smart card.
 * <p /> 
 * Do not instantiate this class directly, use SmartCardAuthProvider to instantiate Signature Cryptography classes.
 */
public class SignatureSpi extends java.security.SignatureSpi implements SmartCardProviderSpi {
    /**
     * Card signature engine that all calls go to; replaced whenever setSpiProperties runs again.
     */
    private CryptoSignature _signature = null;

    @Override
    public void setSpiProperties(SmartCardAuthProvider smProvider, Algorithm algorithm) throws SmartCardNotInsertedException {
        _signature = smProvider.getSmartCardCryptoFactory().getSignature(algorithm, smProvider.getReader());
    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        return _signature.engineGetParameter(param);
    }

    @Override
    protected void engineInitSign(PrivateKey prvKey) throws InvalidKeyException {
      // A null key also fails instanceof, so it is rejected with InvalidKeyException here before
      // anything reaches the card engine.
      if (prvKey instanceof SmartCardPrivateKey) {
        _signature.engineInitSign((SmartCardPrivateKey)prvKey);
      }
      else {
        throw new InvalidKeyException("key is no smart card private key!");
      }
    }

    @Override
    protected void engineInitVerify(PublicKey pubKey) throws InvalidKeyException {
      // Same gate as for signing: only SmartCardPublicKey instances, never null, reach the card
      // engine for verification.
      if (pubKey instanceof SmartCardPublicKey) {
        _signature.engineInitVerify((SmartCardPublicKey)pubKey);
      } else {
        throw new InvalidKeyException("key is no smart card public key!");
      }
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        _signature.engineSetParameter(param, value);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return _signature.engineSign();
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        _signature.engineUpdate(b);
    }

    @Override
    protected void engineUpdate(byte[] input, int off, int len) throws SignatureException {
        _signature.engineUpdate(input, off, len);
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        // The verdict comes entirely from the card engine; sigBytes is passed on without length or
        // null checks.
        return _signature.engineVerify(sigBytes);
    }
}
