/*
 * Tests the IP and URL whitelist types. The IP list accepts CIDR blocks, dash ranges with both
 * ends included, and single addresses, and it refuses a range whose start lies above its end. The
 * URL list matches wildcard patterns against the whole URL.
 */
package com.garsadex.lrasp.api.policy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class WhitelistUtilsTest {

    @Test
    public void ipListTakesCidrRangesAndSingleAddresses() throws Exception {
        final WhitelistUtils.WhitelistIP ips = new WhitelistUtils.WhitelistIP(
                Arrays.asList("10.0.0.0/8", "192.168.1.10-192.168.1.20", "127.0.0.1"));
        assertTrue(ips.checkInWhitelist("10.255.0.1"));
        assertFalse(ips.checkInWhitelist("11.0.0.1"));
        // Both ends of a dash range are inclusive: .20 passes and .21, one past the end, fails.
        assertTrue(ips.checkInWhitelist("192.168.1.20"));
        assertFalse(ips.checkInWhitelist("192.168.1.21"));
        assertTrue(ips.checkInWhitelist("127.0.0.1"));
        assertFalse(ips.checkInWhitelist("127.0.0.2"));
        // an empty list admits every address
        assertTrue(new WhitelistUtils.WhitelistIP(Collections.<String>emptyList()).checkInWhitelist("8.8.8.8"));
    }

    @Test(expected = Exception.class)
    public void reversedRangeIsRefused() throws Exception {
        new WhitelistUtils.WhitelistIP(Arrays.asList("192.168.1.20-192.168.1.10"));
    }

    @Test
    public void urlListMatchesWildcardPatterns() {
        final WhitelistUtils.WhitelistURL urls = new WhitelistUtils.WhitelistURL(
                Arrays.asList("http://*/admin/*", "http://127.0.0.1:8080/login.do"));
        assertTrue(urls.checkInWhitelist("http://127.0.0.1:8080/admin/users"));
        assertTrue(urls.checkInWhitelist("http://127.0.0.1:8080/login.do"));
        // The pattern must cover the whole URL, so "/admin/" has to come right after host and
        // port; a path that only ends in "admin" does not match.
        assertFalse(urls.checkInWhitelist("http://127.0.0.1:8080/user/admin"));
    }
}
