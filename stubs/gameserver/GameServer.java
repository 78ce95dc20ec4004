/*
 * Stand-in for the game's server, on localhost only: GET /conf serves the configuration profile,
 * POST /contact takes the contact form, POST /coins checks a purchase receipt.
 */

package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class GameServer {

    // Same shape and bands as ConfigManager's default profile; ads wait for 3 played games.
    private static final String PROFILE = "{\"Ads\":{\"default\":{\"game_start\":true,\"game_new\":true,"
            + "\"game_end\":true,\"min_played\":3,\"frequences\":{\"default\":0,\"days\":[{\"enabled\":false}]}}},"
            + "\"Games\":{\"settings\":{\"normal_1\":{\"default\":{\"min\":0,\"max\":30}},"
            + "\"normal_3\":{\"default\":{\"min\":30,\"max\":60}},\"vegas_1\":{\"default\":{\"min\":10,\"max\":80}},"
            + "\"vegas_3\":{\"default\":{\"min\":30,\"max\":100}},\"daily_challenge\":{\"default\":{\"min\":40,\"max\":70}},"
            + "\"winning_deal\":{\"default\":{\"min\":70,\"max\":100}}}}}";
    private static final List<String> CONTACT_FIELDS = Arrays.asList("email", "message", "device", "version",
            "lang", "country", "os", "app_name", "os_name");

    private final HttpServer server;
    /** The forms posted to /contact and /coins, oldest first. */
    public final List<Map<String, String>> receivedForms = new CopyOnWriteArrayList<>();

    private GameServer(HttpServer server) {
        this.server = server;
    }

    public static GameServer start(int port) throws IOException {
        GameServer game = new GameServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        game.server.createContext("/conf", exchange -> game.answer(exchange, "GET", PROFILE));
        game.server.createContext("/contact", exchange -> {
            Map<String, String> form = game.readForm(exchange);
            boolean complete = form.keySet().containsAll(CONTACT_FIELDS) && !form.get("message").isEmpty();
            game.answer(exchange, "POST", "{\"status\":" + (complete ? 20000 : 40000) + "}");
        });
        game.server.createContext("/coins", exchange -> {
            Map<String, String> form = game.readForm(exchange);
            String answer = "{\"status\":\"bad_receipt\"}";
            try {
                if (form.get("signature") != null) {
                    String productId = new JSONObject(form.get("receipt")).getString("productId");
                    answer = new JSONObject().put("status", "valid_receipt").put("product_id", productId).toString();
                }
            } catch (Exception e) {
                // Missing or malformed receipt: stays a bad receipt.
            }
            game.answer(exchange, "POST", answer);
        });
        game.server.start();
        return game;
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        receivedForms.add(form);
        return form;
    }

    private void answer(HttpExchange exchange, String method, String json) throws IOException {
        boolean allowed = method.equals(exchange.getRequestMethod());
        byte[] body = (allowed ? json : "{\"status\":40500}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(allowed ? 200 : 405, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
