/*
 * Starts the app as a launcher would, one activity after another, and prints the screen the splash
 * hands over to: its class, title, spinner entries with the selected one, and the last URL loaded
 * in MainActivity's WebView. It then draws the window into a PNG.
 */
package com.quabedor.chromewebstoredeveloperdashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, not a test of a job: `mvn -B test -Dtest=Start` launches the manifest's
 * MAIN/LAUNCHER activity as Android would, lets the splash run to its end, prints the screen that
 * is then showing and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage gives null if the manifest has no launcher activity, and
        // launch would then throw on getComponent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = launch(launch);
        System.out.println("Launcher: " + splash.getClass().getSimpleName());

        // Taken from the splash's queue of started intents, so it is whatever the splash started
        // on its own.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Launched with that intent, so any extras the splash set reach the next screen.
        Activity screen = launch(next);
        System.out.println("Showing: " + screen.getClass().getSimpleName() + ", splash finished: " + splash.isFinishing());
        System.out.println("Title: " + screen.getTitle());
        // Read from MainActivity's static field, so this holds only when the second screen is
        // MainActivity.
        Spinner spinner = MainActivity.spinner;
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Joins the entries with ", " and puts no separator before the first.
            entries.append(i > 0 ? ", " : "").append(spinner.getItemAtPosition(i));
        }
        System.out.println("Spinner: " + entries + "; selected: " + spinner.getSelectedItem());
        System.out.println("Loaded: " + shadowOf(MainActivity.mWebView).getLastLoadedUrl());

        View decor = screen.getWindow().getDecorView();
        // Drawn at the decor's laid-out size, which comes from the 360×640 dp, xhdpi screen in
        // @Config. NATIVE graphics mode is what lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Two seconds on the looper's clock give the splash time to run to its hand-over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }
}
