package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the app's own backend (App.baseUrl, backend.example): the device registration for
 * push messages (a plain stand-in: it keeps nothing and answers "ok"). Other areas add their paths here.
 * Its API host (App.apiBaseUrl2, api.backend.example) serves the servers' stats; its config host
 * (App.lastLanguage, config.backend.example) the Real-Debrid client credentials.
 */
public final class BackendServer {

    private BackendServer() {
    }

    public static void install() {
        StandInServer.site("backend.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = StandInServer.query(exchange);
                if (path.equals("/projects/scripts/api/register_device_freeflix.php")
                        && query.containsKey("token") && query.containsKey("guid")) {
                    StandInServer.send(exchange, 200, "text/plain", "ok");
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
                } else {
                    StandInServer.send(exchange, 404, "text/plain", "not found");
                }
            }
        });
    }
}
