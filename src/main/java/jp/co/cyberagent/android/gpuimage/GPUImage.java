package jp.co.cyberagent.android.gpuimage;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;

/** Sets up a GLSurfaceView with the renderer and hands it the camera. */
public class GPUImage {
    /** The renderer. */
    final GPUImageRenderer renderer;

    /** Makes the view a GLES 2.0 surface drawn by a new renderer when asked. */
    GPUImage(GLSurfaceView view) {
        renderer = new GPUImageRenderer(view);
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /** Feeds the camera's preview, rotated clockwise by degrees and flipped as asked, into the renderer. */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        renderer.setUpSurfaceTexture(camera, degrees, flipHorizontal, flipVertical);
    }
}
