/*
 * Keeps the app's local lists in SQLite tables reached through DatabaseHelper: favorite channels
 * and titles, per-kind watch histories, TV schedule entries, IPTV history, notifications,
 * downloads, subscriptions and a watch-later list. Each table has its own add, get, check, remove
 * or clear methods. Writes copy model fields into a ContentValues and insert it with a conflict
 * rule. Reads turn each cursor row into a fresh model object and reverse the list, and checks and
 * removals match one column against one bound value. The helper field is shared: get methods read
 * through whatever helper it holds, while the other methods store a new helper on
 * App.getInstance() there before opening. Where a method tests for a null database, that case
 * shows a short Toast on the stored context and yields false, null or nothing.
 */
package com.mitavex.freeiptv.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.models.Anime;
import com.mitavex.freeiptv.models.Cartoon;
import com.mitavex.freeiptv.models.ChannelTv;
import com.mitavex.freeiptv.models.Download_;
import com.mitavex.freeiptv.models.IptvHistory;
import com.mitavex.freeiptv.models.Movie;
import com.mitavex.freeiptv.models.NotificationRecord;
import com.mitavex.freeiptv.models.Subscription;
import com.mitavex.freeiptv.models.TVSchedule;
import com.mitavex.freeiptv.models.Wwe;

import java.util.ArrayList;
import java.util.Collections;

public class LocalDataStore {

    /**
     * Only used to show the failure Toasts. All database access goes through helper instead, so
     * this context never decides which database file is opened.
     */
    Context context;
    /**
     * Shared by every method. The get methods read through the helper stored here without
     * replacing it. The add, check, remove and clear methods each store a new DatabaseHelper built
     * on App.getInstance() here before opening. So once any of those has run, later get calls also
     * open through the application context rather than the constructor's context.
     */
    DatabaseHelper helper;

    /**
     * Builds the first helper from the caller's context. Only get methods called before any other
     * method replaces it will ever open the database through this helper.
     */
    public LocalDataStore(Context context) {
        helper = new DatabaseHelper(context);
        this.context = context;
    }

