package com.teltemex.helper;

import com.teltemex.ASN1.ASN1ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class Oid {
    private String _oid;

    public Oid(String oid) {
        _oid = oid;
    }

    /**
     * The DER of the dotted OID, tag and length included; GSSException for text that is no OID.
     */
    public byte[] getDER() throws GSSException {
        if (_oid == null || !_oid.matches("[0-2](\\.(0|[1-9][0-9]*))+"))
            throw new GSSException();
        String[] arcs = _oid.split("\\.");
        int first = Integer.parseInt(arcs[0]);
        if (first < 2 && new BigInteger(arcs[1]).compareTo(BigInteger.valueOf(40)) >= 0)
            throw new GSSException();

        // the first two arcs share one subidentifier, each written base 128 with the high bit
        // set on all but its last byte
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            BigInteger arc = new BigInteger(arcs[i]);
            if (i == 1)
                arc = arc.add(BigInteger.valueOf(40L * first));
            for (int g = Math.max(1, (arc.bitLength() + 6) / 7) - 1; g >= 0; g--)
                content.write((arc.shiftRight(7 * g).intValue() & 0x7F) | (g > 0 ? 0x80 : 0));
        }
        return new ASN1ObjectIdentifier(content.toByteArray()).getEncoded();
    }

    /**
     * This is an inner class, so each instance needs an enclosing Oid.
     */
    public class GSSException extends Throwable {
    }
}
