package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

/** The preview view: a GLSurfaceView drawing the camera through the filter. */
public class GPUImageView extends FrameLayout {
    /** The surface drawn on. */
    private final GLSurfaceView surfaceView;
    /** Its GPUImage. */
    private final GPUImage gpuImage;

    /** A view filling itself with a new GL surface. */
    public GPUImageView(Context context) {
        super(context);
        surfaceView = new GLSurfaceView(context);
        addView(surfaceView);
        gpuImage = new GPUImage(surfaceView);
    }

    /** The GPUImage feeding the camera. */
    public GPUImage getGPUImage() {
        return gpuImage;
    }

    /** Sets the filter drawn on the camera's frames. */
    public void setFilter(GPUImageFilter filter) {
        gpuImage.renderer.setFilter(filter);
    }

    /** Pauses the GL rendering. */
    public void onPause() {
        surfaceView.onPause();
    }

    /**
     * After the next frame, on the GL thread, saves it rotated clockwise by orientation degrees as a
     * JPEG at Pictures/folderName/fileName, then gives the file to the listener on the main thread.
     */
    public void saveToPictures(String folderName, String fileName, int orientation, OnPictureSavedListener listener) {
        final GPUImageRenderer r = gpuImage.renderer;
        r.enqueue(r.runOnDrawEnd, () -> {
            int w = r.outputWidth, h = r.outputHeight;
            IntBuffer buf = IntBuffer.allocate(w * h);
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
            int[] p = buf.array(), q = new int[w * h];
            // GL rows run bottom-up and each pixel reads as ABGR: flip the rows and swap red and blue.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int v = p[y * w + x];
                    q[(h - 1 - y) * w + x] = (v & 0xff00ff00) | ((v << 16) & 0xff0000) | ((v >> 16) & 0xff);
                }
            }
            Bitmap bmp = Bitmap.createBitmap(q, w, h, Bitmap.Config.ARGB_8888);
            Matrix m = new Matrix();
            m.postRotate(orientation);
            bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
            dir.mkdirs();
            final File file = new File(dir, fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> listener.onPictureSaved(file));
        });
    }

    /** Told the file a photo was saved to. */
    public interface OnPictureSavedListener {
        /** Called on the main thread with the saved file. */
        void onPictureSaved(File file);
    }
}
