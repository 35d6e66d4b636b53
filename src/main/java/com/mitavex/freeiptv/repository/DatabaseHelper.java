/*
 * Creates the app's SQLite schema in one pass when the database file is first made. Seven list
 * tables share one movie column set, and six more tables each get their own columns. Every table
 * except notifications declares a UNIQUE key column, so inserting the same key a second time is
 * refused or replaces the row, depending on the insert's conflict mode. onUpgrade does nothing, so
 * a change to onCreate takes effect only on databases created after it.
 */
package com.mitavex.freeiptv.repository;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite tables, with the columns that LocalDataStore reads and writes. Each list but the
 * notifications keeps one row per key (a title, a channel name, a URL, a path): the store inserts with
 * REPLACE or IGNORE, so adding an item that is already there does not add it twice.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "freeiptv.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file when it opens it; raising
     * it calls onUpgrade, which leaves the existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * _title is UNIQUE within each movie table, so a title appears once per table, but the same
     * title can still sit in several tables, for example both favorites and history.
     */
    private static final String MOVIE_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _title TEXT UNIQUE,"
            + " image_url TEXT, info_url TEXT, quality TEXT, rating TEXT, url TEXT, plot_ TEXT, cast_ TEXT,"
            + " server_ TEXT, server_number_ TEXT, _year TEXT, _season TEXT";

    /**
     * Each name here becomes a table with MOVIE_COLUMNS, so adding a name gives a new database one
     * more table with the same columns.
     */
    private static final String[] MOVIE_TABLES = {"favorites", "history", "watchlist", "cartoon_history",
            "anime_history", "cartoon_favorites", "anime_favorites"};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : MOVIE_TABLES) {
            db.execSQL("CREATE TABLE " + table + " (" + MOVIE_COLUMNS + ")");
        }
        db.execSQL("CREATE TABLE fav_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " channel_label_ TEXT UNIQUE, channel_logo_ TEXT, channel_url_ TEXT)");
        // The key is tv_url_, not the show title, so two entries for the same show with different
        // links are two rows.
        db.execSQL("CREATE TABLE tv_schedule_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title_show_tv_ TEXT, tv_plot_ TEXT, tv_channel_name TEXT, tv_ep_number_ TEXT,"
                + " title_episode_tv_ TEXT, tv_image_url_ TEXT, tv_url_ TEXT UNIQUE)");
        db.execSQL("CREATE TABLE wwe_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " title_wwe_ TEXT, wwe_image_url_ TEXT, wwe_url_ TEXT UNIQUE)");
        db.execSQL("CREATE TABLE iptv_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " label_name_ TEXT, history_url_ TEXT UNIQUE, history_type_ TEXT)");
        // Unlike the movie tables, _title is not UNIQUE and there is no _year or _season, so one
        // title can hold many notification rows.
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, _title TEXT,"
                + " image_url TEXT, info_url TEXT, quality TEXT, rating TEXT, url TEXT, plot_ TEXT,"
                + " cast_ TEXT, server_ TEXT, message_ TEXT, date_ TEXT, not_title_ TEXT, is_open_ TEXT)");
        // path_ is the key, so each file path has at most one download row.
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, path_ TEXT UNIQUE,"
                + " file_name_ TEXT, completed_ TEXT, thum_image_ TEXT, reference_ TEXT, file_size_ TEXT,"
                + " date_ TEXT)");
        // The key is simple_name_, not _title, so two subscriptions may share a title but not a
        // simple name.
        db.execSQL("CREATE TABLE subscriptions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " image_url TEXT, simple_name_ TEXT UNIQUE, _title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
