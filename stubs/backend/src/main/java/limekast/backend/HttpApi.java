package limekast.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The HTTP side of the backend stand-in (see stubs/README.md): a JDK HttpServer on 127.0.0.1 that hands
 * each request to the handler routed for its method and path ("GET /health"), and answers 404 otherwise.
 */
final class HttpApi {
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    HttpApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
    }

    void route(String methodAndPath, HttpHandler handler) {
        routes.put(methodAndPath, handler);
    }

    void start() {
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        HttpHandler handler = routes.get(key);
        try {
            if (handler != null) {
                handler.handle(exchange);
            } else {
                Backend.log("HTTP no endpoint for %s", exchange.getRequestURI());
                send(exchange, 404, "text/plain", "no endpoint " + key + "\n");
            }
        } catch (Exception e) {
            Backend.log("HTTP %s failed: %s", key, e);
            send(exchange, 500, "text/plain", e + "\n");
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole answer with its Content-Length. */
    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
