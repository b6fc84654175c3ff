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
class GPUImageRenderer implements GLSurfaceView.Renderer {
    /** The full-screen quad. */
    private static final FloatBuffer CUBE = toFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});

    /** The first stage: draws the camera's external OES texture. */
    private final GPUImageFilter cameraFilter = new GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, "#extension GL_OES_EGL_image_external : require\n"
            + "varying highp vec2 textureCoordinate;\nuniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
    /** What is drawn: the camera stage alone, or a group of it and the filter. */
    GPUImageFilter filter = cameraFilter;
    /** The camera's texture id. */
    private int textureId;
    /** The SurfaceTexture the camera feeds. */
    SurfaceTexture surfaceTexture;
    /** Camera texture coordinates, rotated and flipped. */
    FloatBuffer textureBuffer;
    /** Output width. */
    int outputWidth;
    /** Output height. */
    int outputHeight;
    /** Work run before the next frame. */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    /** Work run after the next frame. */
    final LinkedList<Runnable> runOnDrawEnd = new LinkedList<>();
    /** The view, asked to draw when there is something new. */
    private final GLSurfaceView surfaceView;

    /** A renderer drawing on the given view. */
    GPUImageRenderer(GLSurfaceView view) {
        surfaceView = view;
        cameraFilter.textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /** Initialises what is drawn. */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        filter.init();
    }

    /** Sets the viewport and the output size. */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        outputWidth = width;
        outputHeight = height;
        GLES20.glViewport(0, 0, width, height);
        filter.onOutputSizeChanged(width, height);
    }

    /** Runs the work before, draws the latest camera frame through the filter, runs the work after. */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        runAll(runOnDraw);
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            filter.onDraw(textureId, CUBE, textureBuffer);
        }
        runAll(runOnDrawEnd);
    }

    /** Sets the filter drawn after the camera stage. */
    void setFilter(final GPUImageFilter filter) {
        enqueue(runOnDraw, () -> {
            this.filter.destroy();
            this.filter = new GPUImageFilterGroup(Arrays.asList(cameraFilter, filter));
            this.filter.init();
            if (outputWidth > 0) this.filter.onOutputSizeChanged(outputWidth, outputHeight);
        });
    }

    /** Feeds the camera's preview into the camera texture, rotated clockwise by degrees and flipped, and starts it. */
    void setUpSurfaceTexture(final Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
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
        final FloatBuffer coords = toFloatBuffer(t);
        enqueue(runOnDraw, () -> {
            if (surfaceTexture == null) {
                int[] x = new int[1];
                GLES20.glGenTextures(1, x, 0);
                textureId = x[0];
                surfaceTexture = new SurfaceTexture(textureId);
                surfaceTexture.setOnFrameAvailableListener(s -> surfaceView.requestRender());
            }
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
            textureBuffer = coords;
        });
    }

    /** Queues work on the given queue and asks for a frame. */
    void enqueue(LinkedList<Runnable> queue, Runnable runnable) {
        synchronized (queue) {
            queue.add(runnable);
        }
        surfaceView.requestRender();
    }

    /** Runs and empties a queue. */
    static void runAll(LinkedList<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) queue.removeFirst().run();
        }
    }

    /** A direct float buffer holding the values. */
    static FloatBuffer toFloatBuffer(float[] v) {
        FloatBuffer b = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(v).position(0);
        return b;
    }
}
