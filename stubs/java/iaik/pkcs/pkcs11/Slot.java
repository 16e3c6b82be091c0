/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): a slot (a card reader) of the
 * module, handing the work to org.xipki:ipkcs11wrapper. See Module.java (iaik.pkcs.pkcs11) for the
 * whole of it.
 */
package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.TokenException.call;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class Slot {

	/** null for a slot that is gone (reported by Module.waitForSlotEvent) */
	private final org.xipki.pkcs11.wrapper.Slot _slot;
	private final long _slotID;

	Slot(org.xipki.pkcs11.wrapper.Slot slot, long slotID) {
		_slot = slot;
		_slotID = slotID;
	}

	public long getSlotID() {
		return _slotID;
	}

	public SlotInfo getSlotInfo() throws TokenException {
		if (_slot == null) {
			throw new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(PKCS11Constants.CKR_SLOT_ID_INVALID);
		}
		return call(() -> new SlotInfo(_slot.getSlotInfo()));
	}

	/** The token in the slot, null when there is none. */
	public Token getToken() throws TokenException {
		if (_slot == null) {
			throw new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(PKCS11Constants.CKR_SLOT_ID_INVALID);
		}
		return call(() -> {
			org.xipki.pkcs11.wrapper.Token token = _slot.getNullableToken();
			return token == null ? null : new Token(token);
		});
	}
}
