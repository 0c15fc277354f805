/*
 * Reads the records of a credentials cache from a byte stream, building on the primitive readers
 * of KerberosInputStream (readInt, readShort, readNumber, readString, readByteArray).
 * readCredentials drives the work. It calls the per-field readers in a fixed order that must match
 * the layout listed in its javadoc, because each call consumes bytes and one read out of order
 * would misparse every field after it. The value lastShort, which this class never sets, changes
 * how readPrincipalName and readEncryptionKey read their fields. A table of message texts, decoded
 * once when the class loads, supplies the error and debug strings.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KerberosInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** 
 * This class implements an input stream for reading principal
 * records from a credentials cache file.
 *
 */

public class CCacheInputStream extends KerberosInputStream implements CredentialsCacheInterface {

    /**
     * Encoded message texts, decoded once when the class is loaded.
     */
    private static final String[] MESSAGES;

    static {
        // Code elsewhere in this class refers to the decoded texts by fixed index (MESSAGES[n]),
        // so inserting or reordering entries shifts every message used below.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        MESSAGES = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            MESSAGES[n] = decode(encoded[n]);
        }
    }

    /**
     * XORs each character with a key cycling over five values.
     */
    private static String decode(String encoded) {
        // The masks repeat every five positions; for example, position 7 uses mask 58 because 7 %
        // 5 = 2. XOR with the same mask twice restores a character, so this routine would also
        // produce the encoded form.
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 83;
                    break;
                default:
                    mask = 4;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        // Interning returns the canonical instance, so equal decoded texts share one String.
        return new String(chars).intern();
    }

    /**
     * Constructors.
     */
    public CCacheInputStream(InputStream is) {
	super(is);
    }

    /**
     * Reads a block of typed entries; for an entry of type 1 its
     * two 4-byte values are kept.
     */

    public DefaultPrincipal readPaData()  throws IOException {
	// paType and paLength stay null unless an entry of type 1 is met, and DefaultPrincipal
	// receives them as they are.
	Integer paType = null;
	Integer paLength = null;
	char[] paValue = new char[1024];
        int caPaTypeInt = -1;
	// The count is checked against the 1024-element paValue length before the loop runs.
	int numPa = readNumber(2);
	if (numPa < 0) {
		I18NException.throwIOException(MESSAGES[25]);
	}
	if (numPa > paValue.length) {
		I18NException.throwIOException(MESSAGES[24]);
	}
	while (numPa > 0) {
	    // Each entry starts with a type and a length; together they are accounted for as the 4 in
	    // the decrement below.
	    caPaTypeInt = readNumber(2);
	    int thisPaLength = readNumber(2);
	    switch (caPaTypeInt) {
		// For type 1 the two readNumber(4) calls consume the entry's value in place of skipNBytes.
		case 1:
		    paType = new Integer(readNumber(4));
		    paLength = new Integer(readNumber(4));
	            break;
		default:
		    skipNBytes(thisPaLength);
		    break;
	    } 
	    // The count falls by header plus value size. For example, numPa 12 with one type-1 entry
	    // of length 8 gives 12 - (4 + 8) = 0, which ends the loop.
	    numPa -= (4 + thisPaLength);
	}

	// caPaTypeInt holds the type of the last entry read, or -1 when the loop never ran.
	return new DefaultPrincipal(numPa, caPaTypeInt, paType, paLength);

    }	

    /**
     * Read a principal name from the credentials cache.
     * Reads the name type and length and creates a new principal name.
     */

    public PrincipalName readPrincipalName() throws IOException, RealmException {

        int nameType;
        if (lastShort == 1281) {
            nameType = 0;
        } else {
            nameType = readInt();
        }
	int nameLength = readInt();
	if (lastShort == 1281) {
	    nameLength--;
	}
        // A negative count is rejected here, before any component strings are consumed.
        if (nameLength < 0) {
            I18NException.throwIOException(MESSAGES[5], new Integer[] {new Integer(nameLength)});
        }
	// The realm string comes before the name components in the stream, and the loop below then
	// reads exactly nameLength strings.
	String realmName = readString();
	
	if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            String threadName = Thread.currentThread().getName();
            new Krb5Debug(MESSAGES[3] + threadName + MESSAGES[6]).out(Krb5Debug.CCACHE, 
                MESSAGES[4] + realmName);
        }

        List<String> nameList = new ArrayList<String>();
        for (int i = 0; i < nameLength; i++) {
            nameList.add(readString());
	}
        String[] nameStrings = nameList.toArray(new String[nameList.size()]);

	PrincipalName newName = new PrincipalName(nameStrings, nameType);
	// Only a non-null realm is applied, so the new name otherwise keeps whatever realm its
	// constructor gives it.
	if (realmName != null) {
		newName.setRealm(realmName);
	}

	if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            String threadName = Thread.currentThread().getName();
            new Krb5Debug(MESSAGES[2] + threadName + MESSAGES[0]).out(Krb5Debug.CCACHE, 
                MESSAGES[1] + newName);
        }

	return newName;
    }

    long[] readTimes() throws IOException {
	long[] times = new long[4];
	for (int i = 0; i < times.length; i++) {
	  // The long literal makes the product long. For example, a stored value of 3,000,000 becomes
	  // 3,000,000,000, which would overflow int arithmetic.
	  times[i] = readInt() * 1000L;
	}
	return times;
    }

    EncryptionKey readEncryptionKey() throws IOException {
	int keyType = readShort();
        // When lastShort equals 1283, an extra short sits between the key type and the key bytes,
        // and it is read and discarded.
        if (lastShort == 1283) {
	    readShort();
        }

	byte[] keyValue = readByteArray();
	return new EncryptionKey(keyType, keyValue);
    }	

    HostAddresses readHostAddresses() 
    throws IOException, KrbApErrException {
	int addrType = 0;
	byte[] addrBytes = null;

	int numAddresses = 0;

	// A count of zero means no addresses and yields null rather than an empty HostAddresses.
	if ((numAddresses = readInt()) == 0)
	  return null;

	if (numAddresses > 0) {
	  List<HostAddress> addrList = new ArrayList<HostAddress>();
	  for (int i = 0; i < numAddresses; i++) {
	      addrType = readShort();
	      addrBytes = readByteArray();
	      addrList.add(new HostAddress(addrType, addrBytes));
	  }
	  HostAddress[] addrs = addrList.toArray(new HostAddress[addrList.size()]);
	return new HostAddresses(addrs);
      } else {
        // A negative count is passed to throwIOException along with its value for the message.
        I18NException.throwIOException(MESSAGES[23], new Integer[] {new Integer(numAddresses)});
	return null;
      }
    }	
	
    AuthorizationData readAuthorizationData() throws IOException {
	int authType = 0;
	byte[] authBytes = null;
	
	int numDataRecords = 0;

	// This follows the same pattern as readHostAddresses: zero gives null, a positive count gives
	// entries of type plus bytes, and a negative count is reported.
	if ((numDataRecords = readInt()) == 0)
	  return null;

	if (numDataRecords > 0) {
	  List<AuthorizationDataEntry> adList = 
	    new ArrayList<AuthorizationDataEntry>();
	  for (int i = 0; i < numDataRecords; i++) {
	      authType = readShort();
	      authBytes = readByteArray();
	      adList.add(new AuthorizationDataEntry(authType, authBytes));
	  }
	  AuthorizationDataEntry[] adRecords = 
	    adList.toArray(new AuthorizationDataEntry[adList.size()]);
	  return new AuthorizationData(adRecords);
      } else {
        I18NException.throwIOException(MESSAGES[7], new Integer[] {new Integer(numDataRecords)});
	return null;
      }
    }	
	
    byte[] readOctetString() throws IOException {
	int length = readNumber(4);
	// A zero length yields null, and readCredentials treats that as an absent ticket.
	if (length == 0) {
	    return null;
	}
	if (length < 0) {
	    throw new IOException();
	}
	// The buffer is at most 4096 bytes. For example, a length of 10000 is copied in chunks such as
	// 4096, 4096 and 1808, and the loop repeats until the full length has been collected.
	byte[] buffer = new byte[Math.min(length, 4096)];
	ByteArrayOutputStream value = new ByteArrayOutputStream(buffer.length);
	int remaining = length;
	while (remaining > 0) {
	    int count = read(buffer, 0, Math.min(remaining, buffer.length));
	    // If the stream ends before the declared length is reached, EOFException is thrown instead
	    // of returning a partial value.
	    if (count < 0) {
		throw new EOFException();
	    }
	    value.write(buffer, 0, count);
	    remaining -= count;
	}
	return value.toByteArray();  
    }
	
    boolean isValidRealm(String realmName) {
	try {
	    // Any exception from the Realm constructor marks the name as invalid.
	    new Realm(realmName);
	}
	catch (Exception e) {
	    return false;
	}

	// With an empty delimiter set, the whole non-empty string is a single token.
	java.util.StringTokenizer st = 
		new java.util.StringTokenizer(realmName, "");

	while (st.hasMoreTokens()) {
	    String token = st.nextToken();

	    try {
		for (int i = 0; i < token.length(); i++) {
		    // Any character whose code is 141 or higher rejects the realm name.
		    if ((int) token.charAt(i) >= 141)
			return false;
		}
	    }
	    catch (Exception e) {
		throw e;
	    }
	}

	return true;
     }

     boolean readFlag() throws IOException {
	 // Only a zero return value reads as false; any other value is true.
	 int bit = read();
	 if (bit == 0)
	     return false;
	 return true;
     }



    /*
     * Constants for the ticket flags
     */
    static final int TKT_FLG_FORWARDABLE =	0x40000000;
    static final int TKT_FLG_FORWARDED =	0x20000000;
    static final int TKT_FLG_PROXIABLE =	0x10000000;
    static final int TKT_FLG_PROXY =	        0x08000000;
    static final int TKT_FLG_MAY_POSTDATE =	0x04000000;
    static final int TKT_FLG_POSTDATED =	0x02000000;
    static final int TKT_FLG_INVALID =	        0x01000000;
    static final int TKT_FLG_RENEWABLE =	0x00800000;
    static final int TKT_FLG_INITIAL =	        0x00400000;
    static final int TKT_FLG_PRE_AUTH =	        0x00200000;
    static final int TKT_FLG_HW_AUTH =	        0x00100000;

    /** 
     * get the ticket flags out of the bit mask
     */
    boolean[] readTicketFlags() throws IOException { 
	// Each constant tests one bit, from 0x40000000 down to 0x00100000, and sets flags[1] through
	// flags[11] in that order. Index 0 is left false. For example, bits 0x40800000 set flags[1]
	// (forwardable) and flags[8] (renewable).
	boolean []flags = new boolean[12];
	int bits = readInt();

        if ((bits & TKT_FLG_FORWARDABLE) == TKT_FLG_FORWARDABLE) {
	    flags[1] = true;
        }
	if ((bits & TKT_FLG_FORWARDED) == TKT_FLG_FORWARDED) {
	    flags[2] = true;
        }
	if ((bits & TKT_FLG_PROXIABLE) == TKT_FLG_PROXIABLE) {
	    flags[3] = true;
        }
	if ((bits & TKT_FLG_PROXY) == TKT_FLG_PROXY) {
	    flags[4] = true;
        }
	if ((bits & TKT_FLG_MAY_POSTDATE) == TKT_FLG_MAY_POSTDATE) {
	    flags[5] = true;
        }
	if ((bits & TKT_FLG_POSTDATED) == TKT_FLG_POSTDATED) {
	    flags[6] = true;
        }
	if ((bits & TKT_FLG_INVALID) == TKT_FLG_INVALID) {
	    flags[7] = true;
        }
	if ((bits & TKT_FLG_RENEWABLE) == TKT_FLG_RENEWABLE) {
	    flags[8] = true;
        }
	if ((bits & TKT_FLG_INITIAL) == TKT_FLG_INITIAL) {
	    flags[9] = true;
        }
	if ((bits & TKT_FLG_PRE_AUTH) == TKT_FLG_PRE_AUTH) {
	    flags[10] = true;
        }
	if ((bits & TKT_FLG_HW_AUTH) == TKT_FLG_HW_AUTH) {
	    flags[11] = true;
        }

	// The debug line appends one text per set flag, in index order.
	if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            String threadName = Thread.currentThread().getName();
            Krb5Debug krb5Debug = new Krb5Debug(MESSAGES[32] + threadName + MESSAGES[34]);
            String s = MESSAGES[39];
            if (flags[1] == true)
                s = s + MESSAGES[35];
            if (flags[2] == true)
                s = s + MESSAGES[28];
            if (flags[3] == true)
                s = s + MESSAGES[30];
            if (flags[4] == true)
                s = s + MESSAGES[29];
            if (flags[5] == true)
                s = s + MESSAGES[26];
            if (flags[6] == true)
                s = s + MESSAGES[27];
            if (flags[7] == true)
                s = s + MESSAGES[38];
            if (flags[8] == true)
                s = s + MESSAGES[33];
            if (flags[9] == true)
                s = s + MESSAGES[31];
            if (flags[10] == true)
                s = s + MESSAGES[36];
            if (flags[11] == true)
                s = s + MESSAGES[37];
            krb5Debug.out(Krb5Debug.CCACHE, s);
        }

	return flags;
     }

    /** 
      * Read credentials from the credentials cache file
      *
      * CCache Credentials are in the following order:
      *
      * client 	PrincipalName
      * server 	PrincipalName
      * key    	EncryptionKey
      * authtime	KerberosTime
      * starttime	KerberosTime
      * endtime	KerberosTime
      * renewtill	KerberosTime
      * skey		boolean
      * ticket-flags	TicketFlags
      * addresses	HostAddresses
      * ad-data	AuthorizationData
      * ticket	Ticket
      * second-ticket	Ticket
     */

    Credentials readCredentials() throws IOException,
    RealmException, KrbApErrException, Asn1Exception {
	
	// Each read below advances the stream, so the calls must stay in the order of the cache layout
	// described above.
	PrincipalName client = readPrincipalName();
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            String threadName = Thread.currentThread().getName();
            new Krb5Debug(MESSAGES[21] + threadName + MESSAGES[18]).out(Krb5Debug.CCACHE, 
                MESSAGES[16] + client.toString());
        }

	PrincipalName server = readPrincipalName();
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            String threadName = Thread.currentThread().getName();
            new Krb5Debug(MESSAGES[19] + threadName + MESSAGES[15]).out(Krb5Debug.CCACHE, 
                MESSAGES[13] + server.toString());
        }

	EncryptionKey key = readEncryptionKey();
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            String threadName = Thread.currentThread().getName();
            new Krb5Debug(MESSAGES[12] + threadName + MESSAGES[17]).out(Krb5Debug.CCACHE, 
                MESSAGES[20] + key.getEType());
        }

	// The four times come in the order authtime, starttime, endtime, renewtill, matching indexes 0
	// to 3.
	long[] times = readTimes();
	KerberosTime authtime = new KerberosTime(times[0]);
	KerberosTime starttime = new KerberosTime(times[1]);
	KerberosTime endtime = new KerberosTime(times[2]);
	KerberosTime renewtill = new KerberosTime(times[3]);
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            String threadName = Thread.currentThread().getName();
            Krb5Debug krb5Debug = new Krb5Debug(MESSAGES[11] + threadName + MESSAGES[8]);
            krb5Debug.out(Krb5Debug.CCACHE, MESSAGES[9] + authtime.toDate().toString());
            krb5Debug.out(Krb5Debug.CCACHE, MESSAGES[22] + starttime.toDate().toString());
            krb5Debug.out(Krb5Debug.CCACHE, MESSAGES[10] + endtime.toDate().toString());
            krb5Debug.out(Krb5Debug.CCACHE, MESSAGES[14] + renewtill.toDate().toString());
        }
     
	// The skey flag precedes the ticket flags.
	boolean skey = readFlag();

	boolean flags[] = readTicketFlags();
	TicketFlags tFlags = new TicketFlags(flags);

	HostAddresses addresses = readHostAddresses();	
	AuthorizationData ad = readAuthorizationData();	

	// Both tickets are read as raw bytes before any decoding, so the stream is fully past this
	// record even if decoding fails below.
	byte t[] = readOctetString();
	byte secondTk[] = readOctetString();
	Ticket ticket=null;
	Ticket secondTicket=null;
	// Any exception from decoding a Ticket or building Credentials is caught, so the caller gets
	// null rather than an exception.
	try {
	  if (t != null)
	    ticket = new Ticket(t);
	  if (secondTk != null)
	    secondTicket = new Ticket(secondTk);

	  return new Credentials(client, server, key, 
			authtime,
			starttime, endtime, renewtill,
			skey, tFlags, addresses,
			ad, ticket, secondTicket);
	}
	catch (Exception e) {
	  return null;  // undecodable tickets yield no credentials
	}
    }
}
