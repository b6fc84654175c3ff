/*
 * Checks video recording on MainActivity end to end. The record helper sets up permissions and a
 * back camera and taps the record button. It finds the new file in the app's Pictures folder and
 * waits for the on-screen timer to reach one second. Each test then stops the recording in its own
 * way and checks the restored screen and the stored result. The controller and activity fields are
 * set by record, so record must run before any other call in a test.
 */
package studio.talvelix;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.Arrays;

import studio.talvelix.camera.PhotoStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording, stopped by a second tap or by leaving the screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Kept so a test can move the activity through its lifecycle after record returns.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Returns the recorded file, or null when the tap produced no file in the folder; on a started
     * recording it also asserts the timer and disabled buttons.
     */
    private File record(String... granted) throws Exception {
        Device.grant(granted);
        Device.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // PhotoStore is a shared singleton, so it is reloaded from the folder before recording so
        // its last entry can be compared with the new video.
        PhotoStore.getInstance().reload();
        main.findViewById(R.id.btnRecord).performClick();
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                main.getString(R.string.folder_name)).listFiles();
        // An empty folder means recording never began, which is the outcome the missing-microphone
        // case expects.
        if (files.length == 0) return null;
        // The file name must be VID_, eight digits, an underscore, six digits and .mp4.
        assertTrue(files[0].getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        TextView duration = main.findViewById(R.id.txtDuration);
        // Polls for at most 500 rounds of 10 ms, about five seconds of real time, running the main
        // looper each round so timer updates posted to it reach the TextView.
        for (int i = 0; i < 500 && !duration.getText().toString().equals("00:00:01"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("00:00:01", duration.getText().toString());
        assertTrue(duration.isShown());
        // While recording, both the gallery thumbnail and the camera switch must be disabled; the
        // assertion fails if either one is enabled.
        assertFalse(main.findViewById(R.id.imgGallery).isEnabled() || main.findViewById(R.id.btnSwitchCamera).isEnabled());
        return files[0];
    }

    /**
     * After a stop, the timer must be hidden and both buttons enabled again, and the store's last
     * uri must point at the recorded file.
     */
    private void assertStopped(File video) {
        assertTrue(!main.findViewById(R.id.txtDuration).isShown() && main.findViewById(R.id.imgGallery).isEnabled()
                && main.findViewById(R.id.btnSwitchCamera).isEnabled());
        assertEquals("file:///" + video, PhotoStore.getInstance().getLastUri());
    }

    @Test
    public void recordsAndStoresAVideo() throws Exception {
        File video = record(Device.ALL);
        // A second tap on the same button stops the recording.
        main.findViewById(R.id.btnRecord).performClick();
        assertStopped(video);
        // The first insert the app made through its content resolver must register the video in
        // MediaStore's external video table, with the _data column holding the file path.
        ShadowContentResolver.InsertStatement insert = shadowOf(main.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(video.getPath(), insert.getContentValues().getAsString("_data"));
    }

    @Test
    public void leavingTheScreenStops() throws Exception {
        File video = record(Device.ALL);
        // Pausing the activity without a second tap must end the recording just as the tap does.
        controller.pause();
        assertStopped(video);
    }

    @Test
    public void withoutMicrophoneItAsks() throws Exception {
        // Only the first three entries of Device.ALL are granted, and the tap must then create no
        // file.
        assertEquals(null, record(Arrays.copyOf(Device.ALL, 3)));
        // The permission request is recorded by Robolectric as an activity started for result.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, request.requestCode);
        // The request must ask again for both storage write and audio, in that order, under
        // request code 200.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }
}
