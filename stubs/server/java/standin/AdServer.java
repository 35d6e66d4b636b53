package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the video-ad SDK's ad service (not the real service): the ad server that answers
 * the SDK's ad requests with the ads of data/ads/ads.json, the VAST tags, videos and images of those
 * ads, the tracking and click URLs they name (a click redirects to its "to" parameter), the
 * advertiser's landing page, and the SDK's log endpoint. Every hit is recorded by StandInServer.
 */
public final class AdServer {

    private AdServer() {
    }

    public static void install() {
        StandInServer.site("ads.sdk.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests(exchange);
            }
        });
        StandInServer.site("vast.sdk.example", files("text/xml"));
        StandInServer.site("media.sdk.example", files(null));
        StandInServer.site("track.sdk.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String to = StandInServer.query(exchange).get("to");
                if (exchange.getRequestURI().getPath().startsWith("/click") && to != null) {
                    exchange.getResponseHeaders().set("Location", to);
                    StandInServer.send(exchange, 302, "text/plain", "");
                } else {
                    StandInServer.send(exchange, 200, "image/gif", "");
                }
            }
        });
        StandInServer.site("advertiser.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.send(exchange, 200, "text/html",
                        "<html><body><h1>Advertiser page " + exchange.getRequestURI().getPath() + "</h1></body></html>");
            }
        });
        StandInServer.site("sdklogs.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.body(exchange);
                StandInServer.send(exchange, 200, "application/json", "{}");
            }
        });
    }

    /**
     * POST /requests: the app key comes as Authorization, the request as JSON. The answer holds
     * at most "count" ads of the placement; an unknown placement has none.
     */
    private static void requests(HttpExchange exchange) throws IOException {
        String appKey = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/requests")) {
            StandInServer.send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
            return;
        }
        if (appKey == null || appKey.trim().isEmpty()) {
            StandInServer.send(exchange, 401, "application/json", "{\"error\":\"unknown app\"}");
            return;
        }
        try {
            JSONObject request = new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
            String placement = request.optString("placement");
            JSONArray all = new JSONObject(StandInServer.text("ads/ads.json")).optJSONArray(placement);
            JSONArray ads = new JSONArray();
            for (int i = 0; all != null && i < all.length() && i < request.optInt("count", 1); i++) {
                ads.put(all.get(i));
            }
            JSONObject response = new JSONObject().put("placement", placement).put("ads", ads);
            StandInServer.send(exchange, 200, "application/json", response.toString());
        } catch (org.json.JSONException e) {
            StandInServer.send(exchange, 400, "application/json", "{\"error\":\"bad request\"}");
        }
    }

    /** GET /NAME: the data file ads/NAME. */
    private static HttpHandler files(final String contentType) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(1);
                byte[] bytes;
                try {
                    bytes = StandInServer.data("ads/" + name);
                } catch (IOException missing) {
                    StandInServer.send(exchange, 404, "text/plain", "no " + name);
                    return;
                }
                StandInServer.send(exchange, 200, contentType != null ? contentType
                        : name.endsWith(".mp4") ? "video/mp4" : "image/png", bytes);
            }
        };
    }
}
