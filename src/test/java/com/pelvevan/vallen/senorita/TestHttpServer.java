package com.pelvevan.vallen.senorita;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Serves fixed bodies on 127.0.0.1 for tests; records each path's last Accept header. */
public final class TestHttpServer implements AutoCloseable {
    public final Map<String, String> accept = new ConcurrentHashMap<>();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer server;

    public TestHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(threads);
        server.start();
    }

    /** Serves body at path with that Content-Type and returns its url. */
    public String serve(String path, String type, byte[] body) {
        return serve(path, type, body, null);
    }

    /** With a gate, sends half the body, then the rest once the gate opens (10 s at most). */
    public String serve(String path, String type, byte[] body, CountDownLatch gate) {
        server.createContext(path, exchange -> {
            accept.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = gate == null ? body.length : body.length / 2;
                out.write(body, 0, half);
                out.flush();
                if (gate != null) gate.await(10, TimeUnit.SECONDS);
                out.write(body, half, body.length - half);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }
}
