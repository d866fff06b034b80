/*
 * Reports whether notifications can be used: isAvailable and isRegistered return true without any
 * check. isAuthorized asks the platform whether POST_NOTIFICATIONS is granted for the given
 * context. isAbleToRequestAuthorization reads a stored flag so that a request is offered only
 * until that flag is recorded as "true".
 */
package com.bravera.bravera.helpers.notification;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.bravera.bravera.data.LocalStorage;

public class NotificationServiceState {
    private final LocalStorage localStorage;
    private final Context context;

    public NotificationServiceState(Context context, LocalStorage localStorage) {
        this.context = context;
        this.localStorage = localStorage;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isRegistered() {
        return true;
    }

    public boolean isAuthorized() {
        int permissionCheckResult = ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS");

        return permissionCheckResult == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAbleToRequestAuthorization() {
        String requestedNotificationAuthorization = localStorage.getItem("requestedNotificationAuthorization", "android");

        // Any stored value other than exactly "true", such as "false", still allows a request.
        return !requestedNotificationAuthorization.equals("true");
    }
}
