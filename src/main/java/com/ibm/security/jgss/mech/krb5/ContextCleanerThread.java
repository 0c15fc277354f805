/*
 * Runs as a background thread. After each sleep of one interval, it walks every context id
 * recorded by touch and clears the cached entries of contexts whose last recorded time is at least
 * half an interval old. Callers report activity through touch, which stores a millisecond time per
 * id in the shared timestamps table. The sweep looks each id up in Krb5Context's context map and
 * locks that context while clearing it, so clearing does not interleave with other code that
 * synchronizes on the same context.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

class ContextCleanerThread extends Thread {
	/**
	 * Sweep period in milliseconds; half of it is the idle age at which a context's cache is
	 * cleared.
	 */
	long interval;
	/**
	 * Maps each context id to the Long millisecond time last passed to touch.
	 */
	Hashtable timestamps;
	
	boolean running;
	
	private static final String[] strings;
	static {
		// XOR-decodes the message table
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];

		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();

			for (int i = 0; i < chars.length; i++) {
				// Each character is XORed with a key that cycles through five values by position,
				// so indexes 0, 5 and 10 share one key.
				chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 88 : i % 5 == 1 ? 127 : i % 5 == 2 ? 46 : i % 5 == 3 ? 7 : 127));
			}

			decoded[n] = new String(chars).intern();
		}

		strings = decoded;
	}
	
	ContextCleanerThread(int interval) {
		// The argument is in seconds, so 30 gives a 30000 ms sweep period and a 15000 ms idle
		// threshold.
		this.interval = interval * 1000;
		this.timestamps = new Hashtable();
		
	}
	
	/**
	 * Replaces any earlier time for the same id, so only the latest activity counts; cTime must
	 * use the same clock as System.currentTimeMillis because the sweep subtracts it from that.
	 */
	public synchronized void touch(String id, long cTime) {
		timestamps.put(id, new Long(cTime));
	}
	
	@Override
	public void run() {
		// The loop has no exit condition, so the thread keeps sweeping for as long as it runs.
		while(true) {
			try {
				Thread.sleep(interval);
			} catch(InterruptedException ex) {
				// an interrupt only cuts the wait short
			}
			
			Krb5Context.getDebug().out(Debug.OPTS_CAT_CONTEXT, strings[1]);
			
			// One time is taken per sweep, so every id is aged against the same instant.
			long cTime = System.currentTimeMillis();
			
			for(Enumeration i = timestamps.keys(); i.hasMoreElements();) {
				String id = (String) i.nextElement();
				
				// The code relies on each recorded id also being present in Krb5Context's context
				// map, because the lookup result is used as a lock.
				Krb5Context ctx = Krb5Context.getContexts().get(id);
				
				synchronized(ctx) {
					long timestamp = ((Long)timestamps.get(id)).longValue();
						
					// With interval 60000, a context touched 30000 ms or more before this sweep is
					// cleared; one touched 29999 ms before survives until the next sweep.
					if((cTime - timestamp) >= (interval / 2)) {
						Krb5Context.getDebug().out(Debug.OPTS_CAT_CONTEXT, strings[0]);
						
						// Each non-null slot is cleared and then nulled, so the array keeps its
						// length but holds no entries afterward.
						for(int x=0; x<Krb5Context.getCachedEntries(ctx).length; x++) {
							if(Krb5Context.getCachedEntries(ctx)[x] != null) {
								Krb5Context.getCachedEntries(ctx)[x].clear();
								Krb5Context.getCachedEntries(ctx)[x] = null;
							}
						}
					}
				}
			}
		}
	}
}
