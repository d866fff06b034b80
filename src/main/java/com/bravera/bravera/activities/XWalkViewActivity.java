/*
 * Hosts the app's web interface in a WebView inside one activity. On create it checks permissions,
 * prepares storage paths and server URLs, then either loads a web package already extracted on the
 * device or downloads and extracts a fresh one. Startup runs through onCreate,
 * initializeApplicationConstants and startupXWalkViewActivity; the download and update-check tasks
 * report back through onTaskCompleted, which branches on the tag string each task was built with.
 * A static singleton points at the live instance so other code can reach its WebView, JavaScript
 * interface, sound, NFC and progress helpers. Storage strings such as webPackageVersion and
 * webPackageExtractedPath carry state between these steps.
 */
package com.bravera.bravera.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.R;
import com.bravera.bravera.fragments.SplashScreenFragment;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.FCMTokenRegisterer;
import com.bravera.bravera.helpers.NfcUtilities;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.barcode.Honeywell;
import com.bravera.bravera.helpers.navigation.Navigation;
import com.bravera.bravera.helpers.permission.PermissionsRequest;
import com.bravera.bravera.helpers.permission.PermissionsRequestCallback;
import com.bravera.bravera.helpers.webview.WebView;
import com.bravera.bravera.helpers.webview.WebViewInflater;
import com.bravera.bravera.helpers.webview.WebViewOutdatedInflater;
import com.bravera.bravera.interfaces.JavaScriptInterface;
import com.bravera.bravera.interfaces.NativeWrapperBuilder;
import com.bravera.bravera.interfaces.OnTaskCompletedInterface;
import com.bravera.bravera.interfaces.event.Event;
import com.bravera.bravera.interfaces.event.EventDispatcherSingleton;
import com.bravera.bravera.interfaces.event.EventTypes;
import com.bravera.bravera.migration.MigrateExternalStorage;
import com.bravera.bravera.migration.PodImageXmlMigrator;
import com.bravera.bravera.receivers.BarcodeReceiver;
import com.bravera.bravera.receivers.HealthUpdateReceiver;
import com.bravera.bravera.receivers.TrackingAlarmBroadcastReceiver;
import com.bravera.bravera.services.DataPostService;
import com.bravera.bravera.services.LocationService;
import com.bravera.bravera.tasks.FileDownloadAsyncTask;
import com.bravera.bravera.tasks.HttpRequestAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTaskCompletedInterface so the async tasks built below can take this activity as
 * their listener and return results to onTaskCompleted. Also implements the permissions result
 * callback, so answers to requestPermissions arrive in onRequestPermissionsResult.
 */
