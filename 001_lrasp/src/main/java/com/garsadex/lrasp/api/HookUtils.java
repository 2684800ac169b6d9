/*
 * Appends the bytes and chars an application reads from a request stream or reader to the request
 * body, counting each piece once even though hooked read methods call one another. Each on* entry
 * point tags its call as a range read, whole read or line read, then passes it to appendBytes or
 * appendChars. Those lock the request's ReadTrace and ask isNested whether an inner call already
 * appended the same data. The trace is the shared state: it holds the current source object, the
 * last range read, recent char data for line matching and the last appended chunk, and it is reset
 * whenever the source object changes.
 */
package com.garsadex.lrasp.api;

import com.garsadex.lrasp.api.wrapper.AbstractRequest;

import java.nio.charset.Charset;

/**
 * 服务器模块在请求流/reader的读方法返回后调用, 把应用刚读到的字节或字符追加到请求体.
 * <p>
 * 读方法之间常有嵌套: read()或read(byte[])在实现里调用read(byte[], int, int), readLine()调用read()等.
 * 内层调用先返回并已追加, 外层返回的是同一份数据, 这时不再追加. 判断方法: 外层(整体读)返回的数据与同一个流上
 * 紧挨着的上一次区间读完全相同; readLine返回的行与上一次readLine之后追加的字符(去掉行尾换行)结尾相同;
 * 另一个对象上的读(如reader的读经其下同样被hook的buffer)返回的数据与紧挨着的上一次追加完全相同.
 */
public class HookUtils {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    /**
     * read(buf, off, len): 最内层, 总是追加
     */
    private static final int READ_PART = 0;

    /**
     * read(buf) / read(): 可能包着一次区间读
     */
    private static final int READ_WHOLE = 1;

    /**
     * readLine(): 可能包着若干次读
     */
    private static final int READ_LINE = 2;

    /**
     * 为readLine判重而保留的字符数上限, 超过两倍时截去前面的部分
     */
    private static final int LINE_DATA_LIMIT = 8192;

    private HookUtils() {
    }

    /**
     * 一个请求上最近的读调用记录, 由AbstractRequest持有
     */
    public static class ReadTrace {
        private Object source;
        private String lastPart;
        private final StringBuilder lineData = new StringBuilder();
        private Charset charset;
        private String lastAppended;
    }

    /**
     * read(byte[] b, int off, int len)返回ret(读到的字节数, -1为结束)之后调用
     */
    public static void onInputStreamRead(int ret, Object inputStream, byte[] b, int off, AbstractRequest request) {
        if (ret > 0 && null != b) {
            appendBytes(request, inputStream, READ_PART, b, off, ret);
        }
    }

    /**
     * read(byte[] b)返回ret之后调用
     */
    public static void onInputStreamRead(int ret, Object inputStream, byte[] b, AbstractRequest request) {
        if (ret > 0 && null != b) {
            appendBytes(request, inputStream, READ_WHOLE, b, 0, ret);
        }
    }

    /**
     * read()/readByte()返回ret(读到的字节, -1为结束)之后调用
     */
    public static void onInputStreamRead(int ret, Object inputStream, AbstractRequest request) {
        if (ret >= 0) {
            // read() yields 0..255, and the cast keeps the low 8 bits, so 200 becomes byte 0xC8.
            appendBytes(request, inputStream, READ_WHOLE, new byte[]{(byte) ret}, 0, 1);
        }
    }

    /**
     * read(char[] cbuf, int off, int len)返回ret之后调用
     */
    public static void onCharRead(int ret, Object reader, char[] cbuf, int off, AbstractRequest request) {
        if (ret > 0 && null != cbuf) {
            appendChars(request, reader, READ_PART, new String(cbuf, off, ret));
        }
    }

    /**
     * read(char[] cbuf)返回ret之后调用
     */
    public static void onCharRead(int ret, Object reader, char[] cbuf, AbstractRequest request) {
        if (ret > 0 && null != cbuf) {
            appendChars(request, reader, READ_WHOLE, new String(cbuf, 0, ret));
        }
    }

    /**
     * read()返回ret(读到的字符, -1为结束)之后调用
     */
    public static void onCharRead(int ret, Object reader, AbstractRequest request) {
        if (ret >= 0) {
            appendChars(request, reader, READ_WHOLE, String.valueOf((char) ret));
        }
    }

