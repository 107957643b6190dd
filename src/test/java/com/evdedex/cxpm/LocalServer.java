/*
 * Starts a JDK HttpServer on a free loopback port. It answers /file with status 200 and the given
 * body, and records the request's Authorization header for the test to check. url builds addresses
 * for the chosen port, and close stops the server at once.
 */
package com.evdedex.cxpm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Serves one body on 127.0.0.1 at /file and keeps the Authorization header it was asked with. */
public final class LocalServer implements AutoCloseable {
    /**
     * Volatile because it is written on the server's thread and read on the test thread.
     */
    public volatile String authorization;
    private final HttpServer server;

    public LocalServer(byte[] body) throws IOException {
        // Port 0 lets the system choose a free port; url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // The exact body length is sent, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The served file's URL; any other path answers 404. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A zero delay stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
