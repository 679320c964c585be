/*
 * Wraps a video MediaCodec decoder, and optionally an audio decoder feeding an AudioTrack, using
 * the synchronous buffer-index API. update() and updateaudio() poll each codec with a zero
 * timeout, queueing free input indices and ready output indices together with their BufferInfo.
 * The writeSample methods consume input indices, while the peek and pop methods read and release
 * output indices. fromVideoFormat creates and configures the decoders and hands them to the
 * constructor, which starts them. Flush clears codecs and queues, and stopAndRelease tears
 * everything down. The error listener, audio flag and volume are static, so all instances share
 * them.
 */
package ee.melvenia.travelmm.yld;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import ee.melvenia.travelmm.lib.Eventlog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;

/**
 * Wrapper class for a MediaCodec decoder that handles asynchronous buffer
 * queueing.
 */
public class MediaCodecHelper {
    private static final String TAG = "MediaCodecHelper";

    /**
     * Static, so every instance shares one value; the constructor and fromVideoFormat both
     * overwrite it, and the last call wins.
     */
    private static boolean audioEnabled;
    private MediaCodec mDecoder;
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    private MediaCodec.BufferInfo[] mOutputBufferInfo;
    /**
     * Free video input-buffer indices, filled only by update() and drained by writeSample; writes
     * return false while it is empty, so an update (via peekSample, popSample or Flush) must come
     * before the first write.
     */
    private Queue<Integer> mAvailableInputBuffers;
    /**
     * Decoded video output indices in dequeue order; each entry's BufferInfo is kept at the same
     * index of mOutputBufferInfo.
     */
    private Queue<Integer> mAvailableOutputBuffers;
    private AudioTrack audioTrack;
    private MediaCodec mAudioDecoder;
    private ByteBuffer[] mAudioInputBuffers;
    private ByteBuffer[] mAudioOutputBuffers;
    private MediaCodec.BufferInfo[] mAudioOutputBufferInfo;
    /**
     * The audio fields stay null when no audio decoder was set up, so writeAudioSample and
     * popAudio may only be called while audio is active.
     */
    private Queue<Integer> mAudioAvailableInputBuffers;
    private Queue<Integer> mAudioAvailableOutputBuffers;

    /**
     * Static: setting it on any instance replaces it for all, and fromVideoFormat consults it
     * before any instance exists.
     */
    private static MediaCodecErrorListener mMediaCodecErrorListener;

    /**
     * sid and path appear only in log messages here.
     */
    public int sid = -1;
    public String path = "npath";


    public interface OutputSampleListener {
        void outputSample(MediaCodecHelper sender,
                          MediaCodec.BufferInfo info,
                          ByteBuffer outputBuffer);
    }

    public interface OutputFormatChangedListener {
        void outputFormatChanged(MediaCodecHelper sender,
                                 MediaFormat mediaFormat);
    }

    private OutputFormatChangedListener mOutputFormatChangedListener = null;
    private Handler mHandler;

    public interface MediaCodecErrorListener {
        void codecConfigureError();
        void inputQueueBufferError();
        void dequeueOutputBufferTimeout();
        void dequeueOutputBufferUnknownstatus();
    }

