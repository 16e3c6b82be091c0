package com.teltemex.ASN1;

import java.io.ByteArrayOutputStream;

public abstract class ASN1Base{

    // The types that can be coded into an ASN1 SEQUENCE
    public enum ASN1Type{
        ASN1_BOOLEAN ((byte)0x01),

        ASN1_INTEGER ((byte)0x02),

        ASN1_BITSTRING ((byte)0x03),

        ASN1_OCTETSTRING ((byte)0x04),

        ASN1_NULL ((byte)0x05),

        ASN1_OBJECT_IDENTIFIER ((byte)0x06),

        ASN1_UTF8_STRING ((byte)0x0C),

        ASN1_OBJECT_PRINTABLE_STRING ((byte)0x13),

        ASN1_UTC_TIME ((byte)0x17),

        ASN1_SEQUENCE ((byte)0x30),
        ASN1_SET ((byte)0x31),

        ASN1_TAG_0 ((byte)0xA0),
        ASN1_TAG_1 ((byte)0xA1),
        ASN1_TAG_2 ((byte)0xA2),
        ASN1_TAG_3 ((byte)0xA3),
        ASN1_TAG_128 ((byte)(0x80)),
        ;

        // Contruct the Enum
        private ASN1Type(byte numVal)
        {
            _numVal = numVal;
        }

        // Return the number value
        public int getNumVal() { return _numVal;}

        // Private variable
        private byte _numVal;

    }

    // The real work is done by the classes in this project.
    // They each derive from this base class and provide their very specific
    // actions.

    protected ASN1Type _type = null;
    protected byte[] _value = null;

    // Returns the encoded ASN1 element
    // Warning: tags will be encoded with the tagged type but sub-encoding is done following the
    // untagged type 
    public byte[] getEncoded()
    {
        // Construct the total Encoded byte[]
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        
        // Encode the Type
        byte[] aType = new byte[1];
        aType[0] = (byte)_type.getNumVal(); 
        data.write(aType, 0, aType.length);
        
        // Encde the Length
        byte[] alength = getLengthEncoded(_value.length);
        data.write(alength, 0, alength.length);
        
        // Encode the Value
        data.write(_value, 0, _value.length);

        // Return the full datablock
        return data.toByteArray();
    }

    protected static byte[] getLengthEncoded(int length)
    {
    	byte[] retVal;
        if (length < 128)
        {
            retVal = new byte[1];
            retVal[0] = (byte) length;
        }
        else if (length < 256)
        {
            retVal = new byte[2];
            retVal[0] = (byte)0x81;
            retVal[1] = (byte) length;
        }
        else if (length < 65536)
        {
            retVal = new byte[3];
            retVal[0] = (byte)0x82;
            retVal[1] = (byte)(length >> 8);
            retVal[2] = (byte)(length);
        }
        else if (length < 16777216)
        {
            retVal = new byte[4];
            retVal[0] = (byte)0x83;
            retVal[1] = (byte)(length >> 16);
            retVal[2] = (byte)(length >> 8);
            retVal[3] = (byte)(length);
        }
        else
        {
        	retVal = new byte[0];
        }
        return retVal;
    }
}
