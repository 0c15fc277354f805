package com.ibm.security.krb5.internal;

/**
 * A TGS-REQ (RFC 4120 5.4.1): [APPLICATION 12] KDC-REQ.
 */
public class TGSReq extends KDCReq {

	public TGSReq(PAData[] pAData, KDCReqBody reqBody) {
		super(pAData, reqBody, Krb5.KRB_TGS_REQ);
	}
}
