/*
 * Runs a full-screen camera screen that previews through a GPUImage filter chain, takes photos and
 * records video into a public pictures folder, and registers each result with MediaStore and
 * PhotoStore. onResume builds the preview view, opens the camera through CameraController,
 * installs a transform filter for zoom and a movie-writer filter for recording, and starts the
 * orientation, accelerometer and focus-polling listeners; onPause undoes each of these, releases
 * the camera and saves settings. Zoom is one level from 1 to 35, split into a hardware zoom index
 * plus a leftover image scale applied by the transform matrix. Accelerometer movement, or a tap in
 * manual mode, marks focus as pending, and a half-second timer starts autofocus once no new
 * request has come for a second. Interstitial ads load at start and are shown when a local
 * broadcast arrives, at most once a minute.
 */
package studio.talvelix;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import studio.talvelix.camera.CameraController;
import studio.talvelix.camera.PhotoStore;
import studio.talvelix.camera.PrefsHelper;
import studio.talvelix.effects.Effect;
import studio.talvelix.effects.EffectList;
import studio.talvelix.effects.EffectPicker;
import studio.talvelix.widgets.RollerView;
import studio.talvelix.widgets.VerticalSeekBar;

/**
 * Also acts as the click listener for the controls wired in onCreate; the SeekBar listener methods
 * it implements are empty, and the exposure bar uses its own anonymous listener instead.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Device rotation snapped to 0, 90, 180 or 270 by the orientation listener; passed to the
     * movie writer when recording starts and to saveToPictures for each photo.
     */
    private int deviceOrientation = 0;
    /**
     * Seconds elapsed in the current recording; incremented on the Timer thread once a second and
     * reset to 0 by stopRecordTimer.
     */
    private long recordSeconds = 0L;

    /**
     * Previous accelerometer reading per axis, compared with each new event to detect movement;
     * hasLastAccel makes the first event seed these so its deltas are zero.
     */
    private float lastAccelX = 0.0f;
    private float lastAccelY = 0.0f;
    private float lastAccelZ = 0.0f;

    private TextView infoText;
    private View infoLayout;

    /**
     * Created with the activity on the UI thread, so hideFocusRunnable runs there; focusAt removes
     * a pending hide before showing a new frame.
     */
    private Handler focusHandler = new Handler();

    /**
     * Hides the focus frame; posted one second after an autofocus result or a failed tap-focus.
     */
    private Runnable hideFocusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    private TextView autoFocusText;

    private TextView lightModeText;

    private TextView zoomText;

    private TextView txtDuration;

    private ImageView imgAnim;

    private ImageView imgWBArrow;

    private RelativeLayout dialogContainer;

    private GPUImageView gpuImageView;

    private GPUImageTransformFilter transformFilter;

    private GPUImageMovieWriter movieWriter;

    private View viewAnim;

    private OrientationEventListener orientationEventListener;

    private SensorManager sensorManager;

    private Sensor accelerometer;

    private RelativeLayout layRoot;

    private ImageView imgFocus;

    private ImageView btnSwitchCamera;

    private ImageView btnCapture;

    private ImageView btnRecord;

    private ImageView imgGallery;

    /**
     * True between startRecording and stopRecording; takePhoto uses it to skip focusing, and
     * toggleRecording uses it to pick the action.
     */
    private boolean isRecording;

    /**
     * Half-second focus poll; null while stopped, so startFocusPolling never schedules a second
     * one.
     */
    private Timer timerAutoFocus;

    /**
     * When true, device movement requests focus and taps on the preview are ignored; when false,
     * taps set a focus area. Flipped by the autofocus label and persisted.
     */
    private boolean autoFocusEnabled;

    private boolean isBW;

    private VerticalSeekBar verticalSeekBar;

    /**
     * The active once-a-second recording tick; null when no timer runs, which stopRecordTimer
     * checks before resetting the display.
     */
    private TimerTask recordTask;

    /**
     * One Timer for the activity's whole life, cancelled in onDestroy; each recording schedules a
     * fresh TimerTask on it.
     */
    private Timer recordTimer;

    /**
     * Local torch state; the flash helpers only touch camera parameters when this differs from the
     * requested state.
     */
    private boolean isFlashOn;

    private TextView txtFlash;

    /**
     * Set while the switch animation and the delayed switch are pending so repeated taps are
     * ignored; cleared by the delayed runnable.
     */
    private boolean switchingCamera;

    private CameraController cameraController;

    /**
     * Read from the package manager's camera-flash feature and checked before toggling the torch.
     */
    private boolean hasFlash;

    /**
     * Total zoom chosen by the user, kept between 1 and 35 by adjustZoom and persisted as
     * currentZoom.
     */
    private float zoomLevel = 1;

    /**
     * Part of the zoom done by scaling the preview image through transformFilter; applyZoom sets
     * it to 1 while hardware ratios cover zoomLevel, or to the remainder above the largest
     * hardware ratio.
     */
    private float zoomFactor = 1;

    /**
     * Display size in pixels read once in onCreate and handed to the movie writer as the recording
     * size.
     */
    private int screenWidth;

    private int screenHeight;

    /**
     * X of the previous touch on the zoom roller, used to compute horizontal drag deltas.
     */
    private float lastX;

    private long startTime;

    /**
     * Output file of the current recording, created in startRecording and registered with the
     * gallery in stopRecording.
     */
    private File videoFile;

    private InterstitialAd mInterstitialAd;

    /**
     * Wall-clock millis of the last interstitial shown; showAd needs more than a minute to have
     * passed since then.
     */
    private long lastAdShowTime;

    /**
     * Initialization
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Devices whose resources mark them as tablets are locked to landscape.
        if (getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Window features have to be requested before setContentView; the platform throws if they
        // come after it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // Must run before any recording starts, since screenWidth and screenHeight become the
        // video dimensions.
        readScreenMetrics();

        infoLayout = findViewById(R.id.layInfo);
        infoText = findViewById(R.id.txtInfo);

        zoomText = findViewById(R.id.txtZoom);
        autoFocusText = findViewById(R.id.txtAutoFocus);
        lightModeText = findViewById(R.id.txtLightMode);
        imgWBArrow = findViewById(R.id.imgWBArrow);
        txtDuration = findViewById(R.id.txtDuration);
        dialogContainer = findViewById(R.id.dialogContainer);

        viewAnim = findViewById(R.id.viewAnim);

        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        txtFlash = findViewById(R.id.txtFlash);

        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);

        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);

        imgWBArrow.setOnClickListener(this);
        lightModeText.setOnClickListener(this);
        autoFocusText.setOnClickListener(this);
        txtFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        imgGallery.setOnClickListener(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Initialize the CameraController
        cameraController = new CameraController(this);

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        // if there is only one camera then hide the 'switch camera' button
        if (cameraController.cameraCount < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }

        // Only stores the snapped rotation; the listener is enabled in onResume and disabled in
        // onPause, so deviceOrientation keeps its last value while paused.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Unknown readings, such as when the device lies flat, leave the previous value in
                // place.
                if (orientation == ORIENTATION_UNKNOWN)
                    return;

                // Quantises the sensor angle into 90-degree buckets. 315..44 gives 0, 45..134
                // gives 90, 135..224 gives 180, and 225..314 gives 270.
                if (orientation >= 315 || orientation < 45) {
                    deviceOrientation = 0;
                } else if (orientation >= 45 && orientation < 135) {
                    deviceOrientation = 90;
                } else if (orientation >= 135 && orientation < 225) {
                    deviceOrientation = 180;
                } else if (orientation >= 225 && orientation < 315) {
                    deviceOrientation = 270;
                }
            }
        };

        // Runs once after the first layout, when widths and window positions are known, to centre
        // the white-balance arrow horizontally under its label.
        imgWBArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call; the renamed removal method exists
                // only from Jelly Bean on, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    imgWBArrow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    imgWBArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int labelLocation[] = new int[2];
                lightModeText.getLocationInWindow(labelLocation);

                int x = labelLocation[0];
                // Offsets by half the width difference: a label at x 300 with width 200 and an
                // arrow 40 wide gives 300 + 80 = 380.
                x += (lightModeText.getWidth() - imgWBArrow.getWidth()) / 2;

                imgWBArrow.setX(x);
            }
        });

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Hide the record button below API level 18
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnRecord.setVisibility(View.GONE);
        }

        recordTimer = new Timer();

        final RollerView rollerView = findViewById(R.id.roll);

        // Horizontal drags on the roller change zoom at 100 pixels per 1x and spin the roller
        // graphic to match.
        rollerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastX = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // lastX advances on every move even when the delta is then discarded, so
                        // sub-pixel jitter is dropped rather than added up.
                        float delta = event.getX() - lastX;

                        lastX = event.getX();

                        // Minimum pixels change
                        if (Math.abs(delta) < 1.0f) {
                            return false;
                        }

                        adjustZoom(delta);

                        // The roller only turns while zoom is strictly inside its limits, so
                        // dragging past 1x or 35x leaves it still.
                        if (zoomLevel > 1 && zoomLevel < 35.0f) {
                            rollerView.setStep(delta);
                            rollerView.invalidate();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning true consumes the gesture so its later MOVE events keep coming to this
                // listener.
                return true;
            }
        });

        verticalSeekBar = findViewById(R.id.exposureSeekBar);

        // Maps 0..100 progress onto the camera's exposure compensation range and applies it both
        // to the camera and to cameraController, whose settings are saved in onPause.
        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                try {
                    Camera.Parameters params = getCamera().getParameters();
                    final int MIN = params.getMinExposureCompensation();
                    final int MAX = params.getMaxExposureCompensation();
                    final int CURRENT_VALUE = params.getExposureCompensation();

                    final int RANGE = MAX - MIN;
                    final float PERCENTAGE = progress / 100f;

                    // Worked through for MIN -12 and MAX 12: progress 0 gives -12; progress 50
                    // gives -12 + 23 * 0.5 = -0.5, truncated to 0; progress 100 gives 11.
                    int value = (int) (MIN + Math.abs(RANGE - 1) * PERCENTAGE);

                    // Non-negative results move up by one, so the examples above end at -12, 1 and
                    // 12.
                    if (value > -1) {
                        value++;
                    }

                    // Skips the camera call when the value has not changed, so small drags within
                    // one step do not reapply parameters.
                    if (CURRENT_VALUE != value && value != 0) {
                        params.setExposureCompensation(value);
                        cameraController.setExposureCompensation(value);

                        try {
                            getCamera().setParameters(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Restores persisted zoom, autofocus and black-and-white state; camera settings go to
        // cameraController here, before onResume opens the camera.
        zoomLevel = PrefsHelper.getFloat(MainActivity.this, "currentZoom", 1.0f);

        zoomFactor = PrefsHelper.getFloat(MainActivity.this, "currentScale", 1.0f);

        autoFocusEnabled = PrefsHelper.getBoolean(MainActivity.this, "autoFocusEnabled", true);

        isBW = PrefsHelper.getBoolean(MainActivity.this, "isBW", false);

        cameraController.loadSettings(this);

        autoFocusText.setSelected(autoFocusEnabled);

        initAds();

        // Registered here and unregistered in onDestroy, so the ad broadcast reaches showAd for
        // the whole life of the activity, paused or not.
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter(NVApplication.broadcastAction));
    }

    /**
     * Writes back the same keys onCreate reads and lets cameraController store its own settings;
     * called from onPause.
     */
    private void savePreferences() {
        PrefsHelper.putFloat(MainActivity.this, "currentZoom", zoomLevel);
        PrefsHelper.putFloat(MainActivity.this, "currentScale", zoomFactor);
        PrefsHelper.putBoolean(MainActivity.this, "autoFocusEnabled", autoFocusEnabled);
        PrefsHelper.putBoolean(MainActivity.this, "isBW", isBW);
        cameraController.saveSettings(this);
    }

    /**
     * Hides the white-balance label and arrow when the open camera has no white-balance support;
     * rerun after each camera switch.
     */
    private void refreshCameraState() {
        int visibility = cameraController.isWhiteBalanceSupported() ? View.VISIBLE : View.GONE;

        lightModeText.setVisibility(visibility);
        imgWBArrow.setVisibility(visibility);
    }

    /**
     * Shows the exposure bar only when supported and places its thumb from the controller's stored
     * compensation.
     */
    private void updateExposureBar() {
        if (cameraController.isExposureSupported()) {
            verticalSeekBar.setVisibility(View.VISIBLE);

            Camera.Parameters params = getCamera().getParameters();

            int current = cameraController.getExposureCompensation();

            final int MIN = params.getMinExposureCompensation();
            final int MAX = params.getMaxExposureCompensation();
            // Inverse of the slider mapping: current 1 with MIN -12 and MAX 12 gives 13 / 24,
            // about 0.54, so progress 54.
            float ratio = (float) (current - MIN)/ Math.abs(MAX - MIN);

            int progress = (int) (ratio * 100);

            verticalSeekBar.setProgress(progress);
        } else {
            verticalSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the GPUImageView preview to the root layout and handles tap-to-focus on it.
     */
    void setupPreview() {
        // A new view on every resume, since onPause pauses the old one and removes it from
        // layRoot.
        gpuImageView = new GPUImageView(this);

        // Inserted at index 0 so it sits behind every control already in the layout.
        layRoot.addView(gpuImageView, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        cameraController.setGpuImageView(gpuImageView);

        gpuImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Tap-to-focus works only in manual mode; raw screen coordinates place the frame,
                // while view coordinates build the focus rectangle.
                if (ev.getAction() == MotionEvent.ACTION_DOWN && !autoFocusEnabled) {
                    float x = ev.getRawX();
                    float y = ev.getRawY();

                    float x1 = ev.getX();
                    float y1 = ev.getY();

                    float touchMajor = ev.getTouchMajor();
                    float touchMinor = ev.getTouchMinor();

                    // A rectangle the size of the finger contact centred on the touch point, with
                    // touchMajor as its width and touchMinor as its height.
                    Rect touchRect = new Rect(
                            (int) (x1 - touchMajor / 2),
                            (int) (y1 - touchMinor / 2),
                            (int) (x1 + touchMajor / 2),
                            (int) (y1 + touchMinor / 2));

                    focusAt(touchRect, new Point((int) x, (int) y));
                }

                // Returning false leaves the touch for any other handlers.
                return false;
            }
        });
    }

    private void setupFilters() {
        List<GPUImageFilter> filterList = new LinkedList<>();

        // The group runs its filters in list order, so the movie writer receives frames after the
        // zoom scale has been applied.
        filterList.add(transformFilter = new GPUImageTransformFilter());
        filterList.add(movieWriter = new GPUImageMovieWriter());

        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filterList);

        gpuImageView.setFilter(filterGroup);

        // applyZoom writes to transformFilter, so it can only run once the filter exists; it also
        // pushes the restored zoom to the newly opened camera.
        applyZoom();

        isBW = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The torch goes off while the camera is still open, because turnFlashOff changes it
        // through getCamera.
        turnFlashOff();

        sensorManager.unregisterListener(this);

        stopFocusPolling();

        // Ends any recording before the camera is released, which also registers the file with the
        // gallery.
        stopRecording();

        // Release the camera
        cameraController.releaseCamera();

        // Remove the preview view
        if (gpuImageView != null) {
            // Pauses the preview's rendering and detaches the view; onResume builds a replacement.
            gpuImageView.onPause();

            layRoot.removeView(gpuImageView);
        }

        orientationEventListener.disable();

        savePreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();

        imgFocus.setVisibility(View.GONE);

        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Any missing permission hands over to PermissionsActivity and closes this activity, so
        // nothing below runs without all three.
        if (cameraPermission == PackageManager.PERMISSION_DENIED || writePermission == PackageManager.PERMISSION_DENIED
                || readPermission == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, PermissionsActivity.class));

            finish();
        } else {
            // setupPreview has already handed the view to cameraController by the time openCamera
            // runs.
            setupPreview();

            try {
                cameraController.openCamera();
            } catch (Exception e) {
                // After a failure nothing further starts for this resume: no filters, orientation
                // listener, sensor or focus polling.
                Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();

                Crashlytics.logException(e);
                return;
            }

            refreshCameraState();

            updateExposureBar();

            // Runs after the camera is open, because applyZoom reads and sets camera parameters.
            setupFilters();

            if (orientationEventListener.canDetectOrientation())
                orientationEventListener.enable();

            startFocusPolling();

            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);

            // Reloads the stored media list so the thumbnail below shows its newest item, without
            // the flash animation.
            PhotoStore.getInstance().reload();

            updateGalleryThumb(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the recording Timer's thread; onPause has already ended any recording.
        recordTimer.cancel();

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the newest stored item as the thumbnail, or clears it when there is none; with animate
     * set, viewAnim also fades in over 200 ms and snaps back to transparent.
     */
    private void updateGalleryThumb(boolean animate) {
        String path = PhotoStore.getInstance().getLastUri();

        if (path == null) {
            imgGallery.setImageResource(android.R.color.transparent);
        } else if (!isFinishing()) {
            Glide.with(this).load(path).into(imgGallery);
        }

        if (animate) {
            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
    }

    //when a button is pressed
    @Override
    public void onClick(View v) {
        // Capture and record set a continuous focus mode on the controller before acting, so
        // takePhoto reads the mode that was just chosen.
        switch (v.getId()) {
            case R.id.btnCapture:
                if (getCamera() != null) {
                    cameraController.enableContinuousPictureFocus();
                    // Take a picture
                    takePhoto();
                }
                break;

            case R.id.btnRecord:
                if (getCamera() != null) {
                    cameraController.enableContinuousVideoFocus();
                    toggleRecording();
                }
                break;

            case R.id.imgGallery:
                Answers.getInstance().logCustom(new CustomEvent("GALLERY"));

                startActivity(new Intent(MainActivity.this, GalleryActivity.class));
                break;

            case R.id.imgWBArrow:
            case R.id.txtLightMode:
                showWhiteBalanceDialog();
                break;

            case R.id.txtAutoFocus:
                // Only flips the flag; onSensorChanged and the preview touch listener read it on
                // their next event.
                autoFocusEnabled = !autoFocusEnabled;

                autoFocusText.setSelected(autoFocusEnabled);
                break;

            case R.id.btnSwitchCamera:
                if (!switchingCamera) {
                    /**
                     * Stop the current camera and start it at the opposite camera
                     */
                    switchingCamera = true;

                    // The torch is switched off through the current camera before it is swapped
                    // out.
                    if (isFlashOn)
                        turnFlashOff();

                    // Do animation here
                    Animation rotateAnimation = AnimationUtils.loadAnimation(
                            getApplicationContext(),
                            R.anim.rotate_animation);

                    rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        // Waits a further 100 ms after the rotation animation ends before swapping
                        // cameras.
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Switch camera after animating the button

                            btnSwitchCamera.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getCamera() != null) {
                                        /**
                                         * Toggle to the reverse camera
                                         */
                                        cameraController.switchCamera();

                                        // Zoom, white-balance visibility and the exposure bar are
                                        // recomputed because each reads parameters from the camera
                                        // now open.
                                        applyZoom();

                                        refreshCameraState();

                                        updateExposureBar();
                                    }

                                    // Cleared even when no camera is open, so the button is never
                                    // left locked.
                                    switchingCamera = false;
                                }
                            }, 100);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    btnSwitchCamera.startAnimation(rotateAnimation);
                }

                break;

            case R.id.txtFlash:
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getAppContext(), "Sorry, your device doesn't support flash light!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (isFlashOn) {
                        turnFlashOff();
                    } else {
                        turnFlashOn();
                    }
                }

                break;
        }
    }

    /**
     * Acts as a toggle: a tap while the picker is showing just clears the container.
     */
    private void showWhiteBalanceDialog() {
        if (dialogContainer.getChildCount() > 0) {
            dialogContainer.removeAllViews();
        } else {
            if (getCamera() == null)
                return;

            Camera.Parameters params;

            try {
                params = getCamera().getParameters();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            List<String> wbList = params.getSupportedWhiteBalance();
            String wb = params.getWhiteBalance();

            if (wbList == null || wbList.size() <= 0)
                return;

            List<Effect> effectList = new ArrayList<Effect>();

            for (String effect : wbList) {
                // Looks up a string resource named after the mode with hyphens turned into
                // underscores, for example cloudy-daylight as cloudy_daylight; when none exists
                // the raw mode name is shown.
                int id = getResources().getIdentifier(effect.replace('-', '_'), "string", getPackageName());

                if (id == 0) { // no string resource found for the given white balance mode
                    effectList.add(new Effect(effect, effect));

                } else {
                    effectList.add(new Effect(effect, getResources().getString(id)));
                }
            }

            // indexOf gives -1 when the current mode is not in the supported list.
            final EffectList el = new EffectList(effectList, wbList.indexOf(wb));
            final EffectPicker picker = new EffectPicker();

            picker.showPicker(dialogContainer, el);

            picker.setListener(new EffectPicker.EffectSelectListener() {
                @Override
                public void onEffectSelected(Effect selectedEffect) {
                    try {
                        // The choice goes both to the camera and to cameraController, whose
                        // saveSettings call in onPause can keep it.
                        params.setWhiteBalance(selectedEffect.getKey());
                        cameraController.setWhiteBalance(selectedEffect.getKey());
                        getCamera().setParameters(params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Switches the flash to torch mode for continuous light; does nothing if it is already on or
     * no camera is open, and an exception leaves isFlashOn false.
     */
    private void turnFlashOn() {
        try {
            if (!isFlashOn && getCamera() != null) {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(parameters);

                isFlashOn = true;

                updateFlashLabel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void turnFlashOff() {
        if (isFlashOn && getCamera() != null) {
            Camera.Parameters parameters = getCamera().getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            getCamera().setParameters(parameters);
            isFlashOn = false;

            updateFlashLabel();
        }
    }

    /**
     * The label's selected state and its on/off text both follow isFlashOn.
     */
    private void updateFlashLabel() {
        txtFlash.setSelected(isFlashOn);

        if (isFlashOn) {
            txtFlash.setText(getString(R.string.on));
        } else {
            txtFlash.setText(getString(R.string.off));
        }
    }

    /**
     * Start the recording timer
     */
    void startRecordTimer() {
        // Display record timer
        txtDuration.setVisibility(View.VISIBLE);

        // A leftover task is cancelled so only one tick runs at a time.
        if (recordTask != null) {
            recordTask.cancel();
        }

        recordTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; the text and indicator updates are sent to the UI
                // thread.
                recordSeconds++;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String m = "";
                        String s = "";

                        // Splits the count: 3725 seconds gives hours 1, minutes (3725 - 3600) / 60
                        // = 2 and seconds 5.
                        long hours = recordSeconds / 3600;
                        long minutes = (recordSeconds - (hours * 3600)) / 60;
                        long seconds = recordSeconds - (hours * 3600 + minutes * 60);

                        if (minutes < 10) {
                            m = String.format(Locale.US, "0%d", minutes);
                        } else {
                            m = String.valueOf(minutes);
                        }

                        if (seconds < 10) {
                            s = String.format(Locale.US, "0%d", seconds);
                        } else {
                            s = String.valueOf(seconds);
                        }

                        // Hours get a single leading zero, so the example shows 01:02:05.
                        if (hours == 0) {
                            txtDuration.setText("00:" + m + ":" + s);
                        } else {
                            txtDuration.setText("0" + hours + ":" + m + ":" + s);
                        }

                        // Toggling each second makes the recording indicator blink.
                        if (imgAnim.getVisibility() != View.VISIBLE) {
                            imgAnim.setVisibility(View.VISIBLE);
                        } else {
                            imgAnim.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };

        // First tick after one second, then one every second.
        recordTimer.schedule(recordTask, 1000, 1000);
    }

    /**
     * Stop the recording timer
     */
    void stopRecordTimer() {
        // Resets only when a task exists, so repeated calls do nothing.
        if (recordTask != null) {
            recordSeconds = 0;
            txtDuration.setText("00:00:00");

            // Hide the timer if any
            txtDuration.setVisibility(View.GONE);
            imgAnim.setVisibility(View.GONE);

            recordTask.cancel();
            recordTask = null;
        }
    }

    /**
     * Take a photo
     */
    private void takePhoto() {
        // A missing write permission is requested instead, and onRequestPermissionsResult retries
        // the photo once it is granted.
        if (checkWritePermission()) {
            Answers.getInstance().logCustom(new CustomEvent("PHOTO"));

            startTime = System.currentTimeMillis();

            // While recording, the frame is saved at once with no focusing step.
            if (isRecording) {
                savePhoto();
            } else {
                String focusMode = getCamera().getParameters().getFocusMode();

                // In continuous-picture mode the photo is saved directly; otherwise one autoFocus
                // runs first and the photo is saved whether it succeeded or not.
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    savePhoto();
                } else {
                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            savePhoto();
                        }
                    });
                }
            }
        }
    }

    /**
     * Start recording
     */
    private void startRecording() {
        // A missing storage or audio permission triggers a request, and onRequestPermissionsResult
        // calls toggleRecording again once granted.
        if (checkRecordPermissions() && !isRecording) {
            // Type 2 gives a VID_ name ending in .mp4; null means the folder could not be created.
            videoFile = createMediaFile(2, 0);

            // Logs each attempt along with whether a file could be created.
            Answers.getInstance().logCustom(new CustomEvent("VIDEO").putCustomAttribute("SUCCESS", Boolean.toString(videoFile != null)));

            if (videoFile == null) {
                Toast.makeText(MainActivity.this, "Unable to start recording. Could not create a file.",
                        Toast.LENGTH_LONG).show();
            } else {
                isRecording = true;

                // The output uses the display size and the device rotation at the moment recording
                // starts.
                movieWriter.startRecording(videoFile.getAbsolutePath(), screenWidth, screenHeight, deviceOrientation);

                // Gallery and camera switch stay disabled until stopRecording re-enables them.
                imgGallery.setEnabled(false);
                btnSwitchCamera.setEnabled(false);

                startRecordTimer();
            }
        }
    }

    /**
     * Stop recording
     */
    private void stopRecording() {
        // isRecording is cleared first, so a second call does nothing.
        if (isRecording) {
            isRecording = false;
            movieWriter.stopRecording();

            PhotoStore.getInstance().addFileFromPath(videoFile);

            // The thumbnail is refreshed now with the flash animation and once more a second
            // later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateGalleryThumb(false);
                }
            }, 1000);

            updateGalleryThumb(true);

            stopRecordTimer();

            imgGallery.setEnabled(true);
            btnSwitchCamera.setEnabled(true);
            txtDuration.setVisibility(View.GONE);

            // Registers the video with MediaStore using its absolute path in the _data column;
            // BUCKET_ID is the hash of the lowercased file path.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.BUCKET_ID, videoFile.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, videoFile.getName().toLowerCase(Locale.US));
            values.put("_data", videoFile.getAbsolutePath());
            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Toggle the record
     */
    private void toggleRecording() {
        if (isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    @SuppressWarnings("deprecation")
    private void savePhoto() {
        // GPUImage writes the filtered frame into the named pictures folder as the current millis
        // plus .jpg, passing deviceOrientation along.
        gpuImageView.saveToPictures(getString(R.string.folder_name), System.currentTimeMillis() + ".jpg",
                deviceOrientation, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(final File file) {
                // Once saved, the photo joins PhotoStore, refreshes the thumbnail with the flash,
                // and gets a MediaStore row built the same way as the video's.
                PhotoStore.getInstance().addFile(file);

                updateGalleryThumb(true);

                ContentValues values = new ContentValues();

                values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                values.put("_data", file.getAbsolutePath());

                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        });
    }

    /**
     * @return The file where the media will be stored.
     */
    private File createMediaFile(int type, int num) {
        // Builds a path in the app's folder under the public Pictures directory, creating the
        // folder if needed; returns null if mkdirs fails or type is neither 1 (IMG_ .jpg) nor 2
        // (VID_ .mp4). Only the File object is made; nothing is written.
        File mediaFile = null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");

                return mediaFile;
            }
        }

        // Create a media file name from the current date and time.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        // A nonzero num is appended to the timestamp, so files made within the same second can get
        // distinct names.
        if (num != 0) {
            timeStamp += num;
        }

        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"
                    + timeStamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"
                    + timeStamp + ".mp4");
        }

        return mediaFile;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Turns a drag into zoom: 50 pixels to the right adds 0.5x, then the level is clamped to
     * 1..35.
     */
    public void adjustZoom(float delta) {
        zoomLevel += delta / 100f;

        if (zoomLevel > 35.0f) {
            zoomLevel = 35.0f;
        } else if (zoomLevel < 1.0f) {
            zoomLevel = 1.0f;
        }

        // Starts with the whole zoom as image scale; applyZoom replaces it with the hardware split
        // when the camera supports zoom, otherwise the preview stays scaled by zoomLevel.
        zoomFactor = zoomLevel;

        applyZoom();
    }

    /**
     * Apply the zoom
     */
    private void applyZoom() {
        try {
            Camera.Parameters params = getCamera().getParameters();

            if (params.isZoomSupported()) {
                List<Integer> zoomRatios = params.getZoomRatios();
                int indexToSet;

                // A missing ratio list is treated as a single 1x step, leaving all of the zoom to
                // image scaling.
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<Integer>();

                    zoomRatios.add(100);
                }

                indexToSet = findZoomIndex(zoomRatios);

                // Parameters are written only when the index changes, avoiding a camera call on
                // every drag event.
                if (params.getZoom() != indexToSet) {
                    params.setZoom(indexToSet);
                    getCamera().setParameters(params);
                }

                // Beyond the largest hardware ratio the rest of the zoom is done by scaling the image
                if (indexToSet < zoomRatios.size() - 1) {
                    zoomFactor = 1;
                } else {
                    float ratio = zoomRatios.get(indexToSet) / 100f;

                    // Example with ratios 100, 150, 200, 400: zoomLevel 1.7 picks index 1 and
                    // zoomFactor 1; zoomLevel 5 picks the last index, ratio 4.0, so zoomFactor
                    // 1.25.
                    zoomFactor = zoomLevel / ratio;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs even when the camera calls above throw, so the preview keeps the last
        // zoomFactor. transformFilter must already exist, which is why setupFilters creates it before
        // calling here.
        float[] mMVPMatrix = new float[16];

        Matrix.setIdentityM(mMVPMatrix, 0);

        // Uniform scale about the centre of the preview; a factor of 1 leaves it unchanged.
        Matrix.scaleM(mMVPMatrix, 0, zoomFactor, zoomFactor, zoomFactor);

        transformFilter.setTransform3D(mMVPMatrix);

        zoomText.setText(String.format(Locale.US, "%.1fx", zoomLevel));
    }

    /**
     * Returns the first index whose span from its ratio to the next, both divided by 100, contains
     * zoomLevel, or the last index if none does. With 100, 150, 200, zoomLevel 1.5 stops at 0 and
     * 2.0 at 1; a one-entry list returns 0.
     */
    private int findZoomIndex(List<Integer> zoomRatios) {
        int indexToSet;
        int rangeCount = zoomRatios.size() - 1;

        for (indexToSet = 0; indexToSet < rangeCount; indexToSet++) {
            double lower = zoomRatios.get(indexToSet);
            double upper = 0;

            lower /= 100;
            upper = zoomRatios.get(indexToSet + 1);
            upper /= 100;

            if (lower <= zoomLevel && zoomLevel <= upper) {
                break;
            }
        }

        return indexToSet;
    }

    /**
     * Get the camera device
     */
    private Camera getCamera() {
        // Returns whatever camera the controller holds, which callers here treat as possibly null.
        return cameraController.getCamera();
    }

    private boolean hasLastAccel;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The three values are acceleration along the x, y and z axes.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        if (!hasLastAccel) {
            lastAccelX = x;
            lastAccelY = y;
            lastAccelZ = z;

            hasLastAccel = true;
        }

        // if the device was moved, trigger auto-focusing

        float dx = Math.abs(lastAccelX - x);
        float dy = Math.abs(lastAccelY - y);
        float dz = Math.abs(lastAccelZ - z);

        // A change above 0.5 on any axis between consecutive events counts as movement; with
        // autofocus on, each such event moves the request time forward again.
        if (autoFocusEnabled && (dx > 0.5 || dy > 0.5 || dz > 0.5)) {
            markFocusPending();
        }

        lastAccelX = x;
        lastAccelY = y;
        lastAccelZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Start the timer used to track auto-focusing
     */
    private void startFocusPolling() {
        if (timerAutoFocus == null) {
            timerAutoFocus = new Timer();

            // Checks every 500 ms on the UI thread; focus runs once a request is pending and over
            // a second old, so it fires between 1 and 1.5 seconds after the last request.
            timerAutoFocus.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long nowTime = new Date().getTime();

                            /**
                             * Focus once more than a second has passed since the last movement
                             */
                            if (focusPending && nowTime - focusRequestTime > 1000) {
                                triggerAutoFocus();
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Stop auto-focusing
     */
    private void stopFocusPolling() {
        if (timerAutoFocus != null) {
            timerAutoFocus.cancel();

            timerAutoFocus = null;
        }
    }

    /**
     * Set by movement or a tap and cleared only once triggerAutoFocus actually starts a focus.
     */
    private boolean focusPending;

    private long focusRequestTime;

    /**
     * Request an auto-focus and remember when it was requested
     */
    private void markFocusPending() {
        focusPending = true;

        focusRequestTime = new Date().getTime();
    }

    /**
     * Trigger auto-focusing
     */
    private void triggerAutoFocus() {
        if (getCamera() != null) {
            try {
                String focusMode = getCamera().getParameters().getFocusMode();

                // autoFocus starts only in auto or macro mode; in other modes focusPending stays
                // set and the poll tries again every half second.
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                        focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (success) {
                                imgFocus.setImageResource(R.drawable.focus_succeed);
                            } else {
                                imgFocus.setImageResource(R.drawable.focus_failed);
                            }

                            // The success or failure icon stays up for one second.
                            focusHandler.postDelayed(hideFocusRunnable, 1000);
                        }
                    });

                    focusPending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Focus on the touched area and show the focus frame at the touched point
     */
    private void focusAt(Rect focusRect, Point clickPoint) {
        if (getCamera() != null) {
            try {
                // A hide scheduled by an earlier focus would otherwise remove the new frame.
                focusHandler.removeCallbacks(hideFocusRunnable);
                imgFocus.setImageResource(R.drawable.focus);

                Camera.Parameters params = getCamera().getParameters();

                // Cameras reporting zero focus areas get no area and no frame.
                if (params.getMaxNumFocusAreas() != 0) {
                    // Worked example for a view 1080 wide: left 520 gives 520 * 2000 / 1080 = 962
                    // in integer math, minus 1000 is -38.
                    Rect focusArea = new Rect();

                    // Map view coordinates to the camera's -1000..1000 area coordinates
                    focusArea.set(focusRect.left * 2000 / gpuImageView.getWidth() - 1000,
                            focusRect.top * 2000 / gpuImageView.getHeight() - 1000, focusRect.right * 2000
                                    / gpuImageView.getWidth() - 1000, focusRect.bottom * 2000 / gpuImageView.getHeight()
                                    - 1000);

                    ArrayList<Camera.Area> focusAreas = new ArrayList<>();

                    // A single area with weight 1000.
                    focusAreas.add(new Camera.Area(focusArea, 1000));

                    // Switching to auto mode lets triggerAutoFocus, reached about a second later
                    // through markFocusPending, run autoFocus over this area.
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    params.setFocusAreas(focusAreas);
                    getCamera().setParameters(params);

                    // The margins place the frame so its centre sits on the raw touch point.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    /**
                     * Move the focusing frame to the click point
                     */
                    layoutParams.setMargins(
                            clickPoint.x - (imgFocus.getWidth() / 2),
                            clickPoint.y - (imgFocus.getHeight() / 2), 0, 0);

                    imgFocus.setVisibility(View.VISIBLE);
                    imgFocus.setLayoutParams(layoutParams);
                }
            } catch (Exception e) {
                e.printStackTrace();

                // On any error the failure icon shows and hides again after a second.
                imgFocus.setImageResource(R.drawable.focus_failed);

                focusHandler.postDelayed(hideFocusRunnable, 1000);
            }

            // Runs after a failure too, so the poll still tries to focus.
            markFocusPending();
        }
    }

    /**
     * Read the screen attributes
     */
    public void readScreenMetrics() {
        // Pixel size of the default display, taken once in onCreate.
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Check for write permission
     */
    private boolean checkWritePermission() {
        // Request code 100 routes the result back to a photo retry.
        boolean result = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            result = false;
        }

        return result;
    }

    /**
     * Check for permission to record
     */
    private boolean checkRecordPermissions() {
        // If either permission is missing both are requested together under code 200.
        boolean hasPermissions = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            hasPermissions = false;

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO},
                    200);
        }

        return hasPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any single denial fails the request; an empty result array leaves allGranted true, and
        // the retried action checks its permissions again.
        boolean allGranted = true;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        switch (requestCode) {
            case 100: {
                if (allGranted) {
                    // Retries after one second, and only if a preview exists.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (gpuImageView != null)
                                takePhoto();
                        }
                    }, 1000);
                } else {
                    // permission denied: show a hint that leads to the app settings
                    infoText.setText(getString(R.string.capture_permission));
                    infoLayout.setVisibility(View.VISIBLE);
                }

                break;
            }

            case 200: {
                if (allGranted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (gpuImageView != null)
                                toggleRecording();
                        }
                    }, 1000);
                } else {
                    // Same hint panel as for photos, with the recording message.
                    infoText.setText(getString(R.string.record_permission));
                    infoLayout.setVisibility(View.VISIBLE);
                }

                break;
            }
        }
    }

    /**
     * Hides the permission hint and opens this app's system settings page, where denied
     * permissions can be granted.
     */
    public void btnTurnOn_Click(View v) {
        infoLayout.setVisibility(View.GONE);

        Intent i = new Intent();

        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", this.getPackageName(), null));

        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the permission hint; only the next press leaves the activity.
        if (infoLayout.getVisibility() == View.VISIBLE) {
            infoLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Initialize Google Ads
     */
    private void initAds() {
        // Creates the interstitial, reloads after each close, retries ten seconds after a failed
        // load, then starts the first load.
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                loadAd();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                }, 10000);
            }
        });

        loadAd();
    }

    /**
     * Show Google ads
     */
    private void showAd() {
        // Shows only when ads are enabled, one is loaded, and more than 60,000 ms have passed
        // since the last; otherwise, with ads enabled, it makes sure a load is underway.
        if (NVApplication.shouldShowAds() && mInterstitialAd != null &&
                mInterstitialAd.isLoaded() && System.currentTimeMillis() - lastAdShowTime > 1 * 60 * 1000) { // One minute

            lastAdShowTime = System.currentTimeMillis();

            mInterstitialAd.show();
        } else if (NVApplication.shouldShowAds()) {
            loadAd();
        }
    }

    /**
     * Load Google ads
     */
    private void loadAd() {
        if (mInterstitialAd == null)
            return;

        // A new request goes out only when none is loading and none is ready, so calls from showAd
        // and the listener do not stack up.
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest request = new AdRequest.Builder().build();

            mInterstitialAd.loadAd(request);
        }
    }

    /**
     * Receives the application's ad broadcast registered in onCreate and asks showAd to display an
     * interstitial.
     */
    BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showAd();
        }
    };
}
