/*
 * Runs in the background to parse a model's VAST tag and validate it. It then filters and sorts
 * the media files, optionally moves the best fit for the screen to the front, and downloads the
 * first file that succeeds into cacheDir. doInBackground returns either the model with the video
 * attached or the nested Exception. onPostExecute, on the main thread, passes the result to the
 * listener and fires error tracking URLs on failure. trackingUrl is written in the background and
 * read in onPostExecute.
 */
package com.belbelix.androidsdk;

import android.os.AsyncTask;
import android.os.Build;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.vastparser.BelbelixVastValidationException;
import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VastParser;
import com.belbelix.vastparser.VastDocument;
import com.belbelix.vastparser.model.MediaFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class VastParseAndVideoDownloadTask extends AsyncTask<BaseModel, Void, Object> {

    final VastParser vastParser;
    final VideoDownloadListener listener;
    final File cacheDir;
    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes. Any download whose Content-Length is larger is
     * rejected.
     */
    final int maxVideoSize = 25 * 1024 * 1024; //Set Video max size to 25 MB
    final int screenWidth;
    final int screenHeight;
    String trackingUrl;
    final AdData tracker;
    final List<String> supportedTypes;

    /**
     * Max number of threads we want to be running at the same time
     */
    final static Executor executor = Executors.newFixedThreadPool(3);

    public VastParseAndVideoDownloadTask(VideoDownloadListener listener, File cacheDir, AdData tracker,
                                         int screenWidth, int screenHeight) {
        this.listener = listener;
        this.cacheDir = cacheDir;
        this.tracker = tracker;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // The comma-separated setting becomes the list of mime types used by both the parser and
        // the file filter. The default yields four types.
        supportedTypes = Arrays.asList(DynamicConfiguration.getStringOrDefault(
                "general", DynamicConfiguration.Settings.supportedVideoTypes).split(","));

        int maxRedirections = DynamicConfiguration.getIntegerOrDefault("general",
                                                                       DynamicConfiguration.Settings.maxRedirections);
        vastParser = new VastParser(maxRedirections, supportedTypes);
    }

    @Override
    protected Object doInBackground(BaseModel... params) {
        return parseAndDownload(params);
    }

    protected Object parseAndDownload(BaseModel... params) {
        if (params == null || params.length < 1) {
            // Failures are returned rather than thrown, so onPostExecute can report them on the
            // main thread.
            return new Exception(null, "Invalid BaseModel", null, null);
        }

        VastDocument vastDocument = null;
        final BaseModel model = params[0];

        trackingUrl = model.getProvider();

        try {
            if (!model.hasVastTag()) {
                return new Exception(model, "BaseModel doesn't contain any vasttag", null, null);
            }

            vastDocument = vastParser.parse(model.getVastTag());
            vastDocument.validate(supportedTypes);

        } catch (BelbelixVastValidationException vve) {
            // vastDocument is still null when parsing itself failed, so no error URLs are
            // available in that case.
            List<String> mergedErrors = vastDocument != null ? ErrorCodes.withErrorCode(vastDocument.getErrorUrls(), vve.errorCode) : null;
            return new Exception(model, vve.getMessage(), mergedErrors, vve.errorCode);
        } catch (TrackException te) {
            return new Exception(model, te.getMessage(), te.errors, te.errorCode);
        }

        // Filter media files by supported mime type
        final List<MediaFile> list = new ArrayList<MediaFile>();
        for (MediaFile f : vastDocument.getMediaFiles()) {
            if (VastDocument.isSupported(f, supportedTypes)) {
                list.add(f);
            }
        }

        Collections.sort(list, new CreativeComparator(supportedTypes));

        // The fallback is the enum default, "true".
        final boolean bestForDevice = DynamicConfiguration.getBooleanOrDefault(
                "general",
                DynamicConfiguration.Settings.bestVideoForDevice,
                DynamicConfiguration.getDefaultBoolean(
                        DynamicConfiguration.Settings.bestVideoForDevice));

        if (bestForDevice) {
            moveBestFitToFront(list, screenWidth, screenHeight);
        }
        String videoPath = null;
        MediaFile file = null;
        boolean dataLarge = false;
        // Files are tried in list order, and the first successful download wins. A size rejection
        // sets dataLarge, so the final error reports VIDEO_SIZE instead of "no supported media",
        // even if other files failed for other reasons.
        for (MediaFile mediaFileItem : list) {
            if (VastDocument.isSupported(mediaFileItem, supportedTypes)) {
                String url = mediaFileItem.getUrl();
                try {
                    videoPath = downloadVideo(url);
                    file = mediaFileItem;
                    break;
                } catch (BelbelixVastValidationException vve) {
                    dataLarge = true;
                    BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Media File Size", vve, "url", url);
                } catch (java.lang.Exception e) {
                    BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not download video file", e, "url", url);
                }
            }
        }
        // An empty list also arrives here, and reports NOT_FOUND_SUPPORTED_MEDIA_FILE.
        if (file == null) {
            if (dataLarge){
                return new Exception(model, "Not found valid video file",
                                     ErrorCodes.withErrorCode(vastDocument.getErrorUrls(), ErrorCodes.VIDEO_SIZE),
                                     ErrorCodes.VIDEO_SIZE);
            }
            else{
                return new Exception(model, "Not found valid video file",
                                     ErrorCodes.withErrorCode(vastDocument.getErrorUrls(), ErrorCodes.NOT_FOUND_SUPPORTED_MEDIA_FILE),
                                     ErrorCodes.NOT_FOUND_SUPPORTED_MEDIA_FILE);
            }
        }
        model.attachVideo(vastDocument, file, videoPath, tracker);
        return model;
    }

    /**
     * This initializer runs when the task is constructed, so it reflects the configuration at that
     * moment.
     */
    private boolean blockWithoutHeaderSize
            = DynamicConfiguration.getBooleanOrDefault(
            "general",
            DynamicConfiguration.Settings.blockVideoWithoutHeaderSize,
            false
    );

    /**
     * Applies videoReqTimeout to both connect and read when it is configured; otherwise the
     * connection's own defaults apply. Content-Length is checked before any body is read, and the
     * body is copied to a temp file whose path is returned.
     */
    String downloadVideo(String url) throws java.lang.Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        //set timeout
        final Integer vastTimeOut = DynamicConfiguration.getInteger(
                "general",
                DynamicConfiguration.Settings.videoReqTimeout);
        if (vastTimeOut != null) {
            conn.setConnectTimeout(vastTimeOut);
            conn.setReadTimeout(vastTimeOut);
        }

        conn.connect();
        InputStream is = null;
        try {
            int length = conn.getContentLength();

            // Without a content length header the video is blocked when blocking is enabled
            boolean missingContentLength = length <= 0 && blockWithoutHeaderSize;
            if (missingContentLength) {
                // block this video creative
                throw new java.lang.Exception("Blocked because header content length was missing");
            }
            else if (length > maxVideoSize) {
                throw new BelbelixVastValidationException("Video Max Size", ErrorCodes.VIDEO_SIZE);
            }
            is = new BufferedInputStream(conn.getInputStream());
            // The temp file's name prefix comes from the URL through AdUtils.toFileName, and the
            // file is created inside cacheDir.
            File tmpLocalFile = File.createTempFile(AdUtils.toFileName(url), "", cacheDir);
            OutputStream output = new FileOutputStream(tmpLocalFile);
            AdUtils.copyStream(is, output);
            return tmpLocalFile.getPath();
        } catch (java.lang.Exception e) {
            throw e;
        } finally {
            // The input stream is closed and the connection released whether the download
            // succeeded or threw.
            if (conn != null) {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (java.lang.Exception ignored) {
                }
                conn.disconnect();
            }
        }
    }

    /**
     * Moves the first media file whose resolution exceeds a sixteenth of the screen
     * to the front of the list. If none does, the last file is moved to the front.
     *
     * @param list         input list
     * @param screenWidth  desired
     * @param screenHeight desired
     */
    static void moveBestFitToFront(List<MediaFile> list,
                                   int screenWidth, int screenHeight) {
        // For example, a 1080x1920 screen gives 2,073,600 / 16 = 129,600 pixels as the threshold.
        long displayedResolution = screenWidth * screenHeight / 16;

        MediaFile media = null;

        Iterator<MediaFile> iterator = list.iterator();
        while (iterator.hasNext()) {
            // If no file exceeds the threshold, the loop ends with media set to the last element,
            // and that element is moved to the front. For an empty list, media stays null and
            // nothing changes.
            media = iterator.next();
            try {
                // A non-numeric width or height skips the comparison for that file, but it can
                // still end up as the last element moved to the front.
                long size = Integer.parseInt(media.getWidth()) * Integer.parseInt(media.getHeight());
                if (size > displayedResolution) {
                    // best case
                    break;
                }
            } catch (NumberFormatException nfe) {
                // cannot do anything with this
            }
        }

        if (media != null) {
            // Removing then inserting at index 0 keeps the remaining files in their sorted order.
            list.remove(media);
            list.add(0, media);
        }
    }

    public interface VideoDownloadListener {
        void onSuccess(BaseModel model);

        void onError(Exception e);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Only the model or the nested Exception are expected. Any other result throws a
        // RuntimeException on the main thread.
        if (result instanceof BaseModel) {
            listener.onSuccess((BaseModel) result);
        } else if (result instanceof Exception) {
            Exception exception = (Exception) result;
            // Error URLs are fired before the listener is told. getErrorCode is never null,
            // because the constructor substitutes UNDEFINED.
            AdUtils.trackUrls(exception.getErrors(), trackingUrl, "videoDownloadError");
            listener.onError(exception);
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not download video", exception,
                                "errorCode", Integer.toString(exception.getErrorCode().getCode()));
        } else {
            throw new RuntimeException("VastParseAndVideoDownloadTask.doInBackground return invalid Object");
        }
    }

    public void start(BaseModel... params) {
        // On API 11 and later, tasks share a fixed pool, so at most three run at once. Older
        // versions use the default execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(executor, params);
        } else {
            execute(params);
        }
    }

    /**
     * This nested class hides java.lang.Exception inside the task, which is why the standard type
     * is written fully qualified elsewhere. As a non-static inner class, each instance holds a
     * reference to its task.
     */
    public class Exception extends java.lang.Exception {

        Exception(BaseModel adModel, String message, List<String> errors, ErrorCodes errorCode) {
            super(message);
            this.adModel = adModel;
            this.errorCode = errorCode == null ? ErrorCodes.UNDEFINED : errorCode;
            this.errorList = errors;
        }

        public BaseModel getAdModel() {
            return adModel;
        }

        public List<String> getErrors() {
            return errorList;
        }

        public ErrorCodes getErrorCode() {
            return errorCode;
        }

        private final BaseModel adModel;
        final List<String> errorList;
        final ErrorCodes errorCode;
    }
}
