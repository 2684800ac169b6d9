/*
 * Builds whitelist matchers for IP addresses, URLs, hook points and algorithms from lists of
 * strings; each answers checkInWhitelist for one candidate. Every matcher treats a null or empty
 * list as no restriction and returns true for any candidate. IP entries are parsed once into
 * inclusive numeric ranges (CIDR blocks, dash ranges or single addresses), and each candidate is
 * converted to the same number and compared against the bounds. The other matchers scan their
 * lists on each call.
 */
package com.garsadex.lrasp.api.policy;

import com.garsadex.lrasp.api.util.GaStringUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WhitelistUtils {

    private WhitelistUtils() {
    }

    public static class WhitelistIP {
        /**
         * Inclusive bounds on the number from ipToLong. The original text is kept so getIps
         * returns entries as they were written.
         */
        private static class IPRange {
            long begin = 0;
            long end = 0;

            String original;

            public IPRange(String ip) throws Exception {
                original = ip;
                if (ip.contains("/")) {
                    int index = ip.indexOf("/");
                    long address = ipToLong(InetAddress.getByName(ip.substring(0, index)));
                    int maskLength = 32 - Integer.parseInt(ip.substring(index + 1));
                    long mask = 0xffffffffL & (0xffffffffL << maskLength);
                    begin = address & mask;
                    end = begin + (1L << maskLength) - 1;
                } else if (ip.contains("-")) {
                    // The text is split at the first dash and both ends are inclusive. A reversed
                    // range throws, which fails the whole list in the WhitelistIP constructor.
                    int index = ip.indexOf("-");
                    begin = ipToLong(InetAddress.getByName(ip.substring(0, index)));
                    end = ipToLong(InetAddress.getByName(ip.substring(index + 1)));
                    if (begin > end) {
                        throw new Exception("Malformed IP range");
                    }
                } else {
                    // InetAddress.getByName also accepts host names and resolves them, so an
                    // unresolvable name throws UnknownHostException here.
                    begin = end = ipToLong(InetAddress.getByName(ip));
                }
            }

            public boolean checkInWhitelist(long ip) {
                return begin <= ip && ip <= end;
            }

            @Override
            public String toString() {
                return original;
            }
        }

        List<IPRange> ipRanges;

        public WhitelistIP(List<String> ips) throws Exception {
            if (ips == null) {
                // A null list stays null, so checkInWhitelist allows everything and getIps returns
                // null.
                ipRanges = null;
            } else {
                ipRanges = new ArrayList<IPRange>(ips.size());
                for (String ip : ips) {
                    ipRanges.add(new IPRange(ip));
                }
            }
        }

        public boolean checkInWhitelist(String ip) throws Exception {
            if (ipRanges == null || ipRanges.isEmpty()) {
                return true;
            }

            // The candidate goes through the same parsing, so an unresolvable host name throws
            // instead of returning false.
            long ipLong = ipToLong(InetAddress.getByName(ip));

            for (IPRange ipRange : ipRanges) {
                if (ipRange.checkInWhitelist(ipLong)) {
                    return true;
                }
            }

            return false;
        }

        public List<String> getIps() {
            if (ipRanges == null) {
                return null;
            }
            List<String> ips = new ArrayList<String>(ipRanges.size());
            for (IPRange ipRange : ipRanges) {
                ips.add(ipRange.toString());
            }
            return ips;
        }

        private static long ipToLong(InetAddress ip) {
            byte[] octets = ip.getAddress();
            long result = 0;
            for (byte octet : octets) {
                result <<= 8;
                result |= octet & 0xff;
            }
            return result;
        }
    }

    public static class WhitelistURL {

        /**
         * Holds the caller's list without copying it, so later changes to that list change what
         * matches.
         */
        List<String> urls;

        public WhitelistURL(List<String> urls) {
            this.urls = urls;
        }

        public boolean checkInWhitelist(String url) {
            if (urls == null || urls.isEmpty()) {
                return true;
            }
            for (String urlWhite : urls) {
                // Each entry's match is decided by GaStringUtils.matching, with the candidate URL
                // first and the whitelist entry second.
                if (GaStringUtils.matching(url, urlWhite)) {
                    return true;
                }
            }
            return false;
        }

        public List<String> getUrls() {
            return urls;
        }
    }

    public static class WhitelistHookPoint {
        List<String> hookPoints;

        public WhitelistHookPoint(List<String> hookPoints) {
            this.hookPoints = hookPoints;
        }

        public boolean checkInWhitelist(String hookPoint) {
            if (hookPoints == null || hookPoints.isEmpty()) {
                return true;
            }
            for (String hookPointItem : hookPoints) {
                // Exact, case-sensitive comparison, with no pattern or range support.
                if (hookPointItem.equals(hookPoint)) {
                    return true;
                }
            }
            return false;
        }

        public List<String> getHookPoints() {
            return hookPoints;
        }
    }

    public static class WhitelistAlgorithm {
        List<String> algorithms;

        public WhitelistAlgorithm(List<String> algorithms) {
            this.algorithms = algorithms;
        }

        public boolean checkInWhitelist(String algorithm) {
            if (algorithms == null || algorithms.isEmpty()) {
                return true;
            }
            for (String algorithmItem : algorithms) {
                // Same exact-match rule as hook points; a null candidate matches nothing when the
                // list is non-empty.
                if (algorithmItem.equals(algorithm)) {
                    return true;
                }
            }
            return false;
        }

        public List<String> getAlgorithms() {
            return algorithms;
        }
    }

}
