package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * <p>
 * This class defines a MechTypeList encoded using the Abstract Syntax Notation One (ASN.1) Distinguished Encoding Rules (DER).
 * The ASN.1 grammar is as follows:</p>
 *
 *   <pre>
 *   <code>MechTypeList ::= SEQUENCE OF MechType</code>
 *   <code>MechType ::= OBJECT IDENTIFIER</code>
 *   </pre>
 *
 */
class MechTypeList {

	/**
	 * The array of object identifiers for a given security mechanism.
	 */
	private Oid[] oids;


	/**
	 * Constructor.  Constructs a new instance of a MechTypeList.
	 *
	 * @param	oids The array of oids to be encoded
	 */
	public MechTypeList(Oid[] oids) {

		if((oids == null) || (oids.length == 0))
			throw new IllegalArgumentException(strings[0]);

		this.oids = oids.clone();

	}

	/**
	 * Constructor.  Constructs a new instance of a MechTypeList.
	 *
	 * @param	oids The list of oids to be encoded
	 * @throws	IllegalArgumentException If the input is null or the list is empty
	 */
	public MechTypeList(String[] oids) throws IllegalArgumentException {

		if((oids == null) || (oids.length == 0))
			throw new IllegalArgumentException(strings[1]);

		this.oids = new Oid[oids.length];

		for(int i = 0; i < oids.length; i++) {

			try {
				this.oids[i] = new Oid(oids[i]);
			} catch(Exception e) {
				/*
				 * The underlying Oid constructor encountered a problem. Wrap the
				 * exception in an IllegalArgument.
				 */
				throw new IllegalArgumentException(strings[2]);
			}
		}
	}

	/**
	 * Constructor.  Constructs a new instance of a MechTypeList.
	 *
	 * @param	stream	The DER encoded byte array to parse
	 *
	 * @throws	GSSException If there is a problem constructing the Oid.
	 *
	 * @throws	IOException If there is a parsing error.
	 */
	public MechTypeList(DerInputStream stream) throws GSSException, IOException {
		parse(stream);
	}

	/**
	 * This method parses the ASN.1 DER encoding of the MechTypeList.
	 *
	 * @param	stream The ASN.1 DER encoding of the MechTypeList in
	 *			the form of an instance of the DerInputStream class.
	 *
	 * @throws	IOException If there is an error reading and parsing the input stream.
	 * @throws	GSSException If there is an error constructing the list of oids.
	 */
	private void parse(DerInputStream stream) throws GSSException, IOException {

		/*
		 * The MechTypeList is a SEQUENCE OF structure which can
		 * contain multiple members.
		 */
		DerValue[] val = stream.getSequence(3);

		oids = new Oid[val.length];

		for (int i = 0; i < val.length; i++) {

			ObjectIdentifier oid = new ObjectIdentifier(new DerInputStream(val[i].toByteArray()));
			oids[i] = new Oid(oid.toString());
		}
	}

	/**
	 * This method returns the encoded ASN.1 DER encoding of the MechTypeList.
	 *
	 * @return	the ASN.1 DER encoding of the MechTypeList.
	 *
	 * @throws	IOException If the ASN.1 DER encoding cannot be written.
	 */
	public byte[] encode() throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for(int i = 0; i < oids.length; i++) {

			ObjectIdentifier oid = new ObjectIdentifier(oids[i].toString());
			DerOutputStream tmp = new DerOutputStream();
			tmp.putOID(oid);
			out.write(tmp.toByteArray());
		}

		DerValue val = new DerValue((byte) 0x30, (out.toByteArray()));
		out.close();

		return val.toByteArray();
	}

	/**
	 * This method gets the array of oids specified by the MechTypeList.
	 *
	 * @return	the array of oids.
	 */
	public Oid[] getOids() {
		return oids.clone();
	}

	/**
	 * This method gets the string representation of the MechTypeList.
	 *
	 * @return	the string representation of the MechTypeList.
	 */
	@Override
	public String toString() {

		StringBuffer res = new StringBuffer();
		res.append(strings[3]);

		try {
			for(int i = 0; i < oids.length; i++)
				res.append(oids[i] + "\n");
		} catch(IllegalArgumentException e) {
			throw e;
		}

		res.append("");

		return res.toString();

	}

	/**
	 * <p>
	 * String table containing the encoded strings for this class.
	 * Each string is accessed by an integer index into the array.
	 * This table is decoded by the static intializer.</p>
	 */
	private static final String[] strings =

	{
      /* 0 */		"",
      /* 1 */		"",
      /* 2 */		"",
      /* 3 */		""

	} ;

	/*
	 * Decode the contents of the strings array.
	 */
	static {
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
				key = 81;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 48;
				break;
			case 3:
				key = 4;
				break;
			default:
				key = 6;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return new String(chars).intern();
	}
}
