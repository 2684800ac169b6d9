package weblogic.servlet.internal;

import standin.HttpRequest;
import standin.HttpResponse;
import standin.RequestHead;
import standin.ResponseBody;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A stand-in for the WebLogic server, used to run the weblogic module: the HTTP request read from a
 * connection, its body through the ServletInputStreamImpl, run as a work item: the servlet context
 * serves it, then the response is sent (its body gathers whole until then; writer chars go through
 * a CharsetChunkOutput). Parameters are parsed on first use by RequestParameters.parseQueryParams,
 * from the query and a form body.
 */
public class ServletRequestImpl extends HttpRequest implements Runnable {

    private final RequestParameters requestParameters = new RequestParameters();
    private final WebAppServletContext context;
    private final HttpResponse response;

    public ServletRequestImpl(RequestHead head, WebAppServletContext context) throws IOException {
        super(head, new ServletInputStreamImpl(head));
        this.context = context;
        this.response = new HttpResponse(new ResponseBody(head.socket.getOutputStream(), true)) {
            protected Writer charWriter(OutputStream out) {
                return new CharsetChunkOutput(out, getCharacterEncoding());
            }
        };
    }

    public void run() {
        try {
            try {
                context.securedExecute(this, response);
            } finally {
                response.finish();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected void parseParameters() {
        requestParameters.parseQueryParams();
    }

    /** Parses the request's parameters, once. */
    public class RequestParameters {

        public void parseQueryParams() {
            ServletRequestImpl.super.parseParameters();
        }
    }
}
