/*
 * Hooks each preference of the settings screen to an action. onClick wires a key to a Runnable,
 * chooseInt and chooseSubtitleColor open picker dialogs over App's prefs, and askPasscode guards
 * the parental control switch. The Real-Debrid summary is refreshed in onResume, so it shows a
 * sign-in made in the activation screen once the user comes back.
 */
package com.mitavex.freeiptv.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.mitavex.freeiptv.App;
import com.mitavex.freeiptv.R;
import com.mitavex.freeiptv.adapters.ColorAdapter;
import com.mitavex.freeiptv.models.ColorItem;

import java.util.ArrayList;

/**
 * The app's settings: the preference keys that the screens read (res/xml/preferences.xml). The
 * numbers (player, subtitle size and colour, parental passcode) are chosen in dialogs and stored
 * as ints; Real-Debrid signs in through the device activation screen, or out.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * These are colour resource ids, not colour values. Their order is the order of the swatches
     * in the picker's single row.
     */
    static final int[] SUBTITLE_COLORS = {android.R.color.white, android.R.color.black, android.R.color.holo_orange_light,
            android.R.color.holo_green_light, android.R.color.holo_blue_light, android.R.color.holo_red_light};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Stored values equal the label positions, so the default 4 preselects the last label.
        onClick("player_index", new Runnable() {
            public void run() {
                chooseInt("player_index", 4, new String[]{"MX Player", "VLC", "MX Player Pro", "BSPlayer", "Ask every time"},
                        new int[]{0, 1, 2, 3, 4});
            }
        });
        // Sizes are stored as 1 to 7, one above the label index, so the default 2 preselects
        // Normal at index 1.
        onClick("pref_subtitle_size", new Runnable() {
            public void run() {
                chooseInt("pref_subtitle_size", 2, new String[]{"Small", "Normal", "Big", "Bigger", "Very big", "Huge", "Largest"},
                        new int[]{1, 2, 3, 4, 5, 6, 7});
            }
        });
        onClick("prefs_sub_color_res55", new Runnable() {
            public void run() {
                chooseSubtitleColor();
            }
        });
        // This only sets a pending flag; the history itself is not cleared here.
        onClick("clear_search_history", new Runnable() {
            public void run() {
                App.getInstance().prefs.edit().putBoolean("clear_history_pending", true).apply();
                Toast.makeText(getBaseContext(), "Search history will be cleared", Toast.LENGTH_SHORT).show();
            }
        });
        onClick("real_debrid", new Runnable() {
            public void run() {
                // Signing out removes the three stored token keys and updates the summary right
                // away, because onResume does not run while this screen stays in front.
                if (App.getInstance().prefs.getBoolean("rd_signed_in", false)) {
                    App.getInstance().prefs.edit().putBoolean("rd_signed_in", false).remove("rd_access_token")
                            .remove("rd_refresh_token").remove("rd_expires_in").apply();
                    showRealDebridState();
                } else {
                    // The sign-in happens in the activation screen, and its result shows through
                    // onResume when the user returns.
                    startActivity(new Intent(SettingsActivity.this, RealDebridActivationActivity.class));
                }
            }
        });
        // Parental control: turning it on sets a 4-digit passcode, turning it off asks for it.
        findPreference("parental_control").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object on) {
                askPasscode((Boolean) on);
                // Returning false keeps the checkbox as it was. askPasscode sets it only after a
                // valid passcode.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showRealDebridState();
    }

    void showRealDebridState() {
        findPreference("real_debrid").setSummary(App.getInstance().prefs.getBoolean("rd_signed_in", false)
                ? "Signed in: tap to sign out" : "Tap to link your account");
    }

    /**
     * The listener returns true, so the click counts as handled.
     */
    void onClick(String key, final Runnable action) {
        findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                action.run();
                return true;
            }
        });
    }

    void chooseInt(final String key, int defaultValue, String[] labels, final int[] values) {
        // The value -1 leaves no option checked when the stored value matches none of values.
        int checked = -1;
        for (int i = 0; i < values.length; i++) {
            // The match is by stored value, not by index, so labels and values must line up by
            // position.
            if (values[i] == App.getInstance().prefs.getInt(key, defaultValue)) checked = i;
        }
        new AlertDialog.Builder(this).setTitle(findPreference(key).getTitle())
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, so values[which] is saved. The dialog closes on
                        // the first tap and has no OK button.
                        App.getInstance().prefs.edit().putInt(key, values[which]).apply();
                        dialog.dismiss();
                    }
                }).show();
    }

    void chooseSubtitleColor() {
        ArrayList<ColorItem> items = new ArrayList<>();
        for (int color : SUBTITLE_COLORS) {
            ColorItem item = new ColorItem();
            item.colorRes = color;
            // The swatch equal to the stored resource id is marked selected, and white is selected
            // when nothing is stored.
            item.selected = color == App.getInstance().prefs.getInt("prefs_sub_color_res55", android.R.color.white);
            items.add(item);
        }
        RecyclerView colors = new RecyclerView(this);
        // One grid column per colour puts all six swatches in a single row.
        colors.setLayoutManager(new GridLayoutManager(this, SUBTITLE_COLORS.length));
        colors.setAdapter(new ColorAdapter(this, items));
        // OK only closes the dialog; this method writes no preference itself.
        new AlertDialog.Builder(this).setTitle(findPreference("prefs_sub_color_res55").getTitle())
                .setView(colors).setPositiveButton(android.R.string.ok, null).show();
    }

    void askPasscode(final boolean turnOn) {
        final EditText input = new EditText(this);
        // The number-password input type masks the digits and asks for a numeric keyboard.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(turnOn ? "Choose a 4-digit passcode" : "Enter your passcode")
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = input.getText().toString();
                        // Any code that is not 4 characters long is refused. Turning off also
                        // needs the parsed code to equal the stored int. For example, typing 0427
                        // parses to 427 and matches a stored 427, since the code is kept without
                        // its leading zeros.
                        if (code.length() != 4 || (!turnOn && Integer.parseInt(code) != App.getInstance().prefs.getInt("nsfk_passcode", 0))) {
                            Toast.makeText(getBaseContext(), "Wrong passcode", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Only turning on saves the new code. In both cases the checkbox is set
                        // here by hand, because the change listener returned false.
                        if (turnOn) App.getInstance().prefs.edit().putInt("nsfk_passcode", Integer.parseInt(code)).apply();
                        ((CheckBoxPreference) findPreference("parental_control")).setChecked(turnOn);
                    }
                }).show();
    }
}
