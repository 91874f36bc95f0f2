/*
 * Base of the stand-in HTTP servers in stubs/: listens on 127.0.0.1, records every request it
 * is sent (method, path, query parameters, body) so that a run can read it back, and answers
 * what the subclass makes of it, from the data the run gave it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public abstract class HttpStandIn {
    public static class Request {
        public final String method, path, body;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final int port;
    private HttpServer server;

    protected HttpStandIn(int port) {
        this.port = port;
    }

    /** The answer's body, or null for 404 Not Found. */
    protected abstract byte[] answer(Request request);

    protected String contentType(Request request) {
        return "text/xml; charset=utf-8";
    }

    public synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    /** The requests received on paths that end with the given text, in order. */
    public List<Request> received(String pathEnd) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests)
            if (request.path.endsWith(pathEnd))
                found.add(request);
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                parameters(exchange.getRequestURI().getRawQuery()), new String(body, StandardCharsets.UTF_8));
        requests.add(request);
        byte[] reply = answer(request);
        exchange.getResponseHeaders().set("Content-Type", contentType(request));
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null || reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (reply != null && reply.length > 0)
                out.write(reply);
        }
    }

    private static Map<String, String> parameters(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null)
            return params;
        // A client may send UTF-8 bytes unescaped; the request line was read as ISO-8859-1.
        String query = new String(rawQuery.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    protected static String xml(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
