// Stand-in for the Play instant apps library, which no registry here serves: asks the platform
// and sends the user to the app's store page.
package com.google.android.instantapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class InstantApps {

    /** The platform's own answer; false before API 26, which had no instant apps. */
    public static boolean isInstantApp(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().isInstantApp();
    }

    /**
     * Opens the app's store listing. The post-install intent and request code are not used.
     */
    public static boolean showInstallPrompt(Activity activity, Intent postInstallIntent, int requestCode, String referrer) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName() + "&referrer=" + Uri.encode(referrer))));
        return true;
    }
}
