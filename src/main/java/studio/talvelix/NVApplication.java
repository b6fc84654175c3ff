package studio.talvelix;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: a process-wide Context for strings, resources and views, and the action
 * that the gallery and the viewer broadcast so the camera screen may show an ad.
 */
public class NVApplication extends Application {
    public static final String broadcastAction = "studio.talvelix.NEW_INTENT";

    private static NVApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }

    public static NVApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static boolean shouldShowAds() {
        return true;
    }
}
