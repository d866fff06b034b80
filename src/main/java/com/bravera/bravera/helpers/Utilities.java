package com.bravera.bravera.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationCompat;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.R;
import com.bravera.bravera.data.LocalStorage;
import com.bravera.bravera.data.LocalStorageCacheManager;
import com.bravera.bravera.data.LocalStorageItem;
import com.bravera.bravera.data.LocalStorageTransaction;
import com.bravera.bravera.data.model.Driver;
import com.bravera.bravera.receivers.NotificationActionWakefulReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.acra.ACRA;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 *
 * Utilities class. Contains helper methods
 */

//todo: Consider refactoring this class to not be static and to be instantiated per JavascriptInterface method call.
// It would take a Context parameter, and the Utilities is scoped for the lifetime of the single Javascript method call.
// Creating this class would be part of the JS interface constructor, and this class could contain multiple helper classes with references to Context.

public class Utilities {

    public static final String LOG_TAG = "Utilities";

    /**
     * This method does a null safe boolean comparison. Allowing both values to be null
     * @param a - An object you want to do a null safe boolean comparison on
     * @param b - Another object you want to do a null safe boolean comparison on
     * @return - True is both objects are null or both objects are equal, else false
     */
    public static boolean compare(Object a, Object b){
        // Null equals only null; otherwise the result is whatever a.equals(b) says, so swapping
        // the arguments can differ if a type's equals is not symmetric.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * This method does a null safe insensitive boolean comparison. Allowing both values to be null
     * @param a - A string you want to do an insensitive boolean comparison on
     * @param b - Another string you want to do a null safe insensitive boolean comparison on
     * @return - True is both objects are null or both objects are equal with insensitivity to case, else false
     */
    public static boolean insensitiveCompare(String a, String b){
        // Both sides are lowercased before comparing, so "ABC" and "abc" match.
        return (a == null) ? (b == null) : (b != null && a.toLowerCase().equals(b.toLowerCase()));
    }

    /**
     * This method will check whether a given object is an empty String
     * @param objectToCheck - An object to check
     * @return - Returns true if object is null, not a String or an empty String
     */
    public static boolean stringIsEmpty(Object objectToCheck){

        // If the string is null return true
        if(objectToCheck == null)
            return true;

        if (objectToCheck instanceof String) {
            String stringObject = (String) objectToCheck;
            return stringObject.isEmpty();
        }
        return true;
    }

    /**
     * This method will check whether a given object is a non-empty String
     * @param objectToCheck - An object to check
     * @return - Returns false if object is null or an empty String
     */
    public static boolean stringIsNotEmpty(Object objectToCheck){
        // This inherits the rule that any non-String counts as empty, so an Integer such as 5
        // gives false here.
        return !Utilities.stringIsEmpty(objectToCheck);
    }

    /**
     * Null or empty paths are ignored, and an existing directory is left as it is. Failures are
     * only logged, so callers get no result and must check the directory themselves.
     */
    public static void directoryPathCreate(String pathToCreate){

        CustomLog.callingMethod(LOG_TAG);

        try{
            CustomLog.d(LOG_TAG, "Attempting to create directory path: " + pathToCreate);
            if(Utilities.stringIsNotEmpty(pathToCreate)){
                File directoryToCreate = new File(pathToCreate);
                if(!directoryToCreate.isDirectory()){
                    directoryToCreate.mkdirs();
                }
            }
        }
        catch(Exception e){
            CustomLog.w(LOG_TAG, "Caught exception in directoryPathCreate while attempting to create directory - this likely means the storage is not accessible");
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if every entry was written. Any exception, including the path rejection
     * below, stops extraction and returns false, and files already written stay on disk.
     */
    public static boolean extractZipFile(String zipFilePath, String outputPath){

        CustomLog.d(LOG_TAG, "extractZipFile, unzipping zip file: " + zipFilePath + " to path: " + outputPath);

        ZipInputStream zipInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            CustomLog.d(LOG_TAG, "Attempting to create output path: " + outputPath);
            Utilities.directoryPathCreate(outputPath);

            FileInputStream fileInputStream = new FileInputStream(zipFilePath);
            zipInputStream = new ZipInputStream(fileInputStream);
            // The canonical form resolves ".." segments, so an entry named "../x" resolves outside
            // the output path and fails the check below.
            String canonicalOutputPath = new File(outputPath).getCanonicalPath();

            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                String canonicalEntryPath = new File(outputPath, zipEntry.getName()).getCanonicalPath();

                // Reject entries that would be written outside of the output path; the separator
                // keeps out a sibling folder whose name begins with the output folder's name
                if (!canonicalEntryPath.startsWith(canonicalOutputPath + File.separator)) {
                    // This is caught by the catch below, so the caller sees false rather than an
                    // exception.
                    throw new SecurityException("Cannot extract file from zip, canonical path: " + canonicalEntryPath + " did not contain the expected output path: " + canonicalOutputPath);
                }

                if (zipEntry.isDirectory()) {
                    Utilities.directoryPathCreate(canonicalEntryPath);
                    continue;
                }

                byte[] buffer = new byte[2048];
                CustomLog.d(LOG_TAG, "Attempting to write file from zip with name: " + zipEntry.getName() + " to path: " + outputPath);

                // FileOutputStream does not create parent directories, so the archive must list a
                // directory entry before any file inside it.
                FileOutputStream fileOutputStream = new FileOutputStream(canonicalEntryPath);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 2048);

                int length;
                // A return of -1 marks the end of the current entry, not the whole archive, so
                // this loop copies just one entry.
                while ((length = zipInputStream.read(buffer, 0, 2048)) != -1) {
                    bufferedOutputStream.write(buffer, 0, length);
                }

                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            }

            // Closing the zip stream also closes the FileInputStream it wraps.
            zipInputStream.close();
            CustomLog.d(LOG_TAG, "Unzip success!");
            return true;
        }
        catch (Exception e) {
            CustomLog.exception(LOG_TAG, e);
            IOUtils.closeQuietly(bufferedOutputStream);
            IOUtils.closeQuietly(zipInputStream);
            return false;
        }
    }

