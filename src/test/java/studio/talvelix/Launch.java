/*
 * Launches the app the way the launcher would and prints what its first real screen shows. It
 * grants the storage and audio permissions, and grants the camera permission unless the system
 * property camera is refused. It registers and configures a fake back camera, then starts
 * SplashActivity from a launcher intent. It reads the activity that the splash screen asked to
 * start, builds that activity and walks its view tree. It prints the app's views and any toast.
 * Everything runs in one test method, and each step depends on the state left by the step before
 * it.
 */
package studio.talvelix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): plays the launcher's part under Robolectric. It grants what a user
 * grants (-Dcamera=refused leaves the camera permission out), starts SplashActivity, follows it to
 * the screen it opens and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted on the application's shadow before any activity exists, so the
        // splash screen's first permission check already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Only the exact value refused leaves the camera ungranted; an unset property or any other
        // value grants it.
        if (!"refused".equals(System.getProperty("camera"))) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // ShadowCamera needs camera info registered for id 0 before Camera.open(0) can hand out a
        // camera whose parameters can be set.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        // unflatten reads the semicolon-separated key=value form that Camera.Parameters uses for
        // itself, so this one string sets focus, white balance, exposure range -4..4 and zoom
        // ratios 1x, 2x and 4x with max-zoom 2 as the index of the last ratio.
        params.unflatten("focus-mode=auto;focus-mode-values=auto,macro,continuous-picture;max-num-focus-areas=1;"
                + "whitebalance=auto;whitebalance-values=auto,daylight,cloudy-daylight;"
                + "min-exposure-compensation=-4;max-exposure-compensation=4;exposure-compensation=0;"
                + "zoom-supported=true;zoom-ratios=100,200,400;max-zoom=2;zoom=0");
        camera.setParameters(params);
        // The camera is released after its parameters are stored, so it is free when the app opens
        // it.
        camera.release();

        // The package restriction and the launcher category make this the same intent a home
        // screen would send.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // setup() drives the activity through create, start, resume and first layout before it is
        // returned.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("Started " + splash.getLocalClassName());
        // Running the tasks queued on the main looper lets a start that the splash screen posted
        // there take place before the next started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The next started intent is the one the splash screen launched; its component names the
        // screen to build next.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                (Class<? extends Activity>) classOf(next), next).setup().get();
        System.out.println("Opened " + screen.getLocalClassName() + ", showing:");
        // Printing starts at the window's content frame, so only the activity's own layout is
        // walked and the system decor is left out.
        print(screen.findViewById(android.R.id.content), "  ");
        // The latest toast is global to the shadow, so a toast shown by either activity is printed
        // here.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Resolves the explicit component of the intent to a class by name; a name that does not load
     * is wrapped so the test fails with the original cause attached.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prints the visible part of the tree depth first; the indent is passed on unchanged, so the
     * output is a flat list in layout order.
     */
    private static void print(View view, String indent) {
        // Returning here also skips every child, so nothing inside a hidden or gone group is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Android gives the app's own resource ids the package byte 0x7f in the top eight bits
        // (for example 0x7f0a0012 >>> 24 is 0x7f), so framework ids and unset ids (-1 fails > 0)
        // are not looked up. A view without such an id is printed as the preview only when its
        // class lives in a package starting with jp.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        } else if (view.getClass().getName().startsWith("jp.")) {
            System.out.println(indent + "preview (" + view.getClass().getSimpleName() + ")");
        }
        // Children are visited whatever the branch above printed, so an unnamed container still
        // shows its named children.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
