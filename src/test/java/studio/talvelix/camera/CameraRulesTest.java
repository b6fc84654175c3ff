/*
 * Checks the rules under the gallery grid spacing, PhotoStore's list, preview orientation and
 * camera switching. CameraControllers are built on a plain Activity with cameras registered
 * through ShadowCamera, so no app screen takes part. The switch tests lead the controller through
 * setGpuImageView, loadSettings and openCamera before any switchCamera call. In each switch test,
 * a failure along the way must leave a usable camera open.
 */
package studio.talvelix.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import studio.talvelix.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the gallery grid, the photo list and the camera switch. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {
	/**
	 * Registers camera info under an id so that Camera.open and the camera count see it.
	 */
	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	private static String offsets(boolean includeEdge) {
		// Positions come from each child's tag, so the decoration can be measured without an
		// adapter or a layout pass.
		RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication()) {
			@Override
			public int getChildAdapterPosition(View child) {
				return (Integer) child.getTag();
			}
		};
		StringBuilder s = new StringBuilder();
		// Six items in three columns give two rows, enough to cover the first-row and later-row
		// cases.
		for (int position = 0; position < 6; position++) {
			View child = new View(parent.getContext());
			child.setTag(position);
			Rect r = new Rect();
			// Spacing 12 over 3 columns; each result is appended as left top right bottom.
			new GridSpacingDecoration(3, 12, includeEdge).getItemOffsets(r, child, parent, new RecyclerView.State());
			s.append(r.left).append(' ').append(r.top).append(' ').append(r.right).append(' ').append(r.bottom).append(',');
		}
		return s.toString();
	}

	@Test
	public void gridSpacingKeepsColumnsEqual() {
		// With edges, each column's left+right is 16 (12+4, 8+8, 4+12), so all columns lose the
		// same width; only the first row gets top spacing, and every item gets bottom spacing.
		assertEquals("12 12 4 12,8 12 8 12,4 12 12 12,12 0 4 12,8 0 8 12,4 0 12 12,", offsets(true));
		// Without edges, each column's left+right is 8 (0+8, 4+4, 8+0), the outer edges stay
		// flush, and only rows after the first get top spacing.
		assertEquals("0 0 8 0,4 0 4 0,8 0 0 0,0 12 8 0,4 12 4 0,8 12 0 0,", offsets(false));
	}

	@Test
	public void photoStoreReloadsFolderAndRemoves() throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				RuntimeEnvironment.getApplication().getString(R.string.folder_name));
		PhotoStore store = PhotoStore.getInstance();
		// The first reload must create the folder, and an empty list answers null for the last uri
		// and for any index.
		store.reload();
		assertTrue(dir.isDirectory());
		assertNull(store.getLastUri());
		assertNull(store.getUri(0));
		assertNull(store.getPath(0));

		File a = new File(dir, "a.jpg"), b = new File(dir, "b.mp4");
		assertTrue(a.createNewFile() && b.createNewFile());
		// Folder order is not asserted, so both paths are compared as a set.
		store.reload();
		assertEquals(new HashSet<>(Arrays.asList(a.getPath(), b.getPath())),
				new HashSet<>(Arrays.asList(store.getPath(0), store.getPath(1))));
		File c = new File(dir, "c.jpg");
		// addFile takes a file that does not exist on disk, and its uri becomes the last one.
		store.addFile(c);
		assertEquals("file:///" + c.getPath(), store.getLastUri());

		String second = store.getPath(1);
		// The flag is cleared by hand so the next assertion proves that removeAt itself sets it.
		store.listChanged = false;
		// Removing index 0 shifts the later entries down, taking the three entries to two.
		store.removeAt(0);
		assertTrue(store.listChanged);
		assertEquals(second, store.getPath(0));
		assertEquals(2, store.size());
	}

	@Test
	public void previewOrientationFollowsFacingAndRotation() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraController controller = new CameraController(activity);
		StringBuilder s = new StringBuilder();
		for (int rotation = 0; rotation < 4; rotation++) {
			// Rotation values 0..3 are the Surface constants for 0, 90, 180 and 270 degrees.
			shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
			s.append(controller.getPreviewOrientation(activity, 0)).append('/')
			 .append(controller.getPreviewOrientation(activity, 1)).append(' ');
		}
		// Back camera (90) gives (90 - degrees) mod 360: 90, 0, 270, 180. Front camera (270) gives
		// (270 + degrees) mod 360: 270, 0, 90, 180.
		assertEquals("90/270 0/0 270/90 180/180 ", s.toString());
	}

	@Test
	public void switchCameraReopensPreviousWhenNextFails() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		Camera broken = Camera.open(1);
		Camera.Parameters params = broken.getParameters();
		// Camera 1 is stored without its focus-mode list, which is what the switch to it is
		// expected to fail on.
		params.remove("focus-mode-values");
		broken.setParameters(params);
		broken.release();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraController controller = new CameraController(activity);
		controller.setGpuImageView(new GPUImageView(activity));
		controller.loadSettings(activity);
		controller.openCamera();
		// The switch from camera 0 to 1 fails, so camera 0 must be the last one opened and the
		// controller must still hold a camera.
		controller.switchCamera();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertNotNull(controller.getCamera());
		// The toast text is compared literally, so it must match the English string.
		assertEquals("Unable to flip the camera", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchCameraOpensAThirdCameraAndReleasesOneThatFailsItsSetup() {
		for (int id = 0; id < 3; id++) {
			addCamera(id, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final CameraController controller = new CameraController(activity);
		final List<Camera> opened = new ArrayList<>();
		// The view records the controller's current camera at each getGPUImage call, and the
		// fourth call throws.
		controller.setGpuImageView(new GPUImageView(activity) {
			@Override
			public GPUImage getGPUImage() {
				opened.add(controller.getCamera());
				// The fourth open, camera 0 again, opens but finds no preview.
				if (opened.size() == 4) throw new IllegalStateException("no preview");
				return super.getGPUImage();
			}
		});
		controller.loadSettings(activity);
		controller.openCamera();
		controller.switchCamera();
		controller.switchCamera();
		// Two switches step through 0, 1 and 2, and the exposure compensation on camera 2 must be
		// 0.
		assertEquals(2, ShadowCamera.getLastOpenedCameraId());
		assertEquals(0, controller.getExposureCompensation());

		// The third switch wraps to camera 0, whose setup throws, so that camera must be released.
		controller.switchCamera();
		assertTrue(shadowOf(opened.get(3)).isReleased());
		// The controller must then hold the camera opened next, which is camera 2 reopened.
		assertEquals(opened.get(4), controller.getCamera());
		assertEquals(2, ShadowCamera.getLastOpenedCameraId());
	}
}
