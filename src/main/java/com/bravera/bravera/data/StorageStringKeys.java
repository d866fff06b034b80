/*
 * Key names for string settings kept in local storage, read and written by name through
 * Utilities.getStorageString and setStorageString.
 */
package com.bravera.bravera.data;

public class StorageStringKeys {
    public static final String BraveRaApplicationVersion = "braveraApplicationVersion";

    public static final String OperatingSystemVersionCode = "operatingSystemVersionCode";
    public static final String OperatingSystemVersion = "operatingSystemVersion";
    public static final String DeviceModel = "deviceModel";
    public static final String DeviceManufacturer = "deviceManufacturer";

    public static final String DeviceId = "deviceId";
    public static final String GcmRegistrationId = "gcmRegistrationId";

    public static final String ApplicationState = "applicationState";
    public static final String JStoExecuteOnIndexPageLoad = "JStoExecuteOnIndexPageLoad";
    public static final String JStoExecuteOnResume = "JStoExecuteOnResume";
    public static final String BarcodeString = "barcodeString";
    public static final String LastUsername = "lastUsername";
    public static final String LastPassword = "lastPassword";
    public static final String CurrentUsername = "currentUsername";
    public static final String LoginOnline = "loginOnline";

    public static final String WebViewVersion = "webViewVersion";
    public static final String WebViewName = "webViewName";
    public static final String UserAgent = "userAgent";

    /**
     * The constant name and the stored text differ here: DefaultMainUrl maps to defaultRootUrl, so
     * lookups must go through the constant.
     */
    public static final String DefaultMainUrl = "defaultRootUrl";
    public static final String DefaultTrackingUrl = "defaultTrackingUrl";
    public static final String WebPackageExtractedPath = "webPackageExtractedPath";
    public static final String WebPackageVersion = "webPackageVersion";

    /**
     * Also used as a prefix: Driver.retrieveFromDatabase reads the serialised driver under driver
     * and its token under driver + Token + id, for example driverToken42 for id 42.
     */
    public static final String Driver = "driver";

    public static final String APIHandlers = "apiHandlers";
}
