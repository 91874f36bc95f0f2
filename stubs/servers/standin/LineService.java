/*
 * Stand-in for the LINE message service (port 20184): POST /api/LINE/Message is recorded (its
 * JSON body holds category and Message) and answered 200.
 */
package standin;

import java.nio.charset.StandardCharsets;

public class LineService extends HttpStandIn {
    public LineService() {
        super(20184);
    }

    @Override
    protected byte[] answer(Request request) {
        if (!request.method.equals("POST") || !request.path.equals("/api/LINE/Message"))
            return null;
        return "{\"result\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected String contentType(Request request) {
        return "application/json; charset=utf-8";
    }
}
