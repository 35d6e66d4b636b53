/*
 * Answers subtitle searches and file downloads from local data files. An imdb parameter must match
 * exactly; otherwise query must appear, ignoring case, in the title. A season parameter requires
 * both season and episode to match. A file that is missing gives an empty 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's subtitle source (App.subtitlesUrl, subtitles.example; not a real service):
 * /search?imdb= (or ?query= words of the title) with, for an episode, &season=&episode= lists the
 * matching subtitles of data/subtitles/subtitles.json (made-up titles) with their file's address;
 * /files/{id}.srt serves the file.
 */
public final class SubtitleServer {

    private SubtitleServer() {
    }

    public static void install() {
        StandInServer.site("subtitles.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/files/")) {
                    try {
                        StandInServer.send(exchange, 200, "application/x-subrip",
                                StandInServer.data("subtitles/" + path.substring("/files/".length())));
                    } catch (IOException missing) {
                        StandInServer.send(exchange, 404, "text/plain", "");
                    }
                    return;
                }
                try {
                    search(exchange);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    private static void search(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = StandInServer.query(exchange);
        JSONArray all = new JSONArray(StandInServer.text("subtitles/subtitles.json"));
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject subtitle = all.getJSONObject(i);
            boolean title = query.containsKey("imdb") ? subtitle.getString("imdb").equals(query.get("imdb"))
                    : query.get("query") != null && subtitle.getString("title").toLowerCase().contains(query.get("query").toLowerCase());
            boolean episode = !query.containsKey("season") || (query.get("season").equals(subtitle.optString("season"))
                    && String.valueOf(query.get("episode")).equals(subtitle.optString("episode")));
            if (title && episode) {
                found.put(new JSONObject().put("id", subtitle.getString("id")).put("name", subtitle.getString("name"))
                        .put("language", subtitle.getString("language")).put("format", subtitle.getString("format"))
                        .put("url", "https://subtitles.example/files/" + subtitle.getString("id") + "." + subtitle.getString("format")));
            }
        }
        StandInServer.send(exchange, 200, "application/json", found.toString());
    }
}
