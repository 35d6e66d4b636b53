/*
 * Turns incoming FCM data messages into movie notifications. onMessageReceived reads the message
 * fields and, when a message text is present, fetchMovieNotification asks the backend for the
 * movie's details. It builds a Movie with a server-specific poster URL, saves a NotificationRecord
 * and posts a sticky event. If notifications are enabled in preferences, PosterDownloadTask
 * fetches a poster off the main thread, from OMDb when a year was given and otherwise from the
 * movie's image URL. showNotification then shows it with an intent that opens MainActivity on that
 * movie. The pending fields hand the current title, message and movie to the task.
 */
package com.mitavex.freeiptv.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.MainActivity;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.NotificationRecord;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Messaging Service to receive notifications
 */
public class GMSService extends FirebaseMessagingService {
    /**
     * These three fields are set just before a PosterDownloadTask is created. The task copies them
     * in its field initializers, so a later message that overwrites them does not change a task
     * that already exists.
     */
    Movie pendingMovie;
    String pendingMessage = "";
    String pendingTitle = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only data messages are handled. A message whose data has no "message" key is dropped
        // without a fetch.
        if (remoteMessage.getData().size() > 0) {
            String type = remoteMessage.getData().get("not_type");
            String title = remoteMessage.getData().get("title");
            String movie_id = remoteMessage.getData().get("movie_id");
            String server = remoteMessage.getData().get("server");
            String message = remoteMessage.getData().get("message");
            String year = remoteMessage.getData().get("year");
            if (message != null) {
                fetchMovieNotification(message, movie_id,server,title,year);
            }
        }


