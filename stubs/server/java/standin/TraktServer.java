/*
 * Imitates the Trakt API for one user. That user's lists are read from a local file at install and
 * changed in memory by the sync calls. Unlike Trakt, every bearer token counts as that user.
 * Watchlist and collection entries carry one fixed time, not the time each was added.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Trakt's API as trakt-java and the app call it (api.trakt.tv; a sign-in service, a
 * plain stand-in, not the real one), holding one made-up user's lists (trakt/user.json: titles of
 * titles/titles.json by IMDb id), fresh at each install:
 * - the device sign-in: POST /oauth/device/code hands out a device and a user code; the token call
 *   (/oauth/device/token) answers "pending" (400) until the user code has been entered on
 *   trakt.tv/activate (POST code=...), then grants the tokens once; /oauth/token renews them with
 *   the refresh token it granted;
 * - with the API key and version 2, the show search (/search/show: the series whose title holds
 *   the query, or is held in it);
 * - with a bearer token besides (any token is the user): the user's settings, collection,
 *   watchlist, history (paged) and watched movies (/users/...), the changes to those lists
 *   (/sync/collection, /sync/history, /sync/watchlist, each with /remove), the check-in (/checkin:
 *   a body naming a movie, or a show and its episode). Anything else is refused.
 */
public final class TraktServer {

