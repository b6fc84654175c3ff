/*
 * Drives the camera screen under Robolectric with shadow cameras whose parameters are set before
 * the screen is built, then calls the renderer's GL callbacks by hand on the test thread in place
 * of a GL thread. The helpers open a screen, reach its preview view, renderer and private camera
 * controller, and poll for the gallery thumbnail. The tests check that the preview starts only
 * after the first drawn frame, that the filter chain and texture coordinates are as expected, that
 * dragging the zoom roller moves hardware zoom and then image scale, that capture writes and
 * indexes a JPEG, and that a capture without write permission asks for it and then shows a hint.
 */
package jp.co.cyberagent.android.gpuimage;

import android.Manifest;
import android.graphics.*;
import android.hardware.Camera;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;

import studio.talvelix.*;
import studio.talvelix.camera.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The preview, zoom and photo capture through MainActivity, running the renderer as the GL thread would. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * Facing value used for camera 0 in every test except the front-camera preview check.
     */
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    /** The screen opened on camera 0 with these parameters (null removes one). */
    private static MainActivity open(int facing, int orientation, String... kv) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(0, info);
        Camera cam = Camera.open(0);
        Camera.Parameters p = cam.getParameters();
        // Set before the extra pairs, so a pair with a null value can remove it again.
        p.set("focus-mode-values", "auto,continuous-picture");
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == null) p.remove(kv[i]);
            else p.set(kv[i], kv[i + 1]);
        }
        cam.setParameters(p);
        // Releasing the camera lets the screen open camera 0 itself; the shadow keeps the
        // parameters set here.
        cam.release();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() runs create, start and resume, so the screen opens the camera with the
        // parameters above.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static GPUImageView view(MainActivity main) {
        return (GPUImageView) ((ViewGroup) main.findViewById(R.id.layRoot)).getChildAt(0);
    }

    private static GPUImageRenderer draw(MainActivity main) {
        // Surface size 40x30 is the frame size every capture in this class is made from.
        GPUImageRenderer r = view(main).getGPUImage().renderer;
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 40, 30);
        r.onDrawFrame(null);
        return r;
    }

    private static Camera camera(MainActivity main) {
        // The controller is private, so the field is read by reflection.
        return ReflectionHelpers.<CameraController>getField(main, "cameraController").getCamera();
    }

    private static File folder(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
    }

    /** Waits up to 10 s for Glide's background load. */
    private static boolean thumbLoaded(MainActivity main) throws Exception {
        ImageView img = main.findViewById(R.id.imgGallery);
        // At most 1000 polls of 10 ms; idling the main looper each pass lets Glide's posted result
        // reach the ImageView.
        for (int i = 0; i < 1000 && !(img.getDrawable() instanceof GlideDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return img.getDrawable() instanceof GlideDrawable;
    }

    @Test
    public void previewStartsFlippedThroughFiltersOrCameraFailureToasts() {
        MainActivity main = open(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Building the screen alone does not start the preview; the first drawn frame does.
        assertFalse(shadowOf(camera(main)).isPreviewing());
        GPUImageRenderer r = draw(main);
        assertTrue(shadowOf(camera(main)).isPreviewing());
        float[] t = new float[8];
        r.textureBuffer.get(0, t);
        // Four x,y texture pairs expected for a front camera mounted at 270 degrees.
        assertArrayEquals(new float[]{0, 1, 0, 0, 1, 1, 1, 0}, t, 0);
        // The outer group's second filter is itself a group that begins with the transform and
        // then the movie writer.
        GPUImageFilterGroup group = (GPUImageFilterGroup) ((GPUImageFilterGroup) r.filter).filters.get(1);
        assertTrue(group.filters.get(0) instanceof GPUImageTransformFilter
                && group.filters.get(1) instanceof GPUImageMovieWriter);

        // With focus-mode-values removed, the test expects the screen to toast instead of
        // previewing.
        open(BACK, 90, "focus-mode-values", null);
        assertEquals("Failed to open the camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freshStartShowsThumbnailOfStoredPhotos() throws Exception {
        // Reloading an empty store creates the folder, so the file below can be written into it.
        PhotoStore.getInstance().reload(); // empty, folder made
        String name = RuntimeEnvironment.getApplication().getString(R.string.folder_name);
        try (OutputStream out = new FileOutputStream(new File(folder(name), "1.jpg"))) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(thumbLoaded(open(BACK, 90)));
    }

    @Test
    public void rollerDragSetsHardwareZoomThenImageScale() {
        // Hardware zoom ratios 1.0x, 1.5x and 2.0x at zoom steps 0 to 2.
        MainActivity main = open(BACK, 90, "zoom-supported", "true", "zoom-ratios", "100,150,200", "max-zoom", "2");
        GPUImageTransformFilter filter = (GPUImageTransformFilter)
                ((GPUImageFilterGroup) ((GPUImageFilterGroup) draw(main).filter).filters.get(1)).filters.get(0);
        View roll = main.findViewById(R.id.roll);
        // The DOWN at x 0 anchors the drag; each MOVE x is its distance from there.
        roll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // drag x, zoom step, image scale, label
        Object[][] steps = {{70f, 1, 1f, "1.7x"}, {150f, 2, 1.25f, "2.5x"}, {5000f, 2, 17.5f, "35.0x"}};
        for (Object[] s : steps) {
            roll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, (float) s[0], 0, 0));
            assertEquals(s[1], camera(main).getParameters().getZoom());
            // transformMatrix[0] is the transform's x scale; at 150 px, hardware 2.0x times 1.25
            // gives the 2.5x label, and at 5000 px, 2.0 times 17.5 gives 35.0x once zoom is at its
            // last step.
            assertEquals((float) s[2], filter.transformMatrix[0], 1e-4);
            assertEquals(s[3], ((TextView) main.findViewById(R.id.txtZoom)).getText().toString());
        }
    }

    @Test
    public void captureSavesRotatedJpegToStoresAndThumbnail() throws Exception {
        MainActivity main = open(BACK, 90);
        GPUImageRenderer r = draw(main);
        main.findViewById(R.id.btnCapture).performClick();
        // The click only marks a capture; the next drawn frame takes it, and idling the looper
        // lets the save finish.
        r.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        File[] files = folder(main.getString(R.string.folder_name)).listFiles();
        assertEquals(1, files.length);
        // 40 matches the surface width given in draw.
        assertEquals(40, BitmapFactory.decodeFile(files[0].getPath()).getWidth());
        assertEquals("file:///" + files[0].getPath(), PhotoStore.getInstance().getLastUri());
        // The photo is also inserted into the media store with its file path in the _data column.
        var in = shadowOf(main.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, in.getUri());
        assertEquals(files[0].getPath(), in.getContentValues().getAsString("_data"));
        assertTrue(thumbLoaded(main));

        File[] saved = new File[1];
        view(main).saveToPictures("other", "r.jpg", 90, file -> saved[0] = file);
        r.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File(folder("other"), "r.jpg"), saved[0]);
        Bitmap b = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved image is 30x40, width and height swapped from the 40x30 surface.
        assertEquals("30x40", b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void captureWithoutWritePermissionAsksThenHints() {
        MainActivity main = open(BACK, 90);
        // Write permission is taken away after the screen has opened, so only the capture path
        // meets the refusal.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.btnCapture).performClick();
        var asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // A refusal ({-1}) for request code 100 shows the info hint.
        main.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{-1});
        assertEquals(View.VISIBLE, main.findViewById(R.id.layInfo).getVisibility());
    }
}
