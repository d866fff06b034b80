/*
 * Connects the web page shown in the app's web view to native Android features. Each method marked
 * for JavaScript is called from the page. A method answers either by settling a
 * JavascriptInterfacePromise built from the caller's callback id, or by running a JavaScript
 * snippet in the page through callJSInWebview. Most methods fetch the current XWalkViewActivity
 * singleton, move view work onto its main thread, hand slow or blocking work to a new background
 * thread, and report unexpected exceptions to ACRA. Cached documents live under the stored
 * temporary files path, with names and freshness worked out from their JSON, while photo and
 * barcode results come back through handleActivityResult. The class is also the Zebra printer
 * discovery handler, filling the shared discoveredPrinters object, and the task listener for the
 * developer API switcher, whose replies reach onTaskCompleted.
 */
package com.bravera.bravera.interfaces;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.BuildConfig;
import com.bravera.bravera.R;
import com.bravera.bravera.activities.BarcodeScannerActivity;
import com.bravera.bravera.activities.CameraActivity;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.data.LocalStorage;
import com.bravera.bravera.data.LocalStorageCacheManager;
import com.bravera.bravera.data.LocalStorageItem;
import com.bravera.bravera.data.LocalStorageTransaction;
import com.bravera.bravera.data.model.PodData;
import com.bravera.bravera.data.model.PodImages;
import com.bravera.bravera.helpers.BatteryState;
import com.bravera.bravera.helpers.BluetoothState;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.InstallationState;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.XMLDataPostRequester;
import com.bravera.bravera.helpers.image.PendingPodImageProcessor;
import com.bravera.bravera.helpers.location.LocationServiceState;
import com.bravera.bravera.helpers.logging.AcraCustomData;
import com.bravera.bravera.helpers.navigation.Address;
import com.bravera.bravera.helpers.navigation.Navigation;
import com.bravera.bravera.helpers.navigation.NavigationCallback;
import com.bravera.bravera.helpers.network.NetworkConnectivity;
import com.bravera.bravera.helpers.notification.NotificationServiceState;
import com.bravera.bravera.helpers.permission.PermissionsRequest;
import com.bravera.bravera.helpers.permission.PermissionsRequestCallback;
import com.bravera.bravera.receivers.BarcodeReceiver;
import com.bravera.bravera.services.DataPostService;
import com.bravera.bravera.services.LocationService;
import com.bravera.bravera.tasks.FileDownloadAsyncTask;
import com.bravera.bravera.tasks.HttpRequestAsyncTask;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.exceptions.RealmException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods annotated with JavascriptInterface can be called by the page; the extra annotations
 * (Void, Promiseable, Description, Hidden) are metadata that the rest of the program reads, for
 * example to build the page-side wrapper returned by _generateNativeWrapper. Promiseable methods
 * take a callback id first and must settle exactly one promise for it. Void methods report back,
 * if at all, by running named callback functions in the page.
 */
public class JavaScriptInterface implements OnTaskCompletedInterface, DiscoveryHandler {

	/**
	 * Tag passed to every CustomLog call in this class, and to CustomLog.callingMethod so logs
	 * show which bridge method was entered.
	 */
	public final String LOG_TAG = "JavaScriptInterface";

	// Native Interface
	private static final String NATIVE_INTERFACE_NAME = "NativeWrapperInterface";

	/**
	 * Static accessor for the fixed interface name, so it can be read without an instance of this
	 * class.
	 */
	public static String getNativeInterfaceName() {
		return NATIVE_INTERFACE_NAME;
	}

	// Build/version codes
	public static final String BUILD_TYPE = BuildConfig.BUILD_TYPE;
	/**
	 * Copied from BuildConfig at compile time and handed to the page unchanged by the fetchBuild
	 * methods below.
	 */
	public static final String BUILD_VERSION = BuildConfig.VERSION_BUILD;
	public static final String BUILD_VERSION_NAME = BuildConfig.VERSION_NAME;
	public static final int BUILD_VERSION_CODE = BuildConfig.VERSION_CODE;

	// Document states
	public static final int DOCUMENT_STATE_DOWNLOADED = 0;
	/**
	 * Results of getDocumentState, resolved to the page by fetchDocumentState. OUTDATED means the
	 * cached file is older than the document's last_edited_at. CANNOT_BE_CACHED means no file name
	 * could be built. NOT_DOWNLOADED means no file exists at the computed path.
	 * JSON_OBJECT_EXCEPTION means the document string did not parse.
	 */
	public static final int DOCUMENT_STATE_OUTDATED = 1;
	public static final int DOCUMENT_STATE_CANNOT_BE_CACHED = 2;
	public static final int DOCUMENT_STATE_NOT_DOWNLOADED = 3;
	public static final int DOCUMENT_STATE_JSON_OBJECT_EXCEPTION = 4;

    // Device Task constants
	public static final int DEVICE_TASK_EXECUTED = 0;
	/**
	 * Values executeDeviceTask resolves with. ALREADY_EXECUTED is used when the task id is already
	 * recorded in local storage. PARSE_EXCEPTION is used when the JSON is invalid or lacks a
	 * required field. REQUIRES_DRIVER_VERIFICATION is used when the page must confirm the driver
	 * first. EXECUTED covers every other case, including task names that match no case.
	 */
	public static final int DEVICE_TASK_ALREADY_EXECUTED = 1;
    public static final int DEVICE_TASK_PARSE_EXCEPTION = 2;
    public static final int DEVICE_TASK_REQUIRES_DRIVER_VERIFICATION = 3;

    /**
     * Compared case-insensitively in triggerCameraBarcodeScan; when present anywhere in the list
     * it drops the format filter entirely, so every format the scanner supports is accepted.
     */
    public static final String SCAN_CODE_ALL = "all";

	/**
	 * Single format names. They must match both the switch labels in triggerCameraBarcodeScan and
	 * the strings passed on unchanged to IntentIntegrator.setDesiredBarcodeFormats.
	 */
	public static final String SCAN_CODE_UPC_A = "UPC_A";
	public static final String SCAN_CODE_UPC_E = "UPC_E";
	public static final String SCAN_CODE_EAN_8 = "EAN_8";
	public static final String SCAN_CODE_EAN_13 = "EAN_13";

	public static final String SCAN_CODE_CODE_39 = "CODE_39";
	public static final String SCAN_CODE_CODE_93 = "CODE_93";
	public static final String SCAN_CODE_CODE_128 = "CODE_128";
	public static final String SCAN_CODE_ITF = "ITF";
	public static final String SCAN_CODE_RSS_14 = "RSS_14";
	public static final String SCAN_CODE_RSS_EXPANDED = "RSS_EXPANDED";

	public static final String SCAN_CODE_QR_CODE = "QR_CODE";
	public static final String SCAN_CODE_DATA_MATRIX = "DATA_MATRIX";


	// Custom codes
	public static final String SCAN_CODE_QR_CODE_TYPES = "QR_CODE_TYPES";
	public static final String SCAN_CODE_DATA_MATRIX_TYPES = "DATA_MATRIX_TYPES";
	public static final String SCAN_CODE_ONE_D_CODE_TYPES = "ONE_D_CODE_TYPES";
	public static final String SCAN_CODE_PRODUCT_CODE_TYPES = "PRODUCT_CODE_TYPES";

	// Activity Intent Codes
	private final int CAPTURE_PHOTO_INTENT_CODE = 1000;
	private final int SCAN_DOCUMENT_INTENT_CODE = 2000;
	
	// Time after which to abort attempt to download latest LocalStorageCache data
	private final int LOCAL_STORAGE_CACHE_LOAD_TIMEOUT = 30000;

	// Zebra Printer languages
	public final static String ZEBRA_LANGUAGE_ZPL = "ZPL";
	/**
	 * Allowed values of the language argument of sendDataToZebraPrinter. ZPL and CPCL must match
	 * the language the printer reports; Mixed skips that match.
	 */
	public final static String ZEBRA_LANGUAGE_CPCL = "CPCL";
	public final static String ZEBRA_LANGUAGE_MIXED = "Mixed";

	// Zebra Printer errors
	public final static String ZEBRA_ERROR_INVALID_DATA = "Invalid data";
	/**
	 * Strings the printer promise is rejected with. The two format strings are filled by
	 * String.format: a CPCL printer asked for ZPL rejects with "Printer language was CPCL,
	 * expected ZPL", and an unexpected exception becomes "Unknown error: " followed by its
	 * message.
	 */
	public final static String ZEBRA_ERROR_INVALID_LANGUAGE = "Invalid language";
	public final static String ZEBRA_ERROR_CONNECTION_FAILED = "Connection failed";
	public final static String ZEBRA_ERROR_CONNECTION_INTERRUPTED = "Connection interrupted";
	public final static String ZEBRA_ERROR_LANGUAGE_UNKNOWN = "Printer language unknown";
	public final static String ZEBRA_ERROR_LANGUAGE_UNSUPPORTED = "Printer language was %s, expected %s";
	public final static String ZEBRA_ERROR_UNKNOWN_ERROR = "Unknown error: %s";
	
	/******************************************************************************************************************/
	/**                                               General                                                        **/
	/******************************************************************************************************************/