public class XWalkViewActivity extends FragmentActivity implements OnTaskCompletedInterface,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Runs once when the class is loaded, before any instance exists. If the named native library
     * cannot be found, System.loadLibrary throws UnsatisfiedLinkError, which is not caught here,
     * so the class fails to initialise and the activity cannot start.
     */
    static
    {
        CustomLog.d("XWalkViewActivity","Loading OpenCV");
        System.loadLibrary("opencv_java3");
        CustomLog.d("XWalkViewActivity","Loaded OpenCV Successfully");
    }

    // Class string constants
    protected final static String LOG_TAG = "XWalkViewActivity";
    protected static final String JAVASCRIPT_INTERFACE_NAME = "NativeInterface";
    /**
     * Tag under which the splash fragment is added. showSplashScreen looks it up by this tag so an
     * existing splash is reused instead of a second one being stacked.
     */
    private static final String TAG_SPLASH_SCREEN = "splashScreen";

    // Permissions related intents
    private static final int PERMISSION_REQUEST_MANDATORY = 10;
    /**
     * Request codes that tell the two permission flows apart in onRequestPermissionsResult; a
     * result with any other code is ignored there.
     */
    private static final int PERMISSION_REQUEST_OPTIONAL = 20;

    // Class singleton
    private static XWalkViewActivity singleton = null;

    // Activity intter-class communication
    private BraveRaApplication application;
    /**
     * Pending optional permission requests, created lazily by requestOptionalPermissions. An entry
     * is removed once a result matching its permissions has fired its callback.
     */
    private ArrayList<PermissionsRequest> permissionsRequests;

    // Basic XWalkViewActivity components
    private JavaScriptInterface javaScriptInterface;

    // Views or view groups
    protected WebView webView = null;
    /**
     * Created lazily by getLoadingProgress and reused; errorExit fills it with an error message
     * before the delayed exit.
     */
    public ProgressDialog loadingProgress;
    /**
     * Non-null while this class believes the splash is shown: showSplashScreen sets it and
     * hideSplashScreen clears it after removing the fragment.
     */
    private SplashScreenFragment mSplashScreenFragment;

    // Async Tasks
    public FileDownloadAsyncTask fileDownloadAsyncTask;

    // Services or service related helpers
    public Navigation navigation;
    /**
     * Both helpers are created in startupXWalkViewActivity and released and nulled in onDestroy.
     * They stay null if startup stops early because the WebView could not be initialised.
     */
    public Honeywell honeywell;

    // soundpool for playing barcode beeps
    public SoundPool soundPool;
    /**
     * Sound id returned by soundPool.load in startup, used by playBeep.
     */
    public int beepSoundID;
    /**
     * Ratio of the current to the maximum music-stream volume, so between 0 and 1; for example, 6
     * of 15 gives 0.4. Set to 0 when no AudioManager is available, which makes beeps silent.
     */
    float beepVolume;

    //Nfc manager
    private NfcAdapter nfcAdapter;
    /**
     * Built in initializeNfc and handed to foreground dispatch; it relaunches this activity class
     * so tag intents reach onNewIntent.
     */
    private PendingIntent nfcPendingIntent;

    /**
     * Called from onCreate, so the most recently created instance replaces any earlier one.
     */
    public static void updateInstance(XWalkViewActivity newInstance) {
        singleton = newInstance;
    }

    /**
     * Returns null before any onCreate and after onDestroy has cleared it, so callers elsewhere
     * must allow for null.
     */
    public static XWalkViewActivity getInstance() {
        return singleton;
    }

    /**
     * Only called from onDestroy, and only when the stored instance is the one being destroyed.
     */
    public static void clearInstance() {
        singleton = null;
    }

    /**
     * Order matters: super.onCreate runs before the application is read, and the window feature is
     * requested before setContentView runs later in startup. When permissions are missing, startup
     * is deferred to onRequestPermissionsResult rather than continuing here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.d(LOG_TAG, "onCreate called for: " + this);

        super.onCreate(savedInstanceState);

        application = (BraveRaApplication) getApplication();
        // Runs before this instance becomes the singleton on the next line.
        application.enforceSingleInstanceOfActivity(this);

        // Turn singleton into this instance
        updateInstance(this);

        // Android only accepts requestFeature before content is added to the window.
        // setContentView is called later in startupXWalkViewActivity, so this call must stay ahead
        // of it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The splash goes up before the permission check, so it is already covering the screen
        // while the permission dialog is shown.
        showSplashScreen(true);

        // On Android 10 and later the check passes without any runtime permission, so startup
        // always continues straight away there.
        if (checkMandatoryPermissionsGranted(this)) {
            //Mandatory permissions granted, start up the application
            CustomLog.d(LOG_TAG, "Mandatory permissions granted automatically, setting up app basics");
            initializeApplicationConstants();
            startupXWalkViewActivity();
        } else {
            //Failed to get one or more mandatory permissions, request them
            CustomLog.w(LOG_TAG, "Failed to get mandatory permissions, attempting to request them");
            requestMandatoryPermissions();
        }

    }

    /**
     * Prepares storage and configuration before any web content loads: migrations, optional
     * cleanup, WebView version detection, user agent, server URLs, root folder, barcode receiver
     * and NFC, in that order. It is called from onCreate or from the mandatory-permission result,
     * and always immediately before startupXWalkViewActivity.
     */
    public void initializeApplicationConstants() {
        // Check if the application was just updated, if so - remove files to force fresh install of newest web package
        CustomLog.i(LOG_TAG, "Checking whether the BraveRa application has just been updated, or the root folder is too large: ");

        // Both migrations run on every call, before the update and size check below.
        new PodImageXmlMigrator().migrate();
        new MigrateExternalStorage().migrate();

        // Clearing webPackageVersion leaves webPackageExists without a stored version, which
        // steers startup to downloadWebPackage. Clearing apiHandlers makes the URL step below
        // regenerate the handlers when a root URL is already stored.
        if (application.applicationUpdated() || application.rootFolderOversized()) {
            // Clear out existing web package version and HAPI URLs (will be regenerated)
            CustomLog.i(LOG_TAG, "Clearing user agent, web package version and apiHandlers to remove details from previous app version");
            Utilities.removeStorageString("webPackageVersion");
            Utilities.removeStorageString("apiHandlers");

            CustomLog.i(LOG_TAG, "Attempting to clean root folder");
            application.cleanRootFolder();
        } else {
            CustomLog.i(LOG_TAG, "Application check found no issues requiring root folder cleaning");
        }

        // Must run before initialiseWebView, which reads the webViewVersion value stored here to
        // choose between the normal WebView and the outdated screen.
        updateWebViewDetails();

        // Update user agent string
        if (!application.updateUserAgent()) {
            // When the user agent cannot be updated the app leaves through cleanExit.
            CustomLog.w(LOG_TAG, "Failed to update userAgent string, exiting BraveRa");
            application.cleanExit();
        }

        // If the default Web and Tracking API (HAPI) URLs don't already exist as storage strings: generate from build configs
        CustomLog.i(LOG_TAG, "Checking existence of defaultRootUrl in database...");
        // Only the default root and tracking keys are read here; user override values are left out
        // of this decision.
        String mainURL = Utilities.getStorageString("defaultRootUrl");
        String trackingURL = Utilities.getStorageString("defaultTrackingUrl"); // Note - do not read user override values
        String apiHandlersString = Utilities.getStorageString("apiHandlers");
        // With no stored root URL the defaults are set from build configuration. Otherwise
        // handlers are rebuilt only when apiHandlers is empty, for example after the cleanup above
        // removed it.
        if (Utilities.stringIsEmpty(mainURL)) {
            CustomLog.i(LOG_TAG, "defaultRootUrl string does not exist in database, attempting to" +
                    "update HAPI URL to build configs live URLs.");
            application.setDefaultHapiURL();
        }
        else {
            // Check if HAPI handlers need to be regenerated
            CustomLog.i(LOG_TAG, "Main URL string already exists in database, checking if apiHandlers need to be regenerated");
            if (Utilities.stringIsEmpty(apiHandlersString)) {
                CustomLog.i(LOG_TAG, "apiHandlers need to be regenerated");
                // With no stored tracking URL, one fixed root host gets its own matching tracking
                // host and every other root URL is reused as the tracking URL. For example, a test
                // root URL with an empty tracking key makes both handlers point at the test root.
                if (Utilities.stringIsEmpty(trackingURL)) {
                    // Use the live tracking URL when connected to the live host, otherwise fall back to the main URL
                    if (mainURL.equals("https://api.delivery.example/")) {
                        CustomLog.i(LOG_TAG, "Tracking URL not defined, but we appear to be connected to the live host," +
                                " so we shall use the default Tracking URL from the build config");
                        trackingURL = "https://trackapi.delivery.example/";
                    }
                    else{
                        CustomLog.i(LOG_TAG, "Tracking URL not defined, using Main URL instead");
                        trackingURL = mainURL;
                    }
                }
                // Runs only when apiHandlers was empty, so existing handlers are never overwritten
                // on a normal start.
                application.updateHAPIURL(mainURL, trackingURL);
            }
        }

        // Populate file paths in settings table
        CustomLog.i(LOG_TAG, "Checking existence of rootPath file path string in database: ");
        String rootPath = Utilities.getStorageString("rootPath");
        // The root folder is created only when no rootPath is stored; failing to create it ends
        // the app through cleanExit.
        if (Utilities.stringIsEmpty(rootPath)) {
            CustomLog.i(LOG_TAG, "rootPath string empty, attempting to create writable root folder and sub-folders");

            if (!application.createRootFolder()) {
                CustomLog.w(LOG_TAG, "Failed to create writable root folder, exiting BraveRa");
                application.cleanExit();
            }
        }
        else {
            // Pre-existing file path string exists
            CustomLog.i(LOG_TAG, "rootPath file path string already exists in database with value: " + Utilities.getStorageString("rootPath"));
        }

        // The barcode receiver is registered only from Android 8.0 (API 26) upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BarcodeReceiver.register(this.getApplicationContext());
        }

        // Runs last, after application has been set in onCreate, because initializeNfc reads the
        // application context.
        initializeNfc();
    }


    /**
     * Sets the layout first because initialiseWebView looks up the xwalkview_root view inside it.
     * If the WebView cannot be created, the method returns before navigation, the scanner helper
     * and sound are set up, and onDestroy copes with those fields being null.
     */
    public void startupXWalkViewActivity() {
        setContentView(R.layout.webview_screen);

        boolean webviewInitialised = initialiseWebView();
        if (!webviewInitialised) {
            CustomLog.w(LOG_TAG, "WebView could not be initialised. Discontinued the rest of the startup.");
            return;
        }

        CustomLog.d(LOG_TAG, "Setting application state of " + LOG_TAG + " to running");
        // The "running" value is also checked by setupLocationService on Android 14 and later when
        // deciding whether the location service may start without background permission.
        application.setApplicationStateParameter("XWalkViewActivity", "running");

        //Show general loading message while page is loaded in webview, and load web page
        CustomLog.d(LOG_TAG, "Showing general loading message while page is loaded in webview");
        // Stays "false" until webPackageLoadedCallback sets it to "true" after index.html is
        // loaded.
        application.setApplicationStateParameter("WebPackageLoaded", "false");
        // Runs on every startup; its result is not checked here, unlike the earlier call in
        // initializeApplicationConstants.
        application.createRootFolder();

        // The order of the && matters: webPackageExists stores webPackageExtractedPath as a side
        // effect, and nativeWrapperExists reads that value. Both index.html and the wrapper script
        // must exist to skip the download.
        if (webPackageExists() && nativeWrapperExists()) {
            //Web package exists on external storage, check if update is required / check for new package and load it
            CustomLog.d(LOG_TAG, "Web package exists on external storage at version: " + Utilities.getStorageString("webPackageVersion") + ", proceeding to check modification timestamp");
            // An installed package still goes through the server update check, which may replace
            // it before loading.
            checkWebPackageUpdateRequiredAndUpdateIfNecessaryAndReload();
        } else {
            // Working web package version doesn't exist on external storage, fresh install of BraveRa, download latest and extract
            CustomLog.i(LOG_TAG, "Web package doesn't exist on external storage yet so this must be a fresh install, downloading latest");
            // The splash is requested here because this path has no update check to show it.
            downloadWebPackage(true);
        }


        //Initialise navigation services and honeywell barcode scanner
        navigation = new Navigation(this);
        // Checked again on each onResume, so navigation app changes are picked up when the user
        // returns.
        navigation.checkApplicationsInstalled();
        honeywell = new Honeywell(getApplicationContext());

        // Sound setup is wrapped so a failure only disables beeps: soundPool stays null and
        // playBeep catches the resulting exception.
        try {
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if(audioManager!=null) {
                float actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                beepVolume = actVolume / maxVolume;
                CustomLog.d(LOG_TAG, "Calculated beepVolume as actVolume: "+String.valueOf(actVolume)+" /  maxVolume: "+String.valueOf(maxVolume)+" = "+String.valueOf(beepVolume));
            } else {
                CustomLog.w(LOG_TAG, "Audio manager not found, setting beepVolume to 0");
                beepVolume = 0;
            }
            // While this activity is in front, the hardware volume keys adjust the music stream
            // that the beeps use.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            //Initialize soundPool
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            // Loading is asynchronous, so a playBeep issued before loading completes plays
            // nothing.
            beepSoundID = soundPool.load(this, R.raw.podfatherbarcodebeep, 1);
        }
        catch (Exception e) {
            // We failed to initialize soundPool, don't play beeps if/when this happens
            CustomLog.v(LOG_TAG, "Failed to initialize SoundPool");
        }

    }


    /* Returns the current WebView */
    public WebView getWebView() {
        // Null before initialisation, after destroyWebView, and whenever the outdated-WebView
        // screen is shown instead.
        return webView;
    }

    /* Init WebVIew and add to view group. Returns true if successful */
    public boolean initialiseWebView(){
        // Only one WebView is ever held, because any previous one is destroyed before a new one is
        // inflated.
        CustomLog.callingMethod(LOG_TAG);

        // Remove webView if it exists
        destroyWebView();

        // Looked up after setContentView; both inflaters attach their views under this root.
        ViewGroup viewRoot = findViewById(R.id.xwalkview_root);

        // Check if we have new enough version of Chrome installed


        if(deviceHasAcceptableChromeVersion(Utilities.getStorageString("webViewVersion"))){
            //New enough version of Chrome is present, use system Chrome WebView
            CustomLog.d(LOG_TAG, "Using Chrome WebView");
            WebViewInflater webViewInflater = new WebViewInflater();
            webViewInflater.setActivity(this);
            webViewInflater.setViewGroupRoot(viewRoot);
            // getJavaScriptInterface creates the interface lazily, so every WebView created over
            // the activity's life is bound to the same instance.
            webViewInflater.setJavascriptInterface(getJavaScriptInterface());
            webView = webViewInflater.inflate();
        }
        else{
            //No new-enough chrome version is present, display the outdated WebView screen
            CustomLog.d(LOG_TAG, "Outdated WebView Detected");
            WebViewOutdatedInflater webViewOutdatedInflater = new WebViewOutdatedInflater();

            // On the outdated path the splash and progress bar are hidden so the outdated screen
            // is visible, and webView stays null; callers treat the false return as a reason to
            // stop startup.
            webViewOutdatedInflater.inflate(this, viewRoot);
            hideSplashScreen();
            hideProgressBar();

            return false;
        }

        return true;
    }

    /* Destroy the webview if it exists */
    public void destroyWebView(){
        // Nulling the field after destroy means repeat calls do nothing and getWebView reports
        // that no WebView exists.
        CustomLog.callingMethod(LOG_TAG);

        //Destroy pre-existing webview if available
        if(webView != null){
            webView.destroy();
            webView = null;
        }
    }

    /* Returns true if the given Chrome version has a major version of at least 53 */
    public boolean deviceHasAcceptableChromeVersion(String versionString) {
        // Takes the part before the first dot as the major version: "120.0.6099.43" gives 120 and
        // passes; "52.0.2743" gives 52 and fails. Null fails, and an empty string splits into one
        // empty element, which also fails. A major part that is not a number makes
        // Integer.parseInt throw NumberFormatException.
        CustomLog.callingMethod(LOG_TAG);

        if (versionString == null) {
            CustomLog.d(LOG_TAG, "Chrome or XWalk version was null");
            return false;
        }
        String[] versionArray = versionString.split("\\.");
        if (versionArray.length < 1 || versionArray[0].isEmpty()) {
            CustomLog.d(LOG_TAG, "ChromeVersion major version (" + versionString + ") was blank");
            return false;
        }
        int major = Integer.parseInt(versionArray[0]);
        if (major < 53) {
            CustomLog.d(LOG_TAG, "Chrome Version not supported:" + major);
            return false;
        }
        return true;
    }

    /* Get the default user agent of the system WebView */
    private String getChromeUserAgent() {
        // Creates a throwaway platform WebView only to read its default user agent, so it must run
        // on the UI thread, as the onCreate path does. Any exception, for example when no WebView
        // provider is available, gives null, which getChromeVersionFromUserAgent passes on as
        // null.
        try {
            android.webkit.WebView webview = new android.webkit.WebView(this);
            WebSettings settings = webview.getSettings();
            return settings.getUserAgentString();
        } catch (Exception e) {
            CustomLog.w(LOG_TAG, "Exception when getting chrome user agent, returning null");
            CustomLog.exception(LOG_TAG, e);
            return null;
        }
    }

    /* Parse user agent to get version of the browser*/
    private String getChromeVersionFromUserAgent(String userAgent) {
        if (userAgent == null) return null;

        // get the version number for Chrome user-agent
        Pattern patternSeparator = Pattern.compile("Chrome/([\\d.]+)", Pattern.CASE_INSENSITIVE);
        Matcher matcherChrome = patternSeparator.matcher(userAgent);
        if (matcherChrome.find()) {
            String chromeVersionNumber = matcherChrome.group(1);
            if (chromeVersionNumber != null)
                return chromeVersionNumber;
        }

        return null;
    }


    /* Inspect the default Android System WebView or Chrome and store its version in a storage string */
    public void updateWebViewDetails() {
        // Writes the detected version in two places: as a local storage item under "android" and
        // as the webViewVersion storage string that initialiseWebView checks. webViewName is
        // always set to "Chrome" here.
        CustomLog.callingMethod(LOG_TAG);

        String chromeUserAgent = getChromeUserAgent();

        String chromeVersion = getChromeVersionFromUserAgent(chromeUserAgent);

        CustomLog.d(LOG_TAG, "Default Chrome UserAgent is: "+ chromeUserAgent);
        CustomLog.d(LOG_TAG, "Extracted Chrome Version: "+ chromeVersion);

        Utilities.setLocalStorageItem("systemWebViewVersion", "android", chromeVersion);

        // Use WebView name to detect what version WebView are we on, either Chrome or XWalk
        Utilities.setStorageString("webViewName","Chrome");
        Utilities.setStorageString("webViewVersion",chromeVersion);

    }

    /* Return true if the application is in possession of all mandatory permissions */
    public static boolean checkMandatoryPermissionsGranted(Context context) {
        // Read phone state is only required below Android 10
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    /* Request mandatory permissions, example if application not in possession of them */
    public void requestMandatoryPermissions() {
        //Mandatory permissions not granted, attempt to request them

        // add READ_PHONE_STATE permission requirement for Android version below Android 10
        ArrayList<String> permissions = new ArrayList<>();
        // Only called when checkMandatoryPermissionsGranted failed, which can happen only below
        // Android 10, so in practice the array holds READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        // The answer arrives in onRequestPermissionsResult with the mandatory code, which resumes
        // or abandons startup.
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_REQUEST_MANDATORY);
    }

    /* Request optional permissions, example for a specific feature users may or may not wish to use. */
    public void requestOptionalPermissions(PermissionsRequest permissionsRequest) {
        // The list is created on first use and is null until then.
        if (permissionsRequests == null) {
            permissionsRequests = new ArrayList<>();
        }

        // Save permissions request, onRequestPermissionsResult method will lookup and execute callback
        permissionsRequests.add(permissionsRequest);
        // Every optional request shares one request code, so the result handler finds the right
        // entry by matching permission names instead of by code.
        ActivityCompat.requestPermissions(this, permissionsRequest.getPermissions(), PERMISSION_REQUEST_OPTIONAL);
    }

    /* Callback for requestPermissions method */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The optional branch fires and removes every saved request whose permissions match the
        // result. The mandatory branch decides whether startup continues or the app exits.
        CustomLog.d(LOG_TAG, "RequestPermissionsResult received, checking if it was optional or mandatory.");

        if (requestCode == PERMISSION_REQUEST_OPTIONAL) {
            CustomLog.d(LOG_TAG, "RequestPermissionsResult received for optional permissions request, checking permissionRequests");
            // Removing through the Iterator avoids ConcurrentModificationException while the list
            // is walked. If several saved requests match the same result, each gets its callback.
            Iterator<PermissionsRequest> i = permissionsRequests.iterator();
            while (i.hasNext()) {
                // Grab & remove relevent permissions request
                PermissionsRequest permissionsRequest = i.next();

                if (permissionsRequest.matchesWithPermissionResults(permissions)) {
                    CustomLog.d(LOG_TAG, "PermissionsRequest matches PermissionsResult. Checking if all permissions were granted");

                    PermissionsRequestCallback permissionsRequestCallback = permissionsRequest.getPermissionsRequestCallback();

                    if (permissionsRequest.permissionResultsAreAllGranted(permissions, grantResults)) {
                        // Execute all permissions granted callback
                        CustomLog.d(LOG_TAG, "RequestPermissionsResult were all granted for permissions request. Executing callback");
                        permissionsRequestCallback.allPermissionsGranted();
                    } else {
                        // Execute any permissions denied callback
                        CustomLog.d(LOG_TAG, "RequestPermissionsResult were denied for permissions request. Executing callback");
                        permissionsRequestCallback.anyPermissionsDenied();
                    }
                    // Removing the entry once its callback has run means it cannot fire again on a
                    // later result.
                    i.remove();
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_MANDATORY) {
            CustomLog.d(LOG_TAG, "RequestPermissionsResult received for mandatory permissions request, checking if all permissions were granted or any were denied");

            // Mandatory permissions just optimistically check that all requested permissions were granted
            boolean permissionsGranted = (grantResults.length > 0);
            for (int grantResult : grantResults) {
                permissionsGranted = permissionsGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
            }

            if (permissionsGranted) {
                // Set up other app components now that permissions are available
                CustomLog.d(LOG_TAG, "All mandatory permissions granted by user, setting up app basics");
                // The same two calls as onCreate's granted path, in the same order.
                initializeApplicationConstants();
                startupXWalkViewActivity();
            } else {
                //Permission denied, show toast and quit BraveRa
                CustomLog.w(LOG_TAG, "All mandatory permissions NOT granted by user, showing toast and exiting BraveRa");

                // The toast uses the application context so it can still show while the app is
                // exiting.
                Toast.makeText(application, "Bravera cannot run without mandatory permissions. Please grant permissions using Settings->Applications and try again.", Toast.LENGTH_LONG).show();
                application.cleanExit();
            }
        }
    }

    /* Checks if the saved gcmRegistrationID matches the current one with firebase. If not, registers the new token */
    public void checkFCMRegistration(){
        // The stored token is read before the asynchronous request so the listener can compare it
        // with the fresh one; the final local makes it usable inside the anonymous class.
        CustomLog.callingMethod(LOG_TAG);
        
        // Without Play services no token is requested at all, so the stored registration id stays
        // as it was.
        if (!googlePlayServicesAvailable()) {
            CustomLog.d(LOG_TAG, "Google play services are not available, not registering for cloud messaging");
            return;
        }

        final String savedToken = Utilities.getStorageString("gcmRegistrationId");

        // addOnCompleteListener without an executor runs the callback on the main thread once the
        // token fetch finishes, after this method has returned.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    CustomLog.w(LOG_TAG, "Fetching FCM registration token failed");
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                // Check if saved registration key is the same as the current one, if not, register it
                if(Utilities.compare(savedToken, token)){
                    return;
                }
                else{
                    if (token == null){
                        CustomLog.d(LOG_TAG, "FCM token was null, unable to register");
                    }else {
                        CustomLog.d(LOG_TAG, "Saved FCM token does not match current FCM token, calling FCMTokenRegisterer");
                        // Registration runs on its own thread so the main-thread callback is not
                        // blocked by it.
                        new Thread(new FCMTokenRegisterer(token)).start();
                    }
                }
            }
        });
        
    }

    /**
     * The sound id is read through the static instance rather than this one. A null soundPool or
     * singleton throws inside the try and is only logged. Both channels play at beepVolume,
     * priority 1, no loop, normal rate.
     */
    public void playBeep() {
        CustomLog.callingMethod(LOG_TAG);

        try {
            soundPool.play(getInstance().beepSoundID, beepVolume, beepVolume, 1, 0, 1f);
        } catch (Exception e) {
            CustomLog.exception(LOG_TAG, e);
            CustomLog.e(LOG_TAG, "Failed to play beep!");
        }
    }

    /**
     * Reads the current username, password and driver before clearing, then writes them back under
     * last* keys; reversing the order would lose them. The current* keys themselves are not
     * restored.
     */
    public void clearLocalStorageLogout(){
        CustomLog.callingMethod(LOG_TAG);

        String username = Utilities.getStorageString("currentUsername");
        String password = Utilities.getStorageString("currentPassword");
        String driver = Utilities.getStorageString("driver");

        Utilities.clearLocalStorage();

        //Restore the last user's details after clearing users data
        Utilities.setStorageString("lastUsername", username);
        Utilities.setStorageString("lastPassword", password);
        Utilities.setStorageString("lastDriver", driver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        CustomLog.callingMethod(LOG_TAG);

        // super.onSaveInstanceState is skipped when the bundle is null.
        if (outState != null) {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Marks the activity running, puts focus back on the WebView, re-detects the hardware scanner
     * and navigation apps, re-enables NFC dispatch, and runs any JavaScript queued for resume.
     */
    @Override
    public void onResume() {
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.d(LOG_TAG, "onResume called for: " + this);
        super.onResume();
        application.setApplicationStateParameter("XWalkViewActivity", "running");

        //Force webview focus when resuming
        ViewGroup viewRoot = findViewById(R.id.xwalkview_root);
        // Both the root view and the WebView may be absent, for example while the outdated screen
        // is shown, so focus is moved only when both exist.
        if(viewRoot != null){
            WebView webView = getWebView();
            if(webView != null) {
                View v = getWebView().getView();
                viewRoot.requestChildFocus(v, v);
            }
        }

        // Runs on every resume, so a scanner app installed or removed while paused is picked up.
        checkHardwareBarcodeScannerConfiguration();

        if(navigation!=null) {
            navigation.checkApplicationsInstalled();
        }

        // Enabling Foreground dispatch
        enableForegroundDispatchNfc();

        // A one-shot script: it goes to the WebView through the static instance and its key is
        // removed, so it runs only on the next resume.
        String jsToExecuteOnResume = Utilities.getStorageString("JStoExecuteOnResume");

        if(Utilities.stringIsNotEmpty(jsToExecuteOnResume)){
            XWalkViewActivity.getInstance().getJavaScriptInterface().callJSInWebview(jsToExecuteOnResume);
            Utilities.removeStorageString("JStoExecuteOnResume");

        }
    }

    /* After authentication (or another feature enabled event) we must enquire if tracking/device health is enabled */
    public void setupRegularAlarmsFromAccountFeatures() {
        // Uses the application context so the alarms and services are not tied to this activity's
        // lifetime. The three service helpers catch their own exceptions and report them through
        // ACRA, so one failing does not stop the others; the tracking alarm call itself is not
        // wrapped.
        CustomLog.callingMethod(LOG_TAG);

        //get application context
        Context context = BraveRaApplication.getInstance().getApplicationContext();

        // Tracking Alarm Broadcast Receiver
        TrackingAlarmBroadcastReceiver.startAlarm(context);

        // Data Posting Service
        setupDataPostService(context);

        // Location Service initial setup
        setupLocationService(context);

        //create the alarm for Device Health
        setupDeviceHealthService(context);

    }

    /**
     * Any exception from starting periodic posting is reported through ACRA and not rethrown.
     */
    private void setupDataPostService(Context context) {
        try {
            DataPostService.startPeriodicPosting(context);
        }catch (Exception e){
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    /**
     * Starts the location service, then sends it the tracking interval from the handheld_tracking
     * account feature. Empty values only log. "featureDisabled" clears trackingEnabled and sends
     * interval 0. Any other value is read as minutes: "0.5" gives 30000 ms, "2" gives 120000 ms,
     * and a value that cannot be parsed falls back to 60000 ms.
     */
    private void setupLocationService(Context context) {
        try {
            String trackingFrequencyString;
            long trackingFrequencyLong;

            if (!LocationService.permissionsGranted()) {
                // Check for permissions before doing anything with location service.
                CustomLog.d(LOG_TAG, "Location permissions not available: Failed to start LocationService");
                return;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    !application.applicationStateParameterHasValue("XWalkViewActivity", "running") &&
                    !LocationService.backgroundPermissionsGranted()) {
                CustomLog.d(LOG_TAG, "Background Location permissions not available: Failed to start LocationService " +
                        "because XWalkViewActivity is not running and background location permissions are not granted");
                return;
            }

            Intent locServiceIntent = new Intent(context, LocationService.class);
            // Start location service if not already running
            CustomLog.d(LOG_TAG, "Sending intent to LocationService");
            try {
                // Android 8.0 and later throw IllegalStateException when a plain service is
                // started from the background; it is logged and the method carries on to the
                // interval step.
                context.startService(locServiceIntent);
            }catch (IllegalStateException e) {
                CustomLog.w(LOG_TAG, "setupRegularAlarmsFromAccountFeatures: Failed to start LocationService");
            }

            trackingFrequencyString = Utilities.getAccountFeatureValue("handheld_tracking");

            //check if tracking is enabled
            if (Utilities.stringIsNotEmpty(trackingFrequencyString)) {
                if (!Utilities.compare(trackingFrequencyString, "featureDisabled")) {
                    Utilities.setStorageString("trackingEnabled", "true");
                    CustomLog.d(LOG_TAG, "Detected and set trackingEnabled to true from driver details ");

                    //parse tracking frequency as a double to allow fractions of minutes
                    //default to 1 minute if value can't be parsed
                    trackingFrequencyLong = 60 * 1000; //one minute

                    try {
                        // The cast to long drops any fractional milliseconds, for example "0.0001"
                        // minutes gives 6 ms.
                        trackingFrequencyLong = (long) (Double.parseDouble(trackingFrequencyString) * 60 * 1000); //convert account feature in minutes to miliseconds
                        CustomLog.d(LOG_TAG, "Parsed tracking frequency to milliseconds from account feature value: " + trackingFrequencyLong);
                    } catch (Exception e) {
                        CustomLog.d(LOG_TAG, "Could not parse tracking account feature value as double, setting to 1 minute");
                    }

                    // store global tracking frequency too so it can be retrieved
                    Utilities.setStorageString("trackingFrequency", String.valueOf(trackingFrequencyLong));

                    CustomLog.d(LOG_TAG, "Starting tracking alarm to fire once every " + trackingFrequencyLong + "ms as the handheld_tracking account feature is enabled ");
                    Intent intent = new Intent(context, LocationService.class);
                    intent.setAction("com.bravera.bravera.locationService.setTrackingInterval");
                    intent.putExtra("TrackingIntervalMilliseconds", trackingFrequencyLong);

                    // The exception class exists only from Android 12, so the try/catch naming it
                    // sits in the API 31+ branch and the older branch starts the service without
                    // it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        try {
                            ContextCompat.startForegroundService(context, intent);
                        }  catch (ForegroundServiceStartNotAllowedException e) {
                            // Log as a warning since this may be normal if the app starts in the background
                            CustomLog.w(LOG_TAG, "ForegroundServiceStartNotAllowedException: Failed to setup tracking intent.");
                        }
                    } else {
                        ContextCompat.startForegroundService(context, intent);
                    }
                } else {
                    Utilities.removeStorageString("trackingEnabled");
                    CustomLog.d(LOG_TAG, "Detected and set TRACKING_ENABLED to false from driver details");

                    //Disable the tracking alarm if it is enabled
                    Intent intent = new Intent(context, LocationService.class);
                    intent.setAction("com.bravera.bravera.locationService.setTrackingInterval");
                    // The 0l literal stores the extra as a long, the same type put in the enabled
                    // branch, so the service reads one extra type for both.
                    intent.putExtra("TrackingIntervalMilliseconds", 0l);
                    try {
                        context.startService(intent);
                    }catch (IllegalStateException e) {
                        CustomLog.w(LOG_TAG, "setupRegularAlarmsFromAccountFeatures: Failed to start LocationService to disable tracking");
                    }
                }
            } else {
                CustomLog.d(LOG_TAG, "trackingEnabled was empty, presumably we encountered an exception while trying to parse the driver JSON, or account does not have tracking");
            }
        }catch (Exception e){
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    /**
     * Same pattern for the handheld_device_health feature, but parsed with Integer.parseInt, so
     * whole minutes only: "5" gives 300000 ms, while "0.5" fails to parse and falls back to 60000
     * ms.
     */
    private void setupDeviceHealthService(Context context) {

        try {
            String deviceHealthFrequencyString = Utilities.getAccountFeatureValue("handheld_device_health");

            //check if device health is enabled
            if (Utilities.stringIsNotEmpty(deviceHealthFrequencyString)) {
                if (!Utilities.compare(deviceHealthFrequencyString, "featureDisabled")) {
                    Utilities.setStorageString("deviceHealthEnabled", "true");
                    CustomLog.d(LOG_TAG, "Detected and set deviceHealthEnabled to true from driver details ");

                    //default to 1 minute if value can't be parsed
                    int deviceHealthFrequency = 60 * 1000; //one minute
                    try {
                        deviceHealthFrequency = (Integer.parseInt(deviceHealthFrequencyString) * 60 * 1000); //convert account feature imn minutes to miliseconds
                    } catch (Exception e) {
                        CustomLog.d(LOG_TAG, "Could not parse healthFrequency account feature value as double, setting to 1 minute");
                    }

                    // Stored as a millisecond string before the alarms are started with the same
                    // value.
                    Utilities.setStorageString("deviceHealthFrequency", String.valueOf(deviceHealthFrequency));

                    CustomLog.d(LOG_TAG, "Starting device health alarm to fire once every " + deviceHealthFrequency + "ms as the handheld_device_health account feature is enabled ");

                    HealthUpdateReceiver.startAlarms(context, (AlarmManager) context.getSystemService(Context.ALARM_SERVICE), deviceHealthFrequency);

                } else {
                    Utilities.removeStorageString("deviceHealthEnabled");
                    CustomLog.d(LOG_TAG, "Detected and set HEALTH_ENABLED to false from driver details");
                }

            } else {
                CustomLog.d(LOG_TAG, "deviceHealthEnabled was null, presumably we encountered an exception while trying to parse the driver JSON");
            }

        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    /**
     * Checks three scanner packages in a fixed order and stores a label for the first one found,
     * so an earlier package wins when several are installed. With none installed the stored value
     * is the empty string.
     */
    private void checkHardwareBarcodeScannerConfiguration() {
        //Check for Datawedge
        boolean datawedgePresent = Utilities.isPackageInstalled("com.motorolasolutions.emdk.datawedge", this);
        if (datawedgePresent) {
            Utilities.setStorageString("hardwareBarcodeScanner", "datawedge");
        } else {
            //Check for winmate barcode scanner
            boolean winmatePresent = Utilities.isPackageInstalled("com.data.capture", this);
            if (winmatePresent) {
                Utilities.setStorageString("hardwareBarcodeScanner", "winmate");
            } else {
                //Check for M3 Mobile Scanner
                boolean m3ScannerImPresent = Utilities.isPackageInstalled("com.m3.scanemul", this);
                if (m3ScannerImPresent) {
                    Utilities.setStorageString("hardwareBarcodeScanner", "m3scanner");
                } else {
                    Utilities.setStorageString("hardwareBarcodeScanner", "");
                }
            }
        }
    }

    @Override
    public void onPause() {
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.d(LOG_TAG, "onPause called for: " + this);
        // The dialog is dismissed before the activity leaves the foreground, so it is not left
        // showing on a paused window.
        dismissLoadingProgress();
        // Foreground dispatch must be disabled before super.onPause, so this call stays above it.
        disableForegroundDispatchNfc();
        application.setApplicationStateParameter("XWalkViewActivity","paused");

        super.onPause();
    }

    /**
     * Releases the WebView, navigation, scanner helper and sound. The singleton is cleared only if
     * it still points at this instance, so a newer instance created before this one's destroy
     * keeps its registration.
     */
    @Override
    protected void onDestroy() {
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.d(LOG_TAG, "onDestroy called for: " + this);

        dismissLoadingProgress();
        destroyWebView();
        if (this.equals(getInstance())) {
            clearInstance();
        }

        application.setApplicationStateParameter("XWalkViewActivity", "destroyed");

        //disable navigation detection and connections
        if(navigation!=null) {
            navigation.disableConnections();
            navigation = null;
        }

        //Release Honeywell Services
        try{
            if(honeywell != null) {
                honeywell.release();
                honeywell = null;
            }
        }
        catch (Exception e){
            CustomLog.v(LOG_TAG, "Failed to release honeywell");
        }

        //Release SoundPool
        try {
            // soundPool is null when sound setup failed or startup stopped early; the
            // NullPointerException is caught and only logged.
            soundPool.release();
            soundPool = null;
        }
        catch (Exception e){
            CustomLog.v(LOG_TAG, "Failed to release soundPool, this probably means we failed to initialize it in the first place");
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        CustomLog.callingMethod(LOG_TAG);
        // Back is handled on key down in dispatchKeyEvent, so this override deliberately does
        // nothing.
        CustomLog.i(LOG_TAG, "onBackPressed override called, doing nothing as back button is handled by dispatchKeyEvent override");
        return;
    }

    // dispatchKeyEvent intercepts the barcode trigger and back key events before the default handling,
    // handling them on key down and swallowing the matching key up events.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Barcode trigger and back are handled on key down and their key up events are swallowed,
        // so neither acts twice. All other keys go to the default handling.
        CustomLog.callingMethod(LOG_TAG);
        // If functionality is executed on key down, then return true and don't call super.dispatchKeyEvent(event) to disable onKeyUp from ever occurring
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            CustomLog.i(LOG_TAG, "Key down event caught by " + LOG_TAG + " with keycode: " + event.getKeyCode());
            if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X) {
                CustomLog.i(LOG_TAG, "Caught KEYCODE_BUTTON_X key press, launching BARCODE_NOTIFY intent to fire up WinMate barcode scanner");
                // Launch barcode notification intent to fire up the scanner when trigger button is pressed, then return true to ensure
                // the super.dispatchKeyEvent is never called
                Intent intent = new Intent();
                // The trigger press is turned into a broadcast with this action so the scanner app
                // can start a scan.
                intent.setAction("android.intent.action.BARCODE_NOTIFY");
                sendBroadcast(intent);

                return true;
            }
            else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                CustomLog.i(LOG_TAG, "Caught KEYCODE_BACK key press, checking whether to just quit or to call PFCallbacks.backButtonPressed() JS callback");

                /*
                  If key back is caught, check if WebView exists, if not exit BraveRa.
                  If it does exist check if it's url is present, if not exit BraveRa.
                 */
                WebView webView = getWebView();
                // With no WebView, or a WebView with an empty URL, there is no page to hand back
                // to, so the press ends the app.
                if(webView == null) {
                    CustomLog.d(LOG_TAG, "webview is null, quitting application");
                    application.cleanExit();
                    return true;
                }
                String url = webView.getUrl();
                if (Utilities.stringIsEmpty(url)) {
                    CustomLog.d(LOG_TAG, "webview URL is empty, quitting application");
                    application.cleanExit();
                    return true;
                }
                else { // Normal operation, send to JS as a backButtonPressed() callback instead of quitting immediately
                    CustomLog.d(LOG_TAG, "Passing back button press to JS; current URL: " + url);
                    // The page decides what back means through PFCallbacks.backButtonPressed().
                    // The event is also dispatched to native listeners, and a JSONException from
                    // building it only logs.
                    getJavaScriptInterface().callJSInWebview("PFCallbacks.backButtonPressed()");
                    try {
                        EventDispatcherSingleton.dispatch(new Event(EventTypes.BACK_BUTTON_PRESS));
                    } catch (JSONException e) {
                        CustomLog.w(LOG_TAG, "Failed to send back button press event");
                    }
                    return true;
                }
            }
        }
        // Swallow key up events for keys already handled on key down
        if (event.getAction() == KeyEvent.ACTION_UP) {
            CustomLog.i(LOG_TAG, "Key up event caught by " + LOG_TAG + " with keycode: " + event.getKeyCode());
            if(event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X) {
                CustomLog.i(LOG_TAG, "Caught KEYCODE_BUTTON_X key press, doing nothing to avoid triggering barcode scan twice");
                return true;
            }
            else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                CustomLog.i(LOG_TAG, "Caught KEYCODE_BACK key press, doing nothing to avoid triggering back action twice");
                return true;
            }
        }
        // If no returns have been called, the actions above have not been handled so call the original super.dispatchKeyEvent(event)
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        CustomLog.callingMethod(LOG_TAG);

        CustomLog.i(LOG_TAG, "Key down caught by " + LOG_TAG + " for keycode: " + keyCode);

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Routes back to onBackPressed of the static instance, which does nothing.
            XWalkViewActivity.getInstance().onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        CustomLog.callingMethod(LOG_TAG);

        CustomLog.i(LOG_TAG, "Key up caught by " + LOG_TAG + " for keycode: " + keyCode);
        // Simply remap the intercepted keypress back to its default key handling
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CustomLog.callingMethod(LOG_TAG);

        getMenuInflater().inflate(R.menu.option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CustomLog.callingMethod(LOG_TAG);

        // The exit item ends the app, and super still runs afterwards.
        if (item.getItemId() == R.id.exit) {
            CustomLog.d(LOG_TAG, "Quitting BraveRa cleanly since exit button was pressed");
            application.cleanExit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CustomLog.callingMethod(LOG_TAG);
        // Every activity result, whatever its request code, is handed to the JavaScript interface
        // to handle.
        getJavaScriptInterface().handleActivityResult(requestCode, resultCode, data);
    }

    /* Downloads latest web package from HAPI into the webPackageRootPath */
    public void downloadWebPackage(boolean showSplashScreen) {
        // Deletes the package root, recreates it and starts a download tagged
        // "DownloadWebPackage"; the outcome arrives in onTaskCompleted. The splash is shown on a
        // first install and skipped on the update path, where the update check has already shown
        // it.
        CustomLog.callingMethod(LOG_TAG);

        CustomLog.d(LOG_TAG, "deleting web package root and starting downloadFileAsyncTask");

        String webPackageRootPath = Utilities.getStorageString("webPackageRootPath");
        String downloadWebPackageZipUrl = Utilities.getAPIHandlerURL("downloadWebPackageZip");

        // Show the splash loading/progress screen just before downloading starts
        if (showSplashScreen) {
            showSplashScreen(true);
        }

        // If unable to delete web package, proceed anyway as the zip function should overwrite without issues
        try {
            // A failed delete is ignored, because the extraction that follows writes into a fresh
            // versioned folder anyway.
            FileUtils.deleteDirectory(new File(webPackageRootPath));
        } catch (Exception e) {
            CustomLog.d(LOG_TAG, "Failed to delete the webpackage directory, it probably didn't exist");
        }

        Utilities.directoryPathCreate(webPackageRootPath);

        fileDownloadAsyncTask = new FileDownloadAsyncTask(this, this, "DownloadWebPackage", downloadWebPackageZipUrl, webPackageRootPath, null);
        fileDownloadAsyncTask.execute();
    }

    /* Checks if webPacklageRootPath exists and is populated by a valid web project */
    public boolean webPackageExists() {
        // Also stores webPackageExtractedPath and webPackageZipPath as a side effect. The root
        // path is joined by plain concatenation, so it must end with a separator: root R and
        // version "v12" give "Rv12/" and "Rv12.zip". Returns true only if "Rv12/index.html"
        // exists.
        CustomLog.callingMethod(LOG_TAG);

        String currentWebPackageVersion = Utilities.getStorageString("webPackageVersion");

        if (Utilities.stringIsNotEmpty(currentWebPackageVersion)) {
            CustomLog.d(LOG_TAG, "According to the database we have webPackageVersion: " + currentWebPackageVersion);

            String webPackageExtractedPath = Utilities.getStorageString("webPackageRootPath") + Utilities.getStorageString("webPackageVersion") + '/';
            String webPackageZipPath = Utilities.getStorageString("webPackageRootPath") + Utilities.getStorageString("webPackageVersion") + ".zip";

            Utilities.setStorageString("webPackageExtractedPath", webPackageExtractedPath);
            Utilities.setStorageString("webPackageZipPath", webPackageZipPath);

            try {
                String indexFilePath = Utilities.getStorageString("webPackageExtractedPath") + "index.html";
                File indexFile = new File(indexFilePath);
                if (indexFile.exists()) {
                    CustomLog.d(LOG_TAG, "index.html file exists as expected, all is well, returning true");
                    return true;
                }
            } catch (Exception e) {
                CustomLog.d(LOG_TAG, "Caught exception while checking existence of web package, presumably the index html file doesn't exist");
                CustomLog.exception(LOG_TAG, e);
            }
        }

        return false;
    }

    /* Checks if js/bravera/NativeWrapper.js exists in the extracted web package */
    public boolean nativeWrapperExists() {
        // Reads the extracted path that webPackageExists stored, so it must be called after that
        // method; an empty path returns false.
        CustomLog.callingMethod(LOG_TAG);

        String webPackageExtractedPath = Utilities.getStorageString("webPackageExtractedPath");

        if (Utilities.stringIsEmpty(webPackageExtractedPath)) {
            return false;
        }

        File nativeWrapperFile = new File(webPackageExtractedPath + "js/bravera/NativeWrapper.js");
        return nativeWrapperFile.exists();

    }




    /* Checks if the web content needs to be updated and downloads if necessary and then reloads the webView*/
    public void checkWebPackageUpdateRequiredAndUpdateIfNecessaryAndReload() {
        // Reloads the WebView under a splash on the UI thread through the static instance, then
        // asks the server with update_check=1. If the response is "webPackageUpdateRequired" a
        // download follows; any other response, including a failed request, loads the installed
        // package.
        CustomLog.callingMethod(LOG_TAG);

        // Show the splash screen and reinitialise the webview on the UI thread
        final XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();
        if (xWalkViewActivity != null) {
            // runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
            // posts it to that thread.
            xWalkViewActivity.runOnUiThread (new Runnable()
            {
                @Override
                public void run() {
                    xWalkViewActivity.showSplashScreen(true);
                    xWalkViewActivity.initialiseWebView();
                }
            });
        }

        try {
            // Create parameters with update_check flag to ask whether an update is required
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("update_check", "1");

            // Execute with relatively short 3sec timeout, update_check will be quick
            HttpRequestAsyncTask httpRequestAsyncTask = new HttpRequestAsyncTask(this, this, "checkWebPackageUpdateRequiredAndUpdateIfNecessaryAndReload", "GET", Utilities.getAPIHandlerURL("downloadWebPackageZip"), 3000, parameters);
            httpRequestAsyncTask.execute();
        } catch (Exception e) {
            CustomLog.exception(LOG_TAG, e);
        }
    }

    /* Returns task execution status and response string on task complete*/
    @Override
    public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String tag, Boolean status, String responseString) {
        // The empty JSONObject means the branches below can call parameters.optString and toString
        // without a null check.
        onTaskCompleted(task, tag, status, responseString, new JSONObject());
    }

    /* Returns task execution status, response string on task complete and JSONobject with parameters */
    @Override
    public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String tag, Boolean status, String responseString, JSONObject parameters) {
        // Branches on the tag each task was created with. Tags other than the four handled here
        // are ignored, and any exception thrown inside is caught and logged.
        CustomLog.callingMethod(LOG_TAG);

        try {
            if (Utilities.compare(tag, "checkWebPackageUpdateRequiredAndUpdateIfNecessaryAndReload")) {
                CustomLog.d(LOG_TAG, "OnTaskCompleted for tag: checkWebPackageUpdateRequiredAndUpdateIfNecessaryAndReload, got responseString: " + responseString);
                if (Utilities.compare(responseString, "webPackageUpdateRequired")) {
                    CustomLog.d(LOG_TAG, "Web package update is required, downloading new web package");
                    downloadWebPackage(false);
                } else {
                    CustomLog.d(LOG_TAG, "Web package update is not required, calling webPackageLoadedCallback");
                    webPackageLoadedCallback();
                }
            } else if (Utilities.compare(tag, "DownloadWebPackage")) {
                CustomLog.d(LOG_TAG, "Download task completed with return status: " + status + " and responseString: " + responseString);
                if (status) { // Download was successful
                    // The response is the downloaded file name; every ".zip" is removed to get the
                    // version, so "v12.zip" becomes "v12".
                    String newWebPackageVersion = responseString.replace(".zip", "");
                    Utilities.setStorageString("webPackageVersion", newWebPackageVersion);
                    Utilities.setStorageString("webPackageDownloadedTimestamp", Utilities.currentUnixTimestamp().toString());

                    // The user agent is refreshed and the WebView rebuilt before extraction. If
                    // the WebView cannot be built, the new package is left unextracted.
                    application.updateUserAgent();
                    boolean webviewInitialised = initialiseWebView();
                    if (!webviewInitialised) {
                        CustomLog.w(LOG_TAG, "WebView could not be initialised. Discontinued the rest of the startup.");
                        return;
                    }

                    String webPackageExtractedPath = Utilities.getStorageString("webPackageRootPath") + newWebPackageVersion + '/';
                    String nativeWrapperFullPath = webPackageExtractedPath + "js/bravera/NativeWrapper.js";
                    String webPackageZipPath = Utilities.getStorageString("webPackageRootPath") + newWebPackageVersion + ".zip";

                    Utilities.setStorageString("webPackageExtractedPath", webPackageExtractedPath);
                    Utilities.setStorageString("webPackageZipPath", webPackageZipPath);

                    // The package is extracted into its versioned folder, then webPackageExists
                    // confirms index.html and rewrites the stored paths. Next the bundled
                    // NativeWrapper.js is overwritten with the Android version. Only when all
                    // three steps succeed is index.html loaded; any failure goes to errorExit.
                    boolean extractStatus = Utilities.extractZipFile(webPackageZipPath, webPackageExtractedPath);
                    if (extractStatus) {
                        CustomLog.d(LOG_TAG, "Successfully extracted web package zip file");
                        if (webPackageExists()) {
                            CustomLog.d(LOG_TAG, "Working web package now exists on external storage at version: " + newWebPackageVersion + ", replacing " + nativeWrapperFullPath + " with Android version");

                            File nativeWrapperFile = new File(nativeWrapperFullPath);
                            boolean writingToNativeWrapperStatus = NativeWrapperBuilder.writeTo(nativeWrapperFile);

                            if (writingToNativeWrapperStatus) { // Successfully modified NativeWrapper with android version
                                webPackageLoadedCallback(); // Run index url in webview
                            } else { // Failed to modify NativeWrapper.js with android version of the file
                                CustomLog.d(LOG_TAG, "Failed to replace " + nativeWrapperFullPath + " with android version");
                                errorExit("Failed to store Bravera data, perhaps your device has no free space?");
                            }
                        } else { // After successful extraction, the files are still not the correct - extraction is failing
                            CustomLog.d(LOG_TAG, "Zip extract supposedly succeeded but files are not correct, quitting cleanly");
                            errorExit("Failed to store Bravera data, perhaps your device has no free space?");
                        }
                    } else { // Failed to extract zip file
                        CustomLog.d(LOG_TAG, "Failed to extract zip, quitting cleanly");
                        errorExit("Failed to extract Bravera archive, perhaps your device has no free space?");
                    }
                } else { // Failed to download web package when it is required, of first install
                    CustomLog.d(LOG_TAG, "Failed to download web package, quitting cleanly");
                    errorExit("Failed to load Bravera. Please try again when you are connected to a network.");
                }
            } else if (Utilities.compare(tag, "DownloadDocument")) {
                CustomLog.d(LOG_TAG, "Download task completed with return status: " + status + " and responseString: " + responseString);
                if (status) { // Download was successful, call downloadDocumentSuccess
                    // Hide progress bar once download is finished
                    hideProgressBar();
                    // optString returns "" for a missing key, so a missing pathToStoreFile falls
                    // back to rootPath on the next line.
                    String pathToStoreIn = parameters.optString("pathToStoreFile");
                    String newDocumentName = parameters.optString("filenameToStoreIn");
                    pathToStoreIn = (pathToStoreIn.equals("") ? Utilities.getStorageString("rootPath") : pathToStoreIn);

                    // Check if document exists before reporting the result to JS
                    File documentToOpen = new File(pathToStoreIn + "/" + newDocumentName);
                    if (documentToOpen.exists()) {
                        CustomLog.d(LOG_TAG, "Document was downloaded");
                        // The parameters JSON contains double quotes and may contain single
                        // quotes, so it is escaped before being placed inside the single-quoted
                        // JavaScript string.
                        getJavaScriptInterface().callJSInWebview("PFCallbacks.downloadDocumentSuccess('" + escapeJsString(parameters.toString()) + "')");
                    }
                    else {
                        CustomLog.w(LOG_TAG, "Document was missing after download");
                        getJavaScriptInterface().callJSInWebview("PFCallbacks.downloadDocumentFailed('" + escapeJsString(parameters.toString()) + "','missing')");
                    }
                } else { // Download failed
                    CustomLog.w(LOG_TAG, "Return status was false after PDF download");
                    getJavaScriptInterface().callJSInWebview("PFCallbacks.downloadDocumentFailed('" + escapeJsString(parameters.toString()) + "','not_downloaded')");
                }
            } else if (Utilities.compare(tag, "DownloadPDF")) {
                CustomLog.d(LOG_TAG, "Download task completed with return status: " + status + " and responseString: " + responseString);
                if (status) {
                    // Hide progress bar once download is finished
                    hideProgressBar();
                    String temporaryFilesPath = Utilities.getStorageString("temporaryFilesPath");
                    // The response names the downloaded file inside temporaryFilesPath, which must
                    // end with a separator for the concatenation.
                    String fullTemporaryFilePath = temporaryFilesPath + responseString;
                    File pdfToOpen = new File(fullTemporaryFilePath);
                    if (pdfToOpen.exists()) {
                        try {
                            // The authority must match the FileProvider declared for the app. The
                            // read-URI grant lets the viewer open the file without storage
                            // permission.
                            Uri pdfURI = FileProvider.getUriForFile(this, "com.bravera.fileprovider", pdfToOpen);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Targets one fixed PDF viewer package. If launching it fails, the
                            // store listing for that package is opened, and if that also fails a
                            // toast asks the user to install it.
                            intent.setPackage("com.adobe.reader");
                            intent.setDataAndType(pdfURI, "application/pdf");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getInstance().startActivity(intent);
                        } catch (Exception e) {
                            // Adobe Reader could not be launched, prompt to get it from the Play store:
                            CustomLog.exception(LOG_TAG, e);

                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
                                getInstance().startActivity(intent);
                            } catch (Exception f) {
                                // Could not launch play store, likely a non-google play store device,
                                CustomLog.exception(LOG_TAG, f);
                                Toast.makeText(getApplicationContext(),
                                        "You are not using a device with the Google Play store. Please manually install Adobe Reader and try again.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                    else { // Presumably this wont ever happen...
                        CustomLog.w(LOG_TAG, "PDF file was missing after download");
                        getJavaScriptInterface().callJSInWebview("PFCallbacks.downloadPDFFailed()");
                    }
                }
                else { // Presumably this wont ever happen...
                    CustomLog.w(LOG_TAG, "Return status was false after PDF download");
                    getJavaScriptInterface().callJSInWebview("PFCallbacks.downloadPDFFailed()");
                }
            }
        } catch (Exception e) {
            CustomLog.exception(LOG_TAG, e);
        }
    }


    /* Escapes a value for use inside a quoted JavaScript string literal */
    private static String escapeJsString(String value) {
        // Escapes backslash, both quotes, CR, LF and the two line separators U+2028 and U+2029,
        // which end string literals in older JavaScript engines. For example, He's becomes He\'s;
        // every other character is copied unchanged.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /* Set the loaded state to true and run index html */
    public void webPackageLoadedCallback() {
        CustomLog.callingMethod(LOG_TAG);

        // Marks the package loaded before the load starts.
        application.setApplicationStateParameter("WebPackageLoaded", "true");

        // Load the web content
        loadFileUrl(Utilities.getStorageString("webPackageExtractedPath") + "index.html");
    }

    /* Error exit on 3 second timeout */
    public void errorExit(String errorMessage) {
        // Any visible dialog is dismissed, then the loading dialog is reused or created to show
        // the message. While the activity is finishing getLoadingProgress returns null and no
        // dialog appears, but the 3000 ms delayed exit is still scheduled.
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.d(LOG_TAG, "showing errorMessage: " + errorMessage + ", quitting BraveRa after 3 second delay");
        dismissLoadingProgress();
        getLoadingProgress();
        if (loadingProgress != null) {
            loadingProgress.setMessage(errorMessage);
            loadingProgress.setIndeterminate(true);
            loadingProgress.setCancelable(false);
            loadingProgress.show();
        }
        application.delayedExit(3000);
    }

    /* Loads given url into WebView */
    public void loadUrl(String url) {
        CustomLog.callingMethod(LOG_TAG);
        // Assumes a WebView exists; getWebView returns null when initialisation failed.
        getWebView().loadUrl(url);
    }

    /* Loads file url into WebView */
    public void loadFileUrl(String filePath) {
        CustomLog.callingMethod(LOG_TAG);
        loadUrl("file://" + filePath);
    }



    /* Evaluate Javascript code inside Webview*/
    public void evaluateJavascript(String jsCode, ValueCallback<String> resultCallback, boolean requireInitialised) {
        CustomLog.callingMethod(LOG_TAG);

        //Only run callback code if page has been initialised
        if (requireInitialised) {
            // Wraps the code in a guard: "foo()" becomes "if(typeof pageInitialized!='undefined'
            // && pageInitialized===true){foo()}", so it does nothing until the page sets
            // pageInitialized to true.
            jsCode = "if(typeof pageInitialized!='undefined' && pageInitialized===true){" + jsCode + "}";
        }

        WebView webView = getWebView();
        // With no WebView the script is dropped and resultCallback is never called.
        if (webView != null) {
            webView.evaluateJavascript(jsCode, resultCallback);
        }
    }

    /* getter for JavaScript interface*/
    public JavaScriptInterface getJavaScriptInterface() {
        // Created on first request and then kept, so all WebViews share one interface and its
        // state.
        if (javaScriptInterface == null) {
            javaScriptInterface = new JavaScriptInterface();
        }

        return javaScriptInterface;
    }

    public void performHapticFeedback() {
        CustomLog.callingMethod(LOG_TAG);

        WebView webView = getWebView();
        if (webView != null) {
            try {
                // FLAG_IGNORE_GLOBAL_SETTING makes the tap vibrate even when the system haptic
                // setting is off.
                webView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
            catch (NullPointerException e) {
                // Ignore failures to perform haptic feedback
            }
        }
        else {
            CustomLog.w(LOG_TAG, "Could not performHapticFeedback, webView is null");
        }
    }

    /* Returns true if google play services are available */
    private boolean googlePlayServicesAvailable() {
        // Only ConnectionResult.SUCCESS returns true; SERVICE_VERSION_UPDATE_REQUIRED gets its own
        // log line but is still treated as unavailable.
        CustomLog.callingMethod(LOG_TAG);

        // Check in google availability if play services are available
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            CustomLog.d(LOG_TAG, "googlePlayServicesAvailable successfully detected GooglePlayServices - returning true");
            return true;
        } else if (result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){
            CustomLog.d(LOG_TAG, "googlePlayServicesAvailable returned SERVICE_VERSION_UPDATE_REQUIRED");
        } else {
            CustomLog.d(LOG_TAG, "googlePlayServicesAvailable returned result code other than success: " + result);
        }

        CustomLog.w(LOG_TAG, "googlePlayServicesAvailable could not detect GooglePlayServices - returning false");
        return false;
    }


    /**
     * Shows a splash screen with a loading message.
     */
    public void showSplashScreen(boolean showLoadingBar) {
        // Reuses a fragment already registered under the splash tag and only updates its
        // loadingBar argument; otherwise a new fragment is created with those arguments.
        // commitAllowingStateLoss lets this run even after instance state has been saved. Errors
        // are logged, not rethrown.
        try {
            CustomLog.callingMethod(LOG_TAG);
            FragmentManager fragmentManager = getSupportFragmentManager();

            mSplashScreenFragment = (SplashScreenFragment) fragmentManager.findFragmentByTag(TAG_SPLASH_SCREEN);
            Bundle args = new Bundle();
            args.putBoolean("loadingBar", showLoadingBar);

            if (mSplashScreenFragment == null) {
                //None found so create anew
                CustomLog.d(LOG_TAG, "SplashScreenFragment not found. Creating new one.");
                mSplashScreenFragment = new SplashScreenFragment();
                mSplashScreenFragment.setArguments(args);
            } else {
                //Update the existing fragment's arguments
                CustomLog.d(LOG_TAG, "SplashScreenFragment found. Settings args.");
                // The reused fragment was created here with arguments, so getArguments is non-null
                // and putAll overwrites the loadingBar flag.
                mSplashScreenFragment.getArguments().putAll(args);
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The enter animation is 0, so the splash appears at once; the exit animation fades
            // out whatever fragment is leaving.
            ft.setCustomAnimations(0, android.R.animator.fade_out);
            // Replacing in the window's content container puts the splash over the layout's views.
            // Only fragments in that container are removed; the plain layout views stay.
            ft.replace(android.R.id.content, mSplashScreenFragment, TAG_SPLASH_SCREEN);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.e(LOG_TAG, "Failed to show splash screen - there's probably one already visible");
        }
    }

    /**
     * Hides the splash screen (if visible)
     */
    public void hideSplashScreen() {
        // Uses the remembered field rather than a tag lookup, so a splash whose field is already
        // null is left in place.
        try {
            CustomLog.callingMethod(LOG_TAG);

            FragmentManager fragmentManager = getSupportFragmentManager();

            if (mSplashScreenFragment != null) {
                CustomLog.i(LOG_TAG, "Splash screen is visible, hiding with fadeout");

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(0, android.R.animator.fade_out);
                ft.remove(mSplashScreenFragment);
                ft.commitAllowingStateLoss();
                // The field is cleared after the remove is committed, so a second call finds
                // nothing to hide.
                mSplashScreenFragment = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.e(LOG_TAG, "Failed to hide splash screen - it's probably already been hidden or the app cleaned up by android");
        }
    }

    public ProgressDialog getLoadingProgress() {

        CustomLog.callingMethod(LOG_TAG);

        // Returns null while the activity is finishing and also drops any existing reference, so
        // no dialog is created on a closing window.
        if(!isFinishing()) {
            if (loadingProgress == null) {
                loadingProgress = new ProgressDialog(this);
            }
        } else {
            loadingProgress = null;
        }

        return loadingProgress;
    }

    public void dismissLoadingProgress() {

        CustomLog.callingMethod(LOG_TAG);

        // Only dismisses the dialog, keeping the object so getLoadingProgress can reuse it.
        if(loadingProgress !=null) {

            if(loadingProgress.isShowing()){
                loadingProgress.dismiss();
            }
        }
    }

    public void hideProgressBar() {
        CustomLog.callingMethod(LOG_TAG);

        // findViewById returns null when the bar is not in the current layout, so both methods
        // then do nothing.
        ProgressBar progressBar = findViewById(R.id.xwalkview_progress_bar);
        if(progressBar != null){
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void showProgressBar() {
        CustomLog.callingMethod(LOG_TAG);

        ProgressBar progressBar = findViewById(R.id.xwalkview_progress_bar);
        if(progressBar != null){
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a View, the signature used by click handlers set in XML layouts, and opens the system
     * location settings screen.
     */
    public void enableGPS(View view){
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.i(LOG_TAG, "Big red GPS button pressed, launching intent to open GPS settings page");
        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        startActivity(myIntent);
    }

    // MARK: NFC
    public void initializeNfc() {
        // Devices without NFC get a null adapter, leaving both NFC fields null; hasNfc then keeps
        // dispatch switched off.
        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            if (nfcAdapter != null) {
                CustomLog.i(LOG_TAG, "Device supports NFC");
                Context context = application.getApplicationContext();
                // SINGLE_TOP delivers tag intents to onNewIntent of the running instance instead
                // of stacking a new activity on top.
                Intent targetIntent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Android 12 and later require the mutability of the pending intent to be specified
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12 and later require the mutability flag to be stated. Foreground
                    // dispatch needs FLAG_MUTABLE because the system adds the tag data to the
                    // intent.
                    nfcPendingIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_MUTABLE);
                } else {
                    nfcPendingIntent = PendingIntent.getActivity(context, 0, targetIntent, 0);
                }
            } else {
                CustomLog.i(LOG_TAG, "Device does not have NFC");
            }
        }catch (Exception e) {
            CustomLog.w(LOG_TAG, "initializeNfc failed: " + e.toString());
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        // Only intents that carry extras are passed to NfcUtilities. The intent is not stored with
        // setIntent, so getIntent still returns the launch intent.
        String action = intent.getAction();

        Bundle bundle = intent.getExtras();
        CustomLog.d(LOG_TAG, "Received barcode with intent with action: " + action + " and extras: ");

        // Pass the intent on to the NFC handler
        if (bundle != null) {
            NfcUtilities.handleNfcIntent(this, intent);
        }
    }


    public void enableForegroundDispatchNfc() {

        // Null filters and tech lists make the adapter send every discovered tag to this activity
        // while it is in front.
        if (hasNfc() && isNfcEnabled()) {
            CustomLog.d(LOG_TAG, "NFC is available: Enabling Foreground Dispatch of intents");
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    public void disableForegroundDispatchNfc() {
        // Uses the same conditions as enabling, so dispatch is only turned off when it could have
        // been turned on.
        if (hasNfc() && isNfcEnabled()) {
            CustomLog.d(LOG_TAG, "NFC is available: Disabling Foreground Dispatch of intents");
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    public boolean hasNfc() {

        return (nfcAdapter != null);
    }

    public boolean isNfcEnabled(){
        // NFC counts as enabled unless the stored nfcDisabled string is exactly "true".
        String nfcDisabled = Utilities.getStorageString("nfcDisabled");
        return (!nfcDisabled.equals("true"));
    }

}
