package com.bravera.bravera.helpers.navigation;

import org.json.JSONObject;

/**
 * A destination for the navigation applications, built from the JSON object the page sends.
 * Every value is optional: a missing or empty string is null, and a missing or unreadable
 * coordinate is null.
 */
public class Address {

    private static final String KEY_NAME = "name";
    private static final String KEY_ADDRESS1 = "address1";
    private static final String KEY_CITY = "city";
    private static final String KEY_REGION = "region";
    private static final String KEY_POSTCODE = "postcode";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_FULL_ADDRESS = "fullAddress";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    private String name;
    private String address1;
    private String city;
    private String region;
    private String postcode;
    /**
     * The country's English display name, for example "United Kingdom".
     */
    private String country;
    private String fullAddress;
    private Double latitude;
    private Double longitude;

    private Address() {
    }

    /**
     * Never returns null. Coordinates may be given as numbers or numeric strings.
     * @param addressJSON The address as sent by the page
     * @return The Address holding whichever values were present
     */
    public static Address createFromJsonObject(JSONObject addressJSON) {
        Address address = new Address();
        address.name = optStringOrNull(addressJSON, KEY_NAME);
        address.address1 = optStringOrNull(addressJSON, KEY_ADDRESS1);
        address.city = optStringOrNull(addressJSON, KEY_CITY);
        address.region = optStringOrNull(addressJSON, KEY_REGION);
        address.postcode = optStringOrNull(addressJSON, KEY_POSTCODE);
        address.country = optStringOrNull(addressJSON, KEY_COUNTRY);
        address.fullAddress = optStringOrNull(addressJSON, KEY_FULL_ADDRESS);
        address.latitude = optDoubleOrNull(addressJSON, KEY_LATITUDE);
        address.longitude = optDoubleOrNull(addressJSON, KEY_LONGITUDE);
        return address;
    }

    private static String optStringOrNull(JSONObject jsonObject, String key) {
        // isNull also covers a JSON null, which optString would turn into the text "null".
        if (jsonObject == null || jsonObject.isNull(key)) {
            return null;
        }
        String value = jsonObject.optString(key);
        return value.isEmpty() ? null : value;
    }

    private static Double optDoubleOrNull(JSONObject jsonObject, String key) {
        if (jsonObject == null || jsonObject.isNull(key)) {
            return null;
        }
        double value = jsonObject.optDouble(key);
        return Double.isNaN(value) ? null : value;
    }

    public String getName() {
        return this.name;
    }

    public String getAddress1() {
        return this.address1;
    }

    public String getCity() {
        return this.city;
    }

    public String getRegion() {
        return this.region;
    }

    public String getPostcode() {
        return this.postcode;
    }

    public String getCountry() {
        return this.country;
    }

    public String getFullAddress() {
        return this.fullAddress;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    @Override
    public String toString() {
        return "Address{" +
                "name=" + this.name +
                ", address1=" + this.address1 +
                ", city=" + this.city +
                ", region=" + this.region +
                ", postcode=" + this.postcode +
                ", country=" + this.country +
                ", fullAddress=" + this.fullAddress +
                ", latitude=" + this.latitude +
                ", longitude=" + this.longitude +
                "}";
    }
}
