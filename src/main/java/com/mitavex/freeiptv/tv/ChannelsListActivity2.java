/*
 * Lists live TV channels grouped by category. onCreate wires the views and calls loadCategories,
 * which fetches the category JSON in the background, sorts it, puts a few categories at the top
 * and then opens the first one. openCategory fetches that category's channels into allChannels and
 * displayedChannels. The RecyclerView adapter is given displayedChannels itself, so search, the
 * favorites filter and each new category refill that list in place and then notify the adapter.
 * openPlayer hands the visible channels to PlayerActivityLiveTV, and AdMob and BribeTra ads are
 * loaded and shown at random points unless App.fastPlayerLaunch is set.
 */
package com.mitavex.freeiptv.tv;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.PlayerActivityLiveTV;
import com.mitavex.freeiptv.adapters.ChannelListAdapter;
import com.mitavex.freeiptv.materialsearchview.MaterialSearchView;
import com.mitavex.freeiptv.models.ChannelTv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsListActivity2 extends AppCompatActivity {
    /**
     * Passed to ChannelListAdapter to pick its item layout; toggleGridList switches between this
     * value and listViewType.
     */
    public static int gridViewType = 100;
    public static int listViewType = 200;

    Toolbar toolbar;
    MaterialSearchView searchView;
    ProgressBar progressBar;

    //The two visible components on screen
    RecyclerView channelRecyclerView;
    ListView categoryListView;
    GridLayoutManager gridLayoutManager;
    Menu optionsMenu;//We need to retain it in order to change icons


    //Adapters
    ChannelListAdapter channelAdapter;


    ArrayList<ChannelTv> pendingChannels = new ArrayList<>();
    /**
     * Each ChannelListAdapter is built over this same list object, so it must only be cleared and
     * refilled, never reassigned, or the adapter would stop seeing changes.
     */
    ArrayList<ChannelTv> displayedChannels = new ArrayList<>();//Channels presently on screen
    /**
     * Every channel of the currently opened category; the search and favorites filters copy from
     * here into displayedChannels.
     */
    ArrayList<ChannelTv> allChannels = new ArrayList<>();
    /**
     * Built in the same order as categories, so a row position selects the matching category. The
     * trailing "UNGROUPED CHANNELS" row is the exception: it has no category entry.
     */
    ArrayList<String> categoryNames = new ArrayList<>();//Category Names
    ArrayList<ChannelCategory> categories = new ArrayList<>();//cat details

    String lastQuery = "";

    public String channelType = "1";
    public String playlistUrl = "";
    public String categoryLabel = "";
    /**
     * Name of the last category requested, used in the toolbar title once its channels arrive.
     */
    String selectedCategory = "";

    /**
     * Toggled by the favorites menu item, and reset to false when no favorite is found in the
     * current category.
     */
    boolean favoritesOnly=false;

    //Exit for real the second time back is pressed
    boolean backPressedOnce = false;

    InterstitialAd interstitialAd;

    /**
     * false means a grid of columns and true means a single-column list; only toggleGridList flips
     * it.
     */
    boolean listMode=false;


    //Admob BANNER
    private AdView adView;
    private ArrayAdapter<String> categoryAdapter;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_list);
        // Clearing the flag here means onResume treats a resume as a return from casting only if
        // the flag is set again after this activity starts.
        App.getInstance().castInProgress = false;
        // When either MX Player package is present, the external-player preference is switched on.
        // Otherwise only a toast is shown and the preference keeps its previous value.
        if (isMxPlayerInstalled()) {
            App.getInstance().prefs.edit().putBoolean("prefs_external_player_tv", true).apply();
        } else {
            Toast.makeText(getBaseContext(), "Please Install MX Player", Toast.LENGTH_LONG).show();
        }


        // A missing type or label extra becomes an empty string, so the title concatenation below
        // never shows "null".
        channelType = getIntent().getStringExtra("type");
        if(channelType==null)
        {
            channelType="";
        }



        playlistUrl = getIntent().getStringExtra("url");
        categoryLabel = getIntent().getStringExtra("label");
        if(categoryLabel==null)
        {
            categoryLabel="";
        }

        //ADMOB Integration
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));


        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // In fast-launch mode no banner request is made.
        if(!App.fastPlayerLaunch)adView.loadAd(adRequest);



        // Prepare the Interstitial Ad Behavior
        interstitialAd = new InterstitialAd(this);
        // Insert the Ad Unit ID
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));

        // Requesting a new interstitial each time one is closed keeps one loading for the next
        // show call.
        interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        // Load ads into Interstitial Ads
        loadInterstitialAd();


        toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Starts as the intent label plus the channels label; openCategory replaces it once a
        // category's channels arrive.
        getSupportActionBar().setTitle(categoryLabel+", "+getString(R.string.channels_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//For back button

        searchView=(MaterialSearchView)findViewById(R.id.search_view);
        searchView.adjustTintAlpha(0);
        searchView.setShouldKeepHistory(false);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Rebuilds displayedChannels from allChannels on every keystroke, using a
            // case-insensitive substring match on the name; for example "bbc" keeps both "BBC One"
            // and "CBBC". A blank query restores the whole category, and nothing happens before
            // any channels are loaded.
            @Override
            public boolean onQueryTextChange(String newText) {
                if (allChannels.size() == 0) {
                    return false;
                } else {
                    if (newText.trim().isEmpty()) {
                        displayedChannels.clear();
                        displayedChannels.addAll(allChannels);
                        channelAdapter.notifyDataSetChanged();
                        return true;
                    }

                    //Clear previous displayed results first
                    displayedChannels.clear();
                    for (ChannelTv c:allChannels)
                    {
                        if(c.name.toLowerCase().contains(newText.toLowerCase())){
                            displayedChannels.add(c);
                        }
                    }
                    channelAdapter.notifyDataSetChanged();
                    return false;
                }
            }

        });




        //Add Banner Ad
        if(!App.fastPlayerLaunch)
        {
            // BribeTra's banner and interstitial are set up only outside fast-launch mode;
            // onResume may show this interstitial after a cast.
            BribeTra.setAppKey("YOUR_BRIBETRA_APP_KEY");
            BribeTra.Interstitial.init(this);
            BannerView bannerView = (BannerView) this.findViewById(R.id.bannerView);
            BribeTra.Banner.load(bannerView);
        }


        //progress
        progressBar=(ProgressBar)findViewById(R.id.loader);


        channelRecyclerView=(RecyclerView)findViewById(R.id.recyclerview);
        categoryListView=(ListView)findViewById(R.id.listview);

        //get column count
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        // One column per 100 dp of screen width, rounded. For example, 1080 px at density 3.0 is
        // 360 dp, which gives 3.6 and so 4 columns.
        int columns = Math.round(dpWidth/100);
        gridLayoutManager = new GridLayoutManager(this, columns);
        channelRecyclerView.setLayoutManager(gridLayoutManager);

        // The grid view type matches the GridLayoutManager set just above; toggleGridList later
        // replaces this adapter.
        channelAdapter=new ChannelListAdapter(getBaseContext(),displayedChannels,this,8989,gridViewType);
        channelRecyclerView.setAdapter(channelAdapter);



        // Backed by categoryNames, which stays empty until loadCategories fills it.
        categoryAdapter=new ArrayAdapter<String>(ChannelsListActivity2.this,R.layout.simplerow,R.id.rowTextView ,categoryNames);
        categoryListView.setAdapter(categoryAdapter);
        categoryListView.requestFocus();

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCategory(position);
            }
        });
        // Starts the category download; once it finishes, the first category is opened
        // automatically.
        loadCategories();




    }

    /**
     * The position indexes both categoryNames and categories, which is why the "UNGROUPED
     * CHANNELS" row is ignored: it is the name with no category entry. The request URL is
     * CATEGORY_CHANNELS_URL followed by the category's numeric id, so id 12 is fetched from
     * CATEGORY_CHANNELS_URL + "12".
     */
    public void openCategory(final int position)
    {
        final String title = categoryNames.get(position);
        if(!title.equals("UNGROUPED CHANNELS"))
        {
            //Show Loading Progress
            progressBar.setVisibility(View.VISIBLE);

            String catId=""+categories.get(position).getCategoryId();
            AsyncTask <String,Integer,String>thread= new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... params) {
                    return fetchBody(params);
                }

                @Override
                protected void onPostExecute(String result) {
                    parseChannels(result);
                }
                protected String fetchBody(String... urls) {
                    return LinkScraper.fetch(urls[0]);
                }


                protected void parseChannels(String result){
                    super.onPostExecute(result);
                    // A null or empty body only hides the spinner; the previous category's
                    // channels stay on screen.
                    if(result==null||result.length()==0) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                    // Both lists are emptied before parsing, so a JSON error partway through
                    // leaves only the channels read before the bad entry.
                    displayedChannels.clear();
                    allChannels.clear();
                    try {
                        JSONObject rootobject = new JSONObject(result);
                        JSONArray dataputtaArray = rootobject.getJSONArray("LIVETV");
                        for (int i = 0; i < dataputtaArray.length(); i++) {

                            JSONObject dataobject= dataputtaArray.getJSONObject(i);
                            ChannelTv channelTv = new ChannelTv();
                            // Ids are read from JSON as ints and stored as strings.
                            String id=""+dataobject.getInt("id");
                            channelTv.id= id;
                            channelTv.categoryId = ""+dataobject.getInt("cat_id");
                            channelTv.categoryName = dataobject.getString("category_name");
                            channelTv.name = dataobject.getString("channel_title");
                            channelTv.url = dataobject.getString("channel_url");
                            channelTv.playerType = 6;

                            channelTv.description = dataobject.getString("channel_desc");
                            // The thumbnail value is appended to IMAGE_BASE_URL to form the logo
                            // URL.
                            channelTv.logoUrl = Constant.IMAGE_BASE_URL + dataobject.getString("channel_thumbnail");

                            // Each channel goes into both lists, so a newly opened category starts
                            // unfiltered.
                            displayedChannels.add(channelTv);
                            allChannels.add(channelTv);

                        }


                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    channelAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    //Change title
                    getSupportActionBar().setTitle(selectedCategory+": "+displayedChannels.size()+" "+"Channels");
                    // Returns to the top, so a newly opened category is not shown at the scroll
                    // position of the previous one.
                    channelRecyclerView.smoothScrollToPosition(0);

                }
            };
            thread.execute(Constant.CATEGORY_CHANNELS_URL + catId);
            // Assigned after execute but read only in onPostExecute, which runs afterwards on the
            // main thread, so the title always names this category.
            selectedCategory=title;

        }
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the grid/list and favorites handlers can swap icons; those handlers rely on this
        // method having already run.
        optionsMenu=menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_channel_list_2, menu);
        try {
            // A failure while adding the cast button is only logged, so the rest of the menu still
            // appears.
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        } catch (Exception e) {
            e.printStackTrace();
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home returns at once; other ids fall through to the search and favorites checks below
        // and then to the superclass.
        if (id == R.id.action_channels_grid_list) {
            toggleGridList();
        }else if (id == android.R.id.home) {
            finish();
            return true;
        }
        if(id==R.id.action_search)
        {
            searchView.openSearch();
        }

        else if (id==R.id.action_favorites_channels_list)
        {
            // Each tap flips the filter; turning it off restores every channel of the category and
            // the outlined icon.
            favoritesOnly =!favoritesOnly;

            if(favoritesOnly)
            {


                //Retrieve the saved favorites

               ArrayList<ChannelTv>favorites= App.getInstance().favoritesDb.getFavoriteChannels();
                ArrayList<String>favoriteChannelNames=new ArrayList<String>();
                for (ChannelTv f: favorites){
                    favoriteChannelNames.add(f.name);
                }

                ArrayList<ChannelTv> favoritesInList=new ArrayList<ChannelTv>();
                for (ChannelTv c:allChannels
                     ){
                    // Favorites are matched to channels by exact name, not by id, and names
                    // shorter than two characters after trimming are never matched.
                    if(c.name!=null&&c.name.trim().length()>1&&favoriteChannelNames.contains(c.name))
                    {
                        favoritesInList.add(c);
                    }
                }

                // With no matches the list is left as it was and the flag reverts, so the next tap
                // tries filtering again.
                if(favoritesInList.size()>0)
                {
                    displayedChannels.clear();
                    displayedChannels.addAll(favoritesInList);
                    channelAdapter.notifyDataSetChanged();
                    optionsMenu.findItem(R.id.action_favorites_channels_list).setIcon(R.drawable.ic_action_favorite);

                }else
                {
                    Toast.makeText(this,getString(R.string.no_fav_channels_label),Toast.LENGTH_SHORT).show();
                    favoritesOnly=false;
                }





            }else

            {
                displayedChannels.clear();
                displayedChannels.addAll(allChannels);
                channelAdapter.notifyDataSetChanged();
                optionsMenu.findItem(R.id.action_favorites_channels_list).setIcon(R.drawable.ic_action_favorite_border);

            }
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests a fresh AdMob interstitial unless fastPlayerLaunch is set. It is called at startup,
     * after each close, and from onResume when none is loaded.
     */
    private void loadInterstitialAd() {
        //Request admob ad again
        if(!App.fastPlayerLaunch)
        {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);

        }
    }

    /**
     * Every branch ends in super.onResume. Fast launch skips ads. A resume after a cast clears the
     * flag and shows the BribeTra interstitial if it is ready, otherwise a loaded AdMob one. Any
     * other resume either shows a loaded AdMob interstitial by chance or requests a new one.
     */
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        if (searchView!= null) {
            searchView.activityResumed();
            // Any search left open when the activity was paused is closed on return.
            searchView.closeSearch();
        }

        if(App.fastPlayerLaunch)
        {
            super.onResume();
        }

        else if(App.getInstance().castInProgress)
        {
            App.getInstance().castInProgress=false;
            try {

                if (BribeTra.Interstitial.isReady(this)){
                    BribeTra.Interstitial.show(this);
                } else if(interstitialAd.isLoaded()){
                    // Show the ad if it's ready.
                    interstitialAd.show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onResume();
        }
        else {
            try {

                // Show the interstitial ad with a random chance
                Random random=new Random();
                // nextInt(8) yields 0 to 7, and only 1 shows the ad, so it appears on about one
                // resume in eight.
                int randomNumber = random.nextInt(8);

                if(interstitialAd.isLoaded()) {
                    // Show the ad if it's ready.
                    if(randomNumber==1&&!App.fastPlayerLaunch) interstitialAd.show();

                }else{
                    //Not loaded yet, request it again
                    loadInterstitialAd();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onResume();
        }


    }
    /**
     * Back closes an open search first. Otherwise the first press only sets backPressedOnce and
     * shows a toast; a second press within 2000 ms leaves the screen. After that time the posted
     * runnable clears the flag again.
     */
    @Override
    public void onBackPressed() {
        if (searchView.isOpen()) {
            searchView.closeSearch();
        } else {
            if (backPressedOnce) {
                super.onBackPressed();


                //Run the ad if it is ready
                Random random=new Random();
                // nextInt returns 0 up to App.maxDownloads minus one, and only 1 triggers the ad,
                // so the chance of an ad on exit is about one in App.maxDownloads.
                int randomNumber = random.nextInt(App.maxDownloads);
                if(interstitialAd.isLoaded()&&randomNumber==1&&!App.fastPlayerLaunch) interstitialAd.show();


                return;
            }

            backPressedOnce = true;
            Toast.makeText(this, R.string.press_back_to_exit_mess, Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * The view type is passed to the adapter constructor, so switching means building a new
     * adapter over the same displayedChannels list, together with a matching layout manager. The
     * icon shows the mode the next tap switches to: the grid icon while in list mode, the list
     * icon while in grid mode.
     */
    public void toggleGridList()
    {
        listMode = !listMode;
        if(listMode)
        {
            channelAdapter=new ChannelListAdapter(getBaseContext(),displayedChannels,this,8989,listViewType);
            channelRecyclerView.setAdapter(channelAdapter);
            channelRecyclerView.setLayoutManager(new LinearLayoutManager(this));

            channelRecyclerView.getAdapter().notifyDataSetChanged();

            optionsMenu.findItem(R.id.action_channels_grid_list).setIcon(R.drawable.ic_action_grid_on);
        }
        else {

            //get column count
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density  = getResources().getDisplayMetrics().density;
            float dpWidth  = outMetrics.widthPixels / density;
            // Uses the same rule as onCreate, one column per 100 dp rounded, recomputed from the
            // current display width.
            int columns = Math.round(dpWidth/100);

            gridLayoutManager= new GridLayoutManager(this, columns);
            channelAdapter=new ChannelListAdapter(getBaseContext(),displayedChannels,this,8989,gridViewType);
            channelRecyclerView.setAdapter(channelAdapter);
            channelRecyclerView.setLayoutManager(gridLayoutManager);

            channelRecyclerView.getAdapter().notifyDataSetChanged();


            optionsMenu.findItem(R.id.action_channels_grid_list).setIcon(R.drawable.ic_action_view_list);



        }


    }

    /**
     * Runs only while categories is empty, so a call after a successful load does nothing. Each
     * entry of the response's LIVETV array supplies a category's name, cid and image.
     */
    public void loadCategories(){
        if(categories.size()<=0) {
            AsyncTask <String,Integer,String>thread= new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... params) {
                    return fetchBody(params);
                }

                @Override
                protected void onPostExecute(String result) {
                    parseCategories(result);
                }
                protected String fetchBody(String... urls) {
                    return LinkScraper.fetch(urls[0]);
                }


                protected void parseCategories(String result){
                    super.onPostExecute(result);
                    // On an empty response the spinner is hidden and no row is listed, not even
                    // the ungrouped one.
                    if(result==null||result.length()==0) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                    try {

                        JSONObject rootobject = new JSONObject(result);
                        JSONArray dataputtaArray = rootobject.getJSONArray("LIVETV");
                        for (int i = 0; i < dataputtaArray.length(); i++) {

                            JSONObject dataobject= dataputtaArray.getJSONObject(i);
                            ChannelCategory category=new ChannelCategory();
                            category.setCategoryName(dataobject.getString("category_name"));
                            category.setCategoryId( dataobject.getInt("cid"));
                            category.setCategoryImage(dataobject.getString("category_image"));
                            categories.add(category);



                        }
                    } catch (JSONException e) {
                        // Categories parsed before a JSON error are kept and still shown.
                        e.printStackTrace();
                    }
                    //Sort the categories alphabetically
                    Collections.sort(categories);
//Extract UK, USA, sports and kids categories/names and add them on top
                    ChannelCategory ukCategory=null;
                    ChannelCategory usaCategory=null;
                    ChannelCategory kidsCategory=null;
                    ChannelCategory sportsCategory=null;

                    for (ChannelCategory n:categories
                            ) {
                        try {
                            // Names are normalized before matching, so a raw "Sports TV" becomes
                            // "SPORTS" and counts as the sports category.
                            String name=normalizeCategoryName(n.getCategoryName());
                            categoryNames.add(name);
                            // If several categories normalize to the same name, the last one in
                            // sorted order is the one put on top.
                            if(name.equalsIgnoreCase("uk")) ukCategory=n;
                            if(name.equalsIgnoreCase("usa")) usaCategory=n;
                            if(name.equalsIgnoreCase("sports")) sportsCategory=n;
                            if(name.equalsIgnoreCase("kids")) kidsCategory=n;

                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }


                    }
                    //Finally arrange them to 1st position
                    try{
                        // Each promoted category is inserted at index 0 of both lists, so later
                        // inserts end up first. The final order is USA, UK, SPORTS, KIDS, then the
                        // full sorted list, where these categories appear a second time.
                        if(kidsCategory!=null){
                            categories.add(0,kidsCategory);
                            categoryNames.add(0,"KIDS");
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try{
                        if(sportsCategory!=null){
                            categories.add(0,sportsCategory);
                            categoryNames.add(0,"SPORTS");
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try{
                        if(ukCategory!=null){
                            categories.add(0,ukCategory);
                            categoryNames.add(0,"UK");
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try{
                        if(usaCategory!=null){
                            categories.add(0,usaCategory);
                            categoryNames.add(0,"USA");
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    //For ungrouped t listed channels
                    categoryNames.add("UNGROUPED CHANNELS");
                    if(categoryNames.size()>0) {
                        categoryAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        // Position 0 is USA when that category exists; otherwise it is the next
                        // promoted category or the first sorted one.
                        openCategory(0);

                    }



                }
            };
            thread.execute(Constant.CATEGORIES_URL);
        }

    }



    //Opens the live player with the displayed channels
    public void openPlayer(ChannelTv x) {

        // The player receives at most 1000 channels. Above that, only the first 1000 go into the
        // intent, and the index falls back to 0 when the tapped channel is missing or past the
        // cut; a channel at position 1500 starts the player on the first channel. Only the smaller
        // branch adds the logo URL, title and type extras.
        Intent intent = new Intent(this, PlayerActivityLiveTV.class);
        ArrayList <ChannelTv>scopedList=new ArrayList<ChannelTv>();
        //Only the first 1000 channels are passed on
        if(displayedChannels.size()>1000)
        {
            for (int i = 0; i <1000; i++){
                scopedList.add(displayedChannels.get(i));
            }
            intent.putParcelableArrayListExtra("channels", scopedList);
            int idx= displayedChannels.indexOf(x);
            if(idx<0)idx=0;
            if(idx<scopedList.size())
            {
                intent.putExtra("index", idx);
            }else
            {
                intent.putExtra("index", 0);
            }

        }else
        {
            intent.putExtra("index", displayedChannels.indexOf(x));
            intent.putParcelableArrayListExtra("channels", displayedChannels);
            intent.putExtra("img_url", x.logoUrl);
            intent.putExtra("title_simple",x.name);
            intent.putExtra("type",channelType);
        }

        try {
            // If the player activity cannot start, the error is only logged.
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Removes every " TV", trims, maps a fixed set of spellings to one name and returns the result
     * in upper case. For example, "Indian TV" becomes "Indian", then "india", then "INDIA". A null
     * name throws NullPointerException.
     */
    public String normalizeCategoryName(String c) {
        c = c.replace(" TV", "");
        c=c.trim();
        if (c.equalsIgnoreCase("afghan")) {
            c = "Afghanistan";
        } else if (c.equalsIgnoreCase("ind mov 2016")) {
            c = "INDIAN MOV 2016";
        } else if (c.equalsIgnoreCase("ind mov 2017")) {
            c = "INDIAN MOV 2017";
        } else if (c.equalsIgnoreCase("indian")) {
            c = "india";
        } else if (c.equalsIgnoreCase("irani")) {
            c = "IRAN";
        } else if (c.equalsIgnoreCase("pak movies")) {
            c = "PAKISTAN MOVIES";
        } else if (c.equalsIgnoreCase("PAKISTANI")) {
            c = "PAKISTAN";
        } else if (c.equalsIgnoreCase("wildlife/sci")) {
            c = "Science";
        }

        return c.toUpperCase().trim();

    }


    /**
     * True when either of the two MX Player package names is installed.
     */
    public boolean isMxPlayerInstalled() {
        boolean installed = isPackageInstalled("com.mxtech.videoplayer.pro");
        return installed || isPackageInstalled("com.mxtech.videoplayer.ad");

    }
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case returns false.
     */
    public boolean isPackageInstalled(String packagename) {
        boolean installed = false;
        try {
            PackageManager pm = getBaseContext().getPackageManager();
            pm.getPackageInfo(packagename, 0);

            installed= true;
        } catch (PackageManager.NameNotFoundException e) {
            installed= false;

        }
        return installed;

    }


}
