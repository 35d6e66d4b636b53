/*
 * Runs a device-code sign-in. onCreate fetches the code on a background thread and shows it. A
 * CountDownTimer then calls requestAccessToken once per interval until the code expires. A
 * successful poll sets the tokens on the shared TraktV2 client, writes them with the user's name
 * and avatar to App's prefs, posts the event and closes the screen.
 */
package com.mitavex.freeiptv.activities;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.tuyenmonkey.mkloader.MKLoader;
import com.uwetrottmann.trakt5.TraktV2;
import com.uwetrottmann.trakt5.entities.AccessToken;
import com.uwetrottmann.trakt5.entities.DeviceCode;
import com.uwetrottmann.trakt5.entities.Settings;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * Signs in to Trakt through the device flow: shows the code to enter on Trakt's activation page,
 * polls until the user allows the app or the code expires, then keeps the tokens with the user's
 * name and avatar and tells the app (TRAKT_TV_EVENT.USER_LOGGED_IN).
 */
public class TraktActivationActivity extends AppCompatActivity {

    TextView activationCodeView, verificationUrlView, counterView;
    MKLoader loader;
    CountDownTimer countDownTimer;
    DeviceCode deviceCode;
    /**
     * Polls run in parallel on the thread pool, so more than one can succeed. This flag, read and
     * set only in onPostExecute on the main thread, lets only the first success act.
     */
    boolean signedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_debrid_activation_activity);
        loader = findViewById(R.id.loader);
        activationCodeView = findViewById(R.id.activation_code_text);
        verificationUrlView = findViewById(R.id.verif_url_textview);
        counterView = findViewById(R.id.counter_view);

        new AsyncTask<Void, Void, DeviceCode>() {
            @Override
            protected DeviceCode doInBackground(Void... params) {
                try {
                    // Any failure, whether network or parse, yields null. onPostExecute treats
                    // null as a server error and closes the screen.
                    return App.getInstance().trakt.generateDeviceCode().body();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(DeviceCode code) {
                if (code == null) {
                    Toast.makeText(TraktActivationActivity.this, R.string.server_error_label, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // deviceCode is set before the timer starts, because each tick's poll reads
                // device_code from it.
                deviceCode = code;
                activationCodeView.setText(code.user_code);
                verificationUrlView.setText(code.verification_url);
                loader.setVisibility(View.GONE);
                findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                // Seconds become milliseconds in long arithmetic. For example, expires_in 600 and
                // interval 5 give a 600000 ms timer ticking every 5000 ms, which is about 120
                // polls before onFinish.
                countDownTimer = new CountDownTimer(code.expires_in * 1000L, code.interval * 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The countdown shows whole seconds, so 59999 ms left shows as 59 s. A
                        // poll starts on every tick without waiting for the previous one.
                        counterView.setText(millisUntilFinished / 1000 + " s");
                        requestAccessToken();
                    }

                    @Override
                    public void onFinish() {
                        // The code expired without a granted poll, so the screen closes with
                        // nothing stored.
                        Toast.makeText(TraktActivationActivity.this, "Time out", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }.start();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Asks for the tokens; once the user has allowed the app, signs in. */
    void requestAccessToken() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    TraktV2 trakt = App.getInstance().trakt;
                    Response<AccessToken> token = trakt.exchangeDeviceCodeForAccessToken(deviceCode.device_code);
                    // Any unsuccessful response counts as not granted, and the timer keeps
                    // polling.
                    if (!token.isSuccessful()) {
                        return false;
                    }
                    // The shared client gets the tokens first, so the settings call below is made
                    // as the signed-in user.
                    trakt.accessToken(token.body().access_token).refreshToken(token.body().refresh_token);
                    // The edits are collected and applied only at the end, so an exception from
                    // the settings call leaves the preferences untouched and the poll counts as
                    // not granted.
                    SharedPreferences.Editor prefs = App.getInstance().prefs.edit()
                            .putString("trakt_access_token", token.body().access_token)
                            .putString("trakt_refresh_token", token.body().refresh_token);
                    Settings settings = trakt.users().settings().execute().body();
                    if (settings != null) {
                        prefs.putString("trakt_user_name", settings.user.username);
                        // The avatar is stored only when the user has images, while the name is
                        // stored whenever settings came back.
                        if (settings.user.images != null) {
                            prefs.putString("trakt_avatar", settings.user.images.avatar.full);
                        }
                    }
                    prefs.putBoolean("trakt_user_logged_in", true).apply();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean granted) {
                // A second successful poll finds signedIn already set, so the event is posted and
                // the screen finished only once.
                if (granted && !signedIn) {
                    signedIn = true;
                    countDownTimer.cancel();
                    EventBus.getDefault().post(App.TRAKT_TV_EVENT.USER_LOGGED_IN);
                    finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        // The timer is null when the device code never arrived. Cancelling it stops further polls
        // after the screen closes.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
