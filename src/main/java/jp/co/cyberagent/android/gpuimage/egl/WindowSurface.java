package jp.co.cyberagent.android.gpuimage.egl;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Surface;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WindowSurface extends EglSurfaceBase {
    private Surface surface;
    private boolean releaseSurface;

    public WindowSurface(EglCore core, Surface surface, boolean releaseSurface) {
        super(core);

        this.createWindowSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    public void release() {
        this.releaseEglSurface();

        if (surface != null) {
            // The surface is only released when this object was given ownership of it
            if (releaseSurface) {
                surface.release();
            }
            // Clearing the field makes any later call to release() skip the release.
            surface = null;
        }
    }
}
