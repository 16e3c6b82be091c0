package com.teltemex.ASN1;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class ASN1Sequence extends ASN1Base  {

    Vector<ASN1Base> _objects = null;
    boolean _isTagged = false;

    public ASN1Sequence() {
        _type = ASN1Type.ASN1_SEQUENCE;
        _objects = new Vector<>();
    }
    public void addObject (ASN1Base object)
    {
        _objects.addElement(object);
    }

    public byte[] getEncoded()
    {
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

    public void setTag(ASN1Type tag) {
        _type = tag;
        _isTagged = true;
    }
}
