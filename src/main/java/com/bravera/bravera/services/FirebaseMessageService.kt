/*
 * Handles Firebase Cloud Messaging callbacks: a message with a data payload is wrapped in a
 * MessageHandler.MessageContainer and processed by MessageHandler with the application context,
 * while a refreshed token is passed to FCMTokenRegisterer. Messages whose data map is empty are
 * ignored.
 */
package com.bravera.bravera.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.bravera.bravera.BraveRaApplication
import com.bravera.bravera.helpers.CustomLog
import com.bravera.bravera.helpers.FCMTokenRegisterer
import com.bravera.bravera.helpers.MessageHandler

class FirebaseMessageService : FirebaseMessagingService() {
    private val logTag = "FirebaseService"

    override fun onMessageReceived(message: RemoteMessage) {
        CustomLog.v(logTag,"OnMessageReceived called")
        if (message.data.isEmpty()) return

        CustomLog.v(logTag, "message type = ${message.messageType}")
        val data = message.data
        CustomLog.v(logTag, "Data:$data")

        // Without an application instance the message is dropped silently, with nothing logged.
        val context = BraveRaApplication.getInstance()?.applicationContext ?: return
        val container = MessageHandler.MessageContainer(message.data)
        val messageHandler = MessageHandler(context, container)
        messageHandler.handle()
    }

    override fun onNewToken(token: String) {
        CustomLog.d(logTag,"Refreshed token received")
        FCMTokenRegisterer(token).run() // Perform on the same thread
    }
}
