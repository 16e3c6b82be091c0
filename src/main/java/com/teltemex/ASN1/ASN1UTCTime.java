/*
 * Builds a UTCTime element from numeric date and time parts, as the 13 ASCII characters
 * YYMMDDhhmmssZ.
 */
package com.teltemex.ASN1;

public class ASN1UTCTime extends ASN1Base {

    public ASN1UTCTime(int year, int month, int day, int hh, int mm, int ss) {
        _type = ASN1Type.ASN1_UTC_TIME;
        // The two-digit year counts from 2000, so 2030 gives 30. Each field needs a value from 0
        // to 99. OR-ing 0x30 onto its tens and units turns them into ASCII digits, so 12 becomes
        // '1','2'.
        int yy = year - 2000;
        _value = new byte[13];
        _value[0] = (byte)((yy/10)|0x30);
        _value[1] = (byte)((yy%10)|0x30);

        _value[2] = (byte)((month/10)|0x30);
        _value[3] = (byte)((month%10)|0x30);

        _value[4] = (byte)((day/10)|0x30);
        _value[5] = (byte)((day%10)|0x30);

        _value[6] = (byte)((hh/10)|0x30);
        _value[7] = (byte)((hh%10)|0x30);

        _value[8] = (byte)((mm/10)|0x30);
        _value[9] = (byte)((mm%10)|0x30);

        _value[10] = (byte)((ss/10)|0x30);
        _value[11] = (byte)((ss%10)|0x30);
        
        _value[12] = 'Z';
    }
}
