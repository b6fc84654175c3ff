/*
 * Walks the entry flow: the splash screen chooses the permissions screen or the camera screen by
 * camera permission, the permissions screen waits until all three of its permissions are granted,
 * and the camera screen shows a loaded interstitial when the gallery or the viewer starts, at most
 * once a minute. Permissions granted through Device stay granted for the rest of a test, so later
 * builds see them.
 */
package studio.talvelix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, the permissions screen and the interstitial on the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    /**
     * Idles the main looper so posted starts happen, skips started intents without a component and
     * returns the class name of the next one, or null when none was started.
     */
    private static String nextScreen(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashOpensCameraScreenOnlyWithCameraPermission() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No permission granted yet, so the splash routes to the permissions screen.
        assertEquals(PermissionsActivity.class.getName(), nextScreen(splash));

        Device.grant(Manifest.permission.CAMERA);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
    }

    @Test
    public void permissionsScreenOpensCameraOnceAllAreGranted() {
        Activity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        Device.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grants two permissions and reports the third refused; the handler returns on the -1
        // without opening anything.
        screen.onRequestPermissionsResult(300, Device.ALL, new int[]{0, 0, -1});
        assertNull(nextScreen(screen));
        assertFalse(screen.isFinishing());

        Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The button check now finds all three granted, opens the camera screen and finishes.
        screen.findViewById(R.id.btnGrant).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void galleryMakesCameraScreenShowALoadedAdOncePerMinute() {
        Device.grant(Device.ALL);
        Device.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Read by reflection because the field is private.
        InterstitialAd ad = ReflectionHelpers.getField(main, "mInterstitialAd");
        assertTrue(ad.isLoaded());

        // Starting the gallery makes the camera screen show its loaded ad and record the time.
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        long shown = ReflectionHelpers.getField(main, "lastAdShowTime");
        assertTrue(shown > 0);
        // Shown and closed: the next one is loaded at once.
        assertTrue(ad.isLoaded());

        // Coming back within the minute starts nothing new, so the recorded time stays the same.
        gallery.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, (long) ReflectionHelpers.getField(main, "lastAdShowTime"));

        // A minute later (the screen reads the wall clock).
        ReflectionHelpers.setField(main, "lastAdShowTime", shown - 60001);
        // With the last show moved 60001 ms back, just past a minute, the viewer's start shows the
        // ad again; since the value was set below shown, reading at least shown proves it was
        // rewritten.
        Robolectric.buildActivity(PhotoViewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((long) ReflectionHelpers.getField(main, "lastAdShowTime") >= shown);
    }
}
