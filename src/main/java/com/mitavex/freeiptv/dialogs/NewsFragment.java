/*
 * Shows a scrolling list of news of one kind: movie news, series news or trailers, picked with
 * setNewsType before the view is built. onCreateView builds the list, using a grid in landscape
 * and a single column in portrait, and loads page 0. The scroll listener bumps page and loads the
 * next page as the end nears. Each response turns its JSON array into NewsItem objects, strips
 * their HTML, appends them to the shared list and refreshes the adapter, while the progress bar
 * shows for as long as a request runs.
 */
package com.mitavex.freeiptv.dialogs;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.NewsAdapter;
import com.mitavex.freeiptv.helpers.AdItem;
import com.mitavex.freeiptv.helpers.EndlessScrollListener;
import com.mitavex.freeiptv.models.NewsItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {


    RecyclerView recyclerView;
    ArrayList<NewsItem> news;
    NewsAdapter newsAdapter;
    ProgressBar progressBar;
    /**
     * Set only when App.fastPlayerLaunch is false; otherwise it stays null.
     */
    private com.bribetra.sdk.nativead.recycler.b_2<AdItem> adAdapter;
    /**
     * Last page requested. The first load asks for page 0, and each onLoadMore adds one.
     */
    int page = 0;

    /**
     * 1 gives movie news, 2 series news and 3 trailers. Any other value uses the movie news URL.
     */
    int newsType = 1;

    public void setNewsType(int type) {
        this.newsType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news_movies, container, false);

        progressBar = v.findViewById(R.id.loader);

        news = new ArrayList<>();
        // newsAdapter holds this list, so items appended in loadNews show up after
        // notifyDataSetChanged.
        newsAdapter = new NewsAdapter(getActivity(), news);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        recyclerView.requestFocus();

        App.getInstance();
        // When fastPlayerLaunch is false, the list gets an adapter built around newsAdapter, using
        // R.layout.nativead and the view ids listed below. Otherwise newsAdapter is set directly.
        if (!App.fastPlayerLaunch) {
            com.bribetra.sdk.nativead.a_2 nativeConfiguration = new com.bribetra.sdk.nativead.a_2.a_3(R.layout.nativead)
                    .a(R.id.title)
                    .b(R.id.callToAction)
                    .c(R.id.description)
                    .d(R.id.rating)
                    .e(R.id.icon)
                    .f(R.id.cover)
                    .a();

            adAdapter = new com.bribetra.sdk.nativead.recycler.b_2<AdItem>(getActivity(), newsAdapter, nativeConfiguration);
            recyclerView.setAdapter(adAdapter);
        } else {
            recyclerView.setAdapter(newsAdapter);
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        // One column per 300 dp, rounded, used only in landscape: 960 dp gives 3.2, so 3 columns.
        int numberItemsPerRow = Math.round(dpWidth/300);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberItemsPerRow);
            recyclerView.setLayoutManager(layoutManager);

            // The page number the listener passes in is ignored; the fragment's own counter
            // decides which page is asked for next.
            recyclerView.addOnScrollListener(
                    new EndlessScrollListener((GridLayoutManager)recyclerView.getLayoutManager()) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount) {
                            NewsFragment.this.page++;
                            loadNews(NewsFragment.this.page);
                        }
                    });
        }else{
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.addOnScrollListener(
                    new EndlessScrollListener((LinearLayoutManager)recyclerView.getLayoutManager()) {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount) {
                            NewsFragment.this.page++;
                            loadNews(NewsFragment.this.page);
                        }
                    });
        }


        loadNews(page);

        return v;
    }


    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);

        // isVisible() stays false until the view exists, so a hint that arrives earlier leaves the
        // unset recyclerView alone.
        if (this.isVisible()) {
            // we check that the fragment is becoming visible
            if (isFragmentVisible_) {
                recyclerView.requestFocus();
            } else {
                recyclerView.clearFocus();
            }
        }
    }

    void loadNews(int page) {
        // Shown for each request and hidden in both the response listener and the error listener.
        progressBar.setVisibility(View.VISIBLE);
        String url = App.apiBaseUrl2 + "/api_v2/code/main/get_movie_news.php?page=" + page;
        if (newsType == 2) {
            url = App.apiBaseUrl2 + "/api_v2/code/main/get_serie_news.php?page=" + page;
        } else if (newsType == 3) {
            url = App.apiBaseUrl2 + "/api_v2/code/main/get_trailers.php?page=" + page;
        }

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // An item whose JSON lacks a field read below is skipped, and the rest of
                        // the page is still added.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                NewsItem item = new NewsItem();
                                item.type = newsType;
                                item.title = obj.getString("title");
                                item.text = obj.getString("text");
                                // Movie and series news carry full_text and url. Trailers read
                                // neither field and get empty strings.
                                if (newsType != 3) {
                                    // Pairs of line-break tags are removed from the full text. The
                                    // HTML in title and text is then turned into plain strings.
                                    item.fullText = obj.getString("full_text").replace("<br><br>", "");
                                    try {
                                        // From Android N onward fromHtml takes a flags argument; 0
                                        // keeps the legacy parsing that the one-argument form
                                        // below uses.
                                        if (android.os.Build.VERSION.SDK_INT >=
                                                Build.VERSION_CODES.N) {
                                            item.title = String.valueOf(Html.fromHtml(item.title, 0));
                                            item.text = String.valueOf(Html.fromHtml(item.text, 0));
                                        } else {
                                            item.title = String.valueOf(Html.fromHtml(item.title));
                                            item.text = String.valueOf(Html.fromHtml(item.text));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    item.url = obj.getString("url");
                                } else {
                                    item.fullText = "";
                                    item.url = "";
                                    try {
                                        if (android.os.Build.VERSION.SDK_INT >=
                                                Build.VERSION_CODES.N) {
                                            item.title = String.valueOf(Html.fromHtml(item.title, 0));
                                            item.text = String.valueOf(Html.fromHtml(item.text, 0));
                                        } else {
                                            item.title = String.valueOf(Html.fromHtml(item.title));
                                            item.text = String.valueOf(Html.fromHtml(item.text));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // img_url is read last, so an item without it is dropped even
                                // after its text has been parsed.
                                item.imageUrl = obj.getString("img_url");


                                news.add(item);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Runs even for an empty page, so the adapter redraws after every
                        // successful response.
                        newsAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the bar is hidden. page keeps its value, so the next load asks for the page
                // after it.
                progressBar.setVisibility(View.GONE);
            }
        });

        // Timeout is App.timeoutMs, with one retry and a backoff multiplier of 1, so the wait does
        // not grow on the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                App.timeoutMs,
                1,
                1));

        // Adding request to volley request queue
        App.getInstance().addToRequestQueue(request, "MOVIES_NEWS");
    }
}
