package jp.co.cyberagent.android.gpuimage.egl;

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
public class EglCore {
    /** EGL_RECORDABLE_ANDROID: the config can feed a video encoder's input surface. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /** The display. */
    private final EGLDisplay eglDisplay;
    /** The config. */
    private final EGLConfig eglConfig;
    /** The context, sharing textures and programs with the one given. */
    private EGLContext eglContext;

    /** Opens the default display and makes a GLES 2.0 context sharing sharedContext. */
    public EglCore(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    /** Creates a window surface over a Surface or SurfaceTexture. */
    EGLSurface createWindowSurface(Object surface) {
        return EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    /** Makes the surface and this context current on the calling thread. */
    void makeCurrent(EGLSurface surface) {
        EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext);
    }

    /** Posts the surface's frame. */
    boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(eglDisplay, surface);
    }

    /** Sets the presentation time of the surface's next frame, in nanoseconds. */
    void setPresentationTime(EGLSurface surface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, surface, nsecs);
    }

    /** Destroys a surface. */
    void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(eglDisplay, surface);
    }

    /**
     * Destroys the context. The display is shared with the preview, so it is not terminated, and
     * nothing is made current here: the caller's thread keeps its own context.
     */
    public void release() {
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        eglContext = EGL14.EGL_NO_CONTEXT;
    }
}
