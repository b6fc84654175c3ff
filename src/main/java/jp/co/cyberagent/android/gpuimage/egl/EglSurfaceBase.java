package jp.co.cyberagent.android.gpuimage.egl;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.os.Build;

/** An EGL window surface made by a core: made current, swapped and timed for a video encoder. */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class EglSurfaceBase {
    /** The core. */
    private final EglCore eglCore;
    /** The EGL surface, EGL_NO_SURFACE when there is none. */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /** A surface of the given core, created by createWindowSurface. */
    public EglSurfaceBase(EglCore core) {
        eglCore = core;
    }

    /** Creates the window surface over a Surface or SurfaceTexture. */
    public void createWindowSurface(Object surface) {
        eglSurface = eglCore.createWindowSurface(surface);
    }

    /** Destroys the window surface. */
    public void releaseEglSurface() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    /** Makes this surface current with the core's context. */
    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /** Posts the drawn frame. */
    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    /** Sets the presentation time of the next frame, in nanoseconds. */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }
}
