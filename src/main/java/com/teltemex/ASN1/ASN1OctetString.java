/*
 * Builds OCTET STRING elements from raw content. It also recovers that content from a full
 * encoding by checking for the 0x04 type byte and dropping the length header.
 */
package com.teltemex.ASN1;

public class ASN1OctetString extends ASN1Base {
    public static byte[] getValueFromBinaryOctetString(byte[] binaryOctetString) throws Exception {
        if (binaryOctetString[0] != ASN1Base.ASN1Type.ASN1_OCTETSTRING.getNumVal()) {
            throw new Exception ("Invalid OctetString");
        }
        int cutAway = 0;
        int val = binaryOctetString[1] & 0xFF;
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

        // Every byte after the type and length header is returned without being checked against
        // the encoded length. For example, with 04 82 01 00 ... cutAway is 3, so the first four
        // bytes are skipped.
        byte[] retVal = new byte[binaryOctetString.length - (cutAway + 1)];
        for (int i = 0; i < retVal.length; i++) {
            retVal[i] = binaryOctetString[i + cutAway + 1];
        }
        return retVal;
    }

    public ASN1OctetString(byte[] value) {
        _type = ASN1Base.ASN1Type.ASN1_OCTETSTRING;
        _value = value;
    }
}
