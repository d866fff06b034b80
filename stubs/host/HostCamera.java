/*
 * Stands in for the device's camera (part of the host launcher, see Launcher.java): Robolectric's
 * camera has no picture, no cameras and no preview surface. This shadow of android.hardware.Camera
 * gives the device one back camera (mounted at 90 degrees), shows the scene the run puts in front of
 * it (show: an image file's bytes, JPEG or any format BitmapFactory reads), hands a preview frame to
 * the preview callback whenever the preview starts or the scene changes (the frame's bytes are the
 * scene's JPEG: the app reads no frame content), answers takePicture with the scene as a JPEG and
 * reports every auto focus as focused, each later on the main looper as a camera would.
 * Preview (nested) is the TextureView the preview shows on: it reports its surface available to a
 * listener once it is set and the view is on screen, and getBitmap gives the scene at the asked size.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

    /** The scene in front of the camera, as a JPEG; null until the run shows one. */
    static byte[] scene;
    /** The camera whose preview runs, if any. */
    private static HostCamera previewing;

    @RealObject private Camera realCamera;

    /** Puts an image in front of the camera; a running preview gets a frame of it. */
    public static void show(byte[] image) {
        if (image.length < 2 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            BitmapFactory.decodeByteArray(image, 0, image.length).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            image = jpeg.toByteArray();
        }
        scene = image;
        if (previewing != null) {
            previewing.invokePreviewCallback(scene);
        }
    }

    @Resetter
    public static void reset() {
        scene = null;
        previewing = null;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            addCameraInfo(0, back);
        }
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        previewing = this;
        later(() -> {
            if (previewing == this && scene != null) {
                invokePreviewCallback(scene);
            }
        });
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this) {
            previewing = null;
        }
    }

    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        later(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null && scene != null) {
                jpeg.onPictureTaken(scene, realCamera);
            }
        });
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        later(() -> {
            if (hasRequestedAutoFocus()) {
                invokeAutoFocusCallback(true, realCamera);
            }
        });
    }

    private static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {

        @RealObject private TextureView realView;

        @Implementation
        protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
            reflector(TextureViewReflector.class, realView).setSurfaceTextureListener(listener);
            if (listener == null) {
                return;
            }
            Runnable available = () -> later(() -> {
                if (realView.getSurfaceTextureListener() == listener) {
                    listener.onSurfaceTextureAvailable(new SurfaceTexture(0), realView.getWidth(), realView.getHeight());
                }
            });
            if (realView.isAttachedToWindow()) {
                available.run();
                return;
            }
            realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    view.removeOnAttachStateChangeListener(this);
                    available.run();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                }
            });
        }

        @Implementation
        protected Bitmap getBitmap(int width, int height) {
            if (scene == null) {
                return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(scene, 0, scene.length), width, height, true);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener);
    }
}
