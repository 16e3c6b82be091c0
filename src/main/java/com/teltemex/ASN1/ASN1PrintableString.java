/*
 * Wraps the caller's bytes, unchanged, as a PrintableString element (type 0x13).
 */
package com.teltemex.ASN1;

public class ASN1PrintableString extends ASN1Base {
    public ASN1PrintableString(byte[] value) {
        _type = ASN1Type.ASN1_OBJECT_PRINTABLE_STRING;
        _value = value;
    }
}
