/*
 * An in-process HTTP server for download tests. Tests put bodies in files by path, the constructor
 * points aerosol.server at the server, and requests records each path fetched, so a test can check
 * what was or was not asked for. Use it in try-with-resources.
 */
package com.talbevo.android.aerosol;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Serves the given files on 127.0.0.1 at a free port, records the paths asked for, and points aerosol.server at itself. */
class TestServer implements AutoCloseable {
    final Map<String, String> files = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back when the property is set.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            String file = files.get(exchange.getRequestURI().getPath());
            byte[] body = file == null ? new byte[0] : file.getBytes(StandardCharsets.UTF_8);
            // An unknown path gets a 404 with no body. A length of -1 tells HttpServer that no
            // body follows, whereas 0 would mean chunked.
            exchange.sendResponseHeaders(file == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("aerosol.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void close() {
        // aerosol.server still points here after stop, until AppTestBase's @After resets it.
        server.stop(0);
    }
}
