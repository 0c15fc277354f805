package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * <p>
 * This class defines a NegToken of type NegTokenTarg encoded using the Abstract Syntax Notation One (ASN.1) Distinguished Encoding Rules (DER).
 * The ASN.1 grammar is as follows:</p>
 *
 *   <pre>
 *   <code>NegTokenTarg ::= SEQUENCE OF {</code>
 *       <code>negState[0] ENUMERATED OPTIONAL,</code>
 *       <code>supportedMech[1] MechType OPTIONAL,</code>
 *       <code>responseToken[2] OCTET STRING OPTIONAL,</code>
 *       <code>mechListMIC[3] OCTET STRING OPTIONAL,</code>
 *   <code>}</code>
 *   <code>MechType ::= OBJECT IDENTIFIER</code>
 *   </pre>
 *
 */
class TargNegToken {

	/**
	 * Field 0 <b>negState</b> of the NegTokenTarg grammar.
	 */
    private Integer negResult;

	/**
	 * Field 1 <b>supportedMech</b> of the NegTokenTarg grammar.
	 */
    private Oid supportedMech;

    /**
	 * Field 2 <b>responseToken</b> of the NegTokenTarg grammar.
	 */
    private byte[] responseToken;

	/**
	 * Field 3 <b>mechListMIC</b> of the NegTokenTarg grammar.
	 */
    private byte[] mechListMIC;

    /**
     * Possible values for the negResult field.
     */
    public static final int ACCEPT_COMPLETED = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;

    // for debugging
    private static Debug debug = new Debug();
    private boolean debugEnabled = debug.on(Debug.OPTS_CAT_CONTEXT);

    // This is used for debugging
    private static HexDumpEncoder hexDumper = new HexDumpEncoder();

    /**
     * Constructor.  Constructs a new instance of a TargNegToken.
     *
     * @param   negResult The negotiation state context.
     *
     * @param   supportedMech The mech Oid that will be negotiated.
     *
     * @param   responseToken The negotiation output token for the supported mech Oid
     *
     * @param   mechListMIC A cryptographic signature over the initiator's list of mech oids
     */
    public TargNegToken(Integer negResult, Oid supportedMech, byte[] responseToken, byte[] mechListMIC) {

        this.negResult = negResult;
        this.supportedMech = supportedMech;

        if(responseToken != null)
            this.responseToken = responseToken.clone();

        if(mechListMIC != null)
            this.mechListMIC = mechListMIC.clone();

    }

    /**
     * Constructor.  Constructs a new instance of a TargNegToken.
     *
     * @param   stream The ASN.1 DER encoded NegToken.
     *
     * @throws  IOException If there is an error reading and parsing the input stream
     *
     * @throws  GSSException If there is an error constructing the list of oids.
     */
    public TargNegToken(DerInputStream stream) throws IOException, GSSException  {
        parse(stream);
    }

    /**
     * This method parses the ASN.1 DER encoding of the NegToken.
     *
     * @param   stream The ASN.1 DER encoding of the NegToken in
     *			the form of an instance of the DerInputStream class.
     *
     * @throws	IOException If there is an error reading and parsing the input stream.
     * @throws	GSSException If there is an error constructing the list of oids.
     */
    private void parse(DerInputStream stream) throws IOException, GSSException {

        /*
         * The negTokenTarg is a SEQUENCE OF structure which can
         * contain multiple members.
         */
        DerValue [] val = stream.getSequence(3);

        if(val.length > 0 ) {

            for (int i = 0; i < val.length; i++) {

                int tag = 0x1F & val[i].getTag();

                try {
                    switch(tag) {
                    case 0:
                        /*
                         * The negState is a member of the SEQUENCE OF structure which indicates
                         * the acceptor's negotation state.
                         */
                        negResult = new Integer(val[i].getData().getEnumerated().intValue());
                        break;
                    case 1:
                        /*
                         * The supportedMech is a member of the SEQUENCE OF structure which indicates
                         * the select mech type for the negotiated security context.
                         */
                        supportedMech = new Oid(val[i].getData().getOID().toString());
                        break;
                    case 2:
                        /*
                         * The responseToken is a member of the SEQUENCE OF structure which contains the
                         * the response token for the mech type selected by the acceptor.
                         */
                        responseToken = val[i].getData().getOctetString();
                        break;
                    case 3:
                		/*
                		 * The mechListMIC is a member of the SEQUENCE OF structure.  It contains the
                		 * the crytpographic signature (message intergrity code or MIC challenge) over 
                		 * all the oids sent by the client.  It is skipped when MS interop is enabled.
                		 */
                        if (GSSUtil.useMSInterop()) {
                            break;
                        }
                        
                        mechListMIC = val[i].getData().getOctetString();
                        if(debugEnabled){
                            debug.out(Debug.OPTS_CAT_CONTEXT, strings[1] + toHexString(mechListMIC));
                        }
                        break;
                    default:
                        throw new IOException(strings[0]);
                    }
                } catch(IOException ioe) {
                    throw ioe;
                }
            }
        }
    }

