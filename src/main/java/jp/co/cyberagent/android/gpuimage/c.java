package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.List;

/** The filter group: draws its filters in order, each into a framebuffer texture the next reads, the last to the screen. */
public class c extends b_2 {
    /** Texture coordinates reading a framebuffer texture upright. */
    private static final FloatBuffer T = e.a(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    /** The filters in drawing order. */
    final List<b_2> a;
    /** Framebuffers of all filters but the last. */
    private int[] b;
    /** Their textures. */
    private int[] d;

    /** A group of the given filters. */
    public c(List<b_2> filters) {
        a = filters;
    }

    /** Initialises all filters. */
    @Override
    public void e() {
        for (b_2 x : a) x.e();
    }

    /** Sets the output size of all filters and makes a framebuffer texture of that size for each but the last. */
    @Override
    public void a(int width, int height) {
        super.a(width, height);
        for (b_2 x : a) x.a(width, height);
        l();
        int n = a.size() - 1;
        b = new int[n];
        d = new int[n];
        GLES20.glGenFramebuffers(n, b, 0);
        GLES20.glGenTextures(n, d, 0);
        for (int i = 0; i < n; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, d[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, b[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, d[i], 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Draws each filter into the framebuffer the next reads, the last into framebuffer 0. */
    @Override
    public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        int n = a.size() - 1;
        for (int i = 0; i <= n; i++) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, i < n ? b[i] : 0);
            a.get(i).a(textureId, cubeBuffer, textureBuffer);
            if (i < n) textureId = d[i];
            textureBuffer = T;
        }
    }

    /** Deletes the framebuffers and their textures. */
    private void l() {
        if (b == null) return;
        GLES20.glDeleteFramebuffers(b.length, b, 0);
        GLES20.glDeleteTextures(d.length, d, 0);
        b = null;
    }

    /** Destroys all filters and the framebuffers. */
    @Override
    public void g() {
        for (b_2 x : a) x.g();
        l();
    }
}