    /** When the user's lists last changed, for the entries that keep no time of their own. */
    private static final String LISTED_AT = "2018-03-01T20:00:00.000Z";
    /** device code -> user code, and the user codes entered on the activation page. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> APPROVED = new ConcurrentHashMap<>();

    private TraktServer() {
    }

    public static void install() {
        final JSONObject user;
        try {
            user = new JSONObject(StandInServer.text("trakt/user.json"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StandInServer.site("api.trakt.tv", new CatalogueServer.Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                boolean post = exchange.getRequestMethod().equals("POST");
                JSONObject body = post ? new JSONObject(new String(StandInServer.body(exchange), StandardCharsets.UTF_8)) : null;
                boolean client = exchange.getRequestHeaders().getFirst("trakt-api-key") != null
                        && "2".equals(exchange.getRequestHeaders().getFirst("trakt-api-version"));
                boolean signedIn = client && String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).matches("Bearer \\S+");
                String list = path.replaceFirst("^/(users/me|sync)/(collection|watchlist|history|watched).*", "$2");
                if (post && path.equals("/oauth/device/code") && !body.optString("client_id").isEmpty()) {
                    Random random = new Random();
                    String device = Long.toHexString(random.nextLong());
                    String code = String.format("%08X", random.nextInt() & 0x7fffffff);
                    // Device codes here never expire and polling speed is not checked, although
                    // expires_in and interval are still sent. Trakt answers expired codes and
                    // polling that is too fast with errors.
                    CODES.put(device, code);
                    json(exchange, new JSONObject().put("device_code", device).put("user_code", code)
                            .put("verification_url", "https://trakt.tv/activate").put("expires_in", 600).put("interval", 5));
                } else if (post && path.equals("/oauth/device/token")) {
                    String code = CODES.get(body.optString("code"));
                    if (code == null || body.optString("client_secret").isEmpty()) {
                        send(exchange, 404, new JSONObject());
                    } else if (APPROVED.remove(code) == null) {
                        send(exchange, 400, new JSONObject());
                    } else {
                        CODES.remove(body.optString("code"));
                        json(exchange, tokens(code));
                    }
                } else if (post && path.equals("/oauth/token") && body.optString("refresh_token").startsWith("refresh-")) {
                    // Any refresh token starting with refresh- is renewed, even one never granted,
                    // whereas Trakt rejects refresh tokens it did not issue.
                    json(exchange, tokens(body.getString("refresh_token").substring(8) + "-renewed"));
                } else if (!client || (!signedIn && !path.equals("/search/show"))) {
                    send(exchange, 401, new JSONObject().put("error", "invalid_grant"));
                } else if (path.equals("/search/show")) {
                    JSONArray found = new JSONArray();
                    String query = q.containsKey("query") ? q.get("query").toLowerCase() : "";
                    for (int i = 0; i < CatalogueServer.all().length(); i++) {
                        JSONObject t = CatalogueServer.all().getJSONObject(i);
                        String title = t.getString("title").toLowerCase();
                        if (t.getBoolean("series") && !query.isEmpty() && (title.contains(query) || query.contains(title))) {
                            // Every match gets the same score of 100, where Trakt ranks results by
                            // relevance.
                            found.put(new JSONObject().put("type", "show").put("score", 100).put("show", entity(t)));
                        }
                    }
                    json(exchange, found);
                } else if (post && path.equals("/checkin")) {
                    if (body.has("movie") || (body.has("show") && body.has("episode"))) {
                        // Every valid check-in succeeds here and reports the fixed time rather
                        // than the current time. Trakt answers 409 while a check-in is already
                        // running.
                        StandInServer.send(exchange, 201, "application/json", body.put("id", 1).put("watched_at", LISTED_AT).toString());
                    } else {
                        send(exchange, 422, new JSONObject());
                    }
                } else if (path.equals("/users/settings")) {
                    json(exchange, new JSONObject().put("user", user.getJSONObject("user")));
                } else if (path.matches("/users/me/(collection|watchlist)/(movies|shows)")) {
                    boolean shows = path.endsWith("/shows");
                    JSONArray entries = new JSONArray();
                    for (int i = 0; i < user.getJSONArray(list).length(); i++) {
                        JSONObject t = CatalogueServer.byId(user.getJSONArray(list).getString(i));
                        if (t.getBoolean("series") == shows) {
                            entries.put(new JSONObject().put(list.equals("watchlist") ? "listed_at" : "collected_at", LISTED_AT)
                                    .put(shows ? "show" : "movie", entity(t)));
                        }
                    }
                    json(exchange, entries);
                } else if (path.equals("/users/me/history") || path.equals("/users/me/watched/movies")) {
                    json(exchange, history(user.getJSONArray("history"), path.endsWith("/watched/movies"), q));
                } else if (post && path.matches("/sync/(collection|watchlist|history)(/remove)?")) {
                    json(exchange, sync(user, list, !path.endsWith("/remove"), body));
                } else {
                    send(exchange, 404, new JSONObject());
                }
            }
        });
        // the activation page the user enters the code on
        StandInServer.site("trakt.tv", new CatalogueServer.Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                String code = exchange.getRequestMethod().equals("POST") ? StandInServer.form(exchange).get("code") : null;
                // Approves any posted known code without a signed-in account, which the real
                // activation page requires.
                if (path.equals("/activate") && CODES.containsValue(String.valueOf(code))) {
                    APPROVED.put(code, true);
                    text(exchange, "The app is allowed");
                } else {
                    notFound(exchange);
                }
            }
        });
    }

    private static JSONObject tokens(String code) throws JSONException {
        return new JSONObject().put("access_token", "access-" + code).put("refresh_token", "refresh-" + code)
                .put("token_type", "bearer").put("expires_in", 7776000).put("scope", "public")
                .put("created_at", Instant.now().getEpochSecond());
    }

    /** A movie or show as Trakt describes it. */
    private static JSONObject entity(JSONObject t) throws JSONException {
        // The trakt id given here is the TMDb id, not a separate Trakt id.
        JSONObject entity = new JSONObject().put("title", t.getString("title")).put("year", Integer.parseInt(t.getString("year")))
                .put("ids", new JSONObject().put("trakt", t.getInt("tmdb")).put("slug", CatalogueServer.slug(t))
                        .put("imdb", t.getString("imdb")).put("tmdb", t.getInt("tmdb")))
                .put("overview", t.getString("plot")).put("updated_at", LISTED_AT);
        return t.getBoolean("series") ? entity : entity.put("runtime", Integer.parseInt(t.getString("runtime").replaceAll("\\D", "")));
    }

