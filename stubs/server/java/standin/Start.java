package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitavex.freeiptv.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The program's start (README): the stand-in servers, then the launcher (MainActivity) under
 * Robolectric with the real App, as a user first sees it. It prints the texts on screen and writes
 * a screenshot, target/start/launcher.png. Run by name only: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {

    @Test
    public void launcher() throws Exception {
        AdServer.install();
        LiveTvServer.install();
        StreamServer.install();
        SubtitleServer.install();
        TraktServer.install();
        StreamSitesServer.install();
        CatalogueServer.install();
        StandInServer.start();
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the catalogue's first pages and the start-up prompts come within a few seconds
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        View screen = launcher.getWindow().getDecorView();
        System.out.println("---- on screen ----");
        print(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog ----");
            View box = dialog.getWindow().getDecorView();
            print(box);
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        File file = new File("target/start/launcher.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + file.getAbsolutePath());
    }

    /** The texts of the views that are shown, in the screen's order. */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
