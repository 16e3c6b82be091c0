/*
 * Builds a one-byte BOOLEAN element: 0xFF for true, 0x00 for false.
 */
package com.teltemex.ASN1;

public class ASN1Boolean extends ASN1Base {
    public ASN1Boolean(boolean value) {
        _type = ASN1Type.ASN1_BOOLEAN;
        _value = new byte[1];
        _value[0] = (byte)(value?0xFF:0);
    }
}
