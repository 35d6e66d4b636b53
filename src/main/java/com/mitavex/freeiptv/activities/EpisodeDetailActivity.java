/*
 * Shows one TV episode's details from The Movie Database in two chained requests. The show poster
 * comes straight from the "poster" extra, then lookupShowId turns the "imdb" extra into a TMDB
 * show id and its response calls loadEpisode with the "season" and "episode_number" extras.
 * loadEpisode fills title, air date, plot, episode still, guest stars and crew. Both requests are
 * queued through App, and their error listeners do nothing, so a failed request leaves the fields
 * as the layout set them.
 */
package com.mitavex.freeiptv.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeDetailActivity extends AppCompatActivity {

    TextView plotText;
    TextView titleText;
    ImageView episodePoster;
    ImageView showPoster;
    TextView starsText;
    TextView dateText;
    TextView crewText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episode_detail);
        plotText=(TextView)findViewById(R.id.episode_plot);
        titleText=(TextView)findViewById(R.id.episode_title);
        episodePoster=(ImageView)findViewById(R.id.episode_poster);
        showPoster=(ImageView)findViewById(R.id.show_poster);
        starsText=(TextView)findViewById(R.id.episode_stars);
        dateText=(TextView)findViewById(R.id.episode_date);
        crewText=(TextView)findViewById(R.id.episode_crew);


String poster=  getIntent().getStringExtra("poster");
// A null or empty poster extra leaves the show poster unset; load errors, OutOfMemoryError
// included, are only logged.
if(poster!=null && poster.length()>0){


    try{
    Picasso.with(getBaseContext()).load(poster).fit().centerCrop().into(showPoster);}catch(OutOfMemoryError e){e.printStackTrace();}catch(Exception e){e.printStackTrace();}
}


        String imdbId=    getIntent().getStringExtra("imdb");
        // Without an IMDb id no request is made and only the show poster appears.
        if(imdbId!=null && imdbId.length()>0) {

            lookupShowId(imdbId);
        }
    }



       /**
        * Fields are read in order and a missing key throws JSONException, which ends parsing:
        * values set before the throw stay, later ones are skipped. For example, a response without
        * guest_stars still shows title, date and plot but leaves stars and crew empty.
        */
       public void loadEpisode(   String movieId,String season,String episode) {

           String requestURL = "https://api.themoviedb.org/3/tv/" + movieId+"/season/"+season+"/episode/"+episode+ "?api_key=" + App.tmdbApiKey;

    JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, requestURL, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {

                        String plot = response.getString("overview");


                        String poster = response.getString("still_path");
                        // A still path of 10 characters or fewer counts as none and hides the
                        // view; otherwise the w500 size segment goes between the image base URL
                        // and the path.
                        if (poster != null && poster.length() > 10) {

                            String finalURL = App.tmdbImageBaseUrl + "w500" + poster;


                            try{
                            Picasso.with(getBaseContext()).load(finalURL).fit().centerCrop().into(episodePoster);
                            }catch(OutOfMemoryError e){e.printStackTrace();}catch(Exception e){e.printStackTrace();}
                        } else {
                            //hide poster
                            episodePoster.setVisibility(View.GONE);
                        }

                        String title = response.getString("name");
                        if (title != null) {
                            titleText.setText(title);
                        }

                        String date=response.getString("air_date");
                        if(date!=null){
                            dateText.setText("Aired on "+date);
                        }

                        if (plot != null) {
                            plotText.setText(plot);
                        }


                        JSONArray stars = response.getJSONArray("guest_stars");
                        String starsList = "";
                        // Names are joined with ", " and no trailing separator, so ["A","B"] gives
                        // "A, B"; an empty array gives an empty string.
                        for (int i = 0; i < stars.length(); i++) {
                            JSONObject g = stars.getJSONObject(i);
                            String name = g.getString("name");
                            if (i == stars.length() - 1) {
                                starsList += name;
                            } else {
                                starsList += name + ", ";
                            }
                        }

                        starsText.setText(starsList);



                        JSONArray crew = response.getJSONArray("crew");

                        String crewList = "";
                        for (int i = 0; i < crew.length(); i++) {
                            JSONObject g = crew.getJSONObject(i);
                            // Each crew entry reads "job: name" and is joined the same way as the
                            // guest stars.
                            String name = g.getString("job")+": "+ g.getString("name");
                            if (i == crew.length() - 1) {
                                crewList += name;
                            } else {
                                crewList += name + ", ";
                            }


                        }

                        crewText.setText(crewList);





                    } catch (JSONException e) {
                        e.printStackTrace();


                    }catch(Exception e){e.printStackTrace();}


                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }
);

    App.getInstance().addToRequestQueue(req, "TMDBAPIREQ_CHARTS3");

       }



    /**
     * The lock covers only building and queuing the request; the response arrives later, outside
     * it. Season and episode are read now and captured for the listener.
     */
    synchronized void lookupShowId(String id){
        String url="https://api.themoviedb.org/3/find/"+id+"?api_key="+App.tmdbApiKey+"&external_source=imdb_id";
        final String season=getIntent().getStringExtra("season");
        final String episode=getIntent().getStringExtra("episode_number");



        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    // Only the first TV match is used; an empty tv_results array throws, the error
                    // is logged and no episode request is sent.
                    JSONObject obj = response.getJSONArray("tv_results").getJSONObject(0);
                    String movieId = obj.getString("id");

                    if (movieId != null && movieId.length() > 0) {

                        loadEpisode(movieId,season,episode);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();

                }catch(Exception e){e.printStackTrace();}
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        App.getInstance().addToRequestQueue(req, "TMDBAPIREQ_CHARTS");

    }

}
