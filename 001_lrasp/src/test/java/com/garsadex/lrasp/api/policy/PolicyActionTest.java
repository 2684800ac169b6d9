/*
 * Tests that PolicyAction is ordered IGNORE < LOG < BLOCK, parses names without regard to case and
 * gives null for unknown names. It also tests that a Policy built with a cap keeps its action at
 * or below that cap.
 */
package com.garsadex.lrasp.api.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolicyActionTest {

    @Test
    public void orderAndParse() {
        assertTrue(PolicyAction.IGNORE.compareTo(PolicyAction.LOG) < 0);
        assertTrue(PolicyAction.LOG.compareTo(PolicyAction.BLOCK) < 0);
        assertEquals(PolicyAction.BLOCK, PolicyAction.parseAction("Block"));
        assertEquals(PolicyAction.IGNORE, PolicyAction.parseAction("ignore"));
        assertNull(PolicyAction.parseAction("deny"));
    }

    @Test
    public void policyCapsBlackActionAtMaxAction() {
        // The last argument is the cap. BLOCK is asked for and LOG is kept; update("block") is
        // accepted but still capped, while "ignore" is below the cap and applies as given.
        final Policy policy = new Policy("sqli", PolicyAction.BLOCK, Policy.Severity.HIGH, PolicyAction.LOG);
        assertEquals(PolicyAction.LOG, policy.getAction());
        assertTrue(policy.update("block"));
        assertEquals(PolicyAction.LOG, policy.getAction());
        assertTrue(policy.update("ignore"));
        assertEquals(PolicyAction.IGNORE, policy.getAction());
    }
}
