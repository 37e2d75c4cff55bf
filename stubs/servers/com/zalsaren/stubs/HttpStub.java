// Stand-in for the SpyServer directory, the ip-api geolocation service and the app's update feed (JDK only).
package com.zalsaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Serves, on 127.0.0.1, from the data files in {@code http/} beside this file (read from the file system at each
 * request: system property {@code stubs.http.dir}, default {@code stubs/servers/com/zalsaren/stubs/http} relative
 * to the working directory, which is the project directory under Maven):
 * <ul>
 * <li>/directory/status.json: directory.json as it is;</li>
 * <li>/json/{host}: the ip-api answer for host from geoip.properties (host=answer), else {"status":"fail"};</li>
 * <li>/update.json: update.json as it is.</li>
 * </ul>
 */
public class HttpStub implements AutoCloseable {
    private final HttpServer server;
    private final Path dir = Paths.get(System.getProperty("stubs.http.dir", "stubs/servers/com/zalsaren/stubs/http"));

    public HttpStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/directory/status.json", ex -> send(ex, read("directory.json")));
        server.createContext("/update.json", ex -> send(ex, read("update.json")));
        server.createContext("/json/", ex -> {
            // The path carries no query string, so ip-api's fields parameter is ignored and the
            // whole stored answer is sent back.
            String host = ex.getRequestURI().getPath().substring("/json/".length());
            Properties table = new Properties();
            try (Reader r = Files.newBufferedReader(dir.resolve("geoip.properties"), StandardCharsets.UTF_8)) {
                table.load(r);
            }
            send(ex, table.getProperty(host, "{\"status\":\"fail\"}"));
        });
    }

    /** Starts serving; returns the bound port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        int bound = new HttpStub(port).start();
        System.out.println("HttpStub on http://127.0.0.1:" + bound
            + " (/directory/status.json, /json/{host}, /update.json)");
        Thread.currentThread().join();
    }
}
