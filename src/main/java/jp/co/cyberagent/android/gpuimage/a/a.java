package jp.co.cyberagent.android.gpuimage.a;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;

/** The EGL14 core: the default display, a recordable RGBA8888 GLES 2.0 config and a context sharing another. */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class a {
    /** EGL_RECORDABLE_ANDROID: the config can feed a video encoder's input surface. */
    private static final int d = 0x3142;

    /** The display. */
    private final EGLDisplay a;
    /** The config. */
    private final EGLConfig b;
    /** The context, sharing textures and programs with the one given. */
    private EGLContext c;

    /** Opens the default display and makes a GLES 2.0 context sharing sharedContext. */
    public a(EGLContext sharedContext) {
        a = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(a, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, d, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(a, attributes, 0, configs, 0, 1, new int[1], 0);
        b = configs[0];
        c = EGL14.eglCreateContext(a, b, sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    /** Creates a window surface over a Surface or SurfaceTexture. */
    EGLSurface a(Object surface) {
        return EGL14.eglCreateWindowSurface(a, b, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    /** Makes the surface and this context current on the calling thread. */
    void b(EGLSurface surface) {
        EGL14.eglMakeCurrent(a, surface, surface, c);
    }

    /** Posts the surface's frame. */
    boolean c(EGLSurface surface) {
        return EGL14.eglSwapBuffers(a, surface);
    }

    /** Sets the presentation time of the surface's next frame, in nanoseconds. */
    void a(EGLSurface surface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(a, surface, nsecs);
    }

    /** Destroys a surface. */
    void d(EGLSurface surface) {
        EGL14.eglDestroySurface(a, surface);
    }

    /**
     * Destroys the context. The display is shared with the preview, so it is not terminated, and
     * nothing is made current here: the caller's thread keeps its own context.
     */
    public void a() {
        EGL14.eglDestroyContext(a, c);
        c = EGL14.EGL_NO_CONTEXT;
    }
}
