/*
 * Parses the XML reply from the pod post and pulls the text of its job_id and pod_id elements into
 * fields. parseXml feeds the string to a pull parser, and setResponseData walks the events,
 * remembering the latest text and assigning it when the matching end tag closes. Parse errors are
 * only logged, so fields set before an error keep their values. isResponseDataValid is the check
 * that both values were found and are not empty.
 */
package com.bravera.bravera.helpers.network.response;

import com.bravera.bravera.helpers.CustomLog;
import com.bravera.bravera.helpers.Utilities;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AutoPostPodsResponse {
    private static final String LOG_TAG = "AutoPostPodsResponse";

    /**
     * Both fields stay null until parseXml sees the matching element close.
     */
    private String jobId;
    private String podId;

    public void parseXml(String responseString) {
        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = xmlPullParserFactory.newPullParser();

            StringReader stringReader = new StringReader(responseString);
            pullParser.setInput(stringReader);

            setResponseData(pullParser);

        } catch (XmlPullParserException e) {
            CustomLog.d(LOG_TAG, "Something went wrong when trying to parse the response from AutoPostPodsRequest");
            CustomLog.exception(LOG_TAG, e);
        }
    }

    private void setResponseData(XmlPullParser pullParser) {
        try {
            int event = pullParser.getEventType();
            // Holds the most recent text node since the last start tag, or null if none has
            // appeared.
            String text = null;

            while (event != XmlPullParser.END_DOCUMENT) {
                String tagName = pullParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        // An element without text, e.g. <pod_id/>, must not take the previous one's.
                        text = null;
                        break;
                    case XmlPullParser.TEXT:
                        text = pullParser.getText();
                        CustomLog.v(LOG_TAG, "pullParser found text node: "+text);
                        break;
                    case XmlPullParser.END_TAG:
                        // Matching uses Utilities.compare on the element name at any depth, and a
                        // repeated element overwrites the earlier value; for example
                        // "<r><job_id>12</job_id><pod_id>34</pod_id></r>" yields jobId "12" and
                        // podId "34".
                        if (Utilities.compare(tagName, "job_id")) {
                            this.jobId = text;
                        }

                        if (Utilities.compare(tagName, "pod_id")) {
                            this.podId = text;
                        }
                        break;
                    default:
                        break;
                }

                // next() moves to the following event; the loop ends at END_DOCUMENT or on the
                // first parser error.
                event = pullParser.next();
            }

        } catch (XmlPullParserException | IOException e) {
            CustomLog.d(LOG_TAG, "Something went wrong when trying to iterate over the XML to find jobId and podId");
            CustomLog.exception(LOG_TAG, e);
        }
    }


    ///////////////
    // Accessors //
    ///////////////

    public String getJobId() { return jobId; }

    public String getPodId() { return podId; }


    ////////////////////////
    // Utility Functions //
    ///////////////////////

    /**
     * Returns whether the response data is valid
     */
    public boolean isResponseDataValid() { return Utilities.stringIsNotEmpty(jobId) && Utilities.stringIsNotEmpty(podId); }
}
