/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): the base of the errors the
 * wrapper gives. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

	public TokenException(String message) {
		super(message);
	}

	/** Turns an error of org.xipki:ipkcs11wrapper, which does the work, into this wrapper's. */
	static TokenException of(org.xipki.pkcs11.wrapper.TokenException e) {
		if (e instanceof org.xipki.pkcs11.wrapper.PKCS11Exception) {
			return new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(((org.xipki.pkcs11.wrapper.PKCS11Exception) e).getErrorCode());
		}
		// Only the message carries over, not e as the cause, whereas IAIK's TokenException can
		// also wrap an underlying exception.
		return new TokenException(e.getMessage());
	}

	/** Work handed to org.xipki:ipkcs11wrapper that gives a value. */
	interface Call<T> {
		T call() throws TokenException, org.xipki.pkcs11.wrapper.TokenException;
	}

	/** Work handed to org.xipki:ipkcs11wrapper that gives none. */
	interface Run {
		void run() throws TokenException, org.xipki.pkcs11.wrapper.TokenException;
	}

	/** Does the work; an error of org.xipki:ipkcs11wrapper becomes this wrapper's (of). */
	static <T> T call(Call<T> call) throws TokenException {
		try {
			return call.call();
		} catch (org.xipki.pkcs11.wrapper.TokenException e) {
			throw of(e);
		}
	}

	static void run(Run run) throws TokenException {
		call(() -> {
			run.run();
			return null;
		});
	}
}
