/*
 * Checks the screen rules behind zoom, exposure and the recording timer, and the touch and drawing
 * rules of RollerView and VerticalSeekBar. The start helper opens MainActivity on a back camera
 * with four zoom ratios and an exposure range of -12..12, with 6 already saved as camera 0's
 * exposure. The zoom and exposure tests read the live camera parameters through the activity's
 * private cameraController field. The timer test drives the activity's timer fields directly. The
 * widget test builds both widgets on their own, with no activity.
 */
package studio.talvelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;

import studio.talvelix.camera.CameraController;
import studio.talvelix.camera.PrefsHelper;
import studio.talvelix.widgets.RollerView;
import studio.talvelix.widgets.VerticalSeekBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The rules under zoom, exposure, the recording timer and the two custom widgets. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    private static MainActivity start() {
        Device.grant(Device.ALL);
        // Zoom ratios are hundredths (100 is 1x, 400 is 4x) and max-zoom 3 is the index of the
        // last ratio.
        Device.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "zoom-supported", "true",
                "zoom-ratios", "100,150,200,400", "max-zoom", "3",
                "min-exposure-compensation", "-12", "max-exposure-compensation", "12");
        // Saved before the activity is built, so setup can restore this value and apply it to the
        // camera.
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "currentExposureCam0", 6);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the camera parameters through the private cameraController field, because the test
     * needs the values the camera actually holds.
     */
    private static Camera.Parameters params(MainActivity main) {
        return ((CameraController) ReflectionHelpers.getField(main, "cameraController")).getCamera().getParameters();
    }

    /** Zooms from 1x by delta px and returns "camera step, image scale, label". */
    private static String zoom(MainActivity main, float delta) {
        // A large negative step first brings zoom back to 1x, so each call measures delta from the
        // same start.
        main.adjustZoom(-10000);
        main.adjustZoom(delta);
        return params(main).getZoom() + " " + ReflectionHelpers.getField(main, "zoomFactor") + " "
                + ((TextView) main.findViewById(R.id.txtZoom)).getText();
    }

    @Test
    public void zoomPicksLowerRatioAndScalesBeyondLast() {
        MainActivity main = start();
        // Zooming below 1x is clamped: step 0, no extra scale, label 1.0x.
        assertEquals("0 1.0 1.0x", zoom(main, -1));
        assertEquals("0 1.0 1.5x", zoom(main, 50));
        assertEquals("1 1.0 1.7x", zoom(main, 70));
        // Past the last ratio the camera stays at step 3 (4x) and the rest is done by scaling the
        // image: 4 × 2.5 = 10.0x.
        assertEquals("3 2.5 10.0x", zoom(main, 900));
        // With a larger delta, 4 × 8.75 = 35.0x, so the image scale grows while the camera step
        // stays at its maximum.
        assertEquals("3 8.75 35.0x", zoom(main, 9000));
    }

    @Test
    public void exposureBarMapsBothWays() {
        MainActivity main = start();
        VerticalSeekBar bar = main.findViewById(R.id.exposureSeekBar);
        // A saved value of 6 in the range -12..12 sits at (6 + 12) / 24 = 75% of the bar.
        assertEquals(75, bar.getProgress());
        assertEquals(6, params(main).getExposureCompensation());
        StringBuilder s = new StringBuilder();
        // Moving the bar must write the matching compensation straight back to the camera.
        for (int progress : new int[]{0, 50, 100}) {
            bar.setProgress(progress);
            s.append(params(main).getExposureCompensation()).append(' ');
        }
        // The ends of the bar map to the ends of the range, -12 and 12.
        assertEquals("-12 1 12 ", s.toString());
    }

    /** Starts the timer at seconds, lets one tick run and returns the text it shows. */
    private static String tick(MainActivity main, long seconds) throws InterruptedException {
        // The seconds counter is seeded directly, so one tick crosses an hour boundary without
        // real waiting.
        ReflectionHelpers.setField(main, "recordSeconds", seconds);
        main.startRecordTimer();
        // Waits on the timer's own thread for at most 100 × 50 ms for the counter to change, which
        // means one tick has run.
        for (int i = 0; i < 100 && (long) ReflectionHelpers.getField(main, "recordSeconds") == seconds; i++) {
            Thread.sleep(50);
        }
        ((TimerTask) ReflectionHelpers.getField(main, "recordTask")).cancel();
        // The timer thread posts the text update to the main looper, so the looper is run before
        // the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) main.findViewById(R.id.txtDuration)).getText().toString();
    }

    @Test
    public void recordTimerShowsHoursMinutesSeconds() throws InterruptedException {
        MainActivity main = start();
        // One tick after 3724 seconds gives 3725 = 1 h, 2 min, 5 s.
        assertEquals("01:02:05", tick(main, 3724));
    }

    @Test
    public void rollerWrapsAroundAndSeekBarFollowsTouch() {
        Context context = RuntimeEnvironment.getApplication();
        RollerView roller = new RollerView(context);
        Canvas canvas = new Canvas();
        float width = ((Bitmap) ReflectionHelpers.getField(roller, "bitmap")).getWidth();
        // Each row is a step and the offset expected after it, applied in order and added up: w-1,
        // then +1 reaches w and wraps to 0, then 1-w, then -1 reaches -w and wraps to 0.
        float[][] stepAndOffset = {{width - 1, width - 1}, {1, 0}, {1 - width, 1 - width}, {-1, 0}};
        for (float[] row : stepAndOffset) {
            roller.setStep(row[0]);
            roller.drawRoller(canvas);
            // The offset is compared exactly, with delta 0, since wrapping must land on 0 and not
            // on a value near it.
            assertEquals(row[1], (float) ReflectionHelpers.getField(roller, "offset"), 0);
        }

        VerticalSeekBar bar = new VerticalSeekBar(context);
        bar.setMax(100);
        bar.layout(0, 0, 40, 400);
        // The bar is vertical with 0 at the bottom: y 100 of a 400 px height is 1 - 100/400 = 75%.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
        assertEquals(75, bar.getProgress());
        // The top edge gives the maximum, 100.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 0, 0));
        assertEquals(100, bar.getProgress());
        // The bottom edge gives 0, and the lift of the finger still updates the progress.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 400, 0));
        assertEquals(0, bar.getProgress());
        bar.setEnabled(false);
        // A disabled bar must refuse the touch and keep its progress.
        assertFalse(bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0)));
        assertEquals(0, bar.getProgress());
    }
}