    /**
     * Starts the given, already configured video decoder and captures its buffer arrays. The audio
     * decoder and AudioTrack are set up only when audio is enabled, a decoder is given and
     * samplerate is positive. A channel count of 1 selects mono, and any other count, for example
     * 6, selects stereo.
     */
    public MediaCodecHelper(MediaCodec videoDecoder, MediaCodec audioDecoder, int sid, String path, boolean audioenabledx, int volume, int samplerate, int channels) {
        this.sid = sid;
        this.path = path;
        audioEnabled = audioenabledx;
        // volumex is static as well; it is widened to float for setStereoVolume, so 0 gives
        // silence and 1 unity gain.
        volumex = volume;
        mDecoder = videoDecoder;
        mDecoder.start();

        mInputBuffers = mDecoder.getInputBuffers();
        mOutputBuffers = mDecoder.getOutputBuffers();
        mOutputBufferInfo = new MediaCodec.BufferInfo[mOutputBuffers.length];
        // These sizes are only initial capacities; ArrayDeque grows as indices arrive.
        mAvailableInputBuffers = new ArrayDeque<Integer>(mOutputBuffers.length);
        mAvailableOutputBuffers = new ArrayDeque<Integer>(mInputBuffers.length);

        if (audioEnabled && audioDecoder != null && samplerate > 0) {
            mAudioDecoder = audioDecoder;
            mAudioDecoder.start();
            mAudioInputBuffers = mAudioDecoder.getInputBuffers();
            mAudioOutputBuffers = mAudioDecoder.getOutputBuffers();
            mAudioOutputBufferInfo = new MediaCodec.BufferInfo[mAudioOutputBuffers.length];
            mAudioAvailableInputBuffers = new ArrayDeque<Integer>(mAudioOutputBuffers.length);
            mAudioAvailableOutputBuffers = new ArrayDeque<Integer>(mAudioInputBuffers.length);

            int SAMPLE_RATE = samplerate;
            int channelmask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            // The track buffer is the platform minimum for 16-bit audio of the source's channels at this rate.
            int minsize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    channelmask, AudioFormat.ENCODING_PCM_16BIT);
            // Created in stream mode but not started; popAudio calls play() once playAudio() has
            // been requested and enough data has been written.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    SAMPLE_RATE, channelmask,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minsize, AudioTrack.MODE_STREAM);
            audioTrack.setStereoVolume(volumex, volumex);
        }
    }

    /**
     * After a codec flush every previously dequeued index belongs to the codec again, so both
     * queues are cleared; update() then collects fresh input indices so writes can resume at once.
     */
    public void Flush() {
        mDecoder.flush();
        mAvailableInputBuffers.clear();
        mAvailableOutputBuffers.clear();
        update();
        if (mAudioDecoder != null) {
            mAudioDecoder.flush();
            mAudioAvailableInputBuffers.clear();
            mAudioAvailableOutputBuffers.clear();
            updateaudio();
        }
    }

    /**
     * Playback state: 0 before playAudio, 1 once requested, 2 after popAudio has started the
     * track.
     */
    private int startplay = 0;
    /**
     * Total PCM bytes written to the track; Flush does not reset it, so it only grows.
     */
    long audiobuffersize = 0;
    /**
     * Records the request only, and only when a track exists. The track starts in popAudio once
     * more than 20480 bytes have been written. With 4096-byte outputs that happens on the sixth
     * pop, since five give exactly 20480.
     */
    public void playAudio() {
        if (audioTrack != null) {
            startplay = 1;
        }
    }

    /**
     * Each stop and release sits in its own try, so one failure does not skip the rest, and
     * nulling the fields makes a second call skip them. No method that uses the video decoder may
     * be called afterwards, since mDecoder is null then.
     */
    public void stopAndRelease() {
        if (mDecoder != null) {
            try { mDecoder.stop(); }
            catch (IllegalStateException e) { Eventlog.Logerror(0,TAG,"WSP stopAndRelease() ERROR 4001 sid:" + this.sid + " " + this.path + " error:" + e.getMessage()); }
            catch (Exception e) { Eventlog.Logerror(0,TAG,"WSP stopAndRelease() ERROR 4002 sid:" + this.sid + " " + this.path + " error:" + e.getMessage()); }
            try {
                if (mDecoder != null) mDecoder.release();
            }
            catch (IllegalStateException e) { Eventlog.Logerror(0,TAG,"WSP stopAndRelease() ERROR 4003 sid:" + this.sid + " " + this.path + " error:" + e.getMessage()); }
            catch (Exception e) { Eventlog.Logerror(0,TAG,"WSP stopAndRelease() ERROR 4004 sid:" + this.sid + " " + this.path + " error:" + e.getMessage()); }
            mDecoder = null;
        }
        mHandler = null;
        if (mAudioDecoder != null) {
            try { mAudioDecoder.stop(); }
            catch (IllegalStateException e) {Eventlog.Logerror(0,TAG,"WSP stopAndRelease() ERROR 4011 sid:" + this.sid + " " + this.path + " error:" + e.getMessage()); }
            catch (Exception e) { Eventlog.Logerror(0,TAG,"WSP stopAndRelease() ERROR 4012 sid:" + this.sid + " " + this.path + " error:" + e.getMessage());}
            try {
                if (mAudioDecoder != null) mAudioDecoder.release();
            }
            catch (IllegalStateException e) {Eventlog.Logerror(0,TAG,"WSP stopAndRelease() ERROR 4011 sid:" + this.sid + " " + this.path + " error:" + e.getMessage()); }
            catch (Exception e) { Eventlog.Logerror(0,TAG,"WSP stopAndRelease() ERROR 4012 sid:" + this.sid + " " + this.path + " error:" + e.getMessage());}
            mAudioDecoder = null;
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    public OutputFormatChangedListener getOutputFormatChangedListener() {return mOutputFormatChangedListener;}
    public void setMediaCodecErrorListener(MediaCodecErrorListener inputMediaCodecErrorListener) {
        mMediaCodecErrorListener = inputMediaCodecErrorListener;
    }

    /**
     * @param outputFormatChangedListener - listener for getting notifications about new mediaFormat
     * @param handler - the Handler on which the callback should be executed, or null if the callback should be executed on the looper of the calling thread.
     */
    public void setOutputFormatChangedListener(OutputFormatChangedListener outputFormatChangedListener, Handler handler) {
        // When a listener is given without a handler, a Handler bound to the calling thread's
        // looper is created, so the callback runs on that thread. That thread must have a looper,
        // or IllegalArgumentException is thrown.
        mOutputFormatChangedListener = outputFormatChangedListener;
        mHandler = handler;
        if (mOutputFormatChangedListener != null && mHandler==null) {
            if (Looper.myLooper() == null)
                throw new IllegalArgumentException("Looper doesn't exist in the calling thread");
            mHandler=new Handler();
        }
    }


    /**
     * Reusable holder, refilled by getSampleCryptoInfo on each secure video write.
     */
    private static MediaCodec.CryptoInfo sCryptoInfo = new MediaCodec.CryptoInfo();
    private static int volumex;


    /**
     * Creates a video decoder only if the video MIME contains "video/", and an audio decoder only
     * if audio is enabled and the audio MIME contains "audio/". A failed configure is cleaned up
     * and reported only when an error listener is set. Without a listener the unconfigured codec
     * is kept, start() in the constructor throws, and the catch below releases the codecs and
     * returns null. Sample rate and channels stay 0 when audio is off, which makes the constructor
     * skip audio.
     */
    public static MediaCodecHelper fromVideoFormat(MediaFormat videoFormat, MediaFormat audioFormat, Surface outputSurface, int sid, String path, boolean audioenabled, int volume) throws IOException
    {
        audioEnabled = audioenabled;
        volumex = volume;
        MediaCodec mc = null;

        int samplerate = 0;
        int channels = 0;
        String videoMime = videoFormat.getString(MediaFormat.KEY_MIME);
        String audioMime = null;
        if (audioEnabled && audioFormat != null) {
            audioMime = audioFormat.getString(MediaFormat.KEY_MIME);
            samplerate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        if (videoMime != null && videoMime.contains("video/")) {
            mc = MediaCodec.createDecoderByType(videoMime);
            try {
                mc.configure(videoFormat, outputSurface, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Eventlog.Logerror(0,TAG,"WSP fromVideoFormat() 1001 ERROR sid:" + sid + " " + path);
                if (mMediaCodecErrorListener != null) {
                    mc.release();
                    // Errors from reset are only logged, so the listener is still notified
                    // afterwards.
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            mc.reset();
                        } catch (IllegalStateException e2) {
                            Eventlog.Logerror(0, TAG, "WSP fromVideoFormat() 1002 ERROR sid:" + sid + " " + path);
                        } catch (Exception e2) {
                            Eventlog.Logerror(0, TAG, "WSP fromVideoFormat() 1003 ERROR sid:" + sid + " " + path);
                        }
                    }
                    mMediaCodecErrorListener.codecConfigureError();
                    mc = null;
                }
            }
        }

        // Create the audio decoder
        MediaCodec ma = null;
        if (audioEnabled && audioMime != null && audioMime.contains("audio/")) {
            ma = MediaCodec.createDecoderByType(audioMime);
            try {
                ma.configure(audioFormat, null, null, 0);
            } catch (Exception e) {
                Eventlog.Logerror(0,TAG,"WSP fromVideoFormat() audiocodec create 1011 ERROR sid:" + sid + " " + path);
                if (mMediaCodecErrorListener != null) {
                    ma.release();
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            ma.reset();
                        } catch (IllegalStateException e2) {
                            Eventlog.Logerror(0,TAG,"WSP fromVideoFormat() 1012 ERROR sid:" + sid + " " + path);
                        } catch (Exception e2) {
                            Eventlog.Logerror(0,TAG,"WSP fromVideoFormat() 1013 ERROR sid:" + sid + " " + path);
                        }
                    }
                    mMediaCodecErrorListener.codecConfigureError();
                    // With the audio decoder dropped, a helper is still built for video alone, as
                    // the constructor skips audio for a null decoder.
                    ma = null;
                }
            }
        }
        // Without a video decoder no helper is built and null is returned.
        if (mc != null) {
            try {
                return new MediaCodecHelper(mc, ma, sid, path, audioenabled, volume, samplerate, channels);
            } catch (Exception e) {
                mc.release();
                if (ma != null) ma.release();
                if (mMediaCodecErrorListener != null) {
                    mMediaCodecErrorListener.codecConfigureError();
                }
            }
        }
        return null;
    }


    /**
     * Extends Throwable directly, so it is a checked exception that callers of the ByteBuffer
     * writeSample must catch or declare.
     */
    private static class WriteException extends Throwable {
        private WriteException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Write a media sample to the decoder.
     *
     * A "media sample" is defined to be a chunk of compressed media data.
     * In order to submit it to the decoder, we need to copy it into
     * an input buffer, associated with the decoder. This method takes a
     * free input buffer and copies the data from the given ByteBuffer into it.
     *
     * @param sample A ByteBuffer containing the compressed media data to
     *      submit to the decoder.
     * @param crypto - in case the content is encrypted, crypto should
     *      contain the relevant crypto information. In case the content is
     *      clear, the caller should pass null.
     * @param presentationTimeUs - The time, relative to the beginning of
     *      the media stream, in microseconds, at which this buffer should
     *      be rendered. It is scaled by 0.9 before being queued.
     * @param flags - flags to pass to the decoder. See
     *      MediaCodec.BUFFER_FLAG_*
     * @throws MediaCodec.CryptoException
     * @throws WriteException
     *
     *
     * @return <code>true</code> if the sample was queued to the decoder,
     * <code>false</code> if it was empty or no input buffer was free.
     */
    public boolean writeSample(final ByteBuffer sample,
                               final MediaCodec.CryptoInfo crypto,
                               final long presentationTimeUs,
                               final int flags) throws MediaCodec.CryptoException, WriteException {
        // An empty sample or a missing free index consumes nothing; the method just returns false.
        if (sample.remaining() > 0 && !mAvailableInputBuffers.isEmpty()) {
            int index = mAvailableInputBuffers.remove();
            // The size is read before put(), which advances the sample's position and leaves zero
            // bytes remaining.
            int size = sample.remaining();

            ByteBuffer buffer = mInputBuffers[index];
            // this should never happen but it is a better to fail explicitly than to
            // proceed with unexpected state
            if (sample.remaining() > buffer.capacity()) {
                throw new WriteException(String.format(Locale.US,
                    "Insufficient capacity in MediaCodec buffer: tried to write %d, buffer capacity is %d.",
                    sample.remaining(),
                    buffer.capacity()));
            }
            // clear() resets position and limit so the data lands at offset 0, matching the offset
            // passed to the codec.
            buffer.clear();
            buffer.put(sample);

            if (crypto == null) {
                // The timestamp is scaled by 0.9, so 1,000,000 us is queued as 900,000 us.
                mDecoder.queueInputBuffer(
                        index,
                        0,
                        size,
                        (long)(presentationTimeUs*0.9f),
                        flags);
            } else {
                // On the secure path the byte layout comes from the crypto info, so size is not
                // passed.
                mDecoder.queueSecureInputBuffer(
                        index,
                        0,
                        crypto,
                        (long)(presentationTimeUs*0.9f),
                        flags);
            }
            return true;

        }
        return false;
    }

    /**
     * Write a media sample to the decoder.
     *
     * A "media sample" is defined to be a chunk of compressed media data.
     * They are extracted from an container file using a MediaExtractor.
     * In order to submit them to the decoder, we need to copy them into
     * an input buffer, associated with the decoder. This method takes care
     * of copying the data from the MediaExtractor into a free input buffer.
     *
     * @param extractor A MediaExtractor from which to copy the sample
     * @param isSecure Does the sample require a secure decoder?
     * @param presentationTimeUs - The time, relative to the beginning of
     *      the media stream, in microseconds, at which this buffer should
     *      be rendered.
     * @param flags - flags to pass to the decoder. See
     *      MediaCodec.BUFFER_FLAG_*
     *
     * @return <code>true</code> if the sample was successfully submitted to the
     * decoder, and <code>false</code> otherwise.
     */
    public boolean writeSample(final MediaExtractor extractor,
                               final boolean isSecure,
                               final long presentationTimeUs,
                               final int flags) {
        if (!mAvailableInputBuffers.isEmpty()) {
            int index = mAvailableInputBuffers.remove();

            int size, sampleflags;
            // readSampleData fills the buffer from offset 0 and returns -1 when the extractor has
            // no sample left. It does not advance the extractor, so the caller moves it on.
            size = extractor.readSampleData(mInputBuffers[index], 0);
            // The extractor's partial-frame bit has the value of the codec's end-of-stream flag.
            sampleflags = flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            // An empty or missing sample marks end of stream; for example, -1 becomes size 0 with
            // the end-of-stream flag set.
            if (size <= 0) sampleflags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            if (size < 0) size = 0;

            if (isSecure) {
                // The shared sCryptoInfo is overwritten with this sample's encryption data just
                // before queueing.
                extractor.getSampleCryptoInfo(sCryptoInfo);

                mDecoder.queueSecureInputBuffer(
                        index,
                        0,
                        sCryptoInfo,
                        presentationTimeUs,
                        sampleflags);
            } else {
                try {
                    mDecoder.queueInputBuffer(
                            index,
                            0,
                            size,
                            presentationTimeUs,
                            sampleflags);
                }
                catch (IllegalStateException e) {
                    // An IllegalStateException from the codec yields false without logging or
                    // notifying the listener; other exceptions are logged and reported as
                    // inputQueueBufferError.
                    return false;
                }
                catch (Exception e) {
                    Eventlog.Logerror(0, "MED", "mDecoder.queueInputBuffer", "Exception:" + e.getMessage(), 0, 0);
                    if (mMediaCodecErrorListener != null) mMediaCodecErrorListener.inputQueueBufferError();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Audio version of the extractor write, with the same end-of-stream handling. It returns true
     * only when the sample was queued. Secure samples put the index back and return false, and
     * queueing failures are printed and logged but also return false.
     */
    public boolean writeAudioSample(final MediaExtractor extractor,
                               final boolean isSecure,
                               final long presentationTimeUs,
                               final int flags) {
        if (!mAudioAvailableInputBuffers.isEmpty()) {
            int index = mAudioAvailableInputBuffers.remove();

            int size, sampleflags;
            size = extractor.readSampleData(mAudioInputBuffers[index], 0);
            sampleflags = flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            if (size <= 0) sampleflags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            if (size < 0) size = 0;

            // secure audio samples are not queued
            if (!isSecure) {
                try {
                    mAudioDecoder.queueInputBuffer(
                            index,
                            0,
                            size,
                            presentationTimeUs,
                            sampleflags);
                    return true;
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Eventlog.Logerror(0, "MED", "mDecoder.queueInputBuffer", "Exception:" + e.getMessage(), 0, 0);
                }
            } else {
                // Returning the index keeps it available for the next write, which will overwrite
                // the data just read into it.
                mAudioAvailableInputBuffers.add(index);
            }
        }
        return false;
    }

    /**
     * Reflects the queue as of the last update(); it does not poll the codec.
     */
    public boolean isInputBufferEmpty() {
        return mAvailableInputBuffers.isEmpty();
    }

    /**
     * Polls the codec, then copies the oldest ready frame's info into out without removing it, so
     * a following popSample acts on the same frame.
     */
    public boolean peekSample(MediaCodec.BufferInfo out) {

        update();

        if (mAvailableOutputBuffers==null || mAvailableOutputBuffers.isEmpty()) {
            return false;
        }
        int index = mAvailableOutputBuffers.peek();

        MediaCodec.BufferInfo info = mOutputBufferInfo[index];
        out.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        return true;
    }

    public boolean peekAudioSample(MediaCodec.BufferInfo out) {

        updateaudio();

        // The null check covers the no-audio case: updateaudio returns early, the queue was never
        // created, and the result is false.
        if (mAudioAvailableOutputBuffers==null || mAudioAvailableOutputBuffers.isEmpty()) {
            return false;
        }
        int index = mAudioAvailableOutputBuffers.peek();

        MediaCodec.BufferInfo info = mAudioOutputBufferInfo[index];
        out.set(info.offset, info.size, info.presentationTimeUs, info.flags);

        return true;
    }

    /**
     * Requires audio to be set up, since the queue and track are null otherwise. The decoded bytes
     * are read as little-endian 16-bit samples, so a 4096-byte output becomes 2048 shorts written
     * to the track.
     */
    public void popAudio() {
        updateaudio();

        if (mAudioAvailableOutputBuffers.isEmpty()) return;

        int index = mAudioAvailableOutputBuffers.remove();

        // Deal with buffer
        ByteBuffer buffer = mAudioOutputBuffers[index];

        MediaCodec.BufferInfo info = mAudioOutputBufferInfo[index];
        audiobuffersize += info.size;
        short[] audiobuffer = new short[info.size / 2];
        buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audiobuffer);
        audioTrack.write(audiobuffer, 0, audiobuffer.length);

        // start playback once enough audio has been buffered
        if (startplay == 1 && audiobuffersize > 20480) {
            audioTrack.play();
            startplay = 2;
        }

        // Return the buffer to be reused.
        mAudioDecoder.releaseOutputBuffer(index, false);
    }

    /**
     * Releases the oldest decoded frame: render true sends it to the output surface, and false
     * drops it. Nothing happens when no frame is ready.
     */
    public void popSample(boolean render) {

        update();

        if (!mAvailableOutputBuffers.isEmpty()) {
            int index = mAvailableOutputBuffers.remove();
            mDecoder.releaseOutputBuffer(index, render);
        }
    }

    /**
     * Both loops use a zero timeout and run until the codec reports INFO_TRY_AGAIN_LATER, so one
     * call collects every free input index and every ready output without blocking.
     */
    private void update() {
        int index;
        while ((index = mDecoder.dequeueInputBuffer(0)) !=
                MediaCodec.INFO_TRY_AGAIN_LATER ) {
            mAvailableInputBuffers.add(index);
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while ((index = mDecoder.dequeueOutputBuffer(info, 0)) !=
                MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Queued indices refer to the replaced array, so the pending output queue is
                // cleared and the info array is resized.
                mOutputBuffers = mDecoder.getOutputBuffers();
                mOutputBufferInfo = new MediaCodec.BufferInfo[mOutputBuffers.length];
                mAvailableOutputBuffers.clear();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (mOutputFormatChangedListener!=null) {
                    // The format is read from the codec when the runnable runs on the handler's
                    // thread, not at dequeue time.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mOutputFormatChangedListener.outputFormatChanged(MediaCodecHelper.this,
                                    mDecoder.getOutputFormat());
                        }
                    });
                }
            } else if (index >= 0) {
                mOutputBufferInfo[index] = info;
                mAvailableOutputBuffers.add(index);
                // dequeueOutputBuffer writes into the object it is given, so a fresh one keeps
                // this index's stored info from being overwritten by the next dequeue.
                info = new MediaCodec.BufferInfo();
            } else {
                // Any other negative status is passed to the error listener, if one is set.
                if (mMediaCodecErrorListener != null) mMediaCodecErrorListener.dequeueOutputBufferUnknownstatus();
            }
        }
    }

    /**
     * Same polling as update(), for the audio decoder; it returns at once when no audio decoder is
     * active.
     */
    private void updateaudio() {
        if (mAudioDecoder == null) return;
        int index;
        try {
            // Failures while collecting input indices are swallowed so the output loop below still
            // runs.
            while ((index = mAudioDecoder.dequeueInputBuffer(0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                mAudioAvailableInputBuffers.add(index);
            }
        }
        catch (Exception e) {
            // ignored
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while ((index = mAudioDecoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                mAudioOutputBuffers = mAudioDecoder.getOutputBuffers();
                mAudioOutputBufferInfo = new MediaCodec.BufferInfo[mAudioOutputBuffers.length];
                mAudioAvailableOutputBuffers.clear();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Audio format changes go to the same listener as video ones, so the listener
                // tells them apart by the MediaFormat it receives.
                if (mOutputFormatChangedListener!=null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mOutputFormatChangedListener.outputFormatChanged(MediaCodecHelper.this,
                                    mAudioDecoder.getOutputFormat());
                        }
                    });
                }
            } else if (index >= 0) {
                mAudioOutputBufferInfo[index] = info;
                mAudioAvailableOutputBuffers.add(index);
                info = new MediaCodec.BufferInfo();
            } else {
                // should not come here normally
                if (mMediaCodecErrorListener != null) mMediaCodecErrorListener.dequeueOutputBufferUnknownstatus();
            }
        }
    }
}
