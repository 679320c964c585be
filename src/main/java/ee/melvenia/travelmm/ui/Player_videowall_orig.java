/*
 * Shows the video at item.Path on a TextureView that fills the screen, and paces the frames with a
 * background clock thread. Prepare() opens a MediaExtractor on the URI and starts the clock
 * thread, which waits for start() or stop() and then raises currentframe once per delay
 * milliseconds. When the view's surface is ready, the first track accepted by
 * MediaCodecHelper.fromVideoFormat is selected. A TimeAnimator then writes samples to the codec
 * each tick and pops a decoded frame only while its rendered count is not ahead of currentframe.
 * At end of stream the animator, codec and extractor are released and nulled before onComplete()
 * and stop(); stop() and Close() free whatever remains non-null.
 */
package ee.melvenia.travelmm.ui;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.MediaCodecHelper;

import java.io.IOException;

/**
 * Player_screen supplies content, item, screeneventlistener and the COMPLETE, PREPCOMPLETE and
 * PREPCANCEL flags; the clock thread and animator callback share only the volatile fields below.
 */
public class Player_videowall_orig extends Player_screen {
    protected final static String TAG = "ui.Player Videowall";
    private TextureView video;
    private TimeAnimator timeAnimator = new TimeAnimator();
    private MediaExtractor mediaExtractor=new MediaExtractor();
    private MediaCodecHelper mediaCodecHelper;
    /**
     * Written by start() and read by the clock thread's spin loop; volatile so the change shows up
     * without locking.
     */
    private volatile boolean start = false;
    private int nTracks = 0;
    private Thread ntakt;
    /**
     * Written by stop(); it ends the clock thread's wait and its frame loop.
     */
    private volatile boolean closing =false;
    /**
     * Frame period in milliseconds, 40 (25 frames per second) unless item.Framerate is positive.
     */
    private int delay=40;
    /**
     * Only the clock thread writes it; the animator callback reads it to decide whether to render.
     */
    private volatile int currentframe;
    private Context context;
    public Player_videowall_orig(Context context, Playeritem item, int playerScreenWidth, int playerScreenHeight) {
        super(context,item, playerScreenWidth, playerScreenHeight);
        this.context=context;

        Eventlog.Logerror(null,TAG,"start... dim:" + playerScreenWidth + "x" + playerScreenHeight);

        PrepareHeaderFooter();

        // Filled into content on all sides; the surface callback registered in Prepare() starts
        // decoding.
        video = new TextureView(context);
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        content.addView(video, lp);

        this.item = item;
    }

