/*
 * Wraps one PKCS#11 mechanism and its MechanismInfo as an Algorithm for the JCE layer. The
 * constructor copies the key-size limits and rescales them for some algorithm types. It then runs
 * initJCEData, which turns the mechanism code and the algorithm type into a JCE name and a few
 * stored properties. Static helpers compare encoded curve OIDs against fixed tables, map a size to
 * a table entry, and identify a curve from an ECParameterSpec, either by its printed OID or by its
 * a and b coefficients. The nested factory builds instances from hand-filled MechanismInfo objects
 * for a handful of legacy algorithms.
 */
package com.teltemex.smartcard.types;

import com.teltemex.helper.Oid;
import com.teltemex.sdk.core.types.Algorithm;
import com.teltemex.sdk.core.types.AlgorithmType;
import com.teltemex.sdk.jce.legacy.interfaces.LegacyAlgorithmFactory;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * An algorithm has specific properties based on a PKCS11 mechanism and a
 * MechanismInfo. An algorithm can provide information for the JCE layer
 * and can be used for key pair and symmetric key generator algorithm selection.
 */
public class P11Algorithm extends Algorithm
{
	/**
	 * Encoded curve OIDs, named by size. getBrainpoolCurveOID hands these arrays out directly and
	 * the BRAINPOOL_*_OID fields alias the same arrays, so writing into a returned array changes
	 * every later lookup and comparison.
	 */
	private static final byte[] OID_BP160 = { 0x06, 0x09, 0x2B, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x01 };
	private static final byte[] OID_BP192 = { 0x06, 0x09, 0x2B, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x03 };
	private static final byte[] OID_BP224 = { 0x06, 0x09, 0x2B, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x05 };
	private static final byte[] OID_BP256 = { 0x06, 0x09, 0x2B, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x07 };
	private static final byte[] OID_BP320 = { 0x06, 0x09, 0x2B, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x09 };
	private static final byte[] OID_BP384 = { 0x06, 0x09, 0x2B, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x0B };

	/**
	 * These arrays are read by getBitsValueFromOID comparisons, and three of them, through the
	 * NIST_*_OID aliases, can also be returned by getOIDFromAB.
	 */
	private static final byte[] OID_NIST160 = { 0x06, 0x05, 0x2B, (byte) 0x81, 0x04, 0x00, 0x08 };
	private static final byte[] OID_NIST192 = { 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x01 };
	private static final byte[] OID_NIST224 = { 0x06, 0x05, 0x2B, (byte) 0x81, 0x04, 0x00, 0x21 };
	private static final byte[] OID_NIST256 = { 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07 };
	private static final byte[] OID_NIST384 = { 0x06, 0x05, 0x2B, (byte) 0x81, 0x04, 0x00, 0x22 };

