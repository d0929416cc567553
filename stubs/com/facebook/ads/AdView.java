// Stand-in for the Audience Network ads library, which no registry here serves: a banner that is
// only a grey box with the word "Ad".
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

    /** The placement id is not used. */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
    }

    /** The box is all there is to show. */
    @Override
    public void loadAd() {
    }

    @Override
    public void destroy() {
    }
}
