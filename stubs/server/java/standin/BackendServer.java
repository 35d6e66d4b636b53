package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the app's own backend (App.baseUrl, backend.example): the device registration for
 * push messages (a plain stand-in: it keeps nothing and answers "ok"). Other areas add their paths here.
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
    }
}
