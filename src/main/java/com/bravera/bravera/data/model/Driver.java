/*
 * Driver identity and authentication token loaded from local storage strings. retrieveFromDatabase
 * rebuilds the id and account id from stored JSON and attaches the token kept for that driver.
 * Token expiry is a separate flag for each id, read and set through storage.
 */
package com.bravera.bravera.data.model;

import com.bravera.bravera.data.StorageStringKeys;
import com.bravera.bravera.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class Driver {
    private String authenticationToken;
    private final Integer id;
    private final Integer accountId;


    public Driver(Integer id, Integer accountId) {
        this.id = id;
        this.accountId = accountId;
    }

    /**
     * Both ids are read as strings and parsed, so a missing field or non-numeric text returns null
     * instead of throwing. An empty stored token becomes null, which makes hasValidToken false.
     */
    public static Driver retrieveFromDatabase() {
        String serialisedDriver = Utilities.getStorageString(StorageStringKeys.Driver);

        try {
            JSONObject jsonObject = new JSONObject(serialisedDriver);
            Driver driver = new Driver(
                    Integer.parseInt(jsonObject.getString("id")),
                    Integer.parseInt(jsonObject.getString("AccountId"))
            );

            String driverToken = Utilities.getStorageString(StorageStringKeys.Driver + "Token" + driver.getId());

            if (driverToken.isEmpty()) {
                driver.setToken(null);
            } else {
                driver.setToken(driverToken);
            }

            return driver;
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }

    public void setToken(String token) {
        authenticationToken = token;
    }

    public boolean hasValidToken() {
        return authenticationToken != null;
    }

    /**
     * Independent of the in-memory token: the flag is stored under tokenExpired + id, e.g.
     * tokenExpired42, and only the exact text true counts.
     */
    public boolean tokenIsExpired() {
        return Utilities.getStorageString("tokenExpired" + id).equals("true");
    }

    public void invalidateToken() {
        Utilities.setStorageString("tokenExpired" + id, "true");
    }

    public Integer getId() {
        return id;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public String getToken() {
        return authenticationToken;
    }


}
