/*
 * Five login and verification states that AuthorizationContext resolves a device into.
 */
package com.bravera.bravera.context.Authorization;

public enum AuthorizationState {
    LOGGED_IN_VERIFIED,
    LOGGED_IN_EXPIRED,
    LOGGED_IN_UNVERIFIED,
    LOGGED_OUT_VERIFIED,
    LOGGED_OUT_UNVERIFIED;
}
