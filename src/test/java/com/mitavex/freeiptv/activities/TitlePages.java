package com.mitavex.freeiptv.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.bvp.BetterVideoPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.CatalogueServer;
import standin.StandInServer;
import standin.StreamSitesServer;

/**
 * The title and series pages' tests: the stand-ins they read, waiting for their network work, and
 * each screen started with the Intent that its caller sends.
 */
final class TitlePages {

    private TitlePages() {
    }

    static void standIns() throws Exception {
        CatalogueServer.install();
        StreamSitesServer.install();
        StandInServer.start();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** The Intent that the all-servers search sends for a title on a server (its tap). */
    static Intent fromSearch(String query, String year, String server) throws Exception {
        SearchResultsAllServers search = start(SearchResultsAllServers.class, new Intent().putExtra("query", query)
                .putExtra("year", year).putExtra("server", "").putExtra("img_url", "https://backend.example/images22/x.jpg"));
        return tapServer(search, search.movies, server);
    }

    /** The Intent that the all-seasons list sends for a series on a server (its tap). */
    static Intent fromSeasons(String query, String server) throws Exception {
        SerieSeasonsActivity seasons = start(SerieSeasonsActivity.class, new Intent().putExtra("query", query)
                .putExtra("server", server).putExtra("img_url", "https://backend.example/images22/x.jpg"));
        return tapServer(seasons, seasons.movies, server);
    }

    private static Intent tapServer(Activity list, List<com.mitavex.freeiptv.models.Movie> movies, String server) throws Exception {
        RecyclerView grid = list.findViewById(R.id.recyclerview);
        AdTestSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        for (int i = 0; i < movies.size(); i++) {
            if (movies.get(i).getServer().equals(server)) return tapRow(list, grid, i, false);
        }
        throw new AssertionError("no " + server + " row");
    }

    /** A tab of a screen's pager: its fragment's view, once it is built. */
    static View tab(Activity screen, int position) throws Exception {
        ViewPager pager = screen.findViewById(R.id.htab_viewpager);
        AdTestSupport.waitFor(() -> pager.getAdapter() != null && ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView() != null);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** Taps a row of a list (a RecyclerView) as the user does; the Intent it sent, if any. */
    static Intent tapRow(Activity screen, RecyclerView list, int position, boolean longPress) {
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(row, position);
        if (longPress) row.itemView.performLongClick(); else row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Taps Watch, waits for the sources picker's rows and plays the first one (a long press). */
    static Intent playFirstSource(Activity page) throws Exception {
        page.findViewById(R.id.movie_lin).performClick();
        return playFromPicker(page);
    }

    static Intent playFromPicker(Activity page) throws Exception {
        RecyclerView sources = recycler(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        AdTestSupport.waitFor(() -> sources.getAdapter().getItemCount() > 0);
        return tapRow(page, sources, 0, true);
    }

    /** Starts the player that a page's Intent names; the player, once it plays this file. */
    @SuppressWarnings("unchecked")
    static <T extends AppCompatActivity> T plays(Intent intent, String file) throws Exception {
        PlayerTestSupport.start(file);
        T player = (T) start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        AdTestSupport.waitFor(() -> file.equals(PlayerTestSupport.source(player)) && PlayerTestSupport.playing(player));
        return player;
    }

    /** The title on a player's toolbar. */
    static String title(AppCompatActivity player) {
        return String.valueOf(((BetterVideoPlayer) player.findViewById(R.id.player)).getToolbar().getTitle());
    }

    /** A series page's episode list, once it is filled. */
    static ListView episodes(Activity page) throws Exception {
        ListView list = page.findViewById(R.id.listview);
        AdTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Long-presses an episode: the Intent of its info screen. */
    static Intent episodeInfo(Activity page, ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return shadowOf(page).getNextStartedActivity();
    }

    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
