package com.garsadex.lrasp.api.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garsadex.lrasp.api.event.BeforeEvent;
import com.garsadex.lrasp.api.info.SecurityInfo;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.wrapper.HttpServletRequest;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class ModuleCheckerManagerTest {

    /**
     * Stands in for a host servlet request.
     */
    public static class FakeHost {
        public StringBuffer getRequestURL() {
            return new StringBuffer("http://127.0.0.1:8080/app/run");
        }

        public String getRemoteAddr() {
            return "127.0.0.1";
        }
    }

    /**
     * A rule that hits (or not) and counts its runs.
     */
    static class Rule extends CheckEntry {
        final boolean hit;
        int runs;

        Rule(String id, PolicyAction action, boolean hit) {
            super(id, id, action, Confidence.HIGH, new HashMap<String, String>(), true, false);
            this.hit = hit;
        }

        @Override
        public SecurityInfo check(Map<String, Object> requestInfo, Advice advice, Map<String, Object> attachment,
                                  Object... checkParams) {
            runs++;
            return hit ? new SecurityInfo(getCheckEntryId(), null) : null;
        }
    }

    static Advice advice() throws Exception {
        final Constructor<Advice> constructor = Advice.class.getDeclaredConstructor(Advice.class, BeforeEvent.class);
        constructor.setAccessible(true);
        return constructor.newInstance(null, new BeforeEvent(1, 1, ClassLoader.getSystemClassLoader(),
                "java.lang.ProcessBuilder", "start", "()Ljava/lang/Process;", null, new Object[0]));
    }

    static Map<String, Object> requestInfo() {
        return Collections.<String, Object>singletonMap("request", new HttpServletRequest(new FakeHost()));
    }

    @After
    public void clearShared() {
        GlobalWhiteList.getGlobalWhiteListEntryMap().clear();
        WhiteCheckerManager.clearAllCheckEntries();
    }

    @Test
    public void blockHitEndsTheRulesAndAddsRequestDetails() throws Exception {
        final Rule log = new Rule("log", PolicyAction.LOG, true);
        final Rule block = new Rule("block", PolicyAction.BLOCK, true);
        final Rule later = new Rule("later", PolicyAction.BLOCK, true);
        final Policy policy = new Policy("command", PolicyAction.BLOCK, Policy.Severity.HIGH);
        final ModuleCheckerManager manager = new ModuleCheckerManager(policy).registerCheckEntry(log, block, later);

        final SecurityInfo info = manager.doCheck(requestInfo(), advice(), "id");

        assertEquals("block", info.getMessageId());
        assertEquals(PolicyAction.BLOCK, info.getRuleResult());
        assertEquals(1, log.runs);
        assertEquals(0, later.runs);
    }

    @Test
    public void blockHitIsDowngradedToLogInLogMode() throws Exception {
        final Policy policy = new Policy("command", PolicyAction.LOG, Policy.Severity.HIGH);
        final ModuleCheckerManager manager = new ModuleCheckerManager(policy)
                .registerCheckEntry(new Rule("block", PolicyAction.BLOCK, true));

        assertEquals(PolicyAction.LOG, manager.doCheck(requestInfo(), advice(), "id").getRuleResult());
    }

    @Test
    public void firstLogHitIsReportedAfterAllRulesRan() throws Exception {
        final Rule miss = new Rule("miss", PolicyAction.BLOCK, false);
        final Rule first = new Rule("first", PolicyAction.LOG, true);
        final Rule second = new Rule("second", PolicyAction.LOG, true);
        final Policy policy = new Policy("command", PolicyAction.BLOCK, Policy.Severity.HIGH);
        final ModuleCheckerManager manager = new ModuleCheckerManager(policy).registerCheckEntry(miss, first, second);

        final SecurityInfo info = manager.doCheck(requestInfo(), advice(), "id");

        assertEquals("first", info.getMessageId());
        assertEquals(PolicyAction.LOG, info.getRuleResult());
        assertEquals(1, second.runs);
    }

    @Test
    public void globalEntrySkipsEveryRuleAndModuleEntrySkipsItsRuleOnly() throws Exception {
        final Rule first = new Rule("first", PolicyAction.BLOCK, true);
        final Rule second = new Rule("second", PolicyAction.BLOCK, true);
        final Policy policy = new Policy("command", PolicyAction.BLOCK, Policy.Severity.HIGH);
        final ModuleCheckerManager manager = new ModuleCheckerManager(policy).registerCheckEntry(first, second);

        policy.addWhiteListEntry(new ModuleWhiteListEntry(null, null,
                Arrays.asList("java.lang.ProcessBuilder#start"), Arrays.asList("first")));
        assertEquals("second", manager.doCheck(requestInfo(), advice(), "id").getMessageId());
        assertEquals(0, first.runs);

        GlobalWhiteList.addGlobalWhiteListEntry(new GlobalWhiteList.GlobalWhiteListEntry(
                Arrays.asList("127.0.0.0/8"), Arrays.asList("http://127.0.0.1:8080/app/*")));
        assertNull(manager.doCheck(requestInfo(), advice(), "id"));
        assertEquals(1, second.runs);
    }

    /**
     * The controller adds global entries while a request thread compares them: the check goes on.
     */
    @Test
    public void globalEntryAddedDuringACheckLeavesItRunning() throws Exception {
        final ModuleCheckerManager manager = new ModuleCheckerManager(new Policy("command", PolicyAction.BLOCK,
                Policy.Severity.HIGH)).registerCheckEntry(new Rule("block", PolicyAction.BLOCK, true));
        for (int i = 0; i < 2; i++) {
            final GlobalWhiteList.GlobalWhiteListEntry entry = otherHostEntry();
            entry.whiteRequestSip = new WhitelistUtils.WhitelistIP(Arrays.asList("10.0.0.0/8")) {
                @Override
                public boolean checkInWhitelist(String ip) throws Exception {
                    GlobalWhiteList.addGlobalWhiteListEntry(otherHostEntry());
                    return false;
                }
            };
            GlobalWhiteList.addGlobalWhiteListEntry(entry);
        }

        assertEquals("block", manager.doCheck(requestInfo(), advice(), "id").getMessageId());
    }

    static GlobalWhiteList.GlobalWhiteListEntry otherHostEntry() throws Exception {
        return new GlobalWhiteList.GlobalWhiteListEntry(Arrays.asList("10.0.0.0/8"), Arrays.asList("http://10.0.0.1/*"));
    }

    @Test
    public void whiteRuleRunsFirstAndItsHitIsLoggedWhenNoBlackRuleHits() throws Exception {
        final Rule black = new Rule("black", PolicyAction.BLOCK, false);
        final Policy policy = new Policy("command", PolicyAction.BLOCK, PolicyAction.BLOCK, Policy.Severity.HIGH);
        final ModuleCheckerManager manager = new ModuleCheckerManager(policy).registerCheckEntry(black);
        WhiteCheckerManager.registerWhiteActionCheckEntry("command", new Rule("white", PolicyAction.LOG, true));

        // White action BLOCK: the white hit returns before any black rule.
        assertEquals(PolicyAction.BLOCK, manager.doCheck(requestInfo(), advice(), "id").getRuleResult());
        assertEquals(0, black.runs);

        assertEquals(true, policy.updateWhitePolicyAction("log"));
        final SecurityInfo info = manager.doCheck(requestInfo(), advice(), "id");
        assertEquals("white", info.getMessageId());
        assertEquals(PolicyAction.LOG, info.getRuleResult());
        assertEquals(1, black.runs);
    }
}
