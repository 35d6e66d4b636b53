/*
 * Lists playback sources as rows with a label and a radio button, tracking selection through the
 * selected flag on each VideoSource. A click clears every flag, marks the tapped source, redraws
 * all rows and then calls the hosting activity with true. A long click calls the same activity
 * method with false and leaves selection alone. sourceType picks which activity class and method
 * receive the call, so it must match the real class of the activity passed in, or the cast throws
 * a ClassCastException.
 */
package com.mitavex.freeiptv.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.MovieDetailActivityBundle;
import com.mitavex.freeiptv.activities.MovieDetailActivityFlenix;
import com.mitavex.freeiptv.activities.MovieDetailActivityIsStream;
import com.mitavex.freeiptv.activities.MovieDetailFMovies;
import com.mitavex.freeiptv.activities.MovieDetailPageSolarST;
import com.mitavex.freeiptv.activities.MovieDetailPageXMovies;
import com.mitavex.freeiptv.activities.SeriesActivityFmovies;
import com.mitavex.freeiptv.activities.SeriesActivityISStream;
import com.mitavex.freeiptv.models.VideoSource;

import java.util.ArrayList;

public class VideoSourceAdapter extends RecyclerView.Adapter<VideoSourceAdapter.VideoSourceViewHolder>
{
    /**
     * The caller's list is held directly; click handling rewrites the selected flag on every
     * element of it.
     */
    ArrayList<VideoSource> sources;
    Activity activity;
    // Identifies which activity hosts the list
    int isStreamType = 12, flenixType = 13, bundleType = 14, fmoviesType = 15, solarType = 16, xMoviesType = 17, seriesFmoviesType = 18, seriesIsStreamType = 19;
    /**
     * Compared against the type fields above; with the default 0, or any value matching none of
     * them, clicks only update selection and long clicks do nothing beyond being consumed.
     */
    int sourceType = 0;

    public VideoSourceAdapter(Activity activity, ArrayList<VideoSource> sources, int sourceType)
    {
        this.sources = sources;
        this.activity = activity;
        this.sourceType = sourceType;
    }

    @Override
    public VideoSourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_source_item_view, parent, false);
        return new VideoSourceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoSourceViewHolder holder, int position)
    {
        holder.source = sources.get(position);

        // Highlighted sources get a separate opaque text color; all others get opaque white.
        if(holder.source.highlighted) {
            holder.labelView.setTextColor(0xFFFFE0B2);
        }else {
            holder.labelView.setTextColor(0xFFFFFFFF);
        }

        // A selected row asks for focus each time it is bound, so after the redraw that a click
        // triggers, the selected row requests focus again.
        if(holder.source.selected)
        {
            holder.view.requestFocus();
        }

        holder.labelView.setText(holder.source.label);
        holder.radioButton.setChecked(holder.source.selected);

        // Toggling the radio button itself writes straight into the bound source's flag, without
        // clearing the others or calling the activity.
        holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                holder.source.selected = checked;
            }
        });

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing every flag first and then setting only this one leaves a single
                // selected source on the click path; notifyDataSetChanged rebinds all rows so
                // their radio buttons show it.
                for (VideoSource videoSource : sources) {
                    videoSource.selected = false;
                }

                holder.source.selected = true;
                notifyDataSetChanged();

                // These are separate ifs rather than else-ifs, but the type values are distinct,
                // so at most one branch runs; each passes true for a click.
                if(sourceType == isStreamType) {
                    ((MovieDetailActivityIsStream) activity).onSourceSelected(holder.source, true);
                }

                if(sourceType == bundleType) {
                    ((MovieDetailActivityBundle) activity).playSource(holder.source, true);
                }

                if(sourceType == flenixType) {
                    ((MovieDetailActivityFlenix) activity).onSourceChosen(holder.source, true);
                }

                if(sourceType == fmoviesType) {
                    ((MovieDetailFMovies) activity).playSource(holder.source, true);
                }

                if(sourceType == solarType) {
                    ((MovieDetailPageSolarST) activity).selectSource(holder.source, true);
                }

                if(sourceType == xMoviesType) {
                    ((MovieDetailPageXMovies) activity).selectSource(holder.source, true);
                }
                if(sourceType == seriesFmoviesType) {
                    ((SeriesActivityFmovies) activity).playSource(holder.source, true);
                }

                if(sourceType == seriesIsStreamType) {
                    ((SeriesActivityISStream) activity).selectSource(holder.source, true);
                }
            }
        });

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view)
            {
                // Same dispatch as a click, but with false and no change to the selected flags.
                if(sourceType == isStreamType) {
                    ((MovieDetailActivityIsStream) activity).onSourceSelected(holder.source, false);
                }

                if(sourceType == bundleType) {
                    ((MovieDetailActivityBundle) activity).playSource(holder.source, false);
                }

                if(sourceType == flenixType) {
                    ((MovieDetailActivityFlenix) activity).onSourceChosen(holder.source, false);
                }

                if(sourceType == fmoviesType) {
                    ((MovieDetailFMovies) activity).playSource(holder.source, false);
                }

                if(sourceType == solarType) {
                    ((MovieDetailPageSolarST) activity).selectSource(holder.source, false);
                }

                if(sourceType == xMoviesType) {
                    ((MovieDetailPageXMovies) activity).selectSource(holder.source, false);
                }

                if(sourceType == seriesFmoviesType) {
                    ((SeriesActivityFmovies) activity).playSource(holder.source, false);
                }

                if(sourceType == seriesIsStreamType) {
                    ((SeriesActivityISStream) activity).selectSource(holder.source, false);
                }

                // Returning true consumes the long press so the click listener does not also run.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return sources.size();
    }

    public class VideoSourceViewHolder extends RecyclerView.ViewHolder
    {
        VideoSource source;
        public final View view;
        public final TextView labelView;
        public final RadioButton radioButton;

        public VideoSourceViewHolder(View itemView)
        {
            super(itemView);
            view = itemView;

            labelView = itemView.findViewById(R.id.label_text_view);
            radioButton = itemView.findViewById(R.id.radio_button);
        }
    }
}
