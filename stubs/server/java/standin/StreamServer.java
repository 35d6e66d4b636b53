package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.CatalogueServer.Site;

/**
 * Stand-in for the stream hosts that the players read (not the real sites), from
 * data/streams/streams.json (made-up titles):
 * - yesmovies.example, the bundle series' source service: movie_token?eid=&mid= answers the
 *   episode's two tokens (only for an episode of that movie), movie_sources/{eid}?x=&y= its
 *   playlist of files (only with the right tokens), movie_embed/{eid} the page of its embed stream;
 * - stream.example, the episode and embed pages: /e/{name}.html and /streaming.php?id={name} hold
 *   the stream in a video element of #player;
 * - xmovies8.es, the player service: load_player_v3?id= answers the address of the id's playlist,
 *   /ajax/movie/playlist/{id} the playlist of its parts;
 * - video.googleusercontent.example and cdn.unlisted.example, the files (a 2-second clip);
 * - foo.example, the blank page the players' web view rests on.
 * The pages and ids of the title pages' made-up titles on yesmovies.example and xmovies8.es are
 * StreamSitesServer's: they are handed on there.
 */
public final class StreamServer {

    private StreamServer() {
    }

    public static void install() {
        StandInServer.site("yesmovies.example", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException, JSONException {
                yesMovies(exchange);
            }
        });
        StandInServer.site("stream.example", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException, JSONException {
                String name = path.equals("/streaming.php") ? StandInServer.query(exchange).get("id")
                        : path.replaceFirst("^/e/(.*)\\.html$", "$1");
                JSONObject pages = data().getJSONObject("pages");
                if (name == null || !pages.has(name)) {
                    StandInServer.send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
                    return;
                }
                StandInServer.send(exchange, 200, "text/html", "<html><head><title>" + name + "</title></head><body>"
                        + "<div id=\"player\"><video src=\"" + pages.getString(name) + "\" controls preload=\"none\" width=\"640\" height=\"360\"></video></div>"
                        + "</body></html>");
            }
        });
        StandInServer.site("xmovies8.es", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException, JSONException {
                String id = path.equals("/ajax/movie/load_player_v3") ? StandInServer.query(exchange).get("id")
                        : path.replaceFirst("^/ajax/movie/playlist/", "");
                JSONObject playlists = data().getJSONObject("playlists");
                if (id == null || !playlists.has(id)) {
                    StreamSitesServer.XMOVIES.handle(exchange); // the title pages' films and series
                } else if (path.equals("/ajax/movie/load_player_v3")) {
                    StandInServer.send(exchange, 200, "application/json",
                            new JSONObject().put("value", "//xmovies8.es/ajax/movie/playlist/" + id + "?p=1").toString());
                } else {
                    JSONArray playlist = new JSONArray();
                    JSONArray files = playlists.getJSONArray(id);
                    for (int i = 0; i < files.length(); i++) {
                        playlist.put(new JSONObject().put("file", files.getString(i)));
                    }
                    StandInServer.send(exchange, 200, "application/json", new JSONObject().put("playlist", playlist).toString());
                }
            }
        });
        HttpHandler files = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.send(exchange, 200, "video/mp4", StandInServer.data("ads/clip.mp4"));
            }
        };
        StandInServer.site("video.googleusercontent.example", files);
        StandInServer.site("cdn.unlisted.example", files);
        StandInServer.site("foo.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.send(exchange, 200, "text/html", "<html><body></body></html>");
            }
        });
    }

    private static void yesMovies(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandInServer.query(exchange);
        JSONObject movies = data().getJSONObject("movies");
        if (path.equals("/ajax/movie_token")) {
            String eid = query.get("eid");
            JSONObject movie = movies.optJSONObject(String.valueOf(query.get("mid")));
            if (movie != null && movie.getJSONObject("episodes").has(eid)) {
                StandInServer.send(exchange, 200, "text/javascript", "_x='" + token("x", eid) + "', _y='" + token("y", eid) + "';");
                return;
            }
        } else if (path.startsWith("/ajax/movie_sources/")) {
            String eid = path.substring("/ajax/movie_sources/".length());
            JSONArray sources = episode(movies, eid);
            if (sources != null && token("x", eid).equals(query.get("x")) && token("y", eid).equals(query.get("y"))) {
                JSONObject playlist = new JSONObject().put("playlist", new JSONArray().put(new JSONObject().put("sources", sources)));
                StandInServer.send(exchange, 200, "application/json", playlist.toString());
                return;
            }
        } else if (path.startsWith("/ajax/movie_embed/")) {
            JSONObject embeds = data().getJSONObject("embeds");
            String eid = path.substring("/ajax/movie_embed/".length());
            if (embeds.has(eid)) {
                StandInServer.send(exchange, 200, "application/json", new JSONObject().put("src", embeds.getString(eid)).toString());
                return;
            }
        }
        StreamSitesServer.YESMOVIES.handle(exchange); // the title pages' films and series
    }

    private static JSONArray episode(JSONObject movies, String eid) throws JSONException {
        for (Iterator<String> ids = movies.keys(); ids.hasNext(); ) {
            JSONArray sources = movies.getJSONObject(ids.next()).getJSONObject("episodes").optJSONArray(eid);
            if (sources != null) {
                return sources;
            }
        }
        return null;
    }

    /** An episode's token, the same at every ask. */
    private static String token(String name, String eid) {
        return Integer.toHexString((name + eid).hashCode());
    }

    private static JSONObject data() throws IOException, JSONException {
        return new JSONObject(StandInServer.text("streams/streams.json"));
    }
}
