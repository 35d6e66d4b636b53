package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import standin.CatalogueServer.Site;

/**
 * Stand-in for Real-Debrid's device sign-in (a sign-in service, not the real one):
 * api.real-debrid.com hands out a device code and a user code (GET /oauth/v2/device/code), and its
 * token endpoint (POST /oauth/v2/token) answers "authorization_pending" until the user code has been
 * entered on real-debrid.com/device (POST code=...), then grants the tokens once; the refresh token
 * it granted renews the access token. Its unrestrict call is CatalogueServer's.
 */
public final class RealDebridServer {

    /** device code -> user code; a user code once entered on the device page is marked approved. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> APPROVED = new ConcurrentHashMap<>();

    private RealDebridServer() {
    }

    public static void install() {
        StandInServer.site("api.real-debrid.com", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException, JSONException {
                if (path.equals("/oauth/v2/device/code") && !StandInServer.query(exchange).getOrDefault("client_id", "").isEmpty()) {
                    Random random = new Random();
                    String device = Long.toHexString(random.nextLong());
                    String user = String.format("%08X", random.nextInt() & 0x7fffffff);
                    CODES.put(device, user);
                    StandInServer.send(exchange, 200, "application/json", new JSONObject().put("device_code", device)
                            .put("user_code", user).put("interval", 5).put("expires_in", 120)
                            .put("verification_url", "https://real-debrid.com/device").toString());
                } else if (path.equals("/oauth/v2/token") && exchange.getRequestMethod().equals("POST")) {
                    Map<String, String> form = StandInServer.form(exchange);
                    String code = form.getOrDefault("code", "");
                    String user = CODES.get(code);
                    if (code.startsWith("refresh-") && CODES.containsValue(code.substring(8))) {
                        // a refresh token it issued renews the access token
                        StandInServer.send(exchange, 200, "application/json", new JSONObject()
                                .put("access_token", "access-" + code.substring(8) + "-renewed").put("refresh_token", code)
                                .put("expires_in", 3600).put("token_type", "Bearer").toString());
                    } else if (user == null || form.getOrDefault("client_secret", "").isEmpty()) {
                        StandInServer.send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                    } else if (APPROVED.remove(user) == null) {
                        StandInServer.send(exchange, 403, "application/json", "{\"error\":\"authorization_pending\"}");
                    } else {
                        StandInServer.send(exchange, 200, "application/json", new JSONObject()
                                .put("access_token", "access-" + user).put("refresh_token", "refresh-" + user)
                                .put("expires_in", 3600).put("token_type", "Bearer").toString());
                    }
                } else if (path.equals("/rest/1.0/unrestrict/link")) {
                    CatalogueServer.UNRESTRICT.handle(exchange);
                } else {
                    StandInServer.send(exchange, 404, "application/json", "{\"error\":\"unknown_ressource\"}");
                }
            }
        });
        StandInServer.site("real-debrid.com", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException {
                String code = exchange.getRequestMethod().equals("POST") ? StandInServer.form(exchange).get("code") : null;
                if (path.equals("/device") && CODES.containsValue(String.valueOf(code))) {
                    APPROVED.put(code, true);
                    StandInServer.send(exchange, 200, "text/plain", "Application allowed");
                } else {
                    StandInServer.send(exchange, 404, "text/plain", "Unknown code");
                }
            }
        });
    }
}
