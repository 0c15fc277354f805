/*
 * Parses one record line of the form "priority weight port host" into fields, with address built
 * as host:port. Entries sort by ascending priority, and within equal priority a zero-weight entry
 * sorts before a weighted one.
 */
package com.ibm.security.krb5;

import java.util.StringTokenizer;

class KdcServerEntry implements Comparable {                           

    int priority;
    int weight;
    int cumulativeWeight;
    String address; 

    /**
     * The line needs exactly four space-separated tokens. For example, "10 5 88 kdc.example" gives
     * priority 10, weight 5 and address "kdc.example:88", while a non-numeric priority or weight
     * throws NumberFormatException.
     */
    KdcServerEntry(String buffer) throws Exception{
        StringTokenizer iTokenizer = new StringTokenizer(buffer, " ");
        if (iTokenizer.countTokens() != 4) { // This should always be 4
                throw new IllegalArgumentException();
        }
        priority = Integer.parseInt(iTokenizer.nextToken());
        weight = Integer.parseInt(iTokenizer.nextToken());
        String port = iTokenizer.nextToken();
        address = iTokenizer.nextToken() + ":" + port;
    }

    @Override
    public int compareTo(Object o) {
        KdcServerEntry iEntry = null;
        iEntry = (KdcServerEntry)o;
        if (priority > iEntry.priority) {
                return 1;
        }
        if (priority < iEntry.priority) {
                return -1;
        }
        // Two entries whose weights are both nonzero compare as equal.
        if (weight == 0 && iEntry.weight != 0) {
                return -1;
        }
        if (weight != 0 && iEntry.weight == 0) {
                return 1;
        }
        return 0;
    }
}
