package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;

/**
 * <p>
 * This class defines a NegToken of type NegTokenInit encoded using the Abstract Syntax Notation One (ASN.1) Distinguished Encoding Rules (DER).
 * The ASN.1 grammar is as follows:</p>
 *
 *   <pre>
 *   <code>NegTokenInit ::= SEQUENCE OF {</code>
 *       <code>mechTypes[0] MechTypeList OPTIONAL,</code>
 *       <code>reqFlags[1] ContextFlags OPTIONAL,</code>
 *       <code>mechToken[2] OCTET STRING OPTIONAL,</code>
 *       <code>mechListMIC[3] OCTET STRING OPTIONAL,</code>
 *   <code>}</code>
 *   </pre>
 *
 */
class InitNegToken {

	/**
	 * Field 0 <b>mechTypes</b> of the NegTokenInit grammar.
	 */
	private MechTypeList mechTypes;

	/**
	 * Field 1 <b>reqFlags</b> of the NegTokenInit grammar.
	 */
	private ContextFlags contextFlags;

	/**
	 * Field 2 <b>mechToken</b> of the NegTokenInit grammar.
	 */
	private byte[] mechToken;

	/**
	 * Field 3 <b>mechListMIC</b> of the NegTokenInit grammar.
	 */
	private byte[] mechListMIC;

	/**
	 * Constructor.  Constructs a new instance of a InitNegToken.
	 *
	 * @param	mechTypes The list of supported mech Oids.
	 *
	 * @param	contextFlags The initiator's requested context flags
	 *
	 * @param	mechToken The initial token for the initiator's preferred mech Oid
	 *
	 * @param	mechListMIC A cryptographic signature over the initiator's list of mech oids
	 *
	 */
	public InitNegToken(MechTypeList mechTypes, ContextFlags contextFlags, byte[] mechToken, byte[] mechListMIC) {

		this.mechTypes = mechTypes;
		this.contextFlags = contextFlags;

		if(mechToken != null)
			this.mechToken = mechToken.clone();

		if(mechListMIC != null)
			this.mechListMIC = mechListMIC.clone();

	}

	/**
	 * Constructor.  Constructs a new instance of a InitNegToken.
	 *
	 * @param	stream The ASN.1 DER encoded NegToken.
	 *
	 * @throws	IOException If there is an error reading and parsing the input stream
	 *
	 * @throws	GSSException If there is an error constructing the list of oids.
	 */
	public InitNegToken(DerInputStream stream) throws IOException, GSSException {
		parse(stream);
	}

