package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/*
 * This class encapsulates a Kerberos TGS-REP received from the KDC
 * and the credentials obtained from it.
 */
public class KrbTgsRep extends KrbKdcRep {

    private TGSRep tgsRep;
    private Credentials credentials;
    private Ticket ticket;
    
    /**
     * Constructs a KrbTgsRep object from the given byte array.
     * @param raw  the byte array received from the server.
     * @param req  the KrbTgsReq that generated this response.
     * @throws KrbException if the response is for an error that can
     * be understood, or other errors happen.
     */
    KrbTgsRep(byte[] raw, KrbTgsReq req) throws KrbException, IOException {
	DerValue der = new DerValue(raw);
	TGSReq tgsReq = req.getTgsReq();
	TGSRep rep;

	try { 
	    rep = new TGSRep(der);
	} catch (Asn1Exception e) {
	    KRBError err = new KRBError(der);
            String errStr = "";
            if (err.eText != null && err.eText.length() > 0) {
                if (err.eText.charAt(err.eText.length() - 1) == 0)
                    errStr = err.eText.substring(0, err.eText.length() - 1);
                else errStr = err.eText;
            }
	    String suffix = getErrorSuffix(err.errorCode, req);
	    StringBuffer strbuf = new StringBuffer(errStr);
	    if (suffix != null) strbuf.append(suffix);
	    if ("".equals(strbuf.toString()))
		throw new KrbException(err.errorCode);
	    throw new KrbException(err.errorCode, strbuf.toString(), true);
	}
	// Key usage 9 when a subkey was used, 8 otherwise
	byte[] decrypted = rep.encPart.decrypt(req.tgsReqKey,
		(req.usedSubkey() ? Des3EType.KD_TGS_REP_ENCPART_SUBKEY : Des3EType.KD_TGS_REP_ENCPART_SESSKEY));
	byte[] enc_TGS_repPart = rep.encPart.reset(decrypted, true);
	DerValue dv = new DerValue(enc_TGS_repPart);
	EncTGSRepPart enc_rep_part = new EncTGSRepPart(dv);
	rep.ticket.getServer().setRealm(rep.ticket.getRealm());
	rep.encKDCRepPart = enc_rep_part;
	check(tgsReq, rep);
	credentials = new Credentials(
	    rep.ticket, 
	    tgsReq.getRequestBody().getClient(),
	    rep.ticket.getServer(),
	    enc_rep_part.key,
	    enc_rep_part.flags, 
	    enc_rep_part.authtime,
	    enc_rep_part.starttime,
	    enc_rep_part.endtime, 
	    enc_rep_part.renewTill,
	    enc_rep_part.caddr);
	tgsRep = rep;
	ticket = req.getTicket();
    }

    /**
     * Returns the Credentials instance for the response.
     * @returns the Credentials instance
     */
    public Credentials getCreds() {
	return credentials;
    }
    
    /**
     * Returns the credentials cache entry for the response.
     * @returns the credentials cache entry
     */
    com.ibm.security.krb5.internal.ccache.Credentials toCredentialCache() {
	return new com.ibm.security.krb5.internal.ccache.Credentials(tgsRep, ticket);
    }

    /**
     * Retrieves suffix of error string for KDC errors.
     * @param errCode the error code.
     * @param req the tgs-req message been sent.
     * @return the error string.
     */
    private String getErrorSuffix(int errCode, KrbTgsReq req) {
	String suffix = null;
	if (errCode == 6) {
	    // client principal unknown
	    suffix = new StringBuffer(":").
		append(req.getPrincName()).toString(); 
	} else if (errCode == 7) { 
	    // server principal unknown
	    suffix = new StringBuffer(":").
		append(req.getServName()).toString(); 
	}
	return suffix;
    }
}
