package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.List;

/** The filter group: draws its filters in order, each into a framebuffer texture the next reads, the last to the screen. */
public class GPUImageFilterGroup extends GPUImageFilter {
    /** Texture coordinates reading a framebuffer texture upright. */
    private static final FloatBuffer FRAMEBUFFER_TEXTURE_COORDS = GPUImageRenderer.toFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    /** The filters in drawing order. */
    final List<GPUImageFilter> filters;
    /** Framebuffers of all filters but the last. */
    private int[] frameBuffers;
    /** Their textures. */
    private int[] frameBufferTextures;

    /** A group of the given filters. */
    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    /** Initialises all filters. */
    @Override
    public void init() {
        for (GPUImageFilter x : filters) x.init();
    }

    /** Sets the output size of all filters and makes a framebuffer texture of that size for each but the last. */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (GPUImageFilter x : filters) x.onOutputSizeChanged(width, height);
        destroyFramebuffers();
        int n = filters.size() - 1;
        frameBuffers = new int[n];
        frameBufferTextures = new int[n];
        GLES20.glGenFramebuffers(n, frameBuffers, 0);
        GLES20.glGenTextures(n, frameBufferTextures, 0);
        for (int i = 0; i < n; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Draws each filter into the framebuffer the next reads, the last into framebuffer 0. */
    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        int n = filters.size() - 1;
        for (int i = 0; i <= n; i++) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, i < n ? frameBuffers[i] : 0);
            filters.get(i).onDraw(textureId, cubeBuffer, textureBuffer);
            if (i < n) textureId = frameBufferTextures[i];
            textureBuffer = FRAMEBUFFER_TEXTURE_COORDS;
        }
    }

    /** Deletes the framebuffers and their textures. */
    private void destroyFramebuffers() {
        if (frameBuffers == null) return;
        GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
        GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
        frameBuffers = null;
    }

    /** Destroys all filters and the framebuffers. */
    @Override
    public void destroy() {
        for (GPUImageFilter x : filters) x.destroy();
        destroyFramebuffers();
    }
}
