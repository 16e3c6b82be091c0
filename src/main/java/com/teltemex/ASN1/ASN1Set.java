package com.teltemex.ASN1;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class ASN1Set extends ASN1Base  {

    Vector<ASN1Base> _objects = null;


    public ASN1Set() {
        _type = ASN1Type.ASN1_SET;
        _objects = new Vector<>();
    }
    public void addObject (ASN1Base object){
        _objects.addElement(object);
    }

    public byte[] getEncoded(){
        // First assemble the value
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        for (ASN1Base o : _objects) {
            byte[] encoded = o.getEncoded();
            temp.write(encoded, 0, encoded.length);
        }
        // Put the value from the previous step in the value field.
        _value = temp.toByteArray();

        // Finally construct the full encoded object, type, length, value
        return super.getEncoded();
    }
}
