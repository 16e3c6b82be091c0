/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): what the module tells of a
 * slot. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11;

public class SlotInfo {

	private final org.xipki.pkcs11.wrapper.SlotInfo _info;

	SlotInfo(org.xipki.pkcs11.wrapper.SlotInfo info) {
		_info = info;
	}

	public String getSlotDescription() {
		return _info.getSlotDescription();
	}
}
