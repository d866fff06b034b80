/*
 * Settles a JavaScript promise from Java: resolve or reject builds a guarded call to
 * NativeWrapper._resolveOrRejectPromise with the callback id, the status and the serialized value,
 * and hands it to the current XWalkViewActivity's JavaScript interface. Each instance answers at
 * most once; later calls only log.
 */
package com.bravera.bravera.interfaces;

import com.bravera.bravera.activities.XWalkViewActivity;
import com.bravera.bravera.helpers.CustomLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class JavascriptInterfacePromise {

    private static final String LOG_TAG = "JavascriptInterfacePromise";
    private static final String RESOLVE = "resolve";
    private static final String REJECT = "reject";
    private String callbackId;
    private boolean checkPageInitialized;
    /**
     * Set on the first resolve or reject, before the null checks, so a promise whose callback id
     * is null or whose activity is gone still counts as answered.
     */
    private boolean responded;

    JavascriptInterfacePromise(String callbackId) {
        this.callbackId = callbackId;
        this.checkPageInitialized = true;
        this.responded = false;
    }

    /**
     * checkPageInitialized is passed on to callJSInWebview; the one-argument constructor sets it
     * to true.
     */
    JavascriptInterfacePromise(String callbackId, boolean checkPageInitialized) {
        this.callbackId = callbackId;
        this.checkPageInitialized = checkPageInitialized;
        this.responded = false;
    }

    /**
     * Strings are JSON-quoted, numbers, booleans and JSON values are written as they are, and null
     * becomes the literal null; e.g. resolve("a") with callback id "id" gives
     * NativeWrapper._resolveOrRejectPromise("id","resolve","a"). The typeof guard skips the call
     * when the page has no NativeWrapper object.
     */
    private String getJavascriptResolveOrRejectFunctionCall(String status, Object params){

        String serializedParams = "";

        if( params instanceof String){
            serializedParams = JSONObject.quote((String)params);
        } else if(
                params instanceof Integer ||
                params instanceof Double ||
                params instanceof Float ||
                params instanceof Boolean ||
                params instanceof JSONObject ||
                params instanceof JSONArray ){

            serializedParams = params.toString();
        } else if( params == null){
            serializedParams = "null";
        } else {
            // Other values are written as JSON where JSONObject.wrap can (Long, Map, List...),
            // else as a quoted string.
            Object wrapped = JSONObject.wrap(params);
            serializedParams = (wrapped == null || wrapped instanceof String) ? JSONObject.quote(params.toString()) : wrapped.toString();
        }

        return     "if(typeof NativeWrapper===\"object\")" +
                   "{" +
                   "NativeWrapper._resolveOrRejectPromise(" +
                   JSONObject.quote(this.callbackId) + "," +
                   JSONObject.quote(status) + "," +
                   serializedParams +
                   ");" +
                   "}";
    }

    private void callJSInWebView(String resolveOrReject, Object message) {

        if( this.responded ){
            CustomLog.v(LOG_TAG, "Promise already resolved or rejected");
            return;
        }

        this.responded = true;

        if( this.callbackId == null ){
            CustomLog.v(LOG_TAG, "CallbackId was null");
            return;
        }

        // With no current activity the call is dropped without logging.
        XWalkViewActivity xWalkViewActivity = XWalkViewActivity.getInstance();

        if(xWalkViewActivity == null){
            return;
        }

        xWalkViewActivity.getJavaScriptInterface().callJSInWebview(
                getJavascriptResolveOrRejectFunctionCall(resolveOrReject, message),
                this.checkPageInitialized
        );

    }

    public void resolve(){
        callJSInWebView(RESOLVE, null);
    }

    public void resolve(Object message){
        callJSInWebView(RESOLVE, message);
    }

    public void reject(){
        callJSInWebView(REJECT, null);
    }

    public void reject(Object message){
        callJSInWebView(REJECT, message);
    }

}
