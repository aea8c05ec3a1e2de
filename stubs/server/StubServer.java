/*
 * Stand-in for the app's server, which can't be had here. It serves over HTTPS the endpoints that
 * CindyAPI calls, and the profile photos, from the files beside it:
 *   java stubs/server/StubServer.java [folder, default stubs/server] [port, default 443]
 * The app's domain reaches it through the hosts file beside it, and its key (key.p12, password
 * changeit) is the trust store of the JVM that runs the app. It prints one line for each install
 * and push subscription that it records.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final Map<String, Map<String, String>> installs = new ConcurrentHashMap<>();
    private static final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private static List<String> girls;
    private static Path dir;

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args.length > 0 ? args[0] : "stubs/server");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        // girls.json holds a JSON array with one profile object a line.
        girls = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("girls.json"))) {
            line = line.trim();
            if (line.startsWith("{")) {
                girls.add(line.endsWith(",") ? line.substring(0, line.length() - 1) : line);
            }
        }

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("key.p12").toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/install", StubServer::install);
        server.createContext("/api/push_subscribe", StubServer::pushSubscribe);
        server.createContext("/api/girls", StubServer::girls);
        server.createContext("/photos/", StubServer::photo);
        server.start();
        System.out.println("listening on " + port);
    }

    private static void install(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        installs.put(form.getOrDefault("deviceid", ""), form);
        System.out.println("install " + form + " X-Access-Token=" + exchange.getRequestHeaders().getFirst("X-Access-Token"));
        send(exchange, 200, "application/json", "{\"installs\":" + installs.size() + "}");
    }

    private static void pushSubscribe(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        pushTokens.put(form.getOrDefault("deviceid", ""), form.getOrDefault("pushtoken", ""));
        System.out.println("push_subscribe " + form);
        send(exchange, 200, "application/json", "{\"subscriptions\":" + pushTokens.size() + "}");
    }

    private static void girls(HttpExchange exchange) throws IOException {
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        int offset;
        int limit;
        try {
            offset = Integer.parseInt(query.get("offset"));
            limit = Integer.parseInt(query.get("limit"));
        } catch (NumberFormatException e) {
            offset = -1;
            limit = 0;
        }
        if (offset < 0 || limit <= 0) {
            send(exchange, 400, "application/json", "{\"error\":\"offset >= 0 and limit > 0 are required\"}");
            return;
        }
        int from = Math.min(offset, girls.size());
        int to = (int) Math.min((long) offset + limit, girls.size());
        send(exchange, 200, "application/json", "[" + String.join(",", girls.subList(from, to)) + "]");
    }

    private static void photo(HttpExchange exchange) throws IOException {
        Path file = dir.resolve("photos").resolve(exchange.getRequestURI().getPath().substring("/photos/".length()));
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
