package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;

/**
 * Screen that plays item.getUrl() in a VideoView. Volume is applied once preparing finishes.
 */
public class Player_videostream extends Player_screen {
    protected static final String TAG = "ui.Player Player_videostream";

    private VideoView video;

    public Player_videostream(Context context, final Playeritem pitem, int displaywidth, int displayheight) {
        super(context, pitem, displaywidth, displayheight);

        Eventlog.Logerror(null,TAG, "start... dim:" + displaywidth + "x" + displayheight);


        // Percent value captured for the prepared listener.
        final int AudioVolume = pitem.AudioVolume;

        PrepareHeaderFooter();

        video = new VideoView(context);

        //
        // register for getting completed event
        //
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // Completion can be reported more than once. COMPLETE lets only the first call
                // notify the listener.
                if (!COMPLETE) {
                    COMPLETE = true; // prevent repeating
                } else {
                    return;
                }

                video.stopPlayback();

                if (screeneventlistener != null) {
                    screeneventlistener.onComplete();
                }

                // After completion video is null, and stop() skips it.
                video = null;
            }
        });

        //
        // register for getting error event
        //
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // An infinite item restarts on error and is never reported as failed. It returns
                // true, like the path that reports the error.
                if (pitem.Infinite) { // infinite item: restart playback instead of reporting error
                    Eventlog.Logerror(TAG, Event.ITEMRESTART, "videostream", pitem.ItemID, pitem.ParentitemID);
                    video.setVideoURI(Uri.parse(pitem.getUrl()));
                    video.start();
                    return true;
                }

                if (mp != null) {
                    Eventlog.Logerror(null,TAG, "mp.reset");
                    mp.reset();
                } else {
                    Eventlog.Logerror(null,TAG, "mp==null");
                }

                if (screeneventlistener != null) {
                    // PREPCOMPLETE tells a playback error from one during preparation.
                    if (PREPCOMPLETE) {
                        // comming typiccly from active player in error handler
                        screeneventlistener.onError();
                    } else {
                        screeneventlistener.onPrepError();
                    }
                }

                Eventlog.Logerror(null,TAG, "return true onError scene 0");
                return true;
            }
        });

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                Eventlog.Logerror(null,TAG, "videostream onPrepared()");
                PREPCOMPLETE = true;

                // volume is set through the MediaPlayer
                mp.setVolume(AudioVolume / 100f, AudioVolume / 100f);
                //listener to say that player has ready. Dosnt mean the playback is started!!!
                if (screeneventlistener != null) screeneventlistener.onPrepared();
            }
        });

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        content.addView(video, layoutParams);

        this.item = pitem;
    }

    public void Prepare() {
        super.Prepare();

        Eventlog.Logerror(null,TAG, "perpare path:" + item.getUrl());

        try {
            Uri uri = Uri.parse(item.getUrl());
            Eventlog.Logerror("Prepare()", TAG, uri.toString());

            // Preparation runs asynchronously. The result arrives through onPrepared or onError.
            video.setVideoURI(uri); // here starts preparing
        } catch (Exception e) {
            // for example playlist has been changed after start, or dir poinnt to null, item mus not show at all
            Eventlog.Logerror(null,TAG, "Prepare " + item.Path + " Exception " + e.getMessage());
            // A bad URL or a failure while setting it is reported as a prepare error, not a
            // playback error.
            if (screeneventlistener != null) screeneventlistener.onPrepError();
        }
    }

    public void start() {
        super.start();
        try {
            video.start();

        } catch (Exception e) {
            // for example playlist has been changed after start, or dir poinnt to null, item mus not show at all
            Eventlog.Logerror(null,TAG, "start " + item.Path + " Exception " + e.getMessage());
            if (screeneventlistener != null) screeneventlistener.onError();
        }
    }

    /**
     * Only a playing video is stopped. A paused or prepared one is left as it is.
     */
    public void stop() {
        if (video != null)
        {
            try {
                // stopping may fail when player is in an incorrect state
                if (video.isPlaying()) video.stopPlayback();
            } catch (Exception e) {
                Eventlog.Logerror(0,TAG, "stop()", e.getMessage(), e, item.ItemID, item.ItemchildID);
            }
        }
    }


    /**
     * Here the base Close runs before stop().
     */
    public void Close() {
        super.Close();
        stop();
    }
}
