package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Trakt's check-in (api.trakt.tv POST /checkin; a sign-in service, a plain stand-in):
 * with a bearer token, the API key and version 2, a body naming a movie, or a show and its episode,
 * is checked in (201, the item back with a time); anything else is refused.
 */
public final class TraktServer {

    private TraktServer() {
    }

    public static void install() {
        StandInServer.site("api.trakt.tv", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                if (!exchange.getRequestURI().getPath().equals("/checkin") || !exchange.getRequestMethod().equals("POST")) {
                    StandInServer.send(exchange, 404, "application/json", "{}");
                } else if (!bearer.matches("Bearer \\S+") || exchange.getRequestHeaders().getFirst("trakt-api-key") == null
                        || !"2".equals(exchange.getRequestHeaders().getFirst("trakt-api-version"))) {
                    StandInServer.send(exchange, 401, "application/json", "{}");
                } else {
                    try {
                        JSONObject body = new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
                        if (body.has("movie") || (body.has("show") && body.has("episode"))) {
                            StandInServer.send(exchange, 201, "application/json", body.put("id", 1).put("watched_at", "2018-03-01T20:00:00.000Z").toString());
                            return;
                        }
                    } catch (JSONException e) {
                        // an unreadable body is refused like an incomplete one
                    }
                    StandInServer.send(exchange, 422, "application/json", "{}");
                }
            }
        });
    }
}
