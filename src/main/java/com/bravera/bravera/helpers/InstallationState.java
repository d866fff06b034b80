/*
 * Looks up, through PackageManager, the package name of the installer recorded for this app's own
 * package and returns whatever the platform reports.
 */
package com.bravera.bravera.helpers;

import android.content.Context;

public class InstallationState {
    private final Context context;

    public InstallationState(Context context) {
        this.context = context;
    }

    public String getInstallerPackageName() {
        return context
                .getPackageManager()
                .getInstallerPackageName(context.getPackageName());
    }
}
