package com.ibm.security.krb5;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Class to keep track of KDCs that had been recently unresponsive. The tracker will maintain the 
 * collection of failed(unresponsive) KDCs by their hostnames. It will also sort a list hosts passed as
 * a parameter, so that the list ends with hosts currently present in the failed list.
 */
class KdcHostTracker {
    private static Set<String> failedHosts;
    private static final String [] strings;
    
    private static synchronized void addFailed(String host) {
        KdcComm.getDebug().out(Krb5Debug.KDC, strings[2] + host);
        
        failedHosts.add(host);
    }
    
    private static synchronized void removeFailed(String host) {
        KdcComm.getDebug().out(Krb5Debug.KDC, strings[0] + host);
        
        failedHosts.remove(host);
    }
    
    private static synchronized boolean containsFailed(String host) {
        return failedHosts.contains(host);
    }
    
    private static synchronized void clearFailed() {
        KdcComm.getDebug().out(Krb5Debug.KDC, strings[1]);
        
        failedHosts.clear();
    }
    
    private static synchronized String [] sortHostsLastFailed(String hosts) {
        StringTokenizer st = new StringTokenizer(hosts);
        List<String> workingHosts = new ArrayList<String>();
        
        /*
         * Move hosts that are currently failed to the bottom of the list of kdc hostnames,
         * otherwise keeping the original order.
         */
        if (KdcComm.getRetryMode() == RetryMode.TRY_LAST) {
            List<String> failed = new ArrayList<String>();
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (containsFailed(s)) {
                    failed.add(s);
                } else {
                    workingHosts.add(s);
                }
            }

            workingHosts.addAll(failed);
        } else {
            while (st.hasMoreTokens())
                workingHosts.add(st.nextToken());
        }
        return workingHosts.toArray(new String [workingHosts.size()]);
    }
    
    static void resetFailed() {
        clearFailed();
    }
    
    static String [] getOrderedHosts(String hosts) {
        return sortHostsLastFailed(hosts);
    }
    
    static void unmarkFailed(String host) {
        removeFailed(host);
    }
    
    static void markFailed(String host) {
        addFailed(host);
    }
    
    static boolean isFailed(String host) {
        return containsFailed(host);
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static
    {
        strings = new String[] { decode(""), decode(""), decode("") };
        failedHosts = new HashSet<String>();
    }
}
