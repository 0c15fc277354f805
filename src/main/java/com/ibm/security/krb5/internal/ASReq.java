package com.ibm.security.krb5.internal;

/**
 * An AS-REQ (RFC 4120 5.4.1): [APPLICATION 10] KDC-REQ.
 */
public class ASReq extends KDCReq {

	public ASReq(PAData[] pAData, KDCReqBody reqBody) {
		super(pAData, reqBody, Krb5.KRB_AS_REQ);
	}
}