    /**
     * readLine()返回line(不含行尾, null为结束)之后调用; 追加时补一个"\n"
     */
    public static void onCharReadLine(String line, Object reader, AbstractRequest request) {
        if (null != line) {
            appendChars(request, reader, READ_LINE, line);
        }
    }

    private static void appendBytes(AbstractRequest request, Object source, int level, byte[] b, int off, int len) {
        if (null == request) {
            return;
        }
        final ReadTrace trace = request.getReadTrace();
        synchronized (trace) {
            // ISO-8859-1 maps each byte to exactly one char, so equal strings here mean equal
            // bytes.
            if (!isNested(trace, source, level, new String(b, off, len, ISO_8859_1), false)) {
                request.appendBody(b, off, len);
            }
        }
    }

    private static void appendChars(AbstractRequest request, Object source, int level, String chars) {
        if (null == request) {
            return;
        }
        final ReadTrace trace = request.getReadTrace();
        synchronized (trace) {
            if (isNested(trace, source, level, chars, true)) {
                return;
            }
            // The charset is picked once per request at the first char append and reused for every
            // later one.
            if (null == trace.charset) {
                trace.charset = charsetOf(request.getCharacterEncoding());
            }
            if (request.getCharReader() != source) {
                request.setCharReader(source);
            }
            // readLine drops the terminator, so "\n" is added back; an original "\r\n" is recorded
            // as "\n".
            final byte[] bytes = (level == READ_LINE ? chars + "\n" : chars).getBytes(trace.charset);
            request.appendBody(bytes, 0, bytes.length);
        }
    }

    /**
     * 判断这次读到的数据是否已由它包着的内层读调用追加过, 并记下这次调用.
     */
    private static boolean isNested(ReadTrace trace, Object source, int level, String data, boolean isChar) {
        // A different object is reading. If its data equals what was just appended, it wraps that
        // read (for example a reader over a hooked buffer) and is skipped. In either case the
        // trace restarts for the new source.
        if (trace.source != source) {
            final boolean wrapping = data.equals(trace.lastAppended);
            trace.source = source;
            trace.lastPart = null;
            trace.lineData.setLength(0);
            trace.lastAppended = null;
            if (wrapping) {
                return true;
            }
        }

        final boolean nested;
        if (level == READ_PART) {
            nested = false;
        } else if (level == READ_WHOLE) {
            // Example: read(buf) calls read(buf,0,n) and gets "abc". The range read stores
            // lastPart "abc", so the whole read that follows matches it and is skipped.
            nested = data.equals(trace.lastPart);
        } else {
            // Example: read() calls appended 'a','b','\r','\n', so lineData is "ab\r\n". Stripped,
            // that is "ab", which ends with the line "ab", so the line is nested.
            nested = trace.lineData.length() != 0 && stripLineEnd(trace.lineData).endsWith(data);
        }

        // lastPart lives for one call only, so a whole read matches only the range read just
        // before it.
        trace.lastPart = level == READ_PART ? data : null;
        if (level == READ_LINE) {
            // A line read restarts lineData, so the next line is compared only with chars appended
            // after it.
            trace.lineData.setLength(0);
        } else if (isChar && !nested) {
            trace.lineData.append(data);
            // Once lineData grows past 16384 chars, only the last 8192 are kept; at 16385 chars,
            // the first 8193 are deleted.
            if (trace.lineData.length() > 2 * LINE_DATA_LIMIT) {
                trace.lineData.delete(0, trace.lineData.length() - LINE_DATA_LIMIT);
            }
        }
        // A nested call clears lastAppended, so one chunk cannot be matched twice across sources.
        trace.lastAppended = nested ? null : data;
        return nested;
    }

    /**
     * 去掉结尾的一个"\n"、"\r\n"或"\r"
     */
    private static String stripLineEnd(CharSequence text) {
        int end = text.length();
        // "\n" is checked before "\r", so "\r\n" loses both chars and a lone "\r" is also removed.
        if (end > 0 && text.charAt(end - 1) == '\n') {
            end--;
        }
        if (end > 0 && text.charAt(end - 1) == '\r') {
            end--;
        }
        return text.subSequence(0, end).toString();
    }

    private static Charset charsetOf(String encoding) {
        // A null, unknown or illegal encoding name falls back to UTF-8.
        if (null != encoding) {
            try {
                return Charset.forName(encoding);
            } catch (Exception ignored) {
            }
        }
        return UTF_8;
    }
}