    /**
     * Only direct children are zipped, each stored under its bare name. A child that is a
     * directory cannot be opened by FileInputStream, which throws and ends the call with false.
     */
    public static boolean zipFolder(String inputFolderPath, String outputZipFilePath){

        ZipOutputStream zipOutputStream = null;
        FileInputStream fileInputStream = null;
        try {
            File inputFolder = new File(inputFolderPath);
            File[] files = inputFolder.listFiles();
            CustomLog.d(LOG_TAG, "Attempting to zip entire directory: " + inputFolder.getName() + " to output zip filepathL " + outputZipFilePath);

            // listFiles gives null when the path is not a readable directory. An empty folder
            // gives an empty array, which yields a valid zip with no entries and true.
            if (files != null) {
                CustomLog.d(LOG_TAG, "Input folder responded with a list of files, we have something to zip!");

                zipOutputStream = new ZipOutputStream(new FileOutputStream(outputZipFilePath));

                for (File file : files) {
                    CustomLog.d(LOG_TAG, "Adding file: " + file.getName());

                    byte[] buffer = new byte[1024];
                    fileInputStream = new FileInputStream(file);
                    zipOutputStream.putNextEntry(new ZipEntry(file.getName()));

                    int length;
                    while ((length = fileInputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, length);
                    }

                    zipOutputStream.closeEntry();
                    fileInputStream.close();
                }

                zipOutputStream.close();
                return true;
            }

            CustomLog.d(LOG_TAG, "Input folder responded with a null file list, we have nothing to zip. Returning false");
            return false;
        }
        catch (IOException e) {
            CustomLog.e(LOG_TAG, e.getMessage());
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(zipOutputStream);
            return false;
        }
    }

    /**
     * This method will delete a given LocalStorageItem from local storage
     * @param localStorageItem - The item to be deleted
     */
    public static void removeLocalStorageItem(LocalStorageItem localStorageItem) {

        // Runs outside any transaction and always flags the removal for update.
        removeLocalStorageItem(localStorageItem.getKey(), localStorageItem.getType(), null, true);
    }

    public static void removeLocalStorageItem(LocalStorageItem localStorageItem, LocalStorageTransaction localStorageTransaction) {

        // The id is read first because a Realm object cannot be accessed once deleteFromRealm has
        // run. This overload must be called inside an active Realm write transaction.
        String localStorageItemId = localStorageItem.getId();
        //Delete the LocalStorageItem within the transaction
        localStorageItem.deleteFromRealm();

        //Flag for deletion from outside the local database
        localStorageTransaction.logModifiedLocalStorageItem(localStorageItemId);
        // The item is flagged whether or not the transaction later commits.
        LocalStorageCacheManager.flagItemForUpdate(localStorageItemId);
    }

    public static void removeStorageString(String key){
        Utilities.removeLocalStorageItem(key, "storageString");
    }

    public static void removeStorageString(String key, LocalStorageTransaction localStorageTransaction){
        Utilities.removeLocalStorageItem(key, "storageString", localStorageTransaction, true);
    }

    public static void removeLocalStorageItem(String key, String type){
        removeLocalStorageItem(key, type, null, true);
    }

    public static void removeLocalStorageItem(String key, String type, LocalStorageTransaction localStorageTransaction){
        removeLocalStorageItem(key, type, localStorageTransaction, true);
    }

    /**
     * An empty key or type makes this a no-op. The flagForUdpate choice applies only when no
     * transaction is given; with one, no cache flagging happens here.
     */
    public static void removeLocalStorageItem(String key, String type, LocalStorageTransaction localStorageTransaction, boolean flagForUdpate){
        CustomLog.v(LOG_TAG, "removeLocalStorageItem removing key: " + key + " in type " + type);

        try {
            // Check if key or type is an empty string
            if (Utilities.stringIsEmpty(key) || Utilities.stringIsEmpty(type)) {
                return;
            }

            LocalStorage localStorageHelper = new LocalStorage();
            localStorageHelper.removeItem(key, type, localStorageTransaction);

            //If we didn't pass in a LocalStorageTransaction, then flag the item for delete from outside the local database
            if(localStorageTransaction == null){

                // When false, overrideUpdate receives the id built from type and key, in that
                // argument order, instead of the item being flagged.
                if(flagForUdpate == false){
                    LocalStorageCacheManager.overrideUpdate(LocalStorageItem.generateId(type, key));
                }
                else{
                    LocalStorageCacheManager.flagItemForUpdate(type, key);
                }
            }
        }catch(Exception e){
            CustomLog.exception(LOG_TAG, e);
        }
    }

    public static String getStorageString(String key){

        return Utilities.getLocalStorageItem(key, "storageString");
    }

    public static String getStorageString(String key, LocalStorageTransaction localStorageTransactionn){

        return Utilities.getLocalStorageItem(key, "storageString", localStorageTransactionn);
    }

    public static String getLocalStorageItem(String key, String type) {

        return Utilities.getLocalStorageItem(key, type, null);
    }

    /**
     * Never returns null. An empty type or key, a missing or empty value, or any exception all
     * give "", so callers cannot tell a missing row from an empty one.
     */
    public static String getLocalStorageItem(String key, String type, LocalStorageTransaction localStorageTransaction) {

        try {

            // Check if type is an empty string
            if (stringIsEmpty(type)) {
                CustomLog.v(LOG_TAG, "getLocalStorageItem fetching empty type, returning empty string");
                return "";
            }

            // Check if key is an empty string
            if (stringIsEmpty(key)) {
                CustomLog.v(LOG_TAG, "getLocalStorageItem fetching empty key, returning empty string");
                return "";
            }

            LocalStorage localStorageHelper = new LocalStorage();
            String value = localStorageHelper.getItem(key, type, localStorageTransaction);

            //Return an empty string when the stored value is empty
            if (stringIsEmpty(value)) {
                CustomLog.v(LOG_TAG, "getLocalStorageItem fetching key " + key + " and type " + type + ", returning empty string");
                return "";
            }

            // The match is case-sensitive, so a key containing "password" in lower case still has
            // its value logged, cut to 100 characters.
            if(key.contains("Password")) {
                CustomLog.v(LOG_TAG, "getLocalStorageItem fetching key " + key + " and type " + type + ", redacting password value from logs");
            }else {
                CustomLog.v(LOG_TAG, "getLocalStorageItem fetching key " + key + " and type " + type + ", returning value: " + truncate(value, 100));
            }

            return value;
        }
        catch(Exception e) {
            CustomLog.exception(LOG_TAG, e);
            return "";
        }
    }

