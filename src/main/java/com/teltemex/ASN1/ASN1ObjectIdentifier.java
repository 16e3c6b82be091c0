/*
 * Holds OBJECT IDENTIFIER content bytes, given either directly or by the static parser, which
 * checks for the 0x06 type byte and drops the length header from a full encoding.
 */
package com.teltemex.ASN1;

public class ASN1ObjectIdentifier extends ASN1Base {

    public ASN1ObjectIdentifier(byte[] value) {
        _type = ASN1Base.ASN1Type.ASN1_OBJECT_IDENTIFIER;
        _value = value;
    }
    public static ASN1ObjectIdentifier getASN1OIDFromBinaryASN1OID(byte[] binaryOID) throws Exception {
        if (binaryOID[0] != ASN1Type.ASN1_OBJECT_IDENTIFIER.getNumVal()) {
            throw new Exception("Invalid OID");
        }
        // cutAway counts the length-header bytes: one in short form, otherwise one plus n for
        // 0x8n. For example, 06 81 ... skips three bytes in all.
        int cutAway = 0;
        int val = binaryOID[1] & 0xFF;
        if (val < 0x80) {
            cutAway = 1;
        } else if (val == 0x81) {
            cutAway = 2;
        } else if (val == 0x82) {
            cutAway = 3;
        } else if (val == 0x83) {
            cutAway = 4;
        } else if (val == 0x84) {
            cutAway = 5;
        }

        // The length value itself is never compared. Every byte after the header is taken as
        // content.
        byte[] value = new byte[binaryOID.length - (cutAway + 1)];
        for (int i = 0; i < value.length; i++) {
            value[i] = binaryOID[i + cutAway + 1];
        }
        return new ASN1ObjectIdentifier(value);
    }
}
