package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/** The filter base: a GLES 2.0 program drawing an input texture over the viewport. */
public class GPUImageFilter {
    /** Pass-through vertex shader. */
    static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n gl_Position = position;\n textureCoordinate = inputTextureCoordinate.xy;\n}";
    /** Pass-through fragment shader. */
    static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n"
            + "void main() {\n gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";

    /** Work queued for the GL thread, run at the next draw. */
    private final LinkedList<Runnable> drawQueue = new LinkedList<>();
    /** Vertex shader source. */
    private final String vertexShader;
    /** Fragment shader source. */
    private final String fragmentShader;
    /** Location of attribute position. */
    private int attribPosition;
    /** Location of attribute inputTextureCoordinate. */
    private int attribTextureCoordinate;
    /** Location of uniform inputImageTexture. */
    private int uniformTexture;
    /** Whether init() has run. */
    private boolean initialized;
    /** The texture target the input is bound to. */
    int textureTarget = GLES20.GL_TEXTURE_2D;
    /** Program id. */
    protected int programId;
    /** Output width. */
    protected int outputWidth;
    /** Output height. */
    protected int outputHeight;

    /** A pass-through filter. */
    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    /** A filter from a vertex and a fragment shader. */
    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /** Initialises on the GL thread: builds the program and looks up its locations; once only. */
    public void init() {
        if (initialized) return;
        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, loadShader(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(programId, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(programId);
        attribPosition = GLES20.glGetAttribLocation(programId, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        initialized = true;
    }

    /** Compiles one shader of the given type. */
    private static int loadShader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        return s;
    }

    /** Sets the output size. */
    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /** Draws the input texture with the program into the current framebuffer, after the queued work. */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(programId);
        GPUImageRenderer.runAll(drawQueue);
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniform1i(uniformTexture, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(textureTarget, 0);
    }

    /** Queues work for the GL thread, run at the next draw. */
    protected void runOnDraw(Runnable runnable) {
        synchronized (drawQueue) {
            drawQueue.addLast(runnable);
        }
    }

    /** Destroys the program. */
    public void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(programId);
    }
}
