/*
 * Robolectric tests of the screen where an ad earns coins. The first test expects a banner in its
 * container, the reward description, and 100 coins after one click of button2, stored through
 * DatabaseManager. It also expects ads to be off, the banner hidden, and a different toast on a
 * second click. The second test saves 500 coins first and expects a tip in place of the ad, with
 * the balance unchanged.
 */
package com.quabedor.chromewebstoredeveloperdashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabedor.utils.DatabaseInformation;
import com.quabedor.utils.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FreePremiumActivityTest {

    /**
     * showAds is static, so it is reset before each test to keep the asserts independent of test
     * order.
     */
    @Before
    public void adsOn() {
        MainActivity.showAds = true;
    }

    /**
     * Reads the displayed text of a TextView on the given activity.
     */
    private static String text(FreePremiumActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void displayedAdEarnsCoinsAndTurnsAdsOff() {
        FreePremiumActivity a = Robolectric.buildActivity(FreePremiumActivity.class).setup().get();
        View banner = ((ViewGroup) a.findViewById(R.id.banner_container)).getChildAt(0);
        assertNotNull("banner", banner);
        assertEquals(a.getString(R.string.free_premium_6_desc), text(a, R.id.textView5));
        // Runs posted work so the screen has settled before the reward is claimed.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.button2).performClick();
        assertEquals("Total: 100 Coins", text(a, R.id.textView4));
        assertEquals(100, DatabaseManager.ReadDatabaseInformation(a).getCoins());
        assertFalse(MainActivity.showAds);
        assertEquals(View.GONE, banner.getVisibility());
        // The second click is checked only by the toast it shows.
        a.findViewById(R.id.button2).performClick();
        assertEquals(a.getString(R.string.free_premium_toast_4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atMaximumShowsTipInsteadOfAd() {
        // Saved before the activity is built, so the screen starts with 500 coins, which this test
        // treats as the maximum.
        DatabaseInformation info = new DatabaseInformation();
        info.setCoins(500);
        DatabaseManager.WriteDatabaseInformation(RuntimeEnvironment.getApplication(), info);
        FreePremiumActivity a = Robolectric.buildActivity(FreePremiumActivity.class).setup().get();
        assertEquals(a.getString(R.string.free_premium_8_desc), text(a, R.id.textView5));
        a.findViewById(R.id.button2).performClick();
        // At this balance the click repeats the tip as a toast, and the stored coins stay at 500.
        assertEquals(a.getString(R.string.free_premium_8_desc), ShadowToast.getTextOfLatestToast());
        assertEquals(500, DatabaseManager.ReadDatabaseInformation(a).getCoins());
    }
}
