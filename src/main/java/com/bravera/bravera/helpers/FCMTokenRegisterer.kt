/*
 * Runnable that registers the device's FCM token with the server and records the outcome in local
 * storage. run builds a JSON payload from the token plus the stored deviceId and currentUsername,
 * posts it through XMLDataPostRequester, and keeps the token under gcmRegistrationId only when the
 * post reports success.
 */
package com.bravera.bravera.helpers

import org.json.JSONObject

class FCMTokenRegisterer(private val token: String) : Runnable {

    private val logTag = FCMTokenRegisterer::class.java.simpleName

    private fun getMessageJSON(): JSONObject {

        val messagingJSONData = JSONObject()
        messagingJSONData.put("action", "register")
        messagingJSONData.put("gcmRegistrationId", token)
        messagingJSONData.put("deviceId", Utilities.getStorageString("deviceId"))
        messagingJSONData.put("currentUsername", Utilities.getStorageString("currentUsername"))
        // The fields are nested under one key, giving {"messagingData": {"action": "register",
        // "gcmRegistrationId": token, ...}}.
        val messageJSON = JSONObject()
        messageJSON.put("messagingData", messagingJSONData)
        CustomLog.v(logTag, "Message is : $messageJSON")
        return messageJSON
    }

    override fun run() {

        CustomLog.v(logTag, "Calling postXMLData to post our FCM token")
        val postResult = XMLDataPostRequester(getMessageJSON(), "android_messaging.php", "none", "xml").requestPost()
        if (postResult) {
            Utilities.setStorageString("gcmRegistrationId", token)
        }
        else {
            // On failure the stored key is cleared rather than left holding an earlier token.
            Utilities.removeStorageString("gcmRegistrationId")
        }
    }

}
