/*
 * Links a Real-Debrid account through the device-code sign-in flow and stores the resulting
 * tokens. onCreate calls fetchApiCredentials, whose response sets the client id and secret on App
 * and then calls requestDeviceCode. That response shows the user code and verification address and
 * starts a countdown. Each countdown cycle lasts the poll interval, after which requestAccessToken
 * posts the device code to the token endpoint and the timer restarts until the code expires. A
 * successful token response saves the tokens, marks the user signed in, starts App's refresh timer
 * and closes the screen. The fields carry state between these callbacks, so the order of calls
 * matters.
 */
package com.mitavex.freeiptv.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealDebridActivationActivity extends AppCompatActivity {

    LinearLayout mainContent;
    TextView counterView;
    TextView activationCodeView, verificationUrlView;
    /**
     * Replaced by the verification_url from the device code response before it is ever shown.
     */
    String verificationUrl = "https://real-debrid.com/device";
    /**
     * Set from the device code response and sent as the code parameter of every token poll.
     */
    String deviceCode;
    String userCode;
    CountDownTimer countDownTimer;
    /**
     * Seconds between token polls, taken from the device code response; it is also the length of
     * one countdown cycle.
     */
    int pollIntervalSeconds;
    /**
     * Time left before the device code expires, in milliseconds; the countdown lowers it by 1000
     * on each tick and on each finish, and a negative value ends the flow.
     */
    int expiresInMillis;

    MKLoader loader;

    /**
     * Set once tokens are saved; it stops new token requests and makes late responses to polls
     * already queued do nothing.
     */
    boolean accountLinked = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.real_debrid_activation_activity);

        mainContent = (LinearLayout) findViewById(R.id.main_content);
        counterView = (TextView) findViewById(R.id.counter_view);
        loader = (MKLoader) findViewById(R.id.loader);
        verificationUrlView = (TextView) findViewById(R.id.verif_url_textview);
        activationCodeView = (TextView) findViewById(R.id.activation_code_text);

        // Credentials must arrive first, because the device code and token requests read
        // App.rdClientId and App.rdClientSecret.
        fetchApiCredentials();

    }

    /**
     * Asks for a device code with App.rdClientId, so it is called only from the credentials
     * response, after that id is set.
     */
    void requestDeviceCode()
    {
        String url = "https://api.real-debrid.com/oauth/v2/device/code?client_id=" + App.rdClientId;
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // A screen already left starts no countdown.
                if (isFinishing()) {
                    return;
                }
                try {
                    
                    String deviceCode = response.getString("device_code");
                    String userCode = response.getString("user_code");
                    int expiresIn = response.getInt("expires_in");
                    int interval = response.getInt("interval");
                    String verificationUrl = response.getString("verification_url");

                    RealDebridActivationActivity.this.verificationUrl = verificationUrl;
                    RealDebridActivationActivity.this.deviceCode = deviceCode;
                    RealDebridActivationActivity.this.userCode = userCode;
                    RealDebridActivationActivity.this.pollIntervalSeconds = interval;
                    // expires_in is in seconds: 600 becomes 600000 ms, which the countdown shows
                    // back as 600, 599 and so on.
                    RealDebridActivationActivity.this.expiresInMillis = expiresIn * 1000;

                    activationCodeView.setText("" + userCode);
                    verificationUrlView.setText(verificationUrl);

                    loader.setVisibility(View.GONE);
                    mainContent.setVisibility(View.VISIBLE);

                    // Polling starts only after the fields it reads have been set above.
                    startCountdown();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                catch (Exception e){

                }
            }
        }, errorListener);


        App.getInstance().getRequestQueue().add(req);
    }

    void fetchApiCredentials()
    {
        // The address joins App's lastLanguage value with a string resource.
        String url = App.getInstance().lastLanguage + getString(R.string.rd_dat);
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    String clientId = response.getString("rd_c");
                    String clientSecret = response.getString("rd_s");

                    App.rdClientId = clientId;
                    App.rdClientSecret = clientSecret;

                    // Both values go to preferences as well as to the App statics.
                    App.getInstance().prefs.edit().putString("rd_c", clientId).apply();
                    App.getInstance().prefs.edit().putString("rd_s", clientSecret).apply();

                    // Chained here so the device code request runs only once the client id is in
                    // place.
                    requestDeviceCode();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                catch (Exception e){

                }
            }
        }, errorListener);


        App.getInstance().getRequestQueue().add(req);
    }

    void requestAccessToken()
    {
       if(!accountLinked)
       {

           StringRequest jr = new StringRequest(Request.Method.POST, "https://api.real-debrid.com/oauth/v2/token", new Response.Listener<String>() {
               @Override
               public void onResponse(String response) {

                   // Checked again because several polls can be in flight at once; only the first
                   // successful response saves tokens.
                   if(!RealDebridActivationActivity.this.accountLinked)
                   {
                       JSONObject json = null;
                        try {
                            json = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                       // If the body was not JSON, json is still null and the getString call
                       // throws; the catch below absorbs it, so nothing is saved and polling goes
                       // on.
                       try {
                          
                           String accessToken = json.getString("access_token");
                           String refreshToken = json.getString("refresh_token");
                           String expiresIn = json.getString("expires_in");

                           App.getInstance().prefs.edit().putString("rd_access_token", accessToken).apply();
                           App.getInstance().prefs.edit().putString("rd_refresh_token", refreshToken).apply();
                           App.getInstance().prefs.edit().putString("rd_expires_in", expiresIn).apply();

                           accountLinked = true;

                           Toast.makeText(getBaseContext(), "Account successfully linked", Toast.LENGTH_LONG).show();

                            App.getInstance().prefs.edit().putBoolean("rd_signed_in", true).apply();

                            App.getInstance().startRdTimer();


                           finish();
                           // Cancelling stops the countdown, so no further polls and no time-out
                           // toast follow once the screen is finishing.
                           countDownTimer.cancel();

                       }
                       catch (Exception e)
                       {
                           e.printStackTrace();
                       }
                   }

               }
           }, new Response.ErrorListener() {
               @Override
               public void onErrorResponse(VolleyError error) {

               }
           })
           {

               @Override
               public Map<String, String> getHeaders() throws AuthFailureError {

                   Map<String, String> headers = new HashMap<>();
                   // Declares form encoding for the parameters built in getParams.
                   headers.put("Content-Type", "application/x-www-form-urlencoded");

                   return headers;
               }

               @Override
               protected Map<String, String> getParams() throws AuthFailureError {

                   Map<String, String> postParams = new HashMap<>();

                   postParams.put("client_id", App.rdClientId);
                   postParams.put("client_secret", App.rdClientSecret);
                   // deviceCode comes from requestDeviceCode; the grant type below selects the
                   // device-code grant.
                   postParams.put("code", deviceCode);
                   postParams.put("grant_type", "http://oauth.net/grant_type/device/1.0");

                   return postParams;
               }
           };

           App.getInstance().getRequestQueue().add(jr);
       }
    }

    void startCountdown()
    {
        // One cycle lasts pollIntervalSeconds and ticks every second; with an interval of 5 the
        // token is polled about every 5 seconds.
        countDownTimer = new CountDownTimer(pollIntervalSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Each tick takes one second off the expiry and shows the seconds left.
                expiresInMillis = expiresInMillis - 1000;
                counterView.setText(expiresInMillis / 1000 + "");

            }

            @Override
            public void onFinish() {

                expiresInMillis = expiresInMillis - 1000;
                counterView.setText(expiresInMillis / 1000 + "");

                // Polls at the end of every cycle, before the expiry check, so one last request
                // goes out even on time-out.
                requestAccessToken();

                if(expiresInMillis < 0)
                {
                    countDownTimer.cancel();
                    Toast.makeText(getBaseContext(), "Time out", Toast.LENGTH_LONG).show();

                    finish();
                }
                else
                {
                    // Restarting the same timer begins the next poll cycle; this repeats until
                    // expiresInMillis drops below zero.
                    countDownTimer.start();
                }
            }
        };

        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers leaving before a device code arrived, when no timer exists yet.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        try {
            // countDownTimer is null until the device code arrives; the catch absorbs the
            // exception from cancelling it then.
            countDownTimer.cancel();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
