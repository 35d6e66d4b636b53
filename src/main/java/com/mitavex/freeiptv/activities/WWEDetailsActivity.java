/*
 * Shows one show's poster and title, loads its page from the "url" extra in an XWalkView, and
 * scrapes that page for a list of parts and a player id. When a document is ready, two scripts run
 * in the page. One returns the episode-list markup, which becomes "PART n" rows in the grid. The
 * other returns every script tag, which is searched for the first argument of load_player(. Both
 * results land in the shared fields episodes and playerId, which the click handler and
 * onLoadFinished read to start PlayerActivityWWE.
 */
package com.mitavex.freeiptv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class WWEDetailsActivity extends AppCompatActivity {

    XWalkView webView;
    ImageView posterImage;
    TextView titleText;
    GridView episodeGrid;
    /**
     * Backs episodeAdapter directly, so rows added here appear after notifyDataSetChanged. It is
     * cleared by loadPage and filled once per page by the episode-list script.
     */
    ArrayList<String> episodes = new ArrayList<String>();
    ProgressBar loader;
    ArrayAdapter<String> episodeAdapter;
    /**
     * Empty until the page scripts yield an id. Its length is the found or not-found test in every
     * handler below.
     */
    String playerId = "";
    /**
     * Set at the end of the first onLoadFinished, so that block runs once even when later loads in
     * the same view finish.
     */
    boolean loadFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wwedetails);

        webView = (XWalkView) findViewById(R.id.webview);
        titleText = (TextView) findViewById(R.id.series_title_text);
        loader = (ProgressBar)findViewById(R.id.loader);
        posterImage = (ImageView)findViewById(R.id.poster_back);
        String imgUrl = getIntent().getStringExtra("poster");

        // OutOfMemoryError is an Error, not an Exception, so it needs the inner catch. The outer
        // catch logs anything else Picasso throws, and the screen carries on without a poster.
        try {
            try {
                Picasso.with(this.getBaseContext()).load(imgUrl).fit().centerCrop().into(posterImage);
            }catch (OutOfMemoryError ex){ex.printStackTrace();}
        }catch (Exception ex){ex.printStackTrace();}


        episodeGrid = (GridView)findViewById(R.id.listview);

        // Each row shows one string from episodes in rowTextView of simple_row_wwe.
        episodeAdapter = new ArrayAdapter<String>(this, R.layout.simple_row_wwe, R.id.rowTextView, episodes);

        episodeGrid.setAdapter(episodeAdapter);

        episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent directLink = new Intent(WWEDetailsActivity.this, PlayerActivityWWE.class);
                directLink.putExtra("id", playerId);
                // Parts are numbered from 1, so the row at position 0 is part 1. size passes the
                // total number of rows.
                directLink.putExtra("part", (position+1));
                directLink.putExtra("size", episodes.size());
                // Appends the position and then a literal 1 to the page URL. For url U, position 0
                // gives U01 and position 2 gives U21.
                directLink.putExtra("movie_url", getIntent().getStringExtra("url") + "" + (position)+"1");
                startActivity(directLink);
            }
        });

        titleText.setText(getIntent().getStringExtra("title"));

        // Scraping starts here; everything after it is driven by the resource client callbacks.
        loadPage(getIntent().getStringExtra("url"));
    }


    void loadPage(String url){
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setResourceClient(new WebResourceClient(webView));
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The episode handler ignores results while the list is non-empty, so clearing it first
        // lets this page fill it.
        episodes.clear();
        webView.loadUrl(url);
    }


    /**
     * Receives the view's load events and does the scraping, writing the activity's fields rather
     * than returning anything.
     */
    class WebResourceClient extends XWalkResourceClient {


        boolean ready = false;
        public WebResourceClient(XWalkView view) {
            super(view);
        }


        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
        }


        /**
         * Runs for each document the view finishes parsing. Both scripts are sent again until
         * episodes and playerId are both filled.
         */
        @Override
        public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
            super.onDocumentLoadedInFrame(view, frameId);

            // Nothing to do once both results are in.
            if(episodes.size() > 0 && playerId.length() > 0){}
            else {
                // Fetches the markup of the element with id list-eps. If the page has no such
                // element, the result fails the checks in handleEpisodeList and is ignored.
                webView.evaluateJavascript("document.getElementById('list-eps').outerHTML", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        handleEpisodeList((String) value);
                    }

                    public void handleEpisodeList(String html) {
                        // Results under 100 characters count as no list. A list that is already
                        // filled is kept, so repeated callbacks do not add rows twice.
                        if (html == null || html.length() < 100 || episodes.size() > 0 ) {
                        } else {

                            String translation;
                            try {
                                // The script result comes back as escaped text. unescapeJava turns
                                // the escapes back into markup Jsoup can parse, and a failure
                                // drops this result.
                                translation = StringEscapeUtils.unescapeJava(html);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            // one part per link in the episode list
                            for (Element link : Jsoup.parse(translation).select("A")) {

                                // Only the count of links is used, so three links give PART 1,
                                // PART 2 and PART 3. The link targets are not read.
                                String item = "PART " + (episodes.size() + 1);

                                episodes.add(item);
                            }

                            // When no links were found, the loader stays up and the grid stays as
                            // it was, so onLoadFinished decides what happens next.
                            if (episodes.size() > 0) {
                                loader.setVisibility(View.GONE);
                                episodeGrid.setVisibility(View.VISIBLE);
                                episodeAdapter.notifyDataSetChanged();
                                episodeGrid.requestFocus();
                            }

                        }
                    }
                });

                // Returns the outerHTML of every SCRIPT tag joined into one string, which
                // handlePlayerScripts searches for the player call.
                webView.evaluateJavascript("" +
                        "(function()\n" +
                        "{\n" +
                        "    var val = \'\';\n" +
                        "  var x = document.getElementsByTagName('SCRIPT');\n" +
                        "  for(var i=0; i<x.length; i++)\n" +
                        "    {\n" +
                        "      val = val + x[i].outerHTML;\n" +
                        "    }\n" +
                        "    return val;\n" +
                        "\n" +
                        "})()", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object value) {
                        handlePlayerScripts((String) value);
                    }

                    public void handlePlayerScripts(String html) {
                        // Skips short results and keeps the first id found, so later frames cannot
                        // replace it.
                        if (html == null || html.length() < 100 || playerId.length() > 0) {
                        } else {

                            String translation;
                            try {
                                translation = StringEscapeUtils.unescapeJava(html);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            Elements ol = Jsoup.parse(translation).select("script");

                            if (ol.size() >= 1) {
                                for (Element post : ol) {

                                    // the player id is the first argument of load_player(...)
                                    if (post.html().contains("load_player(")) {
                                        try {
                                            // Takes the text after the first load_player( up to
                                            // the next comma. For load_player('abc123', 2) this
                                            // gives 'abc123' with its quotes.
                                            String player = post.html().split("load_player\\(")[1].trim().split(",")[0];

                                            // Only candidates of 3 to 19 characters are accepted;
                                            // others fall through to the next script tag.
                                            if (player.length() > 2 && player.length() < 20) {
                                                // Strips parentheses and single quotes, so 'abc123'
                                                // becomes abc123. The return stops the search at the
                                                // first accepted id.
                                                String id = player.replace("(", "").replace("'", "").trim();

                                                playerId = id;
                                                return;
                                            }
                                        } catch (Exception e) {
                                            // If nothing follows load_player(, the lookup of index
                                            // 1 throws. The error is logged and the loop moves on
                                            // to the next tag.
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Called when a load finishes; the work below runs only for the first one.
         */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);

            if(loadFinished){}
            else{

                // Loads the address held in App.androidPlayerAdId into this same view, replacing
                // the show page. The scraped fields are kept.
                if(webView != null) webView.loadUrl(App.androidPlayerAdId);

                // A page with a player id but no part links is treated as one video. The player
                // opens at part 1 of 1, with the url plus 1 as movie_url, and this screen closes.
                if(episodes.size() == 0 && playerId.length() > 0){
                    Intent directLink = new Intent(WWEDetailsActivity.this, PlayerActivityWWE.class);
                    directLink.putExtra("id", playerId);
                    directLink.putExtra("part", 1);
                    directLink.putExtra("size", 1);
                    directLink.putExtra("movie_url", getIntent().getStringExtra("url") + "" + "1");
                    startActivity(directLink);
                    finish();
                }

                episodeAdapter.notifyDataSetChanged();


                // No player id by now means the show cannot be played, so the loader is hidden and
                // a long toast says so. Any parts already in the grid stay shown.
                if(playerId.length() < 1){
                    loader.setVisibility(View.GONE);
                    Toast.makeText(getBaseContext(), getString(R.string.show_not_avail_label), Toast.LENGTH_LONG).show();
                }


                loadFinished = true;
            }
        }
    }


}
