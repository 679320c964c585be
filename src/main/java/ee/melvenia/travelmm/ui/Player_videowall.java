/*
 * Plays the video at item.Path on a TextureView that fills the screen, with a separate clock
 * thread setting the pace. Prepare() opens a MediaExtractor on the parsed URI and starts the clock
 * thread, which spins until start() or stop() and then raises currentframe once every delay
 * milliseconds. Once the view's surface exists, the first track that
 * MediaCodecHelper.fromVideoFormat accepts is selected. A TimeAnimator then feeds samples to the
 * codec on every tick and pops a decoded frame only while its own count has not passed
 * currentframe. At end of stream the animator, codec and extractor are released and nulled before
 * onComplete() and stop(); stop() and Close() release whatever is still non-null.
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
 * COMPLETE, PREPCOMPLETE, PREPCANCEL, content, item and screeneventlistener come from
 * Player_screen; the clock thread and the animator callback share state only through the volatile
 * fields below.
 */
public class Player_videowall extends Player_screen {
    protected final static String TAG = "ui.Player Videowall";
    private TextureView video;
    private TimeAnimator timeAnimator = new TimeAnimator();
    private MediaExtractor mediaExtractor=new MediaExtractor();
    private MediaCodecHelper mediaCodecHelper;
    /**
     * Set by start(); volatile so the clock thread's spin loop sees the change without locking.
     */
    private volatile boolean start = false;
    private int nTracks = 0;
    private Thread ntakt;
    /**
     * Set by stop(); it ends both the clock thread's spin wait and its frame loop.
     */
    private volatile boolean closing=false;
    /**
     * Milliseconds per frame: 40 ms, or 25 frames per second, by default, and replaced in
     * Prepare() when item.Framerate is positive.
     */
    private int delay=40;
    /**
     * Written only by the clock thread and read by the animator callback to gate rendering.
     */
    private volatile int currentframe;
    private Context context;
    public Player_videowall(Context context,Playeritem item,int Player_screenWidth,int Player_screenHeight) {
        super(context,item,Player_screenWidth,Player_screenHeight);
        this.context=context;

        Eventlog.Logerror(null,TAG,"start... dim:" + Player_screenWidth + "x" + Player_screenHeight);

        PrepareHeaderFooter();

        // The view is pinned to all four sides of content; its surface callback drives codec setup
        // in Prepare().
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
            // Integer division: Framerate 25 gives 40 ms and 30 gives 33 ms, so any fractional
            // millisecond is dropped.
            delay=1000/item.Framerate;
            Eventlog.Logerror(Log.INFO,TAG,"new framerate, delay:" + delay,"");
        }

        // The anonymous Runnable needs an effectively final copy, so later changes to delay never
        // reach the running thread.
        final int delay2 = delay;