    /**
     * This method returns the encoded ASN.1 DER encoding of the NegToken.
     *
     * @return the ASN.1 DER encoding of the NegToken.
     *
     * @throws IOException If there is an error while encoding the token.
     */
    public byte[] encode() throws IOException {

        ArrayList negToken = new ArrayList();

        if(negResult != null) {
            DerOutputStream tmp = new DerOutputStream();
            tmp.putEnumerated(new BigInteger(negResult.toString()));
            negToken.add(new DerValue(DerValue.createTag((byte) 0x80, true, (byte) 0), tmp.toByteArray()));
        }

        if(supportedMech != null) {
            DerOutputStream tmp = new DerOutputStream();
            tmp.putOID(new ObjectIdentifier(supportedMech.toString()));
            negToken.add(new DerValue(DerValue.createTag((byte) 0x80 , true, (byte)1), tmp.toByteArray()));
        }

        if(responseToken != null) {
            DerOutputStream tmp = new DerOutputStream();
            tmp.putOctetString(responseToken);
            negToken.add(new DerValue(DerValue.createTag((byte) 0x80 , true, (byte)2), tmp.toByteArray()));
        }

        if(mechListMIC != null) {
        	DerOutputStream tmp = new DerOutputStream();
                tmp.putOctetString(mechListMIC);
                negToken.add(new DerValue(DerValue.createTag((byte) 0x80 , true, (byte)3), tmp.toByteArray()));
        } else {
            /*
             * With MS interop enabled and no mechListMIC present, the responseToken
             * is also encoded into the mechListMIC field of the NegTokenTarg.
             */
            if (GSSUtil.useMSInterop() && (responseToken != null)){
               if (debugEnabled)
                   debug.out(Debug.OPTS_CAT_CONTEXT, strings[2]);

               DerOutputStream tmp = new DerOutputStream();
               tmp.putOctetString(responseToken);
               negToken.add(new DerValue(DerValue.createTag((byte) 0x80 , true, (byte)3), tmp.toByteArray()));
            }
        }

        DerValue val[] = new DerValue[negToken.size()];
        negToken.toArray(val);

        DerOutputStream tmp = new DerOutputStream();
        tmp.putSequence(val);

        return tmp.toByteArray();
    }

    /**
     * This method gets the negotiation context indicated by the negState field.
     *
     * @return The negotiation context.
     */
    public Integer getNegResult() {
        return negResult;
    }

    /**
     * This method gets the OID of the supported mech selected by the acceptor.
     *
     * @return the OID of the supported mech selected by the acceptor.
     */
    public Oid getSupportedMech() {
        return supportedMech;
    }

    /**
     * This method gets the mech specific response token in the NegTokenTarg.
     *
     * @return responseToken for the supportedMech in the NegotiationToken.
     */
    public byte[] getResponseToken() {
        return responseToken;
    }

    /**
     * This method gets the cryptographic signature in the NegTokenTarg
     mechListMIC challenge for the list of mech types sent by the client.
     *
     * @return  mechListMIC the cryptographic signature in the mechListMIC field.
     */
    public byte[] getMechListMIC() {
        return mechListMIC;
    }

    /**
     * This method gets the string respresentation of the NegTokenTarg.
     *
     * @return  the string respresentation of the NegTokenTarg.
     */
    @Override
    public String toString() {

        StringBuffer text = new StringBuffer();

        text.append(strings[7]);

        if(negResult != null)
            text.append(strings[6] + negResult.toString());

        if(supportedMech != null)
            text.append(strings[5] + supportedMech.toString());

        if(responseToken != null)
            text.append(strings[8] + toHexString(responseToken));

        if(mechListMIC != null)
            text.append(strings[4] + toHexString(mechListMIC));

        text.append(strings[3]);

        return text.toString();
    }

    /**
     * This method gets the string respresentation of an array of bytes.
     *
     * byte[] bytes represents the bytes to be turned into a string.
     *
     * @return  the string respresentation of an array of bytes.
     */
    private String toHexString(byte[] bytes) {
        return hexDumper.encode(bytes).toString();
    }

    /**
     * <p>
     * String table containing the encoded strings for this class.
     * Each string is accessed by an index into the array.
     * This table is decoded by the static intializer.</p>
     */
    private static final String[] strings = {
            /* 0 */        "",
            /* 1 */        "",
            /* 2 */        "",
            /* 3 */        "",
            /* 4 */        "",
            /* 5 */        "",
            /* 6 */        "",
            /* 7 */        "",
            /* 8 */        ""
    };

    static {
        /*
         * Decode the contents of the strings array.
         */
        for(int i = 0; i < strings.length; i++)
            strings[i] = decode(strings[i]);
    }

    /**
     * Decodes a string by XORing each character with a repeating five-value key.
     */
    private static String decode(String s) {

        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
            case 0:
                key = 51;
                break;
            case 1:
                key = 60;
                break;
            case 2:
                key = 36;
                break;
            case 3:
                key = 17;
                break;
            default:
                key = 44;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

}
