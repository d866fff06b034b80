/*
 * Static helpers that each build one platform object (a notification style, a notification
 * channel, remote-user info or a class loader) or obtain a collection's spliterator, so that a
 * caller reaches that API through a single call. The overloads share the name m and differ only by
 * parameter list, and no state is kept.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.media.session.MediaSessionManager;

import dalvik.system.DelegateLastClassLoader;

import java.util.Collection;
import java.util.Spliterator;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }

    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    /**
     * Calls the collection's own spliterator method, so any override that collection defines is
     * the one used.
     */
    public static /* synthetic */ Spliterator m(Collection collection) {
        return collection.spliterator();
    }

    public static /* synthetic */ void m_2() {
    }
}
