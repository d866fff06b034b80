/*
 * Queues a generic XML post: the payload and its endpoint settings are wrapped into one JSON
 * object, stored as a string under the "xmlData" type through Utilities, and then DataPostService
 * is asked to send pending posts. The record is stored before the application instance is checked,
 * so it is kept even when no post can be requested.
 */
package com.bravera.bravera.helpers

import com.bravera.bravera.BraveRaApplication
import com.bravera.bravera.services.DataPostService

import org.json.JSONObject

class XMLDataPostRequester(
    private val data: JSONObject,
    private val hapiEndpoint: String,
    private val authenticationType: String,
    private val postParameterName: String
) {
    private val logTag = "XMLDataPoster"

    /**
     * True only means a post was requested, not that the server accepted it.
     */
    fun requestPost(): Boolean {
        CustomLog.d(logTag, "requestPost called with data: $data, hapiEndpoint: $hapiEndpoint, authenticationType: $authenticationType, and postParameterName: $postParameterName")
        val jsonData = JSONObject()
        jsonData.put("data", data)
        jsonData.put("hapiEndpoint", hapiEndpoint)
        jsonData.put("authenticationType", authenticationType)
        jsonData.put("postParameterName", postParameterName)

        val jsonDataString = jsonData.toString()

        CustomLog.d(logTag,"Inserting generic XML JSON data in DB")
        Utilities.insertGenericKeyDataStringByType("xmlData", jsonDataString, null, true)
        // Returning false here leaves the already inserted record in storage without a post
        // request.
        val app = BraveRaApplication.getInstance() ?: return false
        DataPostService.requestDataPost(app)

        return true
    }
}