    public void Prepare()
    {
        Eventlog.Logerror("ui.Player Videowall","videowall prepare start");
        super.Prepare();

        Eventlog.Logerror(null,TAG,"perpare path:" + item.Path);

        if(item.Framerate>0)
        {
            // Integer division, so Framerate 30 gives 33 ms rather than 33.3, and Framerate 25
            // gives exactly 40.
            delay=1000/item.Framerate;
            Eventlog.Logerror(Log.INFO,TAG,"new framerate, delay:" + delay,"");
        }

        // A final copy for the Runnable; the running thread keeps this value even if delay changes
        // later.
        final int delay2 = delay;

        try {

            ntakt=new Thread (new Runnable() {
                @Override
                public void run() {

                    // Taken before the spin wait, so the wait time counts toward the first step
                    // and currentframe moves to 2 almost right after start.
                    long lastaddress = SystemClock.elapsedRealtime();
                    Eventlog.Logerror(TAG,"start ntakt");
                    // busy-wait until start() or stop() is called
                    while (!start && !closing && !Thread.currentThread().isInterrupted()) {
                    }

                    // At 1, the animator may pop frames for framecount 0 and 1 before the clock
                    // advances.
                    currentframe=1;
                    Eventlog.Logerror(TAG, "start ntakt frame:" + currentframe);

                    while(!Thread.currentThread().isInterrupted() && !closing){

                        //wait until planned time
                        long tmadr=0;

                        // Sums the actual elapsed time over 1 ms sleeps, so late wakeups are
                        // counted; delay 40 ends the wait after about 40 ms, and one wait never
                        // passes 1000 ms.
                        while(tmadr<delay2 && tmadr<1000) {
                            try {Thread.sleep(1);}
                            catch (InterruptedException ie) {}
                            long aktaddress = SystemClock.elapsedRealtime();
                            tmadr+=aktaddress - lastaddress;
                            lastaddress=aktaddress;
                        }
                        currentframe+=1;
                    }
                }

            }, "WS-player-videowall");

            // Started during Prepare(), before start() is called.
            ntakt.start();

            Uri videouri=Uri.parse(item.Path);
            Eventlog.Logerror(TAG,"videouri: " + videouri.toString());
            // If the source cannot be opened, the outer catch reports onPrepError.
            mediaExtractor.setDataSource(context,videouri,null);
            nTracks = mediaExtractor.getTrackCount();
            // Tracks are deselected here so that only the track chosen later supplies samples.
            for (int i = 0; i < nTracks; i++)
                mediaExtractor.unselectTrack(i);

            Eventlog.Logerror(TAG,"extractor end");

            // Decoding needs a surface, so setup, PREPCOMPLETE and onPrepared all happen from this
            // callback, after Prepare() has returned.
            video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        try {
                            // Each track gets its own Surface; the first track with a non-null
                            // helper is selected and the loop breaks, and each rejected attempt's
                            // Surface is released.
                            for (int i = 0; i < nTracks; i++) {

                                SurfaceTexture surfaceTexture = video.getSurfaceTexture();
                                Surface trackSurface = new Surface(surfaceTexture);
                                mediaCodecHelper = MediaCodecHelper.fromVideoFormat(
                                        mediaExtractor.getTrackFormat(i),
                                        null,
                                        trackSurface,
                                        1,
                                        "pathxxx",false,0);

                                if(mediaCodecHelper!=null) {
                                    mediaExtractor.selectTrack(i);
                                    mediaCodecHelper.setMediaCodecErrorListener(new MediaCodecHelper.MediaCodecErrorListener() {
                                        @Override
                                        public void inputQueueBufferError() {
                                            if(screeneventlistener!=null) screeneventlistener.onError();
                                        }

                                        @Override
                                        public void codecConfigureError() {
                                            if(screeneventlistener!=null) {
                                                // Only set when a listener exists.
                                                PREPCANCEL = true;
                                                screeneventlistener.onPrepError();
                                            }
                                        }

                                        @Override
                                        public void dequeueOutputBufferTimeout() {
                                            if(screeneventlistener!=null) screeneventlistener.onError();
                                        }

                                        @Override
                                        public void dequeueOutputBufferUnknownstatus() {
                                            if(screeneventlistener!=null) screeneventlistener.onError();
                                        }
                                    });

                                    break;
                                }
                                trackSurface.release();
                            }
                            // With no usable track, the method ends quietly without a prepared or
                            // error callback.
                            if(mediaCodecHelper!=null) {

                            timeAnimator.setTimeListener(new TimeAnimator.TimeListener() {
                                int framecount=0;
                                long tm = 0;
                                long lasttm = 0;
                                @Override
                                public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {

                                    // A negative sample time from MediaExtractor means no samples
                                    // remain.
                                    boolean sampleEOS = mediaExtractor.getSampleTime() < 0;

                                    // The extractor moves on only when writeSample returns true;
                                    // otherwise the same sample is retried next tick.
                                    if(!sampleEOS && mediaCodecHelper.writeSample(mediaExtractor, false, mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags())) {
                                        mediaExtractor.advance();
                                    }

                                    MediaCodec.BufferInfo result = new MediaCodec.BufferInfo();

                                    mediaCodecHelper.peekSample(result);

                                    // Finishes only when the extractor is exhausted and peekSample
                                    // shows no pending output.
                                    if(result.size <= 0 && sampleEOS) {
                                        SystemClock.elapsedRealtime();
                                        COMPLETE=true;
                                        ntakt.interrupt();
                                        timeAnimator.end(); /* makes animator.isRunning() return false */
                                        mediaCodecHelper.stopAndRelease();
                                        mediaExtractor.release();
                                        // The nulled fields make the stop() call below skip these
                                        // releases.
                                        timeAnimator=null;
                                        mediaCodecHelper=null;
                                        mediaExtractor=null;

                                        if(screeneventlistener!=null) screeneventlistener.onComplete();
                                        stop();
                                    } else  {
                                        // render only when the clock thread has reached this frame
                                        if(framecount<=currentframe) {
                                            // For example, with delay 40 ms, about 400 ms after
                                            // start() currentframe is near 11, letting framecount
                                            // reach 12; one sample at most is popped per tick.
                                            if(framecount==0) tm = SystemClock.elapsedRealtime();
                                            framecount++;
                                            lasttm = SystemClock.elapsedRealtime();
                                            mediaCodecHelper.popSample(true);
                                        }
                                    }
                                }
                            });


                                Eventlog.Logerror(null, TAG, "videowall Prepared()");
                                // Raised before onPrepared so the listener sees the prepared
                                // state.
                                PREPCOMPLETE = true;
                                if (screeneventlistener != null) screeneventlistener.onPrepared();

                                // Ticks start even before start(); with currentframe still 0, only
                                // the first frame is popped until the clock runs.
                                timeAnimator.start();
                            }

                        } catch (IOException ioe) {
                            if(screeneventlistener!=null) screeneventlistener.onError();

                        } catch (Exception e) {
                            if(screeneventlistener!=null) screeneventlistener.onError();

                        }

                }
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // With false, the app and not the TextureView is responsible for releasing the
                    // SurfaceTexture.
                    return false;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });


        } catch (Exception e) {
            // Any exception while starting the thread, parsing the URI or reading track data ends
            // preparation with onPrepError.
            Eventlog.Logerror(null,TAG,"Prepare " + item.Path + " Exception " + e.getMessage());
            if (screeneventlistener != null)
                screeneventlistener.onPrepError();
        }
    }

    public void start()
    {
        Eventlog.Logerror("ui.Player Videowall","start()");
        // Frees the clock thread from its spin wait, and pacing begins.
        start=true;
        super.start();
    }

    public void stop()
    {
        Eventlog.Logerror(null,TAG,"stop " + item.ItemID);
        // Set before interrupting, so the clock loop ends even if the sleep catch cleared its
        // interrupt.
        closing=true;

        // A repeated interrupt does no harm; the branches only choose the log message.
        if(ntakt!=null && !ntakt.isInterrupted()) {
            Eventlog.Logerror(null,TAG,"stop ntakt.interrupt()");
            ntakt.interrupt();
        } else if(ntakt==null )
            Eventlog.Logerror(null,TAG,"stop ntakt==null");
        else
            Eventlog.Logerror(null,TAG,"stop isInterrupted");

        try
        {
            // Resources already nulled by the completion path are skipped; exceptions are logged
            // and super.stop() still runs.
            if(timeAnimator!=null && timeAnimator.isRunning())
                timeAnimator.end();
            if(mediaCodecHelper!=null) {
                mediaCodecHelper.stopAndRelease();
            }
            if(mediaExtractor!=null)
                mediaExtractor.release();
        }
        catch(Exception ex)
        {
            Eventlog.Logerror(0, TAG,"stop()",ex.getMessage(),ex,item.ItemID,item.ItemchildID);
        }

        super.stop();
    }

    public void Close()
    {
        // stop() releases playback resources before the base class closes.
        stop();
        super.Close();
    }
}