    /**
     * Must run inside the transaction's write. copyToRealmOrUpdate replaces any row with the same
     * primary key, and the returned managed copy is the one flagged.
     */
    public static void setLocalStorageItem(LocalStorageItem localStorageItem, LocalStorageTransaction localStorageTransaction){

        CustomLog.v(LOG_TAG, String.format("Inserting local storage item - type: %s | value: %s", localStorageItem.getType(), Utilities.truncate(localStorageItem.getValue(), 100)));

        //Insert into local storage
        LocalStorageItem storedLocalStorageItem = localStorageTransaction.getRealmInstance().copyToRealmOrUpdate(localStorageItem);
        LocalStorageCacheManager.flagItemForUpdate(storedLocalStorageItem);
    }

    public static void setLocalStorageItem(String key, String type, String value){
        Utilities.setLocalStorageItem(key, type, value, null, true);
    }

    public static void setStorageString(String key, String value){
        Utilities.setLocalStorageItem(key, "storageString", value);
    }

    public static void setStorageString(String key, String value, LocalStorageTransaction localStorageTransaction){
        Utilities.setLocalStorageItem(key, "storageString", value, localStorageTransaction, true);
    }

    /**
     * With no transaction, forceUpdateToPath false calls overrideUpdate on the generated id
     * instead of flagging the item.
     */
    public static void setLocalStorageItem(String key, String type, String value, LocalStorageTransaction localStorageTransaction, boolean forceUpdateToPath){

        if(key.contains("Password")) {
            CustomLog.v(LOG_TAG, "setLocalStorageItem setting key " + key + " and type " + type + ", redacting password value from logs");
        } else {
            CustomLog.v(LOG_TAG, "setLocalStorageItem setting key " + key + " and type " + type + " to value: " + truncate(value, 100));
        }

        try {

            // Check if key is an empty string
            if(Utilities.stringIsEmpty(key)){
                // Nothing to set
                return;
            }

            // A null value is stored as "", so reading it back gives "" either way.
            if(Utilities.stringIsEmpty(value)){
                value = "";
            }

            LocalStorage localstorageHelper = new LocalStorage();
            localstorageHelper.setItem(key, type, value, localStorageTransaction);

            //If we didn't pass in a RealmTransactionReference then flag this item as added
            if(localStorageTransaction == null){

                if(forceUpdateToPath == false){
                    LocalStorageCacheManager.overrideUpdate(LocalStorageItem.generateId(type, key));
                }
                else{
                    LocalStorageCacheManager.flagItemForUpdate(type, key);
                }
            }

        }catch (Exception e){

            CustomLog.exception(LOG_TAG, e);
        }
    }

    public static Collection<String> getLocalStorageItemKeysByType(String type){
        return getLocalStorageItemKeysByType(type, null);
    }

    /**
     * An empty type or any failure gives an empty HashSet, never null.
     */
    public static Collection<String> getLocalStorageItemKeysByType(String type, LocalStorageTransaction localStorageTransaction){

        CustomLog.v(LOG_TAG, "getLocalStorageItemKeysByType fetching type: " + type);

        try{

            if(Utilities.stringIsEmpty(type)){

                return new HashSet<String>();
            }

            LocalStorage localStorageHelper = new LocalStorage();
            return localStorageHelper.getKeysByType(type, localStorageTransaction);
        }
        catch(Exception e){

            CustomLog.exception(LOG_TAG, e);
        }

        return new HashSet<String>();
    }

    public static String getUUID(){
        return UUID.randomUUID().toString();
    }

    /**
     * The key is a fresh random UUID and is returned even when setItem threw, since that error is
     * only logged. Flagging happens only when there is no transaction and flagForUpdateToPath is
     * true.
     */
    public static String insertGenericKeyDataStringByType(String type, String value, LocalStorageTransaction localStorageTransaction, boolean flagForUpdateToPath){

        CustomLog.v(LOG_TAG, "setDataStringByType inserting generic key data with type " + type + " and value: " + truncate(value, 100));

        String key = Utilities.getUUID();

        try {

            LocalStorage localstorageHelper = new LocalStorage();
            localstorageHelper.setItem(key, type, value, localStorageTransaction);
        }
        catch(Exception e) {
            CustomLog.exception(LOG_TAG, e);
        }

        if(localStorageTransaction == null && flagForUpdateToPath){
            LocalStorageCacheManager.flagItemForUpdate(type, key);
        }

        CustomLog.d(LOG_TAG, "setDataStringByType returning UUID for inserted data: " + key);

        return key;
    }

    /**
     * Built lazily from the driver's account features and cleared by
     * resetAllowedXMLCharacterCodes. Reset it whenever the stored driver changes, or the old codes
     * keep being used.
     */
    private static LinkedList<Integer> allowedXMLCharacterCodes;

    public static void resetAllowedXMLCharacterCodes() {
        CustomLog.i(LOG_TAG, "Resetting allowedXMLCharacterCodes");
        allowedXMLCharacterCodes = null;
    }

    private static LinkedList<Integer> getAllowedXMLCharacterCodes() {
        // Use a cached copy if it exists to avoid repeatedly parsing the string
        if(allowedXMLCharacterCodes != null) {
            return allowedXMLCharacterCodes;
        } else {
            // The empty list is cached before the feature is read, so an absent or disabled
            // feature is also remembered until the next reset.
            allowedXMLCharacterCodes = new LinkedList<>();
        }

        String accountFeatureValue = getAccountFeatureValue("hh_android_allow_char_codes_in_xml");
        // These two sentinels come from getAccountFeatureValueFromJSONObject and must match its
        // spelling exactly, including "featuredEnabledWithNoValue".
        if(accountFeatureValue == null || accountFeatureValue.equals("featureDisabled") || accountFeatureValue.equals("featuredEnabledWithNoValue")) {
            return allowedXMLCharacterCodes;
        }

        // For example, "9,10,13" gives [9, 10, 13]. In "9, 10" the part " 10" has a leading space,
        // fails parseInt and is skipped.
        String[] characterCodes = accountFeatureValue.split(",");

        for(String characterCode: characterCodes) {
            try {
                Integer characterCodeInt = Integer.parseInt(characterCode);
                allowedXMLCharacterCodes.add(characterCodeInt);
            } catch (NumberFormatException nfe) {
                //Not a number
                CustomLog.w(LOG_TAG, "Could not parse characterCode String: " + characterCode);
            }
        }

        return allowedXMLCharacterCodes;
    }

