package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * <p>
 * This class defines the ContextFlags of a NegTokenInit encoded using the Abstract Syntax Notation One (ASN.1) Distinguished Encoding Rules (DER).
 * The ASN.1 grammar is as follows:</p>
 *
 *   <pre>
 *   <code>ContextFlags ::= BIT STRING {</code>
 *       <code>delegFlag (0), mutualFlag (1), replayFlag (2), sequenceFlag (3),</code>
 *       <code>anonFlag (4), confFlag (5), integFlag (6)</code>
 *   <code>}</code>
 *   </pre>
 *
 */
class ContextFlags {

	private static final String[] names = {
		"delegFlag", "mutualFlag", "replayFlag", "sequenceFlag", "anonFlag", "confFlag", "integFlag"
	};

	/**
	 * The flags: bit n of this value is the named bit n of the BIT STRING.
	 */
	private int flags;

	/**
	 * Constructor.  Constructs a new instance of a ContextFlags.
	 *
	 * @param	flags	bit n set for each flag n, e.g. 1 << 1 for mutualFlag
	 */
	public ContextFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Constructor.  Constructs a new instance of a ContextFlags from its DER encoding.
	 *
	 * @param	stream	The DER encoded BIT STRING
	 * @throws	IOException If there is a parsing error.
	 */
	public ContextFlags(DerInputStream stream) throws IOException {
		boolean[] bits = stream.getUnalignedBitString();
		for (int i = 0; i < bits.length && i < 32; i++) {
			if (bits[i])
				flags |= 1 << i;
		}
	}

	/**
	 * This method returns the ASN.1 DER encoding of the ContextFlags, without trailing zero bits.
	 *
	 * @return	the ASN.1 DER encoding of the ContextFlags.
	 * @throws	IOException If the encoding cannot be written.
	 */
	public byte[] encode() throws IOException {
		boolean[] bits = new boolean[32 - Integer.numberOfLeadingZeros(flags)];
		for (int i = 0; i < bits.length; i++)
			bits[i] = (flags & (1 << i)) != 0;

		DerOutputStream out = new DerOutputStream();
		out.putUnalignedBitString(bits);
		return out.toByteArray();
	}

	/**
	 * This method gets the string representation of the ContextFlags.
	 *
	 * @return	the names of the flags that are set.
	 */
	@Override
	public String toString() {
		StringBuffer res = new StringBuffer("ContextFlags:");
		for (int i = 0; i < 32; i++) {
			if ((flags & (1 << i)) != 0)
				res.append(' ').append(i < names.length ? names[i] : Integer.toString(i));
		}
		return res.toString();
	}
}
