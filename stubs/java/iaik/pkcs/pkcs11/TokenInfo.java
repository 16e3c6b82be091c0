/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): what the token tells of
 * itself. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.Version;

public class TokenInfo {

	private final org.xipki.pkcs11.wrapper.TokenInfo _info;

	TokenInfo(org.xipki.pkcs11.wrapper.TokenInfo info) {
		_info = info;
	}

	public String getSerialNumber() {
		return _info.getSerialNumber();
	}

	public String getManufacturerID() {
		return _info.getManufacturerID();
	}

	/**
	 * Gives org.xipki's Version, where IAIK's getFirmwareVersion gives its own
	 * iaik.pkcs.pkcs11.Version.
	 */
	public Version getFirmwareVersion() {
		return _info.getFirmwareVersion();
	}

	public long getFreePrivateMemory() {
		return _info.getFreePrivateMemory();
	}

	public long getFreePublicMemory() {
		return _info.getFreePublicMemory();
	}

	public boolean isRNG() {
		return _info.hasFlagBit(PKCS11Constants.CKF_RNG);
	}

	public boolean isUserPinLocked() {
		return _info.hasFlagBit(PKCS11Constants.CKF_USER_PIN_LOCKED);
	}

	public boolean isUserPinFinalTry() {
		return _info.hasFlagBit(PKCS11Constants.CKF_USER_PIN_FINAL_TRY);
	}

	public boolean isSoPinLocked() {
		return _info.hasFlagBit(PKCS11Constants.CKF_SO_PIN_LOCKED);
	}

	public boolean isSoPinFinalTry() {
		return _info.hasFlagBit(PKCS11Constants.CKF_SO_PIN_FINAL_TRY);
	}
}
