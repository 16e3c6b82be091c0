package com.teltemex.sdk.core.types;

/**
 * Type of the cryptographic algorithm
 */
public enum AlgorithmType {
	/**
	 * Stream Cipher
	 */
	ALGO_TYPE_STREAM_CIPHER,
	/**
	 * Single Block Cipher (CBC/ECB)
	 */
	ALGO_TYPE_SINGLE_BLOCK_CIPHER,
	/**
	 * Digest
	 */
	ALGO_TYPE_DIGEST,
	/**
	 * Signature
	 */
	ALGO_TYPE_SIGNATURE,
	/**
	 * Key Generation (symmetric / secret key)
	 */
	ALGO_TYPE_KEYGEN,
	/**
	 * Asymmetric Keypair Generation
	 */
	ALGO_TYPE_KEYPAIRGEN,
	/**
	 * Random Generation
	 */
	ALGO_TYPE_RANDOM,
	/**
	 * Keystore
	 */
	ALGO_TYPE_KEYSTORE
}
