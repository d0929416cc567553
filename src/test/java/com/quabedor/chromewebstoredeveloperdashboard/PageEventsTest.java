/*
 * Drives the page callbacks that MainActivity installs on its WebView by calling its WebViewClient
 * and WebChromeClient by hand, then checks how the activity reacts: started intents, title,
 * progress bar, snackbar, download button, full-screen container, dialogs and runtime permission
 * requests. setUp resets three static fields of MainActivity and builds a fresh activity, so
 * values set by one test don't carry into the next. The RecordingWebView shadow records every
 * loadUrl, and loads() turns injected javascript: URLs back into asset names. The helpers answer
 * and click stand in for the user on permission prompts and dialogs, and waitUntil steps real time
 * against the main looper.
 */
package com.quabedor.chromewebstoredeveloperdashboard;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.quabedor.utils.ScriptsEnum;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Page events sent, as the WebView would, to the clients MainActivity's WebView holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEventsTest.RecordingWebView.class)
public class PageEventsTest {

    /** Keeps every load: Robolectric's WebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One static list shared by every WebView. setUp clears it after the activity is built, so
         * loads made during start-up are not counted.
         */
        static final List<String> loads = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loads.add(url);
            // Passing the call on keeps ShadowWebView's last-loaded URL up to date, which
            // loadErrors reads.
            super.loadUrl(url);
        }
    }

    /**
     * DETAIL is a page under STORE. extensionDownload expects the download button only there.
     */
    private static final String STORE = "https://chrome.google.com/webstore/", DETAIL = STORE + "detail/x/abc";
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Wall-clock time when setUp began. waitUntil measures its deadlines from here.
     */
    private long built;
    private ShadowLooper looper;
    private MainActivity activity;
    private WebView webView;
    private android.webkit.WebViewClient client;
    /**
     * This is the WebChromeClient type in this package, not the platform one, so the cast in setUp
     * fails if MainActivity installs a client of another type.
     */
    private WebChromeClient chrome;

    @Before
    public void setUp() {
        MainActivity.showAds = true;
        MainActivity.onbackPressed = false;
        MainActivity.mCustomView = null;
        // Taken before the activity is built, so waitUntil's times count from no later than the
        // activity's own start.
        built = System.currentTimeMillis();
        looper = shadowOf(Looper.getMainLooper());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = MainActivity.mWebView;
        client = shadowOf(webView).getWebViewClient();
        chrome = (WebChromeClient) shadowOf(webView).getWebChromeClient();
        // Cleared only after setup(), so only loads caused by the test itself are kept.
        RecordingWebView.loads.clear();
    }

    @Test
    public void linksInsidePages() {
        // These two hosts, an empty URL and about:blank stay in the WebView (false), and none of
        // them starts an activity.
        for (String url : new String[] {"https://accounts.google.com/a", "https://ssl.gstatic.com/b", "", "about:blank"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
        }
        // getNextStartedActivity removes what it returns, so the intent checked next can only come
        // from the example.com link.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other link is handled by the app (true) and sent out as an ACTION_VIEW intent for
        // that URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/c"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/c", view.getDataString());
    }

    @Test
    public void loadingState() {
        View bar = MainActivity.progressBar;
        // Below 100 the title shows the loading text and the bar is visible. At 100 the app name
        // returns and the bar is gone.
        chrome.onProgressChanged(webView, 50);
        assertEquals(activity.getString(R.string.app_main_loading), activity.getTitle().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(webView, 50);
        // With progress stuck at 50 after a page start, the bar stays up at 39 s and is gone at 40
        // s, so a timeout hides it even if loading never ends.
        client.onPageStarted(webView, STORE, null);
        // idleFor moves the main looper's clock forward and runs what falls due, without real
        // waiting.
        looper.idleFor(Duration.ofSeconds(39));
        assertEquals(View.VISIBLE, bar.getVisibility());
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pageInjection() throws Exception {
        client.onPageFinished(webView, STORE);
        client.onPageFinished(webView, "https://www.facebook.com/");
        // The store page gets the stylesheet and jQuery. The other page also gets script.js.
        assertEquals(asList("style.css", "jquery.min.js", "style.css", "jquery.min.js", "script.js"), loads());
    }

    /** The one slow test (~9 s real time): the watcher's scheduler checks at 0, 3, 6, 9 s. */
    @Test
    public void watcherReinjectsScriptOnceHeartbeatStops() throws Exception {
        // Heartbeats to 4.5 s keep the 6 s check quiet: a check run then would pause the watcher
        // for 20 s, and the facebook page loaded at 7 s would get nothing at 9 s.
        while (waitUntil(4500)) {
            // Each console message with this text counts as a heartbeat from the page's script,
            // sent about every 100 ms until 4.5 s.
            chrome.onConsoleMessage(new ConsoleMessage("######", "", 0, ConsoleMessage.MessageLevel.LOG));
        }
        // No heartbeats from here on, so the watcher should see the script as gone.
        while (waitUntil(7000)) { }
        // This load is itself recorded as loads[0], so the next loop stops on the first load after
        // it, or at 11 s.
        webView.loadUrl("https://www.facebook.com/");
        while (waitUntil(11000) && RecordingWebView.loads.size() < 2) { }
        List<String> loads = loads();
        // The last recorded load must be the watcher putting script.js back.
        assertEquals("script.js", loads.get(loads.size() - 1));
    }

    @Test
    public void loadErrors() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored after the offline case.
        NetworkInfo online = cm.getActiveNetworkInfo();
        View decor = activity.getWindow().getDecorView();
        // No active network counts as offline, and the app shows no snackbar for the error then.
        shadowOf(cm).setActiveNetworkInfo(null);
        client.onReceivedError(webView, -2, "net::ERR", STORE);
        // The snackbar is shown through posted work, so the looper must run before looking for it.
        looper.idle();
        assertNull(decor.findViewById(android.support.design.R.id.snackbar_text));
        shadowOf(cm).setActiveNetworkInfo(online);
        client.onReceivedError(webView, -2, "net::ERR", STORE);
        looper.idle();
        TextView text = decor.findViewById(android.support.design.R.id.snackbar_text);
        // The snackbar's text is the app's error string, " : ", then the error description.
        assertEquals(activity.getString(R.string.app_main_error) + " : net::ERR", text.getText().toString());
        decor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The snackbar's action reloads the page through a javascript: URL, not through
        // WebView.reload.
        assertEquals("javascript:window.location.reload( true )", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void extensionDownload() {
        View button = activity.findViewById(R.id.buttonExtensionDownload);
        for (String url : new String[] {DETAIL, STORE, DETAIL}) {
            webView.loadUrl(url);
            chrome.onProgressChanged(webView, 100);
            // The URL is the failure message, so a failed assertion names the step. DETAIL shows
            // the button, STORE hides it, and DETAIL shows it again.
            assertEquals(url, url.equals(DETAIL) ? View.VISIBLE : View.GONE, button.getVisibility());
        }
        button.performClick();
        // Tapping the button sets MainActivity.defaultUserAgent and reloads once. The next
        // finished load then hides the button again.
        assertEquals(MainActivity.defaultUserAgent, webView.getSettings().getUserAgentString());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void fullscreenVideo() {
        List<String> told = new ArrayList<>();
        View video = new View(activity), box = MainActivity.customViewContainer;
        // A second onShowCustomView while one is showing is refused at once: its callback fires
        // ("second"), and the first view stays in the container.
        chrome.onShowCustomView(video, () -> told.add("first"));
        chrome.onShowCustomView(new View(activity), () -> told.add("second"));
        assertEquals(asList("second"), told);
        assertSame(box, video.getParent());
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        chrome.onHideCustomView();
        // Hiding calls the first view's callback, takes that view out of the container, hides the
        // container and shows the WebView again.
        assertEquals(asList("second", "first"), told);
        assertNull(video.getParent());
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void locationPermission() {
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        chrome.onGeolocationPermissionsShowPrompt("a", callback);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Location is asked at runtime with request code 1, for the fine-location permission only.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[] {FINE}, asked.requestedPermissions);
        // A denial answers origin "a" with allow and retain both false, and shows a toast.
        answer(PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.app_gps_grant_permission), ShadowToast.getTextOfLatestToast());
        // With a rationale due, the next prompt shows a dialog instead of asking again at once, as
        // the unchanged last request shows.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        chrome.onGeolocationPermissionsShowPrompt("b", callback);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        click(BUTTON_NEUTRAL);
        // answer needs a pending request, so this works only because the neutral button asked
        // again.
        answer(PERMISSION_GRANTED);
        // answer only delivers a result. Granting here makes the app's next check see the
        // permission as held.
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        chrome.onGeolocationPermissionsShowPrompt("c", callback);
        // "a" was denied, "b" was granted through the dialog and is remembered, and "c" found the
        // permission already held, so it is allowed without retain.
        assertEquals(asList("a false false", "b true true", "c true false"), answers);
    }

    @Test
    public void cameraPermission() {
        Request cancelled = new Request(), dismissed = new Request(), asked = new Request(), granted = new Request();
        chrome.onPermissionRequest(cancelled);
        // Both the negative button and cancelling the dialog deny the page's request.
        click(BUTTON_NEGATIVE);
        chrome.onPermissionRequest(dismissed);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        chrome.onPermissionRequest(asked);
        click(BUTTON_POSITIVE);
        PermissionsRequest runtime = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, runtime.requestCode);
        // After the positive button, the page is answered only when the runtime result (code 2)
        // arrives, so it is still unanswered here.
        assertNull(asked.answer);
        answer(PERMISSION_GRANTED);
        shadowOf(activity.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        chrome.onPermissionRequest(granted);
        click(BUTTON_POSITIVE);
        // Once MainActivity.PERMISSIONS are held, the positive button grants without a new runtime
        // request.
        assertSame(runtime, shadowOf(activity).getLastRequestedPermission());
        assertEquals(asList("deny", "deny", RESOURCE_VIDEO_CAPTURE, RESOURCE_VIDEO_CAPTURE),
                asList(cancelled.answer, dismissed.answer, asked.answer, granted.answer));
    }

    /** A page's camera request; answer is "deny" or what was granted. */
    private static class Request extends PermissionRequest {
        /**
         * Stays null until grant or deny is called, which is how a page left unanswered is
         * detected.
         */
        String answer;

        public Uri getOrigin() { return Uri.parse("https://meet.example.com"); }
        public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        /**
         * With the one resource from getResources, the joined answer is just
         * RESOURCE_VIDEO_CAPTURE.
         */
        public void grant(String[] resources) { answer = String.join(",", resources); }
        public void deny() { answer = "deny"; }
    }

    /** Answers the last runtime request as Android does (through the activity's result, which ends the request). */
    private void answer(int result) {
        // The result is sent as an intent with the permission names and their results in the
        // extras the platform uses, with one result value.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // getNextStartedActivityForResult removes the pending request's intent. If none is pending
        // it returns null and this line throws.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the work the click posted, such as a dismissal or a new permission request, before
        // the test goes on.
        looper.idle();
    }

    /** Sleeps a step and runs what the main thread was sent; true while under ms since setUp began. */
    private boolean waitUntil(long ms) throws InterruptedException {
        // A real sleep, because the watcher follows real time, which idleFor does not move.
        Thread.sleep(100);
        looper.idle();
        // The loop ends once the elapsed time since setUp reaches ms, about 100 ms per step.
        return System.currentTimeMillis() - built < ms;
    }

    /** The loads, an injected asset named by its file. */
    private List<String> loads() throws Exception {
        List<String> names = new ArrayList<>();
        for (String url : RecordingWebView.loads) {
            for (ScriptsEnum asset : ScriptsEnum.values()) {
                // Each asset is read again for every recorded URL and compared by its base64 form.
                byte[] bytes = activity.getAssets().open(asset.toString()).readAllBytes();
                // A URL carrying an asset inside atob('...') becomes that asset's name. Once
                // replaced, the name can't match a later asset, so each URL gets at most one name.
                url = url.contains("atob('" + Base64.getEncoder().encodeToString(bytes) + "')") ? asset.toString() : url;
            }
            // URLs that carry no asset are kept as they are.
            names.add(url);
        }
        return names;
    }
}
