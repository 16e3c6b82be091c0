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
	private static final byte[] OID_BP160 = {};
	private static final byte[] OID_BP192 = {};
	private static final byte[] OID_BP224 = {};
	private static final byte[] OID_BP256 = {};
	private static final byte[] OID_BP320 = {};
	private static final byte[] OID_BP384 = {};

	private static final byte[] OID_NIST160 = {};
	private static final byte[] OID_NIST192 = {};
	private static final byte[] OID_NIST224 = {};
	private static final byte[] OID_NIST256 = {};
	private static final byte[] OID_NIST384 = {};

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

	private String _jceName;
	private Mechanism _mechanism;
	private MechanismInfo _mInfo;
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
		case 560: // CKM_RIPEMD128
			_jceName = "RIPEMD128";
			break;
		case 576: // CKM_RIPEMD160
			_jceName = "RIPEMD160";
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 512:
		case 528:
		case 4160:
		case 4162:
			// TODO: Fill with correct properties
			_jceName = "";
			break;
		case 288: // CKM_DES_KEY_GEN
			_jceName = "DES";
			break;
		case 289: // CKM_DES_ECB
			switch (super.getType())
			{
			case ALGO_TYPE_STREAM_CIPHER:
				// TODO: Implement special logic for padding support here
				_jceName = "DES";
				put("SupportedPaddings", "");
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
				// TODO: Implement special logic for padding support here
				_jceName = "DES3";
				put("SupportedPaddings", "");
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
		case 14:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
			// TODO: Fill with correct properties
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

	public P11Algorithm(Mechanism m, MechanismInfo mInfo, AlgorithmType algoType)
	{
		super(algoType, m.getName());

		_mechanism = m;
		_mInfo = mInfo;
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

		initJCEData();
	}

	@Override
	public String getJCEName()
	{
		return _jceName;
	}

	public Mechanism getMechanism()
	{
		return _mechanism;
	}

	public MechanismInfo getMechanismInfo()
	{
		return _mInfo;
	}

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


	public long getAlgorithmID()
	{
		return _mechanism.getMechanismCode();
	}

	@Override
	public int getDefaultKeySizeBits()
	{
		return _minBitSize;
	}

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
	static final byte[] BRAINPOOL_P160r1_OID = {};
	static final BigInteger BRAINPOOL_P160r1_A = new BigInteger(new byte[] {});
	static final BigInteger BRAINPOOL_P160r1_B = new BigInteger(new byte[] {});
	/*-----------------------------------------------------------------------*/
	static final byte[] BRAINPOOL_P192r1_OID = {};
	static final BigInteger BRAINPOOL_P192r1_A = new BigInteger(new byte[] {});
	static final BigInteger BRAINPOOL_P192r1_B = new BigInteger(new byte[] {});
	/*-----------------------------------------------------------------------*/
	static final byte[] BRAINPOOL_P224r1_OID = {};
	static final BigInteger BRAINPOOL_P224r1_A = new BigInteger(new byte[] {});
	static final BigInteger BRAINPOOL_P224r1_B = new BigInteger(new byte[] {});
	/*-----------------------------------------------------------------------*/
	static final byte[] BRAINPOOL_P256r1_OID = {};
	static final BigInteger BRAINPOOL_P256r1_A = new BigInteger(new byte[] {});
	static final BigInteger BRAINPOOL_P256r1_B = new BigInteger(new byte[] {});
	/*-----------------------------------------------------------------------*/
	static final byte[] BRAINPOOL_P320r1_OID = {};
	static final BigInteger BRAINPOOL_P320r1_A = new BigInteger(new byte[] {});
	static final BigInteger BRAINPOOL_P320r1_B = new BigInteger(new byte[] {});
	/*-----------------------------------------------------------------------*/
	static final byte[] NIST_P192r1_OID = {};
	static final BigInteger NIST_P192r1_A =
		new BigInteger(new byte[] { 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFC });
	static final BigInteger NIST_P192r1_B = new BigInteger(new byte[] {});
	/*-----------------------------------------------------------------------*/
	static final byte[] NIST_P224r1_OID = {};
	static final BigInteger NIST_P224r1_A =
		new BigInteger(new byte[] { 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE });
	static final BigInteger NIST_P224r1_B = new BigInteger(new byte[] {});
	/*-----------------------------------------------------------------------*/
	static final byte[] NIST_P256r1_OID = {};
	static final BigInteger NIST_P256r1_A =
		new BigInteger(
				new byte[] { 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
						0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
						(byte) 0xFF, (byte) 0xFF, (byte) 0xFC });
	static final BigInteger NIST_P256r1_B = new BigInteger(new byte[] {});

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
		String comps[] = paramSpec.toString().split(" ");
		// Separate at spaces - Last component should be OID
		oid_str = comps[comps.length - 1].replace("(", "").replace(")", "");

		try
		{
			Oid oid = new Oid(oid_str);
			retVal = oid.getDER();
		}
		catch (Oid.GSSException e)
		{
		}

		if (retVal == null)
		{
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
		ByteArrayAttribute bytes = (ByteArrayAttribute) attribute;
		byte[] array = bytes.getByteArrayValue();
		String retVal = new String(array);
		return retVal;
	}

	// ===========================================================================

	public static class P11LegacyAlgorithmFactory implements LegacyAlgorithmFactory
	{

		public P11LegacyAlgorithmFactory()
		{
		}

		@Override
		public Algorithm getCipherRsaNonePkcs()
		{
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
			MechanismInfo mInfo = new MechanismInfo();
			mInfo.setGenerateKeyPair(true);
			mInfo.setMinKeySize(512);
			mInfo.setMaxKeySize(2048);

			return new P11Algorithm(Mechanism.get(0L), mInfo, AlgorithmType.ALGO_TYPE_KEYPAIRGEN);
		}

		@Override
		public Algorithm getSignatureSha1WithRsa()
		{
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
			MechanismInfo mInfo = new MechanismInfo();
			mInfo.setDigest(true);
			// SHA-1 digest length in bytes
			mInfo.setMinKeySize(20);
			mInfo.setMaxKeySize(20);
					
			return new P11Algorithm(Mechanism.get(544L), mInfo, AlgorithmType.ALGO_TYPE_DIGEST);
		}
	}
}