        if (remoteMessage.getNotification() != null) {
        }

    }


    /**
     * Requests the movie with the given id from the given server as a JSON array and uses its
     * first element. Any exception while reading fields, such as a missing key, is printed and no
     * notification is made. Request errors are ignored.
     */
    void fetchMovieNotification(final String message,final String movieId, String server, final String title, final String year) {

        String url = App.apiBaseUrl2+"/api_v2/code/get_single_movie_by_id.php?server="+server+"&id="+movieId;
        JsonArrayRequest request = new JsonArrayRequest(JsonArrayRequest.Method.GET,url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // An empty array makes getJSONObject(0) throw, which lands in the
                            // outer catch with nothing saved or shown.
                            JSONObject jsonObject = response.getJSONObject(0);

                            Movie movie = new Movie();
                            movie.setServer(jsonObject.getString("server"));
                            // For cafemovie, url_android is kept only if it contains ">>".
                            // Otherwise the plain url field replaces it.
                            if (movie.getServer().equals("cafemovie")) {
                                movie.setUrl(jsonObject.getString("url_android"));
                                if (!movie.getUrl().contains(">>")) {
                                    movie.setUrl(jsonObject.getString("url"));
                                }
                            }  else {
                                movie.setUrl(jsonObject.getString("url"));
                            }
                            // Literal backslashes are stripped from the title, e.g. Ocean\'s
                            // Eleven becomes Ocean's Eleven.
                            movie.setTitle(jsonObject.getString("title_with_year").replace("\\", ""));
                            movie.setCast(jsonObject.getString("cast"));
                            movie.setInfoUrl(jsonObject.getString("info_url"));
                            movie.setImageUrl(jsonObject.getString("img_url"));
                            movie.setId(jsonObject.getString("id"));
                            movie.setQuality(jsonObject.getString("quality"));
                            movie.setRating(jsonObject.getString("rating"));
                            movie.setPlot(jsonObject.getString("plot"));

                            // This check stands apart from the chain below. For xmovies the poster
                            // is always the id-based path, and none of the chain's branches match
                            // it.
                            if (movie.getServer().equals("xmovies")) {
                                // Example: id 123 gives baseUrl + /images/movies_xmovies/123.jpg,
                                // ignoring img_url.
                                movie.setImageUrl(App.baseUrl + "/images/movies_xmovies/" + movie.getId() + ".jpg");
                            }
                            // fmovies_io and the two series servers after it build the poster path
                            // from the id, like xmovies above.
                            if (movie.getServer().equals("fmovies_io")) {
                                movie.setImageUrl(App.baseUrl + "/images/movies_fmovies_io/" + movie.getId() + ".jpg");
                            } else if (movie.getServer().equals("fmovies_series_io")) {
                                movie.setImageUrl(App.baseUrl + "/images/series_fmovies_io/" + movie.getId() + ".jpg");
                            } else if (movie.getServer().equals("xmovies_series")) {
                                movie.setImageUrl(App.baseUrl + "/images/series_xmovies/" + movie.getId() + ".jpg");
                            } else if (movie.getServer().equals("gomovies")) {
                                // From gomovies on, the img_url value is appended to a per-server
                                // images folder, e.g. img_url x.jpg on gomovies gives baseUrl +
                                // /images/gomovies/x.jpg.
                                movie.setImageUrl(App.baseUrl + "/images/gomovies/" + movie.getImageUrl());
                            }   else if (movie.getServer().equals("goseries")) {
                                movie.setImageUrl(App.baseUrl + "/images/goseries/" + movie.getImageUrl());
                            }   else if (movie.getServer().equals("solar_movies")) {
                                movie.setImageUrl(App.baseUrl + "/images/solar_movies/" + movie.getImageUrl());
                            }  else if (movie.getServer().equals("solar_series")) {
                                movie.setImageUrl(App.baseUrl + "/images/solar_series/" + movie.getImageUrl());
                            }  else if (movie.getServer().equals("yes_movies")) {
                                movie.setImageUrl(App.baseUrl + "/images/yes_movies/" + movie.getImageUrl());
                            }  else if (movie.getServer().equals("yes_series")) {
                                movie.setImageUrl(App.baseUrl + "/images/yes_series/" + movie.getImageUrl());
                            }  else if (movie.getServer().equals("mv_movies")) {
                                movie.setImageUrl(App.baseUrl + "/images/mv_movies/" + movie.getImageUrl());
                            }  else if (movie.getServer().equals("solar_st_movies")) {
                                movie.setImageUrl(App.baseUrl + "/images/solar_st_movies/" + movie.getImageUrl());
                            }   else if (movie.getServer().equals("solar_st_series")) {
                                movie.setImageUrl(App.baseUrl + "/images/solar_st_series/" + movie.getImageUrl());
                            }   else if (movie.getServer().equals("mv_series")) {
                                movie.setImageUrl(App.baseUrl + "/images/mv_series/" + movie.getImageUrl());
                            }  else if (movie.getServer().equals("se_fmovies") || movie.getServer().equals("se_fseries")) {
                                try {
                                    // For se_fmovies and se_fseries the poster is whatever follows
                                    // the last "url=" in img_url. If the marker is absent, split
                                    // returns the whole string and it is kept as is.
                                    String[] bb = jsonObject.getString("img_url").split("url=");
                                    // Example: "a?url=b" splits into "a?" and "b", so the last
                                    // piece "b" becomes the image URL.
                                    movie.setImageUrl(bb[bb.length-1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }   else if (movie.getServer().equals("solar_movies_2")) {
                                // solar_movies_2 maps to the solar_movies_3 folder, not to one
                                // named after the server.
                                movie.setImageUrl(App.baseUrl + "/images/solar_movies_3/" + movie.getImageUrl());
                            }


                            // Servers not matched above keep img_url as the backend returned it.
                            // The movie is parked here for the task created below, which copies it
                            // at construction.
                            pendingMovie = movie;
                            try {
                                NotificationRecord notificationRecord = new NotificationRecord();
                                notificationRecord.setMessage(message);
                                notificationRecord.setMovie(movie);
                                notificationRecord.setTitle(title);
                                // The time is stored as a millisecond string, the format that
                                // NotificationRecord.getTimeAgo parses.
                                notificationRecord.setTimestamp(""+System.currentTimeMillis());
                                App.getInstance().db.addNotification(notificationRecord);
                                // Posted as sticky, so a subscriber that registers later still
                                // receives the latest NEW_NOTIFICATION event.
                                EventBus.getDefault().postSticky(App.APP_EVENT_DOWNLOAD.NEW_NOTIFICATION);
                                // These must be set before new PosterDownloadTask() runs, because
                                // its field initializers read them.
                                pendingTitle = title;
                                pendingMessage = message;
                                // Without a year there is no OMDb lookup: the task gets a null
                                // second URL and uses the movie's image URL directly.
                                if (year == null) {

                                    // The record is saved and the event posted whatever this
                                    // preference says. Only the system notification is skipped
                                    // when it is false.
                                    if (App.getInstance().prefs.getBoolean("notifications",true)) {
                                        new PosterDownloadTask().execute(new String[]{movie.getImageUrl(), null});
                                    }
                                } else {
                                    // Title and year are URL-encoded into the OMDb query.
                                    // fetchPoster parses the response for its imdbID.
                                    String omdbURL = "http://www.omdbapi.com/?t=" + Uri.encode(title) + "&y=" + Uri.encode(year) + "&plot=full&r=json&tomatoes=true";
                                    if (App.getInstance().prefs.getBoolean("notifications",true)) {
                                        new PosterDownloadTask().execute(new String[]{movie.getImageUrl(), omdbURL});
                                    }
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) ;


        App.getInstance().addToRequestQueue(request, "MOVIES_SEARCH_NOTIFICATIONS");

    }

    /**
     * Builds and posts the notification. The poster serves as both the large icon and the expanded
     * picture, and it is passed through even when every download returned null.
     */
    private void showNotification(String title, String content, Bitmap poster, Movie movie) {
        Intent intent = new Intent(this, MainActivity.class);
        // Putting a Movie as an extra requires Movie to be Serializable or Parcelable.
        intent.putExtra("movie",movie);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification updates the extras
        // of the same pending intent instead of creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)

                .setLargeIcon(poster)
                .setSmallIcon(R.drawable.mini)
                .setContentText(content)
                .setContentTitle(title)
                .setSubText("Free IPTV")
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(poster))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification id is fixed at 0, so each new notification replaces the one still
        // showing.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Downloads and decodes an image synchronously. It returns null on any exception or
     * undecodable data. It is called only from PosterDownloadTask's background work, since Android
     * forbids network calls on the main thread.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            URL _url = new URL(url);
            urlConnection = (HttpURLConnection) _url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            in = urlConnection.getInputStream();
            // decodeStream returns null when the bytes are not an image.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The finally block closes the stream and disconnects even after a failed connect or
            // decode.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return bitmap;
    }

    /**
     * Runs fetchPoster in the background and shows the notification on the main thread. It is
     * executed with two URLs: the movie's image URL, and an OMDb query URL or null.
     */
    private class PosterDownloadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Snapshots of the service's pending fields, taken when the task is constructed, so this
         * task shows the title, message and movie it was made for.
         */
        private final String taskTitle = pendingTitle;
        private final String taskMessage = pendingMessage;
        private final Movie taskMovie = pendingMovie;

        @Override
        protected Bitmap doInBackground(String... urls) {
            return fetchPoster(urls);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showPoster(bitmap);
        }

        protected Bitmap fetchPoster(String... params) {

            Bitmap bitmap = null;

            // With no OMDb URL, the movie's own image is the only source.
            if (params[1] == null) {
                bitmap = downloadBitmap(params[0]);
            } else {
                System.out.println("doInBackground");

                HttpURLConnection urlConnection = null;
                InputStream in = null;
                try {
                    URL url = new URL(params[1]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Any status other than 200 falls back to the movie's image.
                    int statusCode = urlConnection.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        if (in != null) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            String line, result = "";
                            // The response lines are joined without separators, which the JSON
                            // parser accepts.
                            while ((line = reader.readLine()) != null)
                                result += line;
                            try {
                                // A response without imdbID throws JSONException here and falls
                                // back to the movie's image.
                                JSONObject object = new JSONObject(result);
                                // The poster is requested from OMDb's image endpoint by imdbID, at
                                // a height of 600.
                                String poster = "http://img.omdbapi.com/?i=" + object.getString("imdbID") + "&apikey=OMDB_API_KEY&h=600";
                                bitmap = downloadBitmap(poster);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                bitmap = downloadBitmap(params[0]);
                            }
                        }
                    } else {
                        bitmap = downloadBitmap(params[0]);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    bitmap = downloadBitmap(params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                    bitmap = downloadBitmap(params[0]);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    urlConnection.disconnect();
                }


                // Covers the case where the OMDb lookup succeeded but its image download returned
                // null. The movie's own image is then tried.
                if (bitmap == null) {
                    bitmap = downloadBitmap(params[0]);
                }
            }


            return bitmap;
        }

        /**
         * Runs on the main thread through onPostExecute and uses the task's snapshot fields, not
         * the service's current pending ones.
         */
        protected void showPoster(Bitmap bitmap) {
            showNotification(taskTitle, taskMessage, bitmap, taskMovie);
        }
    }
}
