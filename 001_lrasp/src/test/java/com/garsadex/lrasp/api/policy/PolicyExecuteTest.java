/*
 * Tests Policy.execute, which reports a SecurityInfo through a Notifier. For a BLOCK result it
 * also writes a block page and ends the hooked call. A recording host response and a notifier that
 * keeps the last message let the tests inspect both the HTTP answer and the report. A BLOCK result
 * must throw ProcessControlException even when the report fails, while a LOG result only reports
 * and leaves the response untouched.
 */
package com.garsadex.lrasp.api.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garsadex.lrasp.api.ProcessControlException;
import com.garsadex.lrasp.api.RASPException;
import com.garsadex.lrasp.api.info.SecurityInfo;
import com.garsadex.lrasp.api.wrapper.HttpServletRequest;
import com.garsadex.lrasp.api.wrapper.HttpServletRequestTest;
import com.garsadex.lrasp.api.wrapper.HttpServletResponse;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.channel.GlobalCallback;
import com.garsadex.lrasp.worker.api.channel.ReadChannelCallback;
import com.garsadex.lrasp.worker.api.channel.WriteChannelCallback;
import com.garsadex.lrasp.worker.api.notifier.Notifier;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PolicyExecuteTest {

    /**
     * Stands in for a host servlet response.
     */
    public static class FakeHostResponse {
        /**
         * These fields record what the wrapper writes: headers, a status that stays 200 until set,
         * and the body text.
         */
        final Map<String, String> headers = new HashMap<String, String>();
        int status = 200;
        final StringWriter out = new StringWriter();

        public void setHeader(String name, String value) {
            headers.put(name, value);
        }

        /**
         * Always reports uncommitted, so the response can still be changed.
         */
        public boolean isCommitted() {
            return false;
        }

        public void resetBuffer() {
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public PrintWriter getWriter() {
            // Each call wraps the same StringWriter, so everything written lands in out.
            return new PrintWriter(out);
        }
    }

    /**
     * Keeps the last message written, in place of the worker's DATA channel.
     */
    static class LastMessageNotifier implements Notifier {
        Message<?> last;

        /**
         * Keeps only the latest message, overwriting any earlier one.
         */
        public <Q> void write(Message<Q> msg) {
            last = msg;
        }

        public <Q> Message<Q> createMessage() {
            return new Message<Q>();
        }

        public void addReadCallback(String uniqueId, ReadChannelCallback<JsonNode> callback) {
        }

        public void removeReadCallback(String uniqueId) {
        }

        public void addWriteCallback(String uniqueId, WriteChannelCallback callback) {
        }

        public void removeWriteCallback(String uniqueId) {
        }

        public void addGlobalCallback(String uniqueId, GlobalCallback callback) {
        }

        public void removeGlobalCallback(String uniqueId) {
        }
    }

    @Test
    public void blockHitIsReportedAndAnswersWithBlockPage() throws Exception {
        final FakeHostResponse hostResponse = new FakeHostResponse();
        final Map<String, Object> requestInfo = new HashMap<String, Object>();
        requestInfo.put("request", new HttpServletRequest(new HttpServletRequestTest.FakeHostRequest()));
        requestInfo.put("response", new HttpServletResponse(hostResponse));
        // The builder calls set the BLOCK result, the request and response map, and the type
        // "rce".
        final SecurityInfo info = new SecurityInfo("cmd-injection", Collections.singletonMap("cmd", "id"))
                .addRuleResult(PolicyAction.BLOCK).addRequestInfo(requestInfo).addAttackType("rce");
        final LastMessageNotifier notifier = new LastMessageNotifier();

        try {
            new Policy("rce", PolicyAction.BLOCK, Policy.Severity.HIGH).execute(info, notifier);
            // Reached only if execute returns normally, which a BLOCK result must not do.
            fail("block must end the hooked call");
        } catch (ProcessControlException e) {
            assertEquals(ProcessControlException.State.THROWS_IMMEDIATELY, e.getState());
            // The exception's respond object is a RASPException whose message is the SecurityInfo
            // id.
            assertEquals("cmd-injection", ((RASPException) e.getRespond()).getMessage());
        }

        // The block page has status 403, an eventId header equal to the SecurityInfo's event id,
        // and a non-empty body.
        assertEquals(403, hostResponse.status);
        assertEquals(info.getEventId(), hostResponse.headers.get("eventId"));
        assertFalse(hostResponse.out.toString().isEmpty());

        // The report data is turned into JSON with Jackson: field names come out in snake_case and
        // the request parameters come out as JSON null.
        final JsonNode json = new ObjectMapper().valueToTree(notifier.last.getData());
        assertEquals("cmd-injection", json.get("message_id").asText());
        assertEquals("BLOCK", json.get("rule_result").asText());
        assertEquals("http://127.0.0.1:8080/app", json.get("request").get("url").asText());
        assertTrue(json.get("request").get("parameters").isNull());
    }

    @Test
    public void blockHitEndsTheCallWhenTheReportFails() throws Exception {
        // No request info is added; only the report and the exception are under test.
        final SecurityInfo info = new SecurityInfo("cmd-injection", null).addRuleResult(PolicyAction.BLOCK);
        try {
            new Policy("rce", PolicyAction.BLOCK, Policy.Severity.HIGH).execute(info, new LastMessageNotifier() {
                @Override
                public <Q> void write(Message<Q> msg) {
                    // Even though the report fails, the BLOCK must still end the call, so the test
                    // expects ProcessControlException rather than this exception.
                    throw new IllegalStateException("channel closed");
                }
            });
            fail("block must end the hooked call");
        } catch (ProcessControlException e) {
            assertEquals("cmd-injection", ((RASPException) e.getRespond()).getMessage());
        }
    }

    @Test
    public void logHitIsReportedWithoutTouchingResponse() throws Exception {
        final FakeHostResponse hostResponse = new FakeHostResponse();
        final SecurityInfo info = new SecurityInfo("sqli", null).addRuleResult(PolicyAction.LOG)
                .addRequestInfo(Collections.<String, Object>singletonMap("response", new HttpServletResponse(hostResponse)));
        final LastMessageNotifier notifier = new LastMessageNotifier();

        new Policy("sqli", PolicyAction.LOG, Policy.Severity.LOW).execute(info, notifier);

        // For LOG, the message data is the SecurityInfo itself.
        assertEquals(info, notifier.last.getData());
        // The status stays 200 and no header is set, so LOG leaves the response untouched.
        assertEquals(200, hostResponse.status);
        assertTrue(hostResponse.headers.isEmpty());
    }
}
