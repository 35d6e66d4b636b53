package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.CatalogueServer.Site;

/**
 * Stand-in for the cartoon, anime and WWE sources (not the real services), from the made-up titles of
 * data/shows/shows.json:
 * - the backend's API host (App.apiBaseUrl2, api.backend.example, whose site is BackendServer's and
 *   hands these paths on here): the cartoon catalogue (get_cartoons.php: genre, year, sort_by
 *   popular / latest / rating, pages of PAGE from page 0), the cartoon search (cartoon_search_v4.php),
 *   the anime search of one source (anime_search_v4.php: server 1 anime9, 2 anime123) and the WWE
 *   search (wwe_search.php; without a query, every show); a search matches the words of the title;
 * - toons.example: a cartoon's page (its episodes, newest first, in .les-content) and its episodes;
 * - 9anime.ch: an anime's page (one .server per source, each a list of episode links; the page marks
 *   the episode it opens on as active) and its episodes;
 * - wwe.example: a show's page (its parts in #list-eps, which a one-part show's page leaves out, its
 *   player id in a load_player script; the parts play from the player service's playlist of that id)
 *   and the posters.
 * An episode's address answers with the stream itself (the stand-in ad server's 2-second clip).
 * A page or an episode that no title has answers 404.
 */
public final class ShowsServer {

    static final int PAGE = 4;
    static final String[] ANIME_SOURCES = {"anime9", "anime123"};

    private ShowsServer() {
    }

