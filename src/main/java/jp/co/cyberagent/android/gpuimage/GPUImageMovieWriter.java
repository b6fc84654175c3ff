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

import jp.co.cyberagent.android.gpuimage.egl.EglCore;
import jp.co.cyberagent.android.gpuimage.egl.WindowSurface;

/**
 * The movie writer, the last filter: draws its input to the screen and, while recording, each frame
 * again into an H.264 encoder's input surface; AAC sound from the microphone goes with it into an MP4.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GPUImageMovieWriter extends GPUImageFilter {
    /** Whether the audio thread keeps reading the microphone. */
    private volatile boolean audioRunning;
    /** The encoders: [0] video (H.264), [1] audio (AAC); null when not recording. */
    private MediaCodec[] encoders;
    /** The muxer tracks of the encoders, -1 until each encoder reports its format. */
    private int[] tracks;
    /** The microphone. */
    private AudioRecord audioRecord;
    /** The muxer writing the MP4. */
    private MediaMuxer muxer;
    /** Whether the muxer is started (both tracks added). */
    private boolean muxerStarted;
    /** The video encoder's input surface. */
    private Surface inputSurface;
    /** The EGL core sharing the preview's context, made on the GL thread at the first frame. */
    private EglCore eglCore;
    /** The window surface over the encoder's input surface. */
    private WindowSurface windowSurface;
    /** The video width and height. */
    private int[] videoSize;
    /** System.nanoTime() when recording started: the zero of the video presentation times. */
    private long startTime;
    /** The audio thread: reads the microphone into the audio encoder and drains it. */
    private Thread audioThread;

    /** Draws to the screen and, while recording, into the encoder surface, then drains the video encoder. */
    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        synchronized (this) {
            if (encoders == null) return;
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGLContext context = EGL14.eglGetCurrentContext();
            if (eglCore == null) {
                eglCore = new EglCore(context);
                windowSurface = new WindowSurface(eglCore, inputSurface, false);
            }
            windowSurface.makeCurrent();
            GLES20.glViewport(0, 0, videoSize[0], videoSize[1]);
            super.onDraw(textureId, cubeBuffer, textureBuffer);
            windowSurface.setPresentationTime(System.nanoTime() - startTime);
            windowSurface.swapBuffers();
            EGL14.eglMakeCurrent(display, draw, read, context);
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            drainEncoder(0, false);
        }
    }

    /** Starts recording to an MP4 at path: video of width x height, rotated by orientation for playback. */
    public synchronized void startRecording(String path, int width, int height, int orientation) {
        try {
            MediaFormat video = MediaFormat.createVideoFormat("video/avc", width, height);
            video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            video.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
            audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audio.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            encoders = new MediaCodec[]{MediaCodec.createEncoderByType("video/avc"),
                    MediaCodec.createEncoderByType("audio/mp4a-latm")};
            encoders[0].configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = encoders[0].createInputSurface();
            encoders[1].configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        muxer.setOrientationHint(orientation);
        encoders[0].start();
        encoders[1].start();
        tracks = new int[]{-1, -1};
        muxerStarted = false;
        videoSize = new int[]{width, height};
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 2 * AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord.startRecording();
        startTime = System.nanoTime();
        audioRunning = true;
        audioThread = new Thread(new Runnable() {
            /** Feeds the audio encoder with the microphone's samples, timed by their count, and drains it. */
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                long samples = 0;
                while (audioRunning) {
                    int i = encoders[1].dequeueInputBuffer(10000);
                    if (i >= 0) {
                        ByteBuffer input = encoders[1].getInputBuffers()[i];
                        input.clear();
                        int size = Math.max(0, audioRecord.read(buffer, 0, Math.min(buffer.length, input.remaining())));
                        input.put(buffer, 0, size);
                        encoders[1].queueInputBuffer(i, 0, size, samples * 1000000 / 44100, 0);
                        samples += size / 2;
                    }
                    drainEncoder(1, false);
                }
            }
        });
        audioThread.start();
    }

    /** Stops recording: ends both streams, drains them, finishes the MP4 and releases everything. */
    public void stopRecording() {
        audioRunning = false;
        try {
            audioThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            audioRecord.stop();
            audioRecord.release();
            int i = encoders[1].dequeueInputBuffer(10000);
            if (i >= 0) encoders[1].queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            encoders[0].signalEndOfInputStream();
            drainEncoder(0, true);
            drainEncoder(1, true);
            if (muxerStarted) muxer.stop();
            muxer.release();
            for (MediaCodec codec : encoders) {
                codec.stop();
                codec.release();
            }
            // The GL thread restores its own surfaces after each frame, so these are current nowhere.
            if (windowSurface != null) {
                windowSurface.release();
                eglCore.release();
            }
            if (inputSurface != null) inputSurface.release();
            encoders = null;
            eglCore = null;
            windowSurface = null;
            inputSurface = null;
        }
    }

    /**
     * Moves the output of encoders[i] into the muxer, starting it once both tracks are added; with
     * end, waits for the end of the stream, giving up after about a second without output.
     */
    private synchronized void drainEncoder(int i, boolean end) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int idle = 0; idle < 100; ) {
            int o = encoders[i].dequeueOutputBuffer(info, end ? 10000 : 0);
            if (o == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) return;
                idle++;
            } else if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                tracks[i] = muxer.addTrack(encoders[i].getOutputFormat());
                if (tracks[0] >= 0 && tracks[1] >= 0) {
                    muxer.start();
                    muxerStarted = true;
                }
            } else if (o >= 0) {
                if (muxerStarted && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer output = encoders[i].getOutputBuffers()[o];
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(tracks[i], output, info);
                }
                encoders[i].releaseOutputBuffer(o, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }
}
