package com.bravera.bravera.context.Authorization;

import com.bravera.bravera.data.LocalStorage;
import com.bravera.bravera.data.model.Driver;

/**
 * Derives the driver's authorization state from the stored driver and from the "loginOnline",
 * "lastUsername" and "lastPassword" values in local storage.
 */
public class AuthorizationContext {
    private final LocalStorage localStorage;
    private final Driver driver;

    /**
     * Creates a new authorization context from local storage and the stored driver.
     */
    public static AuthorizationContext getContext() {
        // Each call builds a new context, so nothing is kept between calls and the result reflects
        // storage at the moment of the call.
        return new AuthorizationContext(
                new LocalStorage(),
                Driver.retrieveFromDatabase()
        );
    }

    public AuthorizationContext(LocalStorage localStorage, Driver driver) {
        this.localStorage = localStorage;
        this.driver = driver;
    }

    /**
     * Tells us if the device is allowed to perform cached operations that would
     * have to be uploaded.
     */
    public boolean authorizedToPostData() {
        // Only LOGGED_IN_VERIFIED allows posting. An expired token, an offline login or a missing
        // online token all block it.
        return getAuthorizationState() == AuthorizationState.LOGGED_IN_VERIFIED;
    }

    /**
     * Returns the current authorization state.
     */
    public AuthorizationState getAuthorizationState() {
        // Order matters. An expired token is reported before any other logged-in state, even for
        // an online login. Verified is tested before unverified because loggedInUnverified also
        // matches an online login without a valid token.
        if (loggedInExpired()) {
            return AuthorizationState.LOGGED_IN_EXPIRED;
        } else if (loggedInVerified()) {
            return AuthorizationState.LOGGED_IN_VERIFIED;
        } else if (loggedInUnverified()) {
            return AuthorizationState.LOGGED_IN_UNVERIFIED;
        } else if (loggedOutWithVerifiedCredentials()) {
            return AuthorizationState.LOGGED_OUT_VERIFIED;
        } else {
            // Reached when there is no driver and either stored credential is empty. It is also
            // reached by a logged-in driver whose "loginOnline" value is neither "true" nor
            // "false", for example "" when the value was never set.
            return AuthorizationState.LOGGED_OUT_UNVERIFIED;
        }
    }

    /**
     * Returns true if we are logged out and have stored offline credentials.
     */
    private boolean loggedOutWithVerifiedCredentials() {
        return loggedOut() && hasOfflineLogoutCredentials();
    }

    /**
     * Returns true if we are logged in and our token has expired.
     */
    private boolean loggedInExpired() {
        return loggedIn() && driver.tokenIsExpired();
    }

    /**
     * Returns true if we are online and logged in and our token is valid.
     */
    private boolean loggedInVerified() {
        return loggedInOnline() && driver.hasValidToken();
    }

    /**
     * Returns true if we are logged in offline, or logged in online without a
     * valid token.
     */
    private boolean loggedInUnverified() {
        return loggedInOffline() || loggedInWithoutVerifiedToken();
    }

    /**
     * Returns true if we are logged in online but our token is invalid
     * (unverified).
     */
    private boolean loggedInWithoutVerifiedToken() {
        return loggedInOnline() && !driver.hasValidToken();
    }

    /**
     * Returns true if a last username and a last password are stored.
     */
    private boolean hasOfflineLogoutCredentials() {
        // Both values must be non-empty. An unset key reads as "", so it counts as missing.
        return (
            !getValueFromLocalStorage("lastUsername").equals("") &&
            !getValueFromLocalStorage("lastPassword").equals("")
        );
    }

    /**
     * Returns true if we are logged in and the user chose to login online.
     */
    private boolean loggedInOnline() {
        return (
            loggedIn() &&
            getValueFromLocalStorage("loginOnline").equals("true")
        );
    }

    /**
     * Returns true if we are logged in and the user chose to login offline.
     */
    private boolean loggedInOffline() {
        return (
            loggedIn() &&
            getValueFromLocalStorage("loginOnline").equals("false")
        );
    }

    /**
     * Returns true if we are logged in.
     */
    private boolean loggedIn() {
        // Login is decided only by whether a driver record exists. The token is checked
        // separately.
        return driver != null;
    }

    /**
     * Returns true if we are logged out.
     */
    private boolean loggedOut() {
        return driver == null;
    }

    /**
     * Returns the string value from localstorage for that key. Empty string if
     * nothing has been set.
     */
    private String getValueFromLocalStorage(String key) {
        // Every flag is read with the "storageString" type. A missing item or a failed read comes
        // back as "".
        return localStorage.getItem(key, "storageString");
    }
}
