package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the app's own backend (App.baseUrl, backend.example): the device registration for
 * push messages and the unregistration of a pro device (plain stand-ins: they keep nothing and answer
 * "ok"), the catalogue's posters. Other areas add their paths here.
 * Its API host (App.apiBaseUrl2, api.backend.example) serves the servers' stats and the donation check
 * (always "not pro": no donation is known here); its config host (App.lastLanguage,
 * config.backend.example) the Real-Debrid client credentials and the update settings
 * (backend/update_status.json, of the kind updateType names), whose package downloads.example serves.
 */
public final class BackendServer {

    private BackendServer() {
    }

    /** The kind of the update that the config host offers (update_status_v2.json): "optional" or "mandatory". */
    public static volatile String updateType = "optional";

    public static void install() {
        updateType = "optional";
        // the new version's package, where the update settings point
        StandInServer.site("downloads.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().equals("/update.apk")) {
                    StandInServer.send(exchange, 200, "application/vnd.android.package-archive", StandInServer.data("backend/update.apk"));
                } else {
                    StandInServer.send(exchange, 404, "text/plain", "not found");
                }
            }
        });
        StandInServer.site("backend.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = StandInServer.query(exchange);
                if (path.equals("/projects/scripts/api/register_device_freeflix.php")
                        && query.containsKey("token") && query.containsKey("guid")) {
                    StandInServer.send(exchange, 200, "text/plain", "ok");
                } else if (path.equals("/projects/scripts/api/unregister_device_for_ads.php") && query.containsKey("email")) {
                    StandInServer.send(exchange, 200, "text/plain", "ok");
                } else if (path.matches("/images[^/]*/(.+/)?[^/]+\\.jpg") && poster(path.replaceFirst(".*/(.+)\\.jpg$", "$1"))) {
                    StandInServer.send(exchange, 200, "image/png", StandInServer.data("titles/poster.png"));
                } else {
                    StandInServer.send(exchange, 404, "text/plain", "not found");
                }
            }
        });
        // the API host (App.apiBaseUrl2): the servers' request counts, from data/backend; the cartoons, anime and
        // WWE (ShowsServer); the search and news (DiscoverServer), which hands the titles on to CatalogueServer
        StandInServer.site("api.backend.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().equals("/api_v2/code/v2/get_servers_stats.php")) {
                    StandInServer.send(exchange, 200, "application/json", StandInServer.data("backend/servers_stats.json"));
                } else if (exchange.getRequestURI().getPath().equals("/tools/check_remove_ads_status.php")) {
                    // the donation check: no donation is known here, every address is "not pro"
                    StandInServer.send(exchange, 200, "application/json", "[{\"email\":" + org.json.JSONObject.quote(
                            String.valueOf(StandInServer.query(exchange).get("email"))) + ",\"status\":\"0\"}]");
                } else if (!ShowsServer.api(exchange)) {
                    DiscoverServer.BACKEND.handle(exchange);
                }
            }
        });
        // the config host (App.lastLanguage): Real-Debrid's client credentials (R.string.rd_dat), made up
        StandInServer.site("config.backend.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().equals("/config/rd.example.json")) {
                    StandInServer.send(exchange, 200, "application/json", "{\"rd_c\":\"standin-client\",\"rd_s\":\"standin-secret\"}");
                } else if (exchange.getRequestURI().getPath().equals("/projects/scripts/api/00000000update_status_v2.json")) {
                    StandInServer.send(exchange, 200, "application/json",
                            StandInServer.text("backend/update_status.json").replace("\"optional\"", "\"" + updateType + "\""));
                } else {
                    StandInServer.send(exchange, 404, "text/plain", "not found");
                }
            }
        });
    }

    /** A poster of the catalogue: the name is a title's slug or its id on a server. */
    static boolean poster(String name) {
        try {
            if (CatalogueServer.byId(name) != null) return true;
            for (int i = 0; i < CatalogueServer.all().length(); i++) {
                if (CatalogueServer.slug(CatalogueServer.all().getJSONObject(i)).equals(name)) return true;
            }
            return false;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
