/*
 * Part of the host launcher (see Launcher.java): keeps the app's data folder where the run says
 * (--data DIR gives DIR/app), as a device keeps it between starts, instead of a new temporary one;
 * the app's external files folder likewise (DIR/external/files).
 */
package host;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {

    static final File appData = new File(System.getProperty("host.appData"));

    @Implementation
    protected File getDataDir() {
        appData.mkdirs();
        return appData;
    }

    @Implementation
    protected File getExternalFilesDir(String type) {
        File dir = new File(appData.getParentFile(), "external/files" + (type == null ? "" : "/" + type));
        dir.mkdirs();
        return dir;
    }
}
