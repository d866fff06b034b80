package com.bravera.bravera.helpers.navigation;

/**
 * Navigation callback, for async event handling
 */
public abstract class NavigationCallback {

    /** Called when navigation to the given address was successfully launched */
    public abstract void onNavigationSuccess();

    /** Called when navigation to the given address failed to launch */
    public abstract void onNavigationError();

    /** Called when a connection could not be established to either the navigation or geocoding service */
    public abstract void onConnectionError();

    /** Called when geocoding of the given address failed */
    public abstract void onGeocodeError();

}
