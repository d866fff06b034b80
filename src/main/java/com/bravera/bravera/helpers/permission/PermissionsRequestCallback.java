package com.bravera.bravera.helpers.permission;

/**
 * PermissionsRequestCallback:
 * Callback interface for PermissionRequest objects.
 */
public interface PermissionsRequestCallback {
    /**
     * Reports that at least one requested permission was not granted.
     */
    void anyPermissionsDenied();
    void allPermissionsGranted();
}
