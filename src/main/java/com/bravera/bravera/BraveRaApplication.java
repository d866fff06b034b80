/*
 * Sets up the process-wide application object: crash reporting, the HTTP stack, the Realm database
 * and app storage, plus shared helpers for exiting, cleanup and persisted state. attachBaseContext
 * starts ACRA before onCreate. onCreate then routes URL connections through OkHttp, publishes the
 * singleton, opens or migrates Realm, and finally fills crash-report custom data from the
 * database. Most other methods work through string keys in Utilities storage: storage paths, the
 * version and device fields behind the user agent, the API handler URLs and the applicationState
 * JSON all live there, so a value written by one method is read back by another. Exits funnel into
 * cleanExit, which clears the tracking notification and stops services and alarms before handing
 * off to ExitActivity. The tracked web view activity list lets each new activity finish the
 * earlier ones.
 */
package com.bravera.bravera;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.security.ProviderInstaller;
import com.bravera.bravera.activities.ExitActivity;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.data.CustomMigration;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.HTTPLoggingInterceptor;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.hardware.DeviceIdGenerator;
import com.bravera.bravera.helpers.logging.AcraCustomData;
import com.bravera.bravera.receivers.HealthUpdateReceiver;
import com.bravera.bravera.receivers.TrackingAlarmBroadcastReceiver;
import com.bravera.bravera.services.ConnectivityCheckService;
import com.bravera.bravera.services.DataPostService;
import com.bravera.bravera.services.LocationService;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BraveRaApplication class is run on the creation of the application
 * and maintains the static singleton instance {@code private static} for the duration
 * of BraveRa running.
 */
public class BraveRaApplication extends MultiDexApplication
{
    /**
     * Assigned part-way through onCreate and never cleared, so getInstance returns null only
     * before that point; the Realm failure path, delayedExit and cancelAlarms all reach the
     * application through it.
     */
    private static BraveRaApplication singleton;
    public static final String LOG_TAG = "BraveRaApplication";
    /**
     * Filled only by enforceSingleInstanceOfActivity; it is created in onCreate, so it is null
     * before then, and null entries are never removed because the finish loop skips them.
     */
    public List<XWalkViewActivity> xWalkViewActivityList;

    /**
     * Static method to return the static singleton for the BraveRaApplication.
     *
     * @return {@code private static BraveRaApplication}
     */
    public static BraveRaApplication getInstance(){
        return singleton;
    }

