/*
 * Wraps the caller's bytes, unchanged, as a UTF8String element (type 0x0C).
 */
package com.teltemex.ASN1;

public class ASN1UTF8String extends ASN1Base {
    public ASN1UTF8String(byte[] value) {
        _type = ASN1Type.ASN1_UTF8_STRING;
        _value = value;
    }
}
