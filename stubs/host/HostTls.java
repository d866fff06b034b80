/*
 * Part of the host launcher (see Launcher.java): the host's JVM runs OkHttp on its Conscrypt platform,
 * which cannot find the trust manager of a socket factory that wraps another (ACRA's
 * ProtocolSocketFactoryWrapper, set on the app's OkHttp-backed HttpsURLConnection). OkHttp's Android
 * platform finds it through the wrapper's "delegate"; this does the same, so ACRA's reports reach
 * the server as on a device. It applies to every test and the launcher (src/test/resources/robolectric.properties).
 */
package host;

import java.lang.reflect.Field;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "okhttp3.internal.platform.ConscryptPlatform", isInAndroidSdk = false)
public class HostTls {

    @Implementation
    protected X509TrustManager trustManager(SSLSocketFactory factory) throws Exception {
        Object delegate = field(factory, "delegate");
        Object parameters = field(delegate != null ? delegate : factory, "sslParameters");
        return parameters == null ? null : (X509TrustManager) field(parameters, "x509TrustManager");
    }

    private static Object field(Object instance, String name) throws Exception {
        for (Class<?> type = instance.getClass(); type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(instance);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
