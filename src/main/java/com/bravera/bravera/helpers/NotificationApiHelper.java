/*
 * Static wrappers that pass their arguments straight to Android notification and
 * foreground-service APIs, each a single call holding no state.
 */
package com.bravera.bravera.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

import com.bravera.bravera.services.LocationService;

public final class NotificationApiHelper {

    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * NotificationChannel exists only from API 26, so Utilities.sendNotification calls this inside
     * its SDK_INT >= O check.
     */
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void noOp() {}

    /**
     * The three-argument startForeground needs API 29 or later.
     */
    public static void startForegroundWithType(LocationService locationService, int notificationId, Notification notification, int foregroundType) {
        locationService.startForeground(notificationId, notification, foregroundType);
    }
}