	/**
	 * This method parses the ASN.1 DER encoding of the NegToken.
	 *
	 * @param	stream The ASN.1 DER encoding of the NegToken in
	 *			the form of an instance of the DerInputStream class.
	 *
	 * @throws	IOException If there is an error reading and parsing the input stream.
	 * @throws	GSSException If there is an error constructing the list of oids.
	 */
	private void parse(DerInputStream stream) throws IOException, GSSException {

		/*
		 * The negTokenInit is a SEQUENCE OF structure which can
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
						 * The mechTypes is a member of the SEQUENCE OF structure which contains a list
						 * of the object identifiers associated with the initiator's supported mech types.
						 */
						mechTypes = new MechTypeList(val[i].getData());
						break;
					case 1:
						/*
						 * The contextFlags is a member of the SEQUENCE OF structure which contains the
						 * the initiator's requested context flags for the negotiated security context.
						 */
						contextFlags = new ContextFlags(val[i].getData());
						break;
					case 2:
						/*
						 * The mechToken is a member of the SEQUENCE OF structure which contains the
						 * the initial mechanism specific token.
						 */
						mechToken = val[i].getData().getOctetString();
						break;
					case 3:
						/*
						 * The mechListMIC is a member of the SEQUENCE OF structure which contains the
						 * the message integerty for all of the initiator's mech types.
						 */
						mechListMIC = val[i].getData().getOctetString();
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
	 * @return	the ASN.1 DER encoding of the NegToken.
	 *
	 * @throws	IOException If there is an error while encoding the token.
	 */
	public byte[] encode() throws IOException {

		ArrayList negToken = new ArrayList();

		if(mechTypes != null) {
			negToken.add(new DerValue(DerValue.createTag((byte) 0x80, true, (byte) 0), mechTypes.encode()));
		}

		if(contextFlags != null) {
			negToken.add(new DerValue(DerValue.createTag((byte) 0x80 , true, (byte)1), contextFlags.encode()));
		}

		if(mechToken != null) {

			DerOutputStream out = new DerOutputStream();
			out.putOctetString(mechToken);
			negToken.add(new DerValue(DerValue.createTag((byte) 0x80 , true, (byte)2), out.toByteArray()));
		}

		if(mechListMIC != null) {
			DerOutputStream out = new DerOutputStream();
			out.putOctetString(mechListMIC);
			negToken.add(new DerValue(DerValue.createTag((byte) 0x80 , true, (byte)3), out.toByteArray()));
		}

		DerValue val[] = new DerValue[negToken.size()];
		negToken.toArray(val);

		DerOutputStream tmp = new DerOutputStream();
		tmp.putSequence(val);

		return tmp.toByteArray();
	}

	/**
	 * This method gets the MechTypeList specified by the NegTokenInit mechTypes field.
	 *
	 * @return	the MechTypeList.
	 */
	public MechTypeList getMechTypes() {
		return mechTypes;
	}

	/**
	 * This method gets the ContextFlags specified by the NegTokenInit reqFlags field.
	 *
	 * @return	the ContextFlags.
	 */
	public ContextFlags getContextFlags() {
		return contextFlags;
	}

	/**
	 * This method gets the cryptographic signature in the NegTokenInit
	 mechListMIC challenge for the client's mech types.
	 *
	 * @return  mechListMIC the cryptographic signature in the mechListMIC field.
	 */
	public byte[] getMechListMIC() {
		return mechListMIC;
	}

	/**
	 * This method gets the mechToken in the NegTokenInit.
	 *
	 * @return the mechToken field of the NegTokenInit.
	 */
	public byte[] getMechToken() {
		return mechToken;
	}

	/**
	 * This method gets the string respresentation of the NegTokenInit.
	 *
	 * @return  the string respresentation of the NegTokenInit.
	 */
	@Override
	public String toString() {

		StringBuffer text = new StringBuffer();

		text.append(strings[6]);

		if(mechTypes != null)
			text.append(strings[3] + mechTypes.toString());

		if(contextFlags != null)
			text.append(strings[2] + contextFlags.toString());

		if(mechToken != null)
			text.append(strings[1] + bytesToString(mechToken));

		if(mechListMIC != null)
			text.append(strings[5] + bytesToString(mechListMIC));

		text.append(strings[4]);

		return text.toString();
	}

	/**
	 * This method gets the string respresentation of an array of bytes.
	 *
	 * @return  the string respresentation of an array of bytes.
	 */
	private String bytesToString(byte[] bytes) {

		StringBuffer hex = new StringBuffer();
		for(int i = 0; i < bytes.length; i++) {
			hex.append(Byte.toString(bytes[i]) + " ");
		}

		return hex.toString();
	}

	/**
	 * <p>
	 * String table containing the encoded strings for this class.
	 * Each string is accessed by an index into the array.
	 * This table is decoded by the static intializer.</p>
	 */
	private static final String[] strings = {
        /* 0 */		"",
        /* 1 */		"",
        /* 2 */		"",
        /* 3 */		"",
        /* 4 */		"",
        /* 5 */		"",
        /* 6 */		""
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
				key = 7;
				break;
			case 1:
				key = 93;
				break;
			case 2:
				key = 26;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 46;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return new String(chars).intern();
	}

}
