/*
 * Names for the type half of LocalStorageItem records, which LocalStorageItem.generateId joins
 * with a key; PodData accepts only items whose type contains podData.
 */
package com.bravera.bravera.data;

public class LocalStorageTypes {
    public static final String PodData = "podData";
    public static final String PendingPodImage = "pendingPodImage";
    public static final String PendingPodImageXml = "pendingPodImageXml";
    public static final String CompletePodImage = "completePodImage";
    public static final String CompletePodImageXml = "completePodImageXml";
    public static final String TrackingPoint = "trackingPoint";
    public static final String XmlData = "xmlData";
    public static final String StorageString = "storageString";
    public static final String DeviceHealth = "deviceHealth";
    public static final String Android = "android";
}
