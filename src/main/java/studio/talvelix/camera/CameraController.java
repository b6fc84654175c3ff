/*
 * Opens and configures an android.hardware.Camera and hands it to a GPUImageView for filtered
 * preview. cameraId selects the device and also keys two maps of per-camera white balance and
 * exposure values. loadSettings fills those maps and the id from preferences, and saveSettings
 * writes them back. openCamera reads the maps and sets focus, white balance and exposure. It then
 * works out preview rotation and mirroring before calling setUpCamera, so setGpuImageView must be
 * called before any open. switchCamera cycles cameraId and reopens, returning to the previous
 * camera when the next one fails.
 */
package studio.talvelix.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CameraController {
	private GPUImageView gpuImageView;
	private Camera camera;
	/**
	 * Index passed to Camera.open, from 0 to cameraCount - 1. It is also the key into both
	 * settings maps, so the setters act on whichever camera is current.
	 */
	private int cameraId;
	/**
	 * White balance name per camera id. A missing or empty entry leaves the device's own white
	 * balance in place when the camera opens.
	 */
	private final HashMap<Integer, String> whiteBalances = new HashMap<>();
	private final HashMap<Integer, Integer> exposureCompensations = new HashMap<>();

	private Activity activity;
	public final int cameraCount;

	public CameraController(Activity activity) {
		this.activity = activity;

		cameraCount = Camera.getNumberOfCameras();
	}

	public void setGpuImageView(GPUImageView gpuImageView) {
		this.gpuImageView = gpuImageView;
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * The preview callback is cleared before release. The field is nulled so the support checks
	 * report false and a second call does nothing.
	 */
	public void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	public void switchCamera() {
		if (cameraCount > 1) {
			releaseCamera();

			final int oldCameraId = cameraId;
			// Cycles through all cameras: with two cameras, id 1 becomes (1 + 1) % 2 = 0.
			cameraId = (cameraId + 1) % cameraCount;

			boolean success;
			try {
				openCamera();

				success = true;
			} catch (Exception e) {
				success = false;
			}

			// Fall back to the previous camera if the next one can't be opened
			if (!success) {
				// The next camera may have opened before failing, so it is released first.
				releaseCamera();
				cameraId = oldCameraId;
				openCamera();

				Toast.makeText(activity, "Unable to flip the camera", Toast.LENGTH_LONG)
					 .show();
			}
		}
	}

	public void openCamera() {
		// A failure here or in the parameter calls below propagates to the caller; switchCamera
		// catches it to fall back.
		camera = Camera.open(cameraId);

		Camera.Parameters parameters = camera.getParameters();

		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		// A stored name is applied only if the device lists some white balance modes and the entry
		// is non-empty.
		if (isWhiteBalanceSupported()) {
			if (whiteBalances.get(cameraId) != null && !whiteBalances.get(cameraId)
																	 .isEmpty()) {
				parameters.setWhiteBalance(whiteBalances.get(cameraId));
			}
		}

		if (isExposureSupported()) {
			// A value of 0, which is also what an id with no stored value reads as, keeps the
			// device default.
			int exposure = getExposureCompensation();
			if (exposure != 0) {
				parameters.setExposureCompensation(exposure);
			}
		}


		// Parameters are applied before the camera goes to GPUImage, so the preview starts with
		// them.
		camera.setParameters(parameters);
		final int orientation = getPreviewOrientation(activity, cameraId);

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		// Front-facing cameras get horizontal flipping and back cameras are passed unflipped. The
		// last argument, vertical flip, is always false.
		boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

		gpuImageView.getGPUImage()
					.setUpCamera(camera, orientation, flipHorizontal, false);
	}

	/**
	 * Combines the display rotation with the sensor mounting angle from CameraInfo. Example: a
	 * back sensor at 90 with the display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0. A front
	 * sensor at 270 with the display at ROTATION_90 gives (270 + 90) % 360 = 0.
	 */
	public int getPreviewOrientation(Activity activity, int cameraId) {
		int degrees = 0;
		int rotation = activity.getWindowManager()
							   .getDefaultDisplay()
							   .getRotation();
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		// Front cameras are mirrored, so the display rotation is added instead of subtracted
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
		} else {
			// Adding 360 keeps the result in 0..359 when degrees exceeds the sensor angle, e.g. 0
			// - 270 + 360 = 90.
			result = (info.orientation - degrees + 360) % 360;
		}

		return result;
	}

	/**
	 * Switches the open camera to continuous video focus where supported. It reads camera
	 * directly, so it must run after openCamera.
	 */
	public void enableContinuousVideoFocus() {
		Camera.Parameters params = camera.getParameters();

		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}

		if (params.getMaxNumFocusAreas() > 0) {
			// Passing null lets the camera driver pick focus areas again, dropping earlier ones.
			// This is skipped on devices with no focus area support.
			params.setFocusAreas(null);
		}

		camera.setParameters(params);
	}

	/**
	 * Same steps as enableContinuousVideoFocus but for still-picture focus, the mode openCamera
	 * also picks.
	 */
	public void enableContinuousPictureFocus() {
		Camera.Parameters params = camera.getParameters();

		if (params.getSupportedFocusModes()
				  .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		if (params.getMaxNumFocusAreas() > 0) {
			params.setFocusAreas(null);
		}

		camera.setParameters(params);
	}

	/**
	 * Reports false when no camera is open, when the supported list is null or empty, or when
	 * reading parameters throws.
	 */
	public boolean isWhiteBalanceSupported() {
		boolean result = false;

		try {
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				List<String> list = params.getSupportedWhiteBalance();

				if (list != null && list.size() > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public boolean isExposureSupported() {
		boolean result = false;

		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			// A range with zero at either bound counts as unsupported, e.g. min 0 and max 0.
			if (params.getMinExposureCompensation() == 0 || params.getMaxExposureCompensation() == 0) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Only camera ids 0 and 1 are written, each under its own key, together with the current
	 * camera id.
	 */
	public void saveSettings(Context context) {
		PrefsHelper.putString(context, "currentWhiteBalanceCam0", whiteBalances.get(0));
		PrefsHelper.putString(context, "currentWhiteBalanceCam1", whiteBalances.get(1));

		PrefsHelper.putInt(context, "currentExposureCam0", exposureCompensations.get(0));
		PrefsHelper.putInt(context, "currentExposureCam1", exposureCompensations.get(1));

		PrefsHelper.putInt(context, "currentCameraId", cameraId);
	}

	public void loadSettings(Context context) {
		whiteBalances.put(0, PrefsHelper.getString(context, "currentWhiteBalanceCam0", ""));
		whiteBalances.put(1, PrefsHelper.getString(context, "currentWhiteBalanceCam1", ""));

		exposureCompensations.put(0, PrefsHelper.getInt(context, "currentExposureCam0", 0));
		exposureCompensations.put(1, PrefsHelper.getInt(context, "currentExposureCam1", 0));

		// Restores which camera openCamera opens next. The two maps get defaults of empty string
		// and 0, which openCamera treats as leaving the device setting unchanged.
		cameraId = PrefsHelper.getInt(context, "currentCameraId", 0);
	}

	/**
	 * Stored for the current camera only and applied the next time openCamera runs.
	 */
	public void setWhiteBalance(String value) {
		whiteBalances.put(cameraId, value);
	}

	public int getExposureCompensation() {
		// An id with no entry has no stored value, read as 0 like loadSettings' default.
		Integer exposure = exposureCompensations.get(cameraId);
		return exposure == null ? 0 : exposure;
	}

	public void setExposureCompensation(int value) {
		exposureCompensations.put(cameraId, value);
	}
}
