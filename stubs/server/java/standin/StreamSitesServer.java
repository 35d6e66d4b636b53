package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import standin.CatalogueServer.Site;

/**
 * Stand-in for the streaming sites that the title and series pages scrape (not the real sites):
 * each title's page on each server, made from titles/titles.json with the markup, scripts and
 * ajax calls that its screen reads, and the file hosts its links lead to.
 * - flixanity.example: the embeds POST for a title or an episode (action, idEl), a season's page
 *   (and the TV schedule's POST, handed on to TvScheduleServer);
 * - yesmovies.example: a film's servers, a series' episodes on its servers (3 and 15), the token /
 *   sources / embed calls of a film's server or an episode ("<series' id>-<season>-<episode>");
 * - flenix.example: a film's page and its stream API (a title's id);
 * - fmovies.io: a film's or an episode's link_server scripts, a series' episode list, newest first;
 * - solarmoviex.to: a film's or an episode's player and servers, a series' server rows;
 * - xmovies8.es: a film's episode id, a series' episode links, load_player_v3 of a film's or an
 *   episode's id and its playlist;
 * - file.seriesonline.io: the download link of a vidnode file; openload / streamango / vidnode
 *   .example: the file hosts' embed pages (openload's names its stream's id, which openload.co
 *   serves); cdn.streams.example: the files (a 2-second MP4);
 * foo.example, the page the screens move to once they have scraped a page, is StreamServer's; so are
 * the yesmovies.example and xmovies8.es sites, which hand these titles' pages and calls on here:
 * installing this one installs it. A page or call for an id that no title has answers 404.
 */
public final class StreamSitesServer {

    private StreamSitesServer() {
    }

