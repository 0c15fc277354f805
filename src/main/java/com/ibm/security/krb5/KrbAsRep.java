/*
 * Turns the raw KDC answer to an AS-REQ into client credentials. The constructor parses the bytes
 * as an AS-REP, or throws the KRB-ERROR they hold instead. Next a caller must call
 * decryptUsingKeyTab or decryptUsingPassword, and until then getCreds returns null. Each path
 * finds or derives the client key, opens the encrypted part, checks it against the request and
 * only then builds the Credentials.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * The answer of the KDC to an AS-REQ: an AS-REP, decrypted with the client's key, or a
 * KRB-ERROR, thrown as a KrbException that carries it.
 */
class KrbAsRep extends KrbKdcRep {

	private static final int KRB_AP_ERR_NOKEY = 45;

	private static final int KEY_USAGE_AS_REP_ENCPART = 3;

	private final ASRep rep;

	private Credentials creds;

	KrbAsRep(byte[] reply) throws KrbException, IOException {
		DerValue encoding = new DerValue(reply);
		try {
			// An Asn1Exception means the bytes are not an AS-REP, so the same DER value is parsed
			// again as a KRB-ERROR, and its error code goes into the thrown KrbException.
			rep = new ASRep(encoding);
		} catch (Asn1Exception e) {
			KRBError error = new KRBError(encoding);
			throw new KrbException(error.errorCode, error);
		}
	}

	PAData[] getPAData() {
		return rep.pAData;
	}

	void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq asReq, PrincipalName cname) throws KrbException, IOException {
		EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, cname);
		// Takes the first keytab key whose type equals the reply's encryption type. If there is
		// none, error 45 is thrown before any decryption is tried.
		EncryptionKey key = EncryptionKey.findKey(rep.encPart.getEType(), keys);
		if (key == null) {
			throw new KrbException(KRB_AP_ERR_NOKEY);
		}
		decrypt(key, asReq);
		for (EncryptionKey k : keys) {
			k.destroy();
		}
	}

	/**
	 * Decrypts with the key of the password, salted as the reply's PA-DATA says, else with
	 * the client's default salt.
	 */
	void decryptUsingPassword(char[] password, KrbAsReq asReq, PrincipalName cname) throws KrbException, IOException {
		int eType = rep.encPart.getEType();
		PAData.SaltAndParams snp = PAData.getSaltAndParams(eType, rep.pAData);
		String salt = snp.salt == null ? cname.getSalt() : snp.salt;
		decrypt(EncryptionKey.acquireSecretKey(password, salt, eType, snp.params), asReq);
	}

	private void decrypt(EncryptionKey key, KrbAsReq asReq) throws KrbException, IOException {
		byte[] plain = rep.encPart.decrypt(key, KEY_USAGE_AS_REP_ENCPART);
		// reset keeps only the leading DER value of the plaintext, dropping the padding after it,
		// before parsing the encrypted AS-REP part.
		EncKDCRepPart part = new EncASRepPart(new DerValue(rep.encPart.reset(plain, true)));
		rep.encKDCRepPart = part;
		// The check runs before creds is set, so a reply with a wrong nonce or wrong names throws
		// error 41 and leaves creds null.
		check(asReq.getAsReq(), rep);
		creds = new Credentials(rep.ticket, rep.cname, rep.ticket.getServer(), part.key, part.flags,
			part.authtime, part.starttime, part.endtime, part.renewTill, part.caddr);
	}

	Credentials getCreds() {
		return creds;
	}

	com.ibm.security.krb5.internal.ccache.Credentials getCCreds() {
		return new com.ibm.security.krb5.internal.ccache.Credentials(rep, null);
	}
}
