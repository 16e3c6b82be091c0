package com.teltemex.sdk.jce.legacy.interfaces;

import com.teltemex.sdk.core.types.Algorithm;

/**
 * 
 * Factory for Algorithms that were supported by Teltemex in an older Version
 * 
 */
public interface LegacyAlgorithmFactory {
    /**
     * Each result becomes one legacy provider service and must not be null.
     */
    Algorithm getDigestMd5();
    Algorithm getDigestSha1();
    Algorithm getSignatureSha1WithRsa();
    Algorithm getCipherRsaNonePkcs();
    Algorithm getKeyPairGeneratorRsa();
}
