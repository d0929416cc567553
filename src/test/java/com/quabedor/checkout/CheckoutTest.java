/*
 * Robolectric tests of the premium purchase path. The first test opens the in-app screen from
 * MainActivity's menu with no billing service bound, and expects the unavailable message while ads
 * stay on. The second binds FakeBillingService and expects MainActivity, with no other screen
 * opened, to turn ads off at start-up because the product is in the purchase history.
 */
package com.quabedor.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.quabedor.chromewebstoredeveloperdashboard.MainActivity;
import com.quabedor.chromewebstoredeveloperdashboard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * showAds is static, so it is put back to its starting value before each test, whatever ran
     * earlier.
     */
    @Before
    public void adsOn() {
        MainActivity.showAds = true;
    }

    @Test
    public void premiumOpensInAppScreenThatReportsNoBilling() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem premium = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu().findItem(R.id.premium);
        assertNotNull("Premium menu item", premium);
        main.onOptionsItemSelected(premium);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InAppMainActivity.class.getName(), next.getComponent().getClassName());
        InAppMainActivity inApp = Robolectric.buildActivity(InAppMainActivity.class, next).setup().get();
        // Runs the posted inventory callback before the status text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(inApp.getString(R.string.in_app_unavailable),
                ((TextView) inApp.findViewById(R.id.inAppStatus)).getText().toString());
        assertTrue(MainActivity.showAds);
    }

    @Test
    public void removeAdsInPurchaseHistoryTurnsAdsOff() throws Exception {
        // Routes the billing bind intent to FakeBillingService, so billing reports as supported
        // and the purchase history holds the product.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new FakeBillingService());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Billing replies arrive asynchronously, so the main looper is idled every 10 ms until the
        // flag drops, giving up after 300 rounds, about 3 seconds.
        for (int i = 0; i < 300 && MainActivity.showAds; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(MainActivity.showAds);
    }
}
