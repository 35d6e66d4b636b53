/*
 * Builds the TV home screen: a backdrop image, an ad banner and six tiles that each open another
 * screen or start a playlist. onCreate wires every tile twice, once through its LinearLayout and
 * once through its FrameLayout, with matching click actions, and gives every frame a focus
 * highlight for remote-control navigation. Playlist tiles take either a typed URL from a dialog or
 * a file path from a storage chooser and pass it to ChannelsListActivity as intent extras. Each
 * playlist path also ends in savePlaylist, which records the entry in the app-wide history
 * database.
 */
package com.mitavex.freeiptv.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BannerView;
import com.codekidlabs.storagechooser.StorageChooser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.models.IptvHistory;
import com.mitavex.freeiptv.tv.ChannelsListActivity2;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * The activity holds no state beyond the view references below; all behavior is set up in
 * onCreate, and savePlaylist is the helper that every playlist path calls after launching the
 * channel list.
 */
public class TVHomeActivity extends AppCompatActivity {

    /**
     * Banner that gets an AdMob request in onCreate only when fast player launch is off.
     */
    AdView adView;
    /**
     * Full-screen backdrop filled by Picasso in onCreate.
     */
    ImageView backImage;

    /**
     * Label halves of the six home tiles; each gets the same click action as its FrameLayout
     * partner below, with addFileLayout paired with historyFrameAdd and settingsLayout with
     * settingsFrame.
     */
    LinearLayout watchNowLayout;
    LinearLayout historyLayout;
    LinearLayout webBrLayout;
    LinearLayout settingsLayout;
    LinearLayout storageLayout;
    LinearLayout addFileLayout;

