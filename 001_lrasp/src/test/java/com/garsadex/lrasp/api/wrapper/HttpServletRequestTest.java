/*
 * Tests that the request wrapper keeps away from the host request's parameters until
 * setCanGetParameter(true) is called, while the request URL is readable at any time. The fake host
 * counts its parameter reads, so the test can show that nothing touched the body before the flag
 * was set.
 */
package com.garsadex.lrasp.api.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class HttpServletRequestTest {

    /**
     * Stands in for a host servlet request; counts parameter reads, which on a real server parse
     * and consume the body.
     */
    public static class FakeHostRequest {
        /**
         * Counts calls to getParameter and getParameterMap, the two reads that would consume the
         * body on a real server.
         */
        int parameterReads = 0;

        public String getParameter(String name) {
            parameterReads++;
            return "id".equals(name) ? "1" : null;
        }

        public Map<String, String[]> getParameterMap() {
            parameterReads++;
            return Collections.singletonMap("id", new String[]{"1"});
        }

        public StringBuffer getRequestURL() {
            return new StringBuffer("http://127.0.0.1:8080/app");
        }
    }

    @Test
    public void parametersAreReadFromHostOnlyAfterServerParsedThem() {
        final FakeHostRequest host = new FakeHostRequest();
        final HttpServletRequest request = new HttpServletRequest(host);

        // Before the flag is set, all three parameter accessors return null, and the count stays
        // at 0.
        assertNull(request.getParameter("id"));
        assertNull(request.getParameterMap());
        assertNull(request.getCompleteParams());
        assertEquals(0, host.parameterReads);
        assertEquals("http://127.0.0.1:8080/app", request.getRequestURLString());

        request.setCanGetParameter(true);
        assertEquals("1", request.getParameter("id"));
        assertEquals("1", request.getCompleteParams().get("id")[0]);
        // getParameter and getCompleteParams each reach the host once, so the count is exactly 2.
        assertEquals(2, host.parameterReads);
    }
}
