package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * Checks a decrypted KDC reply against its request.
 */
abstract class KrbKdcRep {

	private static final int KRB_AP_ERR_MODIFIED = 41;

	/**
	 * Checks that the reply answers the request: the nonce, the client, and the server
	 * of the ticket and of the encrypted part; any difference gives KrbApErrException 41.
	 */
	static void check(KDCReq req, KDCRep rep) throws KrbException {
		PrincipalName client = req.getRequestBody().getClient();
		PrincipalName server = req.getRequestBody().getServer();
		if (rep.encKDCRepPart.nonce != req.getRequestBody().getNonce()
			|| (client != null && !client.match(rep.cname))
			|| !rep.encKDCRepPart.sname.match(rep.ticket.getServer())
			|| (server != null && !server.match(rep.encKDCRepPart.sname))) {
			throw new KrbApErrException(KRB_AP_ERR_MODIFIED);
		}
	}
}
