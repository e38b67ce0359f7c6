// A plain HTTP server on this machine that stands in for one of the servers the app talks to
// (see RaceDataServer and WebAppServer); the host names of the app's URLs reach it through
// stubs/hosts. It serves the bodies it is given, answers 404 for any other path, and answers a
// given error status to every request while a run asks it to.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class StandInHttpServer {

    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        /** Path and query, as sent. */
        public final String uri;
        /** Header names in lower case, first value of each. */
        public final Map<String, String> headers;
        public final byte[] body;

        Received(String method, String uri, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    private static final class Content {
        final byte[] body;
        final String contentType;

        Content(byte[] body, String contentType) {
            this.body = body;
            this.contentType = contentType;
        }
    }

    private final int port;
    private final Map<String, Content> contents = new ConcurrentHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private volatile int failStatus;
    private HttpServer server;

    /** A server listening on 127.0.0.1 at that port once started. */
    public StandInHttpServer(int port) {
        this.port = port;
    }

    /** Serves body at path (the path of the URL, without query) from now on. */
    public StandInHttpServer serve(String path, byte[] body, String contentType) {
        contents.put(path, new Content(body.clone(), contentType));
        return this;
    }

    /** Answers every request with that status (and no content) from now on; 0 serves again. */
    public StandInHttpServer failWith(int status) {
        failStatus = status;
        return this;
    }

    /** The requests received so far, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public synchronized StandInHttpServer start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", this::handle);
            server.start();
        }
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> headers = new TreeMap<>();
            exchange.getRequestHeaders().forEach((name, values) ->
                    headers.put(name.toLowerCase(), values.isEmpty() ? "" : values.get(0)));
            byte[] requestBody = readAll(exchange.getRequestBody());
            received.add(new Received(exchange.getRequestMethod(),
                    exchange.getRequestURI().toString(), headers, requestBody));

            int status = failStatus;
            Content content = contents.get(exchange.getRequestURI().getPath());
            if (status == 0 && content == null) {
                status = 404;
            }
            if (status != 0) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", content.contentType);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : content.body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content.body);
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
