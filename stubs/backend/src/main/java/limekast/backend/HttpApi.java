package limekast.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The HTTP side of the backend stand-in (see stubs/README.md): a JDK HttpServer on 127.0.0.1 that hands
 * each request to the handler routed for its method and path ("GET /health"), or for a folder of paths
 * ("GET /files/"), and answers 404 otherwise.
 */
final class HttpApi {
    /** Handles one request of one route; what it throws is logged and answered with 500. */
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    HttpApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
    }

    void route(String methodAndPath, Handler handler) {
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
        Handler handler = routes.get(key);
        String folder = key.substring(0, key.lastIndexOf('/') + 1);
        if (handler == null && !folder.equals(key)) {
            handler = routes.get(folder);
        }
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

    /** The fields of a form-encoded request body. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] nameAndValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length == 2 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    /** A file part of a multipart request: its file name and bytes. */
    record Upload(String fileName, byte[] bytes) {
    }

    /**
     * The parts of a multipart/form-data request: text fields into {@code fields}, file parts (those with a
     * file name) into {@code files}; a form-encoded request fills only {@code fields}.
     */
    static void multipart(HttpExchange exchange, Map<String, String> fields, Map<String, Upload> files) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || at < 0) {
            fields.putAll(form(exchange));
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte: indexes stay byte offsets
        String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headersStart = start + boundary.length() + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + boundary, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            String name = headers.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            if (headers.contains("filename=\"")) {
                files.put(name, new Upload(headers.replaceAll("(?s).*?filename=\"([^\"]*)\".*", "$1"), content));
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
    }

    /** Answers with the backend's JSON envelope: {"StatusValue":..,"StatusText":..,"Data":..}; StatusValue a number or a boolean. */
    static void reply(HttpExchange exchange, Object statusValue, String statusText, Object data) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("StatusValue", statusValue);
        envelope.put("StatusText", statusText);
        envelope.put("Data", data);
        send(exchange, 200, "application/json", json(envelope));
    }

    /** JSON text of a value made of maps, collections, numbers, booleans, strings and nulls. */
    static String json(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        StringBuilder text = new StringBuilder();
        if (value instanceof Map<?, ?> map) {
            text.append('{');
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                text.append(text.length() > 1 ? "," : "").append(json(String.valueOf(entry.getKey())))
                        .append(':').append(json(entry.getValue()));
            }
            return text.append('}').toString();
        }
        if (value instanceof Collection<?> items) {
            text.append('[');
            for (Object item : items) {
                text.append(text.length() > 1 ? "," : "").append(json(item));
            }
            return text.append(']').toString();
        }
        text.append('"');
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                text.append('\\').append(c);
            } else {
                text.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return text.append('"').toString();
    }
}
