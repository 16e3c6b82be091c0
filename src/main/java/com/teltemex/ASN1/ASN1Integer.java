/*
 * Wraps big-endian integer bytes as an INTEGER element, prepending a zero byte when the top bit is
 * set; e.g. {0x80} becomes {0x00, 0x80}.
 */
package com.teltemex.ASN1;

public class ASN1Integer extends ASN1Base {
    public ASN1Integer(byte[] value) {
        _type = ASN1Base.ASN1Type.ASN1_INTEGER;
        // An empty value is kept as it is
        if (value.length > 0 && (value[0] & 0xFF) > 127)
        {
            _value = new byte[value.length+1];
            _value[0] = 0;
            for (int i=1; i<_value.length; i++)
            {
                _value[i] = value[i-1];
            }
        }
        else {
            _value = value;
        }
    }
}