    /** The history, newest first, a page of it; or the movies watched, with their plays. */
    private static JSONArray history(JSONArray history, boolean watchedMovies, Map<String, String> q) throws JSONException {
        JSONArray entries = new JSONArray();
        Map<String, JSONObject> watched = new java.util.LinkedHashMap<>();
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 10;
        int first = (q.containsKey("page") ? Integer.parseInt(q.get("page")) - 1 : 0) * limit;
        for (int i = 0; i < history.length(); i++) {
            JSONObject seen = history.getJSONObject(i);
            JSONObject t = CatalogueServer.byId(seen.getString("imdb"));
            if (watchedMovies && !t.getBoolean("series")) {
                JSONObject movie = watched.containsKey(t.getString("imdb")) ? watched.get(t.getString("imdb"))
                        : new JSONObject().put("plays", 0).put("last_watched_at", seen.getString("watched_at")).put("movie", entity(t));
                watched.put(t.getString("imdb"), movie.put("plays", movie.getInt("plays") + 1));
            } else if (!watchedMovies && i >= first && i < first + limit) {
                JSONObject entry = new JSONObject().put("id", i + 1).put("watched_at", seen.getString("watched_at")).put("action", "watch");
                if (t.getBoolean("series")) {
                    JSONObject episode = t.getJSONObject("seasons").getJSONArray(seen.getString("season")).getJSONObject(seen.getInt("episode") - 1);
                    entries.put(entry.put("type", "episode").put("show", entity(t)).put("episode", new JSONObject()
                            .put("season", seen.getInt("season")).put("number", seen.getInt("episode")).put("title", episode.getString("name"))
                            .put("ids", new JSONObject().put("trakt", t.getInt("tmdb") * 1000 + seen.getInt("season") * 100 + seen.getInt("episode")))
                            .put("overview", episode.getString("overview")).put("updated_at", LISTED_AT)));
                } else {
                    entries.put(entry.put("type", "movie").put("movie", entity(t)));
                }
            }
        }
        for (JSONObject movie : watched.values()) {
            entries.put(movie);
        }
        return entries;
    }

    /** Adds the body's movies and shows (by IMDb id) to a list, or takes them off; a show watched is each of its episodes. */
    private static JSONObject sync(JSONObject user, String list, boolean add, JSONObject body) throws JSONException {
        JSONObject counts = new JSONObject().put("movies", 0).put("shows", 0).put("episodes", 0);
        JSONObject notFound = new JSONObject().put("movies", new JSONArray()).put("shows", new JSONArray());
        for (String kind : new String[]{"movies", "shows"}) {
            JSONArray items = body.optJSONArray(kind) != null ? body.getJSONArray(kind) : new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                String imdb = items.getJSONObject(i).getJSONObject("ids").optString("imdb");
                JSONObject t = CatalogueServer.byId(imdb);
                if (t == null || t.getBoolean("series") != kind.equals("shows")) {
                    notFound.getJSONArray(kind).put(items.getJSONObject(i));
                    continue;
                }
                JSONArray entries = user.getJSONArray(list);
                JSONArray kept = new JSONArray();
                boolean had = false;
                for (int e = 0; e < entries.length(); e++) {
                    boolean same = imdb.equals(entries.get(e) instanceof JSONObject ? entries.getJSONObject(e).getString("imdb") : entries.getString(e));
                    had |= same;
                    if (!same || add) kept.put(entries.get(e));
                }
                if (add && list.equals("history")) {
                    JSONArray plays = new JSONArray();
                    String now = Instant.now().toString();
                    if (t.getBoolean("series")) {
                        for (int s = 1; s <= Integer.parseInt(t.getString("totalSeasons")); s++) {
                            for (int e = 1; e <= t.getJSONObject("seasons").getJSONArray(String.valueOf(s)).length(); e++) {
                                plays.put(new JSONObject().put("imdb", imdb).put("season", s).put("episode", e).put("watched_at", now));
                            }
                        }
                    } else {
                        plays.put(new JSONObject().put("imdb", imdb).put("watched_at", now));
                    }
                    for (int e = 0; e < kept.length(); e++) {
                        plays.put(kept.get(e));
                    }
                    kept = plays;
                } else if (add && !had) {
                    kept.put(imdb);
                }
                user.put(list, kept);
                if (add != had || list.equals("history")) {
                    counts.put(kind, counts.getInt(kind) + 1);
                }
            }
        }
        // The reply holds only added or deleted counts and not_found. Trakt also reports entries
        // that were already present; here those are simply left out of the counts.
        return new JSONObject().put(add ? "added" : "deleted", counts).put("not_found", notFound);
    }
}
