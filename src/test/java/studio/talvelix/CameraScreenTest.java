/*
 * Exercises the camera screen's controls under Robolectric: each test registers shadow cameras
 * with focus support and optional white-balance and exposure parameters, builds the screen with
 * all permissions granted, then drives its views and reads the resulting camera parameters through
 * the private controller. The main looper is idled by hand, for zero time to flush posted work or
 * for a second to let timed work run, and autofocus requests, which come from a real-time thread,
 * are polled for. Covers hidden controls on a bare camera, the exposure bar, the white-balance
 * list, tap and motion focus, the torch, switching cameras, the storage hint and restoring
 * settings after recreation.
 */
package studio.talvelix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import studio.talvelix.camera.CameraController;
import studio.talvelix.camera.PrefsHelper;
import studio.talvelix.widgets.TypefaceCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    /**
     * Three white-balance modes with auto selected, and an exposure compensation range of -12 to
     * 12 starting at 0.
     */
    private static final String[] FULL = {"whitebalance-values", "auto,cloudy-daylight,fluorescent",
            "whitebalance", "auto", "min-exposure-compensation", "-12", "max-exposure-compensation", "12",
            "exposure-compensation", "0"};
    private ActivityController<MainActivity> screen;

    /** Cameras 0..n-1 (0 back, 1 front) with the given parameters, then the camera screen. */
    private MainActivity start(int cameras, String... params) {
        Device.grant(Device.ALL);
        for (int id = 0; id < cameras; id++) {
            // The id doubles as the facing value: 0 is CAMERA_FACING_BACK and 1 is
            // CAMERA_FACING_FRONT.
            Device.camera(id, id, 90, params);
        }
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Flushes work the screen posted while opening the camera.
        idle(Duration.ZERO);
        return screen.get();
    }

    @After
    public void pause() {
        // Every test calls start, so screen is set by the time this runs.
        screen.pause();
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static Camera camera(MainActivity main) {
        return ((CameraController) ReflectionHelpers.getField(main, "cameraController")).getCamera();
    }

    private static void setFlash(boolean present) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, present);
    }

    /** A row as the laid-out list shows it. */
    private static TextView row(ListView list, int position) {
        // List rows exist only after a layout pass, which idling the looper runs.
        idle(Duration.ZERO);
        return list.getChildAt(position).findViewById(R.id.titleTextView);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Waits for the focus timer (a real-time thread) to ask the camera to focus. */
    private static void awaitAutoFocus(Camera camera) throws InterruptedException {
        // Up to 200 polls of 50 ms, about ten seconds, idling the looper each time.
        for (int i = 0; i < 200 && !shadowOf(camera).hasRequestedAutoFocus(); i++) {
            Thread.sleep(50);
            idle(Duration.ZERO);
        }
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    private static void switchCamera(MainActivity main) {
        main.findViewById(R.id.btnSwitchCamera).performClick();
        // One second of looper time lets the release of one camera and the opening of the other
        // complete.
        idle(Duration.ofSeconds(1));
    }

    @Test
    public void cameraWithoutExtrasHidesTheirControlsAndFlashlessDeviceSaysSo() {
        setFlash(false);
        // One camera hides the switch button; equal min and max compensation hide the exposure
        // bar; no white-balance values hide both white-balance controls.
        MainActivity main = start(1, "min-exposure-compensation", "0", "max-exposure-compensation", "0");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnSwitchCamera).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.txtLightMode).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.imgWBArrow).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.exposureSeekBar).getVisibility());

        main.findViewById(R.id.txtFlash).performClick();
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exposureBarWritesTheMappedCompensation() {
        MainActivity main = start(1, FULL);
        SeekBar bar = main.findViewById(R.id.exposureSeekBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 75 percent of the way through the -12 to 12 range gives compensation 6.
        bar.setProgress(75);
        assertEquals(6, camera(main).getParameters().getExposureCompensation());
    }

    @Test
    public void whiteBalanceListShowsModesAndPicksOne() {
        MainActivity main = start(1, FULL);
        ViewGroup box = main.findViewById(R.id.dialogContainer);
        // The arrow inserts the white-balance ListView as the container's first child.
        main.findViewById(R.id.imgWBArrow).performClick();
        ListView list = (ListView) box.getChildAt(0);
        assertEquals(3, list.getCount());
        // The current mode, auto, is row 0 and is shown selected.
        assertTrue(row(list, 0).isSelected());
        // Mode names are shown in upper case with hyphens turned into spaces.
        assertEquals("CLOUDY DAYLIGHT", row(list, 1).getText().toString());
        assertFalse(row(list, 1).isSelected());

        // Picking row 1 writes that mode to the camera and removes the list.
        list.performItemClick(null, 1, 1);
        assertEquals("cloudy-daylight", camera(main).getParameters().getWhiteBalance());
        assertEquals(0, box.getChildCount());

        // The label opens the same list, now marking row 1; a second tap closes it.
        main.findViewById(R.id.txtLightMode).performClick();
        assertTrue(row((ListView) box.getChildAt(0), 1).isSelected());
        main.findViewById(R.id.txtLightMode).performClick();
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void tapFocusesWithAutoFocusOffAndMovementThenStillnessWithItOn() throws Exception {
        MainActivity main = start(1, FULL);
        Camera camera = camera(main);
        View preview = ((ViewGroup) main.findViewById(R.id.layRoot)).getChildAt(0);
        ImageView frame = main.findViewById(R.id.imgFocus);
        View autoFocus = main.findViewById(R.id.txtAutoFocus);
        // One tap turns continuous autofocus off, leaving it unselected.
        autoFocus.performClick();
        assertFalse(autoFocus.isSelected());

        for (boolean success : new boolean[]{true, false}) {
            // A touch at a quarter of the width and half the height maps to x -500 and y 0 in the
            // camera's -1000 to 1000 area space, giving a zero-size area with weight 1000.
            touch(preview, MotionEvent.ACTION_DOWN, preview.getWidth() / 4f, preview.getHeight() / 2f);
            assertEquals("(-500,0,-500,0,1000)", camera.getParameters().get("focus-areas"));
            assertEquals("auto", camera.getParameters().getFocusMode());
            assertEquals(View.VISIBLE, frame.getVisibility());
            awaitAutoFocus(camera);
            // The callback result picks the frame's drawable, and one more second hides the frame.
            shadowOf(camera).invokeAutoFocusCallback(success, camera);
            assertEquals(success ? R.drawable.focus_succeed : R.drawable.focus_failed,
                    shadowOf(frame.getDrawable()).getCreatedFromResId());
            idle(Duration.ofSeconds(1));
            assertEquals(View.GONE, frame.getVisibility());
        }

        // Turning autofocus back on makes the screen react to the accelerometer.
        autoFocus.performClick();
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        main.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[]{0, 0, 9.8f}).build());
        // The second reading moves x by 2, which counts as movement; the focus request then
        // follows from the timer.
        main.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[]{2, 0, 9.8f}).build());
        awaitAutoFocus(camera);
    }

    @Test
    public void flashLabelTogglesTheTorch() {
        // The device reports a flash, so the label toggles the torch instead of toasting.
        setFlash(true);
        MainActivity main = start(1, FULL);
        TextView flash = main.findViewById(R.id.txtFlash);
        flash.performClick();
        assertEquals("torch", camera(main).getParameters().getFlashMode());
        assertEquals("ON", flash.getText().toString());
        flash.performClick();
        assertEquals("off", camera(main).getParameters().getFlashMode());
        assertEquals("OFF", flash.getText().toString());
    }

    @Test
    public void switchOpensTheOtherCameraWithItsStoredWhiteBalance() {
        // A stored white balance for camera 1, written before start resets both cameras to auto.
        PrefsHelper.putString(RuntimeEnvironment.getApplication(), "currentWhiteBalanceCam1", "fluorescent");
        MainActivity main = start(2, FULL);
        Camera back = camera(main);
        switchCamera(main);
        // The first camera is released before camera 1 is opened.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("fluorescent", camera(main).getParameters().getWhiteBalance());
    }

    @Test
    public void refusedStorageShowsHintThatOpensSettingsAndBackClosesItFirst() {
        MainActivity main = start(1, FULL);
        ViewGroup hint = main.findViewById(R.id.layInfo);
        // Request code 100 refused: the hint shows the capture permission text.
        main.onRequestPermissionsResult(100, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{-1});
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(main.getString(R.string.capture_permission),
                ((TextView) main.findViewById(R.id.txtInfo)).getText().toString());
        // Back closes an open hint instead of the screen.
        main.onBackPressed();
        assertEquals(View.GONE, hint.getVisibility());
        assertFalse(main.isFinishing());

        main.onRequestPermissionsResult(100, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{-1});
        // The hint's second child opens this app's details in system settings and hides the hint.
        hint.getChildAt(1).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:studio.talvelix", settings.getDataString());
        assertEquals(View.GONE, hint.getVisibility());
        // With no hint showing, Back finishes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsSurviveTheScreenBeingRecreated() {
        // Changes to be restored: camera 1, zoom from a 150 px drag, autofocus off, the third
        // white-balance mode and exposure progress 75.
        MainActivity main = start(2, FULL);
        switchCamera(main);
        View roller = main.findViewById(R.id.roll);
        touch(roller, MotionEvent.ACTION_DOWN, 100, 10);
        touch(roller, MotionEvent.ACTION_MOVE, 250, 10);
        main.findViewById(R.id.txtAutoFocus).performClick();
        main.findViewById(R.id.txtLightMode).performClick();
        ((ListView) ((ViewGroup) main.findViewById(R.id.dialogContainer)).getChildAt(0)).performItemClick(null, 2, 2);
        ((SeekBar) main.findViewById(R.id.exposureSeekBar)).setProgress(75);
        // Destroying the screen leaves only what it saved to be restored.
        screen.pause().stop().destroy();

        // start() resets the cameras to auto white balance and no compensation.
        main = start(2, FULL);
        // Every value below comes from stored settings, because start has just rewritten the
        // cameras' own parameters.
        assertEquals("2.5x", ((TextView) main.findViewById(R.id.txtZoom)).getText().toString());
        assertFalse(main.findViewById(R.id.txtAutoFocus).isSelected());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("fluorescent", camera(main).getParameters().getWhiteBalance());
        assertEquals(6, camera(main).getParameters().getExposureCompensation());
        assertEquals(75, ((SeekBar) main.findViewById(R.id.exposureSeekBar)).getProgress());
    }

    @Test
    public void labelsUseTheAppFont() {
        MainActivity main = start(1, FULL);
        TextView zoom = main.findViewById(R.id.txtZoom);
        assertNotNull(zoom.getTypeface());
        // Equality with a fresh load shows the label uses the cached typeface instance.
        assertEquals(TypefaceCache.loadTypeface(main, "DejaVuSansCondensed.ttf"), zoom.getTypeface());
    }
}
