package jp.co.cyberagent.android.gpuimage;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.a.a;
import jp.co.cyberagent.android.gpuimage.a.g;

/**
 * The movie writer, the last filter: draws its input to the screen and, while recording, each frame
 * again into an H.264 encoder's input surface; AAC sound from the microphone goes with it into an MP4.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class d extends b_2 {
    /** Whether the audio thread keeps reading the microphone. */
    private volatile boolean n;
    /** The encoders: [0] video (H.264), [1] audio (AAC); null when not recording. */
    private MediaCodec[] p;
    /** The muxer tracks of p, -1 until each encoder reports its format. */
    private int[] q;
    /** The microphone. */
    private AudioRecord r;
    /** The muxer writing the MP4. */
    private MediaMuxer s;
    /** Whether s is started (both tracks added). */
    private boolean t;
    /** The video encoder's input surface. */
    private Surface u;
    /** The EGL core sharing the preview's context, made on the GL thread at the first frame. */
    private a v;
    /** The window surface over u. */
    private g w;
    /** The video width and height. */
    private int[] x;
    /** System.nanoTime() when recording started: the zero of the video presentation times. */
    private long y;
    /** The audio thread: reads the microphone into p[1] and drains it. */
    private Thread z;

    /** Draws to the screen and, while recording, into the encoder surface, then drains the video encoder. */
    @Override
    public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.a(textureId, cubeBuffer, textureBuffer);
        synchronized (this) {
            if (p == null) return;
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGLContext context = EGL14.eglGetCurrentContext();
            if (v == null) {
                v = new a(context);
                w = new g(v, u, false);
            }
            w.b();
            GLES20.glViewport(0, 0, x[0], x[1]);
            super.a(textureId, cubeBuffer, textureBuffer);
            w.a(System.nanoTime() - y);
            w.c();
            EGL14.eglMakeCurrent(display, draw, read, context);
            GLES20.glViewport(0, 0, j, k);
            a(0, false);
        }
    }

    /** Starts recording to an MP4 at path: video of width x height, rotated by orientation for playback. */
    public synchronized void a(String path, int width, int height, int orientation) {
        try {
            MediaFormat video = MediaFormat.createVideoFormat("video/avc", width, height);
            video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            video.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
            audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audio.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            p = new MediaCodec[]{MediaCodec.createEncoderByType("video/avc"),
                    MediaCodec.createEncoderByType("audio/mp4a-latm")};
            p[0].configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            u = p[0].createInputSurface();
            p[1].configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            s = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        s.setOrientationHint(orientation);
        p[0].start();
        p[1].start();
        q = new int[]{-1, -1};
        t = false;
        x = new int[]{width, height};
        r = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 2 * AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        r.startRecording();
        y = System.nanoTime();
        n = true;
        z = new Thread(new Runnable() {
            /** Feeds the audio encoder with the microphone's samples, timed by their count, and drains it. */
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                long samples = 0;
                while (n) {
                    int i = p[1].dequeueInputBuffer(10000);
                    if (i >= 0) {
                        ByteBuffer input = p[1].getInputBuffers()[i];
                        input.clear();
                        int size = Math.max(0, r.read(buffer, 0, Math.min(buffer.length, input.remaining())));
                        input.put(buffer, 0, size);
                        p[1].queueInputBuffer(i, 0, size, samples * 1000000 / 44100, 0);
                        samples += size / 2;
                    }
                    a(1, false);
                }
            }
        });
        z.start();
    }

    /** Stops recording: ends both streams, drains them, finishes the MP4 and releases everything. */
    public void l() {
        n = false;
        try {
            z.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            r.stop();
            r.release();
            int i = p[1].dequeueInputBuffer(10000);
            if (i >= 0) p[1].queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            p[0].signalEndOfInputStream();
            a(0, true);
            a(1, true);
            if (t) s.stop();
            s.release();
            for (MediaCodec codec : p) {
                codec.stop();
                codec.release();
            }
            // The GL thread restores its own surfaces after each frame, so these are current nowhere.
            if (w != null) {
                w.d();
                v.a();
            }
            if (u != null) u.release();
            p = null;
            v = null;
            w = null;
            u = null;
        }
    }

    /**
     * Moves the output of encoder p[i] into the muxer, starting it once both tracks are added; with
     * end, waits for the end of the stream, giving up after about a second without output.
     */
    private synchronized void a(int i, boolean end) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int idle = 0; idle < 100; ) {
            int o = p[i].dequeueOutputBuffer(info, end ? 10000 : 0);
            if (o == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) return;
                idle++;
            } else if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                q[i] = s.addTrack(p[i].getOutputFormat());
                if (q[0] >= 0 && q[1] >= 0) {
                    s.start();
                    t = true;
                }
            } else if (o >= 0) {
                if (t && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer output = p[i].getOutputBuffers()[o];
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    s.writeSampleData(q[i], output, info);
                }
                p[i].releaseOutputBuffer(o, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }
}