    /**
     * Makes the string safe for use with the XML serializer. Replaces any characters that wouldn't be accepted with a space (excluding highSurrogates that form pairs)
     * i.e. should only return strings containing characters in the range #x20 to #xD7FF, #xE000 to #xFFFD (taken from https://www.w3.org/TR/xml/)
     *
     * @param inputString string to make safe for XML serializer
     * @return XML serializer safe string
     */
    public static String makeStringXMLSerializerSafe(String inputString){

        StringBuilder sb = new StringBuilder();

        // inputString must be non-null. Callers pass String.valueOf(value), which gives "null" for
        // a null value.
        for(int i = 0; i < inputString.length(); i++){
            char c = inputString.charAt(i);

            // Tab (0x9), LF (0xA) and CR (0xD) fall outside these ranges and become spaces unless
            // they appear in the allowed codes, for example "9,10,13".
            boolean okChar = (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);

            // The Integer is unboxed and compared by numeric value against the char.
            for (Integer exception : getAllowedXMLCharacterCodes()) {
                if (exception == c) {
                    okChar = true;
                    break;
                }
            }

            if(okChar){
                // The character is inserted as it is: the serializer escapes what its output
                // encoding can't hold as a decimal character reference (&#nnn;) itself
                sb.append(c);
            }
            else {
                // Any Java String is actually encoded with UTF-16 so each character is either a single code-unit i.e. 'a' 'B' 'C' etc
                // or two code-units that combine to make a higher-plane character. So we make an exception for checking
                // for a valid two-character sequence and append that directly instead (the serializer writes e.g. U+1F345 as &#127813;) otherwise we just insert a space
                boolean foundHigherPlaneChar = false;
                // The bound check keeps charAt(i + 1) inside the string. A high surrogate that is
                // last or not followed by a low surrogate, and any lone low surrogate, become a
                // space.
                if(Character.isHighSurrogate(c) && i < inputString.length() - 1) {
                    char lowSurrogate = inputString.charAt(i + 1);

                    if(Character.isLowSurrogate(lowSurrogate)) {
                        sb.append(c).append(lowSurrogate);

                        // If we appended both characters then we don't want to repeat-process the second one
                        foundHigherPlaneChar = true;
                        i++;
                    }
                }

                if(!foundHigherPlaneChar) {
                    CustomLog.w(LOG_TAG, "Adding blank space to string instead of unsupported character: U+" + Integer.toHexString(c));
                    sb.append(" ");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Attributes must be written straight after startTag, before any text or child tag, which is
     * why keys are walked twice. For {"-id":"7","Name":"A","__text":"x"} the caller's open tag
     * gets id="7", then <Name>A</Name> and the text x. Other keys starting with "__" are dropped.
     */
    public static void addJSONObjectToXMLSerializer(JSONObject jsonObject, XmlSerializer xmlSerializer, StringWriter stringWriter) throws Exception {

        // First, write any attributes for this tag that start with a dash -
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith("-")) {
                xmlSerializer.attribute("", key.substring(1), String.valueOf(jsonObject.get(key)));
            }
        }

        // Next, set the text inside the tags for each key in the JSONObject
        iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);

            // Don't write the key-value as a tag if it starts with dash - or double underscore
            if (!key.startsWith("-") && !key.startsWith("__")) {

                // Arrays produce repeated sibling tags with the key name and no wrapper, so
                // "Item":[{...},{...}] gives two <Item> elements.
                if (value instanceof JSONArray) {

                    // Adding an array of JSONObjects using a single tag (as loop is on a single tag)
                    addJSONArrayToXMLSerializer(key, (JSONArray) value, xmlSerializer, stringWriter);
                }
                else {

                    // Write the tag for this key to the serializer
                    xmlSerializer.startTag("", key);

                    // Process new JSONObject
                    if (value instanceof JSONObject) {
                        addJSONObjectToXMLSerializer((JSONObject) value, xmlSerializer, stringWriter);
                    }
                    else {

                        // Otherwise, let's process this as a string value
                        xmlSerializer.text(makeStringXMLSerializerSafe(String.valueOf(value)));
                    }

                    // End tag for object
                    xmlSerializer.endTag("", key);
                }
            }

            // "__text" is written at its position among the keys, so it can fall between child
            // tags.
            if (compare(key, "__text")){

                //Write out text from particular nodes
                xmlSerializer.text(makeStringXMLSerializerSafe(String.valueOf(value)));
            }
        }
    }

