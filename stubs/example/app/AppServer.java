package example.app;

import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app's server (https://app.example), which isn't here: a tiny HTTP server on
 * 127.0.0.1 (a free port) for the calls the app makes. POST /api/check-sku and POST
 * /api/custom-icons (the icons picked, a JSON list) accept the request; POST /api/verify-purchase
 * confirms a purchase only when the billing stand-in holds its token, and answers with a
 * signed-token stand-in. While failing is set, every call answers 500.
 */
public final class AppServer {
    private final HttpServer server;
    private final InAppBillingService store;
    /** Each request as "path body". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean failing;

    public AppServer(InAppBillingService store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        int code = 404;
        String answer = "";
        try {
            if (failing) {
                code = 500;
            } else if (path.equals("/api/check-sku") || path.equals("/api/custom-icons") && new JSONArray(body).length() > 0) {
                code = 200;
                answer = "{}";
            } else if (path.equals("/api/verify-purchase")) {
                String token = new JSONObject(body).getString("purchaseToken");
                code = store.holds(token) ? 200 : 403;
                answer = code == 200 ? "verified." + token : "";
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