    /** The API host's paths of this area (BackendServer's site hands them on here); false for another path. */
    static boolean api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.matches("/api_v2/code/main/(get_cartoons|cartoon_search_v4|anime_search_v4|wwe_search)\\.php")) {
            return false;
        }
        API.handle(exchange);
        return true;
    }

    private static final Site API = new Site() {
        @Override
        void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException, JSONException {
            String query = q.containsKey("q") ? q.get("q") : "";
            JSONArray rows = new JSONArray();
            if (path.endsWith("/wwe_search.php")) {
                for (JSONObject show : matching("wwe", query)) {
                    rows.put(new JSONObject().put("title", show.getString("title"))
                            .put("url", "https://wwe.example/show/" + show.getString("slug"))
                            .put("info_url", "https://wwe.example/img/" + show.getString("slug") + ".png"));
                }
            } else if (path.endsWith("/anime_search_v4.php")) {
                int server = q.containsKey("server") && q.get("server").matches("[12]") ? Integer.parseInt(q.get("server")) : 0;
                for (JSONObject anime : matching("anime", query)) {
                    if (server > 0 && anime.getString("server").equals(ANIME_SOURCES[server - 1])) {
                        rows.put(anime(anime));
                    }
                }
            } else if (path.endsWith("/cartoon_search_v4.php")) {
                for (JSONObject cartoon : matching("cartoons", query)) {
                    rows.put(cartoon(cartoon));
                }
            } else {
                List<JSONObject> cartoons = catalogue(q.get("genre"), q.get("year"), q.get("sort_by"));
                int page = q.containsKey("page") && q.get("page").matches("\\d+") ? Integer.parseInt(q.get("page")) : 0;
                for (int i = page * PAGE; i < Math.min(cartoons.size(), (page + 1) * PAGE); i++) {
                    rows.put(cartoon(cartoons.get(i)));
                }
            }
            StandInServer.send(exchange, 200, "application/json", rows.toString());
        }
    };

    /** Installs its sites and the backend's (whose API host hands this area's paths on here). */
    public static void install() {
        BackendServer.install();
        StandInServer.site("toons.example", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException, JSONException {
                JSONObject cartoon = bySlug("cartoons", path.replaceFirst("^/cartoon/", ""));
                if (path.startsWith("/episode.php") && q.containsKey("id") && episode("cartoons", q.get("id"))) {
                    stream(exchange);
                } else if (path.startsWith("/img/")) {
                    StandInServer.send(exchange, 200, "image/png", StandInServer.data("livetv/logo.png"));
                } else if (path.startsWith("/cartoon/") && cartoon != null) {
                    StringBuilder links = new StringBuilder();
                    for (int n = cartoon.getInt("episodes"); n >= 1; n--) {
                        links.append("<a href=\"https://toons.example/episode.php?id=").append(cartoon.getString("slug")).append('-').append(n)
                                .append("\">").append(n).append("</a>\n");
                    }
                    page(exchange, cartoon.getString("title"), "<div class=\"les-content\">\n" + links + "</div>");
                } else {
                    notFound(exchange);
                }
            }
        });
        StandInServer.site("9anime.ch", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException, JSONException {
                String[] parts = path.replaceFirst("^/watch/", "").split("/");
                JSONObject anime = path.startsWith("/watch/") ? bySlug("anime", parts[0]) : null;
                if (anime == null) {
                    notFound(exchange);
                } else if (parts.length == 2 && parts[1].matches("ep-\\d+") && episodeOf(anime, q.get("server"), parts[1])) {
                    stream(exchange);
                } else if (parts.length == 1) {
                    StringBuilder servers = new StringBuilder();
                    JSONArray list = anime.getJSONArray("servers");
                    for (int s = 0; s < list.length(); s++) {
                        JSONObject server = list.getJSONObject(s);
                        servers.append("<div class=\"server row\" data-id=\"").append(server.getString("id")).append("\" data-type=\"")
                                .append(server.getString("type")).append("\"><ul class=\"episodes\">\n");
                        for (int n = 1; n <= server.getInt("episodes"); n++) {
                            // the page opens on the last source's first episode
                            servers.append("<li><a href=\"/watch/").append(anime.getString("slug")).append("/ep-").append(n)
                                    .append("?server=").append(server.getString("id")).append("\" data-id=\"").append(anime.getString("id"))
                                    .append(server.getString("id")).append(n).append("\"").append(s == list.length() - 1 && n == 1 ? " class=\"active\"" : "")
                                    .append(">").append(n).append("</a></li>\n");
                        }
                        servers.append("</ul></div>\n");
                    }
                    page(exchange, anime.getString("title"), servers.toString());
                } else {
                    notFound(exchange);
                }
            }
        });
        StandInServer.site("wwe.example", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException, JSONException {
                JSONObject show = bySlug("wwe", path.replaceFirst("^/show/", ""));
                if (path.startsWith("/img/")) {
                    StandInServer.send(exchange, 200, "image/png", StandInServer.data("livetv/logo.png"));
                } else if (path.startsWith("/show/") && show != null) {
                    String player = show.getString("player");
                    StringBuilder parts = new StringBuilder("<ul id=\"list-eps\">\n");
                    for (int n = 1; n <= show.getInt("parts"); n++) {
                        parts.append("<li><a href=\"#part-").append(n).append("\" onclick=\"load_player('").append(player).append("', ")
                                .append(n).append(")\">Part ").append(n).append("</a></li>\n");
                    }
                    page(exchange, show.getString("title"), (show.getInt("parts") > 1 ? parts + "</ul>\n" : "") + "<div id=\"player\"></div>\n"
                            + "<script>function load_player(id, part) { document.getElementById('player').title = id + '/' + part; }</script>\n"
                            + "<script>load_player('" + player + "', 1);</script>");
                } else {
                    notFound(exchange);
                }
            }
        });
    }

    /** The catalogue's cartoons of the genre and the year (empty: any), in the order asked for. */
    static List<JSONObject> catalogue(String genre, String year, String sort) throws IOException, JSONException {
        List<JSONObject> cartoons = new ArrayList<>();
        for (JSONObject cartoon : matching("cartoons", "")) {
            boolean genreOk = genre == null || genre.isEmpty() || cartoon.getString("genres").toLowerCase(Locale.US).contains(genre.toLowerCase(Locale.US));
            if (genreOk && (year == null || year.isEmpty() || cartoon.getString("year").equals(year))) {
                cartoons.add(cartoon);
            }
        }
        final String key = "latest".equals(sort) ? "year" : "rating".equals(sort) ? "rating" : "views";
        Collections.sort(cartoons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(Double.parseDouble(b.optString(key, "0")), Double.parseDouble(a.optString(key, "0")));
            }
        });
        return cartoons;
    }

    /** The area's titles that hold every word of the query (case aside), in the data file's order. */
    static List<JSONObject> matching(String area, String query) throws IOException, JSONException {
        JSONArray all = new JSONObject(StandInServer.text("shows/shows.json")).getJSONArray(area);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            String title = all.getJSONObject(i).getString("title").toLowerCase(Locale.US);
            boolean match = true;
            for (String word : query.toLowerCase(Locale.US).trim().split("\\s+")) {
                match &= title.contains(word);
            }
            if (match) {
                found.add(all.getJSONObject(i));
            }
        }
        return found;
    }

    static JSONObject bySlug(String area, String slug) throws IOException, JSONException {
        for (JSONObject item : matching(area, "")) {
            if (item.getString("slug").equals(slug)) {
                return item;
            }
        }
        return null;
    }

    /** Whether "slug-n" names an episode of one of the area's titles. */
    static boolean episode(String area, String id) throws IOException, JSONException {
        int dash = id.lastIndexOf('-');
        JSONObject item = dash < 0 ? null : bySlug(area, id.substring(0, dash));
        return item != null && id.substring(dash + 1).matches("\\d+")
                && Integer.parseInt(id.substring(dash + 1)) >= 1 && Integer.parseInt(id.substring(dash + 1)) <= item.getInt("episodes");
    }

    static boolean episodeOf(JSONObject anime, String serverId, String ep) throws JSONException {
        JSONArray servers = anime.getJSONArray("servers");
        int n = Integer.parseInt(ep.substring(3));
        for (int s = 0; s < servers.length(); s++) {
            if (servers.getJSONObject(s).getString("id").equals(serverId)) {
                return n >= 1 && n <= servers.getJSONObject(s).getInt("episodes");
            }
        }
        return false;
    }

    static JSONObject cartoon(JSONObject c) throws JSONException {
        return new JSONObject().put("title", c.getString("title")).put("url", "https://toons.example/cartoon/" + c.getString("slug"))
                .put("season", c.getString("season")).put("plot", c.getString("plot")).put("year", c.getString("year"))
                .put("genres", c.getString("genres")).put("server", "cartoon")
                .put("img_url", "https://toons.example/img/" + c.getString("slug") + ".png");
    }

    static JSONObject anime(JSONObject a) throws JSONException {
        return new JSONObject().put("title", a.getString("title")).put("url", "https://9anime.ch/watch/" + a.getString("slug"))
                .put("tags", a.getString("tags")).put("img_url", "https://toons.example/img/" + a.getString("slug") + ".png")
                .put("genres", a.getString("genres")).put("cast", a.getString("cast")).put("plot", a.getString("plot"))
                .put("id", a.getString("id")).put("server", a.getString("server")).put("quality", a.getString("quality"))
                .put("rating", a.getString("rating")).put("title_with_year", a.getString("title") + " (" + a.getString("year") + ")");
    }

    static void page(HttpExchange exchange, String title, String body) throws IOException {
        StandInServer.send(exchange, 200, "text/html", "<html><head><title>" + title + "</title></head><body>\n<h1>" + title + "</h1>\n"
                + body + "\n</body></html>");
    }

    static void stream(HttpExchange exchange) throws IOException {
        StandInServer.send(exchange, 200, "video/mp4", StandInServer.data("ads/clip.mp4"));
    }

    static void notFound(HttpExchange exchange) throws IOException {
        StandInServer.send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
    }
}
