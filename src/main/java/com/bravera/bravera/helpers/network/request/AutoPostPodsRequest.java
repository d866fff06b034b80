/*
 * Posts pod data as XML in a form field named "xml" to the "postPods" endpoint and parses the XML
 * reply into an AutoPostPodsResponse. Any exception is logged and an empty response is returned,
 * so callers test isResponseDataValid instead of catching errors.
 */
package com.bravera.bravera.helpers.network.request;

import com.bravera.bravera.data.model.PodData;
import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;
import com.bravera.bravera.helpers.network.response.AutoPostPodsResponse;

import java.util.HashMap;

public class AutoPostPodsRequest {
    private static final String LOG_TAG = "AutoPostPodsRequest";

    /**
     * Builds up and posts a request to the auto_post_pods API
     */
    public AutoPostPodsResponse post(PodData podData) {
        String urlString = Utilities.getAPIHandlerURL("postPods");
        try {
            HashMap<String, String> postData = new HashMap<>();
            postData.put("xml", podData.toXml());

            String response = Utilities.makeNetworkRequest(null, "POST",  urlString, postData, null);
            CustomLog.d(LOG_TAG, "postPods got response string: " + response);

            AutoPostPodsResponse autoPostPodsResponse = new AutoPostPodsResponse();
            autoPostPodsResponse.parseXml(response);

            return autoPostPodsResponse;
        } catch (Exception e) {
            CustomLog.d(LOG_TAG, String.format("Something went wrong when trying to post xml string to %s", urlString));
            CustomLog.exception(LOG_TAG, e);
            return new AutoPostPodsResponse();
        }
    }
}
