package com.tongweb.web.oro;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A stand-in for the TongWeb application server, used to run the tongweb module: the request as the
 * connection reads it (request line, headers) and its parameters, filled by the servlet-side
 * request.
 */
public final class Request {

    public final Socket socket;
    public final InputStream in;
    public final String method;
    public final String uri;
    public final String queryString;
    public final String protocol;
    public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

    public Request(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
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
