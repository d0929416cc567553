// Stand-in for the Audience Network ads library, which no registry here serves: a full-screen ad
// that loads at once and is dismissed as soon as it is shown.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;

    /** The context and placement id are not used. */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Reports onAdLoaded from the main looper. */
    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    /** Reports onInterstitialDisplayed and then onInterstitialDismissed; false once destroyed. */
    public boolean show() {
        if (listener == null) {
            return false;
        }
        listener.onInterstitialDisplayed(this);
        listener.onInterstitialDismissed(this);
        return true;
    }

    /** No callback is delivered after this, not even for a load already under way. */
    @Override
    public void destroy() {
        listener = null;
    }
}
