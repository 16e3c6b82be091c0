/*
 * Stand-in for the IAIK PKCS#11 wrapper (no registry serves its API): the arguments of
 * C_Initialize; the default ones (the module may use the system's locking) are the only ones the
 * project gives. See Module.java (iaik.pkcs.pkcs11) for the whole of it.
 */
package iaik.pkcs.pkcs11;

/**
 * Empty in this stub, unlike IAIK's class, which has locking flags and mutex handlers.
 */
public class DefaultInitializeArgs {
}
