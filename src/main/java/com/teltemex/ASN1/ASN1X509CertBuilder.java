/*
 * Assembles a small X.509 certificate as ASN.1 bytes from a key ID, an algorithm OID, pre-encoded
 * public key info and key-identifier bytes. getCertDataToSign returns the encoded certificate body
 * so the caller can sign it. getCert rebuilds the same body from the same inputs, then appends the
 * algorithm sequence and the signature as a BIT STRING inside an outer SEQUENCE. Each nested class
 * is an ASN1Sequence whose constructor adds its children in field order. Bytes are produced only
 * when getEncoded walks the tree. Both entry points need identical inputs, or the signed body
 * differs from the one embedded.
 */
package com.teltemex.ASN1;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class ASN1X509CertBuilder {
    /**
     * Returns only the encoded certificate body, the part a signature covers. It builds a fresh
     * certificate object, so no signature is needed yet.
     */
    public static byte[] getCertDataToSign(String keyID,
                                           byte[] oid,
                                           byte[] encodedPublicKey,
                                           byte[] keyIDValue) {
        ASN1_MINIMAL_CERT cert = new ASN1_MINIMAL_CERT(keyID, oid, encodedPublicKey, keyIDValue);
        return cert.getDataToSign();
    }

    /**
     * Rebuilds the body from the inputs, attaches the signature and encodes the whole certificate.
     * If encoding throws, it prints the stack trace and returns null.
     */
    public static byte[] getCert(String keyID,
                                 byte[] oid,
                                 byte[] encodedPublicKey,
                                 byte[] keyIDValue,
                                 byte[] encodedSignature)
    {
        ASN1_MINIMAL_CERT cert = new ASN1_MINIMAL_CERT(keyID, oid, encodedPublicKey, keyIDValue);
        // The signature must be set before getEncoded, which returns null while none is stored.
        cert.setSignature(encodedSignature);
        byte[] encoded = null;
        try{
            encoded = cert.getEncoded();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Outer certificate SEQUENCE. It never calls addObject, and its getEncoded joins the body, the
     * algorithm info and the signature itself.
     */
    private static class ASN1_MINIMAL_CERT extends ASN1Sequence {
        public byte[] _encodedSignature = null;
        public ASN1_CertData _certData;
        public ASN1_AlgoInfo _sigInfo;
        public ASN1_MINIMAL_CERT(String keyID,
                                 byte[] oid,
                                 byte[] encodedPublicKey,
                                 byte[] keyIDValue)
        {
            _certData = new ASN1_CertData(keyID, oid, encodedPublicKey, keyIDValue);
            // The signature algorithm reuses the body's algorithm-info object, so both places
            // encode the same OID.
            _sigInfo = _certData._algoInfo;
        }
        public byte[] getDataToSign()
        {
            return _certData.getEncoded();
        }

        /**
         * Stores the signature already encoded as a BIT STRING with its leading zero byte; e.g. 64
         * signature bytes become 03 41 00 followed by those bytes.
         */
        public void setSignature(byte[] encodedSignature)
        {
            ASN1Bitstring bitString = new ASN1Bitstring(encodedSignature);
            _encodedSignature = bitString.getEncoded();
        }

        public byte[] getEncoded()
        {
            if (_encodedSignature != null)
            {
                // The header is written by hand instead of calling super.getEncoded, because
                // ASN1Sequence.getEncoded would rebuild _value from the child list, which is empty
                // here.
                Vector<Byte> data = new Vector<>();

                // Add the certData
                for (byte b: _certData.getEncoded()) {
                    data.add(b);
                }

                // Add the siginfo
                for (byte b: _sigInfo.getEncoded()) {
                    data.add(b);
                }

                // Add the encoded signature bitstring
                for (byte b: _encodedSignature){
                    data.add(b);
                }

                // Set the new value field for this ASN1_MINIMAL_CERT
                _value = new byte[data.size()];
                int i=0;
                for (Byte b: data){
                    _value[i++] = b;
                }
                ByteArrayOutputStream newData = new ByteArrayOutputStream();

                // Encode the Type
                byte[] aType = new byte[1];
                // _type is still the SEQUENCE type 0x30, set by ASN1Sequence's constructor.
                aType[0] = (byte)_type.getNumVal(); 
                newData.write(aType, 0, aType.length);
                
                // Encode the calculated Length
                byte[] alength = getLengthEncoded(_value.length);
                newData.write(alength, 0, alength.length);
                
                // Finally encode the Value
                newData.write(_value, 0, _value.length);
                
                return newData.toByteArray();
            }
            else {
                // Without a signature nothing is encoded, so callers get null rather than a
                // partial certificate.
                return null;
            }
        }
        /**
         * Algorithm identifier: the given OID content followed by NULL, encoding as 30 len 06 len
         * OID 05 00.
         */
        public class ASN1_AlgoInfo extends ASN1Sequence {
            public ASN1ObjectIdentifier _objectID;
            public ASN1Null _null;
            public ASN1_AlgoInfo(byte[] algoIDValue) {
                // Construct the Objects
                _objectID = new ASN1ObjectIdentifier(algoIDValue);
                _null = new ASN1Null();

                // Add the elements to the container
                addObject(_objectID);
                addObject(_null);
            }
        }
        public class ASN1_CertData extends ASN1Sequence {
            /**
             * The version is an explicit [0] tag around INTEGER 2: the child encodes as 02 01 02,
             * so the whole is A0 03 02 01 02.
             */
            public ASN1_Version _version = new ASN1_Version((byte)0x02);
            /**
             * The serial number is always INTEGER 1, encoded as 02 01 01.
             */
            public ASN1Integer _serial = new ASN1Integer(new byte[] {0x01});
            public ASN1_AlgoInfo _algoInfo;
            public ASN1_SubjectIssuer _subject;
            public ASN1_FromTo _dates;
            public ASN1_SubjectIssuer _issuer;
            public ASN1_PublicKeyInfo _encodedPublicKeyInfo;
            public ASN1_PublicKeyExtendedInfo _publicKeyExtendedInfo;

            public ASN1_CertData(String keyID,
                                 byte[] oid,
                                 byte[] encodedPublicKeyInfo,
                                 byte[] keyIDValue){
                _algoInfo = new ASN1_AlgoInfo( oid);
                // A name holding one attribute: the given OID content bytes and a UTF8 string
                // built from keyID. getBytes uses the platform default charset.
                _subject = new ASN1_SubjectIssuer(new byte[] {0x55, 0x04, 0x03}, ("teltemex cgJCE intermediate cert for " + keyID).getBytes());
                // The validity span is fixed, and both times are at midnight.
                _dates = new ASN1_FromTo(2000, 1, 1, 2030, 12, 31);
                // The issuer is the same object as the subject, so both encode identically and the
                // certificate names itself as issuer.
                _issuer = _subject;
                _encodedPublicKeyInfo = new ASN1_PublicKeyInfo(encodedPublicKeyInfo);
                _publicKeyExtendedInfo = new ASN1_PublicKeyExtendedInfo(keyIDValue);

                // ASN1Sequence encodes children in insertion order, so this order is the
                // certificate body's field order.
                addObject(_version);
                addObject(_serial);
                addObject(_algoInfo);
                addObject(_subject);
                addObject(_dates);
                addObject(_issuer);
                addObject(_encodedPublicKeyInfo);
                addObject(_publicKeyExtendedInfo);
            }

            public class ASN1_Version extends ASN1Sequence {
                public ASN1Integer _intVersion;
                public ASN1_Version(byte versionValue) {
                    // Construct the Objects
                    setTag(ASN1Type.ASN1_TAG_0);
                    _intVersion = new ASN1Integer(new byte[]{versionValue});

                    // Add the elements to the container
                    addObject(_intVersion);
                }
            }

            /**
             * Name structure: a SEQUENCE holding one SET, which holds one SEQUENCE of OID and
             * UTF8String.
             */
            public class ASN1_SubjectIssuer extends ASN1Sequence {
                public ASN1Set _set;
                public ASN1_SubjectIssuer(byte[] oidCommonNameValue, byte[] commonNameValue) {
                    // Construct the Objects
                    ASN1_SubjectIssuerField commonName = new ASN1_SubjectIssuerField(oidCommonNameValue, commonNameValue);
                    _set = new ASN1Set();

                    // Build the structure
                    _set.addObject(commonName);

                    // Add the set to the SubjectIssuer
                    addObject(_set);
                }
                public class ASN1_SubjectIssuerField extends ASN1Sequence {
                    public ASN1ObjectIdentifier _oid;
                    public ASN1UTF8String _string;
                    public ASN1_SubjectIssuerField(byte[] oidValue, byte[] stringValue) {
                        // Construct the Objects
                        _oid = new ASN1ObjectIdentifier(oidValue);
                        _string = new ASN1UTF8String(stringValue);

                        // Add the elements to the container
                        addObject(_oid);
                        addObject(_string);
                    }
                }
            }
            /**
             * Validity: two 13-character UTCTime elements, each 17 0D plus the digits. Together
             * they are 30 bytes, so the sequence starts 30 1E.
             */
            public class ASN1_FromTo extends ASN1Sequence {
                public ASN1UTCTime _from;
                public ASN1UTCTime _to;

                public ASN1_FromTo(int fromYYYY, int fromMM, int fromDD,
                                   int toYYYY, int toMM, int toDD){
                    // Construct the Objects
                    _from = new ASN1UTCTime(fromYYYY, fromMM, fromDD, 0, 0, 0);
                    _to = new ASN1UTCTime(toYYYY, toMM, toDD, 0, 0, 0);

                    // Add the elements to the container
                    addObject(_from);
                    addObject(_to);
                }
            }
            /**
             * Passes the caller's public key info through verbatim. getEncoded adds no header, so
             * the bytes must already be a complete element with their own type and length.
             */
            public class ASN1_PublicKeyInfo extends ASN1Sequence {
                public ASN1_PublicKeyInfo(byte[] data) {
                    _value = data;
                }
                public byte[] getEncoded()
                {
                    return _value;
                }
            }
            /**
             * Extensions block: a [3] tag wrapping a SEQUENCE of three entries. Each entry is an
             * OID plus an OCTET STRING that holds another encoded element.
             */
            public class ASN1_PublicKeyExtendedInfo extends ASN1Sequence {
                public ASN1_PublicKeyExtendedInfo(byte[] keyIDValue) {
                    setTag(ASN1Type.ASN1_TAG_3);
                    // The key identifier is encoded as an OCTET STRING here and then wrapped again
                    // by the field's OCTET STRING, so it ends up nested twice.
                    ASN1OctetString value = new ASN1OctetString(keyIDValue);
                    // The second entry puts the key-identifier bytes directly under primitive tag
                    // 0x80, inside its own SEQUENCE.
                    ASN1TaggedType valueTagged = new ASN1TaggedType(ASN1Type.ASN1_TAG_128 , keyIDValue);

                    ASN1Sequence seqValueTagged = new ASN1Sequence();
                    seqValueTagged.addObject(valueTagged);

                    ASN1Sequence seqTrue = new ASN1Sequence();
                    // The third entry's content is a SEQUENCE holding BOOLEAN true, which encodes
                    // as 30 03 01 01 FF.
                    ASN1Boolean bTrue = new ASN1Boolean(true);
                    seqTrue.addObject(bTrue);

                    // Each second argument is already fully encoded and becomes the content of the
                    // field's OCTET STRING. For example, a 20-byte key ID gives 04 16 04 14
                    // followed by the ID.
                    ASN1_PublicKeyExtendedInfo_Field keyID = new ASN1_PublicKeyExtendedInfo_Field(new byte[] {0x55, 0x1D, 0x0E}, value.getEncoded());
                    ASN1_PublicKeyExtendedInfo_Field authKeyID = new ASN1_PublicKeyExtendedInfo_Field(new byte[] {0x55, 0x1D, 0x23}, seqValueTagged.getEncoded());
                    ASN1_PublicKeyExtendedInfo_Field basicConstraints = new ASN1_PublicKeyExtendedInfo_Field(new byte[] {0x55, 0x1D, 0x13}, seqTrue.getEncoded());

                    // Construct the ASN1_PublicKeyExtendedInfo_Field container to contain the above fields
                    ASN1Sequence seq = new ASN1Sequence();
                    seq.addObject(keyID);
                    seq.addObject(authKeyID);
                    seq.addObject(basicConstraints);

                    // And add them all to the cert
                    addObject(seq);
                }
                /**
                 * One extension entry: a SEQUENCE of just an OID and an OCTET STRING, with no
                 * critical flag between them.
                 */
                public class ASN1_PublicKeyExtendedInfo_Field extends ASN1Sequence {
                    public ASN1ObjectIdentifier _oid;
                    public ASN1OctetString _value;
                    public ASN1_PublicKeyExtendedInfo_Field(byte[] oidValue, byte[] value){
                        // Construct the Objects
                        _oid = new ASN1ObjectIdentifier(oidValue);
                        _value = new ASN1OctetString(value);

                        // Add the elements to the container
                        addObject(_oid);
                        addObject(_value);
                    }
                }
            }
        }
    }
}
