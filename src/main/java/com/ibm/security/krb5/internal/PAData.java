package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Pre-authentication data (RFC 4120 5.2.7): a type and its value.
 */
public class PAData {

	private final int type;

	private final byte[] value;

	/**
	 * The salt and string-to-key parameters of an encryption type that the KDC sent.
	 */
	public static class SaltAndParams {

		public String salt;

		public byte[] params;
	}

	public PAData(int type, byte[] value) {
		this.type = type;
		this.value = value.clone();
	}

	/**
	 * Reads a PA-DATA from the stream.
	 */
	public PAData(DerInputStream in) throws IOException {
		int paType = 0;
		byte[] paValue = new byte[0];
		DerInputStream fields = in.getDerValue().getData();
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			if (field.getTagNumber() == 1) {
				paType = field.getData().getInteger();
			} else if (field.getTagNumber() == 2) {
				paValue = field.getData().getOctetString();
			}
		}
		type = paType;
		value = paValue;
	}

	/**
	 * Reads a SEQUENCE OF PA-DATA (METHOD-DATA) from the stream.
	 */
	public static PAData[] parseSequence(DerInputStream in) throws IOException {
		DerValue[] values = in.getSequence(2);
		PAData[] result = new PAData[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = new PAData(new DerInputStream(values[i].toByteArray()));
		}
		return result;
	}

	public byte[] asn1Encode() throws IOException {
		return new DerOutputStream()
			.putTagged(1, new DerOutputStream().putInteger(type).toByteArray())
			.putTagged(2, new DerOutputStream().putOctetString(value).toByteArray())
			.wrap((byte) 0x30);
	}

	/**
	 * Returns the first encryption type of the PA-ETYPE-INFO2 or PA-ETYPE-INFO entries, or 0.
	 */
	public static int getPreferredEType(PAData[] pa) {
		for (int infoType : new int[] {Krb5.PA_ETYPE_INFO2, Krb5.PA_ETYPE_INFO}) {
			for (DerValue entry : infoEntries(infoType, pa)) {
				try {
					return entry.getData().getDerValue().getData().getInteger();
				} catch (IOException e) {
					// a malformed entry names no type
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the salt and parameters for the encryption type, taken from PA-ETYPE-INFO2, else
	 * PA-ETYPE-INFO, else PA-PW-SALT; their fields stay null where none is given.
	 */
	public static SaltAndParams getSaltAndParams(int eType, PAData[] pa) {
		SaltAndParams result = new SaltAndParams();
		for (int infoType : new int[] {Krb5.PA_ETYPE_INFO2, Krb5.PA_ETYPE_INFO}) {
			for (DerValue entry : infoEntries(infoType, pa)) {
				try {
					if (readEntry(entry, eType, infoType == Krb5.PA_ETYPE_INFO2, result)) {
						return result;
					}
				} catch (IOException e) {
					// a malformed entry gives nothing
				}
			}
		}
		if (pa != null) {
			for (PAData data : pa) {
				if (data.type == Krb5.PA_PW_SALT) {
					result.salt = new String(data.value, StandardCharsets.UTF_8);
				}
			}
		}
		return result;
	}

	private static DerValue[] infoEntries(int infoType, PAData[] pa) {
		if (pa != null) {
			for (PAData data : pa) {
				if (data.type == infoType) {
					try {
						return new DerInputStream(data.value).getSequence(1);
					} catch (IOException e) {
						return new DerValue[0];
					}
				}
			}
		}
		return new DerValue[0];
	}

	private static boolean readEntry(DerValue entry, int eType, boolean info2, SaltAndParams result)
		throws IOException {
		DerInputStream fields = entry.getData();
		String salt = null;
		byte[] params = null;
		int entryType = -1;
		while (fields.available() > 0) {
			DerValue field = fields.getDerValue();
			if (field.getTagNumber() == 0) {
				entryType = field.getData().getInteger();
			} else if (field.getTagNumber() == 1) {
				salt = info2 ? field.getData().getGeneralString()
					: new String(field.getData().getOctetString(), StandardCharsets.UTF_8);
			} else if (field.getTagNumber() == 2) {
				params = field.getData().getOctetString();
			}
		}
		if (entryType != eType) {
			return false;
		}
		result.salt = salt;
		result.params = params;
		return true;
	}
}
