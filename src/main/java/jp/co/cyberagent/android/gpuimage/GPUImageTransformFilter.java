package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/** A filter whose vertex shader multiplies positions by a 4x4 matrix (the image scale of the zoom). */
public class GPUImageTransformFilter extends GPUImageFilter {
    /** Vertex shader applying transformMatrix. */
    private static final String TRANSFORM_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 transformMatrix;\nvarying vec2 textureCoordinate;\n"
            + "void main() {\n gl_Position = transformMatrix * position;\n"
            + " textureCoordinate = inputTextureCoordinate.xy;\n}";

    /** The current matrix. */
    float[] transformMatrix;
    /** Location of uniform transformMatrix. */
    private int transformMatrixUniform;

    /** A filter starting with the identity matrix. */
    public GPUImageTransformFilter() {
        super(TRANSFORM_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        setTransform3D(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    /** Initialises the program and looks up transformMatrix. */
    @Override
    public void init() {
        super.init();
        transformMatrixUniform = GLES20.glGetUniformLocation(programId, "transformMatrix");
    }

    /** Sets the matrix; it is uploaded at the next draw. */
    public void setTransform3D(final float[] matrix) {
        transformMatrix = matrix;
        runOnDraw(() -> GLES20.glUniformMatrix4fv(transformMatrixUniform, 1, false, matrix, 0));
    }
}
