/*
 * Stand-in for the IAIK PKCS#11 wrapper (iaik.pkcs.pkcs11.*, no registry serves the API the project
 * calls): only the members the project calls, each handing the work to org.xipki:ipkcs11wrapper,
 * which brings its own native wrapper (so the wrapper library path given here is not used).
 * Here the card is a SoftHSM2 token. Where SoftHSM2 differs from the card, the stand-in bridges:
 * - SoftHSM2 has no blocking C_WaitForSlotEvent: waitForSlotEvent polls the slot list and the
 *   token presence of each slot until one changes (this class);
 * - SoftHSM2 refuses attributes in templates that only the token or the SO may set (CKA_TRUSTED,
 *   CKA_NEVER_EXTRACTABLE, CKA_ALWAYS_SENSITIVE, CKA_LOCAL): they are left out of what is created
 *   (objects.Object.toTemplate); and the object's own class and type out of the template of a
 *   copy, where SoftHSM2 refuses them too (objects.Object.toCopyTemplate);
 * - SoftHSM2 drops object handles at logout and when the sessions close: an object whose handle is
 *   gone is found again by its class, ID, label and key (Session.handleOf);
 * - SoftHSM2 gives the DES and DES3 mechanisms the key sizes [0,0]: they get the card's, the key
 *   length in bytes, 8 and 24 (Token.getMechanismInfo);
 * - SoftHSM2 wraps with no DES or DES3 mechanism: wrapping encrypts the key's value (which must be
 *   readable) with the wrapping key, unwrapping decrypts it and makes the key from it, of the key
 *   type its length gives, as the unwrap template has none, which SoftHSM2 requires
 *   (Session.wrapKey, unwrapKey);
 * - the project gives DES and DES3 in CBC no IV, which the card takes as a zero IV; SoftHSM2
 *   requires one: eight zero bytes (Mechanism.toXipki).
 */
package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.TokenException.call;
import static iaik.pkcs.pkcs11.TokenException.run;

import org.xipki.pkcs11.wrapper.Logger;
import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.PKCS11Module;
import org.xipki.pkcs11.wrapper.StaticLogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Module {

	/** How long waitForSlotEvent waits between two looks at the slots. */
	private static final long POLL_MILLIS = 500;

	private final PKCS11Module _module;
	/** The token presence of each slot at the last event: what waitForSlotEvent compares with. */
	private Map<Long, Boolean> _slots = new HashMap<Long, Boolean>();

	private Module(PKCS11Module module) {
		_module = module;
	}

	public static Module getInstance(String pkcs11ModulePath, String pkcs11WrapperPath) throws IOException {
		if (!new File(pkcs11ModulePath).isFile()) {
			throw new IOException("no PKCS#11 module at " + pkcs11ModulePath);
		}
		// the jar's log goes to stdout unless given a logger: this one drops it
		StaticLogger.setLogger((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
				new Class<?>[] { Logger.class }, (proxy, method, args) -> method.getName().startsWith("is") ? false : null));
		return new Module(PKCS11Module.getInstance(pkcs11ModulePath));
	}

	public void initialize(DefaultInitializeArgs initArgs) throws TokenException {
		// initArgs is ignored here: ipkcs11wrapper's initialize takes none, whereas IAIK hands the
		// arguments on to C_Initialize.
		run(() -> _module.initialize());
		// This snapshot is the baseline for waitForSlotEvent, so a token already present at this
		// point is never reported as an event.
		_slots = getSlots();
	}

	public void finalize(Object reserved) throws TokenException {
		run(() -> _module.finalize(reserved));
	}

	public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
		return call(() -> {
			org.xipki.pkcs11.wrapper.Slot[] slots = _module.getSlotList(tokenPresent);
			Slot[] retVal = new Slot[slots.length];
			for (int i = 0; i < slots.length; i++) {
				retVal[i] = new Slot(slots[i], slots[i].getSlotID());
			}
			return retVal;
		});
	}

	/**
	 * Returns the slot that came, went or whose token came or went since the last event; waits for
	 * one unless dontBlock. An interrupt ends the wait with CKR_FUNCTION_CANCELED, the interrupt
	 * flag kept.
	 */
	public Slot waitForSlotEvent(boolean dontBlock, Object reserved) throws TokenException {
		while (true) {
			Map<Long, Boolean> now = getSlots();
			Set<Long> ids = new HashSet<Long>(now.keySet());
			ids.addAll(_slots.keySet());
			for (Long id : ids) {
				if (!Objects.equals(now.get(id), _slots.get(id))) {
					if (now.containsKey(id)) {
						_slots.put(id, now.get(id));
						for (Slot s : getSlotList(false)) {
							if (s.getSlotID() == id) {
								return s;
							}
						}
					}
					_slots.remove(id);
					return new Slot(null, id);
				}
			}
			if (dontBlock) {
				throw new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(PKCS11Constants.CKR_NO_EVENT);
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(PKCS11Constants.CKR_FUNCTION_CANCELED);
			}
		}
	}

	private Map<Long, Boolean> getSlots() throws TokenException {
		Map<Long, Boolean> retVal = new HashMap<Long, Boolean>();
		run(() -> {
			for (org.xipki.pkcs11.wrapper.Slot s : _module.getSlotList(false)) {
				retVal.put(s.getSlotID(), s.getSlotInfo().isTokenPresent());
			}
		});
		return retVal;
	}
}
