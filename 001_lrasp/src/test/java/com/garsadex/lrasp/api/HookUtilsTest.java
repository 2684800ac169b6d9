/*
 * Tests how HookUtils builds a request body from hooked stream and reader reads. A read that
 * delegates to another hooked read of the same stream must be appended once, while separate reads
 * are all appended.
 */
package com.garsadex.lrasp.api;

import static org.junit.Assert.assertEquals;

import com.garsadex.lrasp.api.wrapper.AbstractRequest;
import com.garsadex.lrasp.api.wrapper.HttpServletRequest;

import org.junit.Test;

public class HookUtilsTest {

    private final AbstractRequest request = new HttpServletRequest(new Object());
    private final Object stream = new Object();

    @Test
    public void wrappingReadOfSameStreamIsNotAppendedAgain() {
        // read() implemented as read(buf, 0, 1): the inner hook fires first
        HookUtils.onInputStreamRead(1, stream, new byte[]{'a'}, 0, request);
        HookUtils.onInputStreamRead('a', stream, request);
        // read(byte[]) implemented as read(b, 0, b.length)
        final byte[] b = {'b', 'c', 0};
        // Two bytes from offset 0 give "bc"; the trailing 0 lies past the count and is not
        // appended.
        HookUtils.onInputStreamRead(2, stream, b, 0, request);
        HookUtils.onInputStreamRead(2, stream, b, request);
        assertEquals("abc", request.getStringBody());
    }

    @Test
    public void repeatedSingleReadsAreAllAppended() {
        HookUtils.onInputStreamRead('a', stream, request);
        HookUtils.onInputStreamRead('a', stream, request);
        // -1 marks end of stream and appends nothing, so the two equal reads still give "aa".
        HookUtils.onInputStreamRead(-1, stream, request);
        assertEquals("aa", request.getStringBody());
    }

    @Test
    public void readLineOverCharReadsIsAppendedOnce() {
        final Object reader = new Object();
        HookUtils.onCharRead('x', reader, request);
        HookUtils.onCharRead('\n', reader, request);
        // A readLine over the reader that just supplied 'x' and the newline adds nothing more.
        HookUtils.onCharReadLine("x", reader, request);
        // a readLine that wraps no hooked read appends the line and its end
        HookUtils.onCharReadLine("y", reader, request);
        assertEquals("x\ny\n", request.getStringBody());
        // The request keeps the reader last seen.
        assertEquals(reader, request.getCharReader());
    }
}
