/*
 * Tests the TV schedule screen against the catalogue and streaming-site servers that
 * TitlePages.standIns sets up. It covers picking a date with the library's picker, or on a
 * television with the platform DatePickerDialog through DatePickerFragment, and opening a row's
 * series page. It also covers the viewing history and its clearing, and the favourites filter. The
 * helpers wait on the action bar's title: a load has finished once the title shows the expected
 * date, such as "Monday, 15/1/2024".
 */
package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.dialogs.DatePickerFragment;
import com.mitavex.freeiptv.models.Movie;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A date's TV schedule, its favourites filter and picker on a television; the history. */
@RunWith(RobolectricTestRunner.class)
public class TVScheduleTest {

    /**
     * Season-1 page of "The Salt Road", which a tap on its schedule row is expected to open.
     */
    private static final String SALT_ROAD_S1 = "https://flixanity.example/show/the-salt-road/season/1";

    /**
     * Runs before each test, so every test starts with the servers freshly installed.
     */
    @Before
    public void standIns() throws Exception {
        TitlePages.standIns();
    }

    /** The schedule screen once its first load (today) is in. */
    private static TVScheduleActivity schedule() throws Exception {
        TVScheduleActivity screen = Robolectric.buildActivity(TVScheduleActivity.class).setup().get();
        // A date title such as "Monday, 15/1/2024" contains "/", so this waits until the first
        // day's title is set before a test changes the date.
        AdTestSupport.waitFor(() -> screen.getSupportActionBar().getTitle().toString().contains("/"));
        return screen;
    }

    /** Waits for the day's listings: their rows' titles. */
    private static RecyclerView day(TVScheduleActivity screen, String title) throws Exception {
        // Requires an exact match, so the previous day's title cannot end the wait early.
        AdTestSupport.waitFor(() -> title.equals(screen.getSupportActionBar().getTitle().toString()));
        return screen.findViewById(R.id.recyclerview);
    }

    /** Taps the calendar: the picker that it shows. */
    private static void calendar(TVScheduleActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_calendar);
        // Idling lets the picker fragment be committed before tests look it up by tag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Binds a fresh holder of view type 0 for the position and joins its title and channel_label
     * texts with " | ".
     */
    private static String rowTitle(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(R.id.title)).getText() + " | "
                + ((TextView) row.itemView.findViewById(R.id.channel_label)).getText();
    }

    @Test
    public void aDatesScheduleIsListedAndARowOpensTheSeries() throws Exception {
        TVScheduleActivity screen = schedule();
        calendar(screen);
        DatePickerDialog picker = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Months are zero-based here, so (2024, 0, 15) is 15 January 2024, which the title check
        // below confirms.
        picker.onDayOfMonthSelected(2024, 0, 15);
        // Pressing OK confirms the selected day and triggers that day's load.
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        RecyclerView list = day(screen, "Monday, 15/1/2024");
        // a show the series site doesn't have comes without a season link, and is left out
        assertEquals(2, list.getAdapter().getItemCount());
        // The channel label carries the start and end times after the channel name.
        assertEquals("Copper Valley | Riverside  Start: 7:00 PM  End: 7:30 PM", rowTitle(list, 0));
        // The fourth argument false makes this a normal tap rather than a long press.
        Intent open = TitlePages.tapRow(screen, list, 1, false);
        assertEquals("1", open.getStringExtra("season_index"));
        assertEquals(SALT_ROAD_S1, ((Movie) open.getSerializableExtra("movie")).getUrl());
        SeriesActivityISStream series = TitlePages.start(SeriesActivityISStream.class, open);
        assertEquals(3, TitlePages.episodes(series).getCount());
        assertEquals("The Salt Road - Season 1", series.getSupportActionBar().getTitle().toString());
        // Opening the row also records a schedule entry whose episode title is "Glass Dunes".
        assertEquals("Glass Dunes", App.getInstance().database.getSchedules().get(0).episodeTitle);
    }

    @Test
    public void theHistoryIsListedOpensTheSeriesAndIsCleared() throws Exception {
        TVScheduleActivity screen = schedule();
        calendar(screen);
        ((DatePickerDialog) screen.getFragmentManager().findFragmentByTag("Datepickerdialog")).getOnDateSetListener().onDateSet(null, 2024, 0, 15);
        // Tapping row 0, Copper Valley, is what puts the single entry into the history.
        TitlePages.tapRow(screen, day(screen, "Monday, 15/1/2024"), 0, false);
        shadowOf(screen).clickMenuItem(R.id.action_history_tvschedule);
        TVScheduleHistoryActivity history = TitlePages.start(TVScheduleHistoryActivity.class, shadowOf(screen).getNextStartedActivity());
        RecyclerView list = history.findViewById(R.id.recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        Intent open = TitlePages.tapRow(history, list, 0, false);
        assertEquals("https://flixanity.example/show/copper-valley/season/1", ((Movie) open.getSerializableExtra("movie")).getUrl());
        assertEquals(2, TitlePages.episodes(TitlePages.start(SeriesActivityISStream.class, open)).getCount());
        // The history screen's clear action uses the action_wwe_clear menu id and asks for
        // confirmation before clearing.
        shadowOf(history).clickMenuItem(R.id.action_wwe_clear);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing empties both the list shown and the schedules table.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(App.getInstance().database.getSchedules().isEmpty());
    }

    @Test
    public void theFavouritesFilterKeepsTheFavouriteShowsAndTogglesBack() throws Exception {
        Movie favourite = new Movie();
        favourite.setTitle("The Salt Road");
        // Only the title is set on the favourite, and the filter then keeps only The Salt Road's
        // row.
        App.getInstance().database.addFavorite(favourite);
        TVScheduleActivity screen = schedule();
        // setDate loads the day directly, without a picker.
        screen.setDate(2024, 0, 15);
        RecyclerView list = day(screen, "Monday, 15/1/2024");
        // The first press filters the list to the favourite; the second press, below, restores
        // both rows.
        shadowOf(screen).clickMenuItem(R.id.action_favorites_tvschedule);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(rowTitle(list, 0).startsWith("The Salt Road | North One"));
        shadowOf(screen).clickMenuItem(R.id.action_favorites_tvschedule);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void onATelevisionThePlatformPickerSetsTheDate() throws Exception {
        // Television mode is set before the screen is built, so the calendar shows
        // DatePickerFragment (tag "datePicker") instead of the library picker.
        shadowOf((UiModeManager) App.getInstance().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        TVScheduleActivity screen = schedule();
        calendar(screen);
        DatePickerFragment picker = (DatePickerFragment) screen.getSupportFragmentManager().findFragmentByTag("datePicker");
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) picker.getDialog();
        // The month here is also zero-based: (2024, 0, 20) is Saturday, 20 January 2024.
        dialog.updateDate(2024, 0, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = day(screen, "Saturday, 20/1/2024");
        // On that day the schedule lists one show, The Salt Road on Dune TV.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(rowTitle(list, 0).startsWith("The Salt Road | Dune TV"));
    }
}
