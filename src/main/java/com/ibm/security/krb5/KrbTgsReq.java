package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.EncryptionKeyTypes;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

/**
 * A TGS-REQ for a service ticket, made with a ticket-granting ticket: its PA-TGS-REQ carries an
 * AP-REQ whose authenticator holds a keyed checksum of the request body.
 */
public class KrbTgsReq {

	private static final int KEY_USAGE_TGS_REQ_AUTH_CKSUM = 6;

	private static final int KEY_USAGE_TGS_REQ_AUTH = 7;

	private final PrincipalName princName;

	private final PrincipalName servName;

	private final TGSReq tgsReq;

	/** The key of the reply: the session key of the ticket-granting ticket. */
	EncryptionKey tgsReqKey;

	/**
	 * @param tgt the ticket-granting ticket
	 * @param service the service; without a realm, the realm of the ticket-granting service
	 */
	public KrbTgsReq(Credentials tgt, PrincipalName service) throws KrbException, IOException {
		princName = tgt.getClient();
		servName = service;
		if (servName.getRealm() == null) {
			servName.setRealm(tgt.getServer().getRealm());
		}
		tgsReqKey = tgt.getSessionKey();
		KDCReqBody body = new KDCReqBody(new KDCOptions(), princName, servName.getRealm(), servName, null,
			new KerberosTime(0L), null, Nonce.value(), EncryptionKeyTypes.getTypes("default_tgs_enctypes"),
			null, null, null);
		KerberosTime now = new KerberosTime(true);
		Checksum cksum = new Checksum(Checksum.SAFECKSUMTYPE_DEFAULT, body.asn1Encode(), tgsReqKey,
			KEY_USAGE_TGS_REQ_AUTH_CKSUM);
		Authenticator authenticator = new Authenticator(princName.getRealm(), princName, cksum,
			now.getMicroSeconds(), now, null, null, null);
		APReq apReq = new APReq(new APOptions(), tgt.getTicket(),
			new EncryptedData(tgsReqKey, authenticator.asn1Encode(), KEY_USAGE_TGS_REQ_AUTH));
		tgsReq = new TGSReq(new PAData[] {new PAData(Krb5.PA_TGS_REQ, apReq.asn1Encode())}, body);
	}

	/**
	 * Sends the request to the KDC of the service's realm and returns its answer.
	 */
	public KrbTgsRep send() throws KrbException, IOException {
		return new KrbTgsRep(new KdcComm(servName.getRealmAsString()).send(tgsReq.asn1Encode()), this);
	}

	TGSReq getTgsReq() {
		return tgsReq;
	}

	boolean usedSubkey() {
		return false;
	}

	/** The additional ticket of a user-to-user request: none. */
	Ticket getTicket() {
		return null;
	}

	PrincipalName getPrincName() {
		return princName;
	}

	PrincipalName getServName() {
		return servName;
	}
}
