// Stand-in for the truck navigation app's remote API entry point (com.brilabex.sdk.remoteapi), which is not served here.
// connect() connects at once, calling onServiceConnected before it returns, when the app's package
// (the pkg given to init) is installed on the host; otherwise it does nothing. The app counts as
// running from its first connection on.
package com.brilabex.sdk.remoteapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;

public class Api {

    private static Api current;
    private static boolean applicationRunning;

    private final Context context;
    private final String pkg;
    private final ApiCallback callback;
    private boolean connected;

    private Api(Context context, String pkg, ApiCallback callback) {
        this.context = context;
        this.pkg = pkg;
        this.callback = callback;
    }

    public static Api init(Context context, String pkg, String serviceClass, ApiCallback callback) {
        current = new Api(context, pkg, callback);
        return current;
    }

    public void connect() {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        connected = true;
        applicationRunning = true;
        callback.onServiceConnected();
    }

    public void disconnect() {
        if (!connected) {
            throw new IllegalArgumentException("Service not registered");
        }
        connected = false;
    }

    public void registerCallback() throws RemoteException {
    }

    public void show(boolean value) throws RemoteException {
    }

    public static boolean isApplicationRunning(int timeout) throws GeneralException {
        if (current == null) {
            throw new IllegalStateException("Api.init has not been called");
        }
        return applicationRunning;
    }
}