    /**
     * Answers whether fav_channels holds a row whose label equals channel.name. It opens a
     * readable database, returns false at once if opening throws or yields null, and otherwise
     * lets the presence of a first result row decide. The selected columns are never read.
     * Example: with stored labels "A" and "B", a channel named "B" gives true and one named "C"
     * gives false.
     */
    public boolean isChannelFavorite(ChannelTv channel) {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            // The try covers only opening. An exception there is caught and turned into false,
            // which is the same value a missing channel gives.
            db = helper.getReadableDatabase();
            if (db == null) {
                Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            return r;
        }

        String[] columns = new String[]{
                "_id",
                "channel_logo_",
                "channel_url_",
                "channel_label_"
        };

        // Built before the name is tested, but only handed to the query in the branch where name
        // is non-null.
        String[] selection = new String[]{channel.name};

        Cursor cursor;
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = false;
        } else {
            // A null name gives false without running a query, so a null value never reaches the
            // bind arguments.
            if (channel.name == null) {
                r = false;
            } else {
                // This uses "=", which is an exact, case-sensitive match, the same as
                // removeFavoriteChannel.
                cursor = db.query("fav_channels", columns,
                        "channel_label_=?",
                        selection,
                        null,
                        null,
                        null);
                // On an empty cursor, moveToFirst leaves the position past the end, so isAfterLast
                // right after it is true exactly when no label matched. The later moveToNext does
                // not change r.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    db.close();
                    cursor.moveToNext();
                    r = true;
                } else {
                    db.close();
                    r = false;
                }
                cursor.close();
            }
        }

        return r;
    }

    /**
     * Returns every saved favorite channel with the last row the cursor produced first, or null
     * when the helper gives a null database. Each row becomes a new ChannelTv with url, name and
     * logoUrl copied from their columns; _id is selected but not copied.
     */
    public ArrayList<ChannelTv> getFavoriteChannels() {
        ArrayList<ChannelTv> r = new ArrayList<>();
        // Uses the stored helper without a try, so an exception while opening propagates to the
        // caller instead of becoming null or an empty list.
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("fav_channels",
                    new String[]{
                            "_id",
                            "channel_logo_",
                            "channel_url_",
                            "channel_label_"
                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            // The loop has no update clause: moveToNext at the end of the body advances the
            // cursor, and isAfterLast ends the loop after the final row. An empty table skips the
            // body and returns an empty, non-null list.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                ChannelTv category = new ChannelTv();
                // getColumnIndex looks each name up in the projection above. A name missing from
                // that list gives -1, and getString then fails, so any new field read here needs
                // its column added to the projection too.
                category.url = cursor.getString(cursor.getColumnIndex("channel_url_"));
                category.name = cursor.getString(cursor.getColumnIndex("channel_label_"));
                category.logoUrl = cursor.getString(cursor.getColumnIndex("channel_logo_"));
                r.add(category);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            // Reversing after the scan puts the last row the cursor produced first: rows read as
            // A, B, C come back as C, B, A.
            Collections.reverse(r);
        }
        return r;
    }

    /**
     * Saves the channel's label, logo and url as one fav_channels row. Returns false if opening
     * the writable database throws or gives null, and true once the insert has been issued. The
     * row id or -1 that insertWithOnConflict returns is not examined, so true does not confirm
     * that a row was stored.
     */
    public boolean addFavoriteChannel(ChannelTv channel) {
        boolean result = false;

        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("channel_label_", channel.name);
            cv.put("channel_logo_", channel.logoUrl);
            cv.put("channel_url_", channel.url);
            // CONFLICT_REPLACE only acts when the table's schema has a unique key that the new row
            // collides with. SQLite then deletes the old row and inserts this one with a newly
            // assigned rowid, which in a rowid-ordered scan moves it to the end, and so to the
            // front of the reversed list. Without such a key, each call adds another row.
            db.insertWithOnConflict("fav_channels", "fav_channels",
                    cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            result = true;
        }
        return result;
    }

    /**
     * Deletes the fav_channels rows whose label matches, so a later isChannelFavorite for the same
     * channel gives false. Nothing is returned, and an exception while opening is not caught here.
     */
    public void removeFavoriteChannel(ChannelTv channel) {
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            // "=" is an exact, case-sensitive match, so only rows with exactly this label go.
            String whereClause = "channel_label_=?";
            // String.valueOf turns a null label into the text "null", so the delete still runs,
            // using that text as the value.
            String[] whereArgs = new String[]{
                    String.valueOf(channel.name)
            };

            db.delete("fav_channels", whereClause, whereArgs);
            db.close();
        }
    }


    /**
     * Copies seven TVSchedule fields into tv_schedule_history under the column names that
     * getSchedules reads back. For example, seasonLabel goes to tv_ep_number_ and description to
     * tv_plot_, so renaming a column means changing both methods together.
     */
    public boolean addSchedule(TVSchedule tvObject) {
        boolean result = false;

        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("tv_url_", tvObject.link);
            cv.put("tv_channel_name", tvObject.channel);
            cv.put("tv_ep_number_", tvObject.seasonLabel);
            cv.put("title_episode_tv_", tvObject.episodeTitle);
            cv.put("tv_image_url_", tvObject.imageUrl);
            cv.put("tv_plot_", tvObject.description);
            cv.put("title_show_tv_", tvObject.title);

            // As with fav_channels, an existing row is replaced only when the schema's unique key
            // collides; otherwise each call appends a row.
            db.insertWithOnConflict("tv_schedule_history", "tv_schedule_history",
                    cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            result = true;
        }
        return result;
    }


    /**
     * Rebuilds one TVSchedule per tv_schedule_history row with all seven stored fields, last row
     * read first, or returns null when the database is null. The field-to-column pairing mirrors
     * addSchedule: tv_plot_ becomes description, title_show_tv_ becomes title and tv_url_ becomes
     * link.
     */
    public ArrayList<TVSchedule> getSchedules() {
        ArrayList<TVSchedule> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("tv_schedule_history",
                    new String[]{
                            "_id",
                            "title_show_tv_",
                            "tv_plot_",
                            "tv_channel_name",
                            "tv_ep_number_",
                            "title_episode_tv_",
                            "tv_image_url_",
                            "tv_url_"

                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                TVSchedule category = new TVSchedule();
                category.episodeTitle = cursor.getString(cursor.getColumnIndex("title_episode_tv_"));
                category.link = cursor.getString(cursor.getColumnIndex("tv_url_"));
                category.channel = cursor.getString(cursor.getColumnIndex("tv_channel_name"));
                category.title = cursor.getString(cursor.getColumnIndex("title_show_tv_"));
                category.description = cursor.getString(cursor.getColumnIndex("tv_plot_"));
                category.imageUrl = cursor.getString(cursor.getColumnIndex("tv_image_url_"));
                category.seasonLabel = cursor.getString(cursor.getColumnIndex("tv_ep_number_"));
                r.add(category);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }


    /**
     * Stores title, image and url in wwe_history with CONFLICT_IGNORE. If the schema's unique key
     * collides, the existing row stays unchanged and keeps its position, so adding the same entry
     * again does not move it to the front of getWweHistory. The method still returns true in that
     * case.
     */
    public boolean addWwe(Wwe wwe) {
        boolean result = false;

        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("title_wwe_", wwe.title);
            cv.put("wwe_image_url_", wwe.imageUrl);
            cv.put("wwe_url_", wwe.url);
            db.insertWithOnConflict("wwe_history", "wwe_history",
                    cv, SQLiteDatabase.CONFLICT_IGNORE);

            db.close();
            result = true;
        }
        return result;
    }

    /**
     * Stores name, url and type in iptv_history. removeIptvHistory later finds rows only by the
     * url column, so the url given here is what identifies the entry for removal.
     */
    public boolean addIptvHistory(IptvHistory historyRec) {
        boolean result = false;

        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("label_name_", historyRec.name);
            cv.put("history_url_", historyRec.url);
            cv.put("history_type_", historyRec.type);
            // With CONFLICT_REPLACE, re-adding an entry that collides on the schema's unique key
            // replaces it with a fresh rowid, bringing it to the front of getIptvHistory's
            // reversed list.
            db.insertWithOnConflict("iptv_history", "iptv_history",
                    cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            result = true;
        }
        return result;
    }


    /**
     * Maps each wwe_history row back to a Wwe with title, url and imageUrl, last row read first.
     * Returns null when the database is null, and an empty list for an empty table.
     */
    public ArrayList<Wwe> getWweHistory() {
        ArrayList<Wwe> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("wwe_history",
                    new String[]{
                            "_id",
                            "wwe_image_url_",
                            "title_wwe_",
                            "wwe_url_"
                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                Wwe weH = new Wwe();
                weH.title = cursor.getString(cursor.getColumnIndex("title_wwe_"));
                weH.url = cursor.getString(cursor.getColumnIndex("wwe_url_"));
                weH.imageUrl = cursor.getString(cursor.getColumnIndex("wwe_image_url_"));
                r.add(weH);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }

    /**
     * Returns IptvHistory objects with name, url and type, in the reverse of cursor order, or null
     * on a null database. The url read here is the value that removeIptvHistory matches.
     */
    public ArrayList<IptvHistory> getIptvHistory() {
        ArrayList<IptvHistory> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("iptv_history",
                    new String[]{
                            "_id",
                            "label_name_",
                            "history_url_",
                            "history_type_"
                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                IptvHistory his = new IptvHistory();
                his.name = cursor.getString(cursor.getColumnIndex("label_name_"));
                his.url = cursor.getString(cursor.getColumnIndex("history_url_"));
                his.type = cursor.getString(cursor.getColumnIndex("history_type_"));
                r.add(his);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }

    /**
     * Reads every favorites row into a Movie. It sets nine fields through setters and season and
     * year directly, then calls restoreState and updateDerivedFields. server_number_ is in the
     * projection but is not copied back into the Movie.
     */
    public ArrayList<Movie> getFavorites() {
        ArrayList<Movie> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("favorites",
                    new String[]{
                            "_id",
                            "_title",
                            "image_url",
                            "info_url",
                            "quality",
                            "rating",
                            "url",
                            "plot_",
                            "cast_",
                            "server_",
                            "server_number_",
                            "_year",
                            "_season"

                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                Movie movie = new Movie();
                movie.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
                movie.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                movie.setInfoUrl(cursor.getString(cursor.getColumnIndex("info_url")));
                movie.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
                movie.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                movie.setQuality(cursor.getString(cursor.getColumnIndex("quality")));
                movie.setCast(cursor.getString(cursor.getColumnIndex("cast_")));
                movie.setServer(cursor.getString(cursor.getColumnIndex("server_")));
                movie.setPlot(cursor.getString(cursor.getColumnIndex("plot_")));

                movie.season = cursor.getString(cursor.getColumnIndex("_season"));
                movie.year = cursor.getString(cursor.getColumnIndex("_year"));
                // These two calls come after every field assignment. Moving them higher would run
                // them on a Movie that still lacks season, year or other stored values.
                movie.restoreState();
                movie.updateDerivedFields();
                r.add(movie);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }

    /**
     * Builds each Movie from cartoon_history exactly as getFavorites does, then turns the finished
     * Movie into a Cartoon with toCartoon. The conversion comes after restoreState and
     * updateDerivedFields, so it works on the fully prepared Movie.
     */
    public ArrayList<Cartoon> getCartoonHistory() {
        ArrayList<Cartoon> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("cartoon_history",
                    new String[]{
                            "_id",
                            "_title",
                            "image_url",
                            "info_url",
                            "quality",
                            "rating",
                            "url",
                            "plot_",
                            "cast_",
                            "server_",
                            "server_number_",
                            "_year",
                            "_season"

                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                Movie movie = new Movie();
                movie.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
                movie.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                movie.setInfoUrl(cursor.getString(cursor.getColumnIndex("info_url")));
                movie.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
                movie.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                movie.setQuality(cursor.getString(cursor.getColumnIndex("quality")));
                movie.setCast(cursor.getString(cursor.getColumnIndex("cast_")));
                movie.setServer(cursor.getString(cursor.getColumnIndex("server_")));
                movie.setPlot(cursor.getString(cursor.getColumnIndex("plot_")));

                movie.season = cursor.getString(cursor.getColumnIndex("_season"));
                movie.year = cursor.getString(cursor.getColumnIndex("_year"));
                movie.restoreState();
                movie.updateDerivedFields();
                // Only the converted Cartoon goes into the list; the intermediate Movie is
                // dropped.
                Cartoon cartoon = movie.toCartoon();
                r.add(cartoon);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }

    /**
     * Same row mapping as getCartoonHistory, but over anime_history and converting each finished
     * Movie with toAnime. Last row read first, or null on a null database.
     */
    public ArrayList<Anime> getAnimeHistory() {
        ArrayList<Anime> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("anime_history",
                    new String[]{
                            "_id",
                            "_title",
                            "image_url",
                            "info_url",
                            "quality",
                            "rating",
                            "url",
                            "plot_",
                            "cast_",
                            "server_",
                            "server_number_",
                            "_year",
                            "_season"

                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                Movie movie = new Movie();
                movie.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
                movie.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                movie.setInfoUrl(cursor.getString(cursor.getColumnIndex("info_url")));
                movie.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
                movie.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                movie.setQuality(cursor.getString(cursor.getColumnIndex("quality")));
                movie.setCast(cursor.getString(cursor.getColumnIndex("cast_")));
                movie.setServer(cursor.getString(cursor.getColumnIndex("server_")));
                movie.setPlot(cursor.getString(cursor.getColumnIndex("plot_")));

                movie.season = cursor.getString(cursor.getColumnIndex("_season"));
                movie.year = cursor.getString(cursor.getColumnIndex("_year"));
                movie.restoreState();
                movie.updateDerivedFields();
                Anime anime = movie.toAnime();
                r.add(anime);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }

    /**
     * Returns the general history table as Movies built exactly as in getFavorites, last row read
     * first. isInHistory and removeFromHistory work on the same table through its _title column.
     */
    public ArrayList<Movie> getHistory() {
        ArrayList<Movie> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("history",
                    new String[]{
                            "_id",
                            "_title",
                            "image_url",
                            "info_url",
                            "quality",
                            "rating",
                            "url",
                            "plot_",
                            "cast_",
                            "server_",
                            "server_number_",
                            "_year",
                            "_season"

                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                Movie movie = new Movie();
                movie.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
                movie.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                movie.setInfoUrl(cursor.getString(cursor.getColumnIndex("info_url")));
                movie.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
                movie.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                movie.setQuality(cursor.getString(cursor.getColumnIndex("quality")));
                movie.setCast(cursor.getString(cursor.getColumnIndex("cast_")));
                movie.setServer(cursor.getString(cursor.getColumnIndex("server_")));
                movie.setPlot(cursor.getString(cursor.getColumnIndex("plot_")));

                movie.season = cursor.getString(cursor.getColumnIndex("_season"));
                movie.year = cursor.getString(cursor.getColumnIndex("_year"));
                movie.restoreState();
                movie.updateDerivedFields();
                r.add(movie);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }

    /**
     * Writes twelve Movie columns into cartoon_history, including server_number_, _season and
     * _year. getCartoonHistory reads all of them back except server_number_. Returns false if
     * opening throws or the database is null, otherwise true.
     */
    public boolean addCartoonHistory(Movie movie) {
        boolean result = false;

        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("image_url", movie.getImageUrl());
            cv.put("url", movie.getUrl());
            cv.put("info_url", movie.getInfoUrl());
            cv.put("rating", movie.getRating());
            cv.put("quality", movie.getQuality());
            cv.put("_title", movie.getTitle());
            cv.put("plot_", movie.getPlot());
            cv.put("server_", movie.getServer());
            cv.put("cast_", movie.getCast());
            cv.put("server_number_", movie.getServerNumber());
            cv.put("_season", movie.season);
            cv.put("_year", movie.year);
            // With CONFLICT_REPLACE, a title that collides on the schema's unique key is rewritten
            // with a fresh rowid, so it comes back first from getCartoonHistory.
            db.insertWithOnConflict("cartoon_history", "cartoon_history",
                    cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            result = true;
        }
        return result;
    }

    /**
     * Writes the same twelve columns as addCartoonHistory into anime_history. isInAnimeHistory
     * later looks entries up by _title.
     */
    public boolean addAnimeHistory(Movie movie) {
        boolean result = false;

        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("image_url", movie.getImageUrl());
            cv.put("url", movie.getUrl());
            cv.put("info_url", movie.getInfoUrl());
            cv.put("rating", movie.getRating());
            cv.put("quality", movie.getQuality());
            cv.put("_title", movie.getTitle());
            cv.put("plot_", movie.getPlot());
            cv.put("server_", movie.getServer());
            cv.put("cast_", movie.getCast());
            cv.put("server_number_", movie.getServerNumber());
            cv.put("_season", movie.season);
            cv.put("_year", movie.year);
            db.insertWithOnConflict("anime_history", "anime_history",
                    cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            result = true;
        }
        return result;
    }

    /**
     * Before opening the database, marks the movie watched on Trakt through App when isWatched is
     * false, passing -1. That call is not inside a try, so an exception from it ends addHistory
     * before any row is written. The row itself is the same twelve columns that addCartoonHistory
     * writes, stored in history.
     */
    public boolean addHistory(Movie movie) {
        boolean result = false;
        if (!movie.isWatched()) {
            App.getInstance().markWatchedOnTrakt(movie, -1);
        }
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("image_url", movie.getImageUrl());
            cv.put("url", movie.getUrl());
            cv.put("info_url", movie.getInfoUrl());
            cv.put("rating", movie.getRating());
            cv.put("quality", movie.getQuality());
            cv.put("_title", movie.getTitle());
            cv.put("plot_", movie.getPlot());
            cv.put("server_", movie.getServer());
            cv.put("cast_", movie.getCast());
            cv.put("server_number_", movie.getServerNumber());
            cv.put("_season", movie.season);
            cv.put("_year", movie.year);
            db.insertWithOnConflict("history", "history",
                    cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            result = true;
        }
        return result;
    }

    /**
     * First, when the add_favorites_on preference is true (treated as true when unset), removes
     * the movie from App's collection. Any exception there is printed and skipped, so the local
     * delete still runs. Then it deletes every favorites row whose _title equals the movie's
     * title.
     */
    public void removeFavorite(Movie movie) {
        try {
            if (App.getInstance().prefs.getBoolean("add_favorites_on", true)) {
                App.getInstance().removeFromCollection(movie, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            // "=" is an exact, case-sensitive match, the same as isInFavorites.
            String whereClause = "_title=?";
            // String.valueOf makes a null title the text null, so the delete still runs with that
            // text as its value.
            String[] whereArgs = new String[]{
                    String.valueOf(movie.getTitle())
            };

            db.delete("favorites", whereClause, whereArgs);
            db.close();
        }
    }

    /**
     * Mirrors removeFavorite. Under the same add_favorites_on preference, which defaults to true,
     * the movie is first added to App's collection, with any exception printed and skipped. Then
     * the twelve Movie columns are written to favorites, so a failed collection call still leaves
     * the local favorite saved.
     */
    public boolean addFavorite(Movie movie) {
        boolean result = false;
        try {
            if (App.getInstance().prefs.getBoolean("add_favorites_on", true)) {
                App.getInstance().addToCollection(movie, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("image_url", movie.getImageUrl());
            cv.put("url", movie.getUrl());
            cv.put("info_url", movie.getInfoUrl());
            cv.put("rating", movie.getRating());
            cv.put("quality", movie.getQuality());
            cv.put("_title", movie.getTitle());
            cv.put("plot_", movie.getPlot());
            cv.put("server_", movie.getServer());
            cv.put("cast_", movie.getCast());
            cv.put("server_number_", movie.getServerNumber());
            cv.put("_season", movie.season);
            cv.put("_year", movie.year);

            // With CONFLICT_REPLACE and a unique key in the schema, saving a favorite again
            // replaces the old row with a fresh rowid, so it moves to the front of getFavorites.
            db.insertWithOnConflict("favorites", "favorites",
                    cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            result = true;
        }
        return result;
    }

    /**
     * Checks history for a row whose _title exactly equals the movie's title. The projection names
     * eleven columns, but only whether a first row exists matters. A thrown open, a null database
     * and a null title all give false.
     */
    public boolean isInHistory(Movie movie) {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
            if (db == null) {
                Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            return r;
        }

        String[] columns = new String[]{
                "_id",
                "_title",
                "image_url",
                "info_url",
                "quality",
                "rating",
                "url",
                "plot_",
                "cast_",
                "server_",
                "server_number_"

        };

        String[] selection = new String[]{movie.getTitle()};

        Cursor cursor;
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = false;
        } else {
            // The null test must come before the query so that no null reaches the bind arguments.
            if (movie.getTitle() == null) {
                r = false;
            } else {
                cursor = db.query("history", columns,
                        "_title=?",
                        selection,
                        null,
                        null,
                        null);
                // As in isChannelFavorite, isAfterLast right after moveToFirst is true only for an
                // empty result.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    db.close();
                    cursor.moveToNext();
                    r = true;
                } else {
                    db.close();
                    r = false;
                }
                cursor.close();
            }
        }

        return r;
    }

    /**
     * Same check as isInHistory, against cartoon_history. Because "=" is exact, a movie whose
     * title differs only in case or spacing from the stored one gives false.
     */
    public boolean isInCartoonHistory(Movie movie) {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
            if (db == null) {
                Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            return r;
        }

        String[] columns = new String[]{
                "_id",
                "_title",
                "image_url",
                "info_url",
                "quality",
                "rating",
                "url",
                "plot_",
                "cast_",
                "server_",
                "server_number_"

        };

        String[] selection = new String[]{movie.getTitle()};

        Cursor cursor;
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = false;
        } else {
            if (movie.getTitle() == null) {
                r = false;
            } else {
                cursor = db.query("cartoon_history", columns,
                        "_title=?",
                        selection,
                        null,
                        null,
                        null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    db.close();
                    cursor.moveToNext();
                    r = true;
                } else {
                    db.close();
                    r = false;
                }
                cursor.close();
            }
        }

        return r;
    }

    /**
     * Same check as isInHistory, against anime_history, the table that addAnimeHistory writes to.
     */
    public boolean isInAnimeHistory(Movie movie) {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
            if (db == null) {
                Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            return r;
        }

        String[] columns = new String[]{
                "_id",
                "_title",
                "image_url",
                "info_url",
                "quality",
                "rating",
                "url",
                "plot_",
                "cast_",
                "server_",
                "server_number_"

        };

        String[] selection = new String[]{movie.getTitle()};

        Cursor cursor;
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = false;
        } else {
            if (movie.getTitle() == null) {
                r = false;
            } else {
                cursor = db.query("anime_history", columns,
                        "_title=?",
                        selection,
                        null,
                        null,
                        null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    db.close();
                    cursor.moveToNext();
                    r = true;
                } else {
                    db.close();
                    r = false;
                }
                cursor.close();
            }
        }

        return r;
    }

    /**
     * Same check against cartoon_favorites. It gives false for a thrown open, a null database or a
     * null title, so false alone does not tell these cases apart from a missing entry.
     */
    public boolean isInCartoonFavorites(Movie movie) {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
            if (db == null) {
                Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            return r;
        }

        String[] columns = new String[]{
                "_id",
                "_title",
                "image_url",
                "info_url",
                "quality",
                "rating",
                "url",
                "plot_",
                "cast_",
                "server_",
                "server_number_"

        };

        String[] selection = new String[]{movie.getTitle()};

        Cursor cursor;
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = false;
        } else {
            if (movie.getTitle() == null) {
                r = false;
            } else {
                cursor = db.query("cartoon_favorites", columns,
                        "_title=?",
                        selection,
                        null,
                        null,
                        null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    db.close();
                    cursor.moveToNext();
                    r = true;
                } else {
                    db.close();
                    r = false;
                }
                cursor.close();
            }
        }

        return r;
    }

    /**
     * Same check against anime_favorites, the table filled by addAnimeFavorite and emptied by
     * clearAnimeFavorites.
     */
    public boolean isInAnimeFavorites(Movie movie) {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
            if (db == null) {
                Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            return r;
        }

        String[] columns = new String[]{
                "_id",
                "_title",
                "image_url",
                "info_url",
                "quality",
                "rating",
                "url",
                "plot_",
                "cast_",
                "server_",
                "server_number_"

        };

        String[] selection = new String[]{movie.getTitle()};

        Cursor cursor;
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = false;
        } else {
            if (movie.getTitle() == null) {
                r = false;
            } else {
                cursor = db.query("anime_favorites", columns,
                        "_title=?",
                        selection,
                        null,
                        null,
                        null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    db.close();
                    cursor.moveToNext();
                    r = true;
                } else {
                    db.close();
                    r = false;
                }
                cursor.close();
            }
        }

        return r;
    }

    /**
     * Tells whether favorites holds the movie's title. Example: after addFavorite of a movie
     * titled "Dune", a Movie titled "Dune " with a trailing space gives false, because the bound
     * value must equal the stored text.
     */
    public boolean isInFavorites(Movie movie) {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
            if (db == null) {
                Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            return r;
        }

        String[] columns = new String[]{
                "_id",
                "_title",
                "image_url",
                "info_url",
                "quality",
                "rating",
                "url",
                "plot_",
                "cast_",
                "server_",
                "server_number_"

        };

        String[] selection = new String[]{movie.getTitle()};

        Cursor cursor;
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = false;
        } else {
            if (movie.getTitle() == null) {
                r = false;
            } else {
                cursor = db.query("favorites", columns,
                        "_title=?",
                        selection,
                        null,
                        null,
                        null);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    db.close();
                    cursor.moveToNext();
                    r = true;
                } else {
                    db.close();
                    r = false;
                }
                cursor.close();
            }
        }

        return r;
    }

    /**
     * Removes IPTV history entries by URL. The URL must match exactly.
     */
    public void removeIptvHistory(IptvHistory category) {
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            // Matches only the url column, so two entries that share a url are removed together
            // even if their names or types differ.
            String whereClause = "history_url_=?";
            // A null url is bound as the text null, so the delete still runs and matches only a
            // row whose url is literally that text.
            String[] whereArgs = new String[]{
                    String.valueOf(category.url)
            };

            db.delete("iptv_history", whereClause, whereArgs);
            db.close();
        }
    }


    /**
     * Deletes history rows whose _title matches the movie's title through LIKE. With SQLite's
     * default LIKE, ASCII letters match regardless of case, so "dune" also removes "Dune". Any %
     * or _ in the title acts as a wildcard: a title "A_B" also removes "AxB".
     */
    public void removeFromHistory(Movie movie) {
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            String whereClause = "_title LIKE ?";
            String[] whereArgs = new String[]{
                    String.valueOf(movie.getTitle())
            };

            db.delete("history", whereClause, whereArgs);
            db.close();
        }
    }

    /**
     * Removes cartoon favorites by exact title, the same as isInCartoonFavorites.
     */
    public void removeCartoonFavorite(Movie movie) {
        // Opens through getReadableDatabase and deletes through that handle. A null title is bound
        // as the text null.
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            String whereClause = "_title=?";
            String[] whereArgs = new String[]{
                    String.valueOf(movie.getTitle())
            };

            db.delete("cartoon_favorites", whereClause, whereArgs);
            db.close();
        }
    }

    /**
     * Removes anime favorites by exact title, the same as isInAnimeFavorites.
     */
    public void removeAnimeFavorite(Movie movie) {
        // Same removal as removeCartoonFavorite, on anime_favorites. Nothing is returned, so
        // callers cannot see how many rows went.
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            String whereClause = "_title=?";
            String[] whereArgs = new String[]{
                    String.valueOf(movie.getTitle())
            };

            db.delete("anime_favorites", whereClause, whereArgs);
            db.close();
        }
    }

    /**
     * Deletes the notifications row whose _id equals the record's url field. getNotifications
     * fills that field from _id, so a record read from getNotifications carries the key needed
     * here. A record whose url was set some other way matches only if that value equals a stored
     * _id.
     */
    public void removeNotification(NotificationRecord category) {
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            // execSQL takes the value as a bound argument rather than building it into the
            // statement text.
            db.execSQL("delete from notifications where _id=?", new Object[]{String.valueOf(category.getUrl())});
            db.close();
        }
    }

    /**
     * Deletes every wwe_history row and returns true once the statement has run. Returns false
     * only when the database is null; an exception while opening or executing propagates.
     */
    public boolean clearWweHistory() {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            db.execSQL("delete from wwe_history");
            db.close();
            r = true;
        }

        return r;
    }

    /**
     * Empties anime_history with the same return rules as clearWweHistory.
     */
    public boolean clearAnimeHistory() {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            db.execSQL("delete from anime_history");
            db.close();
            r = true;
        }

        return r;
    }

    /**
     * Empties tv_schedule_history, so getSchedules then returns an empty list. True once the
     * delete has run, false on a null database.
     */
    public boolean clearScheduleHistory() {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            db.execSQL("delete from tv_schedule_history");
            db.close();
            r = true;
        }

        return r;
    }

    /**
     * Empties cartoon_favorites; isInCartoonFavorites then gives false for every title.
     */
    public boolean clearCartoonFavorites() {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            db.execSQL("delete from cartoon_favorites");
            db.close();
            r = true;
        }

        return r;
    }

    /**
     * Empties favorites locally only. Unlike removeFavorite, it makes no call to App's collection,
     * whatever the add_favorites_on preference says.
     */
    public boolean clearFavorites() {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            db.execSQL("delete from favorites");
            db.close();
            r = true;
        }

        return r;
    }

    /**
     * Empties cartoon_history with the same true or false rules as the other clear methods.
     */
    public boolean clearCartoonHistory() {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            db.execSQL("delete from cartoon_history");
            db.close();
            r = true;
        }

        return r;
    }

    /**
     * Runs the same delete on anime_history as clearAnimeHistory and returns by the same rules.
     */
    public boolean clearAnimeHistoryRows() {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            db.execSQL("delete from anime_history");
            db.close();
            r = true;
        }

        return r;
    }

    /**
     * Empties the general history table only. Unlike addHistory, it makes no call to App for the
     * removed titles.
     */
    public boolean clearHistory() {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            db.execSQL("delete from history");
            db.close();
            r = true;
        }

        return r;
    }

    /**
     * Empties notifications. Record ids held by callers from getNotifications then match nothing
     * in removeNotification.
     */
    public boolean clearNotifications() {
        boolean r = false;
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            db.execSQL("delete from notifications");
            db.close();
            r = true;
        }

        return r;
    }

    /**
     * Flattens a NotificationRecord and its Movie into one notifications row: nine Movie fields,
     * plus message_, date_ from getTimestamp, is_open_ from the record's type and not_title_ from
     * its title. No _id is supplied, so the database assigns one, and getNotifications later hands
     * it back through the record's url field. getMovie must be non-null, because each Movie column
     * dereferences it.
     */
    public boolean addNotification(NotificationRecord download_) {
        boolean result = false;

        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("image_url", download_.getMovie().getImageUrl());
            cv.put("url", download_.getMovie().getUrl());
            cv.put("info_url", download_.getMovie().getInfoUrl());
            cv.put("rating", download_.getMovie().getRating());
            cv.put("quality", download_.getMovie().getQuality());
            cv.put("_title", download_.getMovie().getTitle());
            cv.put("plot_", download_.getMovie().getPlot());
            cv.put("server_", download_.getMovie().getServer());
            cv.put("cast_", download_.getMovie().getCast());
            cv.put("message_", download_.getMessage());
            cv.put("date_", download_.getTimestamp());
            cv.put("is_open_", download_.type);
            cv.put("not_title_", download_.getTitle());
            db.insertWithOnConflict("notifications", "notifications",
                    cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            result = true;
        }
        return result;
    }

    /**
     * Rebuilds each record with a fresh Movie holding the nine stored Movie fields, plus the
     * message, timestamp, title and type. The row's _id goes through setUrl, so removeNotification
     * can delete that record later. The Movie gets no restoreState or updateDerivedFields call
     * here, unlike the other Movie-based reads.
     */
    public ArrayList<NotificationRecord> getNotifications() {
        ArrayList<NotificationRecord> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("notifications",
                    new String[]{
                            "_id",
                            "_title",
                            "image_url",
                            "info_url",
                            "quality",
                            "rating",
                            "url",
                            "plot_",
                            "cast_",
                            "server_",
                            "message_",
                            "date_",
                            "not_title_",
                            "is_open_"

                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                NotificationRecord category = new NotificationRecord();
                Movie movie = new Movie();
                movie.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
                movie.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                movie.setInfoUrl(cursor.getString(cursor.getColumnIndex("info_url")));
                movie.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
                movie.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                movie.setQuality(cursor.getString(cursor.getColumnIndex("quality")));
                movie.setCast(cursor.getString(cursor.getColumnIndex("cast_")));
                movie.setServer(cursor.getString(cursor.getColumnIndex("server_")));
                movie.setPlot(cursor.getString(cursor.getColumnIndex("plot_")));
                category.setMessage(cursor.getString(cursor.getColumnIndex("message_")));

                category.setTimestamp(cursor.getString(cursor.getColumnIndex("date_")));
                category.setTitle(cursor.getString(cursor.getColumnIndex("not_title_")));
                category.type = cursor.getString(cursor.getColumnIndex("is_open_"));
                category.setUrl(cursor.getString(cursor.getColumnIndex("_id")));
                category.setMovie(movie);
                // moveToNext comes before add here, which is harmless because the record is
                // already complete.
                cursor.moveToNext();
                r.add(category);
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }


    /**
     * Writes seven Download_ fields to downloads and leaves _id to the database. getDownloads
     * copies that _id into the object's id, which removeDownload then matches. Returns false if
     * opening throws or the database is null.
     */
    public boolean addDownload(Download_ download_) {
        boolean result = false;

        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("path_", download_.getPath());
            cv.put("file_name_", download_.getFileName());
            cv.put("thum_image_", download_.getThumbImage());
            cv.put("completed_", download_.getCompleted());
            cv.put("reference_", download_.getReference());
            cv.put("file_size_", download_.getFileSize());
            cv.put("date_", download_.getDate());
            db.insertWithOnConflict("downloads", "downloads",
                    cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            result = true;
        }
        return result;
    }

    /**
     * Deletes the downloads row whose _id equals download.getId(), so it only matches objects
     * whose id came from getDownloads. Nothing in this class fills the id of a Download_ passed to
     * addDownload. A null id is bound as the text null.
     */
    public void removeDownload(Download_ download) {
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {
            db.execSQL("delete from downloads where _id=?", new Object[]{String.valueOf(download.getId())});
            db.close();
        }
    }

    /**
     * Returns one Download_ per row with all seven stored fields and its _id as a string, last row
     * read first, or null when the database is null. An empty table gives an empty list.
     */
    public ArrayList<Download_> getDownloads() {
        ArrayList<Download_> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("downloads",
                    new String[]{
                            "_id",
                            "path_",
                            "file_name_",
                            "completed_",
                            "thum_image_",
                            "reference_",
                            "file_size_",
                            "date_"
                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                Download_ download = new Download_();
                download.setFileName(cursor.getString(cursor.getColumnIndex("file_name_")));
                download.setPath(cursor.getString(cursor.getColumnIndex("path_")));
                download.setCompleted(cursor.getString(cursor.getColumnIndex("completed_")));
                download.setThumbImage(cursor.getString(cursor.getColumnIndex("thum_image_")));
                download.setReference(cursor.getString(cursor.getColumnIndex("reference_")));
                download.setFileSize(cursor.getString(cursor.getColumnIndex("file_size_")));
                download.setDate(cursor.getString(cursor.getColumnIndex("date_")));
                download.setId(cursor.getString(cursor.getColumnIndex("_id")));
                cursor.moveToNext();
                r.add(download);
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }

    /**
     * Maps each subscriptions row to a Subscription with simple name, image url, title and _id,
     * last row read first. The id set here is not what removeSubscription matches, so rows that
     * share a simple name are removed together.
     */
    public ArrayList<Subscription> getSubscriptions() {
        ArrayList<Subscription> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("subscriptions",
                    new String[]{
                            "_id",
                            "image_url",
                            "simple_name_",
                            "_title"
                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                Subscription subscription = new Subscription();
                subscription.setSimpleName(cursor.getString(cursor.getColumnIndex("simple_name_")));
                subscription.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
                subscription.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
                subscription.setId(cursor.getString(cursor.getColumnIndex("_id")));
                cursor.moveToNext();
                r.add(subscription);
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }

    /**
     * Deletes by simple_name_ with "=", an exact match, the same as the favorite removals.
     */
    public void removeSubscription(Subscription category) {
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            // A null simple name is bound as the text null, so only a row storing that exact text
            // would be deleted.
            db.execSQL("delete from subscriptions where simple_name_=?", new Object[]{String.valueOf(category.getSimpleName())});
            db.close();
        }
    }

    /**
     * Same mapping as getCartoonHistory, but over cartoon_favorites: each Movie is restored, has
     * its derived fields updated and is then converted with toCartoon.
     */
    public ArrayList<Cartoon> getCartoonFavorites() {
        ArrayList<Cartoon> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("cartoon_favorites",
                    new String[]{
                            "_id",
                            "_title",
                            "image_url",
                            "info_url",
                            "quality",
                            "rating",
                            "url",
                            "plot_",
                            "cast_",
                            "server_",
                            "server_number_",
                            "_year",
                            "_season"

                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                Movie movie = new Movie();
                movie.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
                movie.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                movie.setInfoUrl(cursor.getString(cursor.getColumnIndex("info_url")));
                movie.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
                movie.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                movie.setQuality(cursor.getString(cursor.getColumnIndex("quality")));
                movie.setCast(cursor.getString(cursor.getColumnIndex("cast_")));
                movie.setServer(cursor.getString(cursor.getColumnIndex("server_")));
                movie.setPlot(cursor.getString(cursor.getColumnIndex("plot_")));

                movie.season = cursor.getString(cursor.getColumnIndex("_season"));
                movie.year = cursor.getString(cursor.getColumnIndex("_year"));
                movie.restoreState();
                movie.updateDerivedFields();
                Cartoon cartoon = movie.toCartoon();
                r.add(cartoon);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }

    /**
     * Same mapping as getAnimeHistory, but over anime_favorites. Each finished Movie is converted
     * with toAnime before it is added, and the list is reversed at the end.
     */
    public ArrayList<Anime> getAnimeFavorites() {
        ArrayList<Anime> r = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();
            r = null;
        } else {
            Cursor cursor = db.query("anime_favorites",
                    new String[]{
                            "_id",
                            "_title",
                            "image_url",
                            "info_url",
                            "quality",
                            "rating",
                            "url",
                            "plot_",
                            "cast_",
                            "server_",
                            "server_number_",
                            "_year",
                            "_season"

                    },
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                Movie movie = new Movie();
                movie.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
                movie.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                movie.setInfoUrl(cursor.getString(cursor.getColumnIndex("info_url")));
                movie.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
                movie.setRating(cursor.getString(cursor.getColumnIndex("rating")));
                movie.setQuality(cursor.getString(cursor.getColumnIndex("quality")));
                movie.setCast(cursor.getString(cursor.getColumnIndex("cast_")));
                movie.setServer(cursor.getString(cursor.getColumnIndex("server_")));
                movie.setPlot(cursor.getString(cursor.getColumnIndex("plot_")));

                movie.season = cursor.getString(cursor.getColumnIndex("_season"));
                movie.year = cursor.getString(cursor.getColumnIndex("_year"));
                movie.restoreState();
                movie.updateDerivedFields();
                Anime cartoon = movie.toAnime();
                r.add(cartoon);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            Collections.reverse(r);
        }
        return r;
    }

    /**
     * Writes ten columns to anime_favorites: those of addFavorite without _season and _year, which
     * therefore hold whatever the schema gives an unset column. getAnimeFavorites still reads both
     * columns back into season and year.
     */
    public boolean addAnimeFavorite(Movie movie) {
        boolean result = false;

        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("image_url", movie.getImageUrl());
            cv.put("url", movie.getUrl());
            cv.put("info_url", movie.getInfoUrl());
            cv.put("rating", movie.getRating());
            cv.put("quality", movie.getQuality());
            cv.put("_title", movie.getTitle());
            cv.put("plot_", movie.getPlot());
            cv.put("server_", movie.getServer());
            cv.put("cast_", movie.getCast());
            cv.put("server_number_", movie.getServerNumber());
            db.insertWithOnConflict("anime_favorites", "anime_favorites",
                    cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            result = true;
        }
        return result;
    }

    /**
     * Writes the same ten columns as addAnimeFavorite, into cartoon_favorites, leaving _season and
     * _year unset. Returns false if opening throws or the database is null, otherwise true.
     */
    public boolean addCartoonFavorite(Movie movie) {
        boolean result = false;

        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        if (db == null) {
            Toast.makeText(context, "Operation failed. retry", Toast.LENGTH_SHORT).show();

        } else {

            ContentValues cv = new ContentValues();
            cv.put("image_url", movie.getImageUrl());
            cv.put("url", movie.getUrl());
            cv.put("info_url", movie.getInfoUrl());
            cv.put("rating", movie.getRating());
            cv.put("quality", movie.getQuality());
            cv.put("_title", movie.getTitle());
            cv.put("plot_", movie.getPlot());
            cv.put("server_", movie.getServer());
            cv.put("cast_", movie.getCast());
            cv.put("server_number_", movie.getServerNumber());
            db.insertWithOnConflict("cartoon_favorites", "cartoon_favorites",
                    cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
            result = true;
        }
        return result;
    }

    /**
     * Empties anime_favorites. Returns true once the statement has run.
     */
    public boolean clearAnimeFavorites() {
        // Opens with getWritableDatabase directly, with no try and no null test, so a failure
        // while opening propagates instead of giving false.
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("delete from anime_favorites");
        db.close();
        return true;
    }

    /**
     * Saves a movie to the watch-later list, one row per title.
     */
    public boolean addToWatchlist(Movie movie) {
        // Writes the same twelve Movie columns as addFavorite, but with no try and no null test.
        // Any failure while opening or inserting propagates.
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("image_url", movie.getImageUrl());
        cv.put("url", movie.getUrl());
        cv.put("info_url", movie.getInfoUrl());
        cv.put("rating", movie.getRating());
        cv.put("quality", movie.getQuality());
        cv.put("_title", movie.getTitle());
        cv.put("plot_", movie.getPlot());
        cv.put("server_", movie.getServer());
        cv.put("cast_", movie.getCast());
        cv.put("server_number_", movie.getServerNumber());
        cv.put("_season", movie.season);
        cv.put("_year", movie.year);
        // The null second argument only matters for an empty ContentValues, which cannot occur
        // here because twelve keys are always put, even when their values are null.
        db.insertWithOnConflict("watchlist", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return true;
    }

    /**
     * Exact title check against the watch-later list. A null title gives false.
     */
    public boolean isInWatchlist(Movie movie) {
        // Because the title is tested before the helper is replaced or the database opened, an
        // untitled movie neither opens the database nor binds a null.
        if (movie.getTitle() == null) {
            return false;
        }
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("watchlist", new String[]{"_id"}, "_title=?",
                new String[]{movie.getTitle()}, null, null, null);
        // moveToFirst returns false on an empty cursor, so its result alone answers the question,
        // without the isAfterLast test the other checks use.
        boolean r = cursor.moveToFirst();
        cursor.close();
        db.close();
        return r;
    }

    /**
     * Removes the movie's title from the watch-later list.
     */
    public void removeFromWatchlist(Movie movie) {
        // Deletes watchlist rows whose title equals the movie's title. Unlike isInWatchlist, a
        // null title still opens the database and runs the delete, bound as the text null.
        helper = new DatabaseHelper(App.getInstance());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("watchlist", "_title=?", new String[]{String.valueOf(movie.getTitle())});
        db.close();
    }

}
