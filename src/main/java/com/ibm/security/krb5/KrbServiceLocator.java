package com.ibm.security.krb5;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.NamingManager;

/**
 * Looks up Kerberos service entries through a JNDI directory context.
 * The constructor is declared private to insure it is not instantiated.
 */
public class KrbServiceLocator {
	private static final String strings[];

	private static final String label;
	private static final String realms[];
	private static final String suffix;
	private static final String services[];
	// Randomizer for selection of service from priority group
	private static final java.util.Random random;
	/**
	 * Debug output.
	 */
	private static Krb5Debug debug;

	// Prevent this class to be instantiated
	private KrbServiceLocator() {
	}
	
	/**
	 * Looks up the Kerberos service entries for the given service name.
	 * @param serviceName the service name to look up
	 * @return null if the lookup failed; otherwise, the array of the service entries
	 */
	public static String[] getKerberosService(String serviceName) {
		if (Krb5Debug.on(Krb5Debug.UTIL)) {
			debug.out(Krb5Debug.UTIL, strings[6] + serviceName + "");
		}

		String dn = strings[9] + serviceName;

		String fxKerberosServiceNames[] = null;

		try {
			Context context = NamingManager.getURLContext(strings[8], new Hashtable(0));
			if (!(context instanceof DirContext)) {
				return null;
			}

			Attributes attributes;
			try {
				attributes = AccessController.doPrivileged(new ServiceAttributesLookup(context,
						dn));
			} catch (PrivilegedActionException pex) {
				throw (NamingException)pex.getCause();
			}

			Attribute serviceAttr;
			if ((attributes != null)
					&& ((serviceAttr = attributes.get(strings[7])) != null)) {
				int size = serviceAttr.size();
				String[] names = new String[size];
				int count = 0;

				// Keep the values that can be read as strings
				for (int i = 0; i < size; i++) {
					try {
						names[count] = (String)serviceAttr.get(i);
						count++;
					} catch (Exception ex) {
						continue;
					}
				}

				if (count < size) {
					String[] namesCopy = new String[count];

					System.arraycopy(names, 0, namesCopy, 0, count);

					fxKerberosServiceNames = namesCopy;
				} else {
					fxKerberosServiceNames = names;
				}
			}
		} catch (NamingException e) {
			// Lookup failures leave the result unset
		}

		if ((fxKerberosServiceNames != null) && Krb5Debug.on(Krb5Debug.UTIL)) {
			for (int i = 0; i < fxKerberosServiceNames.length; i++) {
				debug.out(Krb5Debug.UTIL, strings[5] + i + strings[4]
						                                             + fxKerberosServiceNames[i]);
			}
		}
		return fxKerberosServiceNames;
	}

	/**
	 * Get the Kerberos service records for the given service on the given realm.
	 * <p>
	 * The return value is an array of service names ordered by priority, with a weighted random
	 * order within each priority group.
	 * 
	 * @param serviceName the service name to search for
	 * @param realm the realm name
	 * @return an array of service locations entries.
	 */
	public static String[] getKerberosService(String serviceName, String realm) {

		if (Krb5Debug.on(Krb5Debug.UTIL)) {
			debug.out(Krb5Debug.UTIL, strings[11] + serviceName + strings[12] + realm + "");
		}

		String dn = strings[10] + realm + ""
		                                          + serviceName;

		String fxKerberosServiceNames[] = null;

		try {
			Context context = NamingManager.getURLContext(strings[13], new Hashtable(0));
			if (!(context instanceof DirContext)) {
				return null;
			}

			Attributes attributes;
			try {
				attributes = AccessController.doPrivileged(new ServiceAttributesLookupAlt(context,
						dn));
			} catch (PrivilegedActionException pex) {
				throw (NamingException)pex.getCause();
			}

			Attribute serviceAttr;
			if ((attributes != null)
					&& ((serviceAttr = attributes.get(strings[14])) != null)) {
				int size = serviceAttr.size();
				KdcServerEntry[] entries = new KdcServerEntry[size];
				int count = 0;

				// Decode the entries
				for (int i = 0; i < size; i++) {
					try {
						entries[count] = new KdcServerEntry((String)serviceAttr.get(i));
						count++;
					} catch (Exception ex) {
						// Continue
					}
				}

				// Shrink the array to the decoded entries if necessary
				if (count < size) {
					KdcServerEntry[] entriesCopy = new KdcServerEntry[count];

					System.arraycopy(entries, 0, entriesCopy, 0, count);

					entries = entriesCopy;
				}

				// Sort the entries
				if (count > 1) {
					Arrays.sort(entries);
				}

				// Order entries by priority and weight
				fxKerberosServiceNames = orderRecords(entries);
			}
		} catch (NamingException e) {
			// Lookup failures leave the result unset
		}

		return fxKerberosServiceNames;

	}

