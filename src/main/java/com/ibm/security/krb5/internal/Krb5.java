/*
 * Gathers the protocol version, message type numbers, name and pre-authentication type numbers,
 * and error codes used across the package. It also maps an error code to a message key string.
 * There is only a private constructor, so just the static members are used.
 */
package com.ibm.security.krb5.internal;

/**
 * Kerberos protocol constants and the message keys of the error codes.
 */
public class Krb5 {

	public static final int PVNO = 5;

	public static final int KRB_AS_REQ = 10;
	public static final int KRB_AS_REP = 11;
	public static final int KRB_TGS_REQ = 12;
	public static final int KRB_TGS_REP = 13;
	public static final int KRB_AP_REQ = 14;
	public static final int KRB_AP_REP = 15;
	/**
	 * Each message type number is also the application tag number of its message; for example, 22
	 * is the tag number KRBCred checks for.
	 */
	public static final int KRB_CRED = 22;
	public static final int KRB_SAFE = 20;
	public static final int KRB_ERROR = 30;

	public static final int NT_PRINCIPAL = 1;

	public static final int PA_TGS_REQ = 1;
	public static final int PA_PW_SALT = 3;
	public static final int PA_ETYPE_INFO = 11;
	public static final int PA_ETYPE_INFO2 = 19;

	/** Library codes beside the protocol's: options an AS request may not carry, a missing realm, bad DER. */
	public static final int KRB_AP_ERR_REQ_OPTIONS = 101;
	public static final int REALM_NULL = 601;
	/**
	 * REALM_NULL and ASN1_BAD_ID, like KRB_AP_ERR_REQ_OPTIONS, lie above the array's range, so
	 * getErrorMessageKey names them in its switch.
	 */
	public static final int ASN1_BAD_ID = 906;

	/** RFC 4120 7.5.9, indexed by code; null where no code is defined. */
	private static final String[] errorKeys = {
		"KDC_ERR_NONE", "KDC_ERR_NAME_EXP", "KDC_ERR_SERVICE_EXP", "KDC_ERR_BAD_PVNO",
		"KDC_ERR_C_OLD_MAST_KVNO", "KDC_ERR_S_OLD_MAST_KVNO", "KDC_ERR_C_PRINCIPAL_UNKNOWN",
		"KDC_ERR_S_PRINCIPAL_UNKNOWN", "KDC_ERR_PRINCIPAL_NOT_UNIQUE", "KDC_ERR_NULL_KEY",
		"KDC_ERR_CANNOT_POSTDATE", "KDC_ERR_NEVER_VALID", "KDC_ERR_POLICY", "KDC_ERR_BADOPTION",
		"KDC_ERR_ETYPE_NOSUPP", "KDC_ERR_SUMTYPE_NOSUPP", "KDC_ERR_PADATA_TYPE_NOSUPP",
		"KDC_ERR_TRTYPE_NOSUPP", "KDC_ERR_CLIENT_REVOKED", "KDC_ERR_SERVICE_REVOKED",
		"KDC_ERR_TGT_REVOKED", "KDC_ERR_CLIENT_NOTYET", "KDC_ERR_SERVICE_NOTYET",
		"KDC_ERR_KEY_EXPIRED", "KDC_ERR_PREAUTH_FAILED", "KDC_ERR_PREAUTH_REQUIRED",
		"KDC_ERR_SERVER_NOMATCH", "KDC_ERR_MUST_USE_USER2USER", "KDC_ERR_PATH_NOT_ACCEPTED",
		"KDC_ERR_SVC_UNAVAILABLE", null, "KRB_AP_ERR_BAD_INTEGRITY", "KRB_AP_ERR_TKT_EXPIRED",
		"KRB_AP_ERR_TKT_NYV", "KRB_AP_ERR_REPEAT", "KRB_AP_ERR_NOT_US", "KRB_AP_ERR_BADMATCH",
		"KRB_AP_ERR_SKEW", "KRB_AP_ERR_BADADDR", "KRB_AP_ERR_BADVERSION", "KRB_AP_ERR_MSG_TYPE",
		"KRB_AP_ERR_MODIFIED", "KRB_AP_ERR_BADORDER", null, "KRB_AP_ERR_BADKEYVER",
		"KRB_AP_ERR_NOKEY", "KRB_AP_ERR_MUT_FAIL", "KRB_AP_ERR_BADDIRECTION", "KRB_AP_ERR_METHOD",
		"KRB_AP_ERR_BADSEQ", "KRB_AP_ERR_INAPP_CKSUM", "KRB_AP_PATH_NOT_ACCEPTED",
		"KRB_ERR_RESPONSE_TOO_BIG", null, null, null, null, null, null, null, "KRB_ERR_GENERIC",
		"KRB_ERR_FIELD_TOOLONG", "KDC_ERROR_CLIENT_NOT_TRUSTED", "KDC_ERROR_KDC_NOT_TRUSTED",
		"KDC_ERROR_INVALID_SIG", "KDC_ERR_KEY_TOO_WEAK", "KDC_ERR_CERTIFICATE_MISMATCH",
		"KRB_AP_ERR_NO_TGT", "KDC_ERR_WRONG_REALM", "KRB_AP_ERR_USER_TO_USER_REQUIRED"
	};

	private Krb5() {
	}

	/**
	 * Returns the message key of an error code, or null for an unknown code.
	 */
	public static String getErrorMessageKey(int code) {
		// Codes 0 to 69 come straight from the array; for example, 25 gives
		// KDC_ERR_PREAUTH_REQUIRED, while 30, 43 and 53 to 59 give null.
		if (code >= 0 && code < errorKeys.length) {
			return errorKeys[code];
		}
		// Only codes outside the array reach this switch: 101, 601 and 906 get their own names,
		// and any other code, including a negative one, gives null.
		switch (code) {
		case KRB_AP_ERR_REQ_OPTIONS:
			return "KRB_AP_ERR_REQ_OPTIONS";
		case REALM_NULL:
			return "REALM_NULL";
		case ASN1_BAD_ID:
			return "ASN1_BAD_ID";
		default:
			return null;
		}
	}
}