    /**
     * Card halves of the tiles; besides their click actions, each gets a focus listener that lifts
     * and enlarges it while selected with a remote.
     */
    FrameLayout watchNowFrame;
    FrameLayout historyFrame;
    FrameLayout webBrFrame;
    FrameLayout storageFrame;
    FrameLayout historyFrameAdd;
    FrameLayout settingsFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tvhome);

        backImage = (ImageView) findViewById(R.id.back_image);
        // The inner catch handles OutOfMemoryError, which is an Error and would escape a catch of
        // Exception; the outer one takes any other failure while setting up the load, so a
        // backdrop that cannot load leaves the screen imageless instead of stopping onCreate.
        try {
            try {
                // fit() delays the request until backImage is laid out and scales the drawable to
                // its bounds; with centerCrop it fills the view and crops the overflow, so the
                // bitmap is no larger than the view.
                Picasso.with(getBaseContext()).load(R.drawable.tv_back).fit().centerCrop().into(backImage);
            } catch (OutOfMemoryError exp) {
                exp.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Mobile Ads SDK is initialized with the app id from resources before the banner
        // request; this call runs even when fast player launch is set.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // With fast player launch set, no AdMob request is made, and BribeTra is not set up
        // further down.
        if(!App.fastPlayerLaunch) {
            adView.loadAd(adRequest);
        }

        // Frames
        historyFrameAdd = (FrameLayout) findViewById(R.id.history_frame_add);
        // Every view is looked up before any listener is attached; an id missing from
        // activity_live_tvhome makes findViewById return null, and the listener calls below would
        // then throw.
        watchNowFrame = (FrameLayout) findViewById(R.id.watch_now_frame);
        historyFrame = (FrameLayout) findViewById(R.id.history_frame);
        storageFrame = (FrameLayout) findViewById(R.id.storage_frame);
        webBrFrame = (FrameLayout) findViewById(R.id.web_br_frame);
        settingsFrame = (FrameLayout) findViewById(R.id.settings_frame);

        addFileLayout = (LinearLayout) findViewById(R.id.add_file);
        watchNowLayout = (LinearLayout) findViewById(R.id.watch_now);
        historyLayout = (LinearLayout) findViewById(R.id.history);
        storageLayout = (LinearLayout) findViewById(R.id.storage);
        webBrLayout = (LinearLayout) findViewById(R.id.web_br);
        settingsLayout = (LinearLayout) findViewById(R.id.settings_lin);

        // Settings opens from both the label and the card, with no extras.
        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settings = new Intent(TVHomeActivity.this, SettingsActivityTV.class);
                startActivity(settings);
            }
        });
        settingsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settings = new Intent(TVHomeActivity.this, SettingsActivityTV.class);
                startActivity(settings);
            }
        });

        // Only the label's history click is set here; the card's click, with the same target, is
        // attached further down.
        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent historyIntent = new Intent(TVHomeActivity.this, TvHistoryActivity.class);
                startActivity(historyIntent);
            }
        });

        // Same fast-launch guard as the AdMob request; the app key is set before the other two
        // BribeTra calls, and the last call gets the bannerView from this layout.
        if(!App.fastPlayerLaunch) {
            BribeTra.setAppKey("YOUR_BRIBETRA_APP_KEY");
            BribeTra.a_2.a(this);
            BribeTra.Banner.a((BannerView) findViewById(R.id.bannerView));
        }

        addFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(TVHomeActivity.this);
                // Inflated with a null parent because the AlertDialog supplies the container once
                // setView is called.
                View dialogView = getLayoutInflater().inflate(R.layout.fragment_add_file_dialog, null);
                final EditText urlText = (EditText) dialogView.findViewById(R.id.url_text);
                final EditText nameText = (EditText) dialogView.findViewById(R.id.name_text);
                // Puts the cursor at index 7 of the URL field, which requires the field's preset
                // text to be at least 7 characters long, since EditText throws
                // IndexOutOfBoundsException for a position past the end of its text.
                urlText.setSelection(7);

                dialog.setTitle("Add URL");
                dialog.setView(dialogView);
                // Not cancelable, so Back or a touch outside leaves it open; only OK or Cancel
                // close it.
                dialog.setCancelable(false);

                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String isValidURL = urlText.getText().toString().replace(" ", "").trim();
                        if(isValidURL.contains("http://") || isValidURL.contains("https://")) {
                            String urll = urlText.getText().toString().replace(" ", "").trim();
                            String nam = nameText.getText().toString();

                            // This label's dialog stores an entry carrying the typed name and type
                            // "2" before launching; the card's copy of the dialog below skips this
                            // step and relies on savePlaylist alone.
                            IptvHistory playListItem = new IptvHistory();
                            playListItem.name = nam;
                            playListItem.url = urll;
                            playListItem.type = "2";

                            // The history database is reached through the App singleton, so
                            // entries written here are visible to the history screens.
                            App.getInstance().historyDatabase.addIptvHistory(playListItem);

                            Intent intent = new Intent(TVHomeActivity.this, ChannelsListActivity.class);
                            intent.putExtra("is_file", false);
                            // The url extra is the space-stripped text. The name goes as the label extra,
                            // as typed (ChannelsListActivity shows it) and may be empty.
                            intent.putExtra("url", isValidURL.replace(" ", "").trim());
                            intent.putExtra("label", nameText.getText().toString());
                            startActivity(intent);
                            // savePlaylist then stores its own entry for the same URL, named from
                            // the last path segment instead of the typed name.
                            savePlaylist(isValidURL.replace(" ", "").trim(), false);
                            dialog.dismiss();
                        } else {
                            // Invalid text only shows a toast; nothing is launched or stored.
                            Toast.makeText(getBaseContext(), "url not valid", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = dialog.create();
                alert.show();
            };
        });

        // Card counterpart of addFileLayout, building the same dialog from the same layout each
        // time it is clicked.
        historyFrameAdd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(TVHomeActivity.this);
                View dialogView = getLayoutInflater().inflate(R.layout.fragment_add_file_dialog, null);
                final EditText urlText = (EditText) dialogView.findViewById(R.id.url_text);
                final EditText nameText = (EditText) dialogView.findViewById(R.id.name_text);
                urlText.setSelection(7);

                dialog.setTitle("Add URL");
                dialog.setView(dialogView);
                dialog.setCancelable(false);

                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String isValidURL = urlText.getText().toString().replace(" ", "").trim();
                        if(isValidURL.contains("http://") || isValidURL.contains("https://")) {
                            Intent intent = new Intent(TVHomeActivity.this, ChannelsListActivity.class);
                            intent.putExtra("is_file", false);
                            intent.putExtra("url", isValidURL.replace(" ", "".trim()));
                            intent.putExtra("label", nameText.getText().toString());
                            startActivity(intent);
                            savePlaylist(isValidURL.replace(" ", "").trim(), false);
                            dialog.dismiss();
                        } else {
                            Toast.makeText(getBaseContext(), "url not valid", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = dialog.create();
                alert.show();
            };
        });

        // Watch now opens ChannelsListActivity2 with no extras, unlike the playlist tiles.
        watchNowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(TVHomeActivity.this, ChannelsListActivity2.class);
                startActivity(loginIntent);
            }
        });

        historyFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent historyIntent = new Intent(TVHomeActivity.this, TvHistoryActivity.class);
                startActivity(historyIntent);
            }
        });

        storageFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starting folder for the chooser: the external storage root followed by the
                // standard Downloads folder name, giving <root>/Download.
                String path = Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOWNLOADS;

                // A new chooser is built on each click with this activity's framework
                // FragmentManager; this builder differs from the storageLayout one only in the
                // first a(...) argument, false here and true there.
                final StorageChooser chooser = new StorageChooser.Builder()
                        .withActivity(TVHomeActivity.this)
                        .withFragmentManager(TVHomeActivity.this.getFragmentManager())
                        .a(false)
                        .c(true)
                        .b(true)
                        .b("file")
                        .a(path)
                        .build();

                // The chooser returns the selected path as s; it goes to ChannelsListActivity with
                // is_file true and no label, and into history as type "1" named after the file.
                chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
                    @Override
                    public void onSelect(String s) {
                        Intent intent = new Intent(TVHomeActivity.this, ChannelsListActivity.class);
                        intent.putExtra("is_file", true);
                        intent.putExtra("url", s);
                        startActivity(intent);
                        savePlaylist(s, true);
                    }
                });
                // Nothing is launched until onSelect fires; closing the chooser without a pick
                // leaves the home screen as it was.
                chooser.show();
            }
        });

        // The web browser tile opens WebActivityChannels with no extras, from the card here and
        // the label further down.
        webBrFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TVHomeActivity.this, WebActivityChannels.class);
                startActivity(intent);
            }
        });


        // On focus the card rises to elevation 20 and grows to 110 percent; on losing focus it
        // returns to elevation 0 and full size. The elevation and z calls need API 21 (LOLLIPOP),
        // so on older devices focus changes leave the card unchanged.
        watchNowFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(20);//elavation of card
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(0);//elavation of card
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();
                    }
                }
            }
        });

        // Same focus highlight as the watch-now card, applied to the settings card.
        settingsFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(20);//elavation of card
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(0);//elavation of card
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();
                    }
                }
            }
        });

        // Same focus highlight, for the add-URL card.
        historyFrameAdd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(20);//elavation of card
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(0);//elavation of card
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();
                    }
                }
            }
        });

        // Same focus highlight, for the history card.
        historyFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(20);//elavation of card
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(0);//elavation of card
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();
                    }
                }
            }
        });

        // Same focus highlight, for the web browser card.
        webBrFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(20);//elavation of card
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(0);//elavation of card
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();
                    }
                }
            }
        });

        // Same focus highlight, for the storage card.
        storageFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(20);//elavation of card
                        v.animate().z(20).start();
                        v.animate().translationZ(20).start();
                        v.animate().scaleX(1.1f).start();
                        v.animate().scaleY(1.1f).start();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        v.setElevation(0);//elavation of card
                        v.animate().z(0).start();
                        v.animate().translationZ(0).start();
                        v.animate().scaleX(1f).start();
                        v.animate().scaleY(1f).start();
                    }
                }
            }
        });

        // Focus is requested after all focus listeners are attached, so the watch-now card starts
        // highlighted and remote navigation begins there; requesting it earlier would skip that
        // first enlargement.
        watchNowFrame.requestFocus();

        // Label counterpart of the web browser card, same target.
        webBrLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(TVHomeActivity.this, WebActivityChannels.class);
                startActivity(intent);
            };
        });

        // Label counterpart of the watch-now card, same target.
        watchNowLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent loginIntent = new Intent(TVHomeActivity.this, ChannelsListActivity2.class);
                startActivity(loginIntent);
            };
        });

        // Same chooser flow as the storage card, except that the first a(...) argument is true.
        storageLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String path = Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOWNLOADS;

                final StorageChooser chooser = new StorageChooser.Builder()
                        .withActivity(TVHomeActivity.this)
                        .withFragmentManager(TVHomeActivity.this.getFragmentManager())
                        .a(true)
                        .c(true)
                        .b(true)
                        .b("file")
                        .a(path)
                        .build();

                chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
                    @Override
                    public void onSelect(String s) {
                        Intent intent = new Intent(TVHomeActivity.this, ChannelsListActivity.class);
                        intent.putExtra("is_file", true);
                        intent.putExtra("url", s);
                        startActivity(intent);
                        savePlaylist(s, true);
                    }
                });
                chooser.show();
            };
        });
    }

    void savePlaylist(String url, boolean isFile) {
        IptvHistory playListItem = new IptvHistory();
        String nam;

        try {
            String[] separated = url.split("/");
            nam = separated[separated.length - 1];
        } catch (Exception e) {
            e.printStackTrace();
            nam = "m3u playlist";
        }

        playListItem.name = nam;
        playListItem.url = url;

        // Type "1" marks a local file path and "2" a network URL, the same value the add-URL
        // dialog sets; both branches store the item.
        if (isFile) {
            playListItem.type = "1";
            App.getInstance().historyDatabase.addIptvHistory(playListItem);
        } else {
            playListItem.type = "2";
            App.getInstance().historyDatabase.addIptvHistory(playListItem);
        }
    }
}
