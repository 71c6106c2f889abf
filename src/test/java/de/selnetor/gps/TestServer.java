/*
 * Runs a loopback HTTP server for tests on a free port and points the gps.server and gps.geocoder
 * system properties at it. One handler serves every path by merging the body and query string into
 * a form, logging the request, and replying with the function registered for that exact path, or
 * an empty 404. Register pages before the code under test calls the server, and call stop when
 * done.
 */
package de.selnetor.gps;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The tests' own HTTP server on 127.0.0.1. Each page answers what its function makes of the
 * posted form; the app's settings gps.server and gps.geocoder point at it.
 */
public class TestServer {
    private final HttpServer server;
    private final Map<String, Function<Map<String, String>, String>> pages = new ConcurrentHashMap<>();
    /** Each request as its path followed by its form. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and the real port is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Query parameters go in after the body, so a name present in both keeps the query's
            // value.
            form.putAll(parse(exchange.getRequestURI().getRawQuery()));
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + form);
            Function<Map<String, String>, String> page = pages.get(path);
            // A registered page's answer always gets a trailing newline.
            byte[] reply = (page == null ? "" : page.apply(form) + "\n").getBytes(UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("gps.server", base);
        System.setProperty("gps.geocoder", base + "/geocode/json");
    }

    public TestServer page(String path, Function<Map<String, String>, String> answer) {
        pages.put(path, answer);
        return this;
    }

    public boolean asked(String path) {
        // Streaming a synchronized list takes no lock by itself, so the list's monitor guards the
        // scan against requests added while the server is handling calls.
        synchronized (requests) {
            // The trailing space stops "/geo" from matching a logged "/geocode/json" request.
            return requests.stream().anyMatch(r -> r.startsWith(path + " "));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String data) {
        Map<String, String> form = new HashMap<>();
        if (data != null && !data.isEmpty()) {
            for (String pair : data.split("&")) {
                // Limit 2 keeps any later '=' inside the value. A pair without '=' maps to an
                // empty string, and a repeated name keeps its last value.
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
            }
        }
        return form;
    }
}
