package com.ibm.security.krb5;

/**
 * The states of a KrbAsReqBuilder: set up, answered, destroyed.
 */
enum RequestState {
	INIT,
	REQ_OK,
	DESTROYED
}
