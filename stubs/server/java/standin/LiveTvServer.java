package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.CatalogueServer.Site;

/**
 * Stand-ins for the live TV sources (not real services), from the made-up channels of
 * stubs/server/data/livetv:
 * - iptv.example: M3U playlist host; any path ending in .m3u is the playlist (channels with logos and
 *   groups), except /short.m3u, a two-channel one; /logos/... its channels' logos;
 * - iptv4sat.com: the web playlist site that WebActivityChannels opens: a page of download links, and
 *   the downloads (an .m3u, and a .zip holding it) sent as attachments with their file names;
 * - livetv.example: the JSON channel feed of tv.ChannelsListActivity2 (tv.Constant): the categories,
 *   a category's channels (cat_id), and their thumbnails.
 */
public final class LiveTvServer {

    private LiveTvServer() {
    }

    public static void install() {
        StandInServer.site("iptv.example", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException {
                if (path.equals("/short.m3u")) {
                    StandInServer.send(exchange, 200, "audio/x-mpegurl", StandInServer.data("livetv/short.m3u"));
                } else if (path.endsWith(".m3u")) {
                    StandInServer.send(exchange, 200, "audio/x-mpegurl", StandInServer.data("livetv/playlist.m3u"));
                } else if (path.startsWith("/logos/")) {
                    StandInServer.send(exchange, 200, "image/png", StandInServer.data("livetv/logo.png"));
                } else {
                    StandInServer.send(exchange, 404, "text/plain", "not found");
                }
            }
        });
        StandInServer.site("iptv4sat.com", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException {
                byte[] playlist = StandInServer.data("livetv/playlist.m3u");
                if (path.equals("/") || path.isEmpty()) {
                    StandInServer.send(exchange, 200, "text/html; charset=utf-8", StandInServer.data("livetv/index.html"));
                } else if (path.equals("/download/europe.m3u")) {
                    attachment(exchange, "europe.m3u", "audio/x-mpegurl", playlist);
                } else if (path.equals("/download/world.zip")) {
                    ByteArrayOutputStream zip = new ByteArrayOutputStream();
                    try (ZipOutputStream out = new ZipOutputStream(zip)) {
                        out.putNextEntry(new ZipEntry("world.m3u"));
                        out.write(playlist);
                        out.closeEntry();
                    }
                    attachment(exchange, "world.zip", "application/zip", zip.toByteArray());
                } else {
                    StandInServer.send(exchange, 404, "text/plain", "not found");
                }
            }
        });
        StandInServer.site("livetv.example", new Site() {
            @Override
            void serve(HttpExchange exchange, String path, Map<String, String> q) throws IOException, JSONException {
                if (path.equals("/categories.json")) {
                    StandInServer.send(exchange, 200, "application/json", StandInServer.data("livetv/categories.json"));
                } else if (path.equals("/channels.json")) {
                    String category = StandInServer.query(exchange).get("cat_id");
                    JSONArray all = new JSONObject(StandInServer.text("livetv/channels.json")).getJSONArray("LIVETV");
                    JSONArray channels = new JSONArray();
                    for (int i = 0; i < all.length(); i++) {
                        if (String.valueOf(all.getJSONObject(i).getInt("cat_id")).equals(category)) channels.put(all.get(i));
                    }
                    StandInServer.send(exchange, 200, "application/json", new JSONObject().put("LIVETV", channels).toString());
                } else if (path.startsWith("/images/")) {
                    StandInServer.send(exchange, 200, "image/png", StandInServer.data("livetv/logo.png"));
                } else {
                    StandInServer.send(exchange, 404, "text/plain", "not found");
                }
            }
        });
    }

    private static void attachment(HttpExchange exchange, String name, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
        StandInServer.send(exchange, 200, type, body);
    }
}
