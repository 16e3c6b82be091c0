/*
 * Builds a NULL element whose value is always empty, so it encodes as 05 00.
 */
package com.teltemex.ASN1;

public class ASN1Null extends ASN1Base {
    public ASN1Null() {
        _type = ASN1Type.ASN1_NULL;
        _value = new byte[0];

    }
}
