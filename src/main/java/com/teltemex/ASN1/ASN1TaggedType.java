/*
 * Wraps raw bytes under any chosen ASN1Type, such as a context tag.
 */
package com.teltemex.ASN1;

public class ASN1TaggedType extends ASN1Base {
    public ASN1TaggedType(ASN1Type tag, byte[] value) {
        _type = tag;
        _value = value;
    }
}
