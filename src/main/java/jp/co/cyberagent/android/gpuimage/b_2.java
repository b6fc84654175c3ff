package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/** The filter base: a GLES 2.0 program drawing an input texture over the viewport. */
public class b_2 {
    /** Pass-through vertex shader. */
    static final String V = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n gl_Position = position;\n textureCoordinate = inputTextureCoordinate.xy;\n}";
    /** Pass-through fragment shader. */
    static final String F = "varying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n"
            + "void main() {\n gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";

    /** Work queued for the GL thread, run at the next draw. */
    private final LinkedList<Runnable> a = new LinkedList<>();
    /** Vertex shader source. */
    private final String b;
    /** Fragment shader source. */
    private final String c;
    /** Location of attribute position. */
    private int d;
    /** Location of attribute inputTextureCoordinate. */
    private int f;
    /** Location of uniform inputImageTexture. */
    private int l;
    /** Whether e() has run. */
    private boolean m;
    /** The texture target the input is bound to. */
    int o = GLES20.GL_TEXTURE_2D;
    /** Program id. */
    protected int h;
    /** Output width. */
    protected int j;
    /** Output height. */
    protected int k;

    /** A pass-through filter. */
    public b_2() {
        this(V, F);
    }

    /** A filter from a vertex and a fragment shader. */
    public b_2(String vertexShader, String fragmentShader) {
        b = vertexShader;
        c = fragmentShader;
    }

    /** Initialises on the GL thread: builds the program and looks up its locations; once only. */
    public void e() {
        if (m) return;
        h = GLES20.glCreateProgram();
        GLES20.glAttachShader(h, a(GLES20.GL_VERTEX_SHADER, b));
        GLES20.glAttachShader(h, a(GLES20.GL_FRAGMENT_SHADER, c));
        GLES20.glLinkProgram(h);
        d = GLES20.glGetAttribLocation(h, "position");
        f = GLES20.glGetAttribLocation(h, "inputTextureCoordinate");
        l = GLES20.glGetUniformLocation(h, "inputImageTexture");
        m = true;
    }

    /** Compiles one shader of the given type. */
    private static int a(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        return s;
    }

    /** Whether the filter is initialised. */
    public boolean i() {
        return m;
    }

    /** Sets the output size. */
    public void a(int width, int height) {
        j = width;
        k = height;
    }

    /** Draws the input texture with the program into the current framebuffer, after the queued work. */
    public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(h);
        synchronized (a) {
            while (!a.isEmpty()) a.removeFirst().run();
        }
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(d, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(d);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(f, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(f);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(o, textureId);
        GLES20.glUniform1i(l, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(d);
        GLES20.glDisableVertexAttribArray(f);
        GLES20.glBindTexture(o, 0);
    }

    /** Queues work for the GL thread, run at the next draw (runOnDraw). */
    protected void a(Runnable runnable) {
        synchronized (a) {
            a.addLast(runnable);
        }
    }

    /** Destroys the program. */
    public void g() {
        m = false;
        GLES20.glDeleteProgram(h);
    }
}
