package studio.talvelix;

import android.Manifest;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the permissions a user grants and the cameras a device has. */
final class Device {
    static final String[] ALL = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Adds camera id with focus modes and the given extra key/value parameters for every later open. */
    static void camera(int id, int facing, int orientation, String... keyValues) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        params.set("focus-mode-values", "auto,macro,continuous-picture,continuous-video");
        params.set("focus-mode", "auto");
        params.set("max-num-focus-areas", "1");
        for (int i = 0; i < keyValues.length; i += 2) {
            params.set(keyValues[i], keyValues[i + 1]);
        }
        camera.setParameters(params);
        camera.release();
    }
}
