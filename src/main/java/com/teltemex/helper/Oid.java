package com.teltemex.helper;

public class Oid {
    public Oid(String oid) {

    }

    public byte[] getDER() throws GSSException {
        return null;
    }

    /**
     * This is an inner class, so each instance needs an enclosing Oid.
     */
    public class GSSException extends Throwable {
    }
}