    /**
     * The onCreate method is run on the first creation of BraveRaApplication.
     *
     * Sets up crash report data, the HTTP client used for URL connections and the Realm
     * configuration, and sets the static {@code private static singleton}.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before anything else in onCreate so that an activity registering later always
        // finds a list.
        this.xWalkViewActivityList = new LinkedList<>();
        CustomLog.i(LOG_TAG, "BraveRaApplication onCreate");
        // First pass sets only the report flags, so crashes during the HTTP and Realm setup below
        // already carry them; the database-backed fields can only be added once Realm is ready.
        AcraCustomData acraCustomData = new AcraCustomData();
        acraCustomData.setReportInBackgroundFlag(false);
        acraCustomData.setIncludeDatabaseFlag(true);
        acraCustomData.setDevelopMode(false);
        acraCustomData.applyCustomDataOnReporter(ACRA.getErrorReporter());
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Each interceptor from getOkHttpInterceptors is added in list order, so a subclass
        // override changes the client behind every URL connection in the process.
        for (Interceptor interceptor : getOkHttpInterceptors()) {
            builder.addInterceptor(interceptor);
        }
        OkHttpClient httpClient = builder.build();
        // route all URL connections through the OkHttp client
        URL.setURLStreamHandlerFactory(new OkUrlFactory(httpClient));
        // Published before the Realm check because the migration failure path reaches cleanExit
        // through getInstance.
        singleton = this;
        // Realm.init must run before a RealmConfiguration.Builder is created below.
        Realm.init(this);
        // Create the Realm configuration.
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .name("bravera.realm")
                .schemaVersion(4)  // IMPORTANT NOTICE: If you need to modify Realm objects stored in an existing Realm, you must increment schemaVersion
                .migration(new CustomMigration())
                .build();
        // check that Realm is accessible, migrating it if needed
        try {
            CustomLog.d(LOG_TAG, "Creating default RealmConfiguration for application");
            Realm.setDefaultConfiguration(realmConfig);
            CustomLog.d(LOG_TAG, "Testing Realm is accessible");
            // Opening the default instance is the probe: a schema that does not match version 4
            // surfaces here as RealmMigrationNeededException, and the instance is closed at once
            // because it is only a test. Any other exception is not caught here and leaves
            // onCreate.
            Realm realm = Realm.getDefaultInstance();
            if (realm != null)
            {
                realm.close();
            }
            CustomLog.i(LOG_TAG, "Realm test succeeded, no migration necessary");
        }
        catch(RealmMigrationNeededException e)
        {
            CustomLog.w(LOG_TAG, "Realm migration needed: " + e.getMessage());
            try
            {
                // Runs CustomMigration against the same configuration; if it throws, the
                // application exits through cleanExit rather than running on an unreadable
                // database.
                Realm.migrateRealm(realmConfig);
                CustomLog.i(LOG_TAG, "Realm migration completed successfully");
            }
            catch(Exception ex)
            {
                CustomLog.w(LOG_TAG, "Realm migration failed, exiting application: " + ex.getMessage());
                BraveRaApplication.getInstance().cleanExit();
            }
        }
        // Both calls read from the database, so they must follow the Realm check; applying again
        // replaces the first custom data so later reports include driver details and the stored
        // user agent.
        acraCustomData.includeDriverDetailsFromDatabase();
        acraCustomData.includeUserAgentFromDatabase(); // we may have a user agent at this point, so add it
        acraCustomData.applyCustomDataOnReporter(ACRA.getErrorReporter());
    }

    /**
     * Runs before onCreate, so ACRA is started here to cover crashes in onCreate itself. super
     * must come first because MultiDexApplication installs its secondary dex files there and
     * getString below needs the base context.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Reports are sent as JSON and carry the listed fields; logcat is captured with the last
        // 10000 lines in time format.
        ACRA.init(this, new CoreConfigurationBuilder()
                // core configuration:
                .withReportContent(
                        ReportField.ANDROID_VERSION,
                        ReportField.APP_VERSION_CODE,
                        ReportField.APP_VERSION_NAME,
                        ReportField.AVAILABLE_MEM_SIZE,
                        ReportField.BRAND,
                        ReportField.BUILD,
                        ReportField.CRASH_CONFIGURATION,
                        ReportField.CUSTOM_DATA,
                        ReportField.DEVICE_FEATURES,
                        ReportField.DEVICE_ID,
                        ReportField.DISPLAY,
                        ReportField.ENVIRONMENT,
                        ReportField.FILE_PATH,
                        ReportField.INITIAL_CONFIGURATION,
                        ReportField.INSTALLATION_ID,
                        ReportField.IS_SILENT,
                        ReportField.LOGCAT,
                        ReportField.PACKAGE_NAME,
                        ReportField.PHONE_MODEL,
                        ReportField.PRODUCT,
                        ReportField.REPORT_ID,
                        ReportField.SETTINGS_GLOBAL,
                        ReportField.SETTINGS_SECURE,
                        ReportField.SETTINGS_SYSTEM,
                        ReportField.SHARED_PREFERENCES,
                        ReportField.STACK_TRACE,
                        ReportField.THREAD_DETAILS,
                        ReportField.TOTAL_MEM_SIZE,
                        ReportField.USER_APP_START_DATE,
                        ReportField.USER_COMMENT,
                        ReportField.USER_CRASH_DATE,
                        ReportField.USER_EMAIL)
                .withLogcatArguments("-t", "10000", "-v", "time")
                .withBuildConfigClass(BuildConfig.class)
                .withReportFormat(StringFormat.JSON)
                .withPluginConfigurations(
                        // CustomReportSender.Factory sends with this configuration; ACRA's own
                        // HttpSender is turned off so that each report is sent once.
                        new HttpSenderConfigurationBuilder()
                                .withEnabled(false)
                                .withUri("https://crashes.example/CRASH_REPORT_ENDPOINT_ID")
                                .withHttpMethod(HttpSender.Method.PUT)
                                .build(),
                        new ToastConfigurationBuilder()
                                .withText(getString(R.string.crash_toast_text))
                                .build()
                )
        );
    }

    /**
     * Asks Google Play services to update the platform security provider in the background; the
     * call returns at once and the listener only logs which outcome occurred.
     */
    protected void installNewSecurityProvider(){
        ProviderInstaller.installIfNeededAsync(this.getApplicationContext(), new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                CustomLog.d(LOG_TAG, "New security provider installed.");
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                CustomLog.w(LOG_TAG, "New security provider install failed.");
            }
        });
    }

    /**
     * Protected so a subclass can supply its own list; onCreate adds the entries to the client in
     * this order, with HTTPLoggingInterceptor as the only default.
     */
    protected List<Interceptor> getOkHttpInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>();
        interceptors.add(new HTTPLoggingInterceptor());
        return interceptors;
    }

    /**
     * Finishes every tracked activity first and only then adds the new one, so after the call the
     * new activity is tracked and is not finished by this call unless it was already in the list.
     */
    public void enforceSingleInstanceOfActivity(XWalkViewActivity newXWalkViewActivity)
    {
        finishXWalkViewActivities();
        addXWalkViewActivity(newXWalkViewActivity);
    }

    private void addXWalkViewActivity(XWalkViewActivity newXWalkViewActivity)
    {
        xWalkViewActivityList.add(newXWalkViewActivity);
    }

    private void finishXWalkViewActivities()
    {
        CustomLog.d(LOG_TAG, "BraveRaApplication has " + xWalkViewActivityList.size() + " instances of XWalkViewActivity");
        // reset the reference to the running instance before finishing the tracked activities
        Iterator<XWalkViewActivity> iterator = xWalkViewActivityList.iterator();
        XWalkViewActivity.clearInstance();
        // Removal goes through the iterator so the list can shrink while it is walked without a
        // ConcurrentModificationException; null entries are skipped and stay in the list.
        while(iterator.hasNext()) {
            Activity xWalkViewActivity = iterator.next();
            CustomLog.d(LOG_TAG, "Attempting to finish activity instance: " + xWalkViewActivity);
            if (xWalkViewActivity != null) {
                CustomLog.d(LOG_TAG, "Removing activity instance: " + xWalkViewActivity);
                iterator.remove();
                CustomLog.d(LOG_TAG, "Finishing activity instance: " + xWalkViewActivity);
                xWalkViewActivity.finish();
            }
        }
    }

    /**
     * Fixed production roots feed updateHAPIURL; if the handler string cannot be built and stored,
     * the app exits because later requests would have no URLs.
     */
    public void setDefaultHapiURL(){
        String defaultRootUrl = "https://api.example/";
        String defaultTrackApiRootUrl = "https://trackapi.example/";
        boolean updateResult = updateHAPIURL(defaultRootUrl, defaultTrackApiRootUrl);
        if (!updateResult)
        {
            CustomLog.w(LOG_TAG, "Failed to update HAPI URL / apiHandlers string, exiting BraveRa");
            cleanExit();
        }
    }

    /**
     * Order matters: the paths must be stored before the directories are created from them, and
     * the write test runs last against those directories. Any exception in the three steps is
     * logged and reported as false.
     */
    public boolean createRootFolder(){
        CustomLog.callingMethod(LOG_TAG);
        try
        {
            setupStoragePaths();
            setupStorageDirectories();
            writeAndDeleteTestFiles();
            return true;
        }
        catch (Exception e)
        {
            CustomLog.exception(LOG_TAG, e);
            return false;
        }
    }

    private void setupStoragePaths() {
        // For a files directory of /data/x/files this stores rootPath /data/x/files/App/, and the
        // other keys append WebPackage/, Photos/ and Temporary/ to it; the trailing slashes let
        // callers append file names directly.
        String rootPath = getFilesDir().getAbsolutePath() + "/App/";
        CustomLog.v(LOG_TAG, "createRootFolder: setting rootPath = " + rootPath);
        Utilities.setStorageString("rootPath", rootPath);
        Utilities.setStorageString("webPackageRootPath", Utilities.getStorageString("rootPath") + "WebPackage/");
        Utilities.setStorageString("podPhotosPath", Utilities.getStorageString("rootPath") + "Photos/");
        Utilities.setStorageString("temporaryFilesPath", Utilities.getStorageString("rootPath") + "Temporary/");
    }

    /**
     * Only the root, web package and photos directories are created here; the Temporary path is
     * stored but not created.
     */
    private void setupStorageDirectories() {
        Utilities.directoryPathCreate(Utilities.getStorageString("rootPath"));
        Utilities.directoryPathCreate(Utilities.getStorageString("webPackageRootPath"));
        Utilities.directoryPathCreate(Utilities.getStorageString("podPhotosPath"));
    }

    /**
     * createNewFile returns false rather than throwing when the file already exists, and the
     * delete results are not checked, so only an IOException, such as a missing directory or no
     * write access, fails the check.
     */
    private void writeAndDeleteTestFiles() throws IOException {
        // check that we can write a file to the web package folder
        File webPackageWriteTestFile = new File(
                Utilities.getStorageString("webPackageRootPath"),
                "BraveRa_write_test.txt"
        );
        webPackageWriteTestFile.createNewFile();
        webPackageWriteTestFile.delete();
        // check that we can write a file to the pod photos folder
        File podPhotosWriteTestFile = new File(
                Utilities.getStorageString("podPhotosPath"),
                "BraveRa_write_test.txt"
        );
        podPhotosWriteTestFile.createNewFile();
        podPhotosWriteTestFile.delete();
    }

    /**
     * Compares the version stored by the last updateUserAgent call with the installed versionName,
     * so it must run before updateUserAgent overwrites the stored value. Any exception is logged
     * and treated as no update.
     */
    public boolean applicationUpdated()
    {
        CustomLog.callingMethod(LOG_TAG);
        boolean applicationUpdated = false;
        try
        {
            String braveraApplicationVersion = Utilities.getStorageString("braveraApplicationVersion");
            String latestBraveraApplicationVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (!Utilities.compare(braveraApplicationVersion, latestBraveraApplicationVersion))
            {
                applicationUpdated = true;
                CustomLog.i(LOG_TAG, "Application update check found we just updated from version: " + braveraApplicationVersion + " to: " + latestBraveraApplicationVersion);
                return applicationUpdated;
            }
        }
        catch(Exception e)
        {
            CustomLog.exception(LOG_TAG, e);
        }
        CustomLog.i(LOG_TAG, "Application update check found version as expected, no update has been performed");
        return applicationUpdated;
    }

    /**
     * Counts every file under rootPath recursively against a decimal limit of 1,000,000,000 bytes;
     * for example 1,200,000,000 bytes returns true while 999,000,000 returns false. A missing
     * folder or any exception also gives false.
     */
    public boolean rootFolderOversized()
    {
        CustomLog.callingMethod(LOG_TAG);
        boolean rootFolderOversized = false;
        String pathRoot = Utilities.getStorageString("rootPath");
        try
        {
            File braveraRootFolder = new File(pathRoot);
            if (braveraRootFolder.exists() && braveraRootFolder.isDirectory())
            {
                long sizeOfDirectory = FileUtils.sizeOfDirectory(braveraRootFolder);
                CustomLog.i(LOG_TAG, "Root folder size check found folder to be: " + sizeOfDirectory + " bytes");
                if (sizeOfDirectory > 1000000000L)
                {
                    rootFolderOversized = true;
                    CustomLog.w(LOG_TAG, "Root folder size check found folder to be larger than 1GB");
                    return rootFolderOversized;
                }
            }
        } catch(Exception e)
        {
            CustomLog.exception(LOG_TAG, e);
        }
        CustomLog.i(LOG_TAG, "Root folder size check found folder to be smaller than 1GB or non-existent");
        return rootFolderOversized;
    }

    /**
     * Empties the WebPackage, Logs and Temporary folders under the root but keeps the folders
     * themselves; photos are left to cleanPhotosFolder.
     */
    public void cleanRootFolder()
    {
        CustomLog.callingMethod(LOG_TAG);
        String pathRoot = Utilities.getStorageString("rootPath");
        // The rootPath key is removed before cleaning, so createRootFolder must run again before
        // other methods can read rootPath.
        Utilities.removeStorageString("rootPath");
        String[] rootPaths = {
                "WebPackage",
                "Logs",
                "Temporary"
        };
        int success = 0;
        int failure = 0;
        String rootFolderPath;
        for(int i = 0; i < rootPaths.length; i ++)
        {
            String rootPath = rootPaths[i];
            // pathRoot already ends with a slash, so appending the folder name gives a valid path,
            // for example /data/x/files/App/Logs.
            rootFolderPath = pathRoot + rootPath;
            try
            {
                cleanDirectory(rootFolderPath);
                success ++;
            }
            catch(Exception e)
            {
                failure ++;
            }

        }
        // Warns only when all three folders fail; if WebPackage is cleaned and the other two are
        // missing, success is 1 and nothing is logged.
        if (success == 0)
        {
            CustomLog.w(LOG_TAG, "Failed to delete " + failure + " root folders, perhaps all possible root folder paths have already been deleted?");
        }
    }

    /**
     * Empties the photos folder while keeping the folder; any failure, including a missing folder,
     * is logged without the exception and otherwise ignored.
     */
    public void cleanPhotosFolder()
    {
        try
        {
            String pathPodPhotos = Utilities.getStorageString("podPhotosPath");
            cleanDirectory(pathPodPhotos);
        }
        catch (Exception e)
        {
            CustomLog.w(LOG_TAG, "Something unexpected occurred when attempting to clean up photos folder");
        }
    }

    /**
     * FileUtils.cleanDirectory deletes everything inside the directory but not the directory
     * itself, and throws when the directory is missing or cannot be emptied, which callers count
     * or log as a failure.
     */
    private void cleanDirectory(String directoryPath) throws IOException
    {
        CustomLog.i(LOG_TAG, "Attempting to clean: " + directoryPath);
        File rootDirectory = new File(directoryPath);
        FileUtils.cleanDirectory(rootDirectory);
        CustomLog.i(LOG_TAG, "Successfully cleaned root folder with path: " + directoryPath);
    }


    /**
     * Refreshes the stored app version, OS version, device id, model and manufacturer, then builds
     * the user agent from storage and pushes it to system properties and ACRA. An exception at any
     * step returns false with earlier keys already written and ACRA not updated.
     */
    public boolean updateUserAgent(){
        CustomLog.callingMethod(LOG_TAG);
        String braveRaUserAgent;
        try
        {
            // braveraApplicationVersion
            String braveraApplicationVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Utilities.setStorageString("braveraApplicationVersion", braveraApplicationVersion);
            // operatingSystemVersion
            Utilities.setStorageString("operatingSystemVersion", Build.VERSION.RELEASE);
            Utilities.setStorageString("operatingSystemVersionCode", String.valueOf(Build.VERSION.SDK_INT));
            // deviceId
            DeviceIdGenerator deviceIdGenerator = new DeviceIdGenerator(this);
            String currentUsername = Utilities.getStorageString("currentUsername");
            String deviceId = Utilities.getStorageString("deviceId");
            boolean usernameIsPresent = Utilities.stringIsNotEmpty(currentUsername);
            // DeviceIdGenerator decides from the stored id, whether a username is stored and the
            // SDK level whether a new id is needed; otherwise the stored id is kept unchanged.
            boolean updateDeviceId = deviceIdGenerator.shouldUpdate(deviceId, usernameIsPresent, Build.VERSION.SDK_INT);
            if (updateDeviceId)
            {
                String newDeviceId = deviceIdGenerator.generate(Build.VERSION.SDK_INT);
                Utilities.setStorageString("deviceId", newDeviceId);
            }
            // deviceModel
            String deviceModel;
            // Avoids repeating the manufacturer when the model already begins with it; the check
            // is case sensitive, so a manufacturer of samsung with model SM-G991B gives the
            // capitalized manufacturer, a space, then SM-G991B.
            if (Build.MODEL.startsWith(Build.MANUFACTURER))
            {
                deviceModel = Utilities.capitalize(Build.MODEL);
            }
            else
            {
                deviceModel = Utilities.capitalize(Build.MANUFACTURER) + " " + Build.MODEL;
            }
            // now for deviceManufacturer
            String deviceManufacturer = Utilities.capitalize(Build.MANUFACTURER);
            Utilities.setStorageString("deviceModel", deviceModel);
            Utilities.setStorageString("deviceManufacturer", deviceManufacturer);
            // Resulting shape is
            // Android|os-webViewName/webViewVersion|sdk|appVersion|webPackageVersion|model|deviceId.
            // The web view and web package fields are read from storage and are not set here, so
            // they hold whatever was stored earlier.
            braveRaUserAgent = "Android"                                                                          +
                    "|" + Utilities.getStorageString("operatingSystemVersion")       +
                    "-" + Utilities.getStorageString("webViewName")                 +
                    "/" + Utilities.getStorageString("webViewVersion")              +
                    "|" + Utilities.getStorageString("operatingSystemVersionCode")   +
                    "|" + Utilities.getStorageString("braveraApplicationVersion") +
                    "|" + Utilities.getStorageString("webPackageVersion")           +
                    "|" + Utilities.getStorageString("deviceModel")                 +
                    "|" + Utilities.getStorageString("deviceId");
            Utilities.setStorageString("userAgent", braveRaUserAgent);
            // Sets the JVM-wide http.agent property to the same string.
            System.setProperty("http.agent", braveRaUserAgent);
            CustomLog.i(LOG_TAG, "Successfully updated user agent to string: " + braveRaUserAgent);
            // update the ACRA custom data
            AcraCustomData acraCustomData = new AcraCustomData();
            acraCustomData.includeUserAgentFromDatabase();
            acraCustomData.applyCustomDataOnReporter(ACRA.getErrorReporter());
            return true;
        }
        catch(Exception e)
        {
            CustomLog.exception(LOG_TAG, e);
            CustomLog.w(LOG_TAG, "Failed to update user agent string");
            return false;
        }
    }


    /**
     * Builds nine named handlers, each holding a url, and stores them as one JSON string under
     * apiHandlers along with the two roots. With root R and tracking root T, postTracking is T
     * plus auto_post_tracking.php and postPods is R plus autopostpodsv2.php. Both roots need a
     * trailing slash because names are appended directly.
     */
    public boolean updateHAPIURL(String defaultRootUrl, String defaultTrackApiRootUrl){
        CustomLog.callingMethod(LOG_TAG);
        CustomLog.d(LOG_TAG, "updateHAPIURL called with defaultRootUrl: " + defaultRootUrl + ", defaultTrackApiRootUrl: " + defaultTrackApiRootUrl);
        try {
            JSONObject apiHandlersJSONObject = new JSONObject();

            JSONObject rootObject = new JSONObject();
            rootObject.put("url", defaultRootUrl);
            // Each handler is stored as the string form of its object, not a nested object, so
            // readers must parse the handler value a second time to reach its url.
            apiHandlersJSONObject.put("root", rootObject.toString());

            JSONObject postTrackingObject = new JSONObject();
            // Only postTracking and postDeviceHealth are built on the tracking root; the other
            // handlers use the main root.
            String fullTrackingUrl = defaultTrackApiRootUrl + "auto_post_tracking.php";
            postTrackingObject.put("url", fullTrackingUrl);
            apiHandlersJSONObject.put("postTracking", postTrackingObject.toString());

            JSONObject postDeviceHealthObject = new JSONObject();
            String fullPostDeviceHealthUrl = defaultTrackApiRootUrl + "auto_post_device_health.php";
            postDeviceHealthObject.put("url", fullPostDeviceHealthUrl);
            apiHandlersJSONObject.put("postDeviceHealth", postDeviceHealthObject.toString());

            JSONObject postPodsObject = new JSONObject();
            String fullPodsUrl = defaultRootUrl + "autopostpodsv2.php";
            postPodsObject.put("url", fullPodsUrl);
            apiHandlersJSONObject.put("postPods", postPodsObject.toString());

            JSONObject postImagesObject = new JSONObject();
            String fullImagesUrl = defaultRootUrl + "autopostimages.php";
            postImagesObject.put("url", fullImagesUrl);
            apiHandlersJSONObject.put("postImages", postImagesObject.toString());

            JSONObject postFilesObject = new JSONObject();
            String fullFilesUrl = defaultRootUrl + "auto_post_files.php";
            postFilesObject.put("url", fullFilesUrl);
            apiHandlersJSONObject.put("postFiles", postFilesObject.toString());

            JSONObject downloadWebPackageZipObject = new JSONObject();
            String fullDownloadWebPackageZipUrl = defaultRootUrl + "web_package_zip.php";
            downloadWebPackageZipObject.put("url", fullDownloadWebPackageZipUrl);
            apiHandlersJSONObject.put("downloadWebPackageZip", downloadWebPackageZipObject.toString());

            JSONObject connectivityCheckObject = new JSONObject();
            // The connectivity check uses the bare main root with no script name appended.
            connectivityCheckObject.put("url", defaultRootUrl);
            apiHandlersJSONObject.put("connectivityCheck", connectivityCheckObject.toString());

            JSONObject postCrashObject = new JSONObject();
            String fullCrashUrl = defaultRootUrl + "auto_post_crash.php";
            postCrashObject.put("url", fullCrashUrl);
            apiHandlersJSONObject.put("postCrash", postCrashObject.toString());

            String apiHandlersJSONObjectString = apiHandlersJSONObject.toString();
            // apiHandlers is written first, so an exception while building the object leaves all
            // three stored keys unchanged.
            Utilities.setStorageString("apiHandlers", apiHandlersJSONObjectString);
            Utilities.setStorageString("defaultRootUrl", defaultRootUrl);
            Utilities.setStorageString("defaultTrackingUrl", defaultTrackApiRootUrl);
            CustomLog.d(LOG_TAG, "Set localStorage apiHandlers to apiHandlersJSONObjectString: " + apiHandlersJSONObjectString);
            return true;
        }
        catch(Exception e)
        {
            CustomLog.exception(LOG_TAG, e);
            return false;
        }
    }

    /**
     * A null delay defaults to 3000 milliseconds before cleanExit runs.
     */
    public void delayedExit(Integer delayMilliseconds){
        CustomLog.callingMethod(LOG_TAG);
        if (delayMilliseconds == null)
        {
            delayMilliseconds = 3000;
        }
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread, or construction throws.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                BraveRaApplication.getInstance().cleanExit();
            }
        },
                delayMilliseconds);
    }

    /**
     * The notification is removed and services and alarms are stopped before ExitActivity is
     * launched to end the app.
     */
    public void cleanExit(){
        CustomLog.callingMethod(LOG_TAG);
        removeTrackingNotification();
        cancelAlarms();
        ExitActivity.exitApplication(BraveRaApplication.this);
    }

    // cancel any started services and then any set alarms to ensure memory is released quickly
    public void cancelAlarms() {
        CustomLog.callingMethod(LOG_TAG);
        // Uses the singleton as its context, so onCreate must already have run.
        AlarmManager alarmManager = (AlarmManager) singleton.getSystemService(Context.ALARM_SERVICE);
        // When getInstance returns null nothing is stopped or cancelled; otherwise the activity is
        // only the Context passed to each stop call, which runs in the order services, data
        // posting, health alarms, tracking alarm.
        XWalkViewActivity activity = XWalkViewActivity.getInstance();
        if (activity != null)
        {
            CustomLog.i(LOG_TAG, "Stopping all services and alarms");
            // stop ConnectivityCheckService
            CustomLog.v(LOG_TAG, "Stopping ConnectivityCheckService");
            Intent connectivityCheckIntent = new Intent(activity, ConnectivityCheckService.class);
            activity.stopService(connectivityCheckIntent);
            // stop LocationService
            CustomLog.v(LOG_TAG, "Stopping LocationService");
            LocationService.haltService(activity);
            // cancel DataPost
            CustomLog.v(LOG_TAG, "Cancelling DataPostAlarm PendingIntent alarm");
            DataPostService.stopPeriodicPosting(activity);
            // cancel the health update alarms
            CustomLog.v(LOG_TAG, "Cancelling HealthUpdate PendingIntent alarm");
            HealthUpdateReceiver.stopAlarms(activity, alarmManager);
            // cancel the tracking alarm
            CustomLog.v(LOG_TAG, "Cancelling TrackingAlarm PendingIntent alarm");
            TrackingAlarmBroadcastReceiver.stopAlarm(activity);
        }
    }

    public void removeTrackingNotification(){
        // uses the application context to reach the notification manager
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the id used when the tracking notification is posted, otherwise this
        // cancel has no effect.
        notificationManager.cancel(LocationService.LOCATION_NOTIFICATION_ID);
    }

    /**
     * Returns an empty string both when the state object could not be read and when the key is
     * missing, since getString throws JSONException for an absent key; callers cannot tell these
     * cases apart.
     */
    public String getApplicationStateParameter(String applicationStateKey)
    {
        JSONObject applicationStateObject = getApplicationStateObject();
        if (applicationStateObject == null)
        {
            return "";
        }
        try
        {
            return applicationStateObject.getString(applicationStateKey);
        }
        catch(JSONException e)
        {
            return "";
        }
    }

    /**
     * On a fresh state, checking XWalkViewActivity against destroyed compares destroyed with
     * destroyed, so Utilities.compare gets the stored default.
     */
    public boolean applicationStateParameterHasValue(String applicationStateKey, String searchValue)
    {
        String applicationStateKeyValue = getApplicationStateParameter(applicationStateKey);
        return Utilities.compare(applicationStateKeyValue, searchValue);
    }

    /**
     * Each call rereads the whole object from storage, changes one key and writes it all back; if
     * the stored string cannot be parsed, the object is null and nothing is written.
     */
    public void setApplicationStateParameter(String applicationStateKey, String applicationStateParameterValue)
    {
        JSONObject applicationStateJSONObject = getApplicationStateObject();
        if (applicationStateJSONObject != null)
        {
            try
            {
                applicationStateJSONObject.put(applicationStateKey, applicationStateParameterValue);
                setApplicationStateObject(applicationStateJSONObject);
            }
            catch (Exception e)
            {
                CustomLog.exception(LOG_TAG, e);
            }
        }
    }

    /**
     * An empty stored value is replaced by five default keys, all stored as strings, which are
     * persisted immediately so later reads parse them back.
     */
    public JSONObject getApplicationStateObject()
    {
        String applicationStateJsonString = Utilities.getStorageString("applicationState");
        JSONObject applicationStateJSONObject = null;
        if (Utilities.stringIsEmpty(applicationStateJsonString))
        {
            applicationStateJSONObject = new JSONObject();
            try
            {
                applicationStateJSONObject.put("XWalkViewActivity", "destroyed");
                applicationStateJSONObject.put("NetworkRequestPending", "false");
                applicationStateJSONObject.put("AlarmsSet", "false");
                applicationStateJSONObject.put("WebPackageLoaded", "false");
                applicationStateJSONObject.put("BraveraJavascriptLoaded", "false");
            }
            catch (JSONException e)
            {
                CustomLog.w(LOG_TAG, "Caught exception while trying to put values into applicationStateJSONObject");
                CustomLog.exception(LOG_TAG, e);
            }
            setApplicationStateObject(applicationStateJSONObject);
        }
        else
        {
            try
            {
                // A parse failure is logged and the method returns null without overwriting the
                // stored string, so the unreadable value stays in storage.
                applicationStateJSONObject = new JSONObject(applicationStateJsonString);
            }
            catch (JSONException e)
            {
                CustomLog.w(LOG_TAG, "Caught exception while trying to parse applicationStateJsonString into JSONObject. String: " + applicationStateJsonString);
                CustomLog.exception(LOG_TAG, e);
            }
        }
        return applicationStateJSONObject;
    }

    /**
     * A null object is ignored, so a failed read never clears the stored state.
     */
    public void setApplicationStateObject(JSONObject applicationStateJSONObject)
    {
        if (applicationStateJSONObject != null)
        {
            String applicationStateObjectString = applicationStateJSONObject.toString();
            Utilities.setStorageString("applicationState", applicationStateObjectString);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an activity.
     */
    public void restartWebViewActivity(){
        startActivity(new Intent(this, XWalkViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

}
