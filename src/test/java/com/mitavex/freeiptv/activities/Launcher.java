package com.mitavex.freeiptv.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelix.androidsdk.AdTestSupport;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.mitavex.freeiptv.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.CatalogueServer;
import standin.StandInServer;

/** The launcher's tests: the stand-ins, the launcher as the app starts it, its drawer and menu. */
public final class Launcher {

    private Launcher() {
    }

    /** Starts the launcher on the stand-ins and waits for the catalogue's first titles. */
    public static ActivityController<MainActivity> start() throws Exception {
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        CatalogueServer.install();
        StandInServer.start();
        return open();
    }

    /** Starts the launcher again, on the stand-ins as they are now. */
    public static ActivityController<MainActivity> open() throws Exception {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        AdTestSupport.waitFor(() -> grid(launcher.get()).getAdapter().getItemCount() > 0);
        return launcher;
    }

    public static SuperRecyclerView grid(MainActivity main) {
        return main.findViewById(R.id.recyclerview);
    }

    public static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle(0);
    }

    public static void menu(MainActivity main, int item) {
        shadowOf(main).clickMenuItem(item);
        idle(0);
    }

    /** The last dialog shown that holds this text (a title, a message, a button). */
    public static Dialog dialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (holds(shown.get(i).getWindow().getDecorView(), text)) return shown.get(i);
        }
        throw new AssertionError("no dialog with " + text);
    }

    /** Presses a button of a dialog (the platform's or the support library's AlertDialog). */
    public static void press(Dialog dialog, int button) {
        (dialog instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        idle(0);
    }

    private static boolean holds(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** FileProvider keeps the folders of the first test that asked it for a file; each test has folders of its own. */
    public static void freshFileProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Lets the main looper's clock run on (the launcher's delayed steps). */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