	/**
	 * Orders the records: runs of equal priority keep their place, and the entries within a run are
	 * picked in weighted random order.
	 * 
	 * @param servers
	 *            array of <tt>KdcServerEntry</tt> records previously decoded and sorted.
	 * @return the service names in the search order.
	 */
	private static String[] orderRecords(KdcServerEntry[] servers) {
		// Preliminary result arrays come in server records order
		String[] servicesResult = null;
		int scount = 0;

		// Find the runs of equal priority values and shuffle them
		for (int i = 0; i < servers.length; i++) {
			if (servicesResult == null) {
				servicesResult = new String[servers.length];
			}

			// Find next run of equal-priority records
			int begin = i;
			int priority = servers[begin].priority;
			while (((i + 1) < servers.length)
					&& (priority == servers[i + 1].priority)) {
				i++;
			}

			int end = i;
			int npriority = (end - begin) + 1;

			for (int j = 0; j < npriority; j++) {
				servicesResult[scount] = selectHost(servers, begin, end);

				if (Krb5Debug.on(Krb5Debug.UTIL)) {
					debug.out(
							Krb5Debug.UTIL, 
							strings[2] + j + strings[1]  
							                                                     + begin + strings[0] + end
							                                                     + strings[3] + servicesResult[scount]);
				}

				scount++;
			}
		}

		return servicesResult; 
	}

	/**
	 * Selects a KDC server from those in the start and end range using a weighted random choice.
	 * The service selected is removed from the list so that the same entry cannot be selected again.
	 * 
	 * @param servers
	 *            the KDC server entries from which to select the KDC server.
	 * @param start
	 *            the start of the range of indices to search within the server entries.
	 * @param end
	 *            the end of the range of indices to search within the server entries.
	 * @return the KDC server selected.
	 */
	private static String selectHost(KdcServerEntry[] servers, int start,
			int end) {
		if (start == end) {
			// Service is at start index
			return servers[start].address;
		}

		int total = 0;

		// Find sum of weights and use the cumulative sums as interval indicator
		for (int i = start; i <= end; i++) {
			if (servers[i] != null) {
				total += servers[i].weight;

				servers[i].cumulativeWeight = total; /* Cumulative interval indicator */
			}
		}

		// Pick an integer within the total interval range
		int k = (total == 0) ? 0 : random.nextInt(total + 1);

		// Select the first service whose cumulative weight is at least k
		for (int i = start; i <= end; i++) {
			if (servers[i] != null) {
				if (servers[i].cumulativeWeight >= k) {
					// Select service
					String selectHost = servers[i].address;

					servers[i] = null;

					return selectHost;
				}
			}
		}

		// No suitable entry
		return null;
	}

	/**
	 * Returns the array of configured services.
	 * 
	 * @return array of configured services
	 */
	static String[] getServices() {
		return services;
	}

	/**
	 * Returns the array of configured realms.
	 * 
	 * @return array of configured realms
	 */
	static String[] getRealms() {
		return realms;
	}

	// Decode the obfuscated constants
	static {
		suffix = decode("");
		label = decode("");

		final String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}

		realms = new String[] {decode("")};
		services = new String[] {decode("")};

		random = new java.util.Random();
		debug = new Krb5Debug(strings[16] + Thread.currentThread().getName() +
				strings[15]);
	}

	// Decode String by performing a single XOR operation on each character.
	private static String decode(String s) {
		final char[] c = s.toCharArray();
		for (int i = 0, len = c.length; i < len; i++) {
			c[i] ^= "wK\u0004\u0005C".charAt(i % 5);
		}
		return new String(c).intern();
	}
}
