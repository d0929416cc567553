/*
 * Builds SplashActivity, lets two seconds pass on the main looper's clock, then checks the
 * splash's colour and logo and that it started MainActivity and is finishing.
 */
package com.quabedor.chromewebstoredeveloperdashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsSplashThenOpensMainActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The test relies on the splash handing over within two looper seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first child of the content view is the splash's root layout, whose first child is
        // the logo.
        ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(splash.getColor(R.color.colorPrimary), ((ColorDrawable) root.getBackground()).getColor());
        ImageView logo = (ImageView) root.getChildAt(0);
        assertEquals(R.drawable.banner, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
