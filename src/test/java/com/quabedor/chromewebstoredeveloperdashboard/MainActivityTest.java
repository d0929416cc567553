/*
 * Robolectric tests of the main browser screen. launch builds MainActivity step by step and swaps
 * in an interstitial whose show() only counts calls. Helpers read the static WebView's last loaded
 * URL, change the static spinner, pick action-bar menu items and press dialog buttons. The tests
 * cover the saved landing page, page switches, incoming links, back navigation, the settings
 * switches, menu actions, daily coin charges, the update notice, the instant-app install and
 * lifecycle state. All storage goes through the application context, so a value one launch writes
 * is read by the next.
 */
package com.quabedor.chromewebstoredeveloperdashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.facebook.ads.InterstitialAd;
import com.quabedor.utils.DatabaseInformation;
import com.quabedor.utils.DatabaseManager;
import com.quabedor.utils.LandingPageEnum;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The two page roots the tests compare with the WebView's last loaded URL.
     */
    private static final String STORE = "https://chrome.google.com/webstore/";
    private static final String DASHBOARD = "https://chrome.google.com/webstore/developer/dashboard";
    /**
     * The application context, so DatabaseManager uses the same private file as the activities
     * under test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so the count starts at 0 every time; the fake
     * interstitial increments it.
     */
    private int interstitialsShown;

    @Before
    public void resetStatics() {
        // Static fields of MainActivity survive from one test to the next, so both are put back to
        // their starting values.
        MainActivity.showAds = true;
        MainActivity.onbackPressed = false;
    }

    /** Starts MainActivity as the app does, with an interstitial that counts its displays. */
    private ActivityController<MainActivity> launch(Intent intent) throws Exception {
        // Only create() runs at first, so the interstitial field already exists and can be
        // replaced before start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        // The field is private, so it is reached by reflection; renaming it breaks every test that
        // calls launch.
        Field ad = MainActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        ad.set(controller.get(), new InterstitialAd(controller.get(), "") {
            @Override
            public boolean show() {
                interstitialsShown++;
                return true;
            }
        });
        // The rest of the lifecycle calls that setup() would make after create().
        return controller.start().postCreate(null).resume().visible();
    }

    private static String loaded() {
        // mWebView is static, so this reads the WebView of the most recently created MainActivity.
        return shadowOf(MainActivity.mWebView).getLastLoadedUrl();
    }

    private static void select(LandingPageEnum page) {
        // The adapter holds the LandingPageEnum texts, so the position is looked up by the page's
        // toString().
        MainActivity.spinner.setSelection(((android.widget.ArrayAdapter<CharSequence>) MainActivity.spinner.getAdapter())
                .getPosition(page.toString()));
        // Spinner selection listeners run from a posted message, so the main looper is idled
        // before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String selected() {
        return MainActivity.spinner.getSelectedItem().toString();
    }

    /** Selects an item of the menu that the app inflated into its action bar. */
    private static void menu(MainActivity activity, int id) {
        // The inflated menu sits on the Toolbar with id action_bar; the item is passed to
        // onOptionsItemSelected as a tap would pass it.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(id));
    }

    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets work posted by the button's handler finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstPageIsTheSavedLandingPage() throws Exception {
        // an unreadable store counts as a fresh install
        try (FileOutputStream out = context.openFileOutput("database_information", Context.MODE_PRIVATE)) {
            // Not a serialised object, so ReadDatabaseInformation falls back to a fresh record
            // with the default landing page.
            out.write("broken".getBytes());
        }
        launch(new Intent());
        // One entry for each LandingPageEnum constant.
        assertEquals(3, MainActivity.spinner.getCount());
        assertEquals(LandingPageEnum.CHROMEWEBSTORE.toString(), selected());
        assertEquals(STORE, loaded());
        // Selecting the landing page at start-up is expected not to show an interstitial.
        assertEquals(0, interstitialsShown);
        assertNull("no update notice on a fresh install", ShadowDialog.getLatestDialog());

        DatabaseInformation saved = DatabaseManager.ReadDatabaseInformation(context);
        // Only the landing page is changed before the second launch, so the check shows it is read
        // back at start-up.
        saved.setLandingPageEnum(LandingPageEnum.DEVELOPERDASHBOARD);
        DatabaseManager.WriteDatabaseInformation(context, saved);
        launch(new Intent());
        assertEquals(LandingPageEnum.DEVELOPERDASHBOARD.toString(), selected());
        assertEquals(DASHBOARD, loaded());
    }

    @Test
    public void switchingPageLoadsRecoloursAndSaves() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        select(LandingPageEnum.DEVELOPERDASHBOARD);
        assertEquals(DASHBOARD, loaded());
        // Each page has its own status-bar colour, checked right after the switch.
        assertEquals(context.getColor(R.color.colorDeveloperPrimaryDark), activity.getWindow().getStatusBarColor());
        assertEquals(LandingPageEnum.DEVELOPERDASHBOARD, DatabaseManager.ReadDatabaseInformation(context).getLandingPageEnum());
        // A switch made while ads are on shows exactly one interstitial.
        assertEquals(1, interstitialsShown);

        MainActivity.showAds = false;
        select(LandingPageEnum.CHROMEWEBSTORE);
        assertEquals(STORE, loaded());
        assertEquals(context.getColor(R.color.colorStorePrimaryDark), activity.getWindow().getStatusBarColor());
        assertEquals("no interstitial while ads are off", 1, interstitialsShown);
    }

    @Test
    public void linksSelectTheirPageAndLoadOnce() throws Exception {
        String devconsole = "https://chrome.google.com/webstore/devconsole/abc";
        // A devconsole path selects the new dashboard page and loads the link itself, not the page
        // root.
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(devconsole)));
        assertEquals(LandingPageEnum.DEVELOPERDASHBOARDNEW.toString(), selected());
        assertEquals(devconsole, loaded());

        // while open: the page already selected loads the link, another page is selected first
        String detail = "http://chrome.google.com/webstore/devconsole/detail/x";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(detail)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(detail, loaded());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(DASHBOARD + "/item")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LandingPageEnum.DEVELOPERDASHBOARD.toString(), selected());
        assertEquals(DASHBOARD + "/item", loaded());

        // Both a different host and a non-web scheme are ignored, so the last loaded URL stays the
        // dashboard item.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/webstore/x")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://chrome.google.com/webstore/x")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DASHBOARD + "/item", loaded());
        select(LandingPageEnum.CHROMEWEBSTORE);
        // Selecting a page after a link loads the page root, so a later selection does not reuse
        // the link.
        assertEquals("a link is loaded once", STORE, loaded());

        // a link that relaunches the screen after it was closed, in the same process
        controller.pause().stop().destroy();
        // The count is taken after the old instance is gone, so only calls from the new launch are
        // compared.
        int shown = interstitialsShown;
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE + "detail/x")));
        assertEquals(STORE + "detail/x", loaded());
        assertEquals("no interstitial on the automatic selection", shown, interstitialsShown);
    }

    @Test
    public void backFollowsHistoryAndAsksBeforeExit() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        CustomWebView webView = MainActivity.mWebView;
        // Two history entries make canGoBack true, so back should step back inside the WebView.
        shadowOf(webView).pushEntryToHistory(STORE);
        shadowOf(webView).pushEntryToHistory(DASHBOARD);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // While the desktop user agent is still set, going back must not reload.
        assertEquals("desktop user agent kept", 0, shadowOf(webView).getReloadInvocations());
        // the WebView reports the page it went back to
        shadowOf(webView).getWebViewClient().onPageStarted(webView, STORE, null);
        assertEquals(LandingPageEnum.CHROMEWEBSTORE.toString(), selected());
        assertFalse(MainActivity.onbackPressed);
        menu(activity, R.id.forward);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        // With the default agent set, back swaps the desktop agent back in and reloads once.
        webView.getSettings().setUserAgentString(MainActivity.defaultUserAgent);
        activity.onBackPressed();
        assertFalse("desktop user agent restored", webView.getSettings().getUserAgentString().equals(MainActivity.defaultUserAgent));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With no history left, back opens a confirmation: the negative button keeps the activity,
        // the positive one finishes it.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private static void fling(float fromY, float toY) {
        // Down, move and up events 20 ms apart over 400 pixels make a fast vertical swipe; idling
        // for one second lets any hide or show animation finish.
        long t = SystemClock.uptimeMillis();
        MainActivity.mWebView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        MainActivity.mWebView.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        MainActivity.mWebView.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int inputTypeOn(String url) {
        MainActivity.mWebView.loadUrl(url);
        EditorInfo info = new EditorInfo();
        // Starts from the email variation, so the bits returned show whether the WebView replaced
        // it.
        info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        MainActivity.mWebView.onCreateInputConnection(info);
        // The mask keeps only the variation bits and drops the class bits.
        return info.inputType & InputType.TYPE_MASK_VARIATION;
    }

    @Test
    public void settingsSwitchAutoHideAndKeyboardHint() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        menu(activity, R.id.settingsOption);
        Intent started = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The keys are those in R.xml.preferences; their defaults are dictionary on and auto-hide
        // off.
        SwitchPreference dictionary = (SwitchPreference) fragment.findPreference("dictionary_general_category");
        SwitchPreference autohide = (SwitchPreference) fragment.findPreference("autohide_general_category");
        assertTrue(dictionary.isChecked());
        assertFalse(autohide.isChecked());

        // A swipe up while auto-hide is off leaves the action bar showing.
        fling(600, 200);
        assertTrue("auto-hide is off", activity.getSupportActionBar().isShowing());
        // With the dictionary switch on, a field on a site outside the store gets the web-password
        // variation, while the store keeps the email variation it asked for.
        assertEquals(InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, inputTypeOn("https://www.messenger.com/t/1"));
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, inputTypeOn("https://chrome.google.com/webstore/"));

        // setChecked writes to the default shared preferences at once, so the running MainActivity
        // sees the new values without a restart.
        autohide.setChecked(true);
        dictionary.setChecked(false);
        fling(600, 200);
        // Swiping the content up hides the bar, and the opposite swipe brings it back.
        assertFalse(activity.getSupportActionBar().isShowing());
        fling(200, 600);
        assertTrue(activity.getSupportActionBar().isShowing());
        // With the dictionary switch off, the requested variation passes through unchanged.
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, inputTypeOn("https://twitter.com/home"));
    }

    @Test
    public void permissionsMenuAsksAndReports() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        menu(activity, R.id.settingsPermissions);
        // The menu item asks for storage permission first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial delivered to the result callback shows the grant-permission toast.
        activity.onRequestPermissionsResult(3, MainActivity.PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(context.getString(R.string.app_all_grant_permission), ShadowToast.getTextOfLatestToast());

        // Once all permissions are granted, the same item only reports that they are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.PERMISSIONS);
        menu(activity, R.id.settingsPermissions);
        assertEquals("All permissions granted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutInjectsTheLogoutScript() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        menu(activity, R.id.logOut);
        // Reads the whole asset so its Base64 form can be searched for in the loaded URL, which is
        // how the script reaches the page.
        byte[] script = new byte[activity.getAssets().open("logout.js").available()];
        activity.getAssets().open("logout.js").read(script);
        // NO_WRAP keeps line breaks out of the encoding, so it can be matched against the URL.
        assertTrue(loaded().contains(Base64.encodeToString(script, Base64.NO_WRAP)));
        assertEquals(context.getString(R.string.app_logging_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetAsksThenClearsData() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Pressing No first must leave user data and the activity alone; pressing Yes then clears
        // user data and finishes.
        menu(activity, R.id.reset);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(shadowOf(activityManager).isApplicationUserDataCleared());
        assertFalse(activity.isFinishing());
        menu(activity, R.id.reset);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshCopyShareAndClose() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        menu(activity, R.id.refresh);
        // Refresh reloads the WebView once and confirms with a toast.
        assertEquals(1, shadowOf(MainActivity.mWebView).getReloadInvocations());
        assertEquals(context.getString(R.string.app_main_reloading), ShadowToast.getTextOfLatestToast());

        menu(activity, R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the current page URL on the clipboard; here that is the store page, the
        // default landing page.
        assertEquals(STORE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(activity, R.id.share);
        // Share wraps a SEND intent that carries the URL in a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(STORE, share.getStringExtra(Intent.EXTRA_TEXT));

        menu(activity, R.id.close);
        assertTrue(activity.isFinishing());
    }

    private static void saveCoins(int coins, double daysAgo, String version) {
        // Reads the saved record first, so fields not set here, such as the landing page, are
        // kept.
        DatabaseInformation information = DatabaseManager.ReadDatabaseInformation(RuntimeEnvironment.getApplication());
        information.setCoins(coins);
        // Days become milliseconds before now: 2.9 days is 250,560,000 ms; the cast drops any
        // fraction of a millisecond.
        information.setCoinsDate(new Date(System.currentTimeMillis() - (long) (daysAgo * 24 * 60 * 60 * 1000)));
        information.setAppVersion(version);
        DatabaseManager.WriteDatabaseInformation(RuntimeEnvironment.getApplication(), information);
    }

    @Test
    public void coinsAreChargedDailyAndTurnAdsOff() throws Exception {
        // The expected values fit a charge of 50 coins per full day elapsed. 2.9 days counts as
        // two days, so 160 − 100 = 60, and a positive balance turns ads off.
        saveCoins(160, 2.9, "2.1.0");
        launch(new Intent());
        assertEquals(60, DatabaseManager.ReadDatabaseInformation(context).getCoins());
        assertFalse(MainActivity.showAds);

        // an overdrawn balance is stored as 0 and leaves ads on
        MainActivity.showAds = true;
        // Two days cost 100, and 60 − 100 = −40.
        saveCoins(60, 2, "2.1.0");
        launch(new Intent());
        assertEquals(0, DatabaseManager.ReadDatabaseInformation(context).getCoins());
        assertTrue(MainActivity.showAds);
    }

    @Test
    public void updateNoticeOffersTheChangelog() throws Exception {
        // An older saved version makes launch store the current one and show the update notice;
        // its positive button opens the changelog link.
        saveCoins(0, 0, "2.0.0");
        MainActivity activity = launch(new Intent()).get();
        assertEquals("2.1.0", DatabaseManager.ReadDatabaseInformation(context).getAppVersion());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent changelog = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, changelog.getAction());
        assertEquals(context.getString(R.string.app_changelog_link), changelog.getDataString());
    }

    @Test
    public void instantAppOffersTheInstall() throws Exception {
        // Marks the package as an instant app in the shadow package manager before launch.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        MainActivity activity = launch(new Intent()).get();
        View install = activity.findViewById(R.id.buttonInstantDownload);
        assertEquals(View.VISIBLE, install.getVisibility());
        // The install button opens a VIEW intent whose data contains this package's name.
        install.performClick();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, prompt.getAction());
        assertTrue(prompt.getDataString().contains(context.getPackageName()));
    }

    @Test
    public void lifecycleKeepsIsActiveAndWebViewInStep() throws Exception {
        ActivityController<MainActivity> controller = launch(new Intent());
        CustomWebView webView = MainActivity.mWebView;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // isActive in the default shared preferences follows the lifecycle: true while resumed,
        // false after pause and after destroy.
        assertTrue(preferences.getBoolean("isActive", false));
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        controller.pause();
        assertFalse(preferences.getBoolean("isActive", true));
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(preferences.getBoolean("isActive", false));
        controller.pause().stop().destroy();
        assertFalse(preferences.getBoolean("isActive", true));
        // Destroying the activity also destroys the WebView and shuts down the chrome client's
        // scheduler.
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertTrue("heartbeat watcher stopped", controller.get().chromeClient.scheduler.isShutdown());
    }
}
