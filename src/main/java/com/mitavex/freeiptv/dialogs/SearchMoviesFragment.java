/*
 * Shows a grid of movies that the host SearchResultsActivity supplies through addMovies, with taps
 * handled by that activity. Movies may be added before or after the view is built. onCreateView
 * builds the grid on that same list and refreshes it once.
 */
package com.mitavex.freeiptv.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.activities.SearchResultsActivity;
import com.mitavex.freeiptv.adapters.MoviesAdapter;
import com.mitavex.freeiptv.helpers.SpacingItemDecoration;
import com.mitavex.freeiptv.models.Movie;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;

public class SearchMoviesFragment extends Fragment {

    SuperRecyclerView recyclerView;
    /**
     * Created with the fragment so that addMovies works before onCreateView; the adapter is later
     * built on this same list.
     */
    ArrayList<Movie> movies = new ArrayList<>();
    MoviesAdapter movieAdapter;
    GridLayoutManager layoutManager;

    /**
     * Only appends. Movies added after the view exists appear at the adapter's next refresh.
     */
    public void addMovies(ArrayList<Movie> movies) {
        this.movies.addAll(movies);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        View rootView = inflater.inflate(R.layout.layout_movies_fragment, container, false);

        // The host must be a SearchResultsActivity, because it is cast here to serve as the click
        // listener.
        movieAdapter = new MoviesAdapter(getActivity().getBaseContext(),
                movies, getActivity(), 100, (SearchResultsActivity)getActivity());

        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.requestFocus();

        recyclerView.setAdapter(movieAdapter);


        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        // Same column rule as the discover grid: one column per 120 dp, or per 180 dp with big
        // covers. For example, 720 dp gives 6 or 4 columns.
        int numberItemsPerRow = Math.round(dpWidth / 120);


        if (App.getInstance().prefs.getBoolean("prefs_show_big_cobers", false)) {
            numberItemsPerRow = Math.round(dpWidth / 180);
        }

        layoutManager = new GridLayoutManager(getActivity(), numberItemsPerRow);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new SpacingItemDecoration(8));

        recyclerView.setAdapter(movieAdapter);

        // This refresh shows any movies that addMovies added before the view was built.
        movieAdapter.notifyDataSetChanged();
        recyclerView.invalidate();

        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);

        // isVisible() stays false until the view exists, so an early hint never reaches the unset
        // recyclerView.
        if (this.isVisible()) {
            // we check that the fragment is becoming visible
            if (isFragmentVisible_) {
                recyclerView.requestFocus();
            } else {
                recyclerView.clearFocus();
            }
        }
    }

}
