/*
 * Fetches per-server request counts with one Volley GET and draws each entry's success rate as a
 * bar on a 0 to 100 scale. Parsing and drawing both happen in the response listener. An error, or
 * a response under 10 characters, leaves the chart empty.
 */
package com.mitavex.freeiptv.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;

import im.dacer.androidcharts.BarView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStatusChartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_status_chart);
        String url  = App.apiBaseUrl2 + "/api_v2/code/v2/get_servers_stats.php";
        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.length() < 10) {
                    return;
                }
                BarView barView = null;
                ArrayList<Integer> dataList = new ArrayList<Integer>();
                try {
                     barView = (BarView) findViewById(R.id.bar_view);
                    ArrayList<String> strings = new ArrayList<String>();
                    // There are always ten labels, S1 to S10, whatever the number of entries
                    // returned.
                    for (int i = 1; i < 11; i++) {
                        strings.add("S" + i);
                    }
                    // A JSON error keeps the entries parsed before it, and those are still drawn.
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            int totalRequests =  jsonObject.getInt("total_request");
                            int successRequests = jsonObject.getInt("success");
                            // The success share is truncated to an int: 37 successes out of 50
                            // requests gives 74.
                            double percentage = ((double) successRequests / (double)totalRequests) * 100;
                            dataList.add((int)percentage);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    barView.setBottomTextList(strings);
                    barView.a(dataList, 100);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Allows one retry, with App.timeoutMs as the timeout. A backoff multiplier of 1.0 gives
        // the retry the same timeout.
        strReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(App.timeoutMs,
                1,
                1.0f));
        App.getInstance().addToRequestQueue(strReq, "MOVIES_App_UpdateFFHQ_FLIXANITYADDSUCCESS");
        }
}
