/*
 * Shows a bottom sheet with a season picker and a grid of that season's episodes, and tells the
 * host player which episode to play. The host calls setData with the seasons, the current season
 * and episode, and itself before the sheet is shown, because setupDialog reads them at once.
 * Picking a season refills the shared episodes list from that season. Tapping an episode calls the
 * method that matches the host's type and closes the sheet, and swiping the sheet fully down
 * closes it too.
 */
package com.mitavex.freeiptv.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.PlayerActivity;
import com.mitavex.freeiptv.activities.PlayerActivity;
import com.mitavex.freeiptv.activities.PlayerActivityBundleSeries;
import com.mitavex.freeiptv.activities.PlayerActivity;
import com.mitavex.freeiptv.activities.PlayerActivitySeriesSolarST;
import com.mitavex.freeiptv.activities.PlayerActivityWWE;
import com.mitavex.freeiptv.activities.PlayerActivitySeriesSolarST;
import com.mitavex.freeiptv.models.Episode;
import com.mitavex.freeiptv.models.Season;

import java.util.ArrayList;

public class SeriesEpisodesBottomSheet extends BottomSheetDialogFragment {

    /**
     * Despite its name, it lists the seasons by title.
     */
    Spinner serverSpinner;
    GridView episodeGrid;
    ArrayList<Season> seasons;
    Activity activity;
    int selectedSeason = 0;
    int selectedEpisode = 0;
    /**
     * Owned by the sheet and filled by addAll from a season's list, so clearing it leaves the
     * Season objects' own lists intact.
     */
    ArrayList<Episode> episodes = new ArrayList<>();
    private ArrayAdapter<Episode> episodeAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Brought back with its recreated host, the sheet has no data: it closes unbuilt.
        if (seasons == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * Must run before the sheet is shown. seasons is kept by reference and needs at least one
     * entry, because setupDialog reads the chosen season's episodes.
     */
    public void setData(ArrayList<Season> seasons , int selectedSeason, int selectedEpisode , Activity activity){
        this.activity = activity;

        this.seasons = seasons;
        this.selectedSeason = selectedSeason;
        this.selectedEpisode = selectedEpisode;
    }



    @Override
    public void setupDialog(Dialog dialog, int style) {
        try{
            super.setupDialog(dialog, style);
        }catch (Exception e){
            e.printStackTrace();
        }

        final View contentView = View.inflate(getContext(), R.layout.series_botton_sheet_with_sources_anime, null);

        serverSpinner = (Spinner) contentView.findViewById(R.id.spinner_servers);
        LinearLayout linearLayoutEpisodes = (LinearLayout) contentView.findViewById(R.id.linear_layout_episodes);
        // A tap anywhere on this row opens the season dropdown.
        linearLayoutEpisodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverSpinner.performClick();
            }
        });

        String[] seasonStrings = new String[seasons.size()];
        for (int i = 0; i < seasons.size(); i++) {
            seasonStrings[i] = seasons.get(i).title;
        }

        ArrayAdapter dataAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, seasonStrings);
        serverSpinner.setAdapter(dataAdapter);

        // An out-of-range season falls back to the first one: with 3 seasons, both -1 and 5 become
        // 0.
        if(selectedSeason != -1 && selectedSeason < seasons.size()) {
            serverSpinner.setSelection(selectedSeason);
        }else{
            selectedSeason = 0;
            serverSpinner.setSelection(0);
        }
        // Set after setSelection. The spinner still reports its initial selection once laid out,
        // which clears the list and refills it with the same season, so no episode appears twice.
        // By then episodeAdapter, created below, already exists.
        serverSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Clearing first keeps the previous season's episodes from staying in the grid.
                episodes.clear();
                episodeAdapter.notifyDataSetChanged();

                episodes.addAll(seasons.get(i).episodes);

                episodeAdapter.notifyDataSetChanged();

                // Stored so that a later tap plays from the season now shown.
                selectedSeason = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        episodeGrid = (GridView) contentView.findViewById(R.id.listview);

        // The first type that matches wins. Players get the zero-based grid position and the
        // season index, while PlayerActivityWWE gets a one-based part number instead: position 0
        // becomes part 1. A host of none of these types plays nothing, yet the sheet still closes.
        episodeGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                selectedEpisode = position;
                try{
                    view.setSelected(true);
                    if(activity instanceof PlayerActivityBundleSeries){
                        ((PlayerActivityBundleSeries)activity).playEpisode(
                                position,
                                selectedSeason
                        );
                    }else if(activity instanceof PlayerActivity) {

                        ((PlayerActivity) activity).playEpisode(
                                position,
                                selectedSeason
                        );
                    }else if(activity instanceof PlayerActivitySeriesSolarST){
                        ((PlayerActivitySeriesSolarST)activity).playEpisode(
                                position,
                                selectedSeason
                        );
                    }else if(activity instanceof PlayerActivity){
                        ((PlayerActivity)activity).playEpisode(
                                position,
                                selectedSeason
                        );
                    }else if(activity instanceof PlayerActivitySeriesSolarST){
                        ((PlayerActivitySeriesSolarST)activity).playEpisode(
                                position,
                                selectedSeason
                        );
                    }else if(activity instanceof PlayerActivity){
                        ((PlayerActivity)activity).playEpisode(
                                position,
                                selectedSeason
                        );
                    }else if(activity instanceof PlayerActivityWWE){
                        ((PlayerActivityWWE)activity).playPart(position+1);
                    }

                    // Skipped when playback throws; the sheet then stays open and the error is
                    // only logged.
                    dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });

        // Fills the grid with the chosen season before the adapter is attached.
        episodes.addAll(seasons.get(selectedSeason).episodes);

        // PlayerActivity hosts get the plain row layout; any other host gets the series row
        // layout.
        if(activity instanceof PlayerActivity){
            episodeAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_gridview_row, R.id.rowTextView, episodes);
        }else{
            episodeAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_gridview_row_series, R.id.rowTextView, episodes);
        }


        episodeGrid.setAdapter(episodeAdapter);
        episodeGrid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Marks the current episode and scrolls it into view.
        episodeGrid.setItemChecked(selectedEpisode, true);
        episodeGrid.setSelection(selectedEpisode);
        episodeGrid.requestFocus();


        dialog.setContentView(contentView);
        // The content's parent is the sheet container in the CoordinatorLayout, whose layout
        // params carry the behavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        // The peek height is 350 pixels. The callback turns a hidden sheet into a dismissed
        // fragment.
        if( behavior != null && behavior instanceof BottomSheetBehavior ) {
            ((BottomSheetBehavior) behavior).setPeekHeight(350);
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
        }
    }

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Hiding leaves the fragment in place, so dismiss() is needed to remove it.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };
}
