/*
 * Tests CheckEntry.beforeCheck, the gate before a rule runs. IGNORE rules never pass. Other rules
 * pass with no request info unless they need a request. Those that do need a "request" entry whose
 * request yields a URL.
 */
package com.garsadex.lrasp.api.policy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.lrasp.api.wrapper.HttpServletRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CheckEntryTest {

    static CheckEntry entry(PolicyAction action, boolean needRequest) {
        // Reuses the hitting Rule from ModuleCheckerManagerTest; the initializer block sets
        // needRequest after the super constructor has run.
        return new ModuleCheckerManagerTest.Rule("rule", action, true) {
            {
                setNeedRequest(needRequest);
            }
        };
    }

    @Test
    public void beforeCheckSkipsIgnoredRulesAndRulesWithoutARequestUrl() {
        final Map<String, Object> noRequest = new HashMap<String, Object>();
        // Wraps a plain Object, which has no getRequestURL, so this request gives no URL.
        final Map<String, Object> noUrl = Collections.<String, Object>singletonMap("request", new HttpServletRequest(new Object()));

        assertFalse(entry(PolicyAction.IGNORE, false).beforeCheck(null, null, null));
        assertTrue(entry(PolicyAction.LOG, false).beforeCheck(null, null, null));

        final CheckEntry needsRequest = entry(PolicyAction.BLOCK, true);
        assertFalse(needsRequest.beforeCheck(null, null, null));
        assertFalse(needsRequest.beforeCheck(noRequest, null, null));
        assertFalse(needsRequest.beforeCheck(noUrl, null, null));
        // FakeHost has getRequestURL, so this request yields a URL and the gate opens.
        assertTrue(needsRequest.beforeCheck(ModuleCheckerManagerTest.requestInfo(), null, null));
    }
}
