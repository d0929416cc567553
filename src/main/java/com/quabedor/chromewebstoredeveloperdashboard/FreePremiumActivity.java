/*
 * Screen where the user earns coins by watching interstitial ads, with the coin record kept
 * through DatabaseManager. onCreate starts loading an interstitial, adds a banner only while
 * MainActivity.showAds is true, and shows the current total with a tip chosen by the coin count.
 * The button reads the stored coins again and shows the interstitial only when fewer than 500 are
 * held and an ad has reported loaded. Each display adds 100 coins, switches banner ads off through
 * MainActivity.showAds, writes the record back and requests the next ad at once.
 */
package com.quabedor.chromewebstoredeveloperdashboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.quabedor.utils.DatabaseInformation;
import com.quabedor.utils.DatabaseManager;

public class FreePremiumActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;
    /**
     * Set only in onAdLoaded and cleared on display or dismissal, so the button calls show() only
     * after a load has been reported.
     */
    private boolean interstitialAdLoaded = false;
    private AdView adView;
    private TextView mTextViewTotal;
    private TextView mTextViewTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_premium);

        interstitialAd = new InterstitialAd(this, getString(R.string.fan_interstitial_ad_unit));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // The reward is given when the ad is displayed, not when it is dismissed; the next
                // ad is requested before the coins are updated.
                interstitialAdLoaded = false;
                interstitialAd.loadAd();
                // grant 100 coins
                Toast.makeText(getApplicationContext(), getString(R.string.free_premium_toast_1)+" 100 Coins", Toast.LENGTH_LONG).show();
                // The record is read again here rather than kept, so the grant adds to whatever is
                // stored now, e.g. 250 stored becomes 350.
                DatabaseInformation databaseInformation = DatabaseManager.ReadDatabaseInformation(getApplicationContext());
                databaseInformation.setCoins(databaseInformation.getCoins()+100);
                // A static flag read by other code; here only this screen's banner is hidden, and
                // adView is null when ads were off at creation.
                MainActivity.showAds = false;
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
                mTextViewTotal.setText("Total: " + databaseInformation.getCoins() + " Coins");
                DatabaseManager.WriteDatabaseInformation(getApplicationContext(),databaseInformation);
            }
            @Override
            public void onInterstitialDismissed(Ad ad) {
                interstitialAdLoaded = false;
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // interstitialAdLoaded is left as it was, so after a failed load the button keeps
                // taking the not-ready toast branch.
                Toast.makeText(getApplicationContext(), getString(R.string.free_premium_toast_3), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAdLoaded = true;
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // Loading starts before the text views are found; the listener uses mTextViewTotal only on
        // display, which needs a button press after onCreate has assigned it.
        interstitialAd.loadAd();

        mTextViewTotal = findViewById(R.id.textView4);
        mTextViewTip = findViewById(R.id.textView5);
        if( MainActivity.showAds ) {
            adView = new AdView(this, getString(R.string.fan_banner_ad_unit), AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = findViewById(R.id.banner_container);
            adContainer.addView(adView);
            adView.loadAd();
        }
        DatabaseInformation databaseInformation = DatabaseManager.ReadDatabaseInformation(getApplicationContext());
        mTextViewTotal.setText("Total: " + databaseInformation.getCoins() + " Coins");
        // Three tip bands: 0 or fewer coins, 500 or more, and anything between, e.g. 120 coins
        // gets the middle tip.
        if (databaseInformation.getCoins() <= 0) {
            mTextViewTip.setText(getString(R.string.free_premium_6_desc));
        } else if (databaseInformation.getCoins() >= 500) {
            mTextViewTip.setText(getString(R.string.free_premium_8_desc));
        } else {
            mTextViewTip.setText(getString(R.string.free_premium_7_desc));
        }

        Button b = findViewById(R.id.button2);
        b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatabaseInformation databaseInformation = DatabaseManager.ReadDatabaseInformation(getApplicationContext());

                    // The check uses the stored record rather than the text on screen, so it sees
                    // the latest write from the display callback and stops further ads at 500.
                    if (databaseInformation.getCoins() >= 500) {
                        mTextViewTip.setText(getString(R.string.free_premium_8_desc));
                        Toast.makeText(getApplicationContext(), getString(R.string.free_premium_8_desc), Toast.LENGTH_LONG).show();
                    } else if (interstitialAdLoaded ) {
                        interstitialAd.show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.free_premium_toast_4), Toast.LENGTH_LONG).show();
                    }
                }
            });
    }

    @Override
    protected void onDestroy() {
        // Both ads are released before the activity goes away; adView is null when ads were off at
        // creation.
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

}
