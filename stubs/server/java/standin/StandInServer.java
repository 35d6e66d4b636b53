/*
 * Serves every host name from one HTTP listener on port 80 and one HTTPS listener on port 443,
 * picking the registered site by the Host header with any port removed; unlike the real hosts, a
 * name with no site gets a 404 that names it, and a RuntimeException thrown by a site becomes a
 * 500 carrying the exception's text.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app and its ad SDK call (not the real services): one program on
 * this machine's ports 80 (http) and 443 (https) answers every host name, each through the site
 * registered for it. The JVM reaches it by settings, not by edited URLs: stubs/server/hosts as
 * jdk.net.hosts.file maps each host the code names to 127.0.0.1, and the build's keystore (a
 * certificate for those names) is its javax.net.ssl.trustStore.
 *
 * Its state lives in the system properties, so that every class loader (Robolectric's sandboxes
 * have their own) sees the one server, its sites and the requests it recorded.
 */
public final class StandInServer {

    private static final String SITES = "standin.sites";
    private static final String HITS = "standin.hits";

    private StandInServer() {
    }

    /** Registers (or replaces) the site that answers a host name. */
    public static void site(String host, HttpHandler handler) {
        sites().put(host, handler);
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        Properties properties = System.getProperties();
        synchronized (properties) {
            // The hits list is stored last, after both listeners have started, so it also marks
            // the server as started for every class loader.
            if (properties.get(HITS) != null) {
                return;
            }
            HttpHandler dispatch = new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            };
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            http.createContext("/", dispatch);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();

            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            // The trust store file is loaded as the key store, so the certificate the HTTPS side
            // presents is the one the JVM is set to trust.
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", dispatch);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            properties.put(HITS, Collections.synchronizedList(new ArrayList<String>()));
        }
    }

    /** Every request served so far, as "METHOD host/path?query", in order. */
    @SuppressWarnings("unchecked")
    public static List<String> hits() {
        Object hits = System.getProperties().get(HITS);
        return hits != null ? new ArrayList<>((List<String>) hits) : new ArrayList<String>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, HttpHandler> sites() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object sites = properties.get(SITES);
            if (sites == null) {
                sites = new ConcurrentHashMap<String, HttpHandler>();
                properties.put(SITES, sites);
            }
            return (Map<String, HttpHandler>) sites;
        }
    }

    @SuppressWarnings("unchecked")
    private static void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        ((List<String>) System.getProperties().get(HITS)).add(
                exchange.getRequestMethod() + " " + host + exchange.getRequestURI());
        HttpHandler site = sites().get(host);
        try {
            if (site == null) {
                send(exchange, 404, "text/plain", "no stand-in for " + host);
            } else {
                site.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ---- helpers for the sites ----

    /** The query's parameters, decoded. */
    public static Map<String, String> query(HttpExchange exchange) {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    /** A form-encoded request body's parameters, decoded. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        return decode(new String(body(exchange), StandardCharsets.UTF_8));
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String contentType, String text)
            throws IOException {
        send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] bytes)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // An empty body is declared with length -1, which HttpExchange reads as no body, because 0
        // would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A data file of stubs/server/data, by its path there. */
    public static byte[] data(String path) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/" + path)) {
            if (in == null) {
                throw new IOException("no stand-in data " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static String text(String path) throws IOException {
        return new String(data(path), StandardCharsets.UTF_8);
    }

    private static Map<String, String> decode(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException impossible) {
                    throw new IllegalStateException(impossible);
                }
            }
        }
        return values;
    }
}
