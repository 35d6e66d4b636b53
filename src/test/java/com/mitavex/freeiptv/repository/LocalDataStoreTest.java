/*
 * Checks the app's local lists: favorites, watchlist, history, cartoon and anime lists, IPTV
 * playlists, WWE history, schedules, notifications, downloads and favorite channels. The first
 * test writes through the several App fields the screens use and reads everything back through a
 * new LocalDataStore built on the same App, so the data must outlive the instance that wrote it.
 * The other tests work on App.getInstance().db and check that an equal item added twice is kept
 * once, that removal and clearing touch only their target, and that removal matches a whole title.
 * The helpers build minimal models holding just the fields the assertions read, and the size
 * checks count on each test starting with empty lists.
 */
package com.mitavex.freeiptv.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.models.ChannelTv;
import com.mitavex.freeiptv.models.Download_;
import com.mitavex.freeiptv.models.IptvHistory;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.NotificationRecord;
import com.mitavex.freeiptv.models.TVSchedule;
import com.mitavex.freeiptv.models.Wwe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's local lists, through App.getInstance()'s store as the screens reach it. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataStoreTest {

    /**
     * The address is derived from the title with spaces made hyphens, so "Harbor Lights" ends in
     * "Harbor-Lights"; the year is set so the read-back can confirm it survives.
     */
    private static Movie movie(String title, String server) {
        Movie m = new Movie();
        m.setTitle(title);
        m.setServer(server);
        m.setUrl("https://titles.example/" + title.replace(' ', '-'));
        m.year = "2011";
        return m;
    }

    private static ChannelTv channel(String name) {
        ChannelTv c = new ChannelTv();
        c.name = name;
        c.url = "http://live.example/" + name;
        return c;
    }

    /**
     * The fixed name lets the read-back identify the playlist, and the address is what a second
     * add repeats.
     */
    private static IptvHistory playlist(String url) {
        IptvHistory h = new IptvHistory();
        h.name = "My list";
        h.url = url;
        h.type = "2";
        return h;
    }

    private static Wwe wwe(String url) {
        Wwe w = new Wwe();
        w.title = "Raw";
        w.url = url;
        return w;
    }

    /**
     * The season label is set so the read-back can check that a field beyond title and link is
     * kept.
     */
    private static TVSchedule show(String link) {
        TVSchedule s = new TVSchedule();
        s.title = "Night Desk";
        s.link = link;
        s.seasonLabel = "S2-E5";
        return s;
    }

    /**
     * The notification carries a movie with the same title, and the first test reads that title
     * through getMovie().
     */
    private static NotificationRecord notification(String title) {
        NotificationRecord n = new NotificationRecord();
        n.setTitle(title);
        n.setMovie(movie(title, "is_movies"));
        return n;
    }

    /**
     * The path tells downloads apart in the removal test; the file name is the same for all.
     */
    private static Download_ download(String path) {
        Download_ d = new Download_();
        d.setPath(path);
        d.setFileName("film.mp4");
        return d;
    }

    @Test
    public void everyListIsKeptInSqliteAcrossANewStore() {
        App app = App.getInstance();
        Movie film = movie("Harbor Lights", "is_movies");
        Movie toon = movie("Paper Fox", "cartoon");
        Movie anime = movie("Blue Comet", "anime9");
        app.database.addFavorite(film);
        app.db.addToWatchlist(film);
        // Added with server "is_series", this entry is later reported by isSeries().
        app.watchHistory.addHistory(movie("Night Desk", "is_series"));
        app.favoritesStore.addCartoonFavorite(toon);
        app.db.addCartoonHistory(toon);
        app.animeStore.addAnimeFavorite(anime);
        app.animeStore.addAnimeHistory(anime);
        app.historyDatabase.addIptvHistory(playlist("http://lists.example/a.m3u"));
        app.wweHistory.addWwe(wwe("http://wwe.example/raw"));
        app.database.addSchedule(show("http://schedule.example/night-desk"));
        app.db.addNotification(notification("New: Harbor Lights"));
        app.downloadDb.addDownload(download("/sdcard/Download/film.mp4"));
        app.favoriteChannels.addFavoriteChannel(channel("News 24"));

        // A second store on the same App, so each read below comes from what the first writes left
        // behind.
        LocalDataStore store = new LocalDataStore(app);
        Movie favorite = store.getFavorites().get(0);
        assertEquals("Harbor Lights", favorite.getTitle());
        assertEquals("2011", favorite.year);
        assertTrue(store.isInFavorites(film));
        assertTrue(store.isInWatchlist(film));
        assertTrue(store.getHistory().get(0).isSeries());
        assertEquals("Paper Fox", store.getCartoonFavorites().get(0).title);
        assertEquals("Paper Fox", store.getCartoonHistory().get(0).title);
        assertEquals("Blue Comet", store.getAnimeFavorites().get(0).title);
        assertEquals("Blue Comet", store.getAnimeHistory().get(0).title);
        assertEquals("My list", store.getIptvHistory().get(0).name);
        assertEquals("http://wwe.example/raw", store.getWweHistory().get(0).url);
        TVSchedule schedule = store.getSchedules().get(0);
        assertEquals("Night Desk", schedule.title);
        assertEquals("S2-E5", schedule.seasonLabel);
        assertEquals("New: Harbor Lights", store.getNotifications().get(0).getMovie().getTitle());
        assertEquals("/sdcard/Download/film.mp4", store.getDownloads().get(0).getPath());
        assertEquals("News 24", store.getFavoriteChannels().get(0).name);
        // A new ChannelTv with the same name counts as a favorite, so matching goes by content,
        // not by object identity.
        assertTrue(store.isChannelFavorite(channel("News 24")));
    }

    @Test
    public void anItemAddedTwiceIsKeptOnce() {
        LocalDataStore store = App.getInstance().db;
        // Each pass adds freshly built but equal objects, so the single entry in each list shows
        // duplicates are detected by content.
        for (int i = 0; i < 2; i++) {
            store.addFavorite(movie("Harbor Lights", "is_movies"));
            store.addHistory(movie("Harbor Lights", "is_movies"));
            store.addFavoriteChannel(channel("News 24"));
            store.addIptvHistory(playlist("http://lists.example/a.m3u"));
            store.addWwe(wwe("http://wwe.example/raw"));
            store.addSchedule(show("http://schedule.example/night-desk"));
        }
        assertEquals(1, store.getFavorites().size());
        assertEquals(1, store.getHistory().size());
        assertEquals(1, store.getFavoriteChannels().size());
        assertEquals(1, store.getIptvHistory().size());
        assertEquals(1, store.getWweHistory().size());
        assertEquals(1, store.getSchedules().size());
    }

    @Test
    public void removingAnItemLeavesTheOthers() {
        LocalDataStore store = App.getInstance().db;
        Movie a = movie("Harbor Lights", "is_movies");
        Movie b = movie("Cold Harbor", "is_movies");
        store.addFavorite(a);
        store.addFavorite(b);
        store.addToWatchlist(a);
        store.addToWatchlist(b);
        store.addFavoriteChannel(channel("News 24"));
        store.addFavoriteChannel(channel("Sport 1"));
        store.addNotification(notification("one"));
        store.addNotification(notification("two"));
        store.addDownload(download("/sdcard/Download/a.mp4"));
        store.addDownload(download("/sdcard/Download/b.mp4"));

        store.removeFavorite(a);
        store.removeFromWatchlist(a);
        store.removeFavoriteChannel(channel("News 24"));
        // Notifications "one" and "two" were added in that order and "one" remains, so get(0)
        // returned the newer "two"; the downloads on the next line work the same way, leaving
        // "a.mp4".
        store.removeNotification(store.getNotifications().get(0));
        store.removeDownload(store.getDownloads().get(0));

        assertFalse(store.isInFavorites(a));
        assertTrue(store.isInFavorites(b));
        assertFalse(store.isInWatchlist(a));
        assertTrue(store.isInWatchlist(b));
        assertEquals("Sport 1", store.getFavoriteChannels().get(0).name);
        assertEquals(1, store.getFavoriteChannels().size());
        assertEquals("one", store.getNotifications().get(0).getTitle());
        assertEquals("/sdcard/Download/a.mp4", store.getDownloads().get(0).getPath());
        assertEquals(1, store.getDownloads().size());
    }

    @Test
    public void removingAFavoriteRemovesThatTitleOnly() {
        LocalDataStore store = App.getInstance().db;
        // The two titles differ in one character only, and removing "A_B" must leave "AxB" in all
        // three favorite lists.
        Movie a = movie("A_B", "is_movies");
        Movie b = movie("AxB", "is_movies");
        store.addFavorite(a);
        store.addFavorite(b);
        store.addCartoonFavorite(a);
        store.addCartoonFavorite(b);
        store.addAnimeFavorite(a);
        store.addAnimeFavorite(b);

        store.removeFavorite(a);
        store.removeCartoonFavorite(a);
        store.removeAnimeFavorite(a);

        assertFalse(store.isInFavorites(a));
        assertTrue(store.isInFavorites(b));
        assertFalse(store.isInCartoonFavorites(a));
        assertTrue(store.isInCartoonFavorites(b));
        assertFalse(store.isInAnimeFavorites(a));
        assertTrue(store.isInAnimeFavorites(b));
    }

    @Test
    public void clearingAListEmptiesItOnly() {
        LocalDataStore store = App.getInstance().db;
        Movie m = movie("Harbor Lights", "is_movies");
        store.addFavorite(m);
        store.addHistory(m);
        store.addCartoonFavorite(m);
        store.addCartoonHistory(m);
        store.addAnimeFavorite(m);
        store.addAnimeHistory(m);
        store.addWwe(wwe("http://wwe.example/raw"));
        store.addSchedule(show("http://schedule.example/night-desk"));
        store.addNotification(notification("one"));

        // clearFavorites reports true, and the movie stays in the history, so one clear touches
        // one list.
        assertTrue(store.clearFavorites());
        assertTrue(store.getFavorites().isEmpty());
        assertTrue(store.isInHistory(m));
        // Each remaining list is cleared in turn and then checked empty below.
        store.clearHistory();
        store.clearCartoonFavorites();
        store.clearCartoonHistory();
        store.clearAnimeFavorites();
        store.clearAnimeHistory();
        store.clearWweHistory();
        store.clearScheduleHistory();
        store.clearNotifications();
        assertTrue(store.getHistory().isEmpty());
        assertTrue(store.getCartoonFavorites().isEmpty());
        assertTrue(store.getCartoonHistory().isEmpty());
        assertTrue(store.getAnimeFavorites().isEmpty());
        assertTrue(store.getAnimeHistory().isEmpty());
        assertTrue(store.getWweHistory().isEmpty());
        assertTrue(store.getSchedules().isEmpty());
        assertTrue(store.getNotifications().isEmpty());
    }
}
