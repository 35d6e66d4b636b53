/*
 * Builds a three-tab news screen and shows a picked item in a dialog. onCreate fills a tab pager
 * with one NewsFragment per news type. openNewsItem builds the dialog from the item's fields. The
 * up arrow in the action bar closes the screen.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.TabPagerAdapter;
import com.mitavex.freeiptv.dialogs.NewsFragment;
import com.mitavex.freeiptv.models.NewsItem;

/**
 * The news: movie news, series news and trailers, each a tab of NewsFragment. A tapped item shows
 * its full text, and its article when it has one.
 */
public class NewsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.news_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        int[] titles = {R.string.movie_news_label, R.string.series_news_label, R.string.trailers_label};
        // Types run from 1 to 3, and each takes its tab title from titles[type - 1], so type 2
        // gets the series news label. The order of titles must match the type numbers.
        for (int type = 1; type <= 3; type++) {
            NewsFragment news = new NewsFragment();
            news.setNewsType(type);
            adapter.addFragment(news, getString(titles[type - 1]));
        }
        ViewPager viewPager = findViewById(R.id.htab_viewpager);
        // A limit of 2 on either side keeps all three tabs alive, so switching tabs never rebuilds
        // a NewsFragment.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.htab_tabs)).setupWithViewPager(viewPager);
    }

    public void openNewsItem(View image, final NewsItem item) {
        // The message falls back to the short text when fullText is null or empty. OK only
        // dismisses, because its listener is null.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(item.title)
                .setMessage(item.fullText == null || item.fullText.isEmpty() ? item.text : item.fullText)
                .setNegativeButton(R.string.ok_label, null);
        // The read-more button is added only for a non-empty url. Tapping it hands the address to
        // whatever app handles ACTION_VIEW.
        if (item.url != null && !item.url.isEmpty()) {
            dialog.setPositiveButton(R.string.read_more_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
                }
            });
        }
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; every item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
