/*
 * Runs a local NanoHTTPD server on the app's proxy port that serves a movie file and a subtitle
 * file from local paths, so a cast receiver or player can fetch them over HTTP. EventBus
 * CastAction messages choose what is served. PLAY_MOVIE sets the movie path, SERVE_SUB sets the
 * subtitle path (passed through App.convertSrtToVtt when a Cast session exists), and CLEAR_SUB_URL
 * clears it. Requests whose URI contains "movie" or "sub" get the whole file or a byte range, and
 * anything else gets 404.
 */
package com.mitavex.freeiptv.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.activities.PlayerActivity;
import com.mitavex.freeiptv.helpers.CastAction;
import com.mitavex.freeiptv.helpers.PlayerAction;
import com.mitavex.freeiptv.models.Subtitle;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubWebServerService extends Service {
    /**
     * Created in onCreate. Every handler below assumes it is non-null.
     */
    MediaWebServer server;

    /**
     * These hold local file paths: serve opens them with FileInputStream.
     */
    String movieUrl = "";
    String subUrl = "";
    Subtitle subtitle;
    /**
     * Charset used to read the subtitle. It is reset to UTF-8 when a SERVE_SUB action carries
     * none.
     */
    String subEncoding = "UTF-8";
    private SessionManager sessionManager;
    private CastSession castSession;

    public SubWebServerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CastAction castAction) {
        // PLAY_MOVIE only records the movie path and subtitle. No event is posted back.
        if (castAction.action == CastAction.Action.PLAY_MOVIE) {
            subtitle = castAction.subtitle;
            movieUrl = castAction.url;
            // Restarts the server if it is not running, e.g. after a failed start in onCreate.
            if (!server.isAlive()) {
                try {
                    server.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (castAction.action == CastAction.Action.CLEAR_SUB_URL) {
            // A null subUrl makes serve answer 404 to subtitle requests.
            subUrl = null;
        } else if (castAction.action == CastAction.Action.SERVE_SUB) {

            subEncoding = castAction.encoding;
            if (subEncoding == null) {
                subEncoding = "UTF-8";
            }
            subtitle = castAction.subtitle;

            try {

                // If this lookup throws, castSession keeps its previous value, which may come from
                // an earlier action.
                sessionManager = CastContext.getSharedInstance(SubWebServerService.this).getSessionManager();
                castSession = sessionManager.getCurrentCastSession();


            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without a Cast session the subtitle path is served as is. With one it is converted
            // first, and a null result shows a toast and leaves subUrl null.
            if (castSession == null) {
                subUrl = castAction.url;
            } else {

                subUrl = App.getInstance().convertSrtToVtt(castAction.url);
                if (subUrl == null) {
                    Toast.makeText(getBaseContext(), "Error Converting Subtitle for Chromecast", Toast.LENGTH_SHORT).show();
                }
            }

            // SUB_READY is posted sticky only when a path is available, so a player that registers
            // later still gets it.
            if (subUrl != null) {
                PlayerAction playerAction = new PlayerAction();
                playerAction.subtitle = castAction.subtitle;
                playerAction.action = PlayerAction.Action.SUB_READY;
                EventBus.getDefault().postSticky(playerAction);
                if (!server.isAlive()) {

                    try {
                        server.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        // The constructor parses App.proxyPort as an int, so a non-numeric value throws
        // NumberFormatException here, outside the try.
        server = new MediaWebServer();
        try {
            // A start failure, such as the port already being in use, is only printed. Later
            // PLAY_MOVIE or SERVE_SUB actions retry the start.
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        session = new NanoHTTPD.IHTTPSession() {
            @Override
            public void parseBody(Map<String, String> map) throws IOException, NanoHTTPD.ResponseException {

            }

            @Override
            public Map<String, String> getParms() {
                return null;
            }

            @Override
            public Map<String, String> getHeaders() {
                return null;
            }

            @Override
            public String getQueryParameterString() {
                return null;
            }

            @Override
            public String getUri() {
                return null;
            }

            @Override
            public NanoHTTPD.Method getMethod() {
                return null;
            }
            @Override public void execute() throws IOException { }
            @Override public NanoHTTPD.CookieHandler getCookies() { return null; }
            @Override public java.io.InputStream getInputStream() { return null; }
            @Override public Map<String, java.util.List<String>> getParameters() { return null; }
            @Override public String getRemoteIpAddress() { return null; }
            @Override public String getRemoteHostName() { return null; }
        };
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Stopping the server closes its listening socket and frees the port for the next service
        // instance.
        server.stop();
        super.onDestroy();
    }

    NanoHTTPD.IHTTPSession session;

    /**
     * Answers requests for the movie and subtitle paths held by the service. NanoHTTPD's default
     * session handling calls this five-argument serve with separate header, parameter and file
     * maps.
     */
    public class MediaWebServer extends NanoHTTPD {

        /**
         * Holds the stream opened by serveText. serveRange closes it before opening its own.
         */
        FileInputStream fis = null;

        public MediaWebServer()  {
            super(Integer.parseInt(App.proxyPort));


        }


        @Override
        public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {

            Response res = null;
            String range = null;

            // Subtitle requests get through only while subUrl is set and non-empty. Any other URI
            // falls through to the plain-text 404 at the end.
            if (uri.contains("movie") || subUrl != null && !subUrl.isEmpty()) {

                if (uri.contains("movie")) {


                    if (movieUrl != null) {
                        // NanoHTTPD lower-cases header names, so matching "range" finds the
                        // client's Range header.
                        Set<String> headerNames = headers.keySet();
                        for (String hdr : headerNames) {
                            String value = headers.get(hdr);
                            if ("range".equals(hdr)) {
                                range = value;
                            }
                        }
                        try {
                            // "bytes=0-" asks for the whole file, so it gets a plain 200 with the
                            // full length instead of a 206.
                            if (range != null && !range.equals("bytes=0-")) {
                                res = serveRange("video/mp4", range, movieUrl);
                            } else {
                                // The whole file is streamed with its length from File.length(). A
                                // missing file throws FileNotFoundException, an IOException that
                                // is caught below and turns into a 404.
                                res = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "video/mp4", new FileInputStream(movieUrl), new File(movieUrl).length());
                                res.addHeader("Access-Control-Allow-Origin", "*");
                            }
                        } catch (IOException e) {
                            Log.e(PlayerActivity.TAG, "Exception serving file: " + movieUrl, e);
                        }
                    }


                    // Covers both a null movieUrl and a failed open.
                    if (res == null) {
                        res = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "video/mp4",
                                "File not found");
                    }
                } else if (uri.contains("sub")) {

                    // This branch is reached only when the URI lacks "movie", so a URI containing
                    // both words is treated as the movie.
                    if (subUrl != null) {
                        Set<String> headerNames = headers.keySet();
                        for (String hdr : headerNames) {
                            String value = headers.get(hdr);
                            if ("range".equals(hdr)) {
                                range = value;
                            }
                        }
                        try {
                            if (range != null && !range.equals("bytes=0-")) {
                                res = serveRange("text/vtt", range, subUrl);
                            } else {
                                // A full subtitle request is decoded with subEncoding and sent
                                // again as text rather than streamed raw.
                                res = serveText("text/vtt", subUrl);
                            }
                        } catch (IOException e) {
                            Log.e(PlayerActivity.TAG, "Exception serving file: " + subUrl, e);
                        }
                    }


                    if (res == null) {
                        res = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/vtt",
                                "File not found");
                    }
                }
            }


            if (res == null) {
                res = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain",
                        "File not found");
            }
            return res;

        }
        /**
         * Reads the whole subtitle file with subEncoding, rebuilds it line by line with \n
         * endings, and returns it as one fixed-length text response.
         */
        private NanoHTTPD.Response serveText(String mime, String srcUri) throws FileNotFoundException {
            if (subEncoding == null) {
                subEncoding = "UTF-8";
            }

            fis = null;
            try {
                fis = new FileInputStream(srcUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(fis, subEncoding));
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
                // An unknown charset name falls back to the platform's default charset.
                reader = new BufferedReader(new InputStreamReader(fis));
            }

            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                line = reader.readLine();
                while (line != null) {

                    sb.append(line).append("\n");

                    line = reader.readLine();
                }
                reader.close();
            } catch (IOException e) {
                // A read error partway through leaves the lines read so far as the response body.
                e.printStackTrace();
            }

            File file = new File(srcUri);
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());

            Response res = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, sb.toString());

            // This header declares UTF-8 whatever charset was used to read the file.
            res.addHeader("Content-Type", "text/vtt ;charset=utf-8");
            res.addHeader("Access-Control-Allow-Origin", "*");
            return res;
        }

        /**
         * Parses a single bytes= range and returns 206 with that slice of the file, or 416 when
         * start lies past end. For a 1000-byte file: "bytes=100-199" gives bytes 100 to 199, 100
         * in all; "bytes=500-" gives 500 to 999; "bytes=-200" gives the last 200, 800 to 999;
         * "bytes=900-5000" is clamped to 900 to 999.
         */
        private NanoHTTPD.Response serveRange(String mime, String rangeHeader, String filePath) throws IOException {
            File file = new File(filePath);
            // Change return code and add Content-Range header when skip requested
            long fileLen = file.length();
            // The prefix is cut by length, so after trimming the header must begin with "bytes=".
            String rangeValue = rangeHeader.trim().substring("bytes=".length());
            long start = -1, end = -1;
            if (rangeValue.startsWith("-")) {
                end = fileLen - 1;
                // A suffix range counts back from the end: "-200" on 1000 bytes gives start 800.
                start = fileLen
                        - Long.parseLong(rangeValue.substring("-".length()));
            } else {
                String[] range = rangeValue.split("-");
                start = Long.parseLong(range[0]);
                end = range.length > 1 ? Long.parseLong(range[1])
                        : fileLen - 1;
            }

            // An end beyond the file is clamped to its last byte.
            if (end > fileLen - 1) {
                end = fileLen - 1;
            }

            // A start past the clamped end, e.g. "bytes=1200-" on a 1000-byte file, gets 416 with
            // the header echoed back as the body.
            if (start <= end) {
                long contentLen = end - start + 1;

                try {
                    // Closes a stream left open by an earlier serveText. When none exists, the
                    // exception is printed and ignored.
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                FileInputStream rangeStream = new FileInputStream(file);
                // Skipping to start makes the response read exactly contentLen bytes, from the
                // first requested byte onward.
                rangeStream.skip(start);

                NanoHTTPD.Response res = NanoHTTPD.newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, rangeStream, contentLen);
                res.addHeader("Content-Length", contentLen + "");
                res.addHeader("Content-Range", "bytes " + start + "-" + end + "/"
                        + fileLen);
                res.addHeader("Content-Type", mime);
                res.addHeader("Accept-Encoding", "*");
                res.addHeader("Range", "*");
                res.addHeader("Access-Control-Allow-Methods", "GET, POST, HEAD");
                res.addHeader("Access-Control-Allow-Origin", "*");
                res.addHeader("Access-Control-Allow-Headers", "DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Content-Range,Range");
                return res;
            }
            else
            {
                NanoHTTPD.Response res =  NanoHTTPD.newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/html", rangeHeader);
                return  res;
            }
        }
    }
}
