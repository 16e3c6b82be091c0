/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): a mechanism by its CKM_ code,
 * with its name and the functions PKCS#11 (v2.20, table 34) gives it; DES and DES3 in CBC get the
 * zero IV the card takes when none is given (toXipki). See Module.java (iaik.pkcs.pkcs11) for the
 * whole of it.
 */
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.params.ByteArrayParams;

/**
 * Holds only the code. IAIK's Mechanism also carries parameters (setParameters, getParameters),
 * which this stub lacks, so toXipki passes either eight zero bytes or nothing.
 */
public class Mechanism {

	/** Digest mechanisms: MD2, MD5, SHA-1, RIPEMD-128/160, SHA-256, SHA-224, SHA-384, SHA-512. */
	private static final long[] DIGEST = { 0x200, 0x210, 0x220, 0x230, 0x240, 0x250, 0x255, 0x260, 0x270 };
	/** Encrypt/decrypt in several parts: DES, DES3 and AES in ECB, CBC and CBC with padding. */
	private static final long[] FULL_ENCRYPT_DECRYPT = { 0x121, 0x122, 0x125, 0x132, 0x133, 0x136, 0x1081, 0x1082, 0x1085 };
	/** Encrypt/decrypt in one part only: RSA PKCS #1, X.509 (raw), OAEP. */
	private static final long[] SINGLE_OPERATION_ENCRYPT_DECRYPT = { 0x1, 0x3, 0x9 };
	/** Sign/verify in several parts: RSA with MD2, MD5, SHA-1, RIPEMD, SHA-2 (PKCS #1 and PSS), DSA and ECDSA with SHA-1. */
	private static final long[] FULL_SIGN_VERIFY = { 0x4, 0x5, 0x6, 0x7, 0x8, 0xe, 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47,
			0x12, 0x1042 };
	/** Sign/verify in one part only: RSA PKCS #1, X.509 (raw), PSS, DSA, ECDSA. */
	private static final long[] SINGLE_OPERATION_SIGN_VERIFY = { 0x1, 0x3, 0xd, 0x11, 0x1041 };
	/** Secret key generation: DES, DES2, DES3, generic secret, AES. */
	private static final long[] KEY_GENERATION = { 0x120, 0x130, 0x131, 0x350, 0x1080 };
	/** DES and DES3 in ECB, CBC and CBC with padding. */
	private static final long[] DES_CIPHER = { 0x121, 0x122, 0x125, 0x132, 0x133, 0x136 };
	/** Of those, CBC and CBC with padding: they take an IV. */
	private static final long[] DES_CBC = { 0x122, 0x125, 0x133, 0x136 };
	/** Key pair generation: RSA, DSA, DH, EC. */
	private static final long[] KEY_PAIR_GENERATION = { 0x0, 0x10, 0x20, 0x1040 };

	private final long _code;

	public Mechanism(long mechanismCode) {
		_code = mechanismCode;
	}

	public static Mechanism get(long mechanismCode) {
		return new Mechanism(mechanismCode);
	}

	public long getMechanismCode() {
		return _code;
	}

	/** The CKM_ name, for example "CKM_DES_ECB". */
	public String getName() {
		return PKCS11Constants.ckmCodeToName(_code);
	}

	public boolean isDigestMechanism() {
		return in(DIGEST);
	}

	public boolean isFullEncryptDecryptMechanism() {
		return in(FULL_ENCRYPT_DECRYPT);
	}

	public boolean isSingleOperationEncryptDecryptMechanism() {
		return in(SINGLE_OPERATION_ENCRYPT_DECRYPT);
	}

	/**
	 * A code not in these short tables answers false. IAIK's tables also list the HMAC mechanisms
	 * as full sign/verify ones, which give false here.
	 */
	public boolean isFullSignVerifyMechanism() {
		return in(FULL_SIGN_VERIFY);
	}

	public boolean isSingleOperationSignVerifyMechanism() {
		return in(SINGLE_OPERATION_SIGN_VERIFY);
	}

	public boolean isKeyGenerationMechanism() {
		return in(KEY_GENERATION);
	}

	public boolean isKeyPairGenerationMechanism() {
		return in(KEY_PAIR_GENERATION);
	}

	/** Used by the stand-in's Session: a DES or DES3 cipher mechanism, which SoftHSM2 does not wrap with. */
	boolean isDesCipherMechanism() {
		return in(DES_CIPHER);
	}

	private boolean in(long[] codes) {
		for (long c : codes) {
			if (c == _code) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Mechanism && ((Mechanism) other)._code == _code;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(_code);
	}

	/**
	 * The mechanism as org.xipki:ipkcs11wrapper takes it. The project gives DES and DES3 in CBC no
	 * IV (and keeps none between wrap and unwrap), which the card takes as a zero IV; SoftHSM2
	 * requires it given: eight zero bytes.
	 */
	org.xipki.pkcs11.wrapper.Mechanism toXipki() {
		return new org.xipki.pkcs11.wrapper.Mechanism(_code, in(DES_CBC) ? new ByteArrayParams(new byte[8]) : null);
	}
}
