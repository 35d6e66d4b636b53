package com.mitavex.freeiptv.listeners;

import com.mitavex.freeiptv.models.Movie;

/**
 * Told when the user picks a title in a list of titles.
 */
public interface MovieClickListener {

    void onMovieClick(Movie movie);
}
