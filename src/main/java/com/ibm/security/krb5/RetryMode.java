package com.ibm.security.krb5;

/**
 * The order in which the KDCs of a realm are tried: TRY_LAST puts the ones that failed
 * recently last, IN_ORDER keeps the configured order.
 */
enum RetryMode {
	TRY_LAST,
	IN_ORDER
}
