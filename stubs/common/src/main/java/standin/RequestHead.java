package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shared by the server stand-ins, used to run the server modules: an HTTP request as the
 * connection reads it (request line, headers, and from them the body's length and charset), and
 * the map its parameters are parsed into. The body stays in the stream.
 */
public class RequestHead {

    public final Socket socket;
    public final InputStream in;
    public final String method;
    public final String uri;
    public final String queryString;
    public final String protocol;
    public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    public final int contentLength;
    public final String encoding;
    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

    public RequestHead(Socket socket, InputStream in) throws IOException {
        this.socket = socket;
        this.in = in;
        String[] line = readLine(in).split(" ");
        method = line[0];
        int q = line[1].indexOf('?');
        uri = q < 0 ? line[1] : line[1].substring(0, q);
        queryString = q < 0 ? null : line[1].substring(q + 1);
        protocol = line.length > 2 ? line[2] : "HTTP/1.0";
        for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
            int c = h.indexOf(':');
            headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
        }
        String len = headers.get("Content-Length");
        contentLength = len == null ? -1 : Integer.parseInt(len);
        String type = headers.get("Content-Type");
        int c = type == null ? -1 : type.indexOf("charset=");
        encoding = c < 0 ? null : type.substring(c + 8).trim();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    public Map<String, String[]> getParameters() {
        return parameters;
    }
}
