package com.teltemex.sdk.jce.legacy;

import com.teltemex.sdk.core.exceptions.SmartCardNotInsertedException;
import com.teltemex.sdk.core.reader.types.Reader;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.jce.SmartCardAuthProvider;
import com.teltemex.sdk.jce.crypto.spis.DigestSpi;
import com.teltemex.sdk.jce.crypto.spis.KeyPairGenSpi;
import com.teltemex.sdk.jce.crypto.spis.KeyStoreSpi;
import com.teltemex.sdk.jce.crypto.spis.SecureRandomSpi;
import com.teltemex.sdk.jce.crypto.spis.SignatureSpi;
import com.teltemex.sdk.jce.crypto.spis.SingleBlockCipherSpi;
import com.teltemex.sdk.jce.interfaces.SmartCardCryptoFactory;
import com.teltemex.sdk.jce.interfaces.SmartCardExtension;
import com.teltemex.sdk.jce.legacy.interfaces.LegacyAlgorithmFactory;
import com.teltemex.sdk.jce.service.SmartCardService;

import java.util.Observer;
import java.util.Properties;

/**
 * LegacySmartCardAuthProvider <P> Provide suport for legacy API's <P> The Provider is not a JCA Standard provider. It
 * just represents some Features that older Applications use.
 * 
 */
public class LegacySmartCardAuthProvider extends SmartCardAuthProvider {
    /**
     * present ID for Serialization
     */
    private static final long serialVersionUID = + 510141433479098164L;
    /**
     * Static and shared by every instance. Only the constructor reads it, so it must be registered
     * before a provider is built; null means only SecureRandom and KeyStore are offered.
     */
    private static LegacyAlgorithmFactory _legacyAlgorithmFactory = null;

    /**
     * registerLegacyAlgorithmFactory
     * 
     * Registers the Used Algorithms
     * 
     * @param legacyAlgorithmFactory the Factory Class that contains the configured Algorithm Objects
     */
    public static void registerLegacyAlgorithmFactory(LegacyAlgorithmFactory legacyAlgorithmFactory) {
        // Replaces any earlier factory. Providers already constructed keep their services; null
        // disables the legacy algorithms for providers built later.
        _legacyAlgorithmFactory = legacyAlgorithmFactory;
    }

    /**
     * Constructs a provider.
     */
    public LegacySmartCardAuthProvider(Properties properties, Reader reader, SmartCardExtension smartCardExtension,
            SmartCardCryptoFactory cardCryptoFactory) {
        super("TELTEMEX", + 1.4, "teltemex Security Provider 1.4-SNAPSHOT", properties, reader, smartCardExtension,
                cardCryptoFactory);
        // Detaches _myObserver from the reader right after the superclass constructor, so this
        // provider gets no card events; observers are not supported here, see addObserver.
        this.getReader().deleteObserver(_myObserver);
        // SecureRandom and KeyStore are always registered, with or without a legacy factory.
        this.putService(new SmartCardService(this, "SecureRandom", "SHA1PRNG", SecureRandomSpi.class.getName(), null,
                null));
        this.putService(new SmartCardService(this, "KeyStore", "RSA", KeyStoreSpi.class.getName(), null, null));
        // Every factory getter must return a non-null Algorithm, because SmartCardService reads
        // its JCE name in its constructor.
        if (_legacyAlgorithmFactory != null) {
            final Algorithm digestMD5 = _legacyAlgorithmFactory.getDigestMd5();
            this.putService(new SmartCardService(this, "MessageDigest", digestMD5, DigestSpi.class.getName(),
                    null, null));
            final Algorithm digestSHA1 = _legacyAlgorithmFactory.getDigestSha1();
            this.putService(new SmartCardService(this, "MessageDigest", digestSHA1, DigestSpi.class.getName(),
                    null, null));
            final Algorithm cipherRSANONEPKCS =
                    _legacyAlgorithmFactory.getCipherRsaNonePkcs();
            this.putService(new SmartCardService(this, "Cipher", cipherRSANONEPKCS,
                    SingleBlockCipherSpi.class.getName(), null, null));
            // Signing support
            final Algorithm sha1WithRSA = _legacyAlgorithmFactory.getSignatureSha1WithRsa();
            this.putService(new SmartCardService(this, "Signature", sha1WithRSA, SignatureSpi.class.getName(),
                    null, null));
            final Algorithm keyPairGenRSA = _legacyAlgorithmFactory.getKeyPairGeneratorRsa();
            this.putService(new SmartCardService(this, "KeyPairGenerator", keyPairGenRSA,
                    KeyPairGenSpi.class.getName(), null, null));
        }
    }

    /* (non-Javadoc)
     * @see com.teltemex.sdk.jce.SmartCardAuthProvider#unregisterAlgorithms()
     */
    @Override
    protected void unregisterAlgorithms() {
    }

    /* (non-Javadoc)
     * @see com.teltemex.sdk.jce.SmartCardAuthProvider#registerAlgorithms()
     */
    @Override
    protected void registerAlgorithms() throws SmartCardNotInsertedException {
    }

    /* (non-Javadoc)
     * @see com.teltemex.sdk.jce.SmartCardAuthProvider#checkSupported()
     */
    @Override
    protected boolean checkSupported() {
        // Always reports support; no card query is made.
        return true;
    }

    /* (non-Javadoc)
     * @see java.security.Provider#toString()
     */
    @Override
    public String toString() {
        return super.toString() + " INFO: " + this.getInfo();
    }

    /**
     * Override of super class addObserver. Does nothing! Observers CAN NOT be registered to the Legacy Provider!
     */
    @Override
    public void addObserver(Observer newObserver) {
    }

    /**
     * Override of super class removeObserver. Does nothing! Observers CAN NOT be registered to the Legacy Provider!
     */
    @Override
    public void removeObserver(Observer delObserver) {
    }
}
