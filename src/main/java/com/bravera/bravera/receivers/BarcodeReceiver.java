package com.bravera.bravera.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.interfaces.JavaScriptInterface;

import org.json.JSONObject;

/**
 * Sends barcode intents to the javascript wrapper
 */
public class BarcodeReceiver extends BroadcastReceiver {

	/**
	 * Various barcode intent types that are supported by this receiver
	 */
	private static final BarcodeIntentType[] registerableIntentTypes = {
			BarcodeIntentType.DATALOGIC,
			BarcodeIntentType.DATAWEDGE,
			BarcodeIntentType.GENERIC_BRAVERA,
			BarcodeIntentType.GENERIC_BRAVERA,
			BarcodeIntentType.HONEYWELL,
			BarcodeIntentType.HONEYWELL_RESPONSE,
			BarcodeIntentType.HONEYWELL_EXECUTE,
			BarcodeIntentType.M3SCANNER,
			BarcodeIntentType.SEUIC,
			BarcodeIntentType.TROVAN,
			BarcodeIntentType.WINMATE,
			BarcodeIntentType.ZXING
	};

	/**
	 * Log tag
	 */
	public static final String LOG_TAG = "BarcodeReceiver";

	/**
	 * Default extra key for honeywell byte array extra
	 */
	private static final String HONEYWELL_EXTRA_KEY_BYTES = "barocode";

	/**
	 * Default extra key for honeywell length extra
	 */
	private static final String HONEYWELL_EXTRA_KEY_LENGTH = "length";

	/**
	 * JS handleBarcode callback
	 */
	private static final String JS_CALLBACK_SUCCESS = "PFCallbacks.handleBarcode(%s)";

	/**
	 * JS barcodeCancelled callback
	 */
	private static final String JS_CALLBACK_ERROR = "PFCallbacks.barcodeCancelled()";

	/**
	 * Application context the receiver is registered on, so that it is registered there once
	 */
	private static Context registeredContext;