	/**
	 * Compares two OID encodings byte by byte. Unlike Arrays.equals it answers false when both
	 * arguments are null, and a length difference ends the check before the loop runs.
	 */
	static private boolean compareOID(byte[] OID1, byte[] OID2)
	{
		boolean result = false;

		if (OID1 != null && OID2 != null && OID1.length == OID2.length)
		{
			result = true;
			for (int i = 0; i < OID1.length; i++)
			{
				if (OID1[i] != OID2[i])
				{
					result = false;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Stays null for any mechanism code that initJCEData does not list, and also when a listed
	 * code's nested type switch matches no case, so callers of getJCEName must handle null.
	 */
	private String _jceName;
	/**
	 * Source of the code read by initJCEData, getAlgorithmID, getDefaultKeySizeBits and getOID.
	 */
	private Mechanism _mechanism;
	private MechanismInfo _mInfo;
	/**
	 * Inclusive key-size limits after the constructor's rescaling. isKeySizeValid and
	 * getDefaultKeySizeBits read them, and they do not follow later changes made to the
	 * MechanismInfo.
	 */
	private int _minBitSize;
	private int _maxBitSize;

	/**
	 * Initializes JCE name and also maps some important algorithm properties to
	 * attributes.
	 */
	private void initJCEData()
	{
		/*
		 * Maps specific algorithm properties to JCE names.
		 */

		switch ((int) _mechanism.getMechanismCode())
		{
		// The long mechanism code is narrowed to int for this switch. Each case sets the JCE name
		// and, for the cipher mechanisms, stores padding and block-size facts through put so the
		// JCE layer can read them by key.
		case 560: // CKM_RIPEMD128
			_jceName = "RIPEMD128";
			break;
		case 576: // CKM_RIPEMD160
			_jceName = "RIPEMD160";
			break;
		case 4: // CKM_MD2_RSA_PKCS
			_jceName = "MD2withRSA";
			break;
		case 5: // CKM_MD5_RSA_PKCS
			_jceName = "MD5withRSA";
			break;
		case 6: // CKM_SHA1_RSA_PKCS
			_jceName = "SHA1withRSA";
			break;
		case 7: // CKM_RIPEMD128_RSA_PKCS
			_jceName = "RIPEMD128withRSA";
			break;
		case 8: // CKM_RIPEMD160_RSA_PKCS
			_jceName = "RIPEMD160withRSA";
			break;
		case 512: // CKM_MD2
			_jceName = "MD2";
			break;
		case 528: // CKM_MD5
			_jceName = "MD5";
			break;
		case 4160: // CKM_EC_KEY_PAIR_GEN
			_jceName = "EC";
			break;
		case 4162: // CKM_ECDSA_SHA1
			_jceName = "SHA1withECDSA";
			break;
		case 288: // CKM_DES_KEY_GEN
			_jceName = "DES";
			break;
		case 289: // CKM_DES_ECB
			// The name depends on how the instance was typed. A stream-cipher DES gets the plain
			// name plus the padding and mode lists, and a single-block one gets the fixed
			// NoPadding name. The two properties after this switch are stored for every type.
			switch (super.getType())
			{
			case ALGO_TYPE_STREAM_CIPHER:
				_jceName = "DES";
				put("SupportedPaddings", "NOPADDING|PKCS5PADDING");
				put("SupportedModes", "ECB|CBC");
				break;
			case ALGO_TYPE_SINGLE_BLOCK_CIPHER:
				_jceName = "DES/SingleBlock/NoPadding";
			}
			put("SupportsPadding", false);
			put("BlockSize", 64);
			break;
		case 305: // CKM_DES3_KEY_GEN
			_jceName = "DES3";
			break;
		case 306: // CKM_DES3_ECB
			switch (super.getType())
			{
			case ALGO_TYPE_STREAM_CIPHER:
				_jceName = "DES3";
				put("SupportedPaddings", "NOPADDING|PKCS5PADDING");
				put("SupportedModes", "ECB|CBC");
				break;
			case ALGO_TYPE_SINGLE_BLOCK_CIPHER:
				_jceName = "DES3/SingleBlock/NoPadding";
			}
			put("SupportsPadding", false);
			put("BlockSize", 64);
			break;
		case 0: // CKM_RSA_PKCS_KEY_PAIR_GEN
			_jceName = "RSA";
			break;
		case 3: // CKM_RSA_X_509
			// Raw RSA yields a signature name or a cipher name depending on the type. Other types
			// keep a null name yet still receive the padding and block-size properties below.
			switch (super.getType())
			{
			case ALGO_TYPE_SIGNATURE:
				_jceName = "NONEwithRSA";
				break;
			case ALGO_TYPE_SINGLE_BLOCK_CIPHER:
				_jceName = "RSA/ECB/NoPadding";
				break;
			}

			put("SupportsPadding", false);
			put("BlockSize", 0);
			break;
		case 9: // CKM_RSA_PKCS_OAEP
			// Only the single-block cipher type gets a name for OAEP. The default branch leaves
			// the name unchanged, while the properties below are stored regardless.
			switch (super.getType())
			{
			case ALGO_TYPE_SINGLE_BLOCK_CIPHER:
				_jceName = "RSA/SingleBlock/OAEPwithSHA256Padding";
				break;
			default:
				break;
			}
			put("SupportsPadding", true);
			put("BlockSize", 0);
			// TODO: Determine based on key size and padding specification
			put("MinimalFormattingLengthEncrypt", 66);
			break;
		case 1: // CKM_RSA_PKCS
			// Same type split as for raw RSA, but here padding is reported as supported.
			switch (super.getType())
			{
			case ALGO_TYPE_SIGNATURE:
				_jceName = "NONEwithRSA";
				break;
			case ALGO_TYPE_SINGLE_BLOCK_CIPHER:
				_jceName = "RSA/NONE/PKCS1Padding";
				break;
			}

			put("SupportsPadding", true);
			put("BlockSize", 0);
			// TODO: Determine based on key size
			put("MinimalFormattingLengthEncrypt", 11);
			break;
		case 64: // CKM_SHA256_RSA_PKCS
			_jceName = "SHA256withRSA";
			break;
		case 65: // CKM_SHA384_RSA_PKCS
			_jceName = "SHA384withRSA";
			break;
		case 66: // CKM_SHA512_RSA_PKCS
			_jceName = "SHA512withRSA";
			break;
		case 14:
		case 67:
		case 68:
		case 69:
			// RSA PSS: needs parameters the code never sets, so it has no JCE name
			_jceName = "";
			break;
		case 544: // CKM_SHA_1
			_jceName = "SHA1";
			break;
		case 592: // CKM_SHA256
			_jceName = "SHA256";
			break;
		case 608: // CKM_SHA384
			_jceName = "SHA384";
			break;
		case 624: // CKM_SHA512
			_jceName = "SHA512";
			break;
		}
	}

	/**
	 * super receives the type and the mechanism name first, so super.getType() is already
	 * available when initJCEData runs at the end. Key sizes are narrowed from long to int.
	 */
	public P11Algorithm(Mechanism m, MechanismInfo mInfo, AlgorithmType algoType)
	{
		super(algoType, m.getName());

		_mechanism = m;
		_mInfo = mInfo;
		// Sizes arrive in the units the MechanismInfo uses. The switch below rescales them per
		// type, and types without a case, such as signature and key-pair generation, keep them
		// unchanged. For example, the legacy RSA key-pair generator passes 512 and 2048, which
		// stay 512 and 2048.
		_minBitSize = (int) mInfo.getMinKeySize();
		_maxBitSize = (int) mInfo.getMaxKeySize();

		switch (algoType)
		{
		case ALGO_TYPE_SINGLE_BLOCK_CIPHER:
		case ALGO_TYPE_STREAM_CIPHER:

			/*
			 * For matching mechanisms the key size is returned in byte and
			 * therefore it needs to be additionally multiplied by 8 to get it
			 * to bits.
			 */
			if (m.getName().startsWith(""))
			{
				_minBitSize *= 8;
				_maxBitSize *= 8;
			}
			break;
		// There is no break here, so digest falls through into the key-generation branch and both
		// limits are multiplied by 8. The legacy MD5 digest's 16 becomes 128, and SHA-1's 20
		// becomes 160.
		case ALGO_TYPE_DIGEST:
			/*
			 * For digest algorithm bit size values describe the length of the
			 * digest. Therefore need to be converted to bits.
			 */
		case ALGO_TYPE_KEYGEN:
			/*
			 * The minimal key size is returned in byte and therefore needs to
			 * be additionally multiplied by 8 to get it to bits.
			 */
			_minBitSize *= 8;
			_maxBitSize *= 8;
			break;
		}

		// Must come after the field assignments, since it dereferences _mechanism and reads the
		// type set by super.
		initJCEData();
	}

	@Override
	public String getJCEName()
	{
		return _jceName;
	}

	/**
	 * Returns the stored objects themselves. Changes made through them do not reach the bit
	 * limits, which were copied at construction.
	 */
	public Mechanism getMechanism()
	{
		return _mechanism;
	}

	public MechanismInfo getMechanismInfo()
	{
		return _mInfo;
	}

	/**
	 * Accepts a size only if it lies within the inclusive limits and is a whole number of bytes.
	 * With limits 512 and 2048, 1024 passes, 1020 fails the multiple-of-8 test and 4096 fails the
	 * range.
	 */
	public boolean isKeySizeValid(int bitSize)
	{
		boolean retVal = false;
		if(_minBitSize  <= bitSize && bitSize <= _maxBitSize)
		{	
			if(bitSize%8 == 0)
			{
				retVal = true;
			}	
		}
		return retVal;
	}


	/**
	 * Returns the mechanism code unchanged as a long, whereas initJCEData and getOID narrow it to
	 * int.
	 */
	public long getAlgorithmID()
	{
		return _mechanism.getMechanismCode();
	}

	@Override
	public int getDefaultKeySizeBits()
	{
		// For example, the legacy RSA key-pair generator has limits 512 to 2048, so 2048 is valid
		// and returned. A mechanism capped at 1024 would return its minimum instead, and every
		// other mechanism code always gets its minimum.
		int retVal = _minBitSize;
		// CKM_RSA_PKCS_KEY_PAIR_GEN: the smallest size gives weak keys, so 2048 bits where allowed
		if (_mechanism.getMechanismCode() == 0L && isKeySizeValid(2048))
			retVal = 2048;
		return retVal;
	}

	/**
	 * Returns null for any size without a table entry, such as 521. The array returned is the
	 * shared constant itself.
	 */
	public static byte[] getBrainpoolCurveOID(int size)
	{
		byte[] retVal = null;
		switch (size)
		{
		case 160:
			retVal = OID_BP160;
			break;
		case 192:
			retVal = OID_BP192;
			break;
		case 224:
			retVal = OID_BP224;
			break;
		case 256:
			retVal = OID_BP256;
			break;
		case 320:
			retVal = OID_BP320;
			break;
		case 384:
			retVal = OID_BP384;
			break;
		}

		return retVal;
	}

	/*-----------------------------------------------------------------------*/
	public static int getBitsValueFromOID(byte[] oid)
	{
		// Both tables are searched, Brainpool first, and a match in either yields the size in its
		// name, so Brainpool and NIST encodings of the same size give the same number. Null or
		// unknown input yields 0.
		int retVal = 0;

		if (compareOID(oid, OID_BP160))
			retVal = 160;
		else if (compareOID(oid, OID_BP192))
			retVal = 192;
		else if (compareOID(oid, OID_BP224))
			retVal = 224;
		else if (compareOID(oid, OID_BP256))
			retVal = 256;
		else if (compareOID(oid, OID_BP320))
			retVal = 320;
		else if (compareOID(oid, OID_BP384))
			retVal = 384;
		else if (compareOID(oid, OID_NIST160))
			retVal = 160;
		else if (compareOID(oid, OID_NIST192))
			retVal = 192;
		else if (compareOID(oid, OID_NIST224))
			retVal = 224;
		else if (compareOID(oid, OID_NIST256))
			retVal = 256;
		else if (compareOID(oid, OID_NIST384))
			retVal = 384;

		return retVal;
	}

	/*-----------------------------------------------------------------------*/
	static final byte[] BRAINPOOL_P160r1_OID = OID_BP160;
	/**
	 * Coefficient pairs that getOIDFromAB matches together. Each pair is grouped with the alias of
	 * the OID array it resolves to.
	 */
	static final BigInteger BRAINPOOL_P160r1_A =
		new BigInteger(new byte[] { 0x34, 0x0E, 0x7B, (byte) 0xE2, (byte) 0xA2, (byte) 0x80, (byte) 0xEB, 0x74, (byte) 0xE2, (byte) 0xBE, 0x61, (byte) 0xBA,
				(byte) 0xDA, 0x74, 0x5D, (byte) 0x97, (byte) 0xE8, (byte) 0xF7, (byte) 0xC3, 0x00 });
	static final BigInteger BRAINPOOL_P160r1_B =
		new BigInteger(new byte[] { 0x1E, 0x58, (byte) 0x9A, (byte) 0x85, (byte) 0x95, 0x42, 0x34, 0x12, 0x13, 0x4F, (byte) 0xAA, 0x2D,
				(byte) 0xBD, (byte) 0xEC, (byte) 0x95, (byte) 0xC8, (byte) 0xD8, 0x67, 0x5E, 0x58 });
	/*-----------------------------------------------------------------------*/
	static final byte[] BRAINPOOL_P192r1_OID = OID_BP192;
	static final BigInteger BRAINPOOL_P192r1_A =
		new BigInteger(new byte[] { 0x6A, (byte) 0x91, 0x17, 0x40, 0x76, (byte) 0xB1, (byte) 0xE0, (byte) 0xE1, (byte) 0x9C, 0x39, (byte) 0xC0, 0x31,
				(byte) 0xFE, (byte) 0x86, (byte) 0x85, (byte) 0xC1, (byte) 0xCA, (byte) 0xE0, 0x40, (byte) 0xE5, (byte) 0xC6, (byte) 0x9A, 0x28, (byte) 0xEF });
	static final BigInteger BRAINPOOL_P192r1_B =
		new BigInteger(new byte[] { 0x46, (byte) 0x9A, 0x28, (byte) 0xEF, 0x7C, 0x28, (byte) 0xCC, (byte) 0xA3, (byte) 0xDC, 0x72, 0x1D, 0x04,
				0x4F, 0x44, (byte) 0x96, (byte) 0xBC, (byte) 0xCA, 0x7E, (byte) 0xF4, 0x14, 0x6F, (byte) 0xBF, 0x25, (byte) 0xC9 });
	/*-----------------------------------------------------------------------*/
	static final byte[] BRAINPOOL_P224r1_OID = OID_BP224;
	static final BigInteger BRAINPOOL_P224r1_A =
		new BigInteger(new byte[] { 0x68, (byte) 0xA5, (byte) 0xE6, 0x2C, (byte) 0xA9, (byte) 0xCE, 0x6C, 0x1C, 0x29, (byte) 0x98, 0x03, (byte) 0xA6,
				(byte) 0xC1, 0x53, 0x0B, 0x51, 0x4E, 0x18, 0x2A, (byte) 0xD8, (byte) 0xB0, 0x04, 0x2A, 0x59,
				(byte) 0xCA, (byte) 0xD2, (byte) 0x9F, 0x43 });
	static final BigInteger BRAINPOOL_P224r1_B =
		new BigInteger(new byte[] { 0x25, (byte) 0x80, (byte) 0xF6, 0x3C, (byte) 0xCF, (byte) 0xE4, 0x41, 0x38, (byte) 0x87, 0x07, 0x13, (byte) 0xB1,
				(byte) 0xA9, 0x23, 0x69, (byte) 0xE3, 0x3E, 0x21, 0x35, (byte) 0xD2, 0x66, (byte) 0xDB, (byte) 0xB3, 0x72,
				0x38, 0x6C, 0x40, 0x0B });
	/*-----------------------------------------------------------------------*/
	static final byte[] BRAINPOOL_P256r1_OID = OID_BP256;
	static final BigInteger BRAINPOOL_P256r1_A =
		new BigInteger(new byte[] { 0x7D, 0x5A, 0x09, 0x75, (byte) 0xFC, 0x2C, 0x30, 0x57, (byte) 0xEE, (byte) 0xF6, 0x75, 0x30,
				0x41, 0x7A, (byte) 0xFF, (byte) 0xE7, (byte) 0xFB, (byte) 0x80, 0x55, (byte) 0xC1, 0x26, (byte) 0xDC, 0x5C, 0x6C,
				(byte) 0xE9, 0x4A, 0x4B, 0x44, (byte) 0xF3, 0x30, (byte) 0xB5, (byte) 0xD9 });
	static final BigInteger BRAINPOOL_P256r1_B =
		new BigInteger(new byte[] { 0x26, (byte) 0xDC, 0x5C, 0x6C, (byte) 0xE9, 0x4A, 0x4B, 0x44, (byte) 0xF3, 0x30, (byte) 0xB5, (byte) 0xD9,
				(byte) 0xBB, (byte) 0xD7, 0x7C, (byte) 0xBF, (byte) 0x95, (byte) 0x84, 0x16, 0x29, 0x5C, (byte) 0xF7, (byte) 0xE1, (byte) 0xCE,
				0x6B, (byte) 0xCC, (byte) 0xDC, 0x18, (byte) 0xFF, (byte) 0x8C, 0x07, (byte) 0xB6 });
	/*-----------------------------------------------------------------------*/
	static final byte[] BRAINPOOL_P320r1_OID = OID_BP320;
	static final BigInteger BRAINPOOL_P320r1_A =
		new BigInteger(new byte[] { 0x3E, (byte) 0xE3, 0x0B, 0x56, (byte) 0x8F, (byte) 0xBA, (byte) 0xB0, (byte) 0xF8, (byte) 0x83, (byte) 0xCC, (byte) 0xEB, (byte) 0xD4,
				0x6D, 0x3F, 0x3B, (byte) 0xB8, (byte) 0xA2, (byte) 0xA7, 0x35, 0x13, (byte) 0xF5, (byte) 0xEB, 0x79, (byte) 0xDA,
				0x66, 0x19, 0x0E, (byte) 0xB0, (byte) 0x85, (byte) 0xFF, (byte) 0xA9, (byte) 0xF4, (byte) 0x92, (byte) 0xF3, 0x75, (byte) 0xA9,
				0x7D, (byte) 0x86, 0x0E, (byte) 0xB4 });
	static final BigInteger BRAINPOOL_P320r1_B =
		new BigInteger(new byte[] { 0x52, 0x08, (byte) 0x83, (byte) 0x94, (byte) 0x9D, (byte) 0xFD, (byte) 0xBC, 0x42, (byte) 0xD3, (byte) 0xAD, 0x19, (byte) 0x86,
				0x40, 0x68, (byte) 0x8A, 0x6F, (byte) 0xE1, 0x3F, 0x41, 0x34, (byte) 0x95, 0x54, (byte) 0xB4, (byte) 0x9A,
				(byte) 0xCC, 0x31, (byte) 0xDC, (byte) 0xCD, (byte) 0x88, 0x45, 0x39, (byte) 0x81, 0x6F, 0x5E, (byte) 0xB4, (byte) 0xAC,
				(byte) 0x8F, (byte) 0xB1, (byte) 0xF1, (byte) 0xA6 });
	/*-----------------------------------------------------------------------*/
	static final byte[] NIST_P192r1_OID = OID_NIST192;
	/**
	 * BigInteger(byte[]) reads big-endian two's complement. Arrays whose first data byte has its
	 * top bit set therefore start with 0x00, which keeps the coefficient positive so that equals
	 * can match curve values.
	 */
	static final BigInteger NIST_P192r1_A =
		new BigInteger(new byte[] { 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFC });
	static final BigInteger NIST_P192r1_B =
		new BigInteger(new byte[] { 0x64, 0x21, 0x05, 0x19, (byte) 0xE5, (byte) 0x9C, (byte) 0x80, (byte) 0xE7, 0x0F, (byte) 0xA7, (byte) 0xE9, (byte) 0xAB,
				0x72, 0x24, 0x30, 0x49, (byte) 0xFE, (byte) 0xB8, (byte) 0xDE, (byte) 0xEC, (byte) 0xC1, 0x46, (byte) 0xB9, (byte) 0xB1 });
	/*-----------------------------------------------------------------------*/
	static final byte[] NIST_P224r1_OID = OID_NIST224;
	static final BigInteger NIST_P224r1_A =
		new BigInteger(new byte[] { 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE });
	static final BigInteger NIST_P224r1_B =
		new BigInteger(new byte[] { 0x00, (byte) 0xB4, 0x05, 0x0A, (byte) 0x85, 0x0C, 0x04, (byte) 0xB3, (byte) 0xAB, (byte) 0xF5, 0x41, 0x32,
				0x56, 0x50, 0x44, (byte) 0xB0, (byte) 0xB7, (byte) 0xD7, (byte) 0xBF, (byte) 0xD8, (byte) 0xBA, 0x27, 0x0B, 0x39,
				0x43, 0x23, 0x55, (byte) 0xFF, (byte) 0xB4 });
	/*-----------------------------------------------------------------------*/
	static final byte[] NIST_P256r1_OID = OID_NIST256;
	static final BigInteger NIST_P256r1_A =
		new BigInteger(
				new byte[] { 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
						0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
						(byte) 0xFF, (byte) 0xFF, (byte) 0xFC });
	static final BigInteger NIST_P256r1_B =
		new BigInteger(new byte[] { 0x5A, (byte) 0xC6, 0x35, (byte) 0xD8, (byte) 0xAA, 0x3A, (byte) 0x93, (byte) 0xE7, (byte) 0xB3, (byte) 0xEB, (byte) 0xBD, 0x55,
				0x76, (byte) 0x98, (byte) 0x86, (byte) 0xBC, 0x65, 0x1D, 0x06, (byte) 0xB0, (byte) 0xCC, 0x53, (byte) 0xB0, (byte) 0xF6,
				0x3B, (byte) 0xCE, 0x3C, 0x3E, 0x27, (byte) 0xD2, 0x60, 0x4B });

	/**
	 * Identifies a curve by exact equality of both coefficients against the eight pairs above,
	 * tried in order. A curve with no matching pair, including both size-384 OIDs, which have no
	 * pair, returns null. Both arguments must be non-null because equals is called on them.
	 */
	private static byte[] getOIDFromAB(BigInteger a, BigInteger b)
	{
		byte[] retVal = null;

		if (a.equals(BRAINPOOL_P160r1_A) && b.equals(BRAINPOOL_P160r1_B))
			retVal = BRAINPOOL_P160r1_OID;
		else if (a.equals(BRAINPOOL_P192r1_A) && b.equals(BRAINPOOL_P192r1_B))
			retVal = BRAINPOOL_P192r1_OID;
		else if (a.equals(BRAINPOOL_P224r1_A) && b.equals(BRAINPOOL_P224r1_B))
			retVal = BRAINPOOL_P224r1_OID;
		else if (a.equals(BRAINPOOL_P256r1_A) && b.equals(BRAINPOOL_P256r1_B))
			retVal = BRAINPOOL_P256r1_OID;
		else if (a.equals(BRAINPOOL_P320r1_A) && b.equals(BRAINPOOL_P320r1_B))
			retVal = BRAINPOOL_P320r1_OID;
		else if (a.equals(NIST_P192r1_A) && b.equals(NIST_P192r1_B))
			retVal = NIST_P192r1_OID;
		else if (a.equals(NIST_P224r1_A) && b.equals(NIST_P224r1_B))
			retVal = NIST_P224r1_OID;
		else if (a.equals(NIST_P256r1_A) && b.equals(NIST_P256r1_B))
			retVal = NIST_P256r1_OID;

		return retVal;
	}

	/*-----------------------------------------------------------------------*/
	/*
	 * Takes the OID from the string form of the parameter spec and falls back
	 * to matching the curve coefficients a and b.
	 */
	/*-----------------------------------------------------------------------*/
	public static byte[] getCurveOID(ECParameterSpec paramSpec)
	{
		byte[] retVal = null;
		String oid_str;
		// Takes the last token of the parameter spec's printed form and strips parentheses from
		// it, so the result depends on how that toString formats the spec.
		String comps[] = paramSpec.toString().split(" ");
		// Separate at spaces - Last component should be OID
		oid_str = comps[comps.length - 1].replace("(", "").replace(")", "");

		try
		{
			// If parsing or encoding throws GSSException, the exception is swallowed and retVal
			// stays null, so the coefficient match below decides the result.
			Oid oid = new Oid(oid_str);
			retVal = oid.getDER();
		}
		catch (Oid.GSSException e)
		{
		}

		if (retVal == null)
		{
			// The fallback compares only a and b, not the field or generator. A curve missing from
			// getOIDFromAB's table makes the whole method return null.
			BigInteger a = paramSpec.getCurve().getA();
			BigInteger b = paramSpec.getCurve().getB();
			retVal = getOIDFromAB(a, b);
		}

		return retVal;
	}

	/*-----------------------------------------------------------------------*/
	@Override
	public byte[] getOID()
	{
		// Only the two listed codes give an OID, and each call builds a new array. All other
		// mechanisms get null.
		byte[] retVal = null;

		switch ((int) _mechanism.getMechanismCode())
		{
		case 6: // CKM_SHA1_RSA_PKCS
			retVal = new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x05 };
			break;
		case 4162: // CKM_ECDSA_SHA1
			retVal = new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x01 };
			break;
		}

		return retVal;
	}

	/*-----------------------------------------------------------------------*/
	public static String getStringFromIDAttribute(Attribute attribute)
	{
		// Throws ClassCastException if the attribute is not a ByteArrayAttribute. The bytes are
		// decoded with the platform default charset, so non-ASCII IDs can read differently from
		// one system to another.
		ByteArrayAttribute bytes = (ByteArrayAttribute) attribute;
		byte[] array = bytes.getByteArrayValue();
		String retVal = new String(array);
		return retVal;
	}

	// ===========================================================================

	public static class P11LegacyAlgorithmFactory implements LegacyAlgorithmFactory
	{

		/**
		 * Each factory method fills a fresh MechanismInfo by hand rather than reading it from a
		 * token, so the limits are fixed values in the units the constructor expects for the
		 * chosen type.
		 */
		public P11LegacyAlgorithmFactory()
		{
		}

		@Override
		public Algorithm getCipherRsaNonePkcs()
		{
			// Maps to code 1 typed as a single-block cipher, so initJCEData gives
			// "RSA/NONE/PKCS1Padding" with SupportsPadding true, BlockSize 0 and
			// MinimalFormattingLengthEncrypt 11.
			MechanismInfo mInfo = new MechanismInfo();
			mInfo.setEncrypt(true);
			mInfo.setDecrypt(true);
			mInfo.setSign(true);
			mInfo.setVerify(true);
			mInfo.setMinKeySize(512);
			mInfo.setMaxKeySize(2048);

			return new P11Algorithm(Mechanism.get(1L), mInfo, AlgorithmType.ALGO_TYPE_SINGLE_BLOCK_CIPHER);
		}

		@Override
		public Algorithm getKeyPairGeneratorRsa()
		{
			// Code 0 with the key-pair-generation type gets no rescaling. Its JCE name is "RSA",
			// and getDefaultKeySizeBits returns 2048 because 2048 lies within 512 to 2048.
			MechanismInfo mInfo = new MechanismInfo();
			mInfo.setGenerateKeyPair(true);
			mInfo.setMinKeySize(512);
			mInfo.setMaxKeySize(2048);

			return new P11Algorithm(Mechanism.get(0L), mInfo, AlgorithmType.ALGO_TYPE_KEYPAIRGEN);
		}

		@Override
		public Algorithm getSignatureSha1WithRsa()
		{
			// Code 6 typed as a signature keeps 512 to 2048 unscaled and gets "SHA1withRSA". It is
			// one of the two mechanisms for which getOID returns bytes.
			MechanismInfo mInfo = new MechanismInfo();
			mInfo.setSign(true);
			mInfo.setVerify(true);
			mInfo.setMinKeySize(512);
			mInfo.setMaxKeySize(2048);

			return new P11Algorithm(Mechanism.get(6L), mInfo, AlgorithmType.ALGO_TYPE_SIGNATURE);
		}
		
		@Override
		public Algorithm getDigestMd5() 
		{
			// Code 528 with the digest type gets the JCE name "MD5", and the 16 set below becomes
			// 128 in both limits.
			MechanismInfo mInfo = new MechanismInfo();
			mInfo.setDigest(true);
			// MD5 digest length in bytes
			mInfo.setMinKeySize(16);
			mInfo.setMaxKeySize(16);
			
			return new P11Algorithm(Mechanism.get(528L), mInfo, AlgorithmType.ALGO_TYPE_DIGEST);
		}
		
		@Override
		public Algorithm getDigestSha1() 
		{
			// Code 544 gets the JCE name "SHA1", and the 20 set below becomes 160 in both limits.
			MechanismInfo mInfo = new MechanismInfo();
			mInfo.setDigest(true);
			// SHA-1 digest length in bytes
			mInfo.setMinKeySize(20);
			mInfo.setMaxKeySize(20);
					
			return new P11Algorithm(Mechanism.get(544L), mInfo, AlgorithmType.ALGO_TYPE_DIGEST);
		}
	}
}
