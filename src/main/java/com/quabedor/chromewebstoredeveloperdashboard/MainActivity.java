/*
 * Hosts one web view that shows the store front or one of two developer dashboards, chosen through
 * an action-bar spinner, an incoming link or the stored landing page. onCreate sets up the web
 * view, charges premium coins against the days that have passed, loads an interstitial ad and
 * starts billing. It then sends the launch intent through onNewIntent. The first spinner
 * selection, made after onCreateOptionsMenu sets up the spinner, loads the page and clears
 * firstRun. Most fields are public and static, so they hold the objects of the most recently
 * created activity. Interstitials appear only while showAds is true, and either enough coins or a
 * remove_ads purchase turns it off.
 */
package com.quabedor.chromewebstoredeveloperdashboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.instantapps.InstantApps;
import com.quabedor.checkout.CheckoutApplication;
import com.quabedor.checkout.InAppMainActivity;
import com.quabedor.utils.DatabaseInformation;
import com.quabedor.utils.DatabaseManager;
import com.quabedor.utils.LandingPageEnum;
import com.quabedor.utils.ScriptsEnum;

import im.delight.android.webview.AdvancedWebView;

import java.util.Date;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Purchases;
import org.solovyev.android.checkout.RequestListener;

public class MainActivity extends AppCompatActivity implements AdvancedWebView.Listener, AdapterView.OnItemSelectedListener {

    /**
     * Default shared preferences; the fling handler reads the auto-hide option from them.
     */
    public static SharedPreferences sharedPrefs;
    /**
     * In-memory record loaded in onCreate. Changes to coins, dates, version and landing page are
     * stored only when DatabaseManager.WriteDatabaseInformation runs, as at the end of onCreate
     * and in changedSpinner.
     */
    public static DatabaseInformation databaseInformation;
    /**
     * Set to true before each back or forward navigation of the web view.
     */
    public static boolean onbackPressed = false;
    /**
     * Latest created instance; the static changedSpinner reaches the action bar and window through
     * it.
     */
    public static Activity activity;
    public static ProgressBar progressBar;
    private InterstitialAd interstitialAd;
    /**
     * Set by the ad listener when an ad is ready and cleared when one is displayed or dismissed,
     * so show() is only called on a loaded ad.
     */
    private boolean interstitialAdLoaded = false;
    /**
     * Request codes matched in onRequestPermissionsResult; this class requests only the read/write
     * code directly.
     */
    static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    static final int MY_PERMISSIONS_REQUEST_MICROPHONE_CAMERA = 2;
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL = 3;
    /**
     * Permissions checked and requested by the Permissions menu item.
     */
    public static String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static FrameLayout customViewContainer;
    public static android.webkit.WebChromeClient.CustomViewCallback customViewCallback;
    public static View mCustomView;
    /**
     * The web view's own user agent, captured before the desktop string replaces it.
     * onButtonClickExtensionDownload switches to it, and onBackPressed uses it to detect that
     * switch.
     */
    public static String defaultUserAgent = "";
    /**
     * True until the first spinner selection has loaded a page. While it is true, handleIntentsRun
     * does nothing and onItemSelected shows no interstitial.
     */
    public static boolean firstRun = true;
    public static CustomWebView mWebView;
    /**
     * Starts true. Coins in onCreate or a remove_ads purchase set it to false, and nothing in this
     * class sets it back to true, so it stays false for the rest of the process.
     */
    public static boolean showAds = true;
    public static Spinner spinner;
    /**
     * Kept as a field so permission results can reach its pending geolocation callback and
     * permission request, and so onDestroy can shut down its scheduler.
     */
    public WebChromeClient chromeClient = new WebChromeClient();
    /**
     * Link from a VIEW intent that is waiting to be loaded; empty means the selected item's
     * default page. onItemSelected empties it after one use.
     */
    private String intentLoadedUrl = "";
    /**
     * Spinner entry for the pending link. Its toString must equal an entry of
     * spinner_list_item_array, or getPosition will not find it.
     */
    private LandingPageEnum intentLoadedEnum = LandingPageEnum.CHROMEWEBSTORE;
    private ActivityCheckout checkout;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        
        progressBar = findViewById(R.id.progressBar);
        mWebView = findViewById(R.id.activity_home_webview);
        
