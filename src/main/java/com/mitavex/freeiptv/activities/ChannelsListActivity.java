/*
 * Loads an M3U-style playlist from a local file or a URL, parses its entries into channels, sorts
 * them into groups shown in a side list, and shows the selected group's channels in a grid or list
 * whose items open a player. Three lists share the data: allChannels holds every accepted channel,
 * groupChannels the selected group, and visibleChannels what the adapter draws after search or
 * favorites filtering. A cleaning scan runs in a background task that posts PLAY_FILE events
 * through EventBus to the main thread, which plays each channel muted in the video view. The
 * view's prepare and error listeners then record the channel as available or drop it. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy, so events are delivered only
 * between those calls.
 */
package com.mitavex.freeiptv.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.comcast.viper.hlsparserj.PlaylistFactory;
import com.comcast.viper.hlsparserj.PlaylistVersion;
import com.comcast.viper.hlsparserj.tags.UnparsedTag;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.ChannelListAdapter;
import com.mitavex.freeiptv.exomedia.listener.OnErrorListener;
import com.mitavex.freeiptv.exomedia.listener.OnPreparedListener;
import com.mitavex.freeiptv.exomedia.ui.widget.VideoView;
import com.mitavex.freeiptv.materialsearchview.MaterialSearchView;
import com.mitavex.freeiptv.models.ChannelTv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Playlist browser screen; its state is mutated only on the main thread, apart from the scan flags
 * that the background scan loop reads and writes.
 */
public class ChannelsListActivity extends AppCompatActivity {
    ListView groupsListView;
    RecyclerView recyclerView;
    private ArrayAdapter<String> groupsAdapter;
    ChannelListAdapter channelAdapter;
    ProgressBar loader;
    VideoView videoView;
    GridLayoutManager gridLayoutManager;
    AlertDialog loadingDialog;
    View dialogView;
    TextView channelLabel;
    TextView totalLabel;
    /**
     * Every channel accepted by parseChannels; selectGroup and the favorites filter read from it,
     * and scan errors remove from it.
     */
    ArrayList<ChannelTv> allChannels = new ArrayList<>();
    /**
     * The list instance handed to every ChannelListAdapter; it is only cleared and refilled, never
     * reassigned, so each notifyDataSetChanged shows its current contents.
     */
    ArrayList<ChannelTv> visibleChannels = new ArrayList<>();
    /**
     * Channels of the selected group; clearing a search or turning favorites off restores
     * visibleChannels from this list, and the cleaning scan walks a copy of it.
     */
    ArrayList<ChannelTv> groupChannels = new ArrayList<>();
    /**
     * Group names backing groupsAdapter, in first-seen order, with "UNGROUPED CHANNELS" appended
     * after parsing.
     */
    ArrayList<String> groups = new ArrayList<>();
    /**
     * Channel currently being probed; set by the PLAY_FILE handler and read by the video view's
     * prepared and error listeners.
     */
    ChannelTv currentChannel;
    String playlistUrl = "";
    /**
     * Wait flag shared with the background scan loop: the loop sleeps while it is true, and the
     * prepared or error listener clears it to end the wait early.
     */
    boolean channelReady = true;
    /**
     * Checked at the start of every scan iteration; the dialog's dismiss listener, the watch and
     * yes buttons, and reaching full progress all set it.
     */
    boolean stopScan = false;
    /**
     * Number of channels that prepared successfully in the current scan, shown in the dialog and
     * in the cancel confirmation.
     */
    int availableCount = 0;
    ArrayList<ChannelTv> availableChannels = new ArrayList<>();
    ProgressBar cleanProgressBar;
    /**
     * When true, the scan's onPostExecute leaves the lists alone, because the user has already
     * chosen what to do with the results.
     */
    boolean watchingAvailable =false;
    /**
     * Taken from the "type" intent extra and forwarded to the player activity.
     */
    public String streamType = "1";
    public String sourceUrl = "";
    public String categoryLabel = "";
    boolean loaded = false;
    /**
     * Limits the scheme-swapping download retry to one attempt per activity.
     */
    boolean retried = false;
    String selectedGroup = "";
    boolean favoritesShown = false;
    Menu optionsMenu;
    InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Armed by the first back press and cleared two seconds later by a posted runnable.
     */
    boolean backPressedOnce;
    boolean listMode = false;
    /**
     * View types passed to ChannelListAdapter to select grid or list item layouts.
     */
    public static int gridViewType = 100;
    public static int listViewType = 200;
    Toolbar toolbar;
    MaterialSearchView searchView;

