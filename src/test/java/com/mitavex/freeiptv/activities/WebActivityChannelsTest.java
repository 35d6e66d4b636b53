package com.mitavex.freeiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.widget.EditText;

import com.mitavex.freeiptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkView;

import java.util.ArrayList;
import java.util.List;

import standin.LiveTvServer;
import standin.StandInServer;

/** A playlist downloaded from a link of the web playlist site, plain or zipped, opens in the channel list. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityChannelsTest {

    @Test
    public void opensTheM3uAndTheZippedPlaylistThatThePageLinksTo() throws Exception {
        LiveTvServer.install();
        StandInServer.start();
        WebActivityChannels web = Robolectric.buildActivity(WebActivityChannels.class).setup().get();
        // The ids of the page's two links, handled one after the other.
        for (String link : new String[]{"m3u", "zip"}) {
            final List<String> href = new ArrayList<>();
            ((XWalkView) web.findViewById(R.id.webview)).evaluateJavascript("document.getElementById('" + link + "').href",
                    new ValueCallback<String>() {
                        public void onReceiveValue(String value) {
                            // evaluateJavascript returns a JSON string, so the quotes and escaped
                            // slashes are stripped to leave the bare URL.
                            href.add(value.replace("\"", "").replace("\\/", "/"));
                        }
                    });
            Intent opened = null;
            // Polls up to 1500 times with 20 ms sleeps, about 30 seconds, idling the main looper
            // each round so the callback and the download can complete.
            for (int i = 0; i < 1500 && opened == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // The href is sent only once: remove(0) empties the list as it is typed in.
                if (href.size() == 1) {
                    ((EditText) web.findViewById(R.id.edit_text_url)).setText(href.remove(0));
                    web.findViewById(R.id.send_button_web).performClick();
                }
                opened = shadowOf(web).getNextStartedActivity();
                Thread.sleep(20);
            }
            assertTrue(opened.getBooleanExtra("is_file", false));
            // The opened playlist is a local file ending in europe.m3u for the plain link and
            // world.m3u for the zipped one.
            assertTrue(opened.getStringExtra("url"), opened.getStringExtra("url").endsWith("/iptv/" + (link.equals("m3u") ? "europe.m3u" : "world.m3u")));
            ChannelsListActivity list = Robolectric.buildActivity(ChannelsListActivity.class, opened).setup().get();
            // Each playlist must yield 16 channels once opened in the channel list.
            assertEquals(16, list.allChannels.size());
        }
    }
}
