package jp.co.cyberagent.android.gpuimage.a;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.os.Build;

/** An EGL window surface made by a core: made current, swapped and timed for a video encoder. */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class b {
    /** The core. */
    private final a e;
    /** The EGL surface, EGL_NO_SURFACE when there is none. */
    private EGLSurface f = EGL14.EGL_NO_SURFACE;

    /** A surface of the given core, created by a(Object). */
    public b(a core) {
        e = core;
    }

    /** Creates the window surface over a Surface or SurfaceTexture. */
    public void a(Object surface) {
        f = e.a(surface);
    }

    /** Destroys the window surface. */
    public void a() {
        e.d(f);
        f = EGL14.EGL_NO_SURFACE;
    }

    /** Makes this surface current with the core's context. */
    public void b() {
        e.b(f);
    }

    /** Posts the drawn frame. */
    public boolean c() {
        return e.c(f);
    }

    /** Sets the presentation time of the next frame, in nanoseconds. */
    public void a(long nsecs) {
        e.a(f, nsecs);
    }
}
