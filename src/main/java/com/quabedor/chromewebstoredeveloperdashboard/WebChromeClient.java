/*
 * Browser-side callbacks for the app's web view, all acting on MainActivity's static activity,
 * views and permission codes. It shows a loading title and progress bar during loads and, on a
 * finished Chrome Web Store detail page, shows or hides an extension download button by the
 * current user agent. A background scheduler injects a script again when the page's console
 * heartbeat stops, with a cool-down between attempts. Fullscreen views are swapped into a separate
 * container and back. Geolocation and camera or microphone requests are answered at once when
 * permission is held, or else parked in public fields for MainActivity's permission result to
 * complete.
 */
package com.quabedor.chromewebstoredeveloperdashboard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.Button;

import com.quabedor.utils.ScriptsEnum;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WebChromeClient extends android.webkit.WebChromeClient {

    /**
     * Holds the pending geolocation request for the location permission result; cleared at the
     * start of every new prompt.
     */
    public GeolocationPermissions.Callback     mGeolocationCallback;
    public String                              mGeoLocationRequestOrigin;
    /**
     * Set when the user accepts a site's request, so the microphone and camera permission result
     * can grant or deny it later.
     */
    public PermissionRequest                   mPermissionRequest;

    /**
     * consoleMilis is the time of the last heartbeat, monitorMilis the time of the latest tick,
     * and changedMilis the time of the last injection attempt. changedMilis starts 20 s in the
     * past so the cool-down does not block the first check. coldStart counts ticks.
     */
    long consoleMilis;
    long monitorMilis;
    long changedMilis;
    long coldStart;
    /**
     * A single thread runs the ticks one after another, every 3 s from creation.
     */
    ScheduledExecutorService scheduler;

    public WebChromeClient() {
        consoleMilis =  Calendar.getInstance().getTimeInMillis();
        monitorMilis =  Calendar.getInstance().getTimeInMillis();
        changedMilis =  Calendar.getInstance().getTimeInMillis() - 20000;
        coldStart = 0;

        // re-inject the script when the page stopped sending its console heartbeat; MainActivity
        // shuts the scheduler down in onDestroy
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        coldStart++;
                        monitorMilis = Calendar.getInstance().getTimeInMillis();
                        // Injection needs three things: no heartbeat for over 3 s, at least three
                        // ticks run (the third tick, at about 6 s, is the first eligible), and
                        // over 20 s since the last attempt. E.g. last heartbeat at t=10 s, tick at
                        // t=15 s and last attempt at t=-20 s: 5 > 3 and 35 > 20, so it fires.
                        if (monitorMilis - consoleMilis > 3000  && coldStart > 2 && (monitorMilis - changedMilis) > 20000 ) {
                            // Posted to the web view because WebView methods such as getUrl and
                            // loadUrl must run on the UI thread, not the scheduler thread.
                            MainActivity.mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if( MainActivity.mWebView.getUrl() != null && MainActivity.mWebView.getUrl().contains("facebook.com") )
                                        WebViewClient.injectJS(ScriptsEnum.JSCRIPT);
                                    // The cool-down restarts even when the host test fails, so a
                                    // page that does not match is checked again only after more
                                    // than 20 s.
                                    changedMilis =  Calendar.getInstance().getTimeInMillis();
                                }
                            });
                        }
                    }
                }, 0, 3, TimeUnit.SECONDS);
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Every progress update, intermediate ones included, sets the loading title and shows the
        // bar; only the update at 100 restores them.
        MainActivity.activity.setTitle(R.string.app_main_loading);
        MainActivity.progressBar.setVisibility(View.VISIBLE);
        if (newProgress == 100) {
            // The download button shows only on a detail page whose user agent equals the fixed
            // desktop string, ignoring case; any other agent or page hides it. findViewById can
            // return null, hence the checks.
            if( MainActivity.mWebView != null && MainActivity.mWebView.getUrl() != null && MainActivity.mWebView.getUrl().contains("https://chrome.google.com/webstore/detail/") ) {
                if (MainActivity.mWebView.getSettings().getUserAgentString().equalsIgnoreCase("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36")) {
                    Button extensionDownloadButton = MainActivity.activity.findViewById(R.id.buttonExtensionDownload);
                    if( extensionDownloadButton != null )
                        extensionDownloadButton.setVisibility(View.VISIBLE);
                } else {
                    Button extensionDownloadButton = MainActivity.activity.findViewById(R.id.buttonExtensionDownload);
                    if( extensionDownloadButton != null )
                        extensionDownloadButton.setVisibility(View.GONE);
                }
            }
            else {
                Button extensionDownloadButton = MainActivity.activity.findViewById(R.id.buttonExtensionDownload);
                if( extensionDownloadButton != null )
                    extensionDownloadButton.setVisibility(View.GONE);
            }

            MainActivity.activity.setTitle(R.string.app_name);
            MainActivity.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        // Only a message equal to the marker counts as the heartbeat. Returning true for every
        // message marks all console output as handled.
        if( message.message() != null && message.message().equals("######") )
        {
            consoleMilis =  Calendar.getInstance().getTimeInMillis();
        }
        return true;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second custom view while one is shown is refused by reporting it hidden straight away.
        if (MainActivity.mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        MainActivity.mCustomView = view;
        MainActivity.mWebView.setVisibility(View.GONE);
        MainActivity.customViewContainer.setVisibility(View.VISIBLE);
        MainActivity.customViewContainer.addView(view);
        // The callback is kept so onHideCustomView can tell the web view the view was closed.
        MainActivity.customViewCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // The requested orientation is ignored; this is handled like the two-argument form.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();

        // Returns early when nothing is shown, so the stored callback is called only for a view
        // this class added.
        if (null == MainActivity.mCustomView) {
            return;
        }

        MainActivity.mWebView.setVisibility(View.VISIBLE);
        MainActivity.customViewContainer.setVisibility(View.GONE);
        MainActivity.mCustomView.setVisibility(View.GONE);
        MainActivity.customViewContainer.removeView(MainActivity.mCustomView);
        MainActivity.customViewCallback.onCustomViewHidden();

        // Cleared last so the next custom view is accepted.
        MainActivity.mCustomView = null;

    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
    }


    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // Values from an earlier prompt are dropped. They are stored again only when a location
        // request is actually made, for its result to use.
        mGeoLocationRequestOrigin = null;
        mGeolocationCallback = null;
        // Location permission has not been granted yet
        if (ContextCompat.checkSelfPermission(MainActivity.activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ) {
            // If the user declined before, a dialog explains first, and the origin and callback
            // are stored and permission requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(MainActivity.activity)
                        .setMessage(R.string.app_gps_grant_permission)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mGeoLocationRequestOrigin = origin;
                                mGeolocationCallback = callback;
                                ActivityCompat.requestPermissions(MainActivity.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MainActivity.MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        }).show();
            } else {
                mGeoLocationRequestOrigin = origin;
                mGeolocationCallback = callback;
                ActivityCompat.requestPermissions(MainActivity.activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MainActivity.MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
        else {
            // Permission is already held: the origin is allowed without being remembered (retain
            // false), so the web view asks again next time.
            callback.invoke(origin, true, false);
        }
    }

    @Override
    public void onPermissionRequestCanceled (PermissionRequest request) { }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // Below Lollipop nothing is done, so the request is neither granted nor denied here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Resource names are joined with ", " (two resources give "a, b") and shown under the
            // origin.
            StringBuilder resources = new StringBuilder();
            for (String resource : request.getResources()) {
                if (resources.length() > 0) {
                    resources.append(", ");
                }
                resources.append(resource);
            }
            new AlertDialog.Builder(MainActivity.activity)
                    .setMessage(request.getOrigin() + "\n\n" + resources)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The request is kept so the microphone and camera result can answer
                            // it later.
                            mPermissionRequest = request;
                            // If any of MainActivity.PERMISSIONS is missing, the system request is
                            // made and the page waits in mPermissionRequest; otherwise every
                            // requested resource is granted at once.
                            if( ! MainActivity.hasPermissions(MainActivity.activity, MainActivity.PERMISSIONS) ) {
                                ActivityCompat.requestPermissions(MainActivity.activity , MainActivity.PERMISSIONS, MainActivity.MY_PERMISSIONS_REQUEST_MICROPHONE_CAMERA);
                            }
                            else {
                                request.grant(request.getResources());
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel and dismissing the dialog both deny, so closing it without OK
                            // still answers the page.
                            request.deny();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            request.deny();
                        }
                    })
                    .show();
        }
    }
}
