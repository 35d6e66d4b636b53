package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.CatalogueServer.Site;

/**
 * Stand-in for the stream hosts that the players read (not the real sites), from
 * data/streams/streams.json (made-up shows):
 * - xmovies8.es, the player service: load_player_v3?id= answers the address of the id's playlist,
 *   /ajax/movie/playlist/{id} the playlist of its parts;
 * - video.googleusercontent.example, the files (a 2-second clip);
 * - foo.example, the blank page the players' web view rests on.
 * The title and series pages' ids on yesmovies.example and xmovies8.es are StreamSitesServer's:
 * they are handed on there.
 */
public final class StreamServer {

    private StreamServer() {
    }

    public static void install() {
        StandInServer.site("yesmovies.example", StreamSitesServer.YESMOVIES);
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
        StandInServer.site("foo.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.send(exchange, 200, "text/html", "<html><body></body></html>");
            }
        });
    }

    private static JSONObject data() throws IOException, JSONException {
        return new JSONObject(StandInServer.text("streams/streams.json"));
    }
}
