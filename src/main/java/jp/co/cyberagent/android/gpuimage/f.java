package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/** A filter whose vertex shader multiplies positions by a 4x4 matrix (the image scale of the zoom). */
public class f extends b_2 {
    /** Vertex shader applying transformMatrix. */
    private static final String V = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 transformMatrix;\nvarying vec2 textureCoordinate;\n"
            + "void main() {\n gl_Position = transformMatrix * position;\n"
            + " textureCoordinate = inputTextureCoordinate.xy;\n}";

    /** The current matrix. */
    float[] a;
    /** Location of uniform transformMatrix. */
    private int b;

    /** A filter starting with the identity matrix. */
    public f() {
        super(V, F);
        a(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    /** Initialises the program and looks up transformMatrix. */
    @Override
    public void e() {
        super.e();
        b = GLES20.glGetUniformLocation(h, "transformMatrix");
    }

    /** Sets the matrix; it is uploaded at the next draw. */
    public void a(final float[] matrix) {
        a = matrix;
        a(() -> GLES20.glUniformMatrix4fv(b, 1, false, matrix, 0));
    }
}