	/**
	 * Register the barcode receiver to receive implicit barcode intents
	 *
	 * @param context App context
	 */
	public static void register(Context context) {

		//register once per application context, a second receiver would deliver each barcode twice
		if (context.getApplicationContext() == registeredContext) return;
		registeredContext = context.getApplicationContext();

		//init intent filters
		IntentFilter filters = new IntentFilter();

		//loop through intent types
		for (BarcodeIntentType type : registerableIntentTypes) {

			//add filter
			filters.addAction(type.getAction());
		}
		filters.addCategory("com.datalogic.decodewedge.decode_category");

		CustomLog.v(LOG_TAG, "Registering BarcodeReceiver for implicit broadcasts");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			context.registerReceiver(
					new BarcodeReceiver(),
					filters,
					Context.RECEIVER_EXPORTED
			);

		} else {
			context.registerReceiver(
					new BarcodeReceiver(),
					filters
			);
		}

	}

	/**
	 * Handles processing the received barcode intent
	 *
	 * @param context Activity context
	 * @param intent  Received intent to handle
	 */
	public static void handleBarcodeIntent(Context context, Intent intent) {

		//check for null intent
		if (intent == null) {

			//barcode scan was cancelled
			CustomLog.w(LOG_TAG, "Received null intent, user probably pressed back or cancel");
			barcodeCancelled();

			//exit
			return;
		}

		//init vars
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		String barcoderesult = "";

		if (action == null || extras == null) {
			CustomLog.w(LOG_TAG, "Received intent with null information");
			barcodeCancelled();
			return;
		}

		//log the received action, actions of no known type are still passed on with an empty barcode
		CustomLog.d(LOG_TAG, "Received barcode with intent with action: " + action);

		//get intent type
		BarcodeIntentType type = BarcodeIntentType.getEnumFromAction(action);

		if (type != null) {

			//check type
			switch (type) {
				case DATALOGIC:
				case DATAWEDGE:
				case GENERIC_BRAVERA:
				case M3SCANNER:
				case SEUIC:
				case TROVAN:
				case WINMATE:
				case ZXING:

					CustomLog.d(LOG_TAG, "Received barcode intent from " + type.getName());
					Object barcodeExtra = extras.get(type.getExtraKey());
					barcoderesult = barcodeExtra != null ? barcodeExtra.toString() : "";
					break;

				case HONEYWELL:

					CustomLog.d(LOG_TAG, "Received barcode from Honeywell");

					byte barcode[] = intent.getByteArrayExtra(HONEYWELL_EXTRA_KEY_BYTES);
					int len = intent.getIntExtra(HONEYWELL_EXTRA_KEY_LENGTH, 0);
					if (barcode != null) {
						len = Math.max(0, Math.min(len, barcode.length));
						barcoderesult = new String(barcode, 0, len);
					}
					break;

				case HONEYWELL_RESPONSE:
				case HONEYWELL_EXECUTE:

					//these carry no barcode
					CustomLog.d(LOG_TAG, "Received " + type.getName() + " intent without a barcode, ignoring it");
					return;
			}
		}

		//log
		CustomLog.d(LOG_TAG, "Received barcode: '" + barcoderesult + "'");

		//log all extras for debugging
		logIntentExtrasForDebug(extras);

		//handle the barcode data
		handleBarcode(context, barcoderesult);
	}

	/**
	 * Logs all extras of an intent
	 *
	 * @param extras Bundle of intent extras
	 */
	private static void logIntentExtrasForDebug(Bundle extras) {

		//log
		CustomLog.d(LOG_TAG, "Received barcode intent with extras:");

		//loop through extra keys
		for (String currentKey : extras.keySet()) {
			Object currentValue = extras.get(currentKey);

			//figure out what to log
			if (currentValue == null) {
				CustomLog.d(LOG_TAG, String.format("%s null (null)", currentKey));

			} else {
				CustomLog.d(LOG_TAG, String.format("%s %s (%s)", currentKey, currentValue.toString(), currentValue.getClass().getName()));
			}
		}
	}

	/**
	 * Calls the barcodeCancelled() JS function
	 */
	private static void barcodeCancelled() {

		//init vars
		XWalkViewActivity activity = XWalkViewActivity.getInstance();
		JavaScriptInterface javascriptInterface;

		if (activity == null) return;

		javascriptInterface = activity.getJavaScriptInterface();
		javascriptInterface.callJSInWebview(JS_CALLBACK_ERROR);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		handleBarcodeIntent(context, intent);
	}

	/**
	 * Handles a received barcode.
	 * This will bring the application to the front and set the barcode.
	 *
	 * @param context     Application context
	 * @param barcodedata Data from the barcode.
	 */
	public static void handleBarcode(Context context, String barcodedata) {

		//save the latest barcode string
		Utilities.setStorageString("barcodeString", barcodedata);

		//init vars
		String javascriptToExecute = String.format(JS_CALLBACK_SUCCESS, JSONObject.quote(barcodedata));
		BraveRaApplication application = BraveRaApplication.getInstance();

		if (application == null) {
			CustomLog.w(LOG_TAG, "Could not handle barcode because Application is null");
			return;
		}

		//check if activity is visible
		if (application.applicationStateParameterHasValue("XWalkViewActivity", "running")) {

			//activity is visible, simply call js right away
			CustomLog.d(LOG_TAG, "Activity is visible, simply calling JS directly");

			//get activity
			XWalkViewActivity activity = XWalkViewActivity.getInstance();

			if (activity == null) {
				CustomLog.w(LOG_TAG, "Could not handle barcode because activity is null");
				return;
			}

			//call javascript
			activity.getJavaScriptInterface().callJSInWebview(javascriptToExecute);

		} else {

			//log
			CustomLog.d(LOG_TAG, "Activity is not visible, launching XWalkViewActivity");

			//check if activity is already destroyed
			if (application.applicationStateParameterHasValue("XWalkViewActivity", "destroyed")) {

				//activity is already destroyed, set javascript to execute on page load
				CustomLog.v(LOG_TAG, "Activity is destroyed, setting JS for index page load");
				Utilities.setStorageString("JStoExecuteOnIndexPageLoad", javascriptToExecute);

			} else {

				//activity is not destroyed, set javascript to execute on resume
				CustomLog.v(LOG_TAG, "Activity is not destroyed, setting JS for resume");
				Utilities.setStorageString("JStoExecuteOnResume", javascriptToExecute);
			}

			//launch activity
			Intent activityIntent = new Intent(context, XWalkViewActivity.class);
			activityIntent.setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(activityIntent);
		}
	}
}
