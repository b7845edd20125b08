// Stand-in for the app's HTTPS API, which can't be had here: a small HTTPS server on loopback that
// answers the three calls BackgroundLocationService makes. Its TLS key is the one the build makes
// and the tests' JVM trusts (javax.net.ssl.trustStore).
package ru.ixdabex.oroo.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStub implements AutoCloseable {
    /** A request that carried the right token, as it came. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private final String token;
    private final HttpsServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Queue<JSONObject> alerts = new ConcurrentLinkedQueue<>();

    /** Serves on a random loopback port; every call must carry "Authorization: Bearer token". */
    public ApiStub(String token) throws Exception {
        this.token = token;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public String apiBase() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public List<Request> requests() {
        return requests;
    }

    /** Queues a help alert for the next GET /api/events/notifications. */
    public void queueAlert(int notificationId, int eventId, String city, String sender) throws JSONException {
        alerts.add(new JSONObject()
            .put("notification_id", notificationId)
            .put("event_id", eventId)
            .put("city_name", city)
            .put("sender_name", sender));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer = "{}";
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (method.equals("POST") && path.matches("/api/location|/api/events/\\d+/location")) {
                requests.add(new Request(method, path, body));
            } else if (method.equals("GET") && path.equals("/api/events/notifications")) {
                requests.add(new Request(method, path, body));
                JSONArray list = new JSONArray();
                for (JSONObject alert; (alert = alerts.poll()) != null; ) list.put(alert);
                answer = new JSONObject().put("notifications", list).toString();
            } else {
                status = 404;
            }
        } catch (JSONException error) {
            status = 500;
        }
        if (status != 200) answer = "{\"error\": " + status + "}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
