/*
 * Builds and sends a Kerberos AS request for one client, which authenticates either with a
 * password or with a keytab, and then exposes the resulting credentials and keys. A small state
 * machine orders the calls. The constructors leave the builder in INIT, where options, target and
 * addresses may be set. action() moves it to REQ_OK, sends the request with at most one retry,
 * then decrypts the reply and merges its pre-authentication data. Keys and credentials can be read
 * only in REQ_OK, and destroy() makes every later checked call fail.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.EncryptionKeyTypes;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

public class KrbAsReqBuilder {

		private KDCOptions options;
		private PrincipalName clientName;
		private PrincipalName target;
		private KerberosTime startTime;
		private KerberosTime endTime;
		private KerberosTime renewTill;
		private HostAddresses addresses;
		/**
		 * The password constructor sets keyTab to null and the keytab constructor sets password to
		 * null; the other methods choose their path by testing which of the two is null.
		 */
		private final char[] password;
		private final KeyTab keyTab;
		/**
		 * Pre-authentication data taken from a KDC error on retry and from the reply; getKeys
		 * reads salts and params from it.
		 */
		private PAData[] paData;
		int[] encryptionTypes;
		private KrbAsReq asReq;
		private KrbAsRep asRep;
		private static Krb5Debug debug;
		private RequestState state;
		private static final String[] strings;

		// Decodes the string table used by this class.
		static {
			String[] table = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
			for (int i = 0; i < table.length; i++) {
				table[i] = decode(table[i]);
			}
			strings = table;
			debug = new Krb5Debug(strings[15] + Thread.currentThread().getName() + strings[16]);
		}

		/**
		 * XORs each character with a key that cycles through five values by position, so applying
		 * it twice restores the input; each result is interned.
		 */
		private static String decode(String s) {
			char[] cs = s.toCharArray();
			int i = 0;
			while (i < cs.length) {
				int key;
				switch (i % 5) {
					case 0:
						key = 5;
						break;
					case 1:
						key = 83;
						break;
					case 2:
						key = 99;
						break;
					case 3:
						key = 39;
						break;
					default:
						key = 72;
						break;
				}
				cs[i] = (char) (cs[i] ^ key);
				i++;
			}
			return new String(cs).intern();
		}

	/**
		 * Sets the client principal, filling in the default realm if none is given.
		 *
		 * @param client The principal name of the client
		 * @exception KrbException - Kerberos protocol exception
		 */
		private void initClient(PrincipalName client)
			throws KrbException 
			{
				try {
				if (client.getRealm() == null) 
					{
			    	client.setRealm(Config.getInstance().getDefaultRealm());
					}
				} catch (KrbException krbExc) {
					throw krbExc;
				}
				clientName = client;
				// Every constructor passes through here, so a new builder always starts in INIT.
				state = RequestState.INIT;
			}

		public KrbAsReqBuilder(PrincipalName client, KeyTab ktab) throws KrbException{
			initClient(client);
			this.keyTab = ktab;
			password = null;
		}

		public KrbAsReqBuilder(PrincipalName client, char[] password) throws KrbException{
			initClient(client);
			// Cloned so the caller can clear its own array without affecting this builder.
			this.password = password.clone();
			keyTab = null;
		}

		/**
		 * Derives one key per configured type from the password. The first pass uses whatever salt
		 * the collected PA data gives for each type and remembers the last such salt. The second
		 * pass fills the remaining types with that salt, or with the client's default salt if none
		 * was found. For types A, B and C with a salt only for B, the keys for A and C reuse B's
		 * salt. Keytab builders get IllegalStateException.
		 */
		public EncryptionKey[] getKeys()  throws KrbException  {
			checkState(RequestState.REQ_OK, strings[5]); 
			if(password != null) {
				int[] ktypes = EncryptionKeyTypes.getTypes(strings[4]);
				EncryptionKey[] keys = new EncryptionKey[ktypes.length];
				String salt = null;
				for (int i = 0; i < ktypes.length; i++) {
					PAData.SaltAndParams snp = PAData.getSaltAndParams(ktypes[i], paData);
					if (snp.salt != null) { 
						salt = snp.salt;
						keys[i] = EncryptionKey.acquireSecretKey(password,snp.salt,ktypes[i],snp.params);
					}
				}
				if (salt == null) salt = clientName.getSalt();
				for (int i = 0; i < ktypes.length; i++) {
					if (keys[i] == null) { 
						PAData.SaltAndParams snp = PAData.getSaltAndParams(ktypes[i], paData);
						keys[i] = EncryptionKey.acquireSecretKey(password,salt,ktypes[i],snp.params);
					}
				}
				return keys;
			} else{
				throw new IllegalStateException(strings[6]);
			}
		}

		public void setOptions(KDCOptions opt) {
			checkState(RequestState.INIT, strings[13]);
			options = opt;
		}

		public void setTarget(PrincipalName serverName) {
			checkState(RequestState.INIT, strings[14]);
			target = serverName;
		}

		public void setAddresses(HostAddresses addresses) {
			checkState(RequestState.INIT, strings[7]);
			this.addresses = addresses;
		}

		/**
		 * key is null on the first attempt and is set only on a retry. For a keytab, the keys are
		 * read only to choose the request's types and are destroyed at once.
		 */
		private KrbAsReq buildRequest(EncryptionKey key) throws KrbException, IOException {
			int[] eTypes;
			if (password != null) {
				eTypes = EncryptionKeyTypes.getTypes(strings[11]);
			} else {
				// Keytab
				EncryptionKey keys[] = Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
				eTypes = EncryptionKeyTypes.getTypes(strings[12], keys);
				for (EncryptionKey ek : keys) {
					ek.destroy();
				}
			}
			return new KrbAsReq(key,options,clientName,target,startTime,endTime,renewTill,eTypes,addresses);
		}

		private KrbAsReqBuilder processResponse() throws KrbException, Asn1Exception, IOException {
			try {
				if (keyTab != null) {
					asRep.decryptUsingKeyTab(keyTab,asReq,clientName);
				} else {
					asRep.decryptUsingPassword(password,asReq,clientName);
				}
			} catch (KrbException ke) {
				throw ke;
			}
			if (this.asRep.getPAData() == null) {
				return this;
			}
			// Reply entries are appended after the existing ones: 2 held plus 3 received gives 5,
			// with the reply's entries at indices 2 to 4.
			if(paData != null && paData.length != 0){
				int length = this.asRep.getPAData().length;

				if(length > 0){
					int d = paData.length;
					paData = Arrays.copyOf(paData, paData.length + length);
					System.arraycopy(this.asRep.getPAData(), 0, paData, d, length);
				}
			} else {
				paData = this.asRep.getPAData();
			}
			return this;
		}

		private KrbAsReqBuilder sendRequest() throws KrbException, IOException {
			boolean haveRetried = false;
			KdcComm kdc = new KdcComm(clientName.getRealmAsString());
			EncryptionKey ekey = null;
			// Loops until a reply is parsed. Any failure other than a first code 24 or 25 is
			// rethrown.
			while(true){
				try {
					asReq = buildRequest(ekey);
					byte[] reqBuf = asReq.encodeRequest();
					byte[] responseBuffer = kdc.send(reqBuf);
					asRep = new KrbAsRep(responseBuffer);
					break;

				} catch (KrbException ke) {
						// Retry once with the key matching the KDC's error
						if (!haveRetried && 
							(ke.returnCode() == 24 ||
							ke.returnCode() == 25)){
							debug.out(Krb5Debug.AS,strings[3]);
							haveRetried = true;
							KRBError err = ke.getError();
							if (password == null) {
								EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
								// Picks the keytab key of the type the error names and clones it,
								// because the originals are destroyed next. If none matches, the
								// retry is sent with a null key.
								ekey = EncryptionKey.findKey(err.getEType(), keys);
								if (ekey != null) ekey = (EncryptionKey)ekey.clone();
								for (EncryptionKey k: keys) k.destroy();
							} else {
								PAData.SaltAndParams snp = PAData.getSaltAndParams(err.getEType(),err.getPA());
								// When the error's type is 0, the first type from the configured
								// list is used instead, without params.
								if (err.getEType() == 0) {
									char[] pass = password;
									String salt = (snp.salt == null)?clientName.getSalt():snp.salt;
									ekey = EncryptionKey.acquireSecretKey(pass,salt, EncryptionKeyTypes.getTypes(strings[2])[0], null);
								} else {
									char[] pass = password;
									String salt = (snp.salt == null)?clientName.getSalt():snp.salt;
									ekey = EncryptionKey.acquireSecretKey(pass,salt,err.getEType(),snp.params);
								} 
							}
							// Keeps the error's PA data so that getKeys later derives keys with
							// the same salts.
							paData = err.getPA();
							continue;
				} else {
					throw ke;
				}
			}
		}
		return this;
	}

	public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException
	{
		checkState(RequestState.INIT, strings[8]);
		// REQ_OK is set before sending, so after a failed send the builder is no longer in INIT
		// and action cannot be called again.
		state = RequestState.REQ_OK;
		return sendRequest().processResponse();
	}

	public Credentials getCreds() throws Exception 
	{
		checkState(RequestState.REQ_OK, strings[9]);
		return asRep.getCreds();
	}

	public com.ibm.security.krb5.internal.ccache.Credentials getCCreds()
	{
		checkState(RequestState.REQ_OK, strings[10]);
		return asRep.getCCreds();
	}

	public void destroy()
	{
		// Every later state check fails, because no method moves the builder out of DESTROYED.
		state = RequestState.DESTROYED;
	}

	private void checkState(RequestState wanted, String msg)
	{
		// Throws unless the builder is exactly in the wanted state; the message includes that
		// state.
		if (this.state != wanted) throw(new IllegalStateException(msg + strings[1] +
																wanted + strings[0])); 
	}
}
