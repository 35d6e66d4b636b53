package com.mitavex.freeiptv.activities;

/**
 * A title's trailer: the YouTube video of the "id" extra, played in YouTube's embedded player page.
 */
public class YouTubePlayerActivity extends WebViewActivity {

    @Override
    String pageUrl() {
        return "https://www.youtube.com/embed/" + getIntent().getStringExtra("id") + "?autoplay=1";
    }
}
