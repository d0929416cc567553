/*
 * Navigation and page-lifecycle hooks for the web view. Links whose host contains "google" or
 * "gstatic.com" load in place; other links are handed to an external app through ACTION_VIEW.
 * After a back navigation, a starting Web Store URL re-syncs MainActivity's spinner without firing
 * its listener. When a page finishes, a stylesheet and a script are injected from assets, with one
 * more script on one host. Load and HTTP errors show an indefinite Snackbar with a reload action,
 * but only while a connection is detected.
 */
package com.quabedor.chromewebstoredeveloperdashboard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.quabedor.utils.DetectConnection;
import com.quabedor.utils.LandingPageEnum;
import com.quabedor.utils.ScriptsEnum;

import java.io.InputStream;

public class WebViewClient extends android.webkit.WebViewClient
{

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Empty URLs and URLs without a host, such as about:blank or a javascript: URL, stay in
        // the web view.
        if (url == null || url.isEmpty() ) {
            return false;
        }
        if (Uri.parse(url).getHost() == null) {
            return false;
        }
        // Substring match, so any host containing "google", such as chrome.google.com, stays in
        // the web view.
        if (Uri.parse(url).getHost().contains("google") || Uri.parse(url).getHost().contains("gstatic.com") ) {
            return false;
        }

        // Any other host opens outside the app. true is returned even when no app handles the
        // intent, so the web view does not load that URL itself.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        if (uri.getHost().contains("google") || uri.getHost().contains("gstatic.com") ) {
            return false;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            view.getContext().startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);

        // Runs only after MainActivity sets onbackPressed and the URL has a host; the flag is
        // cleared at the end of this block.
        if( MainActivity.onbackPressed && url != null && !url.isEmpty() && Uri.parse(url).getHost() != null) {
            // The listener is detached while the selection changes so setSelection does not start
            // a second load; it is restored at the end.
            AdapterView.OnItemSelectedListener mOnItemSelectedListener = MainActivity.spinner.getOnItemSelectedListener();
            MainActivity.spinner.setOnItemSelectedListener(null);

            // Built only to look up a label's position in this resource array.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(view.getContext(),
                    R.array.spinner_list_item_array, android.R.layout.simple_spinner_item);

            // Order matters: both dashboard paths also contain the general Web Store prefix, so
            // they must be tested before it.
            if(url.contains("chrome.google.com/webstore/developer/dashboard")) {
                if (!MainActivity.spinner.getSelectedItem().toString().equalsIgnoreCase(LandingPageEnum.DEVELOPERDASHBOARD.toString())) {
                    MainActivity.spinner.setSelection(adapter.getPosition(LandingPageEnum.DEVELOPERDASHBOARD.toString()), false);
                    MainActivity.changedSpinner(LandingPageEnum.DEVELOPERDASHBOARD);
                }
            } else if(url.contains("chrome.google.com/webstore/devconsole")) {
                if(!MainActivity.spinner.getSelectedItem().toString().equalsIgnoreCase(LandingPageEnum.DEVELOPERDASHBOARDNEW.toString())) {
                    MainActivity.spinner.setSelection(adapter.getPosition(LandingPageEnum.DEVELOPERDASHBOARDNEW.toString()),false);
                    MainActivity.changedSpinner(LandingPageEnum.DEVELOPERDASHBOARDNEW);
                }
            } else if(url.contains("chrome.google.com/webstore/") ) {
                if(!MainActivity.spinner.getSelectedItem().toString().equalsIgnoreCase(LandingPageEnum.CHROMEWEBSTORE.toString())){
                    MainActivity.spinner.setSelection(adapter.getPosition(LandingPageEnum.CHROMEWEBSTORE.toString()),false);
                    MainActivity.changedSpinner(LandingPageEnum.CHROMEWEBSTORE);
                }
            }
            MainActivity.onbackPressed = false;
            MainActivity.spinner.setOnItemSelectedListener(mOnItemSelectedListener);
        }
    }



    @Override
    public void onPageFinished(WebView view, String url)
    {
        // Runs on every finished page whatever its host; injection always targets MainActivity's
        // web view, not the view argument.
        injectCSS(ScriptsEnum.CSSTYLE);
        injectJS(ScriptsEnum.JQUERY);

        // The same script the WebChromeClient scheduler injects again when the heartbeat stops.
        if( url != null && !url.isEmpty() && Uri.parse(url).getHost() != null && Uri.parse(url).getHost().contains("facebook.com")) {
            injectJS(ScriptsEnum.JSCRIPT);
        }

        super.onPageFinished(view, url);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        // Both error callbacks pass their description to checkWebviewErrors, which puts it in the
        // Snackbar text.
        checkWebviewErrors(view,error.getDescription().toString());
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        checkWebviewErrors(view,description);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // The HTTP reason phrase, e.g. "Not Found", becomes the description shown.
        checkWebviewErrors(view,errorResponse.getReasonPhrase());
        super.onReceivedHttpError(view, request, errorResponse);
    }

    public static void checkWebviewErrors(WebView view, String description) {
        // Without a detected connection no Snackbar is shown at all.
        if(DetectConnection.checkInternetConnection(view.getContext()) ) {
            Snackbar sb = Snackbar.make(MainActivity.activity.getWindow().getDecorView().findViewById(R.id.activity_home_frameview), view.getContext().getString(R.string.app_main_error) + " : " + description, Snackbar.LENGTH_INDEFINITE);
            sb.setAction(view.getContext().getString(R.string.app_main_reload), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reload runs as JavaScript inside the page, with true passed to
                    // location.reload.
                    MainActivity.mWebView.loadUrl("javascript:window.location.reload( true )");
                }
            });
            sb.show();
        }
    }

    public static void injectCSS( ScriptsEnum source) {
        try {
            InputStream inputStream = MainActivity.activity.getAssets().open(source.toString());
            // The buffer is sized from available(). The contents are Base64-encoded without line
            // breaks, so they fit inside a single-quoted JavaScript string and are decoded in the
            // page with atob.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            MainActivity.mWebView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    // Tell the browser to BASE64-decode the string into the style
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(style)" +
                    "})()");
        } catch (Exception e) {
            // Any failure, such as a missing asset, is only printed, and the page gets no style.
            e.printStackTrace();
        }
    }

    public static void injectJS( ScriptsEnum source) {
        try {
            InputStream inputStream = MainActivity.activity.getAssets().open(source.toString());
            // Read the same way as in injectCSS, but appended to the head as a script element, so
            // it runs in the page.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            MainActivity.mWebView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    // Tell the browser to BASE64-decode the string into your script !!!
                    "script.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(script)" +
                    "})()");
        } catch (Exception e) {
            // On failure nothing is injected and the callers carry on.
            e.printStackTrace();
        }
    }
}
