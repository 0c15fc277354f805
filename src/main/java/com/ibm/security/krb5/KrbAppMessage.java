package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.SeqNumber;

/**
 * Checks the fields that application messages (KRB-SAFE) share.
 */
abstract class KrbAppMessage {

	private static final int KRB_AP_ERR_SKEW = 37;

	private static final int KRB_AP_ERR_BADADDR = 38;

	private static final int KRB_AP_ERR_BADORDER = 42;

	private static final int DEFAULT_CLOCK_SKEW = 300;

	/**
	 * Checks a received message: the sender's address and the receiver's, where given; when
	 * required, the timestamp within the clock skew of [libdefaults] clockskew (seconds, 300 by
	 * default) and the sequence number, which then steps on.
	 */
	void verifyMessageFields(KerberosTime packetTimestamp, Integer packetUsec, Integer packetSeqNumber,
		HostAddress packetSAddress, HostAddress packetRAddress, SeqNumber seqNumber, HostAddress sAddress,
		HostAddress rAddress, boolean timestampRequired, boolean seqRequired, PrincipalName packetPrincipal,
		Realm packetRealm) throws KrbApErrException {
		if ((sAddress != null && !sAddress.equals(packetSAddress))
			|| (rAddress != null && packetRAddress != null && !rAddress.equals(packetRAddress))) {
			throw new KrbApErrException(KRB_AP_ERR_BADADDR);
		}
		if (timestampRequired) {
			if (packetTimestamp == null
				|| Math.abs(packetTimestamp.getTime() - System.currentTimeMillis()) > clockSkew() * 1000L) {
				throw new KrbApErrException(KRB_AP_ERR_SKEW);
			}
		}
		if (seqRequired) {
			if (packetSeqNumber == null || seqNumber == null || packetSeqNumber != seqNumber.current()) {
				throw new KrbApErrException(KRB_AP_ERR_BADORDER);
			}
			seqNumber.step();
		}
	}

	private static int clockSkew() {
		try {
			String skew = Config.getInstance().getDefault("clockskew", "libdefaults");
			return skew == null ? DEFAULT_CLOCK_SKEW : Integer.parseInt(skew.trim());
		} catch (KrbException | NumberFormatException e) {
			return DEFAULT_CLOCK_SKEW;
		}
	}
}
