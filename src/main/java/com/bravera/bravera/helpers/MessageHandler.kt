/*
 * Turns one push message's flat key/value payload into a nested JSON message, routes it by
 * recipient type, and then either runs the action it carries or stores it with the driver's saved
 * messages and shows a notification. handle() loads the stored "driver" JSON, takes its "messages"
 * object into driverMessages, builds a MessageInner and passes it to handleMessage. handleMessage
 * dispatches to handleDeviceMessage or handleTextMessage, which call performDeviceTask or
 * performAction, or add the message to driverMessages and set driverChanged. Afterwards handle()
 * saves through saveNewMessages only if driverChanged is set. driverMessages, driverChanged and
 * notificationTitle are set in handle() and read by the handlers, so handle() must run before any
 * of them.
 */
package com.bravera.bravera.helpers

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.bravera.bravera.BraveRaApplication
import com.bravera.bravera.activities.XWalkViewActivity
import com.bravera.bravera.helpers.logging.AcraCustomData
import java.io.File
import org.acra.ACRA
import org.apache.commons.io.FileUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Processes all cloud messages received from Google Cloud Messaging
 */
class MessageHandler( // Context from cloud messaging.
    private val context: Context, // Received messages.
    private val messageContainer: MessageContainer
) {
    /**
     * Raw payload of one push message. Values may be null; handle() turns a null or missing value
     * into "", except "sent" and "viewed", which default to "0".
     */
    data class MessageContainer(
        val data: MutableMap<String, String?>
    )

    /**
     * Routing fields plus the full built JSON. outerId is the key under which json is stored in
     * driver messages, while innerId is the chat message id sent when marking a message viewed.
     */
    data class MessageInner(
        val outerId: String,
        val innerId: String,
        val recipientType: String?,
        val recipientUsername: String?,
        val contentAction: String?,
        val contentBody: String?,
        val json: JSONObject
    )

    /**
     * Set only by handleTextMessage when a plain message is stored; handle() writes storage and
     * notifies the webview only when it is true.
     */
    private var driverChanged = false
    /**
     * Read once in init and compared case-insensitively with the payload's "toUsername" for driver
     * messages.
     */
    private val currentUsername: String
    /**
     * Replaced in handle() by the stored driver's "messages" object, or an empty object, then
     * added to by handleTextMessage and written back by saveNewMessages.
     */
    private var driverMessages: JSONObject
    private val logTag = "MessageHandler"
    /**
     * Stays "" unless the payload has "notificationTitle"; used as the title of the new-message
     * notification.
     */
    private var notificationTitle = ""

    init {
        currentUsername = Utilities.getStorageString("currentUsername")
        driverMessages = JSONObject()
    }

    fun handle() {
        if (!XWalkViewActivity.checkMandatoryPermissionsGranted(context)) { // Can't process BraveRa messages until permissions are granted.
            CustomLog.w(logTag, "Failed to get mandatory permissions, doing nothing")
            return
        }
        CustomLog.v(
            logTag,
            messageContainer.data.toString()
        )
        // Any exception while building or saving, for example from a malformed "sent" value or a
        // storage write, is logged here and the message is dropped; nothing is rethrown.
        try {
            // driverObject is a getter that reads and parses storage on every access, so it is
            // captured once here and the same object is written back later. With no stored driver,
            // or invalid JSON, an empty object is used and a save would then store a driver object
            // holding only "messages".
            val driverObject = this.driverObject ?: JSONObject()
            // getDriverMessages returns null when "messages" is absent or not an object, giving an
            // empty set of messages.
            driverMessages = getDriverMessages(driverObject) ?: JSONObject()
            notificationTitle =
                (if (messageContainer.data.get("notificationTitle") != null) messageContainer.data["notificationTitle"] else notificationTitle)!!
            // Missing keys become "", so the !! on the two ids below never throws for absent ids.
            val messageIdOuter =
                if (messageContainer.data["messageIdOuter"] != null) messageContainer.data["messageIdOuter"] else ""
            val messageIdInner =
                if (messageContainer.data["messageIdInner"] != null) messageContainer.data["messageIdInner"] else ""
            val messageRecipientType =
                if (messageContainer.data["toType"] != null) messageContainer.data["toType"] else ""
            val messageRecipientUsername =
                if (messageContainer.data["toUsername"] != null) messageContainer.data["toUsername"] else ""
            val messageContentAction =
                if (messageContainer.data["contentAction"] != null) messageContainer.data["contentAction"] else ""
            val messageContentBody =
                if (messageContainer.data["contentBody"] != null) messageContainer.data["contentBody"] else ""
            // Built shape: {"id", "sent", "viewed", "from": {type, id, username, name}, "to":
            // {type, id, username, name}, "content": {body, class, action}}. For example, a
            // payload with only toType "driver" gives all strings "" and sent and viewed 0.
            val messageJSON = JSONObject()
            // "id" holds the inner id, while the message is stored in driverMessages under the
            // outer id.
            messageJSON.put("id", messageIdInner)
            // "sent" and "viewed" must be integer strings when present. A value like "abc" throws
            // NumberFormatException, and the catch below logs it and drops the whole message.
            messageJSON.put(
                "sent",
                (messageContainer.data["sent"] ?: "0").toInt()
            )
            messageJSON.put(
                "viewed",
                (messageContainer.data["viewed"] ?: "0").toInt()
            )
            // Sender fields, each "" when missing from the payload.
            val messageFromJSON = JSONObject()
            messageFromJSON.put(
                "type",
                if (messageContainer.data["fromType"] != null) messageContainer.data["fromType"] else ""
            )
            messageFromJSON.put(
                "id",
                if (messageContainer.data["fromId"] != null) messageContainer.data["fromId"] else ""
            )
            messageFromJSON.put(
                "username",
                if (messageContainer.data["fromUsername"] != null) messageContainer.data["fromUsername"] else ""
            )
            messageFromJSON.put(
                "name",
                if (messageContainer.data["fromName"] != null) messageContainer.data["fromName"] else ""
            )
            messageJSON.put("from", messageFromJSON)
            // Recipient fields, duplicating toType and toUsername, which are also passed
            // separately for routing.
            val messageToJSON = JSONObject()
            messageToJSON.put(
                "type",
                if (messageContainer.data["toType"] != null) messageContainer.data["toType"] else ""
            )
            messageToJSON.put(
                "id",
                if (messageContainer.data["toId"] != null) messageContainer.data["toId"] else ""
            )
            messageToJSON.put(
                "username",
                if (messageContainer.data["toUsername"] != null) messageContainer.data["toUsername"] else ""
            )
            messageToJSON.put(
                "name",
                if (messageContainer.data["toName"] != null) messageContainer.data["toName"] else ""
            )
            messageJSON.put("to", messageToJSON)
            // Content fields; "class" appears only here and is not used for routing.
            val messageContentJSON = JSONObject()
            messageContentJSON.put(
                "body",
                if (messageContainer.data["contentBody"] != null) messageContainer.data["contentBody"] else ""
            )
            messageContentJSON.put(
                "class",
                if (messageContainer.data["contentClass"] != null) messageContainer.data["contentClass"] else ""
            )
            messageContentJSON.put(
                "action",
                if (messageContainer.data["contentAction"] != null) messageContainer.data["contentAction"] else ""
            )
            messageJSON.put("content", messageContentJSON)
            // handleMessage catches its own exceptions, so a failure inside it does not reach the
            // catch below, and a message already added before the failure is still saved.
            handleMessage(
                MessageInner(
                    messageIdOuter!!,
                    messageIdInner!!,
                    messageRecipientType,
                    messageRecipientUsername,
                    messageContentAction,
                    messageContentBody,
                    messageJSON
                )
            )
            // Storage is written and the webview notified only when a plain message was added;
            // action messages leave the stored driver untouched.
            if (driverChanged) {
                saveNewMessages(driverObject)
            }
        } catch (e: Exception) {
            CustomLog.exception(logTag, e)
        }
    }

    /**
     * Writes the whole driver object back under "driver" before checking the activity, so the
     * message is kept even when the webview is not told. The webview's
     * PFCallbacks.newMessageReceived() is called only when an activity instance exists and its
     * state is exactly "running".
     */
    private fun saveNewMessages(driverObject: JSONObject) { // Update the driver object with the new set of driver messages.
        driverObject.put("messages", driverMessages)


        // Save driver object.
        Utilities.setStorageString("driver", driverObject.toString())
        CustomLog.d(
            logTag,
            "Driver messages object updated, checking if XWalkViewActivity is visible"
        )
        val xWalkViewActivity = XWalkViewActivity.getInstance()
        if (xWalkViewActivity == null) {
            CustomLog.d(
                logTag,
                "Not calling newMessageReceived as xWalkViewActivity is null"
            )
            return
        }


        // Check to see whether the XWalkViewActivity app state is running, and if so call newMessageReceived.
        val application = BraveRaApplication.getInstance()
        // Same check as xWalkViewIsRunningFlag: a missing application or a null state becomes ""
        // and counts as not running.
        var xWalkViewActivityAppState: String? = ""
        if (application != null) {
            xWalkViewActivityAppState =
                application.getApplicationStateParameter("XWalkViewActivity")
        }
        if (xWalkViewActivityAppState == null) {
            xWalkViewActivityAppState = ""
        }
        if (xWalkViewActivityAppState == "running") {
            CustomLog.d(
                logTag,
                "XWalkViewActivity is visible, calling PFCallbacks.newMessageReceived()"
            )
            xWalkViewActivity.javaScriptInterface
                .callJSInWebview("PFCallbacks.newMessageReceived()")
        } else {
            CustomLog.d(
                logTag,
                "Not calling newMessageReceived as xWalkViewActivity state parameter has value: " + xWalkViewActivityAppState
            )
        }
    }

    /**
     * "device" goes to handleDeviceMessage and "driver" or "account" to handleTextMessage. Any
     * other value, including "" from a missing toType, is logged and ignored.
     */
    private fun handleMessage(message: MessageInner) {
        try {
            when (message.recipientType) {
                "device" -> handleDeviceMessage(message)
                "driver", "account" -> handleTextMessage(message)
                else -> CustomLog.w(
                    logTag,
                    "Received device message with a body but no action? Doing nothing... Body: " + message.contentBody
                )
            }
        } catch (e: Exception) {
            CustomLog.exception(logTag, e)
        }
    }

    /**
     * Handle a message sent directly to the device
     */
    private fun handleDeviceMessage(message: MessageInner) {
        // A device message with no action, or an empty one, is only logged; it is neither stored
        // nor shown.
        if (message.contentAction != null && message.contentAction.length > 0) {
            CustomLog.i(
                logTag,
                "Received device message with action: " + message.contentAction + ", passing action and body to action handler"
            )
            // The action is either a device task (JSON with "type": "deviceTask") or a plain action name.
            val actionType = try {
                // An action such as {"type":"deviceTask", ...} gives "deviceTask". A plain name
                // like "listJobs" is not JSON and throws, and JSON without "type" also throws;
                // both fall back to "action".
                JSONObject(message.contentAction).getString("type")
            } catch (e: JSONException) {
                CustomLog.i(
                    logTag,
                    "messageContentAction was not a JSON object, or did not have 'type' field. Assuming that this message is an action."
                )
                "action"
            }
            if (actionType == "deviceTask") {
                // The whole action string, not the body, is passed on as the device task JSON.
                performDeviceTask(message.innerId, message.contentAction)
            } else {
                // A null body is passed on as "" so the action still runs.
                performAction(message.innerId, message.contentAction, message.contentBody ?: "")
            }
        } else {
            CustomLog.w(
                logTag,
                "Received device message with a body but no action? Doing nothing... Body: " + message.contentBody
            )
        }
    }

    /**
     * Handle a message linked to the account or specific driver
     */
    private fun handleTextMessage(message: MessageInner) { // Check if this device message is relevant to the current device, driver or account.
        // Account messages are accepted for any user. Driver messages need toUsername to match the
        // stored username, ignoring case, so "DRIVER1" matches "driver1".
        if (!(message.recipientUsername.equals(currentUsername, ignoreCase = true)
                    || message.recipientType == "account")
        ) {
            CustomLog.i(
                logTag,
                "Received " + message.recipientType + " message for recipient: " + message.recipientUsername + " but currentUsername is: " + currentUsername + ", doing nothing"
            )
            return
        }
        // A message with an action is run as a device task or an action instead of being stored,
        // and no new-message notification is shown for it.
        if (Utilities.stringIsNotEmpty(message.contentAction)) {


            // If the message has a specific action then run it as a device task or an action.
            CustomLog.i(
                logTag,
                "Received " + message.recipientType + " message for recipient: " + message.recipientUsername + " with action: " + message.contentAction + ", passing action and body to action handler"
            )
            val actionType = try {
                JSONObject(message.contentAction).getString("type")
            } catch (e: JSONException) {
                CustomLog.i(
                    logTag,
                    "messageContentAction was not a JSON object, or did not have 'type' field. Assuming that this message is an action."
                )
                "action"
            }


            // Execute the specified device task or action.
            if (actionType == "deviceTask") {
                // handle() always builds messages with "" for missing values, so these elvis
                // returns do not fire for messages coming from handle().
                performDeviceTask(
                    message.innerId,
                    message.contentAction ?: return
                )
            } else {
                performAction(
                    message.innerId,
                    message.contentAction ?: return,
                    message.contentBody ?: return
                )
            }
        } else { // Message has no action so add it to the set of driver messages.


            // Add new message to driver messages json object.
            driverMessages.put(message.outerId, message.json)
            driverChanged = true
            // Shows the stored message body under notificationTitle, which is "" when the payload
            // has no title.
            Utilities.sendNotification(
                notificationTitle,
                message.contentBody,
                "GcmNewMessageNotification"
            )


            // Log the result.
            CustomLog.i(
                logTag,
                "Received " + message.recipientType + " message for recipient: " + message.recipientUsername + " and currentUsername is: " + currentUsername + ", showing notification and adding message to driver messages object"
            )
        }
    }

    /**
     * Returns null when the "messages" key is missing or does not hold an object.
     */
    private fun getDriverMessages(driverObject: JSONObject): JSONObject? {
        var driverMessages: JSONObject? = null
        try {
            driverMessages = driverObject.getJSONObject("messages")
        } catch (ex: JSONException) { // Ignore, driverMessages will be null.
        }
        return driverMessages
    }

    /**
     * Parses the stored "driver" string on every access; an empty string or invalid JSON gives
     * null.
     */
    private val driverObject: JSONObject?
        get() {
            val driverJSON = Utilities.getStorageString("driver")
            if (driverJSON.length == 0) {
                return null
            }
            var driverObject: JSONObject? = null
            try {
                driverObject = JSONObject(driverJSON)
            } catch (ex: JSONException) { // Ignore, driver will be null.
            }
            return driverObject
        }

    /**
     * Sends {"messagingData": {"action": "viewedMessages", "viewedMessages": {"id": chatMessageId,
     * "viewed": timestamp as a string}}} through postXMLData to "android_messaging.php". Although
     * the names say XML, the payload is a JSON string. Failures are logged and not rethrown, so
     * the following task or action still runs.
     */
    private fun markChatMessageAsViewed(xWalkViewActivity: XWalkViewActivity, chatMessageId: String?) {
        try {


            // Inform App that it should mark the associated chat message as viewed.
            val viewedTimestamp = Utilities.currentUnixTimestamp().toString()
            val viewedMessagesJSON = JSONObject()
                .put("id", chatMessageId)
                .put("viewed", viewedTimestamp)
            val androidMessagingJSON = JSONObject()
                .put("action", "viewedMessages")
                .put("viewedMessages", viewedMessagesJSON)
            val xmlWrapperJSON = JSONObject()
                .put("messagingData", androidMessagingJSON)
            val androidMessagingXML = xmlWrapperJSON.toString()
            CustomLog.d(logTag, "Posting Android Messaging XML JSON")
            xWalkViewActivity.javaScriptInterface
                ?.postXMLData(androidMessagingXML, "android_messaging.php", "none", "xml")
        } catch (e: Exception) {
            CustomLog.w(
                logTag,
                "Failed to store XML data in database to update viewed timestamp for action message, caught exception: " + e.message
            )
            e.printStackTrace()
        }
    }

    /**
     * Three cases: no activity instance means the task is stored and the activity launched; an
     * instance that is not running is launched and also given the task directly; a running
     * instance gets the task directly.
     */
    private fun performDeviceTask(chatMessageId: String?, deviceTaskJSONString: String) {
        val xWalkViewActivity = XWalkViewActivity.getInstance()
        if (xWalkViewActivity != null) { // Inform App that it should mark the associated chat message as viewed.
            markChatMessageAsViewed(xWalkViewActivity, chatMessageId)
        }
        // startActivity returns before the activity is created, so with no instance the task is
        // stored before the launch and the activity executes it once its index page has loaded.
        if (xWalkViewActivity == null) {
            Utilities.setStorageString("deviceTaskToExecuteOnIndexPageLoad", deviceTaskJSONString)
        }
        // When an instance exists but is not "running", it is brought forward and the task is
        // executed on it right away without waiting for it to become visible.
        if (xWalkViewActivity == null || !xWalkViewIsRunningFlag) { // Launch XWalkViewActivity so that the device task can execute in the correct context, then execute the device task.
            CustomLog.d(
                logTag,
                "XWalkViewActivity is null or not visible, launching intent before executing device task"
            )
            launchXWalkViewActivity()
        }
        if (xWalkViewActivity != null) {
            xWalkViewActivity.javaScriptInterface
                ?.executeDeviceTask(null, deviceTaskJSONString, "false")
        }
    }

    private fun launchXWalkViewActivity() {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context, and
        // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top instead of creating another.
        val activityIntent = Intent(context, XWalkViewActivity::class.java)
        activityIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        context.startActivity(activityIntent)
    }

    /**
     * Performs a special action that doesn't involve setting a chat or webview reply.
     */
    private fun performAction(
        chatMessageId: String?,
        messageContentAction: String,
        messageContentBody: String
    ) { // Inform App that it should mark the associated chat message as viewed.
        // Marks the chat message viewed first, when an activity instance exists, then runs the
        // named action; unknown names are only logged.
        CustomLog.d(
            logTag,
            "action '" + messageContentAction + "' received, checking webview state"
        )
        val xWalkViewActivity = XWalkViewActivity.getInstance()
        if (xWalkViewActivity != null) {
            markChatMessageAsViewed(xWalkViewActivity, chatMessageId)
        }
        when (messageContentAction) {


            // NON-CHAT / DEVICE TASK MESSAGE - "customNotification".
            "customNotification" -> {
                // The body is split on "|". "Title|Body" gives title and text. "A|B|C" uses A and
                // B and ignores C. "Hello" gives one part, so a default title is used with the
                // whole body. "Title|" loses its trailing empty part and also falls back to the
                // whole string "Title|". "" leaves no parts and falls back as well.
                val notificationComponents =
                    messageContentBody.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                if (notificationComponents.size > 1) {
                    Utilities.sendNotification(
                        notificationComponents[0],
                        notificationComponents[1],
                        "CustomNotification"
                    )
                } else {
                    Utilities.sendNotification(
                        "Bravera Notification",
                        messageContentBody,
                        "CustomNotification"
                    )
                }
            }


            // NON-CHAT / DEVICE TASK MESSAGE - "newJobNotification".
            "newJobNotification" -> {
                // Same "title|text" scheme as customNotification, but the notification is sent
                // with the "GcmNewJobNotification" tag.
                val jobNotificationComponents =
                    messageContentBody.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                if (jobNotificationComponents.size > 1) {
                    Utilities.sendNotification(
                        jobNotificationComponents[0],
                        jobNotificationComponents[1],
                        "GcmNewJobNotification"
                    )
                } else {
                    Utilities.sendNotification(
                        "Bravera Notification",
                        messageContentBody,
                        "GcmNewJobNotification"
                    )
                }
            }


            // NON-CHAT / DEVICE TASK MESSAGE - "openBraveraInPlayStore".
            "openBraveraInPlayStore" -> {
                // The market: URI needs a store app to handle it. If none does,
                // ActivityNotFoundException is thrown and the web page for the same package id
                // opens instead.
                val packageName = context.packageName
                try {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (exception: ActivityNotFoundException) {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                        )
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }


            // NON-CHAT / DEVICE TASK MESSAGE - "updateWebPackage".
            "updateWebPackage" -> {


                // Delete web package and reset the web package version, then trigger a new download.
                try {
                    // Deletion failures, including a missing directory, are ignored; the directory
                    // is then recreated and the version reset to "latest" before a download is
                    // triggered.
                    FileUtils.deleteDirectory(
                        File(
                            Utilities.getStorageString(
                                "webPackageRootPath"
                            )
                        )
                    )
                } catch (ex: Exception) {
                } // Ignore deletion exceptions.
                Utilities.directoryPathCreate(Utilities.getStorageString("webPackageRootPath"))
                Utilities.setStorageString("webPackageVersion", "latest")
                if (xWalkViewActivity != null) {
                    // downloadWebPackage runs on the activity's UI thread; with no instance the
                    // activity is only launched here.
                    xWalkViewActivity.runOnUiThread { xWalkViewActivity.downloadWebPackage(true) }
                } else {
                    launchXWalkViewActivity()
                }
            }


            // NON-CHAT / DEVICE TASK MESSAGE - "attemptBraveraUninstall".
            "attemptBraveraUninstall" -> {
                // ACTION_DELETE with a package: URI opens the system uninstall prompt, which the
                // user must confirm.
                val intent = Intent(Intent.ACTION_DELETE)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.data = Uri.parse("package:com.bravera.bravera")
                context.startActivity(intent)
            }


            // NON-CHAT / DEVICE TASK MESSAGE - "listJobs".
            "listJobs" -> {
                CustomLog.d(
                    logTag,
                    "listJobs action received, checking webview state before running listJobs()"
                )
                // As in performDeviceTask: with no instance yet, the launched activity runs
                // PFUtil.listJobs() once its index page has loaded.
                if (xWalkViewActivity == null) {
                    // Same deferral as performDeviceTask: the launched activity runs this
                    // JavaScript once its index page has loaded.
                    Utilities.setStorageString("JStoExecuteOnIndexPageLoad", "PFUtil.listJobs();")
                }
                if (xWalkViewActivity == null || !xWalkViewIsRunningFlag) { // Launch XWalkViewActivity so that listJobs() can execute in the correct context, then execute listJobs().
                    CustomLog.d(
                        logTag,
                        "xWalkViewActivity is null or not visible, launching intent before listJobs"
                    )
                    launchXWalkViewActivity()
                }
                if (xWalkViewActivity != null) {
                    xWalkViewActivity.javaScriptInterface?.listJobs()
                }
            }

            "uploadLogFiles" -> {
                // The exception is never thrown. handleSilentException sends a report carrying the
                // custom data set just before, such as driver details, user agent and the database
                // flag, without crashing the app.
                val testException = Exception("GCM Pushed uploadLogFiles command")
                val acraCustomData = AcraCustomData()
                acraCustomData.includeDriverDetailsFromDatabase()
                acraCustomData.includeUserAgentFromDatabase()
                acraCustomData.setIncludeDatabaseFlag(true)
                acraCustomData.setReportInBackgroundFlag(false)
                acraCustomData.applyCustomDataOnReporter(ACRA.errorReporter)
                ACRA.errorReporter.handleSilentException(testException)
            }

            else ->
                // UNKNOWN MESSAGE.
                CustomLog.w(
                    logTag,
                    "Unknown action : '" + messageContentAction + "', doing nothing"
                )
        }
    }

    /**
     * True only when the application instance exists and its "XWalkViewActivity" state parameter
     * is exactly "running"; a null application or null state gives false.
     */
    private val xWalkViewIsRunningFlag: Boolean
        get() { // Check to see whether the XWalkViewActivity app state is running
            val application = BraveRaApplication.getInstance()
            var xWalkViewActivityAppState: String? = ""
            if (application != null) {
                xWalkViewActivityAppState =
                    application.getApplicationStateParameter("XWalkViewActivity")
            }
            if (xWalkViewActivityAppState == null) {
                xWalkViewActivityAppState = ""
            }
            return xWalkViewActivityAppState == "running"
        }
}
