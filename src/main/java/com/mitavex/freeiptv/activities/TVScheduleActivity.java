/*
 * Shows one day's TV listings fetched from a remote page, and lets the user choose another date,
 * narrow the list to favourite shows, open the history screen or open a show. setDate builds a
 * day-month-year string and calls loadSchedule, which posts that string and a token to
 * App.tvSchedulePath. The returned HTML is parsed with Jsoup into TVSchedule rows inside the
 * shared schedules list, and then the adapter is refreshed. The favourites toggle moves rows
 * between schedules, allSchedules and favoriteSchedules in place, so the adapter keeps the same
 * list object. openSchedule records the chosen row in the database and starts
 * SeriesActivityISStream. The first load runs two seconds after onCreate.
 */
package com.mitavex.freeiptv.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.bribetra.sdk.nativead.a_2;
import com.bribetra.sdk.nativead.recycler.b_2;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.TVScheduleAdapter;
import com.mitavex.freeiptv.dialogs.DatePickerFragment;
import com.mitavex.freeiptv.helpers.AdItem;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.TVSchedule;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements OnDateSetListener so the non-TV date dialog reports the picked date back through
 * onDateSet.
 */
public class TVScheduleActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    RecyclerView recyclerView;
    /**
     * The adapter holds this exact list, so loads and the favourites toggle clear and refill it
     * rather than assigning a new list. notifyDataSetChanged then redraws the new contents.
     */
    ArrayList<TVSchedule> schedules;
    TVScheduleAdapter adapter;
    Toolbar toolbar;
    ProgressBar progressBar;
    Calendar calendar;
    Menu menu;
    String selectedDate;

    /**
     * While this is true, schedules holds only favourites and allSchedules holds the full day's
     * list.
     */
    boolean showingFavorites = false;
    ArrayList<TVSchedule> allSchedules = new ArrayList<>();
    ArrayList<TVSchedule> favoriteSchedules = new ArrayList<>();

    /**
     * The last requested date, with the month zero-based as in Calendar. It seeds the date dialog
     * and gives the weekday shown in the title.
     */
    int year, month, day;
    /**
     * Title text of the last successful load: a weekday name, a comma, then the date with slashes.
     * The no-favourites snackbar repeats it.
     */
    String displayedDate = "";
    boolean pendingLoad = false;

    /**
     * TV devices get DatePickerFragment. Other devices get the material DatePickerDialog, seeded
     * with the current year, month and day fields, which answers through onDateSet.
     */
    void showDatePicker(){
        if (App.getInstance().isTelevision()){
            new DatePickerFragment().show(getSupportFragmentManager(), "datePicker");
        }else{
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(TVScheduleActivity.this, year, month, day);
            datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
        }
    }
    private AdView adView;
    /**
     * Stays null when fastPlayerLaunch is set, because the plain adapter is attached instead.
     */
    private  b_2<AdItem> nativeAdAdapter = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvschedule);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        MobileAds.initialize(TVScheduleActivity.this, getResources().getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // With fastPlayerLaunch set, no banner ads are requested. The same flag later skips the
        // native ad adapter and the BribeTra setup.
        if (!App.fastPlayerLaunch) {
            adView.loadAd(adRequest);
        }
        adView.setFocusable(false);

        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        schedules = new ArrayList<>();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.tv_schedule_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = (ProgressBar) findViewById(R.id.loader);

        adapter = new TVScheduleAdapter(this, schedules);

        // In landscape the column count is the screen width in dp divided by 300, rounded. For
        // example, 1920 px at density 2 is 960 dp, and 960/300 = 3.2 rounds to 3 columns. Portrait
        // uses a single-column linear list.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            float density = getResources().getDisplayMetrics().density;
            float dpWidth = displayMetrics.widthPixels / density;
            int columns = Math.round(dpWidth / 300);

            GridLayoutManager lLayout = new GridLayoutManager(TVScheduleActivity.this, columns);

            recyclerView.setLayoutManager(lLayout);

        }else{
            LinearLayoutManager lLayout = new LinearLayoutManager(TVScheduleActivity.this);
            recyclerView.setLayoutManager(lLayout);
        }

        // With fastPlayerLaunch the schedule adapter is attached directly. Otherwise it is passed
        // to b_2 together with the nativead layout and its view ids, and b_2 is attached to the
        // list.
        if (App.getInstance().fastPlayerLaunch){
            recyclerView.setAdapter(adapter);
        }else{
            a_2 nativeAdConfig = new a_2.a_3(R.layout.nativead)
                    .a(R.id.title)
                    .b(R.id.callToAction)
                    .c(R.id.description)
                    .d(R.id.rating)
                    .e(R.id.icon)
                    .f(R.id.cover)
                    .a();
            nativeAdAdapter = new b_2<>(this, adapter, nativeAdConfig);
            recyclerView.setAdapter(nativeAdAdapter);
        }
        // When the list loses focus, focus is moved to the toolbar.
        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    toolbar.requestFocus();
                }
            }
        });

        if (!App.fastPlayerLaunch) {
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(TVScheduleActivity.this);
            BribeTra.Banner.a((BannerView) TVScheduleActivity.this.findViewById(R.id.bannerView));
        }

        // The first load is posted on the main thread two seconds after creation and uses today's
        // date from the calendar captured above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setDate(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
            }
        }, 2000);

        recyclerView.requestFocus();
    }

    /**
     * Holds the token scraped from the latest response, which is sent as a form field on the next
     * request. It starts empty, so the first request sends an empty token.
     */
    String token = "";
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear,
                          int dayOfMonth) {
        setDate(year, monthOfYear, dayOfMonth);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        getMenuInflater().inflate(R.menu.menu_tv_schedule, menu1);
        // Kept so the favourites icon can be changed later. It is null until the menu is created,
        // which is why every use checks it.
        menu = menu1;
        return super.onCreateOptionsMenu(menu1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();



        if (id == R.id.action_calendar) {
            showDatePicker();
        }
        else if (id == R.id.action_history_tvschedule) {
            startActivity(new Intent(TVScheduleActivity.this,TVScheduleHistoryActivity.class));
        }
        else if (id == android.R.id.home) {
            finish();
        }else if (id == R.id.action_favorites_tvschedule) {
            // The toggle does nothing while no rows are loaded.
            if (schedules.size() == 0){
                return true;
            }
            showingFavorites = !showingFavorites;
            if (showingFavorites){
                //show only favorites
                if (favoriteSchedules.size() > 0){
                    allSchedules.clear();
                    allSchedules.addAll(schedules);
                    schedules.clear();
                    schedules.addAll(favoriteSchedules);
                    adapter.notifyDataSetChanged();
                    if (menu != null) {
                        menu.findItem(R.id.action_favorites_tvschedule).setIcon(R.drawable.ic_action_favorite);
                    }
                }else{
                    //look for favorites
                    for (Movie movie : App.getInstance().database.getFavorites()){
                        for (TVSchedule schedule : schedules){
                            if (movie.getTitle().equalsIgnoreCase(schedule.title)){
                                if (App.getInstance().database.isInFavorites(movie)){
                                    if(!favoriteSchedules.contains(schedule)) {
                                        favoriteSchedules.add(schedule);
                                    }
                                }
                            }
                        }
                    }
                    if (favoriteSchedules.size() > 0){
                        allSchedules.clear();
                        allSchedules.addAll(schedules);
                        schedules.clear();
                        schedules.addAll(favoriteSchedules);
                        adapter.notifyDataSetChanged();
                        if (menu != null) {
                            menu.findItem(R.id.action_favorites_tvschedule).setIcon(R.drawable.ic_action_favorite);
                        }
                    }else{
                        // Nothing matched, so the flag is set back and a snackbar names the
                        // displayed day.
                        showingFavorites = false;
                        Snackbar.make(findViewById(R.id.activity_player), getString(R.string.no_favorites_show_airing_on) + " " +displayedDate, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            }else{
                //restore schedules
                if (favoriteSchedules.size() > 0) {
                    // Puts the saved full list back into schedules. allSchedules is then refilled
                    // with the favourite rows.
                    schedules.clear();
                    schedules.addAll(allSchedules);
                    allSchedules.clear();
                    allSchedules.addAll(favoriteSchedules);
                    adapter.notifyDataSetChanged();
                    if (menu != null) {
                        menu.findItem(R.id.action_favorites_tvschedule).setIcon(R.drawable.ic_action_favorite_border);
                    }
                }else {
                    Snackbar.make(findViewById(R.id.activity_player), getString(R.string.no_favorites_show_airing_on) + " " +displayedDate, Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        }

        // Every branch except the empty-list early return falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    public void setDate(int year, int monthOfYear, int dayOfMonth) {
        // Builds day-month-year with the month made one-based and no zero padding. For example,
        // Calendar month 0, day 5 gives "5-1-" followed by the year.
        selectedDate = dayOfMonth +"-"+(monthOfYear + 1) +"-"+ year;
        pendingLoad = false;
        progressBar.setVisibility(View.VISIBLE);
        loadSchedule(selectedDate);
        // The fields are updated after the request is queued. The response arrives later through
        // Volley, so the title code already sees the new year, month and day.
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;

    }

    /**
     * Posts the date and token as a form to App.tvSchedulePath. Volley calls the listeners on the
     * main thread, so they update views and the shared lists directly. On failure only the loader
     * is hidden and a toast is shown, and the current list stays as it is.
     */
    void loadSchedule(final String date){
        String url = App.tvSchedulePath;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The cached favourites belong to the previous date, so every response resets the
                // filter and the icon before parsing, even when it holds no listings.
                showingFavorites = false;
                favoriteSchedules.clear();
                if (menu != null) {
                    menu.findItem(R.id.action_favorites_tvschedule).setIcon(R.drawable.ic_action_favorite_border);
                }

                Document document = Jsoup.parse(response);

                Elements scripts = document.select("script");
                // For each script containing "token", the text before the first ';' is split on
                // '=', and the last piece is trimmed with its single quotes removed. For example,
                // "var token = 'xyz'; more" gives "xyz". A later matching script overwrites an
                // earlier one.
                for (Element script : scripts){
                    String string = script.html();
                    if (string.contains("token")){
                        String[] lines = string.split(";");
                        if (lines.length > 0){
                            String line = lines[0];
                            if (line.contains("=")){
                                String[] values = line.split("=");
                                if (values.length > 0){
                                    token = values[values.length - 1];
                                    token = token.trim().replace("'", "");
                                }
                            }
                        }

                    }
                }

                // The token is saved to preferences under is_stream_series_token only when it is
                // longer than three characters.
                if (token != null && token.length() > 3) {
                    //save token
                    App.getInstance().prefs.edit().putString("is_stream_series_token", token).apply();
                }

                // Each element with class sch_last is one listing. If there are none, a toast is
                // shown and the previous rows stay on screen.
                Elements elements = document.getElementsByClass("sch_last");
                if (elements.size() == 0){
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), "No TV Schedule found for the given Date", Toast.LENGTH_LONG).show();
                }else{
                    schedules.clear();
                    for (Element element : elements){
                        TVSchedule schedule = new TVSchedule();
                        String img="", title = "", link = "";
                        // Each field is read in its own try, so a missing tag leaves only that
                        // field empty instead of dropping the row. If the episode block is absent,
                        // ep is null and the catches below absorb the resulting exceptions.
                        try {
                            // poster image and show title
                            img = element.select("IMG").get(0).attr("data-src");
                            title = element.select("IMG").get(0).attr("alt");

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // episode block: episode title, season link, season label and description
                        String episode = "", season="", description="";
                        Element ep = element.getElementsByClass("episode").first();
                        try {
                            episode = ep.select("h5").get(0).text().trim();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        try{
                            Elements aTags = ep.select("SPAN").get(0).select("A");
                            // If several anchors mention a season, the last one's href wins.
                            for (Element aTag : aTags){
                                if (aTag.text().contains("season") || aTag.text().contains("Season")) {
                                    link = aTag.attr("href");
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        try{
                            season = ep.select("SPAN").get(0).text().trim();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        try{
                            description = ep.select("P").get(0).text().trim();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        String timing = "", channel = "";
                        // channel block: channel name followed by start and end times

                        Element ch = element.getElementsByClass("channel").first();
                        // With the channel block text "on Channel 5 Start: 8:00 End: 9:00 Watch",
                        // Watch is removed first. That gives channel "Channel 5", start "Start:
                        // 8:00" and end "End: 9:00". If "Start:" is missing, items[1] throws: the
                        // channel is already set from items[0], start keeps the whole text and end
                        // stays empty.
                        timing = ch != null ? ch.text() : "";
                        timing = timing.replace("Watch", "").trim();


                       String start = timing, end = "";
                        try{
                            String[] items = timing.split("Start:");
                            channel = items[0].replace("on ", "").trim();
                            String[] times = items[1].split("End:");
                            start = "Start: " + times[0].trim();
                            end =  "End: " + times[1].trim();

                        }catch (Exception e){
                            e.printStackTrace();
                            start = timing;
                        }

                        schedule.startTime = start;
                        schedule.endTime = end;
                        schedule.channel = channel;
                        schedule.title = title.trim(); schedule.link = link;
                        schedule.episodeTitle = episode.trim(); schedule.seasonLabel = season.trim();
                        schedule.imageUrl = img; schedule.description = description.trim();
                        // A "Coming soon..." description, in any case, is shown as "...".
                        if (schedule.description.equalsIgnoreCase("Coming soon...")){
                            schedule.description = "...";
                        }
                        // A row is kept only when both its link and its image URL have at least
                        // five characters. Rows without a usable season link or poster are
                        // therefore dropped.
                        if (schedule.link != null && schedule.link.length() >= 5 && schedule.imageUrl != null && schedule.imageUrl.length() >= 5){
                            schedules.add(schedule);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    recyclerView.smoothScrollToPosition(0);
                    SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.US); // the day of the week spelled out completely
                    Calendar calendar = Calendar.getInstance();
                    // The weekday comes from the year, month and day fields in the default locale.
                    // It is joined to the requested date with slashes for both the title and
                    // displayedDate.
                    calendar.set(year, month, day);
                    String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    getSupportActionBar().setTitle(dayOfWeek + ", "+ date.replace("-", "/"));
                    displayedDate = dayOfWeek + ", "+ date.replace("-", "/");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error in request
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), "Could not load the TV Schedule", Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Volley reads these form fields when it builds the body, so the token sent is
                // whatever value the field holds at that moment.
                Map<String, String> params = new HashMap<String, String>();
                params.put("date", date);
                params.put("token", token);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The request is sent as a urlencoded form with fixed requested-with, referer and
                // cookie headers.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("x-requested-with","XMLHttpRequest");
                headers.put("referer","https://cartoonhd.cc/");
                headers.put("cookie","BDC=YOUR_BDC_COOKIE; expires=Thu, 31-Dec-37 23:55:55 GMT; path=/");

                return headers;
            }
        };

        // Adding request to request queue
        App.getInstance().getRequestQueue().add(strReq);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Opens the series screen for a listing and first records it in history and in the schedule
     * table.
     */
    public void openSchedule(TVSchedule item) {

        String index = "";
        try{
            // The season number is the text before the first '-', with any "Season", "season" or
            // "SEASON" removed. For example, "Season 3 - Episode 4" gives "3". A label without '-'
            // leaves index empty, and a null label throws inside the try, which also leaves it
            // empty.
            String[] items = item.seasonLabel.split("-");
            if (items.length > 1){
                index = items[0].replace("Season", "").replace("season", "").replace("SEASON","").trim();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if (index == null){
            index = "";
        }
        Movie movie = new Movie();
        movie.setTitle(item.title);
        movie.setServer("is_series");
        movie.setImageUrl(item.imageUrl);
        movie.season = index;
        // The history copy gets a URL made of the link plus "is_from_tv_schedule" plus the index,
        // for example "…/showis_from_tv_schedule3". The URL is reset to the plain link before the
        // same Movie is sent in the intent.
        movie.setUrl(item.link+"is_from_tv_schedule" + index);

        //Save the Movie First
        App.getInstance().database.addHistory(movie);
        App.getInstance().database.addSchedule(item);

        movie.setUrl(item.link);

        Intent i = new Intent(this, SeriesActivityISStream.class);
        i.putExtra("movie", movie);
        i.putExtra("season_index", index+"");
        i.putExtra("is_tv_schedule", true);
        startActivity(i);
    }
}
