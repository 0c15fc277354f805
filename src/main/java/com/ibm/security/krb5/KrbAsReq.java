/*
 * Builds a Kerberos initial authentication request by validating and defaulting the caller's
 * options, names, times and addresses, then wrapping a KDCReqBody and optional pre-authentication
 * data into an ASReq. The constructor stores the result in asReq, which encodeRequest serialises
 * and getAsReq returns. Debug and error texts are read by index from messages, which the static
 * initialiser fills.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq
{

	public KrbAsReq(EncryptionKey key,
			KDCOptions options, PrincipalName clientName,
			PrincipalName serverName,
			KerberosTime from, KerberosTime till,
			KerberosTime renewTill, int[] eTypes,
			HostAddresses addresses) throws KrbException, IOException
	{
		Krb5Debug dbg = new Krb5Debug(messages[11] + Thread.currentThread().getName() + messages[1]);
		PAData[] paData = null;
		HostAddresses hostAddresses = addresses;
		try
		{
			if (options == null)
				options = new KDCOptions();
			
			// These options are not allowed in an initial AS request
			if (options.get(2) 
					|| options.get(4)
					|| options.get(28)
					|| options.get(30)
					|| options.get(31))
			{
				// Each forbidden bit that is set adds its own text, so one debug line names all
				// offending bits before KRB_AP_ERR_REQ_OPTIONS is thrown.
				dbg.out(Krb5Debug.AS, messages[10] + 
						(options.get(2) ? messages[8] : "") + 
						(options.get(4) ? messages[3] : "") + 
						(options.get(28) ? messages[6] : "") + 
						(options.get(30) ? messages[4] : "") + 
						(options.get(31) ? messages[2] : ""));
				throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
			}

			// A start time is kept only when option bit 6 is set, and a renew-until time only when
			// bit 8 is set; otherwise the caller's value is dropped.
			if (!options.get(6))
				from = null;

			if (!options.get(8))
				renewTill = null;

			// With a key, the encoded timestamp is encrypted under the AS-REQ timestamp key usage
			// and sent as the only PAData entry, of type 2; without a key, paData stays null.
			if (key != null)
			{
				dbg.out(Krb5Debug.AS, messages[9]);
				PAEncTSEnc timestamp = new PAEncTSEnc();
				byte[] plaintext = timestamp.asn1Encode();
				EncryptedData encryptedData = new EncryptedData(key, plaintext, Des3EType.KD_AS_REQ_PA_ENC_TS);
				
				paData = new PAData[1];
				paData[0] = new PAData(2, encryptedData.asn1Encode());
			}
			// The client realm is required because it becomes the request realm and feeds the
			// default server name.
			if (clientName.getRealm() == null)
				throw new RealmException(Krb5.REALM_NULL, messages[0]);
			
			dbg.out(Krb5Debug.AS, messages[5]);
			// Local addresses are looked up only when the caller gave none and the configuration
			// enables addresses.
			if ((addresses == null)
					&& (Config.getInstance().useAddresses()))
				hostAddresses = HostAddresses.getLocalAddresses();
			
			// With no server name, the name is built from messages[7] followed by the client
			// realm, using name type 2.
			if (serverName == null)
				serverName = new PrincipalName(messages[7] + clientName.getRealmAsString(), 2);
			
			if (till == null)
				till = new KerberosTime(0L);
			
			KDCReqBody body = new KDCReqBody(options, clientName, 
					clientName.getRealm(), serverName, 
					from, till, renewTill, 
					Nonce.value(), eTypes, hostAddresses, null, null);
			// asReq is assigned only here, so any instance whose constructor returned normally has
			// it set.
			asReq = new ASReq(paData, body);
		}
		catch (KrbException e)
		{
			// KrbException is rethrown unchanged, and IOException propagates without passing
			// through this handler.
			throw e;
		}
	}

	byte[] encodeRequest() throws IOException, Asn1Exception
	{
		return this.asReq.asn1Encode();
	}
	
	private ASReq asReq;
	
	private static final String[] messages;
	
	// Decodes the obfuscated message strings
	static {
		// Each pass XORs every character of s with a key that repeats every five positions,
		// interns the result and stores it in strs[i]. The state switch then advances i, so slots
		// 0 to 11 are filled in order, and state 10 ends the loop.
		final String[] strs = new String[12];
		int i = 0;
		String s = "";
		int state = -1;
		decode:
		while(true) {
			final char[] cs = s.toCharArray();
			for(int j = 0; j < cs.length; j++) {
				int c;
				switch(j % 5) {
					case 0 : {
						c = 45;
						break;
					}
					case 1 : {
						c = 38;
						break;
					}
					case 2 : {
						c = 122;
						break;
					}
					case 3 : {
						c = 27;
						break;
					}
					default : {
						c = 38;
						break;
					}
				}
				cs[j] = (char)(cs[j] ^ c);
			}
			final String internedString = new String(cs).intern();
			switch(state) {
				default : {
					strs[i] = internedString;
					i = 1;
					s = "";
					state = 0;
					break;
				}
				case 0 : {
					strs[i] = internedString;
					i = 2;
					s = "";
					state = 1;
					break;
				}
				case 1 : {
					strs[i] = internedString;
					i = 3;
					s = "";
					state = 2;
					break;
				}
				case 2 : {
					strs[i] = internedString;
					i = 4;
					s = "";
					state = 3;
					break;
				}
				case 3 : {
					strs[i] = internedString;
					i = 5;
					s = "";
					state = 4;
					break;
				}
				case 4 : {
					strs[i] = internedString;
					i = 6;
					s = "";
					state = 5;
					break;
				}
				case 5 : {
					strs[i] = internedString;
					i = 7;
					s = "";
					state = 6;
					break;
				}
				case 6 : {
					strs[i] = internedString;
					i = 8;
					s = "";
					state = 7;
					break;
				}
				case 7 : {
					strs[i] = internedString;
					i = 9;
					s = "";
					state = 8;
					break;
				}
				case 8 : {
					strs[i] = internedString;
					i = 10;
					s = "";
					state = 9;
					break;
				}
				case 9 : {
					strs[i] = internedString;
					i = 11;
					s = "";
					state = 10;
					break;
				}
				case 10 : {
					strs[i] = internedString;
					break decode;
				}
			}
		}
		messages = strs;
	}
	
	ASReq getAsReq() {
		return this.asReq;
	}
}
