package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the services behind the title and series pages (not the real services), all
 * answered from the made-up titles of titles/titles.json:
 * - the app's catalogue API (App.apiBaseUrl2, api.backend.example, whose site is BackendServer's):
 *   the launcher's pages of a server's titles (genre, year, sort, paging), a title by its id on a
 *   server, a title on all servers, a season on all servers, all seasons of a series, a title's trailer id,
 *   a title's sources on a server (those that its "sources" lists there, else none) and a title's report
 *   (taken for a title on its server, under its id and name; the request log records it);
 * - YouTube's search suggestions (suggestqueries.google.com): the titles that hold the typed words;
 * - OMDb's posters (img.omdbapi.com) by IMDb id;
 * - OMDb (www.omdbapi.com): a title's info by title, year and type, short or full plot;
 * - TMDB (api.themoviedb.org): similar titles, a title found by its IMDb id, an episode's info (its
 *   charts and search are DiscoverServer's);
 * - Real-Debrid's unrestrict call (a sign-in service: a plain stand-in that turns a known file
 *   host's link into a download link for any bearer token);
 * - the direct streams by IMDb id (stream.gomo.to): present for the titles that have one.
 * A title is on a server under the id that its "servers" names; each server's pages are on the
 * site that siteUrl gives (StreamSitesServer). The hosts that other areas' stand-ins serve too hand
 * these paths on here: installing this one installs them.
 */
public final class CatalogueServer {

    private static JSONArray titles;

    private CatalogueServer() {
    }

