package com.teltemex.sdk.core.types;

import java.util.Properties;

/**
 * This class specifies a certain cryptographic algorithm, defining its
 * properties (e.g. key size or mode of operation) and binding JCE (Java
 * Cryptographic Extension) to core layer.
 */
public abstract class Algorithm extends Properties {

	/**
	 * Property key for padding functionality.
	 */
	public static final String SUPPORTS_PADDING = "SupportsPadding";

	/**
	 * Property key for list of supported padding modes. Type: String
	 */
	public static final String SUPPORTED_PADDINGS_KEY = "SupportedPaddings";

	/**
	 * Property key for list of supported operation modes. Type: String
	 */
	public static final String SUPPORTED_OPERATION_MODES_KEY = "SupportedModes";

	/**
	 * Property key for the minimal formatting length if byte formatting is
	 * applied before encryption.
	 */
	public static final String MIN_FORMATTING_LENGTH_ENCRYPT = "MinimalFormattingLengthEncrypt";

	/**
	 * Property key for the chosen cipher mode.
	 */
	public static final String CHOSEN_CIPHER_MODE = "ChosenCipherMode";

	/**
	 * Property key for the chosen padding mode.
	 */
	public static final String CHOSEN_PADDING = "ChosenPadding";

	/**
	 * Property key for the block size of block ciphers.
	 */
	public static final String BLOCKSIZE_BITS = "BlockSize";

	/**
	 * Type of the represented algorithm (e.g. digest)
	 */
	AlgorithmType _type = null;
	/**
	 * Name of the represented algorithm (e.g. "MD5")
	 */
	String _name = null;

	/**
	 * Constructor for abstract base class.
	 * 
	 * @param type
	 *            Type of the algorithm (e.g. digest)
	 * @param name
	 *            Name of the algorithm (e.g. "MD5")
	 */
	public Algorithm(AlgorithmType type, String name) {
		// Type and name live in fields, not in the property table, so bulk loading or clearing
		// properties leaves them intact.
		_type = type;
		_name = name;
	}

	/**
	 * Returns the type of this algorithm (e.g. digest).
	 * 
	 * @return algorithm type (e.g. digest)
	 */
	public AlgorithmType getType() {
		return _type;
	}

	/**
	 * Returns the name of this algorithm (e.g. "MD5").
	 * 
	 * @return algorithm name (e.g. "MD5")
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the object which is associated with the given key. If the given
	 * key is not set, the given default object is returned.
	 * 
	 * @param key
	 *            The property key.
	 * @param defaultObject
	 *            The object that is returned if no key could be found.
	 * 
	 * @return Object The value or given default object if no entry exists for
	 *         the given key.
	 */
	public Object getOrDefault(String key, Object defaultObject) {
		// Uses get rather than getProperty, so non-String values such as lists are returned as
		// stored and no defaults table is consulted.
		Object retVal = this.get(key);
		// Hashtable never stores null values, so null here always means the key is absent; a key
		// present with any value returns that value, never the default.
		if (retVal == null) {
			retVal = defaultObject;
		}
		return retVal;
	}

	/**
	 * Returns the preset key size of the represented algorithm.
	 * 
	 * @return key size (bit length) of represented algorithm
	 */
	public abstract int getDefaultKeySizeBits();

	/**
	 * Returns the OID of the represented algorithm.
	 * 
	 * @return OID of the represented algorithm
	 */
	public abstract byte[] getOID();

	/**
	 * Returns the name of the represented algorithm which is used within JCE
	 * classes (e.g. "MD5").
	 * 
	 * @return JCE name of the represented algorithm
	 */
	public abstract String getJCEName();
}
