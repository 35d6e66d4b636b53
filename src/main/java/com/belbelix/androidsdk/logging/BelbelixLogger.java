/*
 * Writes SDK log lines to logcat and batches structured copies for a remote HTTP endpoint. Logcat
 * output is gated by setLevel, while remote sending is gated separately by the level in
 * DynamicConfiguration. Each remote event is a JSON map of the message, shared extras, device
 * details from AdSdk and caller tags, and it is appended to the static pending list. The
 * main-thread handler debounces flushes by batchTimeout and hands them to a single-thread
 * executor, which joins pending into one JSON array and POSTs it.
 */
package com.belbelix.androidsdk.logging;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.belbelix.androidsdk.AdSdk;
import com.belbelix.androidsdk.DeviceInfo;
import com.belbelix.androidsdk.DynamicConfiguration;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends logs to a remote endpoint and logs information
 * to {@link android.util.Log}
 */
public class BelbelixLogger {
    /**
     * Declaration order sets the ordinal used by compareTo: DEBUG < ALL < INFO < WARN < ERROR, so
     * a threshold of ALL still filters out DEBUG.
     */
    public enum Levels {
        DEBUG("DEBUG"), ALL("ALL"), INFO("INFO"), WARN("WARN"), ERROR("ERROR");

        private String label;

        private Levels(String label) {
            this.label = label;
        }
    }

    private static String endpoint = "https://sdklogs.example";

    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Resolved lazily on the first non-empty log from DynamicConfiguration, defaulting to 1000 ms,
     * and reused for every scheduled flush.
     */
    static Integer batchTimeout; // time in ms to fire batches of logs

    protected static boolean enabled = false;
    protected static Levels level = null;
    protected static JSONObject extras = new JSONObject();

    /**
     * Guarded by synchronizing on itself, because enqueue may run on any logging thread while
     * flushRunnable drains the list on the executor thread.
     */
    static List<String> pending = new ArrayList<String>();
    static Runnable scheduleFlush = new Runnable() {
        @Override
        public void run() {
            // Posted on the main looper but moves the network work onto the single executor
            // thread, which also serializes consecutive posts.
            executor.submit(flushRunnable);
        }
    };

