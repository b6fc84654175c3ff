package jp.co.cyberagent.android.gpuimage;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The renderer: draws the camera's frames through the filter; runs work queued before and after a frame. */
class e implements GLSurfaceView.Renderer {
    /** The full-screen quad. */
    private static final FloatBuffer A = a(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});

    /** The first stage: draws the camera's external OES texture. */
    private final b_2 a = new b_2(b_2.V, "#extension GL_OES_EGL_image_external : require\n"
            + "varying highp vec2 textureCoordinate;\nuniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
    /** What is drawn: the camera stage alone, or a group of it and the filter. */
    b_2 b = a;
    /** The camera's texture id. */
    private int c;
    /** The SurfaceTexture the camera feeds. */
    SurfaceTexture d;
    /** Camera texture coordinates, rotated and flipped. */
    FloatBuffer f;
    /** Output width. */
    int g;
    /** Output height. */
    int h;
    /** Work run before the next frame. */
    private final LinkedList<Runnable> i = new LinkedList<>();
    /** Work run after the next frame. */
    final LinkedList<Runnable> j = new LinkedList<>();
    /** The view, asked to draw when there is something new. */
    private final GLSurfaceView k;

    /** A renderer drawing on the given view. */
    e(GLSurfaceView view) {
        k = view;
        a.o = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /** Initialises what is drawn. */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        b.e();
    }

    /** Sets the viewport and the output size. */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        g = width;
        h = height;
        GLES20.glViewport(0, 0, width, height);
        b.a(width, height);
    }

    /** Runs the work before, draws the latest camera frame through the filter, runs the work after. */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        a(i);
        if (d != null) {
            d.updateTexImage();
            b.a(c, A, f);
        }
        a(j);
    }

    /** Sets the filter drawn after the camera stage. */
    void a(final b_2 filter) {
        a(i, () -> {
            b.g();
            b = new c(Arrays.asList(a, filter));
            b.e();
            if (g > 0) b.a(g, h);
        });
    }

    /** Feeds the camera's preview into the camera texture, rotated clockwise by degrees and flipped, and starts it. */
    void a(final Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        // Corners bottom-left, bottom-right, top-left, top-right; the frame's top row is at t = 0.
        float[] t = {0, 1, 1, 1, 0, 0, 1, 0};
        for (int r = 0; r < degrees; r += 90) {
            for (int n = 0; n < 8; n += 2) {
                float s = t[n];
                t[n] = t[n + 1];
                t[n + 1] = 1 - s;
            }
        }
        if (flipHorizontal) t = new float[]{t[2], t[3], t[0], t[1], t[6], t[7], t[4], t[5]};
        if (flipVertical) t = new float[]{t[4], t[5], t[6], t[7], t[0], t[1], t[2], t[3]};
        final FloatBuffer coords = a(t);
        a(i, () -> {
            if (d == null) {
                int[] x = new int[1];
                GLES20.glGenTextures(1, x, 0);
                c = x[0];
                d = new SurfaceTexture(c);
                d.setOnFrameAvailableListener(s -> k.requestRender());
            }
            try {
                camera.setPreviewTexture(d);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
            f = coords;
        });
    }

    /** Queues work on the given queue and asks for a frame. */
    void a(LinkedList<Runnable> queue, Runnable runnable) {
        synchronized (queue) {
            queue.add(runnable);
        }
        k.requestRender();
    }

    /** Runs and empties a queue. */
    private static void a(LinkedList<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) queue.removeFirst().run();
        }
    }

    /** A direct float buffer holding the values. */
    static FloatBuffer a(float[] v) {
        FloatBuffer b = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(v).position(0);
        return b;
    }
}
