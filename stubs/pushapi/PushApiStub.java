// Stand-in for the push API server that the SDK posts to (https://app.notify.example/api/v1/ and,
// below Android 10, https://push-api.notify-legacy.example/api/v1/). That server cannot be had here;
// this small HTTPS server does the same work for runs and tests on this machine. It is not the real
// service. Start: java stubs/pushapi/PushApiStub.java target/stub.jks (after mvn test-compile made
// the key store); point the host names at this machine with a hosts file (see README).
package pushapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PushApiStub {
    /** Cookie token of each registered token_id. */
    public final Map<String, String> cookieByToken = new ConcurrentHashMap<>();
    /** Device fields last sent under each cookie token. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** Cookie token of each location request. */
    public final List<String> locations = new CopyOnWriteArrayList<>();
    /** One line for each request served. */
    public final List<String> served = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    private PushApiStub(HttpsServer server) {
        this.server = server;
    }

    public static PushApiStub start(int port, String keyStorePath, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        PushApiStub stub = new PushApiStub(server);
        server.createContext("/api/v1/", stub::handle);
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String cookie = cookieToken(exchange.getRequestHeaders().getFirst("Cookie"));
        boolean known = cookie != null && cookieByToken.containsValue(cookie);
        int status;
        String body;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"error\": \"POST only\"}";
        } else if (path.equals("/api/v1/add/")) {
            String token = form.get("token_id");
            if (token == null || token.isEmpty()) {
                status = 400;
                body = "{\"error\": \"token_id is required\"}";
            } else {
                String cookieToken = cookieByToken.computeIfAbsent(token, t -> UUID.randomUUID().toString());
                exchange.getResponseHeaders().add("Set-Cookie", "ralterel_token=" + cookieToken + "; Path=/");
                status = 200;
                body = "{\"cookie_token\": \"" + cookieToken + "\"}";
            }
        } else if ((path.equals("/api/v1/device/create/") || path.equals("/api/v1/location/")) && !known) {
            status = 401;
            body = "{\"error\": \"unknown or missing ralterel_token\"}";
        } else if (path.equals("/api/v1/device/create/")) {
            devices.put(cookie, form);
            status = 201;
            body = "{\"status\": \"created\"}";
        } else if (path.equals("/api/v1/location/")) {
            locations.add(cookie);
            status = 200;
            body = "{\"status\": \"recorded\"}";
        } else {
            status = 404;
            body = "";
        }
        String line = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path
                + " cookie=" + cookie + " form=" + form + " -> " + status + " " + body;
        served.add(line);
        System.out.println("push-api stub: " + line);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An application/x-www-form-urlencoded body, as the SDK sends it. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String cookieToken(String header) {
        if (header == null)
            return null;
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith("ralterel_token="))
                return part.substring("ralterel_token=".length());
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        String keyStore = args.length > 0 ? args[0] : "target/stub.jks";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(port, keyStore, "changeit".toCharArray());
        System.out.println("push-api stub: listening on port " + port);
    }
}
