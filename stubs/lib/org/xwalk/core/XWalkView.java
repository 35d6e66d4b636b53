/*
 * Each load and script is queued on the one shared browser thread, and every listener call is
 * posted back to the main handler. browser() builds the htmlunit client on first use and applies
 * the script and pop-up settings again on each call, so a changed setting takes effect at the next
 * load. An HTML response becomes the page, and its background scripts get up to a second before
 * onDocumentLoadedInFrame. Any other response leaves the page as it was. The client is closed from
 * the same queue by onDestroy and rebuilt by the next load.
 */
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import org.htmlunit.BrowserVersion;
import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.ScriptResult;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Crosswalk's XWalkView (Crosswalk is not served): pages are loaded and their scripts
 * run in htmlunit's headless browser, and evaluateJavascript runs a script in the loaded page and
 * hands back its value as JSON, as the real view does. It draws nothing: the page is not rendered.
 * The resource client hears onLoadStarted, onDocumentLoadedInFrame and onLoadFinished, on the main
 * thread, onLoadFinished after the answers to the scripts that onDocumentLoadedInFrame starts; a
 * response that is not a page goes to the download listener. Requests go out through
 * HttpURLConnection (so the JVM's name and trust settings apply).
 */
public class XWalkView extends FrameLayout {

    /** Page loads and scripts run one after the other, off the main thread. */
    private static final ExecutorService BROWSER = Executors.newSingleThreadExecutor();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final XWalkSettings settings = new XWalkSettings();
    private WebClient client;
    private volatile HtmlPage page;
    private volatile String url;
    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);
    private XWalkDownloadListener downloadListener;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setDownloadListener(XWalkDownloadListener listener) {
        downloadListener = listener;
    }

    public String getUrl() {
        return url;
    }

    public void loadUrl(final String address) {
        url = address;
        resourceClient.onLoadStarted(this, address);
        BROWSER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // a file to download leaves the page shown, as in a browser: only a page is loaded into the view
                    final WebResponse response = browser().loadWebResponse(new WebRequest(new URL(address)));
                    String type = response.getContentType();
                    Page loaded = type.contains("html") ? browser().loadWebResponseInto(response, browser().getCurrentWindow()) : null;
                    if (loaded instanceof HtmlPage) {
                        page = (HtmlPage) loaded;
                        browser().waitForBackgroundJavaScript(1000);
                        onMain(new Runnable() {
                            @Override
                            public void run() {
                                // The frame id is always 0 here, whereas Crosswalk passes the id
                                // of the frame whose document loaded.
                                resourceClient.onDocumentLoadedInFrame(XWalkView.this, 0);
                                // the load finishes after the answers to the scripts started above, as in the real view
                                BROWSER.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        onMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                resourceClient.onLoadFinished(XWalkView.this, address);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        return;
                    }
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadListener != null) {
                                downloadListener.onDownloadStart(address, browser().getBrowserVersion().getUserAgent(),
                                        response.getResponseHeaderValue("Content-Disposition"),
                                        response.getContentType(), response.getContentLength());
                            }
                            resourceClient.onLoadFinished(XWalkView.this, address);
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            resourceClient.onLoadFinished(XWalkView.this, address);
                        }
                    });
                }
            }
        });
    }

    /** Runs the script in the loaded page; the callback gets its value as JSON ("null" without a page). */
    public void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        BROWSER.execute(new Runnable() {
            @Override
            public void run() {
                String json = "null";
                try {
                    if (page != null) {
                        ScriptResult result = page.executeJavaScript(script);
                        json = toJson(result.getJavaScriptResult());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String value = json;
                if (callback != null) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReceiveValue(value);
                        }
                    });
                }
            }
        });
    }

    private static String toJson(Object value) {
        if (value instanceof CharSequence) return JSONObject.quote(value.toString()).replace("\\/", "/"); // as Chromium: "/" unescaped
        if (value instanceof Boolean) return value.toString();
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && !Double.isInfinite(number) ? String.valueOf((long) number) : String.valueOf(number);
        }
        return "null";
    }

    /** Crosswalk frees the page here; the headless browser closes once the work already queued is done. */
    public void onDestroy() {
        BROWSER.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (XWalkView.this) {
                    if (client != null) client.close();
                    client = null;
                    page = null;
                }
            }
        });
    }

    public void clearCache(boolean includeDiskFiles) {
        // includeDiskFiles is ignored here, and only htmlunit's in-memory cache of the current
        // client is cleared. In Crosswalk the flag decides whether cached disk files go too.
        if (client != null) client.getCache().clear();
    }

    private void onMain(Runnable task) {
        main.post(task);
    }

    private synchronized WebClient browser() {
        if (client == null) {
            client = new WebClient(BrowserVersion.CHROME);
            client.getOptions().setCssEnabled(false);
            client.getOptions().setThrowExceptionOnScriptError(false);
            client.getOptions().setThrowExceptionOnFailingStatusCode(false);
            client.getOptions().setPrintContentOnFailingStatusCode(false);
            client.setWebConnection(new UrlConnection());
        }
        client.getOptions().setJavaScriptEnabled(settings.javaScriptEnabled);
        client.getOptions().setPopupBlockerEnabled(!settings.javaScriptCanOpenWindowsAutomatically);
        return client;
    }

    /** htmlunit's requests over HttpURLConnection, with their headers and body. */
    private static class UrlConnection implements WebConnection {

        @Override
        public WebResponse getResponse(WebRequest request) throws IOException {
            long start = System.currentTimeMillis();
            HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
            connection.setRequestMethod(request.getHttpMethod().name());
            for (Map.Entry<String, String> header : request.getAdditionalHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.getHttpMethod() == HttpMethod.POST) {
                String body = request.getRequestBody();
                if (body == null) {
                    StringBuilder form = new StringBuilder();
                    for (NameValuePair pair : request.getRequestParameters()) {
                        form.append(form.length() > 0 ? "&" : "").append(java.net.URLEncoder.encode(pair.getName(), "UTF-8"))
                                .append('=').append(java.net.URLEncoder.encode(pair.getValue(), "UTF-8"));
                    }
                    body = form.toString();
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            List<NameValuePair> headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() == null) continue;
                for (String value : header.getValue()) {
                    headers.add(new NameValuePair(header.getKey(), value));
                }
            }
            return new WebResponse(new WebResponseData(bytes.toByteArray(), status, connection.getResponseMessage(), headers),
                    request, System.currentTimeMillis() - start);
        }

        @Override
        public void close() {
        }
    }
}
