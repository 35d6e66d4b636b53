/*
 * Shows a bottom sheet with one grid of every episode and plays the tapped one in the host player.
 * The host calls setData with the episode list, the playing index and itself before the sheet is
 * shown, because setupDialog reads that list at once to fill the playing label and the grid. A tap
 * stores the index, asks the host to play that position and closes the sheet. Swiping the sheet
 * fully down also closes it, through the shared callback.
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
import android.widget.ListView;
import android.widget.TextView;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.PlayerActivity;
import com.mitavex.freeiptv.models.Episode;

import java.util.ArrayList;

/**
 * Flat episode grid with no seasons, for PlayerActivity hosts.
 */
public class AnimeEpisodeBottomSheet extends BottomSheetDialogFragment {

    /**
     * Host handed over in setData; the click listener casts it to reach playEpisode.
     */
    Activity activity;
    GridView episodeGrid;
    TextView playingLabel;

    ArrayList<Episode> episodes;
    private ArrayAdapter<Episode> adapter;

    /**
     * Index into episodes of the episode now playing. It sets the label text, the checked cell and
     * the scroll position, and each tap overwrites it.
     */
    int selectedIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Brought back with its recreated host, the sheet has no data: it closes unbuilt.
        if (episodes == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * Must run before the sheet is shown, since setupDialog calls episodes.get(index). A null list
     * or an index outside 0..size-1 makes that call throw. The list is kept by reference, not
     * copied.
     */
    public void setData(ArrayList<Episode> episodes,int index,   Activity activity){

        this.activity = activity;
        this.episodes = episodes;
        selectedIndex = index;

    }



    @Override
    public void setupDialog(Dialog dialog, int style) {
        try{
            // A failure in the base setup is only logged, so the custom content below is still
            // built.
            super.setupDialog(dialog, style);
        }catch (Exception e){
            e.printStackTrace();
        }

        final View contentView = View.inflate(getContext(), R.layout.anime_player_bottom_sheet, null);


        episodeGrid = (GridView) contentView.findViewById(R.id.listview);
        playingLabel = (TextView) contentView.findViewById(R.id.playing_episode_label);
        playingLabel.setText(episodes.get(selectedIndex).title);


        // The host is cast to PlayerActivity. Any other host fails the cast, the failure
        // is only logged, and the sheet stays open because dismiss() is skipped.
        episodeGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try{
                    selectedIndex = position;
                    view.setSelected(true);
                    ((PlayerActivity)activity).playEpisode(position);
                    dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });


        // Each cell shows its Episode's toString() in R.id.rowTextView. The adapter wraps the same
        // list that was passed to setData.
        adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_gridview_row, R.id.rowTextView, episodes);

        episodeGrid.setAdapter(adapter);
        // Single choice mode lets setItemChecked mark the playing episode, and setSelection
        // scrolls that cell into view.
        episodeGrid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        episodeGrid.setItemChecked(selectedIndex, true);
        episodeGrid.setSelection(selectedIndex);
        episodeGrid.requestFocus();


        dialog.setContentView(contentView);
        // After setContentView the content sits inside the sheet's container in a
        // CoordinatorLayout, so that container's layout params carry the sheet behavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        // The peek height is 500 pixels. The callback is attached so that hiding the sheet also
        // dismisses the fragment.
        if( behavior != null && behavior instanceof BottomSheetBehavior ) {
            ((BottomSheetBehavior) behavior).setPeekHeight(500);
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
        }
    }

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Dragging the sheet out of view only hides it; dismiss() removes the dialog fragment
            // as well.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };
}
