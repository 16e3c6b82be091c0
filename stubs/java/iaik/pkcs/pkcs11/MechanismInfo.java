/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): the key sizes and functions
 * of a mechanism, as the token tells them or as the project sets them. See Module.java
 * (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class MechanismInfo {

	private long _minKeySize;
	private long _maxKeySize;
	/**
	 * Write-only in this stub. IAIK's MechanismInfo reads the flags back through isEncrypt, isSign
	 * and the like, which are missing here.
	 */
	private long _flags;

	public MechanismInfo() {
	}

	MechanismInfo(long minKeySize, long maxKeySize, long flags) {
		_minKeySize = minKeySize;
		_maxKeySize = maxKeySize;
		_flags = flags;
	}

	public long getMinKeySize() {
		return _minKeySize;
	}

	public long getMaxKeySize() {
		return _maxKeySize;
	}

	public void setMinKeySize(long minKeySize) {
		_minKeySize = minKeySize;
	}

	public void setMaxKeySize(long maxKeySize) {
		_maxKeySize = maxKeySize;
	}

	public void setEncrypt(boolean encrypt) {
		setFlag(PKCS11Constants.CKF_ENCRYPT, encrypt);
	}

	public void setDecrypt(boolean decrypt) {
		setFlag(PKCS11Constants.CKF_DECRYPT, decrypt);
	}

	public void setDigest(boolean digest) {
		setFlag(PKCS11Constants.CKF_DIGEST, digest);
	}

	public void setSign(boolean sign) {
		setFlag(PKCS11Constants.CKF_SIGN, sign);
	}

	public void setVerify(boolean verify) {
		setFlag(PKCS11Constants.CKF_VERIFY, verify);
	}

	public void setGenerateKeyPair(boolean generateKeyPair) {
		setFlag(PKCS11Constants.CKF_GENERATE_KEY_PAIR, generateKeyPair);
	}

	private void setFlag(long flag, boolean on) {
		_flags = on ? (_flags | flag) : (_flags & ~flag);
	}
}