    static Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            String json = null;
            synchronized (pending) {
                if (pending.size() > 0) {
                    json = "[" + TextUtils.join(",", pending) + "]";
                    // Cleared before posting, so a batch whose POST fails is not retried.
                    pending.clear();
                }
            }
            if (json != null) {
                postJson(endpoint, json);
                // A flush that found nothing does not reschedule itself, so periodic flushing
                // stops once the queue is empty until enqueue starts it again.
                mainHandler.postDelayed(scheduleFlush, batchTimeout);
            }
        }
    };

    /**
     * Extras are shared by all later remote events; a JSONException from put is swallowed and
     * leaves the extras unchanged.
     */
    public static void putExtra(String key, String value) {
        try {
            extras.put(key, value);
        } catch (JSONException e) { /* nothing */}
    }

    public static void setAdId(String adId) {
        putExtra("adId", adId);
    }
    
    public static void setPlacement(String placementId) {
        putExtra("placement", placementId);
    }

    /**
     * Disables logger
     */
    public static void disable() {
        enabled = false;
    }

    /**
     * Sets the level of logger
     *
     * @param logLevel DEBUG,ALL,INFO,WARN,ERROR
     */
    public static void setLevel(String logLevel) {
        // Any unrecognized string selects ALL, and a null argument throws. Calling this also
        // enables logcat output.
        if (logLevel.equals("ERROR")
                || logLevel.equals("WARN")
                || logLevel.equals("INFO")
                || logLevel.equals("DEBUG")) {
            level = Levels.valueOf(logLevel);
        } else {
            level = Levels.valueOf("ALL");
        }
        enabled = true;
    }

    /**
     * Allows us to use logger without Throwable object
     *
     * @param logLevel Log level
     * @param message  String message
     */
    public static void log(final Levels logLevel, String message) {
        log(logLevel, message, null);
    }

    public static void log(Levels logLevel, String message, Throwable t, String... tags) {
        logInternal(false, logLevel, message, t, tags);
    }

    public static void logInternal(boolean skipLogcat, Levels logLevel, String message, Throwable t, String... tags) {
        // Empty or null messages are dropped before both logcat and remote sending.
        if (TextUtils.isEmpty(message)) {
            return; // Ignore empty logs
        }
        if (batchTimeout == null) {
            batchTimeout = DynamicConfiguration.getIntegerOrDefault("general", DynamicConfiguration.Settings.loggerBatchTimeout);
            if (batchTimeout == null) {
                batchTimeout = 1 * 1000; // 1 sec
            }
        }
        BelbelixLogger logger = new BelbelixLogger();
        if (!skipLogcat) {
            logger.logToLogcat(logLevel, message, t);
        }
        logger.sendRemote(logLevel, message, t, tags);
    }

    public static void logToLogcat(Levels logLevel, String message, Throwable t) {
        // This stays false until setLevel has run. DEBUG entries that pass the threshold reach the
        // DEBUG case, which writes nothing.
        if (enabled && logLevel.compareTo(level) >= 0) {
            if (t != null) {
                message = message + ": " + t.toString();
            }
            switch (logLevel) {
                case ERROR:
                    Log.e("Belbelix", "[ERROR]: " + message);
                    break;
                case WARN:
                    Log.w("Belbelix", "[WARN]:  " + message);
                    break;
                case INFO:
                    Log.i("Belbelix", "[INFO]:  " + message);
                    break;
                case DEBUG:
                    break;
                default:
                    Log.d("Belbelix", "[ALL]:   " + message);
            }
        }
    }

    void sendRemote(Levels logLevel, String message, Throwable t, String... tags) {
        // Send log events at or above the level configured remotely
        try {
            // Independent of the enabled flag. If the remote level is missing or not a Levels
            // name, logRemoteAbove stays null and nothing is sent. For example, "warn" becomes
            // WARN, and only WARN and ERROR events are queued.
            String defaultLevel = DynamicConfiguration.getString("general", DynamicConfiguration.Settings.logger);
            if (TextUtils.isEmpty(defaultLevel)) {
                defaultLevel = DynamicConfiguration.getDefaultString(DynamicConfiguration.Settings.logger);
            }
            Levels logRemoteAbove = null;
            try {
                logRemoteAbove = Levels.valueOf(defaultLevel.toUpperCase(Locale.US));
            } catch (Exception e) {
                // nothing
            }
            if (logRemoteAbove != null && logLevel.compareTo(logRemoteAbove) >= 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("level", logLevel.toString());
                map.put("message", message);
                map.put("stacktrace", android.util.Log.getStackTraceString(t));
                map.put("timestamp", Long.toString(System.currentTimeMillis()));
                // Later puts win: extras override the core fields, device fields override extras,
                // and tags override everything.
                Iterator<String> i = extras.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    map.put(key, extras.optString(key));
                }
                // add device info
                AdSdk sdk = AdSdk.peekInstance();
                if (sdk != null) {
                    map.put("apiKey", sdk.getAppId());
                    map.put("sandbox", sdk.isTestMode() ? "TRUE" : "FALSE");
                    map.put("sdk", AdSdk.getSdkVersion());
                    DeviceInfo deviceInfo = sdk.getConfig();
                    if (deviceInfo != null) {
                        map.put("buildVersion", deviceInfo.getManufacturer());
                        map.put("deviceModel", deviceInfo.getModel());
                        map.put("platform", deviceInfo.getPlatform());
                        map.put("os", deviceInfo.getOsVersion());

                        map.put("package", deviceInfo.getPackageName());
                        map.put("appName", deviceInfo.getAppName());
                        map.put("appVersion", deviceInfo.getAppVersion());

                        map.put("uuid", deviceInfo.getUuid());

                        map.put("carrier", deviceInfo.getCarrier());

                        map.put("language", deviceInfo.getLanguage());

                        map.put("mcc", deviceInfo.getMcc());
                        map.put("mnc", deviceInfo.getMnc());

                        map.put("connectionType", deviceInfo.getConnectionType());
                        map.put("orientation", deviceInfo.getOrientation());

                        map.put("simCountryIso", deviceInfo.getSimCountryIso());
                    }
                }

                // add extras
                int tl;
                // Tags are read as key-value pairs, and a trailing odd tag is stored under
                // "extra"; for example, {"a", "1", "b"} yields a=1 and extra=b.
                if (tags != null && (tl = tags.length) > 0) {
                    for (int idx = 0; idx < tl; idx++) {
                        if (idx + 1 < tl) {
                            map.put(tags[idx], tags[idx + 1]);
                            idx++;
                        } else {
                            map.put("extra", tags[idx]);
                        }
                    }
                }
                enqueue(new JSONObject(map));
            }
        } catch (Exception e) {
            // Failures while building the event are written to logcat only, and only when logcat
            // is enabled at INFO or lower.
            logToLogcat(BelbelixLogger.Levels.INFO, "Could not propagate event to remote endpoint", e);
        }
    }

    void enqueue(JSONObject json) {
        synchronized (pending) {
            pending.add(json.toString());
        }
        // reschedule with new payload
        mainHandler.removeCallbacks(scheduleFlush);
        // Removing the pending flush before re-posting debounces the batch: with a 1000 ms
        // timeout, events at 0 ms and 500 ms are both sent by one flush at about 1500 ms.
        mainHandler.postDelayed(scheduleFlush, batchTimeout);
    }

    static void postJson(String host, String json) {
        try {
            URL url = new URL(host);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Timeouts are applied only when configured; otherwise the connection's defaults
                // stay in effect.
                Integer timeout = DynamicConfiguration.getInteger("general", DynamicConfiguration.Settings.loggerReqTimeout);
                if (timeout != null) {
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                }
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(json);
                wr.flush();
                wr.close();
                // Reading the response code makes the request complete. The result is ignored,
                // every exception is swallowed, and disconnect always runs in the finally block.
                connection.getResponseCode();
            } catch (Exception e) {
                // nothing
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // nothing
        }
    }
}