    /**
     * yesmovies.example: a film's servers and their token / sources / embed calls, a series' server
     * lists (StreamServer's site hands them on).
     */
    static final Site YESMOVIES = new Site() {
        @Override
        void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
            String id = path.replaceFirst("^/(film|series)/.*-(\\d+)/(watching\\.html)?$", "$2");
            String eid = path.replaceFirst("^/ajax/movie_(sources|embed)/", "");
            JSONObject t = CatalogueServer.byId(id);
            if (path.startsWith("/film/") && t != null) {
                html(exchange, "<html><body><h1>" + t.getString("title") + "</h1><div class=\"pas-list\"><ul>"
                        + "<li data-id=\"" + id + "01\" data-server=\"3\"><a>Server 3</a></li>"
                        + "<li data-id=\"" + id + "02\" data-server=\"15\"><a>Server 15</a></li></ul></div></body></html>");
            } else if (path.startsWith("/series/") && t != null) {
                String season = path.replaceFirst(".*-season-(\\d+)-.*", "$1");
                JSONArray episodes = t.getJSONObject("seasons").getJSONArray(season);
                StringBuilder page = new StringBuilder("<html><body><ul id=\"serverFFHQs-list\"><li data-id=\"3\">Server 3</li>"
                        + "<li data-id=\"15\">Server 15</li></ul>");
                for (int server : new int[]{3, 15}) {
                    page.append("<div class=\"server-list-item\"><ul>");
                    for (int e = episodes.length(); e >= 1; e--) {
                        // the page is the season's first episode on its first server
                        page.append(server == 3 && e == 1 ? "<li class=\"active\" data-id=\"" : "<li data-id=\"")
                                .append(id).append('-').append(season).append('-').append(e)
                                .append("\" data-serverFFHQ=\"").append(server).append("\"><a title=\"Episode ").append(e)
                                .append(": ").append(episodes.getJSONObject(e - 1).getString("name")).append("\">")
                                .append(e).append("</a></li>");
                    }
                    page.append("</ul></div>");
                }
                html(exchange, page.append("</body></html>").toString());
            } else if (path.equals("/ajax/movie_token") && (film(q.get("eid")) || episode(q.get("eid")))) {
                text(exchange, "x='" + token(q.get("eid")) + "', y=\"" + new StringBuilder(token(q.get("eid"))).reverse() + "\";");
            } else if (path.startsWith("/ajax/movie_sources/") && (film(eid) || episode(eid)) && token(eid).equals(q.get("x"))
                    && new StringBuilder(token(eid)).reverse().toString().equals(q.get("y"))) {
                // a film's embed and file; an episode's file on the site's own video host
                JSONArray files = film(eid) ? new JSONArray()
                        .put(new JSONObject().put("file", "https://streamango.example/embed/" + eid + "m").put("label", "720p").put("type", "mp4"))
                        .put(new JSONObject().put("file", "https://cdn.streams.example/" + eid + "/360.mp4").put("label", "360p").put("type", "mp4"))
                        : new JSONArray().put(new JSONObject().put("file", "https://video.googleusercontent.example/videoplayback?id="
                        + eid + "&itag=m22").put("label", "720p").put("type", "mp4"));
                json(exchange, new JSONObject().put("playlist", new JSONArray().put(new JSONObject().put("sources", files))));
            } else if (path.startsWith("/ajax/movie_embed/") && (film(eid) || episode(eid))) {
                json(exchange, new JSONObject().put("src", "https://openload.example/embed/" + eid.replace("-", "") + "o"));
            } else {
                notFound(exchange);
            }
        }
    };

    /**
     * xmovies8.es: a film's episode id, load_player_v3 and its playlist, a series' episode links
     * (StreamServer's site hands them on).
     */
    static final Site XMOVIES = new Site() {
        @Override
        void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
            String id = path.replaceFirst("^/(movie|series)/[a-z0-9-]+-(\\d+)\\.html$", "$2");
            String eid = String.valueOf(q.get("id"));
            JSONObject t = CatalogueServer.byId(id);
            // the playlist is fetched from the page the screen has moved on to: the site allows that
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            if (path.startsWith("/ajax/") ? !film(eid) && !episode(eid) : t == null) {
                notFound(exchange);
            } else if (path.startsWith("/movie/")) {
                html(exchange, "<html><head><script>var site = { name: 'xmovies', lang: 'en' };</script>"
                        + "<script>var episode_id = " + id + "01;\nfunction play() { load_player(episode_id); }</script>"
                        + "</head><body><h1>" + t.getString("title") + "</h1></body></html>");
            } else if (path.startsWith("/series/")) {
                String season = path.replaceFirst(".*-season-(\\d+)-.*", "$1");
                int count = t.getJSONObject("seasons").getJSONArray(season).length();
                StringBuilder links = new StringBuilder("<html><body><div class=\"ep_link full\">");
                for (int e = 1; e <= count; e++) {
                    links.append("<a href=\"").append(path).append("?ep=").append(id).append('-').append(season).append('-').append(e)
                            .append("\">Episode ").append(e).append("</a>");
                }
                html(exchange, links.append("</div></body></html>").toString());
            } else if (path.equals("/ajax/movie/load_player_v3")) {
                json(exchange, new JSONObject().put("value", "//xmovies8.es/ajax/movie/playlist?id=" + eid
                        + "&s=" + ("2".equals(q.get("retry")) ? 2 : 1)));
            } else if (path.equals("/ajax/movie/playlist")) {
                json(exchange, new JSONObject().put("playlist", new JSONArray().put(new JSONObject()
                        .put("file", "https://cdn.streams.example/" + eid + "/" + q.get("s") + ".mp4"))));
            } else {
                notFound(exchange);
            }
        }
    };

    public static void install() {
        StreamServer.install();
        StandInServer.site("flixanity.example", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                if (path.equals("/ajax/tv_schedule.php")) {
                    TvScheduleServer.SCHEDULE.handle(exchange); // the TV schedule
                    return;
                }
                if (exchange.getRequestMethod().equals("POST")) {
                    Map<String, String> form = StandInServer.form(exchange);
                    String id = form.containsKey("idEl") ? form.get("idEl") : "";
                    boolean episode = path.equals("/ajax/episode_embeds.php") && "episode_embeds".equals(form.get("action"));
                    boolean film = path.equals("/ajax/embeds.php") && "movie_embeds".equals(form.get("action"));
                    if ((episode || film) && CatalogueServer.byId(id.split("-")[0]) != null) {
                        String file = id.replace("-", "");
                        json(exchange, new JSONObject()
                                .put("1", new JSONObject().put("type", "openload")
                                        .put("embed", "<iframe src=\"https://openload.example/embed/" + file + "o\"></iframe>"))
                                .put("2", new JSONObject().put("type", "vidnode")
                                        .put("embed", "<iframe src=\"//vidnode.example/streaming.php?id=" + file + "v\"></iframe>")));
                    } else {
                        text(exchange, "[]");
                    }
                    return;
                }
                JSONObject t = series(path, "^/show/([a-z0-9-]+)/season/(\\d+)$");
                if (t == null) {
                    notFound(exchange);
                    return;
                }
                String season = path.replaceFirst(".*/", "");
                StringBuilder page = new StringBuilder("<html><body><h1>" + t.getString("title") + "</h1>");
                JSONArray episodes = t.getJSONObject("seasons").getJSONArray(season);
                for (int e = 1; e <= episodes.length(); e++) {
                    page.append("<div class=\"episode \"><span class=\"episode-values hide\" data-id=\"")
                            .append(t.getJSONObject("servers").getString("is_series")).append('-').append(season)
                            .append('-').append(e).append("\"></span><span class=\"title\">")
                            .append(episodes.getJSONObject(e - 1).getString("name")).append("</span></div>");
                }
                html(exchange, page.append("</body></html>").toString());
            }
        });
        StandInServer.site("flenix.example", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                JSONObject film = CatalogueServer.byId(path.startsWith("/api/") ? String.valueOf(q.get("id"))
                        : path.replaceFirst("^/movies/(\\d+)-.*", "$1"));
                if (film == null) {
                    notFound(exchange);
                } else if (path.equals("/api/stream")) {
                    text(exchange, "https://cdn.streams.example/flenix/" + q.get("id") + "/1080.mp4");
                } else {
                    html(exchange, "<html><body><h1>" + film.getString("title") + "</h1><div id=\"player\"></div></body></html>");
                }
            }
        });
        StandInServer.site("fmovies.io", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                String id = path.replaceFirst("^/(film|series)/[a-z0-9-]+\\.(\\d+)(/episode-\\d+)?$", "$2");
                JSONObject t = CatalogueServer.byId(id);
                if (t == null) {
                    notFound(exchange);
                } else if (path.startsWith("/film/") || path.contains("/episode-")) {
                    String file = id + path.replaceFirst(".*/episode-", "").replaceFirst("^/.*", "");
                    StringBuilder filler = new StringBuilder();
                    for (int i = 0; path.contains("/episode-") && i < 800; i++) filler.append("var pad").append(i).append(" = 0;\n");
                    html(exchange, "<html><head><script>" + filler + "</script><script>\nvar link_server_f1 = \"//vidnode.example/streaming.php?id="
                            + file + "v&title=" + CatalogueServer.slug(t) + "\";\nvar link_server_f2 = \"https://openload.example/embed/"
                            + file + "o\";\n</script></head><body><h1>" + t.getString("title") + "</h1></body></html>");
                } else {
                    String season = path.replaceFirst(".*-season-(\\d+)\\..*", "$1");
                    JSONArray episodes = t.getJSONObject("seasons").getJSONArray(season);
                    StringBuilder list = new StringBuilder("<html><body><div class=\"eps\"><ul><li><a href=\"#\">Server F1</a></li></ul></div>"
                            + "<div class=\"eps\"><ul>");
                    for (int e = episodes.length(); e >= 1; e--) { // newest first, as the site lists them
                        list.append("<li><a href=\"").append(path).append("/episode-").append(e).append("\">Season ")
                                .append(season).append(" Episode ").append(e).append("</a><p>")
                                .append(episodes.getJSONObject(e - 1).getString("overview")).append("</p></li>");
                    }
                    list.append("</ul><p>");
                    for (int i = 0; i < 8; i++) list.append(t.getString("plotFull")).append(' ');
                    html(exchange, list.append("</p></div></body></html>").toString());
                }
            }
        });
        StandInServer.site("solarmoviex.to", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                String id = path.replaceFirst("^/(movie|series)/[a-z0-9-]+-(\\d+)(/episode-\\d+)?\\.html$", "$2");
                JSONObject t = CatalogueServer.byId(id);
                if (t == null) {
                    notFound(exchange);
                } else if (path.startsWith("/movie/") || path.contains("/episode-")) { // a film's or an episode's player
                    String file = id + path.replaceFirst(".*/episode-(\\d+)\\.html$", "$1").replaceFirst("^/.*", "");
                    html(exchange, "<html><body><h1>" + t.getString("title") + "</h1><div id=\"player\">"
                            + "<iframe src=\"https://openload.example/embed/" + file + "s\" width=\"640\" height=\"360\" allowfullscreen></iframe>"
                            + "</div><div id=\"serverFFHQs\"><div data-type=\"iframe\" data-id=\"24\"><a href=\"" + path
                            + "?server=24\">Server 24</a></div><div data-type=\"iframe\" data-id=\"28\"><a href=\"" + path
                            + "?server=28\">Server 28</a></div></div></body></html>");
                } else {
                    int count = t.getJSONObject("seasons").getJSONArray(path.replaceFirst(".*-season-(\\d+)-.*", "$1")).length();
                    StringBuilder rows = new StringBuilder("<html><body>");
                    for (String server : new String[]{"12:OpenLoad", "13:Streamango"}) {
                        rows.append("<div class=\"server row\" data-id=\"").append(server.split(":")[0]).append("\"><span>")
                                .append(server.split(":")[1]).append("</span><ul>");
                        for (int e = 1; e <= count; e++) {
                            rows.append("<li><a href=\"").append(path.replace(".html", "/episode-" + e + ".html?server="))
                                    .append(server.split(":")[0]).append("\">").append(e).append("</a></li>");
                        }
                        rows.append("</ul></div>");
                    }
                    html(exchange, rows.append("</body></html>").toString());
                }
            }
        });
        StandInServer.site("file.seriesonline.io", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                String file = String.valueOf(q.get("id"));
                if (path.equals("/download") && CatalogueServer.byId(file.replaceAll("\\D", "").substring(0, 4)) != null) {
                    exchange.getResponseHeaders().set("Location", "https://cdn.streams.example/" + file + "/720.mp4");
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    notFound(exchange);
                }
            }
        });
        Site fileHost = new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                // the stream id (in #stream_id, App.defaultServer) on openload's page, a video element on the others'
                String file = q.containsKey("id") ? "/" + q.get("id") : path; // vidnode's streaming.php?id=
                html(exchange, "<html><body><span id=\"stream_id\">" + file.replaceFirst(".*/", "")
                        + "~clip</span><video src=\"https://cdn.streams.example" + file + ".mp4\"></video></body></html>");
            }
        };
        StandInServer.site("openload.example", fileHost);
        StandInServer.site("streamango.example", fileHost);
        StandInServer.site("vidnode.example", fileHost);
        Site files = new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
                StandInServer.send(exchange, 200, "video/mp4", StandInServer.data("ads/clip.mp4"));
            }
        };
        StandInServer.site("cdn.streams.example", files);
        StandInServer.site("openload.co", files); // the streams that openload's pages name
    }

    private static JSONObject series(String path, String pattern) throws JSONException {
        if (!path.matches(pattern)) return null;
        String slug = path.replaceFirst(pattern, "$1");
        for (int i = 0; i < CatalogueServer.all().length(); i++) {
            JSONObject t = CatalogueServer.all().getJSONObject(i);
            if (t.getBoolean("series") && CatalogueServer.slug(t).equals(slug)
                    && t.getJSONObject("seasons").has(path.replaceFirst(pattern, "$2"))) {
                return t;
            }
        }
        return null;
    }

    /** An episode's id on the series' sites ("<series' id>-<season>-<episode>"), of an episode the series has. */
    private static boolean episode(String eid) throws JSONException {
        String[] parts = String.valueOf(eid).split("-");
        JSONObject t = parts.length == 3 && eid.matches("\\d+-\\d+-[1-9]\\d*") ? CatalogueServer.byId(parts[0]) : null;
        JSONArray season = t == null || !t.has("seasons") ? null : t.getJSONObject("seasons").optJSONArray(parts[1]);
        return season != null && Integer.parseInt(parts[2]) <= season.length();
    }

    /** An id of one of a film's servers ("<title's id>01" or "02"). */
    private static boolean film(String eid) throws JSONException {
        return eid != null && eid.matches("\\d+0[12]") && CatalogueServer.byId(eid.substring(0, eid.length() - 2)) != null;
    }

    /** The site's token pair for a server id: x and, reversed, y. */
    private static String token(String eid) {
        return Integer.toHexString(("yes" + eid).hashCode());
    }
}
