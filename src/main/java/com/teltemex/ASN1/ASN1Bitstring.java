/*
 * Wraps raw bytes as a BIT STRING element: the constructor prepends a zero byte that says no bits
 * are unused, and getValue strips that byte off again.
 */
package com.teltemex.ASN1;

public class ASN1Bitstring extends ASN1Base {

    public ASN1Bitstring(byte[] value) {
        _type = ASN1Type.ASN1_BITSTRING;
        _value = new byte[value.length+1];
        _value[0] = 0;
        for (int i=1; i<_value.length; i++)
        {
            _value[i] = value[i-1];
        }
    }
    public byte[] getValue()
    {
        // Strip the padding info
        byte[] retVal = new byte[_value.length - 1];
        for (int i=0; i<retVal.length; i++)
        {
            retVal[i] = _value[i+1];
        }
        return retVal;
    }
}
