package com.mitavex.freeiptv.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.bvp.BetterVideoPlayer;
import com.mitavex.freeiptv.bvp.PlayerCallback;
import com.mitavex.freeiptv.dialogs.AnimeEpisodeBottomSheet;
import com.mitavex.freeiptv.dialogs.SeriesEpisodesBottomSheet;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Season;
import com.mitavex.freeiptv.models.VideoSource;

import java.util.ArrayList;

/**
 * The player that the title pages and the IS, FMovies, cartoon and anime episode pages start: it
 * plays the stream in "url" under "title" and keeps the position under "movie_url"; an embed host's
 * page is read for its stream first. A stream that fails gives way to the next of the title page's
 * sources ("sources" in "uris", after "index"). An episode list comes as "episodes" (one list) or
 * as "server0" to "server{servers_size-1}"; the episodes menu switches episode through the episode
 * sheets, starting from "server_default_index" and "episode_index".
 */
public class PlayerActivity extends AppCompatActivity implements PlayerCallback {

    public static final String TAG = "PlayerActivity";

    /** Posted by the series players to hide their controls. */
    public enum RESULT_EVENT_PLAYER_CTIVITY {HIDE}

    BetterVideoPlayer player;
    ArrayList<Episode> episodes;
    ArrayList<Season> servers = new ArrayList<>();
    int serverIndex;
    int episodeIndex;
    String movieUrl;
    boolean resumed;
    ArrayList<VideoSource> sources;
    int sourceIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        player = (BetterVideoPlayer) findViewById(R.id.player);
        player.setCallback(this);
        player.setWindow(getWindow());
        player.setAutoPlay(true);
        movieUrl = getIntent().getStringExtra("movie_url");
        play();
    }

    /** Plays "url" under "title", with the episode lists' menu when there are any. */
    void play() {
        player.getToolbar().setTitle(getIntent().getStringExtra("title"));
        episodes = getIntent().getParcelableArrayListExtra("episodes");
        if (episodes != null) {
            Season season = new Season();
            season.episodes = episodes;
            servers.add(season);
        }
        for (int i = 0; i < getIntent().getIntExtra("servers_size", 0); i++) {
            Season server = new Season();
            server.title = "SOURCE " + (i + 1);
            server.episodes = getIntent().getParcelableArrayListExtra("server" + i);
            servers.add(server);
        }
        serverIndex = Math.max(0, getIntent().getIntExtra("server_default_index", 0)); // -1: none picked yet
        episodeIndex = getIntent().getIntExtra("episode_index", 0);
        if (getIntent().getBundleExtra("uris") != null) {
            sources = getIntent().getBundleExtra("uris").getParcelableArrayList("sources");
            sourceIndex = getIntent().getIntExtra("index", 0);
        }
        if (servers.size() > 0) {
            player.getToolbar().inflateMenu(R.menu.menu_player);
            player.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_episodes) {
                        showEpisodes();
                    }
                    return true;
                }
            });
        }
        open(getIntent().getStringExtra("url"));
    }

    /** Plays a stream; an embed host's page is read for the stream that it holds. */
    void open(String url) {
        if (url.startsWith("//")) {
            url = "http:" + url;
        }
        if (!App.getInstance().isSupportedHost(url) || App.getInstance().isPlayableUrl(url)) {
            player.setSource(Uri.parse(url));
            return;
        }
        App.getInstance().findStreamOnPage(this, url, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String stream) {
                if (stream.isEmpty()) {
                    onError(player, null);
                } else {
                    player.setSource(Uri.parse(stream));
                }
            }
        });
    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {
        if (sources != null && ++sourceIndex < sources.size()) {
            Toast.makeText(this, R.string.trying_next_source_label, Toast.LENGTH_SHORT).show();
            player.reset();
            open(sources.get(sourceIndex).url);
        } else {
            Toast.makeText(this, R.string.error_loading_mov_mess, Toast.LENGTH_LONG).show();
        }
    }

    /** A single list gets the flat sheet, server lists the sheet with a server spinner. */
    void showEpisodes() {
        if (episodes != null) {
            AnimeEpisodeBottomSheet sheet = new AnimeEpisodeBottomSheet();
            sheet.setData(episodes, episodeIndex, this);
            sheet.show(getSupportFragmentManager(), sheet.getTag());
        } else {
            SeriesEpisodesBottomSheet sheet = new SeriesEpisodesBottomSheet();
            sheet.setData(servers, serverIndex, episodeIndex, this);
            sheet.show(getSupportFragmentManager(), sheet.getTag());
        }
    }

    public void playEpisode(int index) {
        playEpisode(index, serverIndex);
    }

    public void playEpisode(int index, int server) {
        serverIndex = server;
        episodeIndex = index;
        Episode episode = servers.get(server).episodes.get(index);
        player.getToolbar().setTitle(getIntent().getStringExtra("title_simple") + " - " + episode.title);
        player.reset();
        sources = null; // the title page's sources are the first episode's
        open(episode.url);
    }

    /** The first start goes back to the position kept for this title, 5 s earlier. */
    @Override
    public void onStarted(BetterVideoPlayer player) {
        if (!resumed && movieUrl != null && movieUrl.length() > 10) {
            int position = App.getInstance().prefs.getInt(movieUrl, -1);
            if (position > -1) {
                player.seekTo(Math.max(0, position - 5000));
            }
        }
        resumed = true;
    }

    @Override
    public void onPaused(BetterVideoPlayer player) {
        if (movieUrl != null && movieUrl.length() > 10) {
            App.getInstance().prefs.edit().putInt(movieUrl, player.getCurrentPosition()).apply();
        }
    }

    @Override
    protected void onStop() {
        player.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