        // Fling events from the web view go to CustomGestureListener, which hides or shows the
        // action bar.
        final GestureDetector gestureDetector = new GestureDetector(new CustomGestureListener());
        mWebView.setGestureDetector(gestureDetector);
        
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        databaseInformation = DatabaseManager.ReadDatabaseInformation(getApplicationContext());
        // A missing version is filled with the current one, so a fresh install never reaches the
        // update dialog below; only a stored version that differs does.
        if (databaseInformation.getAppVersion() == null || databaseInformation.getAppVersion().equalsIgnoreCase("")) {
            databaseInformation.setAppVersion("2.1.0");
        }
        // A missing coin date starts the day count from now, which gives a zero-day difference
        // below.
        if (databaseInformation.getCoinsDate() == null) {
            databaseInformation.setCoinsDate(new Date());
        }
        
        customViewContainer = findViewById(R.id.customViewContainer);
        
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

	    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSaveFormData(true);
        webSettings.setAllowContentAccess(true);
        
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setAppCacheEnabled(true);
	    webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	    // Geolocation data is kept under the app's database directory.
	    webSettings.setGeolocationDatabasePath(getDatabasePath("Geo-Locations").getAbsolutePath());

        mWebView.setInitialScale(100);
        // Registers this activity for page events; onPageStarted is the only one with work to do.
        mWebView.setListener(this, this);
	    mWebView.setGeolocationEnabled(true);
	    mWebView.setMixedContentAllowed(true);
	    mWebView.setCookiesEnabled(true);
        mWebView.setThirdPartyCookiesEnabled(true);
        // Read before the next line overwrites it, so the device's own agent stays available for
        // the extension download and for back handling.
        defaultUserAgent = mWebView.getSettings().getUserAgentString();
        // Pages load under this fixed desktop user agent instead of the device's own.
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
        
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(chromeClient);

        // Billing setup failures are swallowed, so checkout may stay null or unstarted; onDestroy
        // checks for null before stopping it. Once billing is ready, HistoryLoader looks for a
        // remove_ads purchase.
        try {
            checkout = Checkout.forActivity(this, CheckoutApplication.get(this).getBilling());
            checkout.start();
            checkout.whenReady(new HistoryLoader());
        }
        catch(Exception ex) {

        }

        //validate if premium is valid or expired
        Date today = new Date();
        // Counts the whole days since the coins were last charged. Integer division truncates, so
        // 47 hours counts as 1 day, and a date in the future gives 0 or less, which changes
        // nothing.
        long diff = today.getTime() - databaseInformation.getCoinsDate().getTime();
        int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
        int coins = databaseInformation.getCoins();
        if (diffDays  > 0) {

            // Fifty coins are charged per elapsed day. Example: 120 coins after 2 days leaves 20,
            // so ads go off. After 3 days the result is -30; the stored value is clamped to 0 and
            // ads stay on.
            coins = databaseInformation.getCoins() - (diffDays * 50);
            if (coins < 0) {
                databaseInformation.setCoins(0);
            }
            else {
                databaseInformation.setCoins(coins);
            }
            // Less than one full day leaves the date alone, so the time keeps adding up; once a
            // charge is made, counting restarts from now.
            databaseInformation.setCoinsDate(today);
        }

        // The local value decides here, not the clamped stored one; a result of zero or below
        // leaves showAds unchanged.
        if (coins > 0) {
            showAds = false;
        }

        // Shows the update dialog once for each version change, then records the current version
        // so later launches skip it.
        if (!databaseInformation.getAppVersion().equalsIgnoreCase("2.1.0")) {

            appUpdatedShowDialog();
            databaseInformation.setAppVersion("2.1.0");
        }

        // A new ad is requested after each display or dismissal. Load errors are only logged and
        // leave the loaded flag false.
        interstitialAd = new InterstitialAd(this, getString(R.string.fan_interstitial_ad_unit));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

