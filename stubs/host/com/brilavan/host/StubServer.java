/*
 * Stand-in for every server the code names (ad service, sign server, WeChat config and OAuth, ...):
 * none of them can be had here. One local HTTP server on 127.0.0.1 and a free port; the JVM's
 * http.proxyHost/http.proxyPort point every plain-HTTP request at it, so a request arrives with its
 * absolute URL and Host header unchanged, and the server answers by host and path. An https URL cannot
 * pass that proxy, so once the server runs, this JVM opens https URLs as plain http through the same
 * proxy (the code's own https hosts reach the stand-in too). Answers are built from the request. Every
 * request is logged and kept in requests().
 */
package com.brilavan.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    /** One request as the server saw it. */
    public static final class Request {
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;

        Request(String host, String path, Map<String, String> query, byte[] body) {
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return host + path + (query.isEmpty() ? "" : "?" + query);
        }
    }

    /** An answer: status, content type and bytes. */
    public static final class Response {
        final int status;
        final String type;
        final byte[] body;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Response text(String type, String text) {
            return new Response(200, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Route {
        Response answer(Request request) throws Exception;
    }

    private static final Map<String, Route> ROUTES = new LinkedHashMap<>();
    private static final List<Request> REQUESTS = Collections.synchronizedList(new ArrayList<Request>());
    private static HttpServer sServer;

    private StubServer() {
    }

    /** Adds an answer for host + path ("*" as host: any host, for the server's own creatives). */
    public static synchronized void route(String host, String path, Route route) {
        ROUTES.put(host + path, route);
    }

    /** Starts the server once and points the JVM's HTTP proxy setting at it; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sServer.createContext("/", StubServer::handle);
            sServer.setExecutor(Executors.newCachedThreadPool());
            sServer.start();
            installRoutes();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
        if (System.getProperty("stubserver.https") == null) {
            System.setProperty("stubserver.https", "http");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
                }
            } : null);
        }
        return baseUrl();
    }

    /** Each area's routes, in a class of its own beside this one. */
    private static void installRoutes() {
        PayRoutes.install();
        WeChatRoutes.install();
        AdServerRoutes.install();
        VideoRoutes.install();
    }

    /** The server's own address, for the creatives it serves. */
    public static String baseUrl() {
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    public static List<Request> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    public static void clearRequests() {
        REQUESTS.clear();
    }

    public static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":") && uri.getHost() == null) {
            host = host.substring(0, host.indexOf(':'));
        }
        byte[] body = readAll(exchange.getRequestBody());
        Request request = new Request(host, uri.getPath(), parseQuery(uri.getRawQuery()), body);
        REQUESTS.add(request);
        System.out.println("StubServer: " + exchange.getRequestMethod() + " " + request);
        Route route;
        synchronized (StubServer.class) {
            route = ROUTES.get(host + uri.getPath());
            if (route == null) {
                route = ROUTES.get("*" + uri.getPath());
            }
        }
        Response response;
        try {
            response = route != null ? route.answer(request) : new Response(404, "text/plain", new byte[0]);
        } catch (Exception e) {
            response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