    /**
     * Every element must be a JSONObject. A primitive array such as ["a","b"] makes getJSONObject
     * throw, and the exception reaches the caller.
     */
    public static void addJSONArrayToXMLSerializer(String tagValueForArrayDataNodes, JSONArray jsonArray, XmlSerializer xmlSerializer, StringWriter stringWriter) throws Exception {

        CustomLog.callingMethod(LOG_TAG);

        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            // Write the tag for this key to the serializer
            xmlSerializer.startTag("", tagValueForArrayDataNodes);

            // Process new JSONObject
            addJSONObjectToXMLSerializer(jsonObject, xmlSerializer, stringWriter);

            // Close tag for this item in array as we're now moving on to the next item
            xmlSerializer.endTag("", tagValueForArrayDataNodes);
        }
    }

    /**
     * new BigDecimal(double) uses the exact binary value: 2.675 is stored as 2.67499999..., so
     * rounding it to 2 places with BigDecimal.ROUND_HALF_UP gives 2.67. roundingMode takes a
     * BigDecimal.ROUND_* constant.
     */
    public static double round(double value, int places, int roundingMode) {

        return new BigDecimal(value).setScale(places, roundingMode).doubleValue();
    }

    /**
     * Null or empty gives "". Only the first character changes, so "mary jane" becomes "Mary
     * jane".
     */
    public static String capitalize(String str)
    {
        if(stringIsEmpty(str)){
            return "";
        }

        char firstCharacter = str.charAt(0);
        if (Character.isUpperCase(firstCharacter)) {
            return str;
        } else {
            return Character.toUpperCase(firstCharacter) + str.substring(1);
        }
    }

    /**
     * Both arguments must be non-null.
     */
    public static boolean insensitiveContains(String mainString, String findThisString){
        return mainString.toLowerCase().contains(findThisString.toLowerCase());
    }

    /**
     * Null passes through, and length must be zero or more. For example, truncate("abcdef", 3)
     * gives "abc".
     */
    public static String truncate(String text, int length) {
        return text == null ? null : text.substring(0, Math.min(length, text.length()));
    }

    public static Integer currentUnixTimestamp(){

        // Whole seconds truncated: 1,500 ms gives 1.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * This method will take in a byte count and return a string representation in MBs, GBs, etc.
     * @param bytes - Number of bytes that we need to convert to more readable string
     * @param si - Type of byte count (either base 10 or base 2)
     * @return - Readable string formatted to 1 decimal place
     */

    public static String humanReadableByteCount(long bytes, boolean si) {

        // With si false, 1536 gives exp 1 and "1.5 KiB"; with si true, it gives "1.5 kB". Values
        // below the unit, including negatives, print as plain bytes, such as "999 B". The decimal
        // separator follows the default locale.
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is floor(log base unit of bytes), so 1,048,576 with base 1024 gives 2 and the prefix
        // "Mi".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Any exception, including NameNotFoundException, reads as not installed. On Android 11 and
     * up, packages not visible to this app also report as not installed.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Every notification uses this id, so each new one replaces the one shown before.
     */
    public static final int NOTIFICATION_ID = 1;

    public static void sendNotification(String messageTitle, String messageBody, String messagePayload) {

        CustomLog.callingMethod(LOG_TAG);

        Context applicationContext = BraveRaApplication.getInstance().getApplicationContext();

        final NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        CustomLog.d(LOG_TAG, "Sending notification with title: " + messageTitle + ", intentAction: " + messagePayload + ", and messageBody: " + messageBody);

        // Intent for when notification is open
        Intent notificationActionIntent =
                new Intent("com.bravera.bravera.BraveraNotificationAction")
                        .setClass(applicationContext, NotificationActionWakefulReceiver.class)
                        .putExtra("intentAction", messagePayload)
                        .putExtra("messageBody", messageBody);

        // Only the latest message body is kept under this key; each call overwrites it.
        Utilities.setStorageString("notificationActionMessageBody", messageBody);

        int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT; // All non-API31 and up devices should use this flag
        // From API 31, a PendingIntent without an explicit mutability flag makes getBroadcast
        // throw. Request code 0 and the same action and component reuse one PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras with the latest.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // versions 31 and up use this, combining mutability and updating current
            intentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }

        //Setup notification

        PendingIntent contentIntent = PendingIntent.getBroadcast(applicationContext, 0, notificationActionIntent, intentFlag);

        // Channels exist only from API 26. Creating an existing channel again does not change its
        // sound, lights or vibration, so these settings apply only the first time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel braveraChannel = NotificationApiHelper.newNotificationChannel("com.bravera.bravera.notifications", "Bravera", NotificationManager.IMPORTANCE_DEFAULT);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            braveraChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            braveraChannel.enableLights(true);
            braveraChannel.setLightColor(Color.YELLOW);
            braveraChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            notificationManager.createNotificationChannel(braveraChannel);
        }

        // The channel id must match the one created above. The builder's sound, lights, vibration
        // and priority only take effect below API 26; from API 26 the channel settings are used.
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(applicationContext, "com.bravera.bravera.notifications")
                .setSmallIcon(R.drawable.ic_stat_bravera_p_grayscale)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setTicker(messageBody)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.YELLOW, 1, 1)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        notificationCompatBuilder.setContentIntent(contentIntent);

        Notification notification = notificationCompatBuilder.build();

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public static void clearNotifications() {

        CustomLog.callingMethod(LOG_TAG);
        Context applicationContext = BraveRaApplication.getInstance().getApplicationContext();
        final NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // This cancels every notification posted by the app, not only NOTIFICATION_ID.
        notificationManager.cancelAll();
    }

    /**
     * Returns false only for empty text or text containing "<BraveRaError>" in any case. The
     * success tag is just logged, and any other text returns true.
     */
    public static boolean responseStringHasNoNegativeWords(String responseString){
        CustomLog.callingMethod(LOG_TAG);

        if(Utilities.stringIsEmpty(responseString)){
            CustomLog.d(LOG_TAG, "responseString was empty, this is a bad thing! Returning false");
            return false;
        }

        if(Utilities.insensitiveContains(responseString, "<BraveRaError>")){
            CustomLog.d(LOG_TAG, "responseString contained word: BraveRaError, this is a bad thing! Returning false. responseString: " + responseString);
            return false;
        }

        if(Utilities.insensitiveContains(responseString, "<BraveRaSuccess>")){
            CustomLog.d(LOG_TAG, "responseString contained word: BraveRaSuccess, this is a good thing! Returning true. responseString: " + responseString);
        }

        return true;
    }

    public static boolean responseStringContainsSuccess(String responseString){

        if(Utilities.stringIsEmpty(responseString)){
            CustomLog.d(LOG_TAG, "responseString was empty, this is a bad thing! Returning false");
            return false;
        }

        // "Success" gives true and "Unsuccessful" gives false. Any "unsuccess" anywhere makes the
        // result false, even if "success" also appears on its own.
        if(Utilities.insensitiveContains(responseString, "success") && !Utilities.insensitiveContains(responseString, "unsuccess")){
            CustomLog.d(LOG_TAG, "responseString contained word: success, this is a good thing! Returning true. responseString: " + responseString);
            return true;
        }

        return false;
    }

    /**
     * Only GET and POST are accepted, in any case. A null timeout means 30 seconds each for
     * connect, write and read.
     */
    public static String makeNetworkRequest(Integer networkTimeoutSeconds, String method, String url, HashMap<String, String> parameters, String filePath) throws Exception {

        //Setup okhttp
        Request.Builder builder = new Request.Builder();
        OkHttpClient.Builder okHttpClientBuilder;

        //Default timeout of 30, if we need longer we can pass the networkTimeoutSeconds
        if(networkTimeoutSeconds == null){
            networkTimeoutSeconds = 30;
        }

        okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(networkTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(networkTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(networkTimeoutSeconds, TimeUnit.SECONDS);

        boolean HTTPIsGet = false;
        boolean HTTPIsPost = false;

        if(Utilities.compare(method.toUpperCase(), "GET")){
            HTTPIsGet = true;
        }
        else if(Utilities.compare(method.toUpperCase(), "POST")){
            HTTPIsPost = true;
        }
        else{
            throw new Exception("Incorrect HTTP request type specified.");
        }

        FormBody formBody = null;
        String modifiedUrl = url;

        boolean parametersAreEmpty = true;

        // Parameters go in the query string for GET or the form body for POST, never both. A
        // non-null map, even an empty one, gives POST a form body, so filePath is then ignored.
        if(parameters != null) {
            CustomLog.v(LOG_TAG, "parameters passed is not null, it has value: " + parameters.toString() + ", building query string from parameters");

            FormBody.Builder formBuilder = new FormBody.Builder();

            // create query string manually
            StringBuilder queryStringBuilder = new StringBuilder();

            // Loop over each parameter passed to this method and appending to form body
            // Also add name, value params to query string

            for (Map.Entry<String, String> param : parameters.entrySet()) {
                String name = param.getKey();
                String value = param.getValue();

                CustomLog.d(LOG_TAG, "Adding HTTP parameter name value pair; name = " + name + ", value = " + Utilities.truncate(value, 100));
                formBuilder.add(name, value);

                // Append to query string
                if (!parametersAreEmpty) {
                    queryStringBuilder.append('&');
                }

                // Write name and value parameters to query string
                queryStringBuilder.append(name);
                queryStringBuilder.append('=');
                // Only the value is URL-encoded, not the name: {"q":"a b"} gives "q=a+b".
                // Parameter order follows HashMap iteration and is unspecified.
                queryStringBuilder.append(URLEncoder.encode(value, "UTF-8"));

                // We've now added a parameter to the query string
                parametersAreEmpty = false;
            }

            String queryString = queryStringBuilder.toString();

            CustomLog.v(LOG_TAG, "getParametersAsQueryString: " + queryString);

            if(HTTPIsGet){
                modifiedUrl = url + "?" + queryString;
            }
            else{
                formBody = formBuilder.build();
            }
        }

        Driver driver = Driver.retrieveFromDatabase();
        // A null result fails instanceof, so the request goes out without an Authorization header.
        if(driver instanceof Driver) {
            //Add user token into Request
            builder.header("Authorization", "Bearer " + driver.getToken());
        } else {
            CustomLog.v(LOG_TAG, "Driver object does not found, continuing request without authentication");  //Silently fail as this value will be regularly null and the request may not require it
        }

        if(HTTPIsPost){
            if(formBody != null){
                builder = builder.post(formBody);
            }
            else if(filePath != null){
                final File file = new File(filePath);
                CustomLog.i(LOG_TAG, "Adding file: " + file.getAbsolutePath() + " (" + file.length() + " bytes) to request.");
                builder.post(RequestBody.create(MediaType.parse("binary/octet-stream"), file));
            }
        }

        Request.Builder okRequestBuilder = builder
                .url(modifiedUrl)
                //todo: Consider setting unique useragent with device and application version string: .addHeader("User-Agent", myVersionName);
                .header("User-Agent", Utilities.getStorageString("userAgent"))
                .cacheControl(CacheControl.FORCE_NETWORK);

        Request request = okRequestBuilder.build();

        //Add HTTPLoggingInterceptor
        okHttpClientBuilder = okHttpClientBuilder.addNetworkInterceptor(new HTTPLoggingInterceptor());

        //Add Facebook StethoInterceptor
        okHttpClientBuilder = okHttpClientBuilder.addNetworkInterceptor(new StethoInterceptor());

        final OkHttpClient client = okHttpClientBuilder.build();

        Response response = client.newCall(request).execute();

        // The body is read in full before the status check so failedAuthentication can search its
        // text. string() also closes the body.
        String responseBody = response.body().string();

        // An authentication failure invalidates the token but returns the body without throwing.
        // Any other non-2xx status throws IOException.
        if(failedAuthentication(response, responseBody)) {
            //If we failed authentication, invalidate the session on the local Driver
            CustomLog.i(LOG_TAG, "Authentication failed, invalidating driver session token");
            if(driver != null) {
                driver.invalidateToken();
            }
        } else if (!response.isSuccessful()) {
                throw new IOException("Unsuccessful response code " + response);
        }

        //todo: Consider checking if responseBody is empty
        return responseBody;
    }

    /**
     * True for HTTP 401, or for any response whose body contains "authorisation failed" in any
     * case, with that spelling, even with status 200.
     */
    public static boolean failedAuthentication(Response response, String responseBody) {

        if(response.code() == 401)
            return true;

        if(insensitiveContains(responseBody, "authorisation failed"))
            return true;

        return false;
    }

    /**
     * This method closes rawResourceInputStream, even when the copy fails. An existing file is
     * overwritten, and errors are only logged.
     */
    public static void copyResourceToFilePath(InputStream rawResourceInputStream, String filePath) {

        try {

            final File file = new File(filePath);
            file.setReadable(true);
            file.setWritable(true);
            file.setExecutable(true);

            FileOutputStream outputStream = null;
            byte[] buffer = new byte[1024];
            int length;
            try {
                outputStream = new FileOutputStream(file);
                while ((length = rawResourceInputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } finally {
                rawResourceInputStream.close();
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        }
        catch (Exception e){
            CustomLog.exception(LOG_TAG, e);
        }
    }

    /**
     * Order matters: values to keep are read first, every item is flagged for deletion, storage is
     * cleared, and then the values are written back. A key that was missing reads as "" and comes
     * back as an empty row.
     */
    public static void clearLocalStorage(){

        try{

            //Store rows we want to restore using a HashMap
            HashMap<String,String> preRestoredDeviceTaskRows = new HashMap<>();

            //Store rows we want to restore using a HashMap
            HashMap<String,String> preRestoredPersistentRows = new HashMap<>();

            //Get a realm instance
            Realm realm = Realm.getDefaultInstance();

            // Values are copied into plain HashMaps because Realm results cannot be read after
            // realm.close(). A read failure still lets the clear go ahead.
            try {
                //Get persistent state rows
                RealmResults<LocalStorageItem> preRestoredStorageStringRows = realm.where(LocalStorageItem.class).equalTo("type", "storageString").beginsWith("key", "persistent").findAll();

                //Get deviceTask rows
                RealmResults<LocalStorageItem> realmResultsDeviceTask = realm.where(LocalStorageItem.class).equalTo("type", "deviceTask").findAll();

                if (preRestoredStorageStringRows.size() == 0) {

                    CustomLog.v(LOG_TAG, "no local storage rows found with type storageString and key beginning with persistent, not storing anything for reentry");
                } else {

                    //Store the keys and values in a key-value pair
                    for (LocalStorageItem localStorageItem : preRestoredStorageStringRows.toArray(new LocalStorageItem[preRestoredStorageStringRows.size()])) {
                        preRestoredPersistentRows.put(localStorageItem.getKey(), localStorageItem.getValue());
                    }
                }

                if (realmResultsDeviceTask.size() == 0) {

                    CustomLog.v(LOG_TAG, "no local storage rows found with type storageString and key beginning with persistent, not storing anything for reentry");
                }
                else {

                    //Store the keys and values in a key-value pair
                    for (LocalStorageItem localstorageItem : realmResultsDeviceTask.toArray(new LocalStorageItem[realmResultsDeviceTask.size()])) {

                        preRestoredDeviceTaskRows.put(localstorageItem.getKey(), localstorageItem.getValue());
                    }
                }
            }
            catch (Exception e){

                //Carry on clearing local storage with whatever rows were read
            }
            finally {

                realm.close();
            }

            String downloadWebPackageAfterLogout = Utilities.getStorageString("downloadWebPackageAfterLogout");

            String deviceId = Utilities.getStorageString("deviceId");
            String deviceModel = Utilities.getStorageString("deviceModel");

            String deviceManufacturer = Utilities.getStorageString("deviceManufacturer");
            String braveraApplicationVersion = Utilities.getStorageString("braveraApplicationVersion");
            String operatingSystemVersion = Utilities.getStorageString("operatingSystemVersion");
            String operatingSystemVersionCode = Utilities.getStorageString("operatingSystemVersionCode");
            String userAgent = Utilities.getStorageString("userAgent");
            String rootPath = Utilities.getStorageString("rootPath");
            String gpsLogsPath = Utilities.getStorageString("gpsLogsPath");
            String webPackageRootPath = Utilities.getStorageString("webPackageRootPath");
            String podPhotosPath = Utilities.getStorageString("podPhotosPath");
            String temporaryFilesPath = Utilities.getStorageString("temporaryFilesPath");
            String apiHandlers = Utilities.getStorageString("apiHandlers");
            String defaultTrackingUrl = Utilities.getStorageString("defaultTrackingUrl");
            String defaultRootUrl = Utilities.getStorageString("defaultRootUrl");

            String webViewName = Utilities.getStorageString("webViewName");
            String webViewVersion = Utilities.getStorageString("webViewVersion");
            String webPackageVersion = Utilities.getStorageString("webPackageVersion");
            String webPackageExtractedPath = Utilities.getStorageString("webPackageExtractedPath");
            String webPackageZipPath = Utilities.getStorageString("webPackageZipPath");
            String webPackageDownloadedTimestamp = Utilities.getStorageString("webPackageDownloadedTimestamp");
            String gcmRegistrationId = Utilities.getStorageString("gcmRegistrationId");
            String applicationState = Utilities.getStorageString("applicationState");
            String showErrorOnFailedLogout = Utilities.getStorageString("showErrorOnFailedLogout");
            String hardwareBarcodeScanner = Utilities.getStorageString("hardwareBarcodeScanner");

            String systemWebViewVersion = Utilities.getLocalStorageItem("systemWebViewVersion", "android");
            String requestedLocationAuthorization = Utilities.getLocalStorageItem("requestedLocationAuthorization","android");
            String requestedNotificationAuthorization = Utilities.getLocalStorageItem("requestedNotificationAuthorization","android");

            try {
                //Attempt to clear podPhotos directory
                FileUtils.cleanDirectory(new File(podPhotosPath));
            } catch (IOException e) {
                CustomLog.w(LOG_TAG, "Failed to clear podPhotos directory. Proceeding anyway.");
            }

            //Flag all items for delete
            LocalStorageCacheManager.flagAllItemsForUpdate();

            //Clear all local storage data
            CustomLog.i(LOG_TAG, "Clearing LocalStorage database!");
            LocalStorage localStorageHelper = new LocalStorage();
            localStorageHelper.clear();

            CustomLog.i(LOG_TAG, "Cleared LocalStorage data, restoring persistent values");

            //Update cleared values
            LocalStorageCacheManager.attemptUpdate();

            Utilities.setStorageString("downloadWebPackageAfterLogout", downloadWebPackageAfterLogout);

            Utilities.setStorageString("deviceId", deviceId);
            Utilities.setStorageString("deviceModel", deviceModel);
            Utilities.setStorageString("deviceManufacturer", deviceManufacturer);
            Utilities.setStorageString("braveraApplicationVersion", braveraApplicationVersion);
            Utilities.setStorageString("operatingSystemVersion", operatingSystemVersion);
            Utilities.setStorageString("operatingSystemVersionCode", operatingSystemVersionCode);
            Utilities.setStorageString("userAgent", userAgent);
            Utilities.setStorageString("rootPath", rootPath);
            Utilities.setStorageString("gpsLogsPath", gpsLogsPath);
            Utilities.setStorageString("webPackageRootPath", webPackageRootPath);
            Utilities.setStorageString("podPhotosPath", podPhotosPath);
            Utilities.setStorageString("temporaryFilesPath", temporaryFilesPath);
            Utilities.setStorageString("defaultRootUrl", defaultRootUrl);
            Utilities.setStorageString("defaultTrackingUrl", defaultTrackingUrl);
            Utilities.setStorageString("apiHandlers", apiHandlers);

            Utilities.setStorageString("webViewName", webViewName);
            Utilities.setStorageString("webViewVersion", webViewVersion);
            Utilities.setStorageString("webPackageVersion", webPackageVersion);
            Utilities.setStorageString("webPackageExtractedPath", webPackageExtractedPath);
            Utilities.setStorageString("webPackageZipPath", webPackageZipPath);
            Utilities.setStorageString("webPackageDownloadedTimestamp", webPackageDownloadedTimestamp);
            Utilities.setStorageString("gcmRegistrationId", gcmRegistrationId);
            Utilities.setStorageString("applicationState", applicationState);
            Utilities.setStorageString("showErrorOnFailedLogout", showErrorOnFailedLogout);
            Utilities.setStorageString("hardwareBarcodeScanner", hardwareBarcodeScanner);

            Utilities.setLocalStorageItem("systemWebViewVersion", "android", systemWebViewVersion);
            Utilities.setLocalStorageItem("requestedLocationAuthorization", "android", requestedLocationAuthorization);
            Utilities.setLocalStorageItem("requestedNotificationAuthorization", "android", requestedNotificationAuthorization);

            // Restoring key values into device task
            for (Map.Entry<String, String> entry : preRestoredDeviceTaskRows.entrySet()) {

                String key = entry.getKey();
                String value = entry.getValue();
                Utilities.setLocalStorageItem(key, "deviceTask", value);
            }

            // Restoring key values into state
            for (Map.Entry<String, String> entry : preRestoredPersistentRows.entrySet()) {

                String key = entry.getKey();
                String value = entry.getValue();
                Utilities.setStorageString(key, value);
            }

            CustomLog.d(LOG_TAG, "Finished restoring persistent values");
        }
        catch(Exception e){

            CustomLog.exception(LOG_TAG, e);
        }
    }

    /**
     * This method will get an account feature value
     * @param featureName - Name of feature to get value for
     */
    @JavascriptInterface
    public static String getAccountFeatureValue(String featureName){

        try {

            CustomLog.callingMethod(LOG_TAG);

            // Returns null when no driver JSON is stored. A parse failure goes to ACRA's
            // handleException with endApplication true, which ends the app after reporting.
            String driverJSONString = Utilities.getStorageString("driver");
            if(Utilities.stringIsEmpty(driverJSONString)){

                CustomLog.d(LOG_TAG, "driverJSONString was empty, an online login has not yet been achieved so we can only return null");
                return null;
            }

            JSONObject driverJSON = new JSONObject(driverJSONString);
            return Utilities.getAccountFeatureValueFromJSONObject(featureName, driverJSON);
        }
        catch (Exception e) {
            ACRA.getErrorReporter().handleException(e, true);
        }

        return null;
    }

    /**
     * This method will get an account feature value using a JSONObject
     * @param featureName - Name of feature to get value for, @param account - The JSONObject to use to try and locate the featureName
     */
    @JavascriptInterface
    public static String getAccountFeatureValueFromJSONObject(String featureName, JSONObject account) {

        try {

            CustomLog.callingMethod(LOG_TAG);

            // The expected shape is
            // {"AccountFeatures":{"Feature":[{"Name":..,"Status":1,"Value":..}]}}. A missing part,
            // or Feature not being an array, throws and gives null.
            JSONObject accountFeaturesJSONObject = account.getJSONObject("AccountFeatures");
            final JSONArray feature = accountFeaturesJSONObject.getJSONArray("Feature");
            for(int i = 0; i < feature.length(); i++) {

                final JSONObject featureItem = feature.getJSONObject(i);
                // The first entry with a matching Name decides. Status 1 gives Value or
                // "featuredEnabledWithNoValue", and any other status gives "featureDisabled".
                if(Utilities.compare(featureItem.getString("Name"), featureName)){

                    final int featureItemStatus = featureItem.getInt("Status");
                    if(featureItemStatus == 1){

                        if(featureItem.has("Value")){

                            return featureItem.getString("Value");
                        }
                        else{

                            return "featuredEnabledWithNoValue";
                        }
                    }

                    return "featureDisabled";
                }
            }
        }
        catch(Exception e){

        }

        return null;
    }

    public static JSONObject getAPIHandlerJSONObject(String apiHandler) {

        if (Utilities.stringIsNotEmpty(apiHandler)) {

            String apiHandlersString = getStorageString("apiHandlers");

            if (Utilities.stringIsNotEmpty(apiHandlersString)) {

                try {

                    JSONObject apiHandlersJSON = new JSONObject(apiHandlersString);
                    // getString turns either an embedded object or a string holding JSON into
                    // text, which is then parsed again. An unknown handler or bad JSON is logged
                    // and gives null.
                    String apiHandlerStringValue = apiHandlersJSON.getString(apiHandler);
                    return new JSONObject(apiHandlerStringValue);
                }
                catch (Exception e) {

                    CustomLog.w(LOG_TAG, "getAPIHandler caught exception while trying to get apiHandlers from localStorage!");
                    CustomLog.exception(LOG_TAG, e);
                }
            }
        }

        return null;
    }

    public static String getAPIHandlerURL(String apiHandlerName) {

        CustomLog.callingMethod(LOG_TAG);
        return Utilities.getAPIHandlerProperty(apiHandlerName, "url");
    }

    public static String getAPIHandlerProperty(String apiHandlerName, String apiHandlerProperty) {

        CustomLog.callingMethod(LOG_TAG);

        try {
            JSONObject apiHandlerJSONObject = getAPIHandlerJSONObject(apiHandlerName);
            // A missing property throws and gives null, the same result as a missing handler.
            return (apiHandlerJSONObject != null) ? apiHandlerJSONObject.getString(apiHandlerProperty) : null;
        }
        catch (Exception e) {

            CustomLog.w(LOG_TAG, "getAPIHandlerURL failed to get property: " + apiHandlerProperty + " from apiHandler: " + apiHandlerName);
            CustomLog.exception(LOG_TAG, e);
        }

        return null;
    }

    // Convert each byte in the array to a 2 digit hex string and concatenate them
    public static String bytesToHexString(byte[] bytes){

        String hexString = "";

        if (bytes != null){

            for (Byte b : bytes) {

                // For example, {0x0A, (byte)0xFF} gives "0AFF". The mask keeps negative bytes to
                // two digits. Null or empty input gives "".
                hexString += String.format("%02X", b & 0xFF);
            }
        }

        return hexString;
    }

    /**
     * Encode a byte array to base64 String, this process is symmetric with the Base64.decode method
     */
    public static String encodeBytesToBase64String(byte[] bytes) {
        if (bytes == null){
            return null;
        }

        // NO_WRAP leaves out line breaks, so the output is a single line. Null gives null.
        return Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }

    /**
     * Decode a base64 encoded string to a byte array, this process is symmetric with the Base64.encode method
     */
    public static byte[] decodeBase64StringToBytes(String base64String){

        // Input must be Base64 without line breaks to match encodeBytesToBase64String. Malformed
        // input makes decode throw IllegalArgumentException.
        return Base64.decode(base64String, android.util.Base64.NO_WRAP);
    }
}
