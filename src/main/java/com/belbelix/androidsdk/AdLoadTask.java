/*
 * Runs one ad request off the main thread and hands the outcome back on it. doInBackground first
 * makes sure the request carries an advertising id. It then POSTs the request's JSON to requestUrl
 * with the stored authorization header, parses the reply into an AdResponse and caches any layout
 * it carries for the request's placement. Every failure is turned into an Exception and returned
 * as the result instead of being thrown, so onPostExecute is the one place that inspects the
 * result type and calls the listener.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class AdLoadTask extends AsyncTask<Void, Void, Object> {

    /**
     * Receives the outcome on the main thread; onPostExecute calls one of the two methods once per
     * completed task.
     */
    interface AdLoadListener {
        void onAdLoaded(AdRequest adRequest, AdResponse adResponse);

        void onAdError(AdRequest adRequest, AdError adError, Exception exception);
    }

    String    authorization = null;
    /**
     * Shared by every task because it is static; reassigning it changes the endpoint for every
     * task that starts its request afterwards.
     */
    static String requestUrl = "https://ads.sdk.example/requests";

    AdLoadListener listener = null;
    AdRequest      request  = null;
    Context        context  = null;

    AdLoadTask(String auth, AdRequest request, AdLoadListener listener, Context context) {
        this.authorization = auth;
        this.listener = listener;
        this.request  = request;
        this.context  = context;


    }

    @Override
    public Object doInBackground(Void... voids) {
        try {
            // Only fetches the id when the request has none yet; a failure here is logged and the
            // request still goes out without it.
            if (TextUtils.isEmpty(request.deviceInfo.getAdvertisingId())) {
                request.deviceInfo.fetchAdvertisingId(context);
            }
        } catch (Exception e) {
            try {
                BelbelixLogger.logInternal(true, BelbelixLogger.Levels.DEBUG,
                        "Failure in getting Advertising Id", e);
            } catch (Exception e2) {
                // If even logging fails, the task ends here and that exception becomes the result,
                // so no request is sent.
                return e2;
            }
        }

        Object response = null;

        BufferedReader reader = null;

        try {
            // Drops the Context reference once the advertising id step is done, so the task holds
            // no Context during the network call.
            context = null;

            HttpURLConnection urlConnection =
                    (HttpURLConnection) new URL(requestUrl).openConnection();

            try {
                // Timeout in milliseconds from dynamic configuration; when it is absent the
                // connection keeps its own default timeouts.
                final Integer timeout = DynamicConfiguration.getInteger(
                        "general",
                        DynamicConfiguration.Settings.adReqTimeout);
                if (timeout != null) {
                    urlConnection.setConnectTimeout(timeout.intValue());
                    urlConnection.setReadTimeout(timeout.intValue());
                }
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Authorization", authorization);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // The body is written, flushed and closed before connect() and getInputStream()
                // read the response.
                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());

                writer.write(request.toJson().toString());
                writer.flush();
                writer.close();

                urlConnection.connect();
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops line breaks, so the body is joined into one string, which does
                // not change how the JSON parses.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // A parse or layout caching failure replaces the AdResponse with the exception, so
                // a response is not delivered if its layout could not be stored.
                try {
                    response = new AdResponse(new JSONObject(sb.toString()));
                    JSONObject layoutJson = ((AdResponse) response).getLayoutJson();
                    if (layoutJson != null) {
                        LayoutCache.getInstance().saveLayout(request.placement, layoutJson);
                    }
                } catch (Exception e) {
                    response = e;
                }
            } catch (Exception e) {
                response = e;
            } finally {
                // Closes the reader before disconnecting; a failure to close is ignored so it
                // cannot replace the result already set.
                if (urlConnection != null) {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception ignored) {
                    }
                    urlConnection.disconnect();
                }
            }
        } catch (Exception e) {
            // Any exception not caught inside replaces the result.
            response = e;
        }
        return response;
    }

    @Override
    public void onPostExecute(Object result){
        super.onPostExecute(result);

        try {
            // Dispatch by result type: an AdResponse with ads is delivered as loaded, while an
            // empty AdResponse, an exception, any other object or null each end in onAdError.
            if (result != null) {
                if (result instanceof AdResponse) {
                    AdResponse adResponse = (AdResponse)result;
                    if  (adResponse.hasAds()) {
                        listener.onAdLoaded(request, (AdResponse)result);
                    } else {
                        // For a response with no ads the error call carries no request, error code
                        // or exception.
                        listener.onAdError(null, null, null);
                    }
                } else if (result instanceof Exception) {
                        listener.onAdError(request, AdError.GENERIC, (Exception)result);
                }else {
                        listener.onAdError (request, AdError.GENERIC,
                                new Exception("AdLoadTask returns unknown object " + result));
                    }
            } else {
                    listener.onAdError (request, AdError.GENERIC,
                            new Exception("AdLoadTask returns null"));
                }

                } catch (Exception e){
                    BelbelixLogger.logToLogcat(BelbelixLogger.Levels.ERROR,
                            "AdResponse was" +
                                    " fetched but controller could not be notified", e);
                }
            }


        }
