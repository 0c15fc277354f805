/*
 * Sends one request to a single KDC host and port and returns the raw reply, run as a privileged
 * action. run tries the first transport type through sendWithRetries unless skipFirst is set,
 * drops any exception from it, and falls back to the second type. Each attempt in sendWithRetries
 * gets its own NetClient, which is closed before the next attempt starts.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.NetClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

class KdcSendAction implements PrivilegedExceptionAction<byte[]> {
	
	private String host;
	private int port; 
	private boolean skipFirstType; 
	private int timeout; 
	private int retries;
	private byte[] request;

    private static final String [] strings;
	
	public KdcSendAction(String host, int port, boolean skipFirst, int timeout, int retries, byte [] request) {
		this.host = host;
		this.port = port;
		this.skipFirstType = skipFirst;
		this.timeout = timeout;
		this.retries = retries;
		this.request = request;
	}
	
	@Override
	public byte[] run() throws IOException, KrbException {
		byte [] iResponse = null;
		
		// Failures with the first transport are ignored; the second one is tried instead
		if (!skipFirstType) {
			try {
				iResponse = sendWithRetries(strings[0]);
			} catch (Exception ignored) {
			}
		}
		// The second type is used when the first was skipped, threw, or returned null; a null
		// first result happens only if retries is zero or less.
		if (iResponse == null || skipFirstType) {
			iResponse = sendWithRetries(strings[1]);
		}
		return iResponse;
	}
	
	private byte[] sendWithRetries(String type) throws IOException, KrbException {
		byte[] iResponse = null;
		
		// Attempts are numbered from 1. With retries = 3 there are three tries and the third
		// IOException is rethrown, while with retries = 0 the loop never runs and null is
		// returned.
		for (int i = 1; i <= retries; i++) {
        	NetClient iNetClient = NetClient.getInstance(type, host, port, timeout);
            KdcComm.getDebug().out(Krb5Debug.KDC, strings[4] +
                host + " " + 
                type + 
                "" + port + strings[2] + timeout +
                strings[6] + i +
                strings[5] + request.length);
        	try {
            	iNetClient.send(request);
            	iResponse = iNetClient.receive();
            	return iResponse;
        	} catch (IOException ie) {
        		KdcComm.getDebug().out(Krb5Debug.KDC, strings[3] + i);
        		if (i == retries) {
        			throw ie;
        		}
        	} finally {
        		if (iNetClient != null) {
        			iNetClient.close();
        		}
        	}
		}
		
		return iResponse;
	}

	/**
	 * XORs each character with a key that repeats every five positions and interns the result.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 15;
					break;
				case 2:
					key = 1;
					break;
				case 3:
					key = 123;
					break;
				default:
					key = 43;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
   static
   {
       // Builds the seven message and type strings once; run and the debug output read them by
       // index.
       strings = new String[] {
           decode(""),
           decode(""),
           decode(""),
           decode(""),
           decode(""),
           decode(""),
           decode("")
       };
   }
}
