/*
 * Pairs a fixed set of permission names with a callback, and checks the names and grant codes
 * returned by a request against that set. Both checks ignore order and any extra names in the
 * results.
 */
package com.bravera.bravera.helpers.permission;

import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

/**
 * PermissionsRequest:
 * An object that holds a set of permissions, and a callback for the outcome of requesting them.
 */
public class PermissionsRequest {
    private final String[] permissions;
    private final PermissionsRequestCallback permissionsRequestCallback;

    public PermissionsRequest(String[] permissions, PermissionsRequestCallback permissionsRequestCallback) {
        this.permissions = permissions;
        this.permissionsRequestCallback = permissionsRequestCallback;
    }

    public String[] getPermissions() { return permissions; }

    public PermissionsRequestCallback getPermissionsRequestCallback() { return permissionsRequestCallback; }

    /**
     * True when every held permission appears among the result names; an empty held set matches
     * any results.
     */
    public boolean matchesWithPermissionResults(String[] permissionResults) {
        List<String> permissionResultsArray = Arrays.asList(permissionResults);

        for (String p : permissions) {
            if (!permissionResultsArray.contains(p)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each held permission must appear at least once and every occurrence must be granted; the two
     * arrays are read by shared index. Example: held {A,B}, names {B,A,C}, codes {0,0,-1} gives
     * true, because C is not held.
     */
    public boolean permissionResultsAreAllGranted(String[] permissionResults, int[] grantPermissionResults) {
        for (String permission : permissions) {
            boolean found = false;

            for (int i = 0; i < permissionResults.length; i++) {
                if (permission.equals(permissionResults[i])) {
                    if (grantPermissionResults[i] != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }

                    found = true;
                }
            }

            if (!found) {
                return false;
            }
        }

        return true;
    }
}
