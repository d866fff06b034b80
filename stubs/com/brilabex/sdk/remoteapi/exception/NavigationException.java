// Stand-in for the truck navigation app's remote API NavigationException (com.brilabex.sdk.remoteapi.exception), which is not served here.
package com.brilabex.sdk.remoteapi.exception;

public class NavigationException extends Exception {
}
