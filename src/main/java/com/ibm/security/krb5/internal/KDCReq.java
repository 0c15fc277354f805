/*
 * Builds the DER form of an AS or TGS request. The protocol version, the message type, optional
 * pre-authentication data and the body go into a SEQUENCE, which is wrapped in the application tag
 * numbered by the message type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A KDC request (RFC 4120 5.4.1): pre-authentication data and the request body, sent as an
 * AS-REQ or a TGS-REQ.
 */
public class KDCReq {

	private final PAData[] pAData;

	private final KDCReqBody reqBody;

	private final int msgType;

	protected KDCReq(PAData[] pAData, KDCReqBody reqBody, int msgType) {
		// Null means no pre-authentication field at all, while a non-null empty array still writes
		// an empty SEQUENCE under [3].
		this.pAData = pAData == null ? null : pAData.clone();
		this.reqBody = reqBody;
		this.msgType = msgType;
	}

	public KDCReqBody getRequestBody() {
		return reqBody;
	}

	public byte[] asn1Encode() throws IOException {
		DerOutputStream fields = new DerOutputStream()
			.putTagged(1, new DerOutputStream().putInteger(Krb5.PVNO).toByteArray())
			.putTagged(2, new DerOutputStream().putInteger(msgType).toByteArray());
		if (pAData != null) {
			DerOutputStream pa = new DerOutputStream();
			for (PAData data : pAData) {
				pa.write(data.asn1Encode());
			}
			fields.putTagged(3, pa.wrap((byte) 0x30));
		}
		fields.putTagged(4, reqBody.asn1Encode());
		// For an AS-REQ, msgType 10 gives an [APPLICATION 10] tag around the SEQUENCE.
		return new DerValue(DerValue.createTag((byte) 0x40, true, (byte) msgType), fields.wrap((byte) 0x30))
			.toByteArray();
	}
}
