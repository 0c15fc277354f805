package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;

/**
 * Sends requests to the KDCs of a realm. The KDCs are the realm's kdc = host[:port] lines of
 * the configuration (port 88 by default), else those that KrbServiceLocator finds; they are
 * tried in the order of KdcHostTracker until one answers. The [libdefaults] or realm entries
 * kdc_timeout (milliseconds), max_retries, udp_preference_limit and kdc_retry_mode
 * (try_last or in_order) tune it.
 */
public final class KdcComm {

	private static final int DEFAULT_KDC_PORT = 88;

	private static final int DEFAULT_TIMEOUT = 30 * 1000;

	private static final int DEFAULT_RETRIES = 3;

	private static final int DEFAULT_UDP_LIMIT = 1465;

	private static final int KRB_ERR_GENERIC = 60;

	private static final Krb5Debug debug = new Krb5Debug();

	private final String realm;

	public KdcComm(String realm) throws KrbException {
		this.realm = realm == null ? Config.getInstance().getDefaultRealm() : realm;
	}

	public static Krb5Debug getDebug() {
		return debug;
	}

	public static RetryMode getRetryMode() {
		try {
			String mode = Config.getInstance().getDefault("kdc_retry_mode", "libdefaults");
			return "in_order".equalsIgnoreCase(mode) ? RetryMode.IN_ORDER : RetryMode.TRY_LAST;
		} catch (KrbException e) {
			return RetryMode.TRY_LAST;
		}
	}

	/**
	 * Sends the request to the realm's KDCs in turn and returns the first answer.
	 */
	public byte[] send(byte[] request) throws KrbException, IOException {
		Config config = Config.getInstance();
		String kdcList = config.getDefault("kdc", realm);
		if (kdcList == null) {
			String[] found = KrbServiceLocator.getKerberosService("_kerberos._tcp", realm);
			if (found == null || found.length == 0) {
				throw new KrbException(KRB_ERR_GENERIC, "No KDC is known for the realm " + realm, true);
			}
			kdcList = String.join(" ", found);
		}
		int timeout = setting(config, "kdc_timeout", DEFAULT_TIMEOUT);
		int retries = setting(config, "max_retries", DEFAULT_RETRIES);
		boolean skipFirst = request.length > setting(config, "udp_preference_limit", DEFAULT_UDP_LIMIT);

		Exception failure = null;
		for (String kdc : KdcHostTracker.getOrderedHosts(kdcList)) {
			int colon = kdc.lastIndexOf(':');
			String host = colon > 0 ? kdc.substring(0, colon) : kdc;
			int port = colon > 0 ? Integer.parseInt(kdc.substring(colon + 1)) : DEFAULT_KDC_PORT;
			try {
				byte[] reply = AccessController.doPrivileged(
					new KdcSendAction(host, port, skipFirst, timeout, retries, request));
				if (reply != null) {
					KdcHostTracker.unmarkFailed(kdc);
					return reply;
				}
			} catch (PrivilegedActionException e) {
				failure = e.getException();
			}
			KdcHostTracker.markFailed(kdc);
		}
		if (failure instanceof KrbException) {
			throw (KrbException) failure;
		}
		if (failure instanceof IOException) {
			throw (IOException) failure;
		}
		throw new IOException("No KDC of the realm " + realm + " answered");
	}

	/** Reads a number from the realm's block, else from [libdefaults]. */
	private int setting(Config config, String name, int defaultValue) {
		String value = config.getDefault(name, realm);
		if (value == null) {
			value = config.getDefault(name, "libdefaults");
		}
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim().split(" ")[0]);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