        try {

            ntakt=new Thread (new Runnable() {
                @Override
                public void run() {

                    // The baseline is taken before the spin wait, so time spent waiting for
                    // start() counts toward the first frame step, and currentframe reaches 2
                    // almost at once after start.
                    long lastaddress = SystemClock.elapsedRealtime();
                    Eventlog.Logerror(TAG,"start ntakt");
                    // busy-wait until start() or stop() is called
                    while (!start && !closing && !Thread.currentThread().isInterrupted()) {
                    }

                    // Starting at 1 lets the animator pop frames for framecount 0 and 1 before the
                    // clock's first step.
                    currentframe=1;
                    Eventlog.Logerror(TAG, "start ntakt frame:" + currentframe);

                    while(!Thread.currentThread().isInterrupted() && !closing){

                        //wait until planned time
                        long tmadr=0;

                        // Sleeps in 1 ms steps and sums the real elapsed time, so oversleeping is
                        // counted; with delay 40 the loop ends after about 40 ms, and no single
                        // wait goes past 1000 ms.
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

            // The thread runs from here, before start() is called.
            ntakt.start();

            Uri videouri=Uri.parse(item.Path);
            Eventlog.Logerror(TAG,"videouri: " + videouri.toString());
            // A failure to open the source reaches the outer catch and is reported as onPrepError.
            mediaExtractor.setDataSource(context,videouri,null);
            nTracks = mediaExtractor.getTrackCount();
            // Every track is deselected so that only the one chosen in the surface callback
            // supplies samples.
            for (int i = 0; i < nTracks; i++)
                mediaExtractor.unselectTrack(i);

            Eventlog.Logerror(TAG,"extractor end");

            // Codec setup waits for the TextureView's surface, so PREPCOMPLETE and onPrepared are
            // raised from this callback and not from Prepare() itself.
            video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
                {

                        try {
                            // Tracks are tried in order, each with a fresh Surface; the first
                            // non-null helper selects its track and stops the loop, and each
                            // rejected attempt releases its Surface.
                            for (int i = 0; i < nTracks; i++) {

                                SurfaceTexture surfaceTexture = video.getSurfaceTexture();
                                Surface trackSurface = new Surface(surfaceTexture);
                                mediaCodecHelper = MediaCodecHelper.fromVideoFormat(
                                        mediaExtractor.getTrackFormat(i),
                                        null,
                                        trackSurface,
                                        -2,
                                        "xpath",false,0);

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
                                                // PREPCANCEL is set only when a listener is
                                                // registered.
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
                            // If no track produced a helper, nothing more happens: neither a
                            // prepared nor an error callback is raised.
                            if(mediaCodecHelper!=null) {

                            timeAnimator.setTimeListener(new TimeAnimator.TimeListener() {
                                int framecount=0;
                                long tm = 0;
                                long lasttm = 0;
                                @Override
                                public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {

                                    // MediaExtractor reports a negative sample time once no
                                    // samples remain.
                                    boolean sampleEOS = mediaExtractor.getSampleTime() < 0;

                                    // The extractor advances only when writeSample returns true;
                                    // otherwise the same sample is offered again on the next tick.
                                    if(!sampleEOS && mediaCodecHelper.writeSample(mediaExtractor, false, mediaExtractor.getSampleTime(), mediaExtractor.getSampleFlags())) {
                                        mediaExtractor.advance();
                                    }

                                    MediaCodec.BufferInfo result = new MediaCodec.BufferInfo();

                                    mediaCodecHelper.peekSample(result);

                                    // Completion needs both an exhausted extractor and no pending
                                    // output from peekSample.
                                    if(result.size <= 0 && sampleEOS) {
                                        SystemClock.elapsedRealtime();
                                        COMPLETE=true;
                                        ntakt.interrupt();
                                        timeAnimator.end(); /* makes animator.isRunning() return false */
                                        mediaCodecHelper.stopAndRelease();
                                        mediaExtractor.release();
                                        // Nulling these fields makes the stop() call below skip
                                        // releasing them a second time.
                                        timeAnimator=null;
                                        mediaCodecHelper=null;
                                        mediaExtractor=null;

                                        if(screeneventlistener!=null) screeneventlistener.onComplete();
                                        stop();
                                    } else  {
                                        // render only when the clock thread has reached this frame
                                        if(framecount<=currentframe) {
                                            // With delay 40 ms, about 400 ms after start()
                                            // currentframe is near 11, so framecount can climb to
                                            // 12; each tick pops at most one sample.
                                            if(framecount==0) tm = SystemClock.elapsedRealtime();
                                            framecount++;
                                            lasttm = SystemClock.elapsedRealtime();
                                            mediaCodecHelper.popSample(true);
                                        }
                                    }
                                }
                            });


                                Eventlog.Logerror(null, TAG, "videowall Prepared()");
                                // Set before onPrepared, so a listener that reads it sees the
                                // screen as prepared.
                                PREPCOMPLETE = true;
                                if (screeneventlistener != null) screeneventlistener.onPrepared();

                                // Ticks begin at once, whether or not start() has run; until then
                                // currentframe is still 0, so only one frame is popped.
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
                    // Returning false leaves releasing the SurfaceTexture to the app instead of
                    // the TextureView.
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
            // An exception from thread setup, URI parsing or the extractor ends preparation with
            // onPrepError.
            Eventlog.Logerror(null,TAG,"Prepare " + item.Path + " Exception " + e.getMessage());
            if (screeneventlistener != null)
                screeneventlistener.onPrepError();
        }
    }

    public void start()
    {
        Eventlog.Logerror("ui.Player Videowall","start()");
        // Releases the clock thread's spin wait, and frame pacing starts from here.
        start=true;
        super.start();
    }

    public void stop()
    {
        Eventlog.Logerror(null,TAG,"stop " + item.ItemID);
        // closing is set first, so the clock loop exits even if its interrupt status was cleared
        // inside the sleep catch.
        closing=true;

        // A second interrupt does no harm; these checks only decide which message is logged.
        if(ntakt!=null && !ntakt.isInterrupted()) {
            Eventlog.Logerror(null,TAG,"stop ntakt.interrupt()");
            ntakt.interrupt();
        } else if(ntakt==null )
            Eventlog.Logerror(null,TAG,"stop ntakt==null");
        else
            Eventlog.Logerror(null,TAG,"stop isInterrupted");

        try
        {
            // Each resource is released only if the completion path has not nulled it; any
            // exception is logged and super.stop() still runs.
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
        // Playback is torn down through stop() before the base class closes.
        stop();
        super.Close();
    }
}