    // Close the application
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Close the application gracefully, cleaning up databases, listeners, alarms, services etc. first"
    )
    public void closeApplication() {
        // The bridge method returns nothing, so any failure during shutdown is sent to ACRA rather
        // than thrown back into the page.
        try {
            CustomLog.callingMethod(LOG_TAG);
            CustomLog.i(LOG_TAG, "closeApplication() called, calling cleanExit()");
            BraveRaApplication.getInstance().cleanExit();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    // Update the log level based on accountFeature values
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Updates the log level to match the account's feature value if available.\n\n" +
            "This only applies to Android"
    )
    public void updateLogLevelFromAccountFeature() {
        // Pure delegation with no try/catch, unlike its neighbours, so an exception from CustomLog
        // reaches the bridge caller.
        CustomLog.updateLogLevelFromAccountFeature();
    }

    // Submit error details as a crash report so that it can be investigated
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} errorDetails The description of the error. " +
            "A stack trace is commonly sent for help when debugging the Javascript."
        },
        body = "Creates a crash report the the error details. The details will get sent to the " +
            "DeliveryApp servers and Tracepot. If available, the realm will also be sent. The server that the " +
            "reports are sent to are determined by the RELEASE_ROOT_URL"
    )
    public void caughtError(final String errorDetails) {
        // Logs the page's error text in full, then turns it into an ACRA report. The outer catch
        // swallows everything, so a failing report never throws back into the page;
        // _loadLocalStorageCache also calls this from its background thread.
        try {
            CustomLog.callingMethod(LOG_TAG);
            CustomLog.e(LOG_TAG, "Caught JavaScript error with details: ");
            CustomLog.e(LOG_TAG, errorDetails);

            // The exception exists only to carry the page's text into ACRA. Its stack trace is
            // captured here when it is constructed, so it shows this native call path and not the
            // JavaScript one.
            Exception triggerException = new Exception(errorDetails);
            ACRA.getErrorReporter().handleException(triggerException, true);

        } catch (Exception ignored) {}
    }

	// Display loading bar in no content overlay
	@JavascriptInterface
	@JavascriptInterfaceMethodVoid
	@JavascriptInterfaceMethodDescription(
		body = "Shows the loading bar"
	)
	public void showProgressBar() {
		// The activity is checked twice: here so that nothing is queued when no activity exists,
		// and again inside the runnable because the activity can be gone by the time the main
		// thread runs it. hideProgressBar, showSplashScreen and hideSplashScreen follow the same
		// pattern.
		try {
            CustomLog.callingMethod(LOG_TAG);
			XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
			if (newActivity == null) {
				return;
			}
			// View changes must run on the activity's main thread, so the work is posted rather
			// than done on the thread that made the bridge call.
			newActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
					if (newActivity != null) {
						newActivity.showProgressBar();
					}
				}
			});
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
	}

	// Hide loading bar in no content overlay
	@JavascriptInterface
	@JavascriptInterfaceMethodVoid
	@JavascriptInterfaceMethodDescription(
		body = "Hides the loading bar"
	)
	public void hideProgressBar() {
		// Mirror of showProgressBar with the same double null check; posting to the main thread
		// keeps show and hide calls in the order the page made them.
		try {
            CustomLog.callingMethod(LOG_TAG);
			XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
			if (newActivity == null) {
				return;
			}
			newActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
					if (newActivity != null) {
						newActivity.hideProgressBar();
					}
				}
			});
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
	}

	// Display splash screen loading screen
	@JavascriptInterface
	@JavascriptInterfaceMethodVoid
	@JavascriptInterfaceMethodDescription(
		body = "Shows the splash screen. No progress bar is displayed."
	)
	public void showSplashScreen() {
		// Same posting pattern as the progress bar methods.
		try {
            CustomLog.callingMethod(LOG_TAG);
			XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
			if (newActivity == null) {
				return;
			}
			newActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
					if (newActivity != null) {
						// Passes false here, whereas the logout and web package update paths call
						// showSplashScreen(true) before they destroy the web view.
						newActivity.showSplashScreen(false);
					}
				}
			});
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
	}

	// Hide splash screen loading screen
	@JavascriptInterface
	@JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Hides the splash screen"
    )
	public void hideSplashScreen() {
		// Same posting pattern; hiding is queued behind any show call already posted.
		try {
            CustomLog.callingMethod(LOG_TAG);
			XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
			if (newActivity == null) {
				return;
			}
			newActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
					if (newActivity != null) {
						newActivity.hideSplashScreen();
					}
				}
			});
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
	}

	@JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
	public void fetchPlatform(String callbackUUID) {
		// Resolves at once on the calling thread with a fixed platform string so the page can
		// branch per platform. The four fetchBuild methods below work the same way and need no
		// background thread.
		JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID, false);
		promise.resolve("Android");
	}

	@JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
	public void fetchBuildType(String callbackUUID) {
		JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID, false);
		promise.resolve(BUILD_TYPE);
	}

	@JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
	public void fetchBuildVersion(String callbackUUID) {
		JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID, false);
		promise.resolve(BUILD_VERSION);
	}

	@JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
	public void fetchBuildVersionName(String callbackUUID) {
		JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID, false);
		promise.resolve(BUILD_VERSION_NAME);
	}

	@JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
	public void fetchBuildVersionCode(String callbackUUID) {
		JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID, false);
		// Resolves with an int rather than a string, unlike the other build values.
		promise.resolve(BUILD_VERSION_CODE);
	}

	// Set the LocalStorageCache based on the most up to date values in LocalStorage
	@JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        body = "Copies data from LocalStorage to the LocalStorageCache"
    )
	public void _loadLocalStorageCache(final String callbackUUID) {
		// The work goes to its own thread because the loop below can sleep for up to
		// LOCAL_STORAGE_CACHE_LOAD_TIMEOUT milliseconds, and blocking the bridge thread that long
		// would stall other page calls.
		CustomLog.callingMethod(LOG_TAG);

		new Thread(new Runnable() {
			@Override
			public void run() {
				CustomLog.d(LOG_TAG, "Beginning _loadLocalStorageCache Thread");
				
				// timeElapsed counts only the sleeps. With 100 ms steps and a 5000 ms update
				// interval, attemptUpdate runs when timeElapsed is 0, 5000, 10000, 15000, 20000
				// and 25000, so six times, and the loop gives up after 300 steps at 30000.
				int timeElapsed = 0;
				int updateInterval = 5000;
				int updateAttemptSpeed = 100;

				// Marks every cached item as outstanding. inSync then reports false until those
				// items are cleared, which happens as the page acknowledges updates through
				// _acknowledgeLocalStorageCacheUpdate.
				LocalStorageCacheManager.flagAllItemsForUpdate();

				// Stops as soon as the cache reports in sync, so a quick page can resolve within
				// the first 100 ms; otherwise it stops at the timeout, whatever state the cache is
				// in.
				while (!LocalStorageCacheManager.inSync() && timeElapsed < LOCAL_STORAGE_CACHE_LOAD_TIMEOUT) {
					if (timeElapsed % updateInterval == 0) {
						CustomLog.w(
							LOG_TAG, "LocalStorageCacheManager is not in sync (" + LocalStorageCacheManager.numberOfOutstandingItems() + 
							"), attempting update"
						);
						LocalStorageCacheManager.attemptUpdate();
					}

					// The time spent inside attemptUpdate is not added, so the real wait can be
					// longer than the nominal 30 seconds when updates are slow.
					timeElapsed += updateAttemptSpeed;
					SystemClock.sleep(updateAttemptSpeed);
				}

				if (!LocalStorageCacheManager.inSync()) {
					// The page's promise is rejected first, since the error report below may end the app
					new JavascriptInterfacePromise(callbackUUID, false).reject();
					// If neither the application nor the activity exists, there is nothing left to sync

					boolean webViewElementExists = false;
					// Ensure the app is still running

					if (BraveRaApplication.getInstance() != null && XWalkViewActivity.getInstance() != null) {
						// Marks that both the application and the activity were found, so the
						// quieter debug message below is skipped.
						webViewElementExists = true;
						// Report the failure to sync
						String negativeMessage = String.format(
							Locale.UK,
							"LocalStorageCacheManager is out of sync after %dms",
							LOCAL_STORAGE_CACHE_LOAD_TIMEOUT
						);
						CustomLog.e(LOG_TAG, negativeMessage);
						// Goes through caughtError so the timeout is filed as an ACRA report with
						// its message, like errors raised by the page.
						caughtError(negativeMessage);
					}


					// With no application or activity there is no page to sync, so only a debug
					// line is written and no report is filed.
					if (!webViewElementExists) {
						CustomLog.d(
							LOG_TAG,
							String.format(
								Locale.UK,
								"LocalStorageCacheManager is out of sync after %dms, but it seems no " +
								"context exists, which means there is nothing to sync. So everything should be fine.",
								LOCAL_STORAGE_CACHE_LOAD_TIMEOUT
							)
						);
					}
					// Returns without resolving because the promise for this callback id was
					// already rejected above.
					return;
				}

				CustomLog.v(LOG_TAG, "LocalStorageCacheManager is in sync");

				CustomLog.v(LOG_TAG, "Resolving promise.");
				// Resolves with no value once every flagged item has been acknowledged.
				JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID, false);
				promise.resolve();
			}
		}).start();
	}

	// Have LocalStorageCacheManager check for any updates to attempt. This performs a small chunk of update and
	// returns early
	@JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        body = "Check for any updates in LocalStorage to send to the LocalStorageCache"
    )
	public void _updateLocalStorageCache(final String callbackUUID) {
		// Runs a single attemptUpdate step on a new thread and resolves however that step went;
		// the page can call again to push more pending items.
		CustomLog.callingMethod(LOG_TAG);

		// Trigger a small update
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only a small chunk of work per call, so the promise settles quickly instead of
				// waiting for full sync as _loadLocalStorageCache does.
				LocalStorageCacheManager.attemptUpdate();

				// TODO: is using resolve on a _JS function generally a good idea in case some other functions are still waiting for the results?
				JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID, false);
				promise.resolve();
			}
		}).start();
	}

	// Acknowledge that a certain LocalStorage item id has been updated
	@JavascriptInterface
	@JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Acknowledge that a LocalStorageItem has been updated",
        args = {
            "{String} localStorageItemId The id of the LocalStorageItem",
            "{String} verificationCode The uuid that verified the acknowledgement refers to the correct update"
        }
    )
	public void _acknowledgeLocalStorageCacheUpdate(final String localStorageItemId, final String verificationCode) {
		// Void bridge method: the acknowledgement runs on its own thread and nothing is reported
		// back to the page.
		CustomLog.callingMethod(LOG_TAG);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The verification code lets LocalStorageCacheManager match this acknowledgement
				// to the exact update it sent for the item id.
				LocalStorageCacheManager.acknowledgeUpdate(localStorageItemId, verificationCode);
			}
		}).start();
	}

	// Fetch up to date LocalStorage values
	@JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        body = "Returns all LocalStorageItems in an JSON object string first indexed by type, then by key"
    )
	public void _fetchLocalStorageItems(final String callbackUUID) {
		// Builds the full local storage snapshot on a background thread because it reads every
		// LocalStorageItem from Realm.
		CustomLog.callingMethod(LOG_TAG);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Realm instances belong to the thread that opened them, so this one is opened
				// inside the worker thread and closed in the finally block on the same thread.
				Realm localStorageRealm = Realm.getDefaultInstance();
				JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);
				
				try {
					// The result Javascript object that indexes rows/items by type, then by key
					JSONObject groupedByTypeJSONObject = new JSONObject();
					// Groups items by type before they are copied into the result. For example,
					// items (storageString, driver, "x") and (deviceTask, t1, "1") give
					// {"storageString":{"driver":"x"},"deviceTask":{"t1":"1"}}; a repeated key
					// within one type keeps the last value seen.
					HashMap<String, JSONObject> typeJSONObjectMap = new HashMap<>();

					RealmResults<LocalStorageItem> allItems = localStorageRealm.where(LocalStorageItem.class).findAll();
					if (allItems.size() > 0) {
						// Copies the live results into an array before iterating, so the loop
						// works on a fixed snapshot of the query.
						for (LocalStorageItem item : allItems.toArray(new LocalStorageItem[allItems.size()])) {
							// If the Javascript object for the type doesn't exist, add it
							if (typeJSONObjectMap.get(item.getType()) == null) {
								typeJSONObjectMap.put(item.getType(), new JSONObject());
							}

							// Append item to object
							typeJSONObjectMap.get(item.getType()).put(item.getKey(), item.getValue());
						}
					}

					// Append type JSONObjects to final result
					for(Map.Entry<String, JSONObject> typeMapEntry : typeJSONObjectMap.entrySet()){
						// Each type's object becomes one top-level property of the result; an
						// empty table gives an empty object.
						groupedByTypeJSONObject.put(typeMapEntry.getKey(), typeMapEntry.getValue());
					}

					// Resolves with the JSONObject itself; turning it into text for the page is
					// left to JavascriptInterfacePromise.
					promise.resolve(groupedByTypeJSONObject);
				} catch (Exception e) {
					ACRA.getErrorReporter().handleException(e, true);
				} finally {
					// Closing here covers both the success path and the exception path.
					localStorageRealm.close();
					promise.reject();
				}
			}
		}).start();
	}


    // Get the data generated by NativeWrapperBuilder
    @JavascriptInterface
    @JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        body = "Returns the NativeWrapper.js file that would have been generated on web package installation"
    )
    public void _generateNativeWrapper(final String callbackUUID) {
        // Builds the wrapper script on a worker thread and resolves the promise with the generated
        // text, the same text that web package installation would produce.
        CustomLog.callingMethod(LOG_TAG);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole script is passed as the resolution value; no cache is kept, so each
                // call regenerates it.
                new JavascriptInterfacePromise(callbackUUID).resolve(NativeWrapperBuilder.createNativeWrapperJavascriptFile());
            }
        }).start();
    }

	/******************************************************************************************************************/
	/**                                       LocalStorage Management                                               **/
	/******************************************************************************************************************/

	// Returns the value stored in the LocalStorage table for the given key and type
	@JavascriptInterface
	public String getLocalStorageItemString(String key, String type) {
		// One of the few synchronous bridge calls: the value is returned straight to the
		// JavaScript caller. If anything throws, the failure goes to ACRA and an empty string is
		// returned instead.
		try {
			String value = Utilities.getLocalStorageItem(key, type);

			// Redaction is case-sensitive: a key such as "driverPassword" keeps its value out of
			// the log, but a key containing only lowercase "password" is logged with its value,
			// truncated to 100 characters.
			if (key.contains("Password")) {
				CustomLog.v(
					LOG_TAG,
					"In method: getLocalStorageItemString, setting key:" + key + " and type: " + type + ", " +
							"redacting password value from logs"
				);
			} else {
				CustomLog.v(
					LOG_TAG,
					"In method: getLocalStorageItemString, setting key: " + key + " and type: " + type + " " +
						"to value: " + Utilities.truncate(value, 100)
				);
			}
			return value;
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
		return "";
	}

	// Set value for key and type in the LocalStorage table to the given string value
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Insert or update a value for the given key and type",
        args = {
            "{String} key The LocalStorageItem key",
            "{String} type The LocalStorageItem type",
            "{String} value The new value to set the LocalStorageItem to",
        }
    )
    public void setLocalStorageItemString(String key, String type, String value) {
		// Uses the same case-sensitive "Password" check as the getter before the value is logged.
		if (key.contains("Password")) {
			CustomLog.v(
				LOG_TAG,
				"In method: setLocalStorageItemString, setting key:" + key + " and type: " + type + ", redacting " +
						"password value from logs"
			);
		} else {
			CustomLog.v(
				LOG_TAG,
				"In method: setLocalStorageItemString, setting key: " + key + " and type: " + type + " to value: " +
					Utilities.truncate(value, 100)
			);
		}
		// This call has no try/catch, so a storage failure propagates to the JavaScript caller.
		Utilities.setLocalStorageItem(key, type, value, null, false);

		// Whenever a driver is set, reset the allowed xml charcodes
		if ("driver".equals(key) && "storageString".equals(type)) {
			// removeLocalStorageItemString performs the same reset, so the allowed codes follow
			// the current driver whether it is set or removed.
			Utilities.resetAllowedXMLCharacterCodes();
		}

    }

    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Delete the entry for the given key and type",
		args = {
			"{String} key The LocalStorageItem key",
			"{String} type The LocalStorageItem type"
		}
    )
	public void removeLocalStorageItemString(String key, String type) {
		// Unlike the setter, this is wrapped so that storage failures go to ACRA and never reach
		// the page.
		try {
			CustomLog.d(LOG_TAG, "In method: removeStorageString, removing key: " + key + " for type: " + type + " from localStorage");
			Utilities.removeLocalStorageItem(key, type, null, false);

			// Removing the driver entry also invalidates the allowed XML character codes derived
			// from it.
			if ("driver".equals(key) && "storageString".equals(type)) {
				Utilities.resetAllowedXMLCharacterCodes();
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
	}


	/******************************************************************************************************************/
	/**                                       LocalStorage / Logout                                                 **/
	/******************************************************************************************************************/

	// Delete all user sensitive data except persistent storage and also sets the
	// last driver details.
    @JavascriptInterface
    @JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        body = "Delete all user sensitive data except persistent storage and also sets the" +
            "lastDriver details."
    )
    public void clearLocalStorageLogout(String callbackUUID) {
        // Runs every step on the calling thread except the view teardown, which is posted to the
        // main thread. The promise for callbackUUID is never settled here, because the web view
        // that would receive the answer is being destroyed.
        CustomLog.callingMethod(LOG_TAG);

        // This stops any further updates of the database.
        CustomLog.d(LOG_TAG, "Setting WebPackageLoaded of ApplicationState to false to " +
            "avoid any further database updates to a useless webview");
        BraveRaApplication newBraveRaApplication = BraveRaApplication.getInstance();
        // Set before anything else so that work still running in the old page stops writing to the
        // database while logout proceeds.
        newBraveRaApplication.setApplicationStateParameter("WebPackageLoaded", "false");

        final XWalkViewActivity newActivity = XWalkViewActivity.getInstance();

        // TODO: You are able to call this without it doing anything, if an instance cannot be grabbed
        // Only clean data if an instance could be grabbed
        if (newActivity != null) {
            //  Show splash screen to mask the fact that javascript can continue to run. Must run on the UI thread.
            newActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
                    if (newActivity == null) {
                        return;
                    }

                    CustomLog.d(LOG_TAG, "Showing splash screen before destroying webview");
                    // The splash screen goes up before the destroy so the user never sees an empty
                    // or half-torn-down page.
                    newActivity.showSplashScreen(true);

                    CustomLog.d(LOG_TAG, "Destroying web view to avoid any further JS from running");
                    newActivity.destroyWebView();
                }
            });

            // The cleanup below runs straight away on this thread, so it can finish before the
            // posted splash-and-destroy runnable has run on the main thread.
            newBraveRaApplication.removeTrackingNotification();

            // Clear any webview and related activity local storage from DB
            CustomLog.d(LOG_TAG, "Clearing localStorage of user sensitive data");
            // Clears local storage except for persistent data; the steps after it rely on that
            // data, such as log level and driver details, now being in its logged-out state.
            newActivity.clearLocalStorageLogout();

            // Update Log levels
            CustomLog.d(LOG_TAG, "Updating log level now that user has logged out");
            CustomLog.updateLogLevelFromAccountFeature();

            // Reset the static allowed xml character codes list - as driver has changed
            CustomLog.d(LOG_TAG, "Reset Allowed-XML-character-codes now that driver object has changed");
            Utilities.resetAllowedXMLCharacterCodes();

            // Redownload web package if required
            CustomLog.d(LOG_TAG, "Checking webpackage update required on logout");
            // The web package is checked again after logout, when a newer web package can be
            // fetched without interrupting a signed-in user.
            newActivity.checkWebPackageUpdateRequiredAndUpdateIfNecessaryAndReload();

            CustomLog.d(LOG_TAG, "Deleting any outstanding photos");
            // Photo files left from the previous user's jobs are removed with the rest of the
            // session data.
            newBraveRaApplication.cleanPhotosFolder();

            // Ensure location service is turned off
            CustomLog.d(LOG_TAG, "Ensuring that location service is stopped on logout");
            // Location tracking is tied to a signed-in driver, so it is halted as part of logout.
            LocationService.haltService(newActivity);

        } else {
            // Logout without an activity does no cleanup at all; an Error is built only so ACRA
            // records that case.
            Error logoutNoXWalkInstance = new Error("XWalkViewActivity did not exist while logging out!");
            ACRA.getErrorReporter().handleException(logoutNoXWalkInstance, true);
        }
    }


	/******************************************************************************************************************/
	/**                                             Notifications                                                    **/
	/******************************************************************************************************************/

	// Play barcode scanning beep
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Play barcode scanning beep"
    )
	public void playBeep() {
		// The inner catch only logs failures from the beep itself. The outer catch reports
		// anything else, such as a failure in callingMethod, to ACRA.
		try {
            CustomLog.callingMethod(LOG_TAG);

            try {
                // getInstance is called twice; if the activity disappears between the two calls,
                // the resulting NullPointerException is logged by the inner catch.
                if (XWalkViewActivity.getInstance() != null) {
                    XWalkViewActivity.getInstance().playBeep();
                }
            } catch (Exception e) {
                CustomLog.exception(LOG_TAG, e);
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

	// Clear notification bar for chat notification
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Remove notifications (e.g. chat message received)"
    )
    public void clearChatNotifications() {
        try {
            CustomLog.callingMethod(LOG_TAG);

            // Removes the app's notifications through Utilities; the page calls this after showing
            // new chat messages itself.
            Utilities.clearNotifications();
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }


	/******************************************************************************************************************/
	/**                                                Network                                                       **/
	/******************************************************************************************************************/

	// Return current network state
    @JavascriptInterface
    @JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        body = "Resolves to an object with 3 fields:\n" +
            "\n" +
            "{Boolean} isConnected\n" +
            "{String} typeName - WIFI or MOBILE\n" +
            "{String} subtypeName - 3G, 4G, LTE, HSPA"
    )
    public void fetchNetworkState(final String callbackUUID) {
        // The state is gathered on a worker thread and resolved as a JSON object.
        CustomLog.callingMethod(LOG_TAG);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without an activity the thread returns before any promise is created, so nothing
                // is sent back for this callback id.
                XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
                if (newActivity == null) {
                    return;
                }

                JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);

                JSONObject networkStateObject = new JSONObject();
                try {
                    // Only isConnected is added to the object; availability is checked against the
                    // application context.
                    boolean isConnected = NetworkConnectivity.isNetworkAvailable(BraveRaApplication.getInstance());
                    networkStateObject.put("isConnected", isConnected);
                } catch (JSONException error) {
                    // If the put fails, the promise still resolves, with whatever the object held
                    // at that point.
                    CustomLog.v(LOG_TAG, "Failed to add data to networkStateObject");
                }

                promise.resolve(networkStateObject);
            }
        }).start();
    }

	/******************************************************************************************************************/
	/**                                                 Display                                                      **/
	/******************************************************************************************************************/

	// Perform haptic feedback to the user
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Make device vibrate as if normal haptic feedback"
    )
	public void performHapticFeedback() {
		// Called on the bridge thread directly, without posting to the main thread, unlike the
		// splash and progress methods.
		try {
            CustomLog.callingMethod(LOG_TAG);

            XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
            if (newActivity != null) {
                newActivity.performHapticFeedback();
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

	// Trigger barcode scanning with camera
	@JavascriptInterface
	@JavascriptInterfaceMethodVoid
	public void triggerCameraBarcodeScan() {
		// Overload with every argument absent. Each null takes the default of the full version:
		// orientation locked, the scanner's default prompt, and all barcode formats.
		triggerCameraBarcodeScan(null, null, null);
	}

	@JavascriptInterface
	@JavascriptInterfaceMethodVoid
	public void triggerCameraBarcodeScan(String orientationLocked) {
		// Same as the full version, with no prompt and no format filter.
		triggerCameraBarcodeScan(orientationLocked, null, null);
	}

	@JavascriptInterface
	@JavascriptInterfaceMethodVoid
	public void triggerCameraBarcodeScan(String orientationLocked, String prompt) {
		// Same as the full version, with no format filter.
		triggerCameraBarcodeScan(orientationLocked, prompt, null);
	}

    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} [orientationLockedString] Unknown. Defaults to \"true\"",
            "{String} [prompt] The message to display on the scanning screen. " +
                "Defaults to \"Place a barcode inside the viewfinder rectangle to scan it.",
            "{String} [codesCSVString] A CSV of codes that the barcode scanner accepts:" +
                "- SCAN_CODE.ALL (All barcodes)\n" +
                "- SCAN_CODE.UPC_A\n" +
                "- SCAN_CODE.UPC_E\n" +
                "- SCAN_CODE.EAN_8\n" +
                "- SCAN_CODE.EAN_13\n" +
                "- SCAN_CODE.CODE_39\n" +
                "- SCAN_CODE.CODE_93\n" +
                "- SCAN_CODE.CODE_128\n" +
                "- SCAN_CODE.RSS_14\n" +
                "- SCAN_CODE.RSS_EXPANDED\n" +
                "- SCAN_CODE.QR_CODE\n" +
                "- SCAN_CODE.DATA_MATRIX\n" +
                "- SCAN_CODE.QR_CODE_TYPES (QR_CODE)\n" +
                "- SCAN_CODE.DATA_MATRIX_TYPES (DATA_MATRIX)\n" +
                "- SCAN_CODE.ONE_D_CODE_TYPES (CODE_39, CODE_93, CODE_128, ITF, RSS_EXPANDED)\n" +
                "- SCAN_CODE.PRODUCT_CODE_TYPES (UPC_A, UPC_E, EAN_8, EAN_13, RSS_14)"
        },
        body = "Make device attempt to scan a barcode using the camera\n" +
            "\n" +
            "Will call PFCallbacks.handleBarcode() with the \"barcodeString\" if successful\n" +
            "Will call PFCallbacks.barcodeCancelled() if cancelled\n" +
            "\n" +
            "If the activity is not active, handleBarcode will be called in " +
            "\"JStoExecuteOnIndexPageLoad\" or \"JStoExecuteOnResume\""
    )
    public void triggerCameraBarcodeScan(String orientationLocked, String prompt, String codesCSVString) {
        try {
            boolean isOrientationLocked;

            // Only null or the exact lowercase string "true" lock the orientation; "TRUE", "false"
            // or any other text unlocks it.
            if ( orientationLocked == null || orientationLocked.equals("true") ) {
                isOrientationLocked = true;
            } else {
                isOrientationLocked = false;
            }

            // Get the codes
            Collection<String> barcodeCodes = new HashSet<>();
            // Splits the CSV without trimming. "qr_code_types,ean_8" gives {QR_CODE, EAN_8}, but
            // in "QR_CODE, EAN_8" the second entry is " EAN_8" with a leading space, matches no
            // case and is dropped.
            if ( codesCSVString != null ) {
                String[] codesStringArray = codesCSVString.split(",");
                barcodeCodesLoop: for (String code : codesStringArray) {
                    // "all" is matched ignoring case so it can hit the lowercase SCAN_CODE_ALL
                    // label; every other code is uppercased to match the uppercase labels.
                    code = code.equalsIgnoreCase(SCAN_CODE_ALL) ? SCAN_CODE_ALL : code.toUpperCase();

                    // There is no default branch, so unknown codes are skipped silently instead of
                    // failing the scan.
                    switch (code) {
                        case SCAN_CODE_ALL:
                            // Setting the collection to null and breaking out of the labelled loop
                            // discards all remaining entries, so "EAN_8,all" means every format,
                            // not just EAN_8.
                            barcodeCodes = null;
                            break barcodeCodesLoop;
                        case SCAN_CODE_UPC_A:
                        case SCAN_CODE_UPC_E:
                        case SCAN_CODE_EAN_8:
                        case SCAN_CODE_EAN_13:
                        case SCAN_CODE_CODE_39:
                        case SCAN_CODE_CODE_93:
                        case SCAN_CODE_CODE_128:
                        case SCAN_CODE_ITF:
                        case SCAN_CODE_RSS_14:
                        case SCAN_CODE_RSS_EXPANDED:
                        case SCAN_CODE_QR_CODE:
                        case SCAN_CODE_DATA_MATRIX:
                            // The HashSet removes duplicates, so "EAN_8,PRODUCT_CODE_TYPES" still
                            // lists EAN_8 once.
                            barcodeCodes.add(code);
                            break;
                        case SCAN_CODE_QR_CODE_TYPES:
                            barcodeCodes.add(SCAN_CODE_QR_CODE);
                            break;
                        case SCAN_CODE_DATA_MATRIX_TYPES:
                            barcodeCodes.add(SCAN_CODE_DATA_MATRIX);
                            break;
                        case SCAN_CODE_ONE_D_CODE_TYPES:
                            barcodeCodes.add(SCAN_CODE_CODE_39);
                            barcodeCodes.add(SCAN_CODE_CODE_93);
                            barcodeCodes.add(SCAN_CODE_CODE_128);
                            barcodeCodes.add(SCAN_CODE_ITF);
                            barcodeCodes.add(SCAN_CODE_RSS_EXPANDED);
                            break;
                        case SCAN_CODE_PRODUCT_CODE_TYPES:
                            barcodeCodes.add(SCAN_CODE_UPC_A);
                            barcodeCodes.add(SCAN_CODE_UPC_E);
                            barcodeCodes.add(SCAN_CODE_EAN_8);
                            barcodeCodes.add(SCAN_CODE_EAN_13);
                            barcodeCodes.add(SCAN_CODE_RSS_14);
                            break;
                    }
                }

                // A list with no recognised codes becomes null, so it behaves exactly like "all"
                // instead of asking for an empty format set.
                if (barcodeCodes != null && barcodeCodes.size() == 0) {
                    barcodeCodes = null;
                }
            }

            CustomLog.callingMethod(LOG_TAG);

			// Copies to final locals so the permission callback below can capture them.
			final Collection<String> finalCodes = barcodeCodes;
			final boolean finalOrientationLocked = isOrientationLocked;

			// The scan only starts after the camera permission request completes. IntentIntegrator
			// starts the scanner for a result with its REQUEST_CODE, and that result returns
			// through handleActivityResult to BarcodeReceiver.
			final XWalkViewActivity mainActivity = XWalkViewActivity.getInstance();
			mainActivity.requestOptionalPermissions(new PermissionsRequest(new String[] {Manifest.permission.CAMERA}, new PermissionsRequestCallback() {

				@Override
				public void allPermissionsGranted() {
					IntentIntegrator integrator = new IntentIntegrator(XWalkViewActivity.getInstance());
					integrator.setDesiredBarcodeFormats(finalCodes);
					// The library's own beep is turned off; the page has playBeep if it wants an
					// audible confirmation.
					integrator.setBeepEnabled(false);
					// Uses this app's BarcodeScannerActivity as the capture screen instead of the
					// library's default one.
					integrator.setCaptureActivity(BarcodeScannerActivity.class);

					// The prompt is only overridden when one was given, so the scanner's default
					// text stays otherwise.
					if(prompt != null) {
						integrator.setPrompt(prompt);
					}
					integrator.setOrientationLocked(finalOrientationLocked);
					integrator.initiateScan();
				}

				@Override
				public void anyPermissionsDenied() {
					// When permission is denied, the user only sees a toast; no callback is sent
					// to the page.
					Toast.makeText(
						XWalkViewActivity.getInstance(), R.string.permissions_denied_message_camera_barcode_scanning,
						Toast.LENGTH_LONG
					).show();
				}
			}));
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    /**
     * Calls the full version with null, so every photo preference takes its CameraActivity
     * default.
     */
    @JavascriptInterface
    public void launchCamera() {
        // Launch with the default photo preferences
        launchCamera(null);
    }

    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        args = "{String} photoPreferencesJSONString A stringified JSON object with the following" +
            " properties: " +
			"- {Number} cameraMode = Whether a high resolution or low resolution picture should be captured\n" +
			"      - CAMERA_ACTIVITY.CAMERA_MODE_PHOTO = Use the actual photo capture\n" +
			"      - CAMERA_ACTIVITY.CAMERA_MODE_PHOTO_PREVIEW = Just use the preview (lower resolution image)\n" +
			"      - Defaults to CAMERA_ACTIVITY.CAMERA_MODE_PHOTO_PREVIEW\n" +
			" - {Number} focusMode = A binary combination of the options below (meaning one can have all enabled at once)\n" +
			"      - CAMERA_ACTIVITY.FOCUS_MODE_OFF = No focusing will occur\n" +
			"      - CAMERA_ACTIVITY.FOCUS_MODE_MANUAL = The user must tap the screen to focus\n" +
			"      - CAMERA_ACTIVITY.FOCUS_MODE_CONTINUOUS = Uses the camera's native focusing abilities\n" +
			"      - CAMERA_ACTIVITY.FOCUS_MODE_CUSTOM_RAPID = Focus will occur every interval. Will be disabled if user taps the screen.\n" +
		    "      - Defaults to CAMERA_ACTIVITY.FOCUS_MODE_MANUAL|CAMERA_ACTIVITY.FOCUS_MODE_CONTINUOUS\n" +
			" - {Number} focusModeCustomRapidRate = The interval at which the camera will focus if CAMERA_ACTIVITY.FOCUS_MODE_CUSTOM_RAPID is enabled. Defaults to 3000\n" +
			" - {Number} bitmapQuality = The JPEG quality to save the image as (0-100). Defaults to 70%\n" +
			" - {Number} bitmapForcedOrientation = What orientation the photo should be captured as:\n" +
			"      - CAMERA_ACTIVITY.BITMAP_FORCED_ORIENTATION_NONE = No orientation is forced\n" +
			"      - CAMERA_ACTIVITY.BITMAP_FORCED_ORIENTATION_PORTRAIT = When the home button is at bottom\n" +
			"      - CAMERA_ACTIVITY.BITMAP_FORCED_ORIENTATION_LANDSCAPE = When the home button is on right hand side\n" +
			"      - CAMERA_ACTIVITY.BITMAP_FORCED_ORIENTATION_REVERSE_PORTRAIT = When the home button is at top\n" +
			"      - CAMERA_ACTIVITY.BITMAP_FORCED_ORIENTATION_REVERSE_LANDSCAPE = When the home button on on left hand side\n" +
			"      - Defaults to CAMERA_ACTIVITY.BITMAP_FORCED_ORIENTATION_NONE\n" +
			" - {Number} thumbnailWidth = The thumbnail that will be stored in LocalStorage. Defaults to 100px\n" +
			" - {Number} thumbnailHeight = The thumbnail height that will be stored in LocalStorage. Defaults to 100px\n" +
			" - {Number} thumbnailQuality = The thumbnail JPEG quality that will be stored in localStorage (0-100). Defaults to 70%\n" +
			" - {Boolean} isDocumentScanner = Allows the user to crop an image. Defaults to false\n" +
			" - {Number} filterInitial = The default filter to apply after taking the photo:\n" +
			"      - CAMERA_ACTIVITY.FILTER_INITIAL_ORIGINAL = No Filter is applied\n" +
			"      - CAMERA_ACTIVITY.FILTER_INITIAL_GRAY_MODE = The grayscale version of the image\n" +
			"      - CAMERA_ACTIVITY.FILTER_INITIAL_BLACK_AND_WHITE = The image with an adaptive threshold.\n" +
			"      - Defaults to CAMERA_ACTIVITY.FILTER_INITIAL_BLACK_AND_WHITE\n" +
			" - {Boolean} filterShowOriginalButton = If the \"original\" button should be displayed. Defaults to true\n" +
			" - {Boolean} filterShowGrayModeButton = If the \"Gray Mode\" button should be displayed. Defaults to true\n" +
			" - {Boolean} filterShowBlackAndWhiteButton = If the \"Black And White\" button should be displayed. Defaults to true\n" +
			" - {Boolean} filterShowRotateButton = If the \"Rotate\" Button should be displayed. Defaults to true",
		body = "Launches the camera from which the user can capture a photo. The following callbacks are called:\n" +
			"\n" +
			"PFCallbacks.capturePhotoFailed(1) - If the back button is pressed\n" +
			"PFCallbacks.capturePhotoFailed(0) - If there was an error\n" +
			"PFCallbacks.capturePhotoSuccess(photoId) - The photo id"
    )
	public void launchCamera(String photoPreferencesJSONString) {
		// Each preference falls back on its own, so the page only sends the keys it wants to
		// change: {"bitmapQuality":90} alters the JPEG quality and leaves every other value at its
		// default.
		int cameraMode = CameraActivity.CAMERA_MODE_DEFAULT;
		int focusMode = CameraActivity.FOCUS_MODE_DEFAULT;
		int focusModeCustomRapidRate = CameraActivity.FOCUS_MODE_CUSTOM_RAPID_RATE_DEFAULT;
		int bitmapQuality = CameraActivity.BITMAP_QUALITY_DEFAULT;
		int bitmapForcedOrientation = CameraActivity.BITMAP_FORCED_ORIENTATION_DEFAULT;
		int thumbnailWidth = CameraActivity.THUMBNAIL_WIDTH_DEFAULT;
		int thumbnailHeight = CameraActivity.THUMBNAIL_HEIGHT_DEFAULT;
		int thumbnailQuality = CameraActivity.THUMBNAIL_QUALITY_DEFAULT;
		boolean isDocumentScanner = false;
		int filterInitial = CameraActivity.FILTER_INITIAL_DEFAULT;
		boolean filterShowOriginalButton = true;
		boolean filterShowGrayModeButton = true;
		boolean filterShowBlackAndWhiteButton = true;
		boolean filterShowRotateButton = true;

		// A null argument skips parsing and keeps every default.
		if (photoPreferencesJSONString != null) {
			// If the string is not valid JSON the constructor throws before any optInt call, so
			// every value keeps its default; the opt getters themselves never throw for missing
			// keys.
			try {
				JSONObject photoPreferences = new JSONObject(photoPreferencesJSONString);
				cameraMode = photoPreferences.optInt("cameraMode", CameraActivity.CAMERA_MODE_DEFAULT);
				focusMode = photoPreferences.optInt("focusMode", CameraActivity.FOCUS_MODE_DEFAULT);
				focusModeCustomRapidRate = photoPreferences.optInt("focusModeCustomRapidRate", CameraActivity.FOCUS_MODE_CUSTOM_RAPID_RATE_DEFAULT);
				bitmapQuality = photoPreferences.optInt("bitmapQuality", CameraActivity.BITMAP_QUALITY_DEFAULT);
				bitmapForcedOrientation = photoPreferences.optInt("bitmapForcedOrientation", CameraActivity.BITMAP_FORCED_ORIENTATION_DEFAULT);
				thumbnailWidth = photoPreferences.optInt("thumbnailWidth", CameraActivity.THUMBNAIL_WIDTH_DEFAULT);
				thumbnailHeight = photoPreferences.optInt("thumbnailHeight", CameraActivity.THUMBNAIL_HEIGHT_DEFAULT);
				thumbnailQuality = photoPreferences.optInt("thumbnailQuality", CameraActivity.THUMBNAIL_QUALITY_DEFAULT);
				isDocumentScanner = photoPreferences.optBoolean("isDocumentScanner", false);
				filterInitial = photoPreferences.optInt("filterInitial", CameraActivity.FILTER_INITIAL_DEFAULT);
				filterShowOriginalButton = photoPreferences.optBoolean("filterShowOriginalButton", true);
				filterShowGrayModeButton = photoPreferences.optBoolean("filterShowGrayModeButton", true);
				filterShowBlackAndWhiteButton = photoPreferences.optBoolean("filterShowBlackAndWhiteButton", true);
				filterShowRotateButton = photoPreferences.optBoolean("filterShowRotateButton", true);
			} catch (JSONException ignored) {}
		}

		// The activity is used without a null check, so calling this while no activity exists
		// throws to the bridge caller.
		final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
		Intent cameraIntent = new Intent(newAppInstance, CameraActivity.class);
		// Each preference goes into an intent extra named exactly like its JSON key;
		// CameraActivity reads these names.
		cameraIntent.putExtra("cameraMode", cameraMode);
		cameraIntent.putExtra("focusMode", focusMode);
		cameraIntent.putExtra("focusModeCustomRapidRate", focusModeCustomRapidRate);
		cameraIntent.putExtra("bitmapQuality", bitmapQuality);
		cameraIntent.putExtra("bitmapForcedOrientation", bitmapForcedOrientation);
		cameraIntent.putExtra("thumbnailWidth", thumbnailWidth);
		cameraIntent.putExtra("thumbnailHeight", thumbnailHeight);
		cameraIntent.putExtra("thumbnailQuality", thumbnailQuality);
		cameraIntent.putExtra("isDocumentScanner", isDocumentScanner);
		cameraIntent.putExtra("filterInitial", filterInitial);
		cameraIntent.putExtra("filterShowOriginalButton", filterShowOriginalButton);
		cameraIntent.putExtra("filterShowGrayModeButton", filterShowGrayModeButton);
		cameraIntent.putExtra("filterShowBlackAndWhiteButton", filterShowBlackAndWhiteButton);
		cameraIntent.putExtra("filterShowRotateButton", filterShowRotateButton);

		// The camera screen opens only after the CAMERA permission is granted. Its result comes
		// back through handleActivityResult, and a denial only shows a toast.
		newAppInstance.requestOptionalPermissions(new PermissionsRequest(new String[]{Manifest.permission.CAMERA}, new PermissionsRequestCallback() {

			@Override
			public void allPermissionsGranted() {
				newAppInstance.startActivity(cameraIntent);
			}

			@Override
			public void anyPermissionsDenied() {
				Toast.makeText(XWalkViewActivity.getInstance(), R.string.permissions_denied_message_camera, Toast.LENGTH_LONG).show();
			}
		}));
	}

	/******************************************************************************************************************/
	/**                                                 Document                                                     **/
	/******************************************************************************************************************/

	// Return whether the document is downloaded or not
    @JavascriptInterface
    @JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} documentJSONString The stringified JSON Object of the document",
        },
        body = "Returns the document state for the document",
        ret = "Resolves to return a number representing the document state. " +
            "See the DOCUMENT_STATE.* variables"
    )
    public void fetchDocumentState(final String callbackUUID, final String documentJSONString) {
        // Runs on a worker thread because working out the state involves file system checks; the
        // resolved value is one of the DOCUMENT_STATE constants.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID, false);

                // getDocumentState catches JSON errors itself, so the promise always resolves with
                // a number and is never rejected here.
                promise.resolve(getDocumentState(documentJSONString));
            }
        }).start();
    }

	// Launch the downloaded PDF in com.adobe.reader
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} documentJSONString The stringified JSON Object of the document",
        },
        body = "Opens a downloaded document in Adobe Reader"
    )
    public void openDocumentPDF(String documentJSONString) {
        try {
            // The path and name helpers return null only when the JSON does not parse. In that
            // case the fixed temporary PDF name is used, the same file launchPDFUrl writes.
            String filepath = getDocumentFilepath(documentJSONString);
            String filename = getDocumentFilename(documentJSONString);

            filepath = (filepath == null) ? Utilities.getStorageString("temporaryFilesPath") : filepath;
            filename = (filename == null) ? "BraveRaPDFFile.pdf" : filename;

            File fileToDisplay = new File(filepath + filename);

            // FileProvider turns the private file into a content URI; the authority string must
            // match the provider declared in the app manifest, or getUriForFile throws.
            Uri uriForFile = FileProvider.getUriForFile(
                BraveRaApplication.getInstance(),
                "com.bravera.fileprovider",
                fileToDisplay);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Restricting the intent to a single viewer package means startActivity throws when
            // that package is missing; the catch below then opens its store page instead.
            intent.setPackage("com.adobe.reader");
            intent.setDataAndType(uriForFile,"application/pdf");
            // Grants the viewer temporary read access to the content URI; without it the viewer
            // could not open the app's private file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
            newAppInstance.startActivity(intent);
        }
        catch(Exception e) {
            CustomLog.exception(LOG_TAG, e);
            try {
                // Fallback path: a market link to the same viewer package, for when it is missing
                // or the first attempt failed for any other reason.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
                final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
                newAppInstance.startActivity(intent);
            }
            catch(Exception f) {
                CustomLog.exception(LOG_TAG, f);
                // Reached only when even the store link cannot be opened; the user gets a long
                // toast and the page gets no callback.
                Toast.makeText(BraveRaApplication.getInstance().getApplicationContext(), "You are not using a device with the Google Play store. Please manually install Adobe Reader and try again.", Toast.LENGTH_LONG).show();
            }

        }
    }

	// Delete the downloaded document in the application folder
    @JavascriptInterface
    @JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} documentJSONString A JSONString that has folderPath, name and extension defined",
        },
        body = "Deletes the document from the application folder",
        ret = "Resolves if successfully deleted. Rejected if not deleted"
    )
    public void deleteDocument(final String callbackUUID, final String documentJSONString) {
        // Builds the path exactly as downloadDocument does, so it targets the same file, including
        // the fixed fallback name when no name can be built.
        String documentFilePath = getDocumentFilepath(documentJSONString);
        String documentFileName = getDocumentFilename(documentJSONString);

        documentFilePath = (documentFilePath == null) ? Utilities.getStorageString("temporaryFilesPath") : documentFilePath;
        documentFileName = (documentFileName == null) ? "BraveRaPDFFile.pdf" : documentFileName;

        // Passes the page's callback id through, so deleteFile settles the page's promise.
        deleteFile(callbackUUID, documentFilePath + documentFileName);
    }

	@JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} filepath A string that has the full filepath",
        },
        body = "Deletes a specific file from the applications folder",
        ret = "Resolves if successfully deleted. Rejected if not deleted"
    )
    public void deleteFile(final String callbackUUID, final String filepath) {
        // Both flags start false, so an unreadable path, a missing file or a failed delete all end
        // up as "not deleted".
        boolean fileDeleted = false;
        boolean fileExists = false;
        File fileToDelete = null;
        try {
            fileToDelete = new File(filepath);
            // A null path makes the File constructor throw; that is reported to ACRA and then
            // treated as a missing file.
            fileExists = fileToDelete.exists();
        }
        catch(Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }

        if (fileExists) {
            try {
                // File.delete returns false rather than throwing in common failure cases, for
                // example a non-empty directory, and that value alone decides the outcome.
                fileDeleted = fileToDelete.delete();

                CustomLog.v(LOG_TAG, "Successfully deleted file");
            } catch (Exception ignored) {}
        }

        if (fileDeleted) {
            CustomLog.v(LOG_TAG, "Successfully deleted file " + filepath);
        } else {
            CustomLog.v(LOG_TAG, "Failed to delete file " + filepath);
        }

        // A null callback id means no promise is created, so this method can also be called
        // without a page promise.
        if (callbackUUID != null) {
            JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);
            if (fileDeleted) {
                promise.resolve();
            } else {
                promise.reject();
            }
        }
    }


	// Download the document to tmp folder
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} documentJSONString The stringified JSON Object of the document",
        },
        body = "Downloads a document to disk\n" +
            "\n" +
            "Calls the callbacks:\n" +
            "PFCallbacks.downloadDocumentFailed(documentJSONString, reasonForFailure)\n" +
            "PFCallbacks.downloadDocumentSuccess(documentJSONString)"
    )
    public void downloadDocument(String documentJSONString) {
        // "url" is required: without it getString throws and the page gets downloadDocumentFailed
        // with 'jsonException'. last_edited_at is optional and reads as 0 when absent.
        try {
            JSONObject documentJSON = new JSONObject(documentJSONString);
            String url = documentJSON.getString("url");
            int lastEditedAt = documentJSON.optInt("last_edited_at");
            String filepath = getDocumentFilepath(documentJSONString);
            String filename = getDocumentFilename(documentJSONString);

            filepath = (filepath == null) ? Utilities.getStorageString("temporaryFilesPath") : filepath;
            filename = (filename == null) ? "BraveRaPDFFile.pdf" : filename;

            // The state decides the work. DOWNLOADED returns success at once. OUTDATED and
            // CANNOT_BE_CACHED delete the old file first. NOT_DOWNLOADED and JSON_OBJECT_EXCEPTION
            // go straight to the download.
            int documentState = getDocumentState(documentJSONString);

            if (documentState == DOCUMENT_STATE_DOWNLOADED) {
                // JSONObject.quote wraps the JSON text as a JavaScript string literal, so the
                // callback receives a string that the page must parse, not an object.
                callJSInWebview("PFCallbacks.downloadDocumentSuccess(" + JSONObject.quote(documentJSON.toString()) + ")");
                return;
            }

            else if ( documentState == DOCUMENT_STATE_OUTDATED || documentState == DOCUMENT_STATE_CANNOT_BE_CACHED ) {
                // For a document that cannot be cached, this is the shared fallback file, which is
                // removed so the new download does not mix with a previous one.
                File fileToDisplay = new File(filepath + filename);
                if( fileToDisplay.exists() ) {
                    try {
                        boolean deleted = fileToDisplay.delete();

                        if (!deleted) {
                            // A file that exists but cannot be deleted stops the download, and the
                            // page hears 'outdated' as the reason.
                            callJSInWebview("PFCallbacks.downloadDocumentFailed(" + JSONObject.quote(documentJSON.toString()) + ",'outdated')");
                            return;
                        }
                    }
                    catch(Exception e) {
                        CustomLog.exception(LOG_TAG, e);
                    }
                }
            }

            final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
            // The progress bar is posted to the main thread before the download task starts.
            newAppInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
                    newActivity.showProgressBar();
                }
            });

            // The label "DownloadDocument" tells this download apart from the "DownloadPDF"
            // download in launchPDFUrl; the target file is the path and name computed above.
            FileDownloadAsyncTask downloadTask = new FileDownloadAsyncTask(
                XWalkViewActivity.getInstance(),
                XWalkViewActivity.getInstance(),
                "DownloadDocument",
                url,
                filepath,
                filename
            );

            // The timestamp is passed only when the document has one; getDocumentState later
            // compares the file's modification time with last_edited_at.
            if (lastEditedAt != 0) {
                downloadTask.setLastModified(lastEditedAt);
            }

            // The running task is stored on the activity, which keeps a reference to the download
            // in progress.
            XWalkViewActivity.getInstance().fileDownloadAsyncTask = downloadTask;
            downloadTask.execute();
        }
        catch (JSONException e) {
            // On a JSON failure the raw input string is quoted back to the page, because no parsed
            // object exists.
            callJSInWebview("PFCallbacks.downloadDocumentFailed(" + JSONObject.quote(documentJSONString) + ",'jsonException')");
        }
    }


	/******************************************************************************************************************/
	/**                                                    PDF                                                       **/
	/******************************************************************************************************************/

	// Open PDF file from URL
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} pdfURL The URL to download the PDF from."
        },
        body = "Opens a PDF for display\n" +
            "\n" +
            "On the web browser:\n" +
            "\n" +
            "Opens the fullAddressString in Google Maps\n" +
            "\n" +
            "\n" +
            "On Android:\n" +
            "\n" +
            "Downloads the PDF to a file called 'BraveRaPDFFile.pdf' in the 'rootPath' directory. A download will\n" +
            "always be attempted. If com.adobe.reader is not installed, the user will be asked to install the app if\n" +
            "the user has the Google Play Store. If not, the message \"You are not using a device with the Google Play\n" +
            "store. Please manually install Adobe Reader and try again.\" will be displayed.\n" +
            "\n" +
            "The callback PFCallbacks.downloadPDFFailed() will be called if it failed."
    )
    public void launchPDFUrl(final String pdfURL) {
        // The outer catch reports unexpected failures to ACRA; the inner catch turns failures in
        // starting the download into the page's downloadPDFFailed callback.
        try {
            CustomLog.callingMethod(LOG_TAG);

            try {
                // A single fixed file in the temporary folder, so each call replaces the PDF from
                // the previous call.
                String filepath = Utilities.getStorageString("temporaryFilesPath");
                String filename = "BraveRaPDFFile.pdf";
                File currentFile = new File(filepath + filename);
                // A failed delete is only logged and the download goes ahead anyway, writing over
                // whatever is still there.
                if (currentFile.exists()) {
                    try {
                        boolean deleted = currentFile.delete();
                        if (!deleted) {
                            throw new Exception("Failed to delete PDF file before downloading new one!");
                        }
                    } catch (Exception e) {
                        CustomLog.exception(LOG_TAG, e);
                    }
                }

                final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
                // Shows the progress bar on the main thread while the download runs.
                newAppInstance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
                        newActivity.showProgressBar();
                    }
                });

                // "DownloadPDF" separates this download from document downloads; only starting
                // errors reach downloadPDFFailed here, and the download's own outcome is handled
                // elsewhere.
                XWalkViewActivity.getInstance().fileDownloadAsyncTask = new FileDownloadAsyncTask(
                    XWalkViewActivity.getInstance(),
                    XWalkViewActivity.getInstance(),
                    "DownloadPDF",
                    pdfURL,
                    filepath,
                    filename
                );

                XWalkViewActivity.getInstance().fileDownloadAsyncTask.execute();
            } catch (Exception e) {
                CustomLog.exception(LOG_TAG, e);
                callJSInWebview("PFCallbacks.downloadPDFFailed()");
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    /******************************************************************************************************************/
	/**                                                Navigation                                                    **/
	/******************************************************************************************************************/
	@JavascriptInterface
	@JavascriptInterfaceMethodHidden
    public void navigationNavigateToNewAddress(final String callbackUUID, String addressJSONString, String application) {
		// The promise is created first so that every early exit below can reject it with a short
		// reason string.
		final JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);

        JSONObject addressJSON;
        try {
            // An unparsable address rejects with "JSON Error" before any navigation object is
            // touched.
            addressJSON = new JSONObject(addressJSONString);
        }
        catch(JSONException e) {
            promise.reject("JSON Error");
            return;
        }

        final Address destinationAddress = Address.createFromJsonObject(addressJSON);

        // Get the XWalkViewActivity
        final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
        // Both the activity and its navigation object must exist; either missing rejects with
        // "General Error".
        if (newAppInstance == null) {
            promise.reject("General Error");
            return;
        }

        // Get the Navigation Object
        final Navigation currentNavigation = newAppInstance.navigation;
        if (currentNavigation == null) {
            promise.reject("General Error");
            return;
        }

        // Set the Navigation Application to use
        currentNavigation.setApplication(application);

        // Ask the Navigation App to Navigate to the destinationAddress
        currentNavigation.navigateToAddress(destinationAddress, new NavigationCallback() {
            @Override
            public void onConnectionError() {
                // Connection Error handling
                promise.reject("Connection Failure");
            }

            @Override
            public void onNavigationError() {
                // Navigation Error handling
                promise.reject("Navigation Error");
            }

            @Override
            public void onGeocodeError() {
                // Geocode Error handling
                promise.reject("Geocode Error");
            }

			// The message is ignored; every general failure reaches the page as the same "General
			// Error" string.
			public void onGeneralError(String message) {
				// General Error handling
				promise.reject("General Error");
			}

            @Override
            public void onNavigationSuccess() {
                // Navigation opened successfully
                promise.resolve();
            }
        });
    }

	/******************************************************************************************************************/
	/**                                               Printing/Bluetooth                                             **/
	/******************************************************************************************************************/

	private JSONObject discoveredPrinters = new JSONObject();

    // Start the discovery service to find the printers
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Scans for printers and stores a stringified JSON object in the storageString \n" +
            "'discoveredPrinters'. The printers should be indexed as 'Name': 'MAC-Address'\n" +
            "\n" +
            "Has the callbacks:\n" +
            "PFCallbacks.discoverPrintersFailed() - If it failed\n" +
            "PFCallbacks.discoverPrintersSuccess() - If successful"
    )
    public void discoverPrinters() {
        // Discovery runs on its own thread. Results arrive through foundPrinter, discoveryFinished
        // and discoveryError on this object, because it is passed as the discovery handler.
        try {
            CustomLog.callingMethod(LOG_TAG);

            try {
                Thread printerDiscoveryThread = new Thread(new Runnable() {
                    public void run() {
                        // Gives the worker thread its own Looper for the duration of the discovery
                        // call; it is quit in the finally block so it does not outlive the call.
                        Looper.prepare();
                        try {
                            // Failures thrown while starting discovery are reported to the page as
                            // discoverPrintersFailed, the same callback discoveryError uses.
                            BluetoothDiscoverer.findPrinters(XWalkViewActivity.getInstance(), JavaScriptInterface.this);
                        }
                        catch (Exception e) {
                            CustomLog.exception(LOG_TAG, e);
                            callJSInWebview("PFCallbacks.discoverPrintersFailed()");
                        } finally {
                            Looper looper = Looper.myLooper();
                            if ( looper != null ) { looper.quit(); }
                        }
                    }
                });
                printerDiscoveryThread.start();
            }
            catch (Exception e) {
                CustomLog.exception(LOG_TAG, e);
                // Covers failures in creating or starting the thread itself.
                callJSInWebview("PFCallbacks.discoverPrintersFailed()");
            }

        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

	// Method which is used to send data to the printer
    @JavascriptInterface
    @JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} bluetoothAddress The bluetooth printer's address",
            "{String} language Either ZPL, CPCL, or Mixed",
            "{String} data Data to send to the printer",
        },
        body = "Sends data to a Zebra bluetooth printer"
    )
    public void sendDataToZebraPrinter(final String callbackUUID, final String bluetoothAddress, final String language,
        final String data) {
        // Each check below rejects with one of the ZEBRA_ERROR strings and returns, so the page
        // gets exactly one settlement. The work runs on a worker thread because Bluetooth connect,
        // write and the 2-second wait all block.
        CustomLog.callingMethod(LOG_TAG);

        new Thread(new Runnable() {
            @Override
            public void run() {
                JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);

                try {
					// Empty data is rejected before any Bluetooth connection is opened.
					if (Utilities.stringIsEmpty(data)) {
						String negativeMessage = "Printer data was empty";
						CustomLog.w(LOG_TAG, negativeMessage);
						promise.reject(ZEBRA_ERROR_INVALID_DATA);
						return;
					}

					// Check language value is valid
					if (!language.equals(ZEBRA_LANGUAGE_ZPL) &&
							!language.equals(ZEBRA_LANGUAGE_CPCL) && 
							!language.equals(ZEBRA_LANGUAGE_MIXED)) {
						// Language matching is exact and case-sensitive: "zpl" or "Zpl" is
						// rejected as invalid. A null language throws here and ends up in the
						// outer catch as an unknown error.
						String invalidLanguageMessage = String.format("Invalid language, %s.", language);
						CustomLog.w(LOG_TAG, invalidLanguageMessage);
						promise.reject(ZEBRA_ERROR_INVALID_LANGUAGE);
						return;
					}

					Connection printerConnection;
					try {
						CustomLog.d(
							LOG_TAG, "Attempting to open bluetooth connection to printer with address: " + 
									bluetoothAddress
						);
						// A failure to open is rejected as CONNECTION_FAILED. Nothing has to be
						// closed on that path, since the connection never opened.
						printerConnection = new BluetoothConnection(bluetoothAddress);
						printerConnection.open();
						CustomLog.i(
							LOG_TAG, "Successfully opened bluetooth connection to printer with address: " + 
									bluetoothAddress
						);
					} catch(Exception e) {
						CustomLog.exception(LOG_TAG, e);

						String couldNotConnectMessage = "Failed to open bluetooth connection to printer with address: " + bluetoothAddress;
						CustomLog.w(LOG_TAG, couldNotConnectMessage);

						promise.reject(ZEBRA_ERROR_CONNECTION_FAILED);
						return;
					}

					// Guards against an open call that returned without leaving the connection
					// usable; the connection is closed before rejecting.
					if(!printerConnection.isConnected()) {
						String failedToConnectedMessage = "Printer was not connected.";
						CustomLog.w(LOG_TAG, failedToConnectedMessage);
						printerConnection.close();
						promise.reject(ZEBRA_ERROR_CONNECTION_INTERRUPTED);
						return;
					}

					PrinterLanguage printerLanguage;
					try {
						CustomLog.d(LOG_TAG, "Attempting to initialize ZebraPrinter and determine Printer Language");
						// Asks the connected printer which control language it runs; if that fails
						// the connection is closed and the promise is rejected with
						// LANGUAGE_UNKNOWN.
						ZebraPrinter zebraPrinter = ZebraPrinterFactory.getInstance(printerConnection);

						printerLanguage = zebraPrinter.getPrinterControlLanguage();
						CustomLog.i(LOG_TAG, "Successfully determined Printer Language: " + printerLanguage);
					} catch (Exception e) {
						CustomLog.exception(LOG_TAG, e);
						String failedToGetLanguageMessage = "Failed to determine Printer Language for printer with " +
								"address: " + bluetoothAddress + ".";
						CustomLog.w(LOG_TAG, failedToGetLanguageMessage);

						printerConnection.close();
						promise.reject(ZEBRA_ERROR_LANGUAGE_UNKNOWN);
						return;
					}

					// Check if printer language matches language given
					if (language.equals(ZEBRA_LANGUAGE_ZPL) && printerLanguage != PrinterLanguage.ZPL) {
						// A printer running a different language would not interpret ZPL data
						// correctly, so the send is refused with both language names in the
						// message.
						String unsupportedLanguageMessage = "Language is not supported by printer.";
						CustomLog.w(LOG_TAG, unsupportedLanguageMessage);

						printerConnection.close();
						promise.reject(String.format(ZEBRA_ERROR_LANGUAGE_UNSUPPORTED, printerLanguage.toString(), language));
						return;
					}

					if (language.equals(ZEBRA_LANGUAGE_CPCL) && printerLanguage != PrinterLanguage.CPCL) {
						// Same check for CPCL; "Mixed" passes both checks and is sent to any
						// printer.
						String unsupportedLanguageMessage = "Language is not supported by printer.";
						CustomLog.w(LOG_TAG, unsupportedLanguageMessage);

						printerConnection.close();
						promise.reject(String.format(ZEBRA_ERROR_LANGUAGE_UNSUPPORTED, printerLanguage.toString(), language));
						return;
					}

					// Send data to printer, encoded as ISO-8859-1
					byte[] dataBytes = data.getBytes(Charset.forName("ISO-8859-1"));
					
					// ISO-8859-1 maps each character to one byte. Characters outside that set are
					// replaced during encoding rather than throwing.
					try {
						CustomLog.i(LOG_TAG, "Sending ZPL data to printer");
						// The finally block closes the connection after both a successful write
						// and a failed one; after a successful write the close happens only after
						// the 2-second sleep.
						printerConnection.write(dataBytes);
						CustomLog.i(LOG_TAG, "Sent ZPL data to printer");

						// Sleep to give printer a chance to print the data
						Thread.sleep(2000);
					} catch (Exception e) {
						CustomLog.exception(LOG_TAG, e);

						String printerConnectionFailedMessage = "Exception caught while writing data to printer with address: " + bluetoothAddress + ".";
						CustomLog.w(LOG_TAG, printerConnectionFailedMessage);

						// Write errors and an interrupted sleep are both reported as
						// CONNECTION_INTERRUPTED.
						promise.reject(ZEBRA_ERROR_CONNECTION_INTERRUPTED);
						return;

					} finally {
						CustomLog.i(LOG_TAG, "Closing connection to printer and resolving.");
						printerConnection.close();
					}

					// Resolves only after the data was written and the connection closed.
					promise.resolve();
                } catch (Exception e) {
                    CustomLog.exception(LOG_TAG, e);

					String handledMessage = "Exception caught while sending data to printer.";
					CustomLog.w(LOG_TAG,handledMessage);

					// Anything not handled above, such as a null language, is rejected with the
					// exception message in the UNKNOWN_ERROR text.
					promise.reject(String.format(ZEBRA_ERROR_UNKNOWN_ERROR, e.getMessage()));
                }
            }
        }).start();
    }

	/******************************************************************************************************************/
	/**                                               Troubleshooting                                                **/
	/******************************************************************************************************************/

	// Upload a bug report with a timestamped message
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
            args = {
                    "{String} reportMessage A message entered in by the user",
                    "{String} inBackground The string 'true' or 'false'. If 'true', the app will not quit."
            },
            body = "Uploads a crash report to tracepot."
    )
    public void reportBug(String reportMessage, String inBackground) {
        // Prefixes the user's text with a timestamp and always asks for the database to be
        // included, then defers to uploadLogFilesWithMessage.
        CustomLog.callingMethod(LOG_TAG);

        // Locale.UK keeps the digits and layout fixed regardless of device locale; the Z pattern
        // appends the numeric zone offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
        String currentDate = sdf.format(new Date());

        reportMessage = "reportBug: (" + currentDate + ")" + reportMessage;

        uploadLogFilesWithMessage(reportMessage, "true", inBackground);
    }

	// Generate a special logging message and upload the log files / realm database / user agent to tracepot
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} message A custom log message describing what happened",
            "{String} database The string 'true' or 'false'. If 'true', the realm database will be uploaded",
            "{String} inBackground The string 'true' or 'false'. If 'true', the app will not quit"
        },
        body = "Uploads a crash report to tracepot."
    )
    public void uploadLogFilesWithMessage(String message, String database, String inBackground) {
        // The message is wrapped in a new exception so ACRA has something to report; the custom
        // data below decides what is attached to that report.
        CustomLog.callingMethod(LOG_TAG);

        Exception genericException = new Exception("uploadLogFilesWithMessage: " + message);

        AcraCustomData acraData = new AcraCustomData();
        acraData.includeDriverDetailsFromDatabase();
        acraData.includeUserAgentFromDatabase();
        acraData.setMessage(message);
        // Boolean.valueOf is case-insensitive and treats null or any text other than "true" as
        // false, so only "true" in any case turns the database or background flag on.
        acraData.setIncludeDatabaseFlag(Boolean.valueOf(database));
        acraData.setReportInBackgroundFlag(Boolean.valueOf(inBackground));

        // Set the custom data on ACRA
        acraData.applyCustomDataOnReporter(ACRA.getErrorReporter());

        // Silent handling sends the report without treating it as a crash; whether the app quits
        // is left to the background flag set above.
        ACRA.getErrorReporter().handleSilentException(genericException);
    }


	/******************************************************************************************************************/
	/**                                              Webpackage Updates                                              **/
	/******************************************************************************************************************/

	// Force the display orientation, or let the sensors control it
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Force the webview to rotate to a specified orientation, or go back to " +
            "being controlled by the sensors"
    )
    public void setDisplayOrientation(String setting) {
        // Only the exact strings "landscape", "portrait" and "sensor" change anything; any other
        // value leaves the current orientation as it is.
        try {
            CustomLog.callingMethod(LOG_TAG);

            XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
            if (newActivity == null) {
                return;
            }

            if (Utilities.compare(setting, "landscape")) {
                newActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (Utilities.compare(setting, "portrait")) {
                newActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (Utilities.compare(setting, "sensor")) {
                newActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

	// Start the DataPostService
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Starts the DataPostService"
    )
    public void launchDataPostService() {
        // Only asks the service to start posting; the data itself is queued by postPod and
        // postXMLData.
        DataPostService.requestDataPost(XWalkViewActivity.getInstance());
    }

	/**
	 * Not exposed to JavaScript; executeDeviceTask uses it for the "listJobs" task to make the
	 * page list its jobs.
	 */
	public void listJobs() {
		CustomLog.callingMethod(LOG_TAG);
		callJSInWebview("PFUtil.listJobs();");
	}

	// Checks currently installed web package version to see if update is required
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Check if currently installed web package needs to be updated based on web package" +
            "version"
    )
    public void checkWebPackageUpdateRequiredAndUpdateIfNecessaryAndReload() {
        // Defers to the activity, which does the version check, download and reload; nothing
        // happens when no activity exists.
        CustomLog.callingMethod(LOG_TAG);

        XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
        if (newActivity != null) {
            newActivity.checkWebPackageUpdateRequiredAndUpdateIfNecessaryAndReload();
        }
    }

	// Log messages from the JavaScript runtime
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    public void log(String logLevel, String message, String logCategory) {
        // Maps the page's one-letter level to CustomLog. Any other level, such as "e", is dropped
        // without logging. The tag carries the category, giving for example "JSRuntime [sync]".
        if ( Utilities.compare(logLevel, "w") ) {
            CustomLog.w("JSRuntime [" + logCategory + "]", message);
        }
        else if ( Utilities.compare(logLevel, "i") ) {
            CustomLog.i("JSRuntime [" + logCategory + "]", message);
        }
        else if ( Utilities.compare(logLevel, "d") ) {
            CustomLog.d("JSRuntime [" + logCategory + "]", message);
        }
        else if ( Utilities.compare(logLevel, "v") ) {
            CustomLog.v("JSRuntime [" + logCategory + "]", message);
        }
    }

	// Trigger location update
	@JavascriptInterface
	@JavascriptInterfaceMethodVoid
	@JavascriptInterfaceMethodDescription(
		body = "Start GPS to try and get a fix. This does not call anything back when complete,\n " +
			"so should be used with some other time delay and checking"
	)
	public void triggerLocationUpdate() {
		// Only sends a trigger to LocationService; the page has to check the location later
		// itself, since nothing is called back.
		try {
			CustomLog.callingMethod(LOG_TAG);
			XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
			if (newActivity == null) {
				return;
			}

			// Without location permission the service is not started at all.
			if (!LocationService.permissionsGranted()) {
				CustomLog.d(
					LOG_TAG,
					"Location permissions not available: Failed to start LocationService"
				);
				return;
			}

			// An explicit intent: the action tells LocationService what to do and setClass routes
			// the intent to that service only.
			Intent gpsTrackingIntent = new Intent(LocationService.TRIGGER_UPDATE_ACTION);
			gpsTrackingIntent.setClass(newActivity, LocationService.class);
			try {
				// Android can refuse to start a service while the app is in the background and
				// throws IllegalStateException in that case, which is only logged here.
				newActivity.startService(gpsTrackingIntent);
			} catch (IllegalStateException e) {
				CustomLog.w(LOG_TAG, "triggerLocationUpdate: Failed to start LocationService");
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
	}

    @JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        ret = "Returns the state of the battery."
    )
    public void fetchBatteryState(final String callbackUUID) {
        // Builds the battery state on a worker thread and resolves it as a JSON object.
        CustomLog.callingMethod(LOG_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);

                BraveRaApplication context = BraveRaApplication.getInstance();
                BatteryState batteryState = new BatteryState(context);

                JSONObject state = new JSONObject();

                try {
                    // Three fields from BatteryState: status, percentage and whether battery
                    // optimisations are ignored for the app.
                    state.put("status", batteryState.getStatus());
                    state.put("percentage", batteryState.getPercentage());
                    state.put("isIgnoringBatteryOptimizations", batteryState.isIgnoringBatteryOptimizations());
                } catch (JSONException error) {
                    CustomLog.v(LOG_TAG, "Failed to add data to battery state object");
                    promise.reject("JSONException while building battery state");
                }

                promise.resolve(state);
            }
        }).start();
    }

    @JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        ret = "Returns the state of bluetooth."
    )
    public void fetchBluetoothState(final String callbackUUID) {
        // Reports whether Bluetooth is on and whether scan and connect are authorised, which the
        // page can check before discoverPrinters or sendDataToZebraPrinter.
        CustomLog.callingMethod(LOG_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);

                BraveRaApplication context = BraveRaApplication.getInstance();
                BluetoothState bluetoothState = new BluetoothState(context);

                JSONObject state = new JSONObject();
                try {
                    state.put("isEnabled", bluetoothState.isEnabled());
                    state.put("isAuthorizedForScan", bluetoothState.isAuthorizedForScan());
                    state.put("isAuthorizedForConnect", bluetoothState.isAuthorizedForConnect());
                } catch (JSONException error) {
                    CustomLog.v(LOG_TAG, "Failed to add data to bluetooth state object");
                    promise.reject("JSONException while building bluetooth state");
                }

                promise.resolve(state);
            }
        }).start();
    }

    @JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        ret = "Returns the state of installation."
    )
    public void fetchInstallationState(final String callbackUUID) {
        // Reports which package installed the app, as read by InstallationState.
        CustomLog.callingMethod(LOG_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);

                BraveRaApplication context = BraveRaApplication.getInstance();
                InstallationState installationState = new InstallationState(context);

                JSONObject state = new JSONObject();
                try {
                    String installerPackageName = installationState.getInstallerPackageName();
                    // org.json drops a key when it is put with a plain null value, so
                    // JSONObject.NULL is used to keep "installerPackageName" present with a null
                    // value in the page.
                    state.put(
                        "installerPackageName",
                        (installerPackageName == null) ?
                            JSONObject.NULL :
                            installerPackageName
                    );
                } catch (JSONException error) {
                    CustomLog.v(LOG_TAG, "Failed to add data to installation state object");
                    promise.reject("JSONException while building installation state");
                }

                promise.resolve(state);
            }
        }).start();
    }

    @JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        ret = "Resolves with a deviceLocation JSON Object"
    )
    public void fetchDeviceLocation(final String callbackUUID) {
        // Resolves with whatever LocationService currently holds as its location object; no new
        // location fix is requested.
        CustomLog.callingMethod(LOG_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);
                promise.resolve(LocationService.getLocationJSONObject());
            }
        }).start();
    }

    @JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        ret = "Returns the state of location services."
    )
    public void fetchLocationServiceState(final String callbackUUID) {
        // Collects five location flags from LocationServiceState, which reads the application
        // context and local storage.
        CustomLog.callingMethod(LOG_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);

                BraveRaApplication context = BraveRaApplication.getInstance();
                LocalStorage localStorage = new LocalStorage();
                LocationServiceState locationServiceState = new LocationServiceState(
                    context,
                    localStorage
                );

                JSONObject state = new JSONObject();
                try {
                    state.put(
                        "isAvailable",
                        locationServiceState.isAvailable()
                    );
                    state.put(
                        "isAbleToRequestAuthorization",
                        locationServiceState.isAbleToRequestAuthorization()
                    );
                    state.put(
                        "isAuthorizedWhenInUse",
                        locationServiceState.isAuthorizedWhenInUse()
                    );
                    state.put(
                        "isAuthorizedAlways",
                        locationServiceState.isAuthorizedAlways()
                    );
                    state.put(
                        "accuracyAuthorization",
                        locationServiceState.accuracyAuthorization()
                    );
                } catch (JSONException error) {
                    CustomLog.v(LOG_TAG, "Failed to add data to location service state object");
                    promise.reject("JSONException while building location service state");
                }

                promise.resolve(state);
            }
        }).start();
    }

    @JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        ret = "Returns the state of notification permissions."
    )
    public void fetchPushNotificationState(final String callbackUUID) {
        // Collects four notification flags; a JSON failure is only logged and the object is
        // resolved as it stands.
        CustomLog.callingMethod(LOG_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);
                BraveRaApplication context = BraveRaApplication.getInstance();
                LocalStorage localStorage = new LocalStorage();
                NotificationServiceState notificationServiceState = new NotificationServiceState(context, localStorage);

                JSONObject state = new JSONObject();
                try {
                    state.put(
                        "isAvailable",
                        notificationServiceState.isAvailable()
                    );
                    state.put(
                        "isAbleToRequestAuthorization",
                        notificationServiceState.isAbleToRequestAuthorization()
                    );
                    state.put(
                        "isAuthorized",
                        notificationServiceState.isAuthorized()
                    );
                    state.put(
                        "isRegistered",
                        notificationServiceState.isRegistered()
                    );
                } catch (JSONException error) {
                    CustomLog.v(LOG_TAG, "Failed to build push notification " +
                        "state");
                }

                // The whole state object is logged at debug level before it is resolved.
                CustomLog.d(LOG_TAG, state.toString());
                promise.resolve(state);
            }
        }).start();
    }

    @JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        ret = "Returns gcm messaging token"
    )
    public void registerForPushNotifications(final String callbackUUID) {
        // Resolves with the stored FCM token once the notification permission is granted, and
        // rejects when it is denied.
        CustomLog.callingMethod(LOG_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                XWalkViewActivity context = XWalkViewActivity.getInstance();
                final LocalStorage localStorage = new LocalStorage();

                final JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);

                final JSONObject notificationState = new JSONObject();
                try{
                    // Add the FCM Details to the returned notification state
                    JSONObject fcmState = new JSONObject();
                    // The token is read from stored data; nothing is registered here, and
                    // "updated" is always false.
                    fcmState.put("token", Utilities.getStorageString("gcmRegistrationId"));
                    fcmState.put("updated", false);
                    notificationState.put("fcm", fcmState);
                } catch(JSONException error) {
                    CustomLog.v(LOG_TAG, "Failed to register for push notifications");
                }

                // The request goes through the activity with no null check on it. Each of the two
                // outcomes settles the promise once.
                context.requestOptionalPermissions(new PermissionsRequest(new String[] {Manifest.permission.POST_NOTIFICATIONS}, new PermissionsRequestCallback() {

                    // The flag is stored as "true" on both outcomes, recording that the user was
                    // asked, not what they answered.
                    @Override
                    public void allPermissionsGranted() {
                        // The Notification permissions were all granted by the user
                        localStorage.setItem(
                                "requestedNotificationAuthorization",
                                "android",
                                "true"
                        );
                        promise.resolve(notificationState);
                    }

                    @Override
                    public void anyPermissionsDenied() {
                        // The one or more of the Notification permissions were denied by the user
                        localStorage.setItem(
                                "requestedNotificationAuthorization",
                                "android",
                                "true"
                        );

                        promise.reject("Failed to request notification permissions");
                    }
                }));
            }
        }).start();
    }

	@JavascriptInterface
    public void requestLocationServiceAuthorization(final String callbackUUID, final boolean alwaysAuthorized) {
        // Records that location authorisation was requested before asking, then takes one of two
        // paths depending on Android version and the alwaysAuthorized flag.
        CustomLog.callingMethod(LOG_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);
                XWalkViewActivity context = XWalkViewActivity.getInstance();

                LocalStorage localStorage = new LocalStorage();
                // Stored under type "android" before any prompt, so the flag is set even if the
                // request below fails.
                localStorage.setItem(
                    "requestedLocationAuthorization",
                    "android",
                    "true"
                );

                // Check if the "Change Permissions in System Settings" pop up is necessary
                if (
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) &&
                        (alwaysAuthorized)
                ) {
                    // Change permissions
                    openBraveRaSettings();
                    try {
                        // The settings screen gives no result back, so the promise resolves after
                        // a fixed 3-second pause whatever the user does there; an interrupted
                        // sleep resolves too.
                        Thread.sleep(3000);
                    } catch(InterruptedException e) {
                        // Sleep was interrupted - ignore
                    } finally {
                        // There is nothing that can be done when the user navigates from the settings, so "resolve"
                        promise.resolve();
                    }
                } else {
                    // If alwaysAuthorized was requested on Android 10 or later, also request background location access
                    String[] permissionsRequest = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && alwaysAuthorized) ? new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    } : new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    };

                    // On API 29 (Q) with alwaysAuthorized, background location is asked for along
                    // with coarse and fine; below API 29, or without the flag, only coarse and
                    // fine are requested. Any denial rejects the promise.
                    context.requestOptionalPermissions(new PermissionsRequest(permissionsRequest, new PermissionsRequestCallback() {
                        @Override
                        public void allPermissionsGranted() {
                            // The Location permissions were all granted by the user
                            promise.resolve();
                        }

                        @Override
                        public void anyPermissionsDenied() {
                            // One or more of the Location permissions were denied by the user
                            promise.reject();
                        }
                    }));
                }
            }
        }).start();
    }

	@JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
	@JavascriptInterfaceMethodDescription(
			ret = "Resolves if setting up the alarms was successful"
	)
	public void setupAlarms(final String callbackUUID) {
		// Runs on a worker thread and rejects when either the application or the activity is
		// missing.
		CustomLog.callingMethod(LOG_TAG);

		new Thread(new Runnable() {
			@Override
			public void run() {
				JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);
				BraveRaApplication newBraveRaApplication = BraveRaApplication.getInstance();
				XWalkViewActivity newActivity = XWalkViewActivity.getInstance();

				if (newBraveRaApplication == null || newActivity == null) {
					CustomLog.w(LOG_TAG, "Context was null, could not setup alarms");
					promise.reject();
				} else {
					// Existing alarms are cancelled before the regular ones are set up again from
					// account features.
					newBraveRaApplication.cancelAlarms();
					newActivity.setupRegularAlarmsFromAccountFeatures();
					promise.resolve();
				}
			}
		}).start();
	}

	// Store the POD data for posting and trigger the DataPostService
    @JavascriptInterface
	@JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        args = "{String} podJSONObjectString The job JSON object string",
        body = "Converts pod data into xml, ready to be sent. Triggers the DataPostService to start sending data.",
        ret = "Resolves if successful. Rejects if it failed."
    )
    public void postPod(final String callbackUUID, final String podJSONObjectString) {
		// Stores the POD and its images in one LocalStorageTransaction, then asks DataPostService
		// to send it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				CustomLog.callingMethod(LOG_TAG);
				JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);

				// Every read and write below that takes the transaction shares it, so storing the
				// POD and removing its images commit or roll back together.
				LocalStorageTransaction transaction = new LocalStorageTransaction();
				transaction.begin();

				// Use a try-catch-finally here to ensure the transaction is always closed
				Collection<String> podImagesKeys = new ArrayList<>();
				try {
					CustomLog.d(LOG_TAG, "postPod function called with jobJSON: " + podJSONObjectString);

					PodData pod = new PodData();
					pod.setPod(new JSONObject(podJSONObjectString));
					// "job_id" is required; a missing one throws, which rolls the transaction back
					// and rejects the promise.
					String jobId = pod.getPod().getString("job_id");

					// Extract pod images data if available
					String podImagesStorageString = Utilities.getStorageString("podImages_" + jobId, transaction);
					// Images are kept under "podImages_" plus the job id; an empty string means
					// the job has none.
					if (!podImagesStorageString.isEmpty()) {
						PodImages podImages = PodImages.fromPodImagesJson(new JSONObject(podImagesStorageString));

						// Only a non-empty set is processed; PendingPodImageProcessor returns the
						// keys stored on the POD as pending images.
						if (podImages.count() > 0) {
							// Process and mark the pod images as pending
							pod.setPendngPodImageKeys(new PendingPodImageProcessor(transaction)
									.processAsPending(podImages));
						}
					}

					CustomLog.d(LOG_TAG, "Storing POD data in DB");

					// Store the data in the database for posting later (store the JSON Object string)
					Utilities.insertGenericKeyDataStringByType("podData", pod.toJson().toString(), transaction, true);

					// Delete the pod images, about to be stored in pending requests
					Utilities.removeStorageString(
						"podImages_" + jobId,
						transaction
					);
					// The key is recorded only after the removal inside the transaction, so the
					// rollback loop below touches it only when a later step, such as commit,
					// fails.
					podImagesKeys.add("podImages_" + jobId);

					// Commit is the last step in the try block; anything thrown before it goes to
					// the rollback below.
					transaction.commit();
				} catch(Exception e) {
					// Undoes every write made through this transaction.
					transaction.rollback();
					CustomLog.exception(LOG_TAG, e);

					// Re-set the affected keys so that LocalStorageCacheManager picks up the current values again
					for(String podImagesKey : podImagesKeys) {
						// Reads each value back outside the transaction and writes it again, so
						// LocalStorageCacheManager sees the current value after the rollback.
						Utilities.setStorageString(podImagesKey, Utilities.getStorageString(podImagesKey));
					}

					// Realm failures only log a warning, while any other exception is also sent to
					// ACRA.
					if ( e instanceof RealmException) {
						String errorMessageMsg = "PostPod Transaction Failed. Returning False. Error message: "  + e.getMessage();
						CustomLog.w(LOG_TAG,errorMessageMsg);
					} else {
						ACRA.getErrorReporter().handleException(e, true);
					}

					promise.reject();

				} finally {
					// The transaction is closed on both paths.
					transaction.close();
				}

				// Begin sending the data (not essential that this is considered a success case)
				try {
					// Initialise the pod data upload intent
					DataPostService.requestDataPost(XWalkViewActivity.getInstance());
				} catch (Exception e) {
					// A failure to start posting is only logged, because the data is already
					// stored and can be sent later.
					CustomLog.w(LOG_TAG, "Failed to launch dataPostIntent, but " +
						"that isn't a big issue, so continue as usual. Exception Message: " + e.getMessage());
				}

				// Return the success
				promise.resolve();
			}
		}).start();
    }

	// Posts XML data to HAPI
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} xmlDataJSONObjectString The xml data JSON object string",
            "{String} hapiEndpoint",
            "{String} authenticationType",
            "{String} postParameterName",
            "{String} successCallbackFunctionName Deprecated parameter. DO NOT USE",
            "{String} errorCallbackFunctionName Deprecated parameter. DO NOT USE"
        },
        body = "Posts XML Data.\n" +
            "\n" +
            "In the web browser:\n" +
            "If the network connection fails, then the data will be lost forever.\n" +
            "\n" +
            "On Android:\n" +
            "Initially it is added to the database to be posted up later (when there is a network " +
            "connection available)\n",
        ret = "If the data was successfully added to the database or not"
    )
    public void postXMLData(
        String xmlDataJSONObjectString,
        String hapiEndpoint,
        String authenticationType,
        String postParameterName,
        String deprecatedSuccessCallbackFunctionName,
        String deprecatedErrorCallbackFunctionName
    ) {
        // Send the backward compatible version of postXMLData
        postXMLData(
            xmlDataJSONObjectString,
            hapiEndpoint,
            authenticationType,
            postParameterName
        );
    }


    /**
     * Parses the JSON and hands the data to XMLDataPostRequester, which builds and queues the
     * POST; the six-argument version drops its callback names and calls this one. Any failure,
     * including invalid JSON, goes to ACRA and the page gets no reply.
     */
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} xmlDataJSONObjectString The xml data JSON object string",
            "{String} hapiEndpoint",
            "{String} authenticationType",
            "{String} postParameterName"
        },
        body = "Posts XML Data.\n" +
            "\n" +
            "In the web browser:\n" +
            "If the network connection fails, then the data will be lost forever.\n" +
            "\n" +
            "On Android:\n" +
            "Initially it is added to the database to be posted up later (when there is a network " +
            "connection available)\n",
        ret = "If the data was successfully added to the database or not"
    )
    public void postXMLData(
        final String xmlDataJSONObjectString,
        final String hapiEndpoint,
        String authenticationType,
        String postParameterName
    ) {
        CustomLog.callingMethod(LOG_TAG);

        try {

            CustomLog.d(
                LOG_TAG,
                "postXMLData function called with xmlDataJSONObjectString: " +
                    xmlDataJSONObjectString +
                    ", hapiEndpoint: " +
                    hapiEndpoint +
                    ", authenticationType: " +
                    authenticationType +
                    ", and postParameterName: " +
                    postParameterName
            );

            // Use an XMLDataPostRequester object to build the POST request
            XMLDataPostRequester xmlDataPostRequester = new XMLDataPostRequester(
                    new JSONObject(xmlDataJSONObjectString),
                    hapiEndpoint,
                    authenticationType,
                    postParameterName
            );

            // Request that the data is posted
            xmlDataPostRequester.requestPost();
        } catch(Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

	/******************************************************************************************************************/
	/**                                                   Callbacks                                                  **/
	/******************************************************************************************************************/
	// Handle intent returned from a launched activity (photo capture or barcode scanning)
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Entry point for activity results, called with the request and result codes.
        // CAPTURE_PHOTO_INTENT_CODE goes to the photo branch, IntentIntegrator.REQUEST_CODE to
        // BarcodeReceiver, and any other code to capturePhotoFailed.
        CustomLog.callingMethod(LOG_TAG);

		try {
			CustomLog.d(LOG_TAG, "Inside DeliveryApp onActivityResult, with requestCode: " + requestCode + " and resultCode: " + resultCode);

            if (requestCode == CAPTURE_PHOTO_INTENT_CODE) {
                // Get stored photoId. It should be set if/before intent is launched
                String photoId = Utilities.getStorageString("photoId");
                // The photo type and reference id are read from storage together with the photo id
                // and copied into the photo JSON below.
                String photoType = Utilities.getStorageString("photoType");
                String photoReferenceId = Utilities.getStorageString("photoReferenceId");

                // An empty photo id fails the capture even when the camera reports success,
                // because the file path is built from it.
                if (Utilities.stringIsNotEmpty(photoId)) {
                    if (resultCode == Activity.RESULT_OK) {
                        // Get photo filepath and resize for thumbnail
                        try {
                            // The full photo and its thumbnail sit side by side in the photos
                            // folder, named from the same id.
                            String photoFilepath = Utilities.getStorageString("podPhotosPath") + photoId + ".jpg";
                            String thumbnailFilepath = Utilities.getStorageString("podPhotosPath") + photoId + "_thumbnail.jpg";

                            CustomLog.d(LOG_TAG, "Photo capture activity returned RESULT_OK response, about to decode as bitmap photoFilepath: " + photoFilepath);
                            // With a sample size of 2, a 4000x3000 file decodes to a 2000x1500
                            // bitmap, so about a quarter of the memory.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Use only half the pixels in each dimension to save memory
                            options.inSampleSize = 2;
                            // A missing or unreadable file gives a null bitmap; the next line then
                            // throws, and the catch reports capturePhotoFailed.
                            Bitmap bitmap = BitmapFactory.decodeFile(photoFilepath, options);

                            // Becomes 1000px wide bitmap
                            Bitmap widerBitmap = Bitmap.createBitmap(1000, (int) (bitmap.getHeight() * (1000f / bitmap.getWidth())), Bitmap.Config.ARGB_8888);
                            // For a 2000x1500 bitmap the target is 1000 wide and 1500*(1000/2000)
                            // = 750 high, so both ratios are 0.5 and the scale keeps the aspect
                            // ratio.
                            float ratioX = widerBitmap.getWidth() / (float)bitmap.getWidth();
                            float ratioY = widerBitmap.getHeight() / (float)bitmap.getHeight();
                            float middleX = widerBitmap.getWidth() / 2.0f;
                            float middleY = widerBitmap.getHeight() / 2.0f;
                            Matrix matrix = new Matrix();
                            // Scaling around the centre (500, 375) while drawing at (500-1000,
                            // 375-750) = (-500, -375) moves the left edge to 500+(-1000)*0.5 = 0
                            // and the right edge to 1000, so the image fills the canvas.
                            matrix.setScale(ratioX, ratioY, middleX, middleY);
                            Canvas canvas = new Canvas(widerBitmap);
                            canvas.setMatrix(matrix);
                            canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
                            // Overwrites the original photo file with the 1000-pixel-wide version
                            // as JPEG at quality 70; the stream closes itself.
                            try (FileOutputStream fos = new FileOutputStream(photoFilepath)) {
                                widerBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                            }

                            // Create bitmap from half scaled image
                            Bitmap newBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                            // The thumbnail is a fixed 100x100, so a 2000x1500 source gets ratios
                            // 0.05 and about 0.067 and is stretched to a square rather than
                            // cropped.
                            float ratioX2 = newBitmap.getWidth() / (float)bitmap.getWidth();
                            float ratioY2 = newBitmap.getHeight() / (float)bitmap.getHeight();
                            float middleX2 = newBitmap.getWidth() / 2.0f;
                            float middleY2 = newBitmap.getHeight() / 2.0f;
                            Matrix matrix2 = new Matrix();
                            matrix2.setScale(ratioX2, ratioY2, middleX2, middleY2);
                            Canvas canvas2 = new Canvas(newBitmap);
                            canvas2.setMatrix(matrix2);
                            canvas2.drawBitmap(bitmap, middleX2 - bitmap.getWidth() / 2, middleY2 - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

                            // Save resized image
                            try (FileOutputStream fos2 = new FileOutputStream(thumbnailFilepath)) {
                                // Saved as PNG, a lossless format, so the quality value has no
                                // effect on the output.
                                newBitmap.compress(Bitmap.CompressFormat.PNG, 70, fos2);
                            }

                            CustomLog.d(LOG_TAG, "Inside onActivityResult, successfully resized captured photo and wrote to thumbnailFilepath: " + thumbnailFilepath);

                            // Build the photo JSON object
                            CustomLog.d(LOG_TAG,"Building photo JSON object for photo ID: " + photoId + ", with photo type: " + photoType + " and reference ID: " + photoReferenceId);
                            // Holds the id, type, reference id, both file paths, the thumbnail as
                            // a data URI and a string timestamp.
                            JSONObject photoJSONObject = new JSONObject();
                            String dataUri = getDataUri(thumbnailFilepath);
                            photoJSONObject.put("photoId", photoId);
                            photoJSONObject.put("type", photoType);
                            photoJSONObject.put("referenceId", photoReferenceId);
                            photoJSONObject.put("filepath", photoFilepath);
                            photoJSONObject.put("thumbnailFilepath", thumbnailFilepath);
                            photoJSONObject.put("thumbnail", dataUri);
                            photoJSONObject.put("timestamp", String.valueOf(Utilities.currentUnixTimestamp()));

                            // The photo belongs to the job stored as currentJobId.
                            String jobId = Utilities.getStorageString("currentJobId");
                            String podImagesStorageString = Utilities.getStorageString("podImages");
                            // With no stored images yet, parsing starts from an empty object, so
                            // the first photo of the first job still works.
                            if (Utilities.stringIsEmpty(podImagesStorageString)) {
                                podImagesStorageString = "{}"; // Instantiate an empty object
                            }

                            JSONObject podImagesJSONObject = new JSONObject(podImagesStorageString);

                            // The stored structure is {jobId: {photoId: photo}}; a job seen for
                            // the first time gets an empty object.
                            JSONObject jobPodImagesJSONObject = podImagesJSONObject.optJSONObject(jobId);
                            if ( jobPodImagesJSONObject == null ) {
                                jobPodImagesJSONObject = new JSONObject(); // Instantiate one if it's not already there
                            }

                            // Save the PodImage, indexed by the photoID for the current job
                            jobPodImagesJSONObject.put(photoId, photoJSONObject);

                            // Put the job's images back and save the data to the database
                            podImagesJSONObject.put(jobId, jobPodImagesJSONObject);
                            // The whole image structure is written back as one string, replacing
                            // the stored value.
                            Utilities.setStorageString("podImages", podImagesJSONObject.toString());

                            CustomLog.d(LOG_TAG, "Stored photo data JSON Object with filepath: " + photoFilepath + ", thumbnailFilepath: " + thumbnailFilepath + " and thumbnail data URI");

                            // Call JS success
                            CustomLog.d(LOG_TAG, "Calling JS capturePhotoSuccess with photoId: " + photoId + ", setting photoId to null to clear for future photo capture");
                            // The success callback has no arguments, so the page reads the photo
                            // back from storage.
                            callJSInWebview("PFCallbacks.capturePhotoSuccess()");
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomLog.d(LOG_TAG, "Calling JS capturePhotoFailed because an Exception was caught while creating photo thumbnail: " + e.getMessage());
                            // Any failure while resizing, saving or storing ends in
                            // capturePhotoFailed without an argument.
                            callJSInWebview("PFCallbacks.capturePhotoFailed()");
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        CustomLog.d(LOG_TAG, "Calling JS capturePhotoFailed because photo capture was canceled by user");
                        // A cancelled capture passes 1, which the page can tell apart from an
                        // error.
                        callJSInWebview("PFCallbacks.capturePhotoFailed(1)");
                    } else {
                        CustomLog.d(LOG_TAG, "Calling JS capturePhotoFailed because an unexpected resultCode was returned: " + resultCode);
                        // Result codes that are neither OK nor CANCELED run CameraActivity's own
                        // error callback string.
                        callJSInWebview(CameraActivity.JS_CALLBACK_ERROR);
                    }
                } else {
                    CustomLog.d(LOG_TAG, "Calling JS capturePhotoFailed because photoId was empty when handling response intent");
                    callJSInWebview("PFCallbacks.capturePhotoFailed()");
                }

            } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
                // Result of a camera based barcode scan
                BarcodeReceiver.handleBarcodeIntent(XWalkViewActivity.getInstance(), data);
			} else {
				// Any request code other than the photo and barcode codes is answered as a failed
				// photo capture.
				CustomLog.d(LOG_TAG, "Calling JS capturePhotoFailed because response from activity had unexpected intent code: " + resultCode);
				callJSInWebview("PFCallbacks.capturePhotoFailed()");
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
	}

	// Method to return the data uri from the thumbnail photo
	public String getDataUri(String filepath) {
		// Decodes the thumbnail and re-encodes it as JPEG at quality 100, whatever format the file
		// holds, then prefixes the Base64 text so it can be used directly as an image source.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// decodeFile returns null for a missing or unreadable file; the resulting exception is
			// reported and the method returns an empty string.
			BitmapFactory.decodeFile(filepath).compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] imageBytes = baos.toByteArray();
			return "data:image/jpeg;base64," + Base64.encodeToString(imageBytes, Base64.DEFAULT);
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
		return "";
	}


	/******************************************************************************************************************/
	/**                                                  Developer                                                   **/
	/******************************************************************************************************************/

	// Display a dialog to ask the user to enter their UAT key
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "DeliveryApp developer menu. The following options are available:\n" +
            "\n" +
            "bacon - For switching development working copies (This will do a soft logout)\n" +
            "gps - For testing how reliable GPS tracking is\n" +
            "data - For displaying what data will need to be sent up to the handheld (calls PFUtil.showDataPopup())\n" +
            "logout - Does a hard logout (Data will be lost and )\n" +
            "/"
    )
    public void braveraDeveloperMenu() {
        // Reads one line of text and chooses an action from it: "logout", "data", "live", or
        // anything else, which is used as the name of a switcher list to fetch.
        try {
            CustomLog.callingMethod(LOG_TAG);

            AlertDialog.Builder alert = new AlertDialog.Builder(XWalkViewActivity.getInstance());
            final EditText input = new EditText(XWalkViewActivity.getInstance());
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Get the entered text, remove white space so copy and paste is more lenient
                    String value = input.getText().toString().trim();

                    // Replace the special character with "bacon"
                    String baconCharacter = new String(Character.toChars(129363));
                    // The code point built from a fixed value is turned into the word "bacon"
                    // before lowercasing, so both forms lead to the same switcher entry.
                    value = value.replaceAll(baconCharacter, "bacon");

                    // Case insensitive
                    value = value.toLowerCase(Locale.ENGLISH);

                    // Input is trimmed and lowercased, so " LIVE " and "live" are the same choice.
                    switch (value) {
                        case "logout": {
                            logoutStage2();
                            break;
                        }
                        case "data": {
                            showDataPopup();
                            break;
                        }
                        case "live": {
                            // Fixed live endpoints, for main API and tracking; applying them logs
                            // the user out and downloads the web package again.
                            String networkHAPIURL = "https://api.deliveryapp.example/";
                            String networkTrackingURL = "https://trackapi.deliveryapp.example/";
                            updateHAPIURLLogoutDownloadPackage(networkHAPIURL, networkTrackingURL);
                            break;
                        }
                        default: {
                            // Any other text is treated as the name of a switcher list and fetched
                            // over HTTP; the reply arrives in onTaskCompleted as "HAPIURLs".
                            showHapiUrlMenu(value);
                            break;
                        }
                    }

                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            AlertDialog alertObject = alert.create();
            alertObject.setTitle("User Acceptance Testing");
            alertObject.setMessage("Please enter your UAT Key");
            // Not cancelable, so the dialog closes only through one of its two buttons.
            alertObject.setCancelable(false);

            input.setSingleLine(true);
            input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            alertObject.setView(input);

            alertObject.show();
        } catch(Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    /**
     * Asks for a main API URL and an optional tracking URL. Both the Ok button and Enter in the
     * second field apply them through updateHAPIURLLogoutDownloadPackage.
     */
    public void customHapiUrlEntry() {
        try {
            CustomLog.callingMethod(LOG_TAG);

            AlertDialog.Builder alert = new AlertDialog.Builder(XWalkViewActivity.getInstance());
            final EditText mainRootPathInput = new EditText(XWalkViewActivity.getInstance());
            final EditText trackingRootPathInput = new EditText(XWalkViewActivity.getInstance());

            LinearLayout layout = new LinearLayout(XWalkViewActivity.getInstance());
            layout.setOrientation(LinearLayout.VERTICAL);

            // Add the edit texts to the popup dialog
            layout.addView(mainRootPathInput);
            layout.addView(trackingRootPathInput);

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Get the entered text, remove white space so copy and paste is more lenient
                    String entry_HAPI_URL = mainRootPathInput.getText().toString().trim();
                    String entry_Tracking_URL = trackingRootPathInput.getText().toString().trim();

                    String finalTrackingURL;

                    // Determine which URLs should be used - if the second tracking URL is empty, use the same URL as the first
                    if (Utilities.stringIsEmpty(entry_Tracking_URL)) {
                        // An empty tracking field reuses the main URL, so one entry sets both
                        // endpoints.
                        finalTrackingURL = entry_HAPI_URL;
                    } else {
                        // Use the trackingURL as it was not blank
                        finalTrackingURL = entry_Tracking_URL;
                    }
                    updateHAPIURLLogoutDownloadPackage(entry_HAPI_URL, finalTrackingURL);
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            final AlertDialog alertObject = alert.create();
            alertObject.setTitle("Custom HAPI URL");

            alertObject.setMessage("Please enter the main API URL and tracking API URL, with trailing slashes. Leave second box empty to use main API URL for tracking too.");
            alertObject.setCancelable(false);

            mainRootPathInput.setSingleLine(true);
            mainRootPathInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            trackingRootPathInput.setSingleLine(true);
            trackingRootPathInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            // Pressing Enter in the tracking field dismisses the dialog and applies the URLs with
            // the same fallback rule as the Ok button.
            trackingRootPathInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Get the entered text, remove white space so copy and paste is more lenient
                        String entry_HAPI_URL = mainRootPathInput.getText().toString().trim();
                        String entry_Tracking_URL = trackingRootPathInput.getText().toString().trim();

                        String finalTrackingURL;

                        // Dismiss the popup
                        alertObject.dismiss();

                        // Determine which URLs should be used - if the second tracking URL is empty, use the same URL as the first
                        if (Utilities.stringIsEmpty(entry_Tracking_URL)) {
                            finalTrackingURL = entry_HAPI_URL;
                        }
                        else {
                            // Use the trackingURL as it was not blank
                            finalTrackingURL = entry_Tracking_URL;
                        }

                        updateHAPIURLLogoutDownloadPackage(entry_HAPI_URL, finalTrackingURL);
                        // Returning true consumes Enter so the field does not also handle it.
                        return true; // The key event was handled
                    }

                    // Other keys fall through to the normal text editing.
                    return false; // We did not handle the key event, perform the default
                }
            });

            alertObject.setView(layout);
            alertObject.show();

        } catch(Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    /**
     * Asks the page to show its data popup; nothing is computed natively.
     */
    public void showDataPopup() {
        CustomLog.i(LOG_TAG, "Displaying Data Menu");
        callJSInWebview("PFUtil.showDataPopup()");
    }

    @JavascriptInterface
    public void showHapiUrlMenu(String entryValue) {
        try {
            CustomLog.callingMethod(LOG_TAG);
            // The entered value becomes part of the switcher URL path, with ".json" appended.
            String developerSwitcherURL = "https://hapi-switcher.deliveryapp.example/handheld/hapi-urls/" + entryValue + ".json";
            HashMap<String, String> requestParameters = new HashMap<String, String>();

            // Passing this object as the listener sends the reply to onTaskCompleted with the
            // method name "HAPIURLs"; the GET carries no parameters.
            HttpRequestAsyncTask httpRequestAsyncTask = new HttpRequestAsyncTask(
                    XWalkViewActivity.getInstance(),
                    this,
                    "HAPIURLs",
                    "GET",
                    developerSwitcherURL,
                    10000,
                    requestParameters);
            httpRequestAsyncTask.execute();
        } catch(Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    /**
     * Logs out if needed, waits for logout to finish, then points the app at the new URLs and
     * downloads the web package again.
     */
    private void updateHAPIURLLogoutDownloadPackage(final String apiURL, final String trackingAPIURL) {
        CustomLog.callingMethod(LOG_TAG);
        final long logoutCheckStartTime = System.currentTimeMillis();
        boolean currentRootURLNotEmpty = Utilities.stringIsNotEmpty(Utilities.getStorageString("defaultRootUrl"));
        // Logout is triggered only when both a username and a root URL are stored; the snippet
        // first checks that the page defines $ before clicking the logout button.
        if (Utilities.stringIsNotEmpty(Utilities.getStorageString("currentUsername")) && currentRootURLNotEmpty) {
            callJSInWebview("if($ !== undefined )$('.logoutButton').click()");
        }

        // Polls on its own thread so the wait does not block the bridge or the main thread.
        new Thread(new Runnable() {

            public void run() {
                // Toast.makeText needs a Looper on the thread that calls it, which the timeout
                // branch does.
                Looper.prepare();

                try {
                    while (true) {
                        // Wait until the logout has cleared the username or root URL
                        boolean currentUsernameEmpty = Utilities.stringIsEmpty(Utilities.getStorageString("currentUsername"));
                        boolean currentRootURLEmpty = Utilities.stringIsEmpty(Utilities.getStorageString("defaultRootUrl"));

                        // Either value being empty counts as logged out, so a user who was not
                        // logged in passes on the first check.
                        if (currentUsernameEmpty || currentRootURLEmpty) {
                            // Cleanup completed successfully, apply the changes
                            BraveRaApplication.getInstance().updateHAPIURL(apiURL, trackingAPIURL);

                            Utilities.removeStorageString("webPackageVersion");
                            // Removing the stored version and forcing a download fetches a fresh
                            // web package for the new endpoint.
                            XWalkViewActivity.getInstance().downloadWebPackage(true);

                            // Exit the thread
                            Thread.currentThread().interrupt();
                            return;
                        }

                        // Have not finished cleanup, check timer

                        long currentMS = System.currentTimeMillis();
                        long cancellationTime = 30000; // 30 seconds

                        // If the logoutCheckStartTime is larger than cancellationTime ago
                        if (currentMS - logoutCheckStartTime > cancellationTime ) {
                            // The logout check has timed out
                            String logoutFailedMessage = "Failed to logout after " + (cancellationTime / 1000) +
                                " seconds. Please try again.";

                            Toast.makeText(BraveRaApplication.getInstance().getApplicationContext(), logoutFailedMessage, Toast.LENGTH_LONG).show();

                            // Exit the thread
                            Thread.currentThread().interrupt();
                            return;
                        }

                        // Interruption ends the loop through the catch below, which sets the
                        // interrupt flag again.
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally	{
                    // Quits the Looper prepared at the start so it does not outlive the thread.
                    Looper looper = Looper.myLooper();
                    if ( looper != null ) {
                        looper.quit();
                    }
                }

            }
        }).start();
    }

	// Callback to handle development switcher
	@Override
	public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String methodName, Boolean result, String response, JSONObject userInformation) {
		// Ignores userInformation and hands the rest to the four-argument version, which holds all
		// the handling.
		onTaskCompleted(task, methodName, result, response);
	}

	/**
	 * Developer switcher response callback
	 * @param task - The task to respond to
	 * @param methodName - The name of the task
	 * @param result - Was it successful?
	 * @param response - The response from the request
	 */
	@Override
	public void onTaskCompleted(AsyncTask<Object, Object, Boolean> task, String methodName, Boolean result, final String response) {
        // Picks the branch from methodName; unknown names are ignored, and unexpected exceptions
        // go to ACRA.
        CustomLog.callingMethod(LOG_TAG);

		try {
			if ( Utilities.compare(methodName, "GpsLogFileUpload")) {
				CustomLog.d(LOG_TAG, "GpsLogFileUpload onTaskCompleted");
				// The GPS logging flags are cleared only when the upload succeeded, but the
				// server's response is shown in the loading dialog either way.
				if (result) {
					Utilities.removeStorageString("gpsLoggingEnabled");
					Utilities.removeStorageString("gpsLogFileName");
				}
				final XWalkViewActivity newActivity = XWalkViewActivity.getInstance();

				newActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
						newActivity.getLoadingProgress().setMessage(response);
					}
				});

				// new Handler() binds to the Looper of the calling thread, so this branch must run
				// on a thread that has one; three seconds later the dialog is dismissed on the
				// main thread.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						XWalkViewActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
								newActivity.dismissLoadingProgress();
							}
						});
					}
				}, 3000);
			}
			else if ( Utilities.compare(methodName, "HAPIURLs") ) {
				try{
					// The reply is expected to be an object of named entries, each holding a
					// MainAPI and a TrackAPI URL.
					JSONObject APIList = new JSONObject(response);
					JSONArray APIListKeys = APIList.names();
					// An empty object has no names; the thrown exception is only logged by the
					// catch below and no menu appears.
					if (APIListKeys == null) {
						throw new Exception("Expected at least one URL Endpoint");
					}

					int APIListCount = APIListKeys.length();

					// With exactly one entry, no menu is shown and its URLs are applied directly.
					if (APIListCount == 1) {
						// No menu needed, there is only one option.
						JSONObject singleApi = APIList.getJSONObject(APIList.keys().next());
						updateHAPIURLLogoutDownloadPackage(
								singleApi.getString("MainAPI"),
								singleApi.getString("TrackAPI")
						);
						return;
					} else {
						// More than one option, display a menu.
						AlertDialog.Builder builder = new AlertDialog.Builder(XWalkViewActivity.getInstance());
						builder.setTitle("API Switcher");

						// Add a custom option in.
						String[] options = new String[APIListCount + 1];
						// Three entries give four options: the three names in names() order, then
						// "Custom URL" at index 3.
						for (int i = 0; i < APIListKeys.length(); i++) {
							options[i] = APIListKeys.getString(i);
						}
						options[APIListCount] = "Custom URL";

						builder.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								CustomLog.d(LOG_TAG, "developerSwitcherDialog onClick received for item: " + item);
								// Indexes below the count map back to the entry at the same
								// position in names(); the last index opens the custom URL dialog.
								if (item >= 0 && item < APIListCount) {
									// A standard option was selected, update based off the right details.
									try {
										String APIName = APIListKeys.getString(item);
										JSONObject APIData = APIList.getJSONObject(APIName);

										String HAPIRootURL = APIData.getString("MainAPI");
										String trackingURL = APIData.getString("TrackAPI");

										updateHAPIURLLogoutDownloadPackage(HAPIRootURL, trackingURL);
									} catch (Exception e) {
										CustomLog.d(LOG_TAG, "Failed to fetch API details for index " + item + ": " + e.getMessage());
									}
								} else if (item == APIListCount) {
									// User selected a custom HAPI URL
									customHapiUrlEntry();
								}
							}
						});

						// The dialog shows one row per entry plus "Custom URL"; the click listener
						// above handles the choice.
						AlertDialog developerSwitcherDialog = builder.show();
					}
				} catch(Exception e) {
					CustomLog.d(LOG_TAG, "Failed to handle HAPIURLs: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
	}

	/**
	 * Method to carry out the key logout tasks
	 */
	private void logoutStage2() {
        // Ends the user's session on the native side: alarms are cancelled and local storage
        // cleared before the page is told, or before the web package is downloaded again.
        CustomLog.callingMethod(LOG_TAG);

		try {
			CustomLog.d(
				LOG_TAG,
				"logoutStage2: cancelling alarms, clearing local storage and calling logoutSuccess"
			);

			// Stop all alarms from being triggered
			BraveRaApplication newBraveRaApplication = BraveRaApplication.getInstance();
			newBraveRaApplication.cancelAlarms();

			// Clear any webview and related activity local storage from DB
			XWalkViewActivity.getInstance().clearLocalStorageLogout();

			// The flag is removed before downloading, so it triggers only one download; otherwise
			// the page is told logout succeeded.
			if (Utilities.compare(Utilities.getStorageString("downloadWebPackageAfterLogout"), "true")) {
				Utilities.removeStorageString("downloadWebPackageAfterLogout");
				Utilities.removeStorageString("webPackageVersion");

				XWalkViewActivity.getInstance().downloadWebPackage(true);
			} else {
				callJSInWebview("PFCallbacks.logoutSuccess()");
			}
		} catch (Exception e) {
			ACRA.getErrorReporter().handleException(e, true);
		}
	}


	/******************************************************************************************************************/
	/**                                             Javascript Execution                                             **/
	/******************************************************************************************************************/

	// Local helper methods for simple execution of js
	public void callJSInWebview(String jsToLoad) {
		// Checks by default that the page is initialised before running the snippet.
		callJSInWebview(jsToLoad, true);
	}
	
	/**
	 * Logs a shortened, possibly redacted, copy of the snippet, then posts evaluateJavascript to
	 * the main thread. With no activity the snippet is dropped without an error.
	 */
	public void callJSInWebview(final String jsToLoad, final boolean checkPageInitialized) {
        String logString = "";

        try {
            CustomLog.callingMethod(LOG_TAG);

            // Truncate the javascript string for logging if its length is over 305 characters
            if (jsToLoad.length() > 305) {
                // A 1000-character snippet is logged as its first 200 characters, "[...]", and its
                // last 100, so 305 characters; exactly 305 or fewer are logged whole.
                logString = jsToLoad.substring(0, 200) +
                        "[...]" +
                        jsToLoad.substring(jsToLoad.length() - 100, jsToLoad.length());
            } else {
                logString = jsToLoad;
            }

            // Both capitalisations are checked, and only in the shortened copy, so a password in
            // the middle of a long snippet is cut out anyway.
            if (logString.contains("Password") || logString.contains("password")) {
                CustomLog.d(
                        LOG_TAG,
                        "Executing JavaScript in WebView (redacted from logs because it contains the word 'password')"
                );
            } else {
                // Output the logString with the callingMethod
                CustomLog.d(
                        LOG_TAG,
                        "Executing JavaScript in WebView: " + logString + " from " + CustomLog.getCallingMethodsString()
                );
            }

            final XWalkViewActivity newActivity = XWalkViewActivity.getInstance();
            if (newActivity == null) {
                return;
            }

            // Call evaluateJavascript on the UI thread
            newActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (XWalkViewActivity.getInstance() != null) {
                        // The null result callback means the snippet's return value is discarded.
                        XWalkViewActivity.getInstance().evaluateJavascript(jsToLoad, null, checkPageInitialized);
                    }
                }
            });

        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

	/**
	 * Method to allow the webview to trigger when an event has been completed in the device
	 */
    @JavascriptInterface
    @JavascriptInterfaceMethodPromiseable
    @JavascriptInterfaceMethodDescription(
        args = {
            "{String} deviceTaskJSONObjectString A JSONString which includes the following details:\n" +
            "- task\n" +
            "- device_task_id\n" +
            "- driver_id",
            "{String} driverIdChecked If \"true\", the driverId won't be checked, which bypasses it being necessary for the user to have the app open."
        },
        body = "Executes a device task",
        ret = "Returns a promise that resolves with a result code. This means either: \n" +
            "- DEVICE_TASK.ALREADY_EXECUTED\n" +
            "- DEVICE_TASK.REQUIRES_DRIVER_VERIFICATION\n" +
            "- DEVICE_TASK.EXECUTED\n" +
            "- DEVICE_TASK.PARSE_EXCEPTION"
    )
    // Execute a device task, handle cases where a task can be executed from the activity but stored for the web app.
    public void executeDeviceTask(final String callbackUUID, String deviceTaskJSONObjectString, String driverIdChecked) {
        // Checks and records the task id before running the task, so the same device task sent
        // twice is run only once.
        JavascriptInterfacePromise promise = new JavascriptInterfacePromise(callbackUUID);

        try {
            // Create a JSON object from the deviceTaskJSONObject
            JSONObject deviceTaskJSONObject = new JSONObject(deviceTaskJSONObjectString);

            // Get details from the deviceTaskJSONObject
            String deviceTaskId = deviceTaskJSONObject.getString("deviceTaskId");
            // driverId is optional; when it is missing the empty string means no driver
            // verification is needed.
            String driverId = "";
            try {
                driverId = deviceTaskJSONObject.getString("driverId");
            }
            catch( JSONException e ) {
                // Nothing required happen here.
            }

            // "task" is required; a missing one throws JSONException and resolves PARSE_EXCEPTION,
            // not a rejection.
            String task = deviceTaskJSONObject.getString("task");

            // Check if the device task has already been executed before
            if (Utilities.stringIsNotEmpty(Utilities.getLocalStorageItem(deviceTaskId, "deviceTask"))) {
                // Any non-empty stored value under type "deviceTask" for this id counts as already
                // executed.
                CustomLog.i(LOG_TAG, "DeviceTask " + deviceTaskId + " has already been executed.");
                promise.resolve(DEVICE_TASK_ALREADY_EXECUTED);
                return;
            }

            // Check whether the deviceTask requires driver verification
            else if (driverIdChecked.equals("false") && Utilities.stringIsNotEmpty(driverId)) {
                // Only the exact string "false" asks for verification. The page receives the task
                // as an object literal and is expected to call back with driverIdChecked set to
                // something else.
                CustomLog.i(LOG_TAG, "DeviceTask " + deviceTaskId + " requires driver verification.");
                callJSInWebview("PFUtil.executeDeviceTaskAuthorisedThroughDriver(" + deviceTaskJSONObject.toString() + ")");
                promise.resolve(DEVICE_TASK_REQUIRES_DRIVER_VERIFICATION);
                return;
            }

            // Device task has been confirmed to be safe to execute, tag it as executed
            else {
                CustomLog.i(LOG_TAG, "DeviceTask " + deviceTaskId + " marked as executed.");
                // The id is marked with the current time before the task runs, so a task that
                // fails later is still reported as already executed if it comes again.
                Utilities.setLocalStorageItem(deviceTaskId, "deviceTask", Utilities.currentUnixTimestamp().toString());
            }

            // Switch statement for all available controls
            switch (task) {
                // Wipes data without the page's own logout flow; the other logout cases go through
                // the page.
                case "logoutForce": {
                    // Do the stage 2 actions only. Data will be wiped
                    logoutStage2();
                    break;
                }
                case "logoutAttempt": {
                    // Attempt to logout using the PFUtil.logout JavaScript function
                    Utilities.removeStorageString("showErrorOnFailedLogout");
                    callJSInWebview("PFUtil.logout();");
                    break;
                }
                case "logoutAttemptSilently": {
                    Utilities.removeStorageString("showErrorOnFailedLogout");
                    callJSInWebview("PFUtil.logoutSilentlyIfPossible();");
                    break;
                }
                case "uninstallBraveRaAttempt": {
                    uninstallBraveRaAttempt();
                    break;
                }
                case "openBraveRaInStore": {
                    openBraveRaInStore();
                    break;
                }
                case "openBraveRaInStoreThroughPopup": {
                    callJSInWebview("PFUtil.openBraveRaInStoreThroughPopup();");
                    break;
                }
                case "updateWebPackage": {
                    // Clean the old web package and get the latest version
                    updateWebPackage();
                    break;
                }
                case "updateWebPackageCustomisation": {
                    callJSInWebview("PFCustom.updateWebPackageCustomisation();");
                    break;
                }
                case "updateAccountFeatureValues": {
                    // Update account feature values
                    callJSInWebview("PFUtil.updateAccountFeatureValues();");
                    break;
                }
                case "uploadLogFiles": {
                    // Both upload cases run in the background; only this one includes the
                    // database.
                    uploadLogFilesWithMessage("uploadLogFiles: deviceTaskId: " + deviceTaskId, "true", "true");
                    break;
                }
                case "uploadLogFilesWithoutDatabase": {
                    uploadLogFilesWithMessage("uploadLogFilesWithoutDatabase: deviceTaskId: " + deviceTaskId, "false", "true");
                    break;
                }
                case "listJobs": {
                    listJobs();
                    break;
                }
                case "runCustomTask1": {
                    // Tasks 1 to 4 map to the page's custom functions customDeviceTask1 to
                    // customDeviceTask4.
                    runCustomTask(1);
                    break;
                }
                case "runCustomTask2": {
                    runCustomTask(2);
                    break;
                }
                case "runCustomTask3": {
                    runCustomTask(3);
                    break;
                }
                case "runCustomTask4": {
                    runCustomTask(4);
                    break;
                }
            }
            // Task names that match no case still reach this point, so they are recorded and
            // resolve as EXECUTED.
            CustomLog.i(LOG_TAG, "DeviceTask " + deviceTaskId + " successfully executed.");
            promise.resolve(DEVICE_TASK_EXECUTED);
            return;

        } catch (JSONException e) {
            CustomLog.i(LOG_TAG, "DeviceTask had missing attributes or was not a valid JSON Object");
            // A parse failure is resolved with a code, not rejected, so the page handles all
            // outcomes in one branch.
            promise.resolve(DEVICE_TASK_PARSE_EXCEPTION);
            return;
        }
    }

    // This function will launch the prompt to allow application to be uninstalled
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Will launch the ability to delete the DeliveryApp app. Users can prevent the uninstall from happening."
    )
    public void uninstallBraveRaAttempt() {
        // Opens the system uninstall screen for a fixed package name; the user can still cancel.
        try{
            final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
            Intent deleteIntent;
            Uri packageUri;

            // Launch the uninstall intent for this package
            deleteIntent = new Intent(Intent.ACTION_DELETE);
            // NEW_TASK lets the uninstall screen open as its own task.
            deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            packageUri = Uri.parse("package:com.bravera.bravera");
            deleteIntent.setData(packageUri);
            newAppInstance.startActivity(deleteIntent);

        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    // Get the latest web package in the background
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Will force a download of the latest web package. Loading screen will be displayed."
    )
    public void updateWebPackage() {
        // Deletion errors, such as a missing folder, are ignored so the folder can always be
        // recreated empty.
        try {
            FileUtils.deleteDirectory(new File(Utilities.getStorageString("webPackageRootPath")));
        } catch (Exception e) { }
        // Recreated straight away, so the download has a folder to write into.
        Utilities.directoryPathCreate(Utilities.getStorageString("webPackageRootPath"));

        // Request the latest web package version
        Utilities.setStorageString("webPackageVersion", "latest");

        final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
        Context appContext = BraveRaApplication.getInstance().getApplicationContext();
        // With an activity, the page is replaced by the splash screen and downloaded again on the
        // main thread; without one, the app is launched instead.
        if ( newAppInstance != null ) {
            newAppInstance.runOnUiThread( new Runnable() {
                public void run() {
                    // Show the splash screen, instead of the loading screen. Remove the current webview.
                    newAppInstance.showSplashScreen(true);
                    newAppInstance.destroyWebView();
                    newAppInstance.downloadWebPackage(true);
                }
            });
        }
        else {
            // No activity is running, so launch the app
            Intent i = new Intent(appContext, XWalkViewActivity.class);
            // Starting an activity from the application context needs NEW_TASK; SINGLE_TOP reuses
            // an activity already on top instead of stacking a second one.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appContext.startActivity(i);
        }
    }

    // This function will open the app's page on the google play store
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "On Android: View the DeliveryApp app in the native Google Play Store, or on the " +
            "Google Play Store Website"
    )
    public void openBraveRaInStore() {
        // Does nothing when no activity exists.
        try{
            final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
            if(newAppInstance == null) { return; }

            final String appPackageName = newAppInstance.getPackageName();
            try {
                // Tries the store app through the market scheme first and falls back to the store
                // web page when no app handles that scheme.
                newAppInstance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException anfe) {
                newAppInstance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch(Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    // This function will launch the screen for the given intent action
    @JavascriptInterface
    public void openSettingsApp(String action){
        // Opens whatever screen the action names, such as a system settings action; an unknown
        // action or a missing activity throws back to the caller.
        final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
        newAppInstance.startActivity(new Intent(action));
    }

    // This function will launch the privacy policy page
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "Opens DeliveryApp's Privacy Policy in a browser"
    )
    public void openBraveRaPrivacyPolicy() {
        // Opens the policy page in whichever app handles web links; NEW_TASK starts it as its own
        // task.
        final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
        newAppInstance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.deliveryapp.example/privacy-policy")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // This function will launch the app details settings for this app
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        ret = "Opens the settings for DeliveryApp"
    )
    public void openBraveRaSettings() {
        // Opens the system details screen for this app's package, where the user can change
        // permissions; requestLocationServiceAuthorization uses it for background location.
        CustomLog.callingMethod(LOG_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The activity is used without a null check, so with no activity the worker thread
                // throws and nothing opens.
                final XWalkViewActivity newAppInstance = XWalkViewActivity.getInstance();
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.parse("package:" + newAppInstance.getPackageName());
                intent.setData(uri);
                newAppInstance.startActivity(intent);
            }
        }).start();
    }

    // Enable NFC
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "On Android: Starts foreground NFC detection for the DeliveryApp app"
    )
    public void enableNfc() {
        // The flag is stored before dispatch is enabled, so it reads "false" even if enabling then
        // throws.
        try {
            // NFC is not disabled, its now enabled
            Utilities.setStorageString("nfcDisabled", "false");

            // Calls code to enable foreground dispatching
            XWalkViewActivity.getInstance().enableForegroundDispatchNfc();
        } catch(Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    // Disable NFC
    @JavascriptInterface
    @JavascriptInterfaceMethodVoid
    @JavascriptInterfaceMethodDescription(
        body = "On Android: Disables NFC detection for the DeliveryApp app"
    )
    public void disableNfc() {
        // Dispatch is disabled before the flag is stored, so a failure leaves the flag unchanged.
        try {
            // Disable Foreground Dispatch for NFC
            XWalkViewActivity.getInstance().disableForegroundDispatchNfc();

            // NFC is disabled
            Utilities.setStorageString("nfcDisabled", "true");
        } catch(Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
    }

    /******************************************************************************************************************/
    /**                                                Helper methods                                                **/
    /******************************************************************************************************************/

    // Run Client developer custom function
    private void runCustomTask(int customFunctionIndex) {
        // Index 2 produces PFCustom.callMethod('customDeviceTask2'); the index comes only from
        // executeDeviceTask.
        String callJS = "PFCustom.callMethod('customDeviceTask" + customFunctionIndex + "');";
        callJSInWebview(callJS);
    }


	/******************************************************************************************************************/
	/**                                               Discovery Handler                                              **/
	/******************************************************************************************************************/
	@Override
	public void foundPrinter(DiscoveredPrinter printer) {
		// Called once per printer found during discovery; entries go into discoveredPrinters,
		// which is never cleared here, so printers from earlier scans stay listed.
		CustomLog.i(LOG_TAG, "Discovered printer with data: " + printer.getDiscoveryDataMap().toString());

		// Printers are keyed by their friendly name; a printer without one is only logged and left
		// out of the list.
		String printerName = printer.getDiscoveryDataMap().get("FRIENDLY_NAME");
		if (printerName != null) {
			CustomLog.i(LOG_TAG, "Discovered printer with name: " + printerName + " and address: " + printer.toString());
			try {
				// The printer's string form is stored as its address; a second printer with the
				// same name replaces the first one's entry.
				discoveredPrinters.put(printerName, printer.toString());
			} catch( JSONException e) {
				CustomLog.exception(LOG_TAG, e);
			}
		}
		else{
			CustomLog.i(LOG_TAG, "Discovered printer with null friendlyName and mac address: " + printer.toString() +" , not adding to list");
		}
	}


	@Override
	public void discoveryFinished() {
		// Called when discovery ends, after all foundPrinter calls for that scan.
		CustomLog.i(LOG_TAG, "Finished discovering printers");

		// The list is stored for later reads and also passed to the page unquoted, so the page
		// receives an object, not a string.
		Utilities.setStorageString("discoveredPrinters", discoveredPrinters.toString());
		callJSInWebview("PFCallbacks.discoverPrintersSuccess(" + discoveredPrinters.toString() + ")");
	}

	@Override
	public void discoveryError(String message) {
		CustomLog.i(LOG_TAG, "Error while discovering printers: " + message);

		// The page gets the same failure callback as when discovery fails to start.
		callJSInWebview("PFCallbacks.discoverPrintersFailed()");
	}


	/******************************************************************************************************************/
	/**                                               Private Helpers                                                **/
	/******************************************************************************************************************/

	private String getDocumentFilepath(String documentJSONString) {
		// Returns the folder for a document's file, always inside the temporary files path, or
		// null when the JSON does not parse.
		try {
			JSONObject documentJSON = new JSONObject(documentJSONString);
			String folderPath = documentJSON.optString("folderPath");
			String rootPath = Utilities.getStorageString("temporaryFilesPath");
			// Without a folderPath the stored root is returned as it is; callers add the file name
			// by plain concatenation.
			if (folderPath.equals("")) {
				return rootPath;
			}
			// An explicit trailing separator is added because callers append the file name
			// directly to this string.
			String combinedPath = new File(rootPath, folderPath).getPath() + File.separator;
			// A folderPath such as "../other" resolves outside the root and is replaced by the
			// root itself, so files are never placed elsewhere.
			return isWithinFolder(rootPath, combinedPath) ? combinedPath : rootPath;
		}
		catch(JSONException e) {
			return null;
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before checking
	 * containment.
	 */
	private boolean isWithinFolder(String basePath, String path) {
		try {
			String base = new File(basePath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator on the prefix stops a sibling such as "/data/tmpx" from counting as
			// inside "/data/tmp".
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside, so the caller falls back to
			// the root folder.
			return false;
		}
	}

	/**
	 * Builds the cached file name from "name" and "extension", or returns null when the document
	 * cannot be cached or the JSON does not parse.
	 */
	private String getDocumentFilename(String documentJSONString) {
		try {
			JSONObject documentJSON = new JSONObject(documentJSONString);
			String name = documentJSON.optString("name");
			String extension = documentJSON.optString("extension");
			int lastEditedAt = documentJSON.optInt("last_edited_at");

			// Both a name and a non-zero last_edited_at are required. Without the timestamp
			// freshness cannot be checked, so the document reports CANNOT_BE_CACHED.
			if (name.equals("") || lastEditedAt == 0) {
				return null;
			}
			else {
				// Replace any white space with underscore
				name = name.replaceAll("\\s", "_");

				// Collapse any consecutive dots into one
				name = name.replaceAll("\\.[.]+", ".");

				// Remove any characters which aren't alphanumeric, underscore, dot or dash
				name = name.replaceAll("[^\\w_.\\-]", "");

				// The cleaned name for "Route  Sheet..v2" is "Route__Sheet.v2". The extension is
				// appended as given, so it must carry its own dot: ".pdf" gives
				// "Route__Sheet.v2.pdf", and an empty extension adds ".pdf". Characters outside
				// ASCII letters, digits, "_", "." and "-" are removed.
				return (extension.equals("")) ? name + ".pdf" : name + extension;
			}
		}
		catch(JSONException e) {
			return null;
		}
	}

	/**
	 * Works out the state from the computed path, the file on disk and the document's
	 * last_edited_at in seconds.
	 */
	private int getDocumentState(String documentJSONString) {
		try {
			// Get the last_edited_at
			JSONObject documentJSON = new JSONObject(documentJSONString);
			int lastEditedAt = documentJSON.optInt("last_edited_at");
			String filepath = getDocumentFilepath(documentJSONString);
			String filename = getDocumentFilename(documentJSONString);

			// No file name means the document cannot be cached, whether or not a file exists.
			if ( filename == null ) {
				return DOCUMENT_STATE_CANNOT_BE_CACHED;
			}
			else {
				File fileToDisplay = new File(filepath + filename);
				if( fileToDisplay.exists() ) {
					// last_edited_at is in seconds and lastModified in milliseconds. The 1000L
					// keeps the product in long: 3000000 seconds gives 3000000000 ms, past the int
					// maximum. A file modified before that instant is OUTDATED; otherwise it is
					// DOWNLOADED.
					if ( fileToDisplay.lastModified() < lastEditedAt * 1000L ) {
						return DOCUMENT_STATE_OUTDATED;
					}
					else {
						return DOCUMENT_STATE_DOWNLOADED;
					}
				}
				else {
					return DOCUMENT_STATE_NOT_DOWNLOADED;
				}
			}
		}
		catch(JSONException e) {
			return DOCUMENT_STATE_JSON_OBJECT_EXCEPTION;
		}
	}
}
