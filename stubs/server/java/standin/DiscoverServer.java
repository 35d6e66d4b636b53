package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the search and news services of the search results, Discover and news screens (not
 * the real services), from made-up data:
 * - the app backend's main search (App.apiBaseUrl2 .../movie_search_v4a.php, any server number):
 *   each title whose name holds the query on the app's own servers (is_movies, is_series: a series
 *   once a season), as CatalogueServer's movie objects of titles/titles.json;
 * - its news feeds (get_movie_news.php, get_serie_news.php, get_trailers.php) from news/news.json,
 *   NEWS_PAGE items a page from page 0;
 * - TMDB's charts (movie/popular by IMDb rating, movie/now_playing and movie/upcoming by the titles'
 *   "showing": now, soon) and search (search/movie, search/tv: the titles whose name holds the
 *   query), TMDB_PAGE titles a page from page 1: TMDB's pages hold 20, the few made-up titles fill
 *   several of 2.
 * BackendServer's site (api.backend.example) and CatalogueServer's (api.themoviedb.org) hand these
 * paths on here; the API host's other paths go on to CatalogueServer.
 */
public final class DiscoverServer {

    static final int NEWS_PAGE = 5;
    static final int TMDB_PAGE = 2;

    private DiscoverServer() {
    }

    /** The app backend's search and news (the rest of its API host is CatalogueServer's). */
    static final CatalogueServer.Site BACKEND = new CatalogueServer.Site() {
        @Override
        void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
            String feed = path.replaceFirst(".*/get_(movie_news|serie_news|trailers)\\.php$", "$1");
            if (path.endsWith("/main/movie_search_v4a.php")) {
                JSONArray rows = CatalogueServer.rows(q.containsKey("q") ? q.get("q").trim() : "", "", null, null, true);
                JSONArray own = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    if (rows.getJSONObject(i).getString("server").startsWith("is_")) own.put(rows.getJSONObject(i));
                }
                json(exchange, own);
            } else if (!feed.equals(path)) {
                JSONArray items = new JSONObject(StandInServer.text("news/news.json")).getJSONArray(feed);
                int page = Integer.parseInt(q.containsKey("page") ? q.get("page") : "0");
                JSONArray shown = new JSONArray();
                for (int i = page * NEWS_PAGE; i >= 0 && i < Math.min(items.length(), (page + 1) * NEWS_PAGE); i++) {
                    shown.put(items.get(i));
                }
                json(exchange, shown);
            } else {
                CatalogueServer.CATALOGUE.handle(exchange);
            }
        }
    };

    /** TMDB's charts and search (CatalogueServer's TMDB site hands on what it doesn't serve). */
    static final CatalogueServer.Site TMDB = new CatalogueServer.Site() {
        @Override
        void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
            boolean tv = path.equals("/3/search/tv");
            String query = q.containsKey("query") ? q.get("query").trim().toLowerCase(Locale.US) : "";
            if (!path.matches("/3/movie/(popular|now_playing|upcoming)|/3/search/(movie|tv)")) {
                send(exchange, 404, new JSONObject().put("status_code", 34)
                        .put("status_message", "The resource you requested could not be found."));
                return;
            }
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < CatalogueServer.all().length(); i++) {
                JSONObject t = CatalogueServer.all().getJSONObject(i);
                String title = t.getString("title").toLowerCase(Locale.US);
                if (t.getBoolean("series") == tv && (path.endsWith("/popular")
                        || (path.endsWith("/now_playing") && "now".equals(t.optString("showing")))
                        || (path.endsWith("/upcoming") && "soon".equals(t.optString("showing")))
                        || (path.startsWith("/3/search/") && !query.isEmpty() && title.contains(query)))) {
                    found.add(t);
                }
            }
            if (path.endsWith("/popular")) {
                Collections.sort(found, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Double.compare(rating(b), rating(a));
                    }
                });
            }
            int page = Integer.parseInt(q.containsKey("page") ? q.get("page") : "1");
            JSONArray results = new JSONArray();
            for (int i = (page - 1) * TMDB_PAGE; i >= 0 && i < Math.min(found.size(), page * TMDB_PAGE); i++) {
                JSONObject t = found.get(i);
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
                        new SimpleDateFormat("d MMM yyyy", Locale.US).parse(t.getString("released")));
                results.put(new JSONObject().put("id", t.getInt("tmdb")).put(tv ? "name" : "title", t.getString("title"))
                        .put(tv ? "first_air_date" : "release_date", date).put("overview", t.getString("plot"))
                        .put("poster_path", "/" + CatalogueServer.slug(t) + ".jpg").put("vote_average", rating(t)));
            }
            json(exchange, new JSONObject().put("page", page).put("results", results).put("total_results", found.size())
                    .put("total_pages", (found.size() + TMDB_PAGE - 1) / TMDB_PAGE));
        }
    };

    /** The title's IMDb rating, 0 when it has none yet. */
    private static double rating(JSONObject t) {
        try {
            return Double.parseDouble(t.getString("imdbRating"));
        } catch (NumberFormatException | JSONException e) {
            return 0;
        }
    }
}