    /** The catalogue's paths on App.apiBaseUrl2's host (BackendServer's site hands them on here). */
    static final Site CATALOGUE = new Site() {
        @Override
        void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
            String query = q.containsKey("q") ? q.get("q").replace("ffhq", "'").trim() : "";
            if (path.endsWith("/get_movies_v4a.php")) {
                json(exchange, catalogue(q));
                return;
            } else if (path.endsWith("/get_single_movie_by_id.php")) {
                json(exchange, single(q.get("server"), q.get("id")));
                return;
            } else if (path.endsWith("/get_movie_sources.php")) {
                JSONObject t = onServer(q.get("server"), q.get("id"));
                JSONArray found = t == null || !t.has("sources") ? null : t.getJSONObject("sources").optJSONArray(q.get("server"));
                json(exchange, found == null ? new JSONArray() : found);
                return;
            } else if (path.endsWith("/report_movie.php")) {
                JSONObject t = onServer(q.get("server"), q.get("id"));
                if (t != null && t.getString("title").equals(q.get("title"))) text(exchange, "ok"); else notFound(exchange);
                return;
            }
            if (path.equals("/tools/get_trailer.php")) {
                JSONObject title = byTitle(query.replaceFirst("(?i)\\s*trailer$", ""), "", null);
                text(exchange, title == null ? "" : title.getString("trailer"));
                return;
            }
            String season = null;
            boolean otherServers = true;
            String year = q.containsKey("year") ? q.get("year") : "";
            if (path.endsWith("/movie_search_discover.php")) {
                year = "";
            } else if (path.endsWith("/movie_search_all_servers_series.php")) {
                season = q.get("season");
            } else if (path.endsWith("/movie_search_all_seasons.php")) {
                season = "";
                otherServers = false;
            } else if (!path.endsWith("/movie_search_all_servers.php")) {
                notFound(exchange);
                return;
            }
            json(exchange, rows(query, year, season, q.get("server"), otherServers));
        }
    };

    /** Real-Debrid's unrestrict call (RealDebridServer's site hands it on here). */
    static final Site UNRESTRICT = new Site() {
        @Override
        void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String link = StandInServer.form(exchange).get("link");
            if (!exchange.getRequestMethod().equals("POST")) {
                notFound(exchange);
            } else if (auth == null || !auth.matches("Bearer \\S+")) {
                send(exchange, 401, new JSONObject().put("error", "bad_token").put("error_code", 8));
            } else if (link == null || !link.matches("https?://(openload|streamango)\\.example/embed/\\d+[a-z]*")) {
                send(exchange, 503, new JSONObject().put("error", "hoster_unsupported").put("error_code", 16));
            } else {
                String file = link.substring(link.lastIndexOf('/') + 1);
                JSONObject t = byId(file.replaceAll("\\D", ""));
                String name = (t == null ? file : slug(t)) + ".1080p.mkv";
                json(exchange, new JSONObject().put("filename", name).put("filesize", 1834567890L)
                        .put("host", link.replaceFirst("https?://", "").replaceFirst("/.*", ""))
                        .put("download", "https://cdn.streams.example/rd/" + file + "/" + name).put("streamable", 1));
            }
        }
    };

    public static void install() {
        BackendServer.install();
        RealDebridServer.install();
        StandInServer.site("www.omdbapi.com", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                JSONObject t = byTitle(q.get("t"), q.containsKey("y") ? q.get("y") : "",
                        "series".equals(q.get("type")) ? Boolean.TRUE : null);
                if (t == null) {
                    json(exchange, new JSONObject().put("Response", "False").put("Error", "Movie not found!"));
                    return;
                }
                JSONObject info = new JSONObject().put("Title", t.getString("title")).put("Year", t.getString("year"))
                        .put("Rated", t.getString("rated")).put("Released", t.getString("released"))
                        .put("Runtime", t.getString("runtime")).put("Genre", t.getString("genre"))
                        .put("Director", t.getString("director")).put("Writer", t.getString("writer"))
                        .put("Actors", t.getString("actors"))
                        .put("Plot", t.getString("full".equals(q.get("plot")) ? "plotFull" : "plot"))
                        .put("Poster", "http://img.omdbapi.com/?i=" + t.getString("imdb"))
                        .put("imdbRating", t.getString("imdbRating")).put("imdbID", t.getString("imdb"))
                        .put("Type", t.getBoolean("series") ? "series" : "movie").put("Response", "True");
                if (t.getBoolean("series")) {
                    info.put("totalSeasons", t.getString("totalSeasons"));
                } else {
                    info.put("Production", t.getString("production")).put("BoxOffice", t.getString("boxOffice"));
                }
                json(exchange, info);
            }
        });
        StandInServer.site("api.themoviedb.org", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                String[] p = path.split("/");
                if (!q.containsKey("api_key")) {
                    send(exchange, 401, new JSONObject().put("status_code", 7));
                    return;
                }
                JSONObject t = p.length > 3 ? byId(p[3]) : null;
                if (t != null && p.length == 5 && p[4].equals("similar")) {
                    JSONArray results = new JSONArray();
                    for (int i = 0; i < all().length(); i++) {
                        JSONObject other = all().getJSONObject(i);
                        if (other != t && sharesGenre(t, other)) {
                            String date = other.getString("released").replaceFirst(".* ", "") + "-01-01";
                            results.put(new JSONObject().put("id", other.getInt("tmdb"))
                                    .put("title", other.getString("title")).put("name", other.getString("title"))
                                    .put("release_date", date).put("first_air_date", date)
                                    .put("poster_path", "/" + slug(other) + ".jpg"));
                        }
                    }
                    json(exchange, new JSONObject().put("page", 1).put("results", results));
                } else if (t != null && p[2].equals("find")) {
                    JSONArray found = new JSONArray().put(new JSONObject().put("id", t.getInt("tmdb")));
                    json(exchange, new JSONObject().put("movie_results", t.getBoolean("series") ? new JSONArray() : found)
                            .put("tv_results", t.getBoolean("series") ? found : new JSONArray()));
                } else if (t != null && p.length == 8 && p[4].equals("season") && t.has("seasons")
                        && t.getJSONObject("seasons").has(p[5])
                        && t.getJSONObject("seasons").getJSONArray(p[5]).length() >= Integer.parseInt(p[7])) {
                    JSONObject e = t.getJSONObject("seasons").getJSONArray(p[5]).getJSONObject(Integer.parseInt(p[7]) - 1);
                    JSONArray guests = new JSONArray();
                    for (int i = 0; i < e.getJSONArray("guests").length(); i++) {
                        guests.put(new JSONObject().put("name", e.getJSONArray("guests").getString(i)));
                    }
                    JSONArray crew = new JSONArray();
                    for (int i = 0; i < e.getJSONArray("crew").length(); i++) {
                        JSONArray member = e.getJSONArray("crew").getJSONArray(i);
                        crew.put(new JSONObject().put("job", member.getString(0)).put("name", member.getString(1)));
                    }
                    json(exchange, new JSONObject().put("name", e.getString("name")).put("overview", e.getString("overview"))
                            .put("air_date", e.getString("air_date")).put("season_number", Integer.parseInt(p[5]))
                            .put("episode_number", Integer.parseInt(p[7]))
                            .put("still_path", "/" + slug(t) + "-" + p[5] + "-" + p[7] + ".jpg")
                            .put("guest_stars", guests).put("crew", crew));
                } else {
                    DiscoverServer.TMDB.handle(exchange);
                }
            }
        });
        // OMDb's posters by IMDb id (the push notifications' big picture)
        StandInServer.site("img.omdbapi.com", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                if (q.containsKey("i") && byId(q.get("i")) != null) {
                    StandInServer.send(exchange, 200, "image/png", StandInServer.data("titles/poster.png"));
                } else {
                    notFound(exchange);
                }
            }
        });
        // YouTube's search suggestions (JSONP, as the launcher's search box reads them): the titles that
        // hold the typed words
        StandInServer.site("suggestqueries.google.com", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                String typed = q.containsKey("q") ? q.get("q").toLowerCase(Locale.US).trim() : "";
                JSONArray found = new JSONArray();
                for (int i = 0; i < all().length() && !typed.isEmpty(); i++) {
                    String title = all().getJSONObject(i).getString("title").toLowerCase(Locale.US);
                    if (title.contains(typed) && !found.toString().contains("\"" + title + "\"")) {
                        found.put(new JSONArray().put(title).put(0).put(new JSONArray()));
                    }
                }
                StandInServer.send(exchange, 200, "text/javascript; charset=utf-8",
                        "window.google.ac.h(" + new JSONArray().put(typed).put(found).put(new JSONObject().put("k", 1)) + ")");
            }
        });
        StandInServer.site("stream.gomo.to", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                JSONObject t = byId(path.replaceFirst("^/home/movies/(tt\\d+)_hd\\.mp4$", "$1"));
                if (t != null && t.optBoolean("gomo")) {
                    exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    notFound(exchange);
                }
            }
        });
    }

    /** The catalogue's movie objects: each title on each server (each season of a series). */
    static JSONArray rows(String query, String year, String season, String server, boolean otherServers)
            throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all().length(); i++) {
            JSONObject t = all().getJSONObject(i);
            if (!t.getString("title").toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))
                    || (year.length() == 4 && !year.equals(t.getString("year")))
                    || (season != null && !t.getBoolean("series"))) {
                continue;
            }
            JSONObject servers = t.getJSONObject("servers");
            for (Iterator<String> tags = servers.keys(); tags.hasNext(); ) {
                String tag = tags.next();
                if (server != null && !server.isEmpty() && tag.equals(server) == otherServers) {
                    continue;
                }
                int seasons = t.getBoolean("series") ? Integer.parseInt(t.getString("totalSeasons")) : 0;
                for (int s = Math.min(seasons, 1); s <= seasons; s++) {
                    if (season != null && !season.isEmpty() && !season.equals(String.valueOf(s))) continue;
                    String id = servers.getString(tag);
                    boolean own = tag.startsWith("is_") || tag.endsWith("_new");
                    String image = slug(t) + ".jpg";
                    rows.put(new JSONObject().put("server", tag).put("title", t.getString("title"))
                            .put("url", siteUrl(tag, t, id, s)).put("id", id)
                            .put("cast", tag.equals("is_movies") ? id : tag.equals("is_series") ? t.getString("totalSeasons") : t.getString("actors"))
                            .put("info_url", "http://www.imdb.com/title/" + t.getString("imdb"))
                            .put("img_url", own ? "https://backend.example/images22/" + image : image)
                            .put("quality", "HD").put("rating", "IMDb " + t.getString("imdbRating"))
                            .put("plot", t.getString("plot")).put("year", t.getString("year"))
                            .put("season", s == 0 ? "" : String.valueOf(s)).put("nsfk", t.optBoolean("nsfk") ? "1" : "0"));
                }
            }
        }
        return rows;
    }

    /** The launcher's servers: 1-5 are films, 6-10 series (its "server" setting), each one source. */
    static final String[] SERVERS = {"yes_movies", "fmovies_io", "solar_st_movies", "is_movies", "xmovies_new",
            "is_series", "yes_series", "fmovies_series_io", "solar_st_series", "xseries_new"};
    static final int PAGE = 2;

    /**
     * A page of the launcher's catalogue (get_movies_v4a.php): the titles of one server, of a genre and
     * a year when given, without the adult ones when safe=1, sorted popular (the catalogue's order),
     * latest (year) or rating; PAGE titles a page, from page 0.
     */
    static JSONArray catalogue(Map<String, String> q) throws JSONException {
        int server = q.containsKey("server") && q.get("server").matches("\\d+") ? Integer.parseInt(q.get("server")) : 0;
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        JSONArray rows = server < 1 || server > SERVERS.length ? new JSONArray()
                : rows("", q.containsKey("year") ? q.get("year") : "", null, SERVERS[server - 1], false);
        String genre = q.containsKey("genre") ? q.get("genre").toLowerCase(Locale.US) : "";
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject t = byId(row.getString("id"));
            if (t.getString("genre").toLowerCase(Locale.US).contains(genre) && !("1".equals(q.get("safe")) && t.optBoolean("nsfk"))) {
                found.add(row);
            }
        }
        final String sort = q.containsKey("sort") ? q.get("sort") : "popular";
        java.util.Collections.sort(found, new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return sort.equals("latest") ? b.optString("year").compareTo(a.optString("year"))
                        : sort.equals("rating") ? b.optString("rating").compareTo(a.optString("rating")) : 0;
            }
        });
        int page = q.containsKey("page") && q.get("page").matches("\\d+") ? Integer.parseInt(q.get("page")) : 0;
        JSONArray answer = new JSONArray();
        for (int i = page * PAGE; i < found.size() && i < (page + 1) * PAGE; i++) {
            answer.put(found.get(i));
        }
        return answer;
    }

    /** A title on a server by its id there (get_single_movie_by_id.php), titled with its year. */
    static JSONArray single(String server, String id) throws JSONException {
        JSONArray rows = rows("", "", null, server, false);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("id").equals(id)) {
                return new JSONArray().put(row.put("url_android", row.getString("url"))
                        .put("title_with_year", row.getString("title") + " (" + row.getString("year") + ")"));
            }
        }
        return new JSONArray();
    }

    /** The title that is on this server under this id, or null. */
    static JSONObject onServer(String server, String id) throws JSONException {
        JSONObject t = id == null ? null : byId(id);
        return t != null && id.equals(t.getJSONObject("servers").optString(String.valueOf(server))) ? t : null;
    }

    /** Where a title's page is on a server's site (season 0 for a movie). */
    static String siteUrl(String tag, JSONObject t, String id, int season) throws JSONException {
        String name = slug(t) + (season > 0 ? "-season-" + season : "");
        switch (tag) {
            case "is_movies": return "https://flixanity.example/movie/" + name;
            case "is_series": return "https://flixanity.example/show/" + slug(t);
            case "yes_movies": case "gomovies": return "https://yesmovies.example/film/" + name + "-" + id + "/";
            case "yes_series": case "goseries": case "solar_series":
                return "https://yesmovies.example/series/" + name + "-" + id + "/watching.html";
            case "flenix": return "https://flenix.example/movies/" + id + "-" + name;
            case "fmovies_io": return "https://fmovies.io/film/" + name + "." + id;
            case "fmovies_series_io": return "https://fmovies.io/series/" + name + "." + id;
            case "solar_st_movies": case "solar_st_series": case "xmovies":
                return "https://solarmoviex.to/" + (season > 0 ? "series/" : "movie/") + name + "-" + id + ".html";
            default: return "https://xmovies8.es/" + (season > 0 ? "series/" : "movie/") + name + "-" + id + ".html";
        }
    }

    static synchronized JSONArray all() throws JSONException {
        if (titles == null) {
            try {
                titles = new JSONObject(StandInServer.text("titles/titles.json")).getJSONArray("titles");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return titles;
    }

    /** The title with this IMDb id, TMDB id or server id (the number in a server's page ids). */
    static JSONObject byId(String id) throws JSONException {
        for (int i = 0; i < all().length(); i++) {
            JSONObject t = all().getJSONObject(i);
            JSONObject servers = t.getJSONObject("servers");
            for (Iterator<String> tags = servers.keys(); tags.hasNext(); ) {
                if (servers.getString(tags.next()).equals(id)) return t;
            }
            if (t.getString("imdb").equals(id) || String.valueOf(t.getInt("tmdb")).equals(id)) return t;
        }
        return null;
    }

    /** The title of this name (and year, and kind, when given). */
    static JSONObject byTitle(String title, String year, Boolean series) throws JSONException {
        for (int i = 0; title != null && i < all().length(); i++) {
            JSONObject t = all().getJSONObject(i);
            if (t.getString("title").equalsIgnoreCase(title.trim())
                    && (year.length() != 4 || year.equals(t.getString("year")))
                    && (series == null || series == t.getBoolean("series"))) {
                return t;
            }
        }
        return null;
    }

    static String slug(JSONObject t) throws JSONException {
        return t.getString("title").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
    }

    private static boolean sharesGenre(JSONObject a, JSONObject b) throws JSONException {
        for (String genre : a.getString("genre").split(",\\s*")) {
            if (b.getString("genre").contains(genre)) return true;
        }
        return false;
    }

    /** A site of the stand-ins (this one's and the other areas'): the request's path and query, JSON and text answers. */
    abstract static class Site implements HttpHandler {

        abstract void serve(HttpExchange exchange, String path, Map<String, String> query) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                serve(exchange, exchange.getRequestURI().getPath(), StandInServer.query(exchange));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        static void json(HttpExchange exchange, Object body) throws IOException {
            StandInServer.send(exchange, 200, "application/json", body.toString());
        }

        static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
            StandInServer.send(exchange, status, "application/json", body.toString());
        }

        static void text(HttpExchange exchange, String body) throws IOException {
            StandInServer.send(exchange, 200, "text/plain", body);
        }

        static void html(HttpExchange exchange, String body) throws IOException {
            StandInServer.send(exchange, 200, "text/html; charset=utf-8", body);
        }

        static void notFound(HttpExchange exchange) throws IOException {
            StandInServer.send(exchange, 404, "text/plain", "not found");
        }
    }
}
