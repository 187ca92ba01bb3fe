package com.opera.max.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own servers, which can't be had: one local HTTP server that the app
 * reaches the way it reaches its cluster (as an HTTP proxy to http://host/path, or directly).
 * It answers each request from what it has received and what it holds:
 * - GET /fra (header x-opera-id): the waiting list. Up to {@link #capacity} client ids are
 *   admitted (200); later ones queue (503 with X-Opera-Install-Ticket "position/length");
 *   with {@link #geoBlocked} every answer is 503 with X-Opera-Info "e=3".
 * - GET /ping: 200, or 503 while geo-blocked.
 * - POST /clientside_stats: the daily usage report, stored as posted.
 * - POST /app_avg_savings: a JSON array of app names; answers the held ratio of each one known.
 * - HEAD /clientupdate/VERSION: 200, or 299 when VERSION is in {@link #blockedVersions}.
 * - POST to any other path with a multipart body: a crash log upload, stored as posted.
 * The start command and the tests start it on the port that the app's boost.properties names,
 * and with the same answers on port 80 of that host, where the update check asks.
 */
public final class StandInServer {
    public static final int PORT = 18480;
    private static final int HTTP_PORT = 80;
    private static StandInServer instance;

    public volatile int capacity = Integer.MAX_VALUE;
    public volatile boolean geoBlocked;
    public final List<String> admitted = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> queue = Collections.synchronizedList(new ArrayList<String>());
    public final List<byte[]> reports = Collections.synchronizedList(new ArrayList<byte[]>());
    public final List<String> crashLogs = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, Double> savingsRatios = Collections.synchronizedMap(new LinkedHashMap<String, Double>());
    public final List<String> blockedVersions = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer(int port) throws IOException {
        listen(port);
        // The update check asks the cluster's host on HTTP's default port.
        try {
            listen(HTTP_PORT);
        } catch (IOException e) {
            System.out.println("Stand-in server: port " + HTTP_PORT + " can't be bound (" + e.getMessage() + "), so the update check gets no answer.");
        }
    }

    private void listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once for this class loader and returns it. */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            instance = new StandInServer(PORT);
        }
        return instance;
    }

    /** Forgets everything received and held, for a new test. */
    public synchronized void reset() {
        capacity = Integer.MAX_VALUE;
        geoBlocked = false;
        admitted.clear();
        queue.clear();
        reports.clear();
        crashLogs.clear();
        savingsRatios.clear();
        blockedVersions.clear();
        requests.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        requests.add(method + " " + exchange.getRequestURI());
        int status = 404;
        byte[] reply = new byte[0];
        if (path.equals("/fra")) {
            status = waitingList(exchange, exchange.getRequestHeaders().getFirst("x-opera-id"));
        } else if (path.equals("/ping")) {
            status = geoBlocked ? 503 : 200;
        } else if (path.equals("/clientside_stats")) {
            reports.add(body);
            status = 200;
        } else if (path.equals("/app_avg_savings")) {
            reply = savings(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            status = geoBlocked ? 503 : 200;
            if (geoBlocked) {
                exchange.getResponseHeaders().add("X-Opera-Info", "e=3");
            }
        } else if (path.startsWith("/clientupdate/")) {
            status = blockedVersions.contains(path.substring("/clientupdate/".length())) ? 299 : 200;
        } else if (method.equals("POST") && String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/form-data")) {
            crashLogs.add(new String(body, StandardCharsets.UTF_8));
            status = 200;
        }
        boolean noBody = method.equals("HEAD") || reply.length == 0;
        exchange.sendResponseHeaders(status, noBody ? -1 : reply.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    private synchronized int waitingList(HttpExchange exchange, String clientId) {
        if (geoBlocked) {
            exchange.getResponseHeaders().add("X-Opera-Info", "e=3");
            return 503;
        }
        if (clientId == null) {
            return 400;
        }
        // Admitted places free up for the head of the queue first.
        while (admitted.size() < capacity && !queue.isEmpty()) {
            admitted.add(queue.remove(0));
        }
        if (admitted.contains(clientId)) {
            return 200;
        }
        if (admitted.size() < capacity && !queue.contains(clientId)) {
            admitted.add(clientId);
            return 200;
        }
        if (!queue.contains(clientId)) {
            queue.add(clientId);
        }
        exchange.getResponseHeaders().add("X-Opera-Install-Ticket", (queue.indexOf(clientId) + 1) + "/" + queue.size());
        return 503;
    }

    private String savings(String request) {
        StringBuilder json = new StringBuilder("{");
        Matcher names = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(request);
        while (names.find()) {
            Double ratio = savingsRatios.get(names.group(1));
            if (ratio != null) {
                json.append(json.length() > 1 ? "," : "").append('"').append(names.group(1)).append("\":").append(ratio);
            }
        }
        return json.append("}").toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
