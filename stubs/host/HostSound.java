/*
 * Stands in for the device's speaker (part of the host launcher, see Launcher.java): a shadow of
 * SoundPool that prints each sound played (SOUND) with the raw resource it was loaded from and the
 * volumes the app asked for.
 */
package host;

import android.content.Context;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class HostSound extends ShadowSoundPool {

    private final Map<Integer, Integer> resources = new HashMap<>();

    @Implementation
    protected int load(Context context, int resId, int priority) {
        int soundId = super.load(context, resId, priority);
        resources.put(soundId, resId);
        return soundId;
    }

    @Implementation
    protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        Integer resId = resources.get(soundId);
        Host.print("SOUND", (resId == null ? "sound " + soundId : RuntimeEnvironment.getApplication().getResources().getResourceName(resId))
                + " volume " + leftVolume + "/" + rightVolume);
        return super._play(soundId, leftVolume, rightVolume, priority, loop, rate);
    }
}
