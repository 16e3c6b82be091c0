/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): the token (the card) in a
 * slot, handing the work to org.xipki:ipkcs11wrapper; the DES and DES3 key sizes SoftHSM2 leaves at
 * 0 are given as the card gives them (getMechanismInfo). See Module.java (iaik.pkcs.pkcs11) for the
 * whole of it.
 */
package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.TokenException.call;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class Token {

	private final org.xipki.pkcs11.wrapper.Token _token;

	Token(org.xipki.pkcs11.wrapper.Token token) {
		_token = token;
	}

	public TokenInfo getTokenInfo() throws TokenException {
		return call(() -> new TokenInfo(_token.getTokenInfo()));
	}

	public Mechanism[] getMechanismList() throws TokenException {
		long[] codes = _token.getMechanismList();
		Mechanism[] retVal = new Mechanism[codes.length];
		for (int i = 0; i < codes.length; i++) {
			retVal[i] = new Mechanism(codes[i]);
		}
		return retVal;
	}

	public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
		org.xipki.pkcs11.wrapper.MechanismInfo info = _token.getMechanismInfo(mechanism.getMechanismCode());
		if (info == null) {
			throw new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(PKCS11Constants.CKR_MECHANISM_INVALID);
		}
		long code = mechanism.getMechanismCode();
		// IAIK's getMechanismInfo returns the module's sizes as they are; here, say, code 0x132
		// with a maximum of 0 is not below 0x130, so both sizes become 24.
		if (info.getMaxKeySize() == 0 && (code >= 0x120 && code <= 0x125 || code >= 0x131 && code <= 0x136)) {
			// SoftHSM2 gives DES and DES3 no key sizes; the card gives their key length in bytes
			long bytes = code < 0x130 ? 8 : 24;
			return new MechanismInfo(bytes, bytes, info.getFlags());
		}
		return new MechanismInfo(info.getMinKeySize(), info.getMaxKeySize(), info.getFlags());
	}

	/**
	 * Initialises the token with the SO PIN and label (C_InitToken); in SoftHSM2's free slot this makes
	 * a new token and SoftHSM2 adds a new free slot, as plugging in a reader would.
	 */
	public void initToken(char[] pin, String label) throws TokenException {
		org.xipki.pkcs11.wrapper.Slot slot = _token.getSlot();
		slot.getModule().getPKCS11Module().C_InitToken(slot.getSlotID(), pin, label.toCharArray(), slot.isUseUtf8Encoding());
	}

	/** Sessions are always serial here; application and notify are not used. */
	public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
			throws TokenException {
		return call(() -> new Session(this, _token.openSession(rwSession)));
	}
}
