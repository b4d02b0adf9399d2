/*
 * Serves JSON answers for paths a test sets itself, for cases the stub server never answers. A
 * test calls use() first, which clears earlier answers, and then answer(path, status, body). Each
 * request's path is recorded in asked and answered from byPath, or with a 404 JSON error. The
 * server is created once per JVM in a static field and reuses the stub's TLS context, so the app
 * reaches it through the same trust as the stub.
 */
package com.tormetra.player;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test's own answers, for what the stand-in never says (an active M3U licence, a 422, an update
 * manifest): a small HTTPS server for answers.example (127.0.0.2 in stubs/hosts) that answers each
 * path as the test set it.
 */
final class Answers {
    static final String BASE = "https://answers.example";
    private static HttpsServer server;
    /**
     * Concurrent because the handler reads it on pool threads while the test thread writes it.
     */
    static final Map<String, Object[]> byPath = new ConcurrentHashMap<>();
    /**
     * Paths in arrival order, so a test can check which requests the app made.
     */
    static final List<String> asked = new CopyOnWriteArrayList<>();

    private Answers() {}

    /** Starts the server once and clears earlier answers. */
    static void use() throws Exception {
        byPath.clear();
        asked.clear();
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 20);
            server.setHttpsConfigurator(new HttpsConfigurator(stub.StubServer.tls()));
            server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                asked.add(path);
                // The body is read so the connection can carry the next request.
                ex.getRequestBody().readAllBytes();
                Object[] answer = byPath.getOrDefault(path, new Object[]{404, "{\"ok\":false,\"error\":\"not found\"}"});
                byte[] body = String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                // The length is the UTF-8 byte count, not the character count, so accented bodies
                // are sent whole.
                ex.sendResponseHeaders((Integer) answer[0], body.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            });
            server.start();
        }
    }

    static void answer(String path, int status, String body) {
        byPath.put(path, new Object[]{status, body});
    }
}