                // Clearing the flag before reloading keeps the ad that was just shown from being
                // shown again.
                interstitialAdLoaded = false;
                interstitialAd.loadAd();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

                interstitialAdLoaded = false;
                interstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("##", "Interstitial ad failed to load: " + adError.getErrorMessage());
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
        interstitialAd.loadAd();

        // Stores the coin, date and version changes made above in one write.
        DatabaseManager.WriteDatabaseInformation(getApplicationContext(), databaseInformation);

        try {

            //if running as an instant app then show the download button
            if (InstantApps.isInstantApp(getApplicationContext())) {

                Button buttonInstantDownload = findViewById(R.id.buttonInstantDownload);
                buttonInstantDownload.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception ex) { }

        // The launch intent goes through the same path as later intents. firstRun is set back to
        // true for each new activity, so handleIntentsRun does nothing, and the stored URL is
        // applied by onCreateOptionsMenu when it makes the first spinner selection.
        firstRun = true;
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        String type = intent.getType();

        // Shared plain text goes to handleIntents with type 1 and VIEW links with type 2. Other
        // actions, and SEND without a type, are ignored.
        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if ("text/plain".equals(type)) {
                handleIntents(intent, 1);
            }
        }
        else if (Intent.ACTION_VIEW.equals(action)) {

            handleIntents(intent, 2);
        }
    }

    /**
     * For type 2, only http or https links on the store host are accepted, and the link's landing
     * page is recorded. A rejected link leaves the pending URL and enum as they were.
     */
    void handleIntents(Intent intent, int type) {

        if (type == 2)
        {
            Uri data = intent.getData();
            String intentString = intent.getDataString();
            boolean isValidUri = false;
            if (data != null && intentString != null) {

                String host = data.getHost();
                String scheme = data.getScheme();
                if (host != null && host.equalsIgnoreCase("chrome.google.com")
                        && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)))
                {
                    // The order matters: the dashboard paths also contain /webstore/, so the
                    // general store test must come last. Example: a link with the path
                    // /webstore/devconsole/x sets DEVELOPERDASHBOARDNEW, not CHROMEWEBSTORE.
                    if (intentString.indexOf("/webstore/developer/dashboard") >= 0) {

                        intentLoadedEnum = LandingPageEnum.DEVELOPERDASHBOARD;
                        isValidUri = true;
                    }
                    else if (intentString.indexOf("/webstore/devconsole") >= 0) {

                        intentLoadedEnum = LandingPageEnum.DEVELOPERDASHBOARDNEW;
                        isValidUri = true;
                    }
                    else if (intentString.indexOf("/webstore/") >= 0) {

                        intentLoadedEnum = LandingPageEnum.CHROMEWEBSTORE;
                        isValidUri = true;
                    }
                }

                if (isValidUri) {

                    intentLoadedUrl = intentString;
                    handleIntentsRun();
                }

            }
        }
        else if (type == 1) {

            intent.getStringExtra(Intent.EXTRA_TEXT);
        }
    }

    /**
     * Applies a pending link once the spinner exists and the first selection is done; before that,
     * onCreateOptionsMenu applies it. The adapter is built only to map the enum to a position in
     * the same array resource.
     */
    public void handleIntentsRun() {

        if (!firstRun && spinner != null) {

            ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                    R.array.spinner_list_item_array, android.R.layout.simple_spinner_item);

            // setSelection on the position already selected fires no selection event, so
            // onItemSelected is called directly to load the link in that case.
            if (spinner.getSelectedItemPosition() == spinnerAdapter.getPosition(intentLoadedEnum.toString())) {

                onItemSelected(spinner, null, spinnerAdapter.getPosition(intentLoadedEnum.toString()), 0);
            }
            else { spinner.setSelection(spinnerAdapter.getPosition(intentLoadedEnum.toString())); }
        }
    }

    @Override
    public void onBackPressed() {

        // Back steps through the web history first; the exit dialog appears only when there is no
        // history left.
        if (mWebView.canGoBack()) {

            onbackPressed = true;

            WebSettings webSettings = mWebView.getSettings();
            mWebView.goBack();

            // If the extension download button switched to the device's own agent, going back
            // restores the desktop agent and reloads, so the earlier page shows under it.
            if (webSettings.getUserAgentString().equalsIgnoreCase(defaultUserAgent)) {

                webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                mWebView.reload();
            }
        } else {

            AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
            exitDialog.setTitle(getString(R.string.dialog_exit));
            exitDialog.setMessage(getString(R.string.dialog_exit_desc));
            exitDialog.setPositiveButton(getString(R.string.dialog_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            exitDialog.setNegativeButton(getString(R.string.dialog_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = exitDialog.create();
            alertDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater menuInflater = getMenuInflater();
        // Each call builds a new spinner and replaces the static reference. Setting its selection
        // leads to onItemSelected, which loads the first page.
        menuInflater.inflate(R.menu.android_action_bar_spinner_menu, menu);

        MenuItem spinnerItem = menu.findItem(R.id.spinner);
        spinner = (Spinner) MenuItemCompat.getActionView(spinnerItem);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_list_item_array, R.layout.spinner_list_item);

        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(this);

        // A link from the launch intent takes priority over the stored landing page.
        if (intentLoadedUrl.equals("")) {

            spinner.setSelection(spinnerAdapter.getPosition(databaseInformation.getLandingPageEnum().toString()));
        }
        else {

            spinner.setSelection(spinnerAdapter.getPosition(intentLoadedEnum.toString()));
        }
        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        // Items are matched to enum names ignoring case. An item that matches none still clears
        // the pending link and may show an ad.
        String selectedItem = adapterView.getItemAtPosition(position).toString();
        if (selectedItem.equalsIgnoreCase(LandingPageEnum.DEVELOPERDASHBOARD.toString())) {

            Toast.makeText(this, "Developer Dashboard", Toast.LENGTH_SHORT).show();

            // A pending link replaces the default address of the page the selection matched.
            if (intentLoadedUrl.equals("")) {

                mWebView.loadUrl("https://chrome.google.com/webstore/developer/dashboard");
            }
            else {

                mWebView.loadUrl(intentLoadedUrl);
            }

            changedSpinner(LandingPageEnum.DEVELOPERDASHBOARD);
        }
        else if (selectedItem.equalsIgnoreCase(LandingPageEnum.DEVELOPERDASHBOARDNEW.toString())) {

            Toast.makeText(this, "New Dev Dashboard", Toast.LENGTH_SHORT).show();

            if (intentLoadedUrl.equals("")) {

                mWebView.loadUrl("https://chrome.google.com/webstore/devconsole");
            }
            else {

                mWebView.loadUrl(intentLoadedUrl);
            }

            changedSpinner(LandingPageEnum.DEVELOPERDASHBOARDNEW);
        }
        else if (selectedItem.equalsIgnoreCase(LandingPageEnum.CHROMEWEBSTORE.toString())) {

            Toast.makeText(this, "Chrome Web Store", Toast.LENGTH_SHORT).show();

            if (intentLoadedUrl.equals("")) {

                mWebView.loadUrl("https://chrome.google.com/webstore/");
            }
            else {

                mWebView.loadUrl(intentLoadedUrl);
            }

            changedSpinner(LandingPageEnum.CHROMEWEBSTORE);
        }

        // Clearing the link here means it applies to one selection only; later choices load the
        // default pages.
        intentLoadedUrl = "";
        // The automatic selection at startup never shows an interstitial. After that, one is shown
        // only when ads are on and one has loaded.
        if (interstitialAdLoaded && !firstRun && showAds) {

            interstitialAd.show();
        }

        if (firstRun) {
            firstRun = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Stores the choice as the next landing page and, on API 21 and later, recolors the action bar
     * and status bar; both dashboard entries use the developer colors. It relies on activity being
     * set, so it must run after onCreate, and it writes the record on every call, even for an
     * argument matching no branch.
     */
    public static void changedSpinner(LandingPageEnum landingPageEnum) {

        if (landingPageEnum == LandingPageEnum.DEVELOPERDASHBOARD) {

            databaseInformation.setLandingPageEnum(LandingPageEnum.DEVELOPERDASHBOARD);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.colorDeveloperPrimary)));
                Window window = activity.getWindow();
                window.setStatusBarColor(activity.getResources().getColor(R.color.colorDeveloperPrimaryDark));
            }
        }
        else if (landingPageEnum == LandingPageEnum.DEVELOPERDASHBOARDNEW) {

            databaseInformation.setLandingPageEnum(LandingPageEnum.DEVELOPERDASHBOARDNEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.colorDeveloperPrimary)));
                Window window = activity.getWindow();
                window.setStatusBarColor(activity.getResources().getColor(R.color.colorDeveloperPrimaryDark));
            }
        }
        else if (landingPageEnum == LandingPageEnum.CHROMEWEBSTORE) {

            databaseInformation.setLandingPageEnum(LandingPageEnum.CHROMEWEBSTORE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.colorStorePrimary)));
                Window window = activity.getWindow();
                window.setStatusBarColor(activity.getResources().getColor(R.color.colorStorePrimaryDark));
            }
        }

        DatabaseManager.WriteDatabaseInformation(activity.getApplicationContext(), databaseInformation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch returns true, so each item counts as handled, including unknown ids.
        int id = item.getItemId();
        if (id == R.id.refresh) {

            Toast.makeText(this, getString(R.string.app_main_reloading), Toast.LENGTH_SHORT).show();
            mWebView.reload();
        }
        else if (id == R.id.settingsOption) {

            Toast.makeText(this, getString(R.string.app_main_settings), Toast.LENGTH_SHORT).show();
            try {
                Intent intent = new Intent();
                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);
            }
            catch(Exception ex) {
                Toast.makeText(this, getString(R.string.app_error_executing), Toast.LENGTH_SHORT).show();
            }

            // The interstitial is shown right after the new activity starts, when ads are on and
            // one has loaded.
            if (interstitialAdLoaded && showAds) {
                interstitialAd.show();
            }
        }
        else if (id == R.id.settingsPermissions) {

            //get read & write permission
            if (!hasPermissions(this, PERMISSIONS)) {
                // The result arrives in onRequestPermissionsResult under the read/write code.
                ActivityCompat.requestPermissions(this, PERMISSIONS, MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL);
            } else {

                Toast.makeText(this, "All permissions granted.", Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.logOut) {

            // Both scripts go through the static injectJS one after the other, jQuery first.
            WebViewClient.injectJS(ScriptsEnum.JQUERY);
            WebViewClient.injectJS(ScriptsEnum.LOGOUT);
            Toast.makeText(this, getString(R.string.app_logging_out), Toast.LENGTH_SHORT).show();

        }
        else if (id == R.id.reset) {

            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
            deleteDialog.setTitle(getString(R.string.app_reset));
            deleteDialog.setMessage(getString(R.string.app_reset_description));

            deleteDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    try {
                        // Errors are ignored, so finish() still runs after the attempt to clear
                        // data.
                        deleteAppData();
                    }
                    catch (Exception ex) {

                    }

                    finish();
                }
            });
            deleteDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = deleteDialog.create();
            alertDialog.show();
        }
        else if (id == R.id.forward) {

            // Going forward sets the same flag as going back before it navigates.
            if (mWebView.canGoForward()) {

                onbackPressed = true;
                mWebView.goForward();
            }
        }
        else if (id == R.id.premium) {

            Toast.makeText(this, "Premium", Toast.LENGTH_SHORT).show();
            try {
                Intent intent = new Intent();
                intent.setClass(this, InAppMainActivity.class);
                startActivity(intent);
            }
            catch(Exception ex) {
                Toast.makeText(this, getString(R.string.app_error_executing), Toast.LENGTH_SHORT).show();
            }

            if (interstitialAdLoaded && showAds) {
                interstitialAd.show();
            }
        }
        else if (id == R.id.premiumFree) {

            Toast.makeText(this, "Free Premium", Toast.LENGTH_SHORT).show();
            try {
                Intent intent = new Intent();
                intent.setClass(this, FreePremiumActivity.class);
                startActivity(intent);
            }
            catch(Exception ex) {
                Toast.makeText(this, getString(R.string.app_error_executing), Toast.LENGTH_SHORT).show();
            }

            if (interstitialAdLoaded && showAds) {
                interstitialAd.show();
            }
        }
        else if (id == R.id.close) {

            finish();
        }
        else if (id == R.id.copy) {

            // Any failure while reading the URL or using the clipboard ends in the error toast.
            try {
                String url = mWebView.getUrl();
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", url);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(this, getString(R.string.app_url_copy), Toast.LENGTH_SHORT).show();
            }
            catch(Exception ex) {
                Toast.makeText(this, getString(R.string.app_error_executing), Toast.LENGTH_SHORT).show();
            }
        }
        else if (id == R.id.share) {

            try {
                String url = mWebView.getUrl();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_share));
                share.putExtra(Intent.EXTRA_TEXT, url);

                startActivity(Intent.createChooser(share, getString(R.string.app_share_via)));
            }
            catch(Exception ex) {
                Toast.makeText(this, getString(R.string.app_error_executing), Toast.LENGTH_SHORT).show();
            }
        }

        return true;
    }

    /**
     * When the auto-hide preference is on, an upward fling hides the action bar and a downward
     * fling shows it; with the preference off, every fling shows the bar. It returns false on
     * every path, so the fling is never consumed.
     */
    private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

        @SuppressWarnings("deprecation")
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean autohideGeneral = sharedPrefs.getBoolean("autohide_general_category", false);
            if (autohideGeneral) {

                // Flings involving more than one pointer are ignored.
                if (e1 != null && e2 != null && (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)) {

                    return false;
                }
                else if (e1 != null && e2 != null) {

                    try {
                        // The fling needs more than 20 pixels of vertical travel. Example:
                        // starting at y 500 and ending at y 450 gives 50, an upward swipe, so the
                        // bar hides; a 10-pixel move does nothing.
                        if (e1.getY() - e2.getY() > 20) {

                            getSupportActionBar().hide();
                            mWebView.invalidate();
                        }
                        else if (e2.getY() - e1.getY() > 20) {

                            getSupportActionBar().show();
                            mWebView.invalidate();
                        }
                    }
                    catch (Exception e) {
                        mWebView.invalidate();
                    }

                    return false;
                }
                else {

                    return false;
                }
            }
            else {
                getSupportActionBar().show();
            }

            return false;
        }
    }

    public void onButtonClickDownload(View view){
        try {

            // The install prompt gets SplashActivity as the entry point after install, started in
            // a new task that clears any old one. Failures are ignored.
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            InstantApps.showInstallPrompt(this, intent,  /*requestCode=*/0,  /*referrer=*/"InstantApp");
        }
        catch(Exception ex) {}
    }

    public void onButtonClickExtensionDownload(View view){

        // Switches to the device's own user agent and reloads the page; the next back step in
        // onBackPressed switches to the desktop agent again.
        mWebView.getSettings().setUserAgentString(defaultUserAgent);
        mWebView.reload();
    }

    private void deleteAppData() {
        // API 19 and later clear data through ActivityManager; older versions run the package
        // manager's clear command on the app's own package.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {//4.4
            ((ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
        } else {
            try {
                String packageName = getApplicationContext().getPackageName();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("pm clear " + packageName);
            }
            catch (Exception e) {e.printStackTrace();}
        }
    }

    public void appUpdatedShowDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Not cancelable, so it closes only through one of its buttons.
        alert.setCancelable(false);
        alert.setTitle(getString(R.string.dialog_updated));
        alert.setMessage(getString(R.string.app_name) + " " + getString(R.string.dialog_updated_desc_1) + "2.1.0" + getString(R.string.dialog_updated_desc_2));

        alert.setPositiveButton("Changelog", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    Uri uri = Uri.parse(getString(R.string.app_changelog_link));
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
                catch (Exception ex) { }
            }
        });

        alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // Forwarded so the web view receives the results of activities it launched.
        mWebView.onActivityResult(requestCode, resultCode, i);
    }

    /**
     * These listener callbacks take no action; page progress is handled only in onPageStarted.
     */
    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) { }

    @Override
    public void onExternalPageRequest(String url) { }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) { }

    @Override
    public void onPageFinished(String url) { }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        
        // Each page start posts a message that hides the progress bar 40000 ms later. A new
        // handler is created per page, so several messages may be pending at once.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                progressBar.setVisibility(View.GONE);
            }
        };
        handler.sendMessageDelayed(new Message(), 40000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For location the first result decides. A grant lets the pending web origin use
        // geolocation and remembers the choice; a refusal or cancellation denies it without
        // remembering.
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (chromeClient.mGeolocationCallback != null) {
                    chromeClient.mGeolocationCallback.invoke(chromeClient.mGeoLocationRequestOrigin, true, true);
                }
            } else {

                Toast.makeText(this, getString(R.string.app_gps_grant_permission), Toast.LENGTH_SHORT).show();
                if (chromeClient.mGeolocationCallback != null) {
                    chromeClient.mGeolocationCallback.invoke(chromeClient.mGeoLocationRequestOrigin, false, false);
                }
            }
        }
        else if (requestCode == MY_PERMISSIONS_REQUEST_MICROPHONE_CAMERA) {

            // On API 21 and later the pending web permission request is granted every resource it
            // asked for; this branch does not read grantResults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (chromeClient.mPermissionRequest != null) {
                    chromeClient.mPermissionRequest.grant(chromeClient.mPermissionRequest.getResources());
                }
            }
        }
        else if (requestCode == MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL) {

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // When the first permission is granted, each later one that was denied is named in
                // its own toast.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, getString(R.string.app_all_grant_permission) + " " + permissions[i], Toast.LENGTH_LONG).show();
                    }
                }

            } else {

                Toast.makeText(this, getString(R.string.app_all_grant_permission), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true when every listed permission is granted; a null context, a null array or an
     * empty list also gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onPause()
    {
        // isActive records whether the activity is in the foreground: false here and in onDestroy,
        // true in onResume. commit writes it at once. pauseTimers pauses timers for every web view
        // in the process until resumeTimers runs.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isActive",false).commit();
        if (mWebView != null) {

            mWebView.onPause();
            mWebView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isActive",false).commit();
        if (mWebView != null) {

            mWebView.destroy();
            // Clearing the static reference stops later calls from reaching a destroyed view;
            // onPause and onResume check for null before using it.
            mWebView = null;
        }

        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        // Shuts down the chrome client's scheduler and stops billing; checkout is null if setup
        // threw in onCreate.
        chromeClient.scheduler.shutdown();
        if (checkout != null) {
            checkout.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isActive",true).commit();
        if (mWebView != null) {

            mWebView.onResume();
            mWebView.resumeTimers();
        }
        super.onResume();
    }

    /**
     * Billing listener started from onCreate. Once billing is ready, it checks that purchase
     * history is supported, then loads the whole in-app history with no continuation token and
     * passes it to its own onSuccess. It writes the static showAds, so it is not tied to any one
     * activity instance.
     */
    public static class HistoryLoader extends Checkout.EmptyListener implements RequestListener<Purchases> {
        @Override
        public void onReady(@Nonnull final BillingRequests requests) {
            requests.isGetPurchaseHistorySupported("inapp", new EmptyRequestListener<Object>() {
                @Override
                public void onSuccess(@Nonnull Object o) {
                    requests.getWholePurchaseHistory("inapp", null, HistoryLoader.this);
                }
            });
        }

        @Override
        public void onSuccess(@Nonnull Purchases list) {
            // Any purchase whose SKU is remove_ads, ignoring case, turns ads off. Errors while
            // reading the list are ignored and leave showAds unchanged.
            try {
                for (int i = 0; i < list.list.size(); i++) {
                    String value = list.list.get(i).sku;
                    if (value.equalsIgnoreCase("remove_ads")) {
                        showAds = false;
                        break;
                    }
                }
            }
            catch(Exception ex) {

            }
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
        }
    }
}