    /**
     * EventBus delivers these events on the main thread, so the scan's background loop can drive
     * the video view and the progress bar through them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LiveAction action) {
        if (action.action == LiveAction.Action.PLAY_FILE){
            currentChannel = action.channel;
            channelLabel.setText(currentChannel.name);
            // Stops the previous probe before the next stream's URI is loaded.
            videoView.stopPlayback();
            videoView.setVideoURI(Uri.parse(action.url));
        } else
        if (action.action == LiveAction.Action.SET_PROGRESS){
            cleanProgressBar.setProgress(action.progress);
        } else
        if (action.action == LiveAction.Action.REMOVE_CHANNEL){
            ChannelTv d = action.channel;
            // The removed channel leaves visibleChannels only when it is the one being probed;
            // groupChannels and allChannels always drop it.
            if (d == currentChannel){
                visibleChannels.remove(d);
            }
            groupChannels.remove(d);
            allChannels.remove(d);
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the scan state, shows a non-cancelable progress dialog, and starts a background loop
     * that probes each channel of the current group for about three seconds.
     */
    void startCleaning(){
        watchingAvailable = false;
        availableChannels.clear();
        channelReady = true;
        stopScan = false;
        availableCount = 0;
        // A fresh dialog view is inflated for each scan, and the three fields are rebound to it so
        // the event handler and onPrepared write into the dialog now on screen.
        dialogView = getLayoutInflater().inflate(R.layout.clean_channel_dialog_view, null);
        cleanProgressBar = dialogView.findViewById(R.id.progress_bar_clean_channels);
        channelLabel = dialogView.findViewById(R.id.channel_label);
        totalLabel = dialogView.findViewById(R.id.total_label);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.please_wait_cleaning_channel_label));
        builder.setView(dialogView);
        builder.setIcon(R.drawable.ic_action_icons8_broom_100);
        // Back and outside taps do not close the dialog; only its buttons or the finished task do.
        builder.setCancelable(false);
        // With no available channel yet, it shows a snackbar and the scan keeps running; otherwise
        // it stops the scan and opens the player on the available channels, starting at index 0.
        final DialogInterface.OnClickListener watchListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (availableChannels.size() == 0) Snackbar.make(findViewById(R.id.main_content), "No available Channels found yet", Snackbar.LENGTH_LONG).show();
                else {
                    dialogInterface.dismiss();
                    stopScan = true;
                    watchingAvailable = true;
                    visibleChannels.clear();
                    Intent intent = new Intent(ChannelsListActivity.this, PlayerActivityLiveTV.class);
                    intent.putParcelableArrayListExtra("channels", availableChannels);
                    intent.putExtra("index", 0);
                    intent.putExtra("type", streamType);
                    startActivity(intent);
                }
            }
        };
        builder.setNegativeButton(getString(R.string.watch_avail_channels_label), watchListener);
        // AlertDialog dismisses the scan dialog automatically after this button, so its dismiss
        // listener stops the scan. With zero channels checked nothing else happens and the lists
        // keep whatever onError left in them.
        builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                if (availableCount > 0) {
                    // The confirmation decides whether the checked channels replace the lists.
                    watchingAvailable = true;
                    AlertDialog confirmDialog = new AlertDialog.Builder(ChannelsListActivity.this).create();
                    confirmDialog.setTitle("Cancel");
                    confirmDialog.setMessage(availableCount+ " Channels have been checked. Do you want to load those Channels?");
                    confirmDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface confirmInterface, int i) {
                            confirmInterface.dismiss();
                            dialogInterface.dismiss();
                            // Sets the scan flags again in case the confirmation is answered
                            // before the loop has seen the dismissal.
                            stopScan = true;
                            watchingAvailable = true;
                            visibleChannels.clear();
                            groupChannels.clear();
                            // Replaces the group and visible lists with the channels found so far;
                            // allChannels is left as pruned by onError.
                            for (ChannelTv c:availableChannels) {
                                groupChannels.add(c);
                                visibleChannels.add(c);
                            }
                            channelAdapter.notifyDataSetChanged();
                            getSupportActionBar().setTitle(categoryLabel+", "+selectedGroup+": "+visibleChannels.size()+" Channels");
                        }
                    });
                    confirmDialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.no_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    // The show call is wrapped so that a failure to display the confirmation is
                    // only logged.
                    try{ confirmDialog.show();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        // Any closing of the dialog, including the dismiss in onPostExecute, makes the loop exit
        // at its next iteration.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                stopScan = true;
            }
        });
        loadingDialog = builder.show();
        // Replacing the button's click listener after show bypasses AlertDialog's automatic
        // dismiss, so the dialog stays open while watchListener reports that no channel is
        // available yet.
        loadingDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                watchListener.onClick(loadingDialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                ArrayList<ChannelTv> channels = new ArrayList<>();
                // Iterates a copy because onError removes channels from groupChannels on the main
                // thread while this loop runs.
                for (ChannelTv c:groupChannels) channels.add(c);
                // Kept as a double so that count divided by the list size is not an integer
                // division.
                double count = 0;
                for (ChannelTv c:channels){
                    if (stopScan) break;
                    count++;
                    // Handed to the main thread, which sets currentChannel when it switches
                    // streams, so prepare or error results are attributed to this channel.
                    LiveAction action = new LiveAction();
                    action.action = LiveAction.Action.PLAY_FILE;
                    action.url = c.url;
                    action.channel = c;
                    EventBus.getDefault().post(action);
                    // Re-arms the wait for the channel just posted.
                    channelReady = true;
                    int c2 = 0;
                    // Up to 15 sleeps of 200 ms: the counter reaches 15, which exceeds 14, after
                    // 3000 ms, unless a listener clears the flag first.
                    while (channelReady) {//wait for 3 seconds
                        try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
                        c2++;
                        if (c2 > 14) channelReady = false;
                    }
                    // The share of the channels this loop walks that have been checked.
                    double p = count / channels.size();
                    // For example, the third of 8 channels gives 3 / 8 = 0.375, which becomes 37;
                    // the eighth gives 1.0, which becomes 100.
                    int progress = (int) (p*100);
                    LiveAction action2 = new LiveAction();
                    action2.action = LiveAction.Action.SET_PROGRESS;
                    action2.progress = progress;
                    EventBus.getDefault().post(action2);
                    // Reaching 100 percent, once the last channel has been probed, ends the scan.
                    if (progress>=100){
                        stopScan = true;
                        channelReady = false;
                        break;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                loadingDialog.dismiss();
                if (!watchingAvailable) {
                    if (availableChannels.size() > 0) {
                        Toast.makeText(getBaseContext(), "Done", Toast.LENGTH_SHORT).show();
                        groupChannels.clear();
                        visibleChannels.clear();
                        for (ChannelTv c : availableChannels) {
                            visibleChannels.add(c);
                            groupChannels.add(c);
                        }
                        channelAdapter.notifyDataSetChanged();
                        getSupportActionBar().setTitle(categoryLabel + ", " + selectedGroup + ": " + groupChannels.size() + " Channels");
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_list);
        EventBus.getDefault().register(this);
        streamType = getIntent().getStringExtra("type");
        // A missing "type" or "label" extra becomes an empty string, so later string concatenation
        // and contains calls have a value to work with.
        if (streamType==null) streamType = "";
        sourceUrl = getIntent().getStringExtra("url");
        categoryLabel = getIntent().getStringExtra("label");
        if (categoryLabel==null) categoryLabel = "";
        // The adult-content notice is chosen only by the category label text.
        if (categoryLabel.contains("Adult")) showAdultWarning();
        // Inflated once here so that cleanProgressBar exists before startCleaning rebinds it.
        dialogView = getLayoutInflater().inflate(R.layout.clean_channel_dialog_view, null);
        cleanProgressBar = dialogView.findViewById(R.id.progress_bar_clean_channels);
        videoView = findViewById(R.id.video_view);
        // Probes play silently; the video view is used only to test whether each stream prepares.
        videoView.setVolume(0f);
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                // Ends the scan loop's wait early and records the probed channel as available.
                channelReady = false;
                availableCount++;
                totalLabel.setText("Available: "+availableCount);
                availableChannels.add(currentChannel);
            }
        });
        videoView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                // A failed stream is removed from all three lists, ends the wait, and the title
                // count is refreshed.
                visibleChannels.remove(currentChannel);
                channelAdapter.notifyDataSetChanged();
                allChannels.remove(currentChannel);
                groupChannels.remove(currentChannel);
                channelReady = false;
                getSupportActionBar().setTitle(categoryLabel+", "+selectedGroup+": "+visibleChannels.size()+" Channels");
                return false;
            }
        });
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Ad loading, both banner and interstitial, is skipped whenever App.fastPlayerLaunch is
        // true.
        if (!App.fastPlayerLaunch) adView.loadAd(adRequest);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intersticial_ad));
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                // Requests a new interstitial as soon as one closes, so a loaded ad is ready for
                // the next chance to show.
                requestInterstitialAd();
            }
        });
        requestInterstitialAd();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(categoryLabel+", "+getString(R.string.channels_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchView = findViewById(R.id.search_view);
        searchView.adjustTintAlpha(0.0f);
        searchView.setShouldKeepHistory(false);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // With an empty group the query changes nothing. A blank query restores the whole
                // group; otherwise the group is filtered by a case-insensitive substring match on
                // the name, so "news" matches "BBC News HD".
                if (groupChannels.size()==0){
                } else {
                    if (s.trim().isEmpty()){
                        visibleChannels.clear();
                        visibleChannels.addAll(groupChannels);
                        channelAdapter.notifyDataSetChanged();
                        return true;
                    } else {
                        visibleChannels.clear();
                        for (ChannelTv c : groupChannels) {
                            String label1 = c.name.toLowerCase();
                            String label2 = s.toLowerCase();
                            if (label1.contains(label2)) {
                                visibleChannels.add(c);
                            }
                        }
                        channelAdapter.notifyDataSetChanged();
                    }
                }
                return false;
            }
        });
        // Runs only when App.fastPlayerLaunch is false, like the ad loading above.
        if (!App.fastPlayerLaunch){
            BribeTra.a("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BannerView banner = this.findViewById(R.id.bannerView);
            BribeTra.Banner.a(banner);
        }
        loader = findViewById(R.id.loader);
        recyclerView = findViewById(R.id.recyclerview);
        groupsListView = findViewById(R.id.listview);
        //check screen size
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density  = ChannelsListActivity.this.getResources().getDisplayMetrics().density;

        //now get device width in dp
        float dpWidth  = metrics.widthPixels / density;

        // One column per roughly 100 dp, rounded: 360 dp gives round(3.6) = 4 columns.
        int columns = Math.round(dpWidth/100);
        gridLayoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(gridLayoutManager);
        channelAdapter = new ChannelListAdapter(getBaseContext(), visibleChannels, this, 8989, gridViewType);
        recyclerView.setAdapter(channelAdapter);
        groupsAdapter = new ArrayAdapter<>(this,R.layout.simplerow, R.id.rowTextView, groups);
        groupsListView.setAdapter(groupsAdapter);
        groupsListView.requestFocus();
        groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectGroup(i);
            }
        });
        // The "url" extra is treated as a local path when "is_file" is true, and as a download
        // address otherwise.
        Boolean is_file = getIntent().getBooleanExtra("is_file", false);
        playlistUrl = getIntent().getStringExtra("url");
        if (is_file){
            loadFile(playlistUrl);
        } else {
            new PlaylistLoader().execute(playlistUrl);
        }
    }

    /**
     * Reads the playlist on the main thread, appends a newline after every line, parses it, and
     * then finishes the groups the same way as PlaylistLoader, but with no retry and no help
     * dialog.
     */
    void loadFile(String file){
        File f = new File(file);
        BufferedReader reader = null;
        try {
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(f));
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            String raw = sb.toString();
            parseChannels(raw);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // The reader is closed in finally, so it is released whether parsing succeeds or
            // throws.
            if (reader != null) try { reader.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        if (allChannels.size() > 0){
            // Appended last, so index 0 is the first group title met in the file, or "UNGROUPED
            // CHANNELS" when no entry had one.
            groups.add("UNGROUPED CHANNELS");
            boolean found = false;
            for (String g:groups){
                if (g.equalsIgnoreCase("Music Choice")) found = true;
            }
            if (found){
                try{
                    // Inserted at position 1, directly after the first group; the list already
                    // holds at least two names here.
                    groups.add(1, "MUSIC CHOICE");
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            groupsAdapter.notifyDataSetChanged();
            loader.setVisibility(View.GONE);
            // Shows the first group right away so the grid is not empty after loading.
            this.selectGroup(0);
        } else {
            loader.setVisibility(View.GONE);
            Toast.makeText(getBaseContext(), "Failed to load Channels", Toast.LENGTH_LONG).show();
        }
        // With one group or none there is nothing to choose from, so the side list is hidden.
        if (groups.size() == 1 || groups.size()==0){
            groupsListView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills allChannels and groups from the playlist text; the returned string is always empty.
     * Each tag's raw text is split on commas: the last piece is the name and the piece before it
     * holds the attributes. For example, #EXTINF:-1 tvg-logo="logo.png" group-title="News",BBC One
     * gives the name "BBC One", the logo logo.png and the group "News".
     */
    String parseChannels(String raw){
        try{
            ChannelTv channelTv;
            ArrayList<UnparsedTag> urlTagsList = (ArrayList<UnparsedTag>) PlaylistFactory.parsePlaylist(PlaylistVersion.TWELVE, raw).getTags();
            for(UnparsedTag tag : urlTagsList){
                channelTv = new ChannelTv();
                String tags[] = tag.getRawTag().split(",");
                String name = "";
                String logoUrl;
                try {
                    // A tag with no comma makes the next index -1; the exception is caught below,
                    // the name found here is kept, and groupTitle stays unset.
                    name = tags[tags.length-1].trim();
                    // the segment before the name carries the tvg-logo and group-title attributes
                    String img_url = tags[tags.length-2].trim();

                    if (img_url.contains("tvg-logo")){
                        logoUrl = "";
                        try {
                            // Takes the text after tvg-logo= up to the first space and strips the
                            // quotes; if this throws, logoUrl stays empty.
                            logoUrl = img_url.split("tvg-logo=")[1].split(" ")[0].replace("\"", "").trim();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (logoUrl != null) {
                            channelTv.logoUrl = logoUrl;
                        } else {
                            channelTv.logoUrl = "";
                        }
                    }

                    if (img_url.contains("group-title=")){
                        // Everything after group-title= is kept with quotes removed, so any
                        // attribute written after it becomes part of the group name.
                        String groupName = img_url.split("group-title=")[1].replace("\"","").trim();
                        if (groupName != null) {
                            // Entries in these groups are skipped entirely and never reach
                            // allChannels.
                            if (groupName.equalsIgnoreCase("INFO")) continue;
                            if (groupName.equalsIgnoreCase("SERVER_LABEL")) continue;
                            if (groupName.equalsIgnoreCase("NEW!")) continue;
                            channelTv.groupTitle = groupName;
                            // A group name is listed once, and names containing LABEL, Label or
                            // label are never listed, although their channels are still added
                            // below.
                            if (!groups.contains(groupName) && !(groupName.contains("LABEL") || groupName.contains("Label") || groupName.contains("label"))) groups.add(groupName);
                        }
                    } else channelTv.groupTitle = "UNGROUPED CHANNELS";
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Entries whose names contain LABEL or [Off] are dropped.
                if (name.contains("LABEL") || name.contains("[Off]")) continue;
                channelTv.name = name;
                channelTv.url = tag.getURI();
                // Added only when ChannelTv.equals finds no existing match and the URI starts with
                // "http", which also admits https.
                if (!allChannels.contains(channelTv) && channelTv.url!=null && channelTv.url.startsWith("http")) allChannels.add(channelTv);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Downloads the playlist off the main thread, then parses it and builds the group list on the
     * main thread in onPostExecute.
     */
    private class PlaylistLoader extends AsyncTask<String, Void, String>{
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            return downloadPlaylist(strings[0]);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String s) {
            // A body that yields no channels counts as a failed download. The retried flag allows
            // at most one retry per activity.
            parseChannels(s);
            if (allChannels.size() == 0){
                if (retried) {
                    loader.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), "Failed to load Channels", Toast.LENGTH_LONG).show();
                    return;
                }
                // retry once with the other scheme
                if (playlistUrl.startsWith("http://")){
                    // Only one retry is made, and it uses the opposite scheme; a URL with any
                    // other scheme falls through to the failure branch below.
                    playlistUrl = playlistUrl.replace("http://","https://");
                    retried = true;
                    new PlaylistLoader().execute(playlistUrl);
                    return;
                } else if (playlistUrl.startsWith("https://")){
                    playlistUrl = playlistUrl.replace("https://","http://");
                    retried = true;
                    new PlaylistLoader().execute(playlistUrl);
                    return;
                }
            }
            if (allChannels.size() > 0){
                groups.add("UNGROUPED CHANNELS");
                boolean found = false;
                for (String g:groups){
                    if (g.equalsIgnoreCase("Music Choice")) found = true;
                }
                if (found){
                    try{
                        groups.add(1, "MUSIC CHOICE");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                groupsAdapter.notifyDataSetChanged();
                loader.setVisibility(View.GONE);
                selectGroup(0);
                try {
                    // The long-press help is shown once per install, ten seconds after the first
                    // successful load.
                    if (!App.getInstance().prefs.getBoolean("help_long_press_shown", false)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().prefs.edit().putBoolean("help_long_press_shown", true).apply();
                                AlertDialog b = new AlertDialog.Builder(ChannelsListActivity.this).create();
                                b.setTitle(R.string.add_fav_label);
                                b.setCancelable(false);
                                b.setIcon(R.drawable.ic_action_favorite);
                                b.setMessage(getString(R.string.long_press_mess));
                                b.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                try{ b.show();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }, 10000);
                        // The flag is saved at scheduling time as well, so leaving the screen
                        // before the dialog fires does not cause it to be scheduled again on a
                        // later load.
                        App.getInstance().prefs.edit().putBoolean("help_long_press_shown", true).apply();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                loader.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), "Failed to load Channels", Toast.LENGTH_LONG).show();
            }
            if (groups.size() == 1 || groups.size()==0){
                groupsListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the response line by line, trims each line, and drops lines containing EXTVLCOPT. On
     * any exception it returns what was read so far, possibly an empty string, which then parses
     * to no channels and triggers the retry.
     */
    public static String downloadPlaylist(String url) {
        URLConnection con = null;
        BufferedReader reader = null;
        StringBuilder result = new StringBuilder();
        try {
            URL loadUrl = new URL(url);
            con = loadUrl.openConnection();
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.contains("EXTVLCOPT")) continue;
                result.append(line.trim()+"\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) try { reader.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        return result.toString();
    }

    /**
     * Rebuilds the group and visible lists from allChannels by exact, case-sensitive title match,
     * dropping any search or favorites filter. The position must index into groups.
     */
    public void selectGroup(int position) {
        // This local variable shadows the field until it is stored below for use in titles.
        String selectedGroup = groups.get(position);
        visibleChannels.clear();
        groupChannels.clear();
        for (ChannelTv c:allChannels){
            // A missing title is normalized to "" in place, so the equals check cannot throw.
            if (c.groupTitle==null) c.groupTitle = "";
            if (c.groupTitle.equals(selectedGroup)){
                groupChannels.add(c);
                visibleChannels.add(c);
            }
        }
        this.selectedGroup = selectedGroup;
        getSupportActionBar().setTitle(categoryLabel+", "+selectedGroup+": "+visibleChannels.size()+" Channels");
        channelAdapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Above 500 visible channels, the player gets the first 500 with the tapped channel prepended
     * at index 0, so it receives 501 entries and the tapped one may appear twice. Otherwise it
     * gets the whole list and the tapped channel's index, and only this branch adds the logo,
     * title and type extras.
     */
    public void openPlayer(ChannelTv channelTv) {
        Intent intent = new Intent(this, PlayerActivityLiveTV.class);
        ArrayList<ChannelTv> filtered = new ArrayList<>();
        if (visibleChannels.size() > 500){
            for (int i=0;i<500;i++){
                filtered.add(visibleChannels.get(i));
            }
            filtered.add(0,channelTv);
            intent.putParcelableArrayListExtra("channels", filtered);
            intent.putExtra("index", 0);
        } else {
            intent.putExtra("index", visibleChannels.indexOf(channelTv));
            intent.putParcelableArrayListExtra("channels", visibleChannels);
            intent.putExtra("img_url", channelTv.logoUrl);
            intent.putExtra("title_simple", channelTv.name);
            intent.putExtra("type", streamType);
        }
        try {
            startActivity(intent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_channel_list, menu);
        //Chromecast
        try
        {

                // A failure to set up the cast button is only logged, so the rest of the menu
                // still works.
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_channels_grid_list) toggleLayout();
        if (id == android.R.id.home) {// app icon in action bar clicked
            finish();
            return true;
        }
        if (id == R.id.action_search) searchView.openSearch();
        else if (id == R.id.action_favorites_channels_list){
            // Favorites are matched by name against allChannels, across all groups, for names
            // longer than one character after trimming; a favorite named "CNN" shows every loaded
            // channel named "CNN".
            favoritesShown = !favoritesShown;
            if (favoritesShown){
                ArrayList<ChannelTv> favorites = App.getInstance().favoriteChannels.getFavoriteChannels();
                ArrayList<String> ff = new ArrayList<>();
                for (ChannelTv c:favorites){
                    ff.add(c.name);
                }
                ArrayList<ChannelTv> final_fav = new ArrayList<>();
                for (ChannelTv c:allChannels){
                    if (c.name!=null && c.name.trim().length()>1 && ff.contains(c.name)){
                        final_fav.add(c);
                    }
                }
                if (final_fav.size()>0){
                    visibleChannels.clear();
                    visibleChannels.addAll(final_fav);
                    channelAdapter.notifyDataSetChanged();
                    optionsMenu.findItem(R.id.action_favorites_channels_list).setIcon(R.drawable.ic_action_favorite);
                } else {
                    Toast.makeText(this, getString(R.string.no_fav_channels_label), Toast.LENGTH_SHORT).show();
                    // With no match, the toggle is reset so the next tap tries again.
                    favoritesShown = false;
                }
            } else {
                visibleChannels.clear();
                visibleChannels.addAll(groupChannels);
                channelAdapter.notifyDataSetChanged();
                optionsMenu.findItem(R.id.action_favorites_channels_list).setIcon(R.drawable.ic_action_favorite_border);
            }
        }
        else if (id == R.id.action_clean_channels){
            // Cleaning is refused while the playlist is still loading or when no channel is
            // visible, although the scan itself walks groupChannels.
            if (loader.getVisibility()==View.VISIBLE) {
                Toast.makeText(getBaseContext(), getString(R.string.please_wait_channel_label), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                if (visibleChannels.size() < 1) {
                    Toast.makeText(getBaseContext(), getString(R.string.no_channels), Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    if (loader.getVisibility()==View.GONE) {
                        // A confirmation is shown only the first time; once the flag is saved
                        // after Yes, later requests start scanning directly.
                        if (!App.getInstance().prefs.getBoolean("prefs_channels_list_scanned", false)) {
                            AlertDialog b = new AlertDialog.Builder(this).create();
                            b.setTitle("Clean Channel list");
                            b.setCancelable(false);
                            b.setMessage("This will scan and remove all Offline Channels.\nDepending on the number of Channels to scan, this process can take up to 10 minutes.\nDo You want to scan the channels list?");
                            b.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            b.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.yes_label), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startCleaning();
                                    App.getInstance().prefs.edit().putBoolean("prefs_channels_list_scanned", true).apply();
                                }
                            });
                            try {
                                b.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            startCleaning();
                        }
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads a new interstitial only when ads are enabled.
     */
    private void requestInterstitialAd() {
        if (!App.fastPlayerLaunch){
            AdRequest adRequestI = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequestI);
        }
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        if(searchView != null) {
            searchView.activityResumed();
            searchView.closeSearch();
        }
        try {
            Random generator = new Random();
            // nextInt gives 0 to App.maxDownloads - 1, and the ad shows only on 1, so roughly once
            // in maxDownloads resumes when loaded. A non-positive bound throws, and the catch only
            // logs it.
            int i = generator.nextInt(App.maxDownloads);
            if (interstitialAd.isLoaded()){
                if (i == 1 && !App.fastPlayerLaunch) interstitialAd.show();
            } else requestInterstitialAd();
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * An open search is closed first; otherwise a second press within two seconds leaves the
     * screen, and an interstitial may then show with the same one-in-maxDownloads chance.
     */
    @Override
    public void onBackPressed() {
        if(searchView.isOpen()) {
            searchView.closeSearch();
        } else
        if (backPressedOnce) {
            super.onBackPressed();
            Random generator = new Random();
            int i = generator.nextInt(App.maxDownloads);
            if (interstitialAd.isLoaded() && i == 1 && !App.fastPlayerLaunch) {
                interstitialAd.show();
            }
        } else {
            this.backPressedOnce = true;
            Toast.makeText(this, R.string.press_back_to_exit_mess, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops scan events from reaching this activity once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Shown only when the notice was never acknowledged and parental control is off, five seconds
     * after opening. Both the settings button and the "do not show" button save the flag, and
     * "later" leaves it unset, so the notice returns next time.
     */
    void showAdultWarning(){
        if (!App.getInstance().prefs.getBoolean("nsfk_warning_shown", false) && !App.getInstance().prefs.getBoolean("parental_control", false)){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertDialog b = new AlertDialog.Builder(ChannelsListActivity.this).create();
                    b.setTitle("Adult Content");
                    b.setCancelable(false);
                    b.setIcon(R.drawable.ic_action_icons8_not_suitable_for_children_under_age_x_100);
                    b.setMessage(getString(R.string.please_nsfk_notice));
                    b.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.lets_do_it), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent intentSettings = new Intent(ChannelsListActivity.this, SettingsActivity.class);
                            startActivity(intentSettings);
                            App.getInstance().prefs.edit().putBoolean("nsfk_warning_shown", true).apply();
                        }
                    });
                    b.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.do_not_show_this_again_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            App.getInstance().prefs.edit().putBoolean("nsfk_warning_shown", true).apply();
                        }
                    });
                    b.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.later_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    try{ b.show();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, 5000);
        }
    }

    /**
     * Event passed through EventBus between the scan loop and the main thread; each action sets
     * only the fields it needs: url and channel for PLAY_FILE, progress for SET_PROGRESS, channel
     * for REMOVE_CHANNEL.
     */
    public static class LiveAction{
        public Action action;
        public String url;
        public int progress;
        public ChannelTv channel;
        public enum Action{
            PLAY_FILE,
            SET_PROGRESS,
            REMOVE_CHANNEL
        }
    }

    /**
     * Swaps between grid and list by creating a new adapter over the same visibleChannels list
     * with the matching view type. Grid mode recomputes the columns as onCreate does. It relies on
     * optionsMenu having been set, which holds because only a menu item calls it.
     */
    public void toggleLayout(){
        listMode = !listMode;
        if (listMode){
            channelAdapter = new ChannelListAdapter(getBaseContext(), visibleChannels, this, 8989, listViewType);
            recyclerView.setAdapter(channelAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.getAdapter().notifyDataSetChanged();
            optionsMenu.findItem(R.id.action_channels_grid_list).setIcon(R.drawable.ic_action_grid_on);
        } else {
            //check screen size
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            float density  = ChannelsListActivity.this.getResources().getDisplayMetrics().density;

            //now get device width in dp
            float dpWidth  = metrics.widthPixels / density;

            int columns = Math.round(dpWidth/100);
            gridLayoutManager = new GridLayoutManager(this, columns);
            channelAdapter = new ChannelListAdapter(getBaseContext(), visibleChannels, this, 8989, gridViewType);
            recyclerView.setAdapter(channelAdapter);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.getAdapter().notifyDataSetChanged();
            optionsMenu.findItem(R.id.action_channels_grid_list).setIcon(R.drawable.ic_action_view_list);
        }
    }
}
