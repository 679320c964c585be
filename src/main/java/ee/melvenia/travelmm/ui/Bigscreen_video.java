/*
 * Shows one playlist item as video through a VideoView, which manages its own MediaPlayer and
 * surface, inside a black RelativeLayout. Prepare only hands the item's path to the view, which
 * prepares it and then fires onPrepared. The caller calls start afterwards, and completion, error
 * and Close stop playback.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.AppState;

import java.util.EventListener;

public class Bigscreen_video extends Player_screen {

    protected static final String TAG = "Bigscreen_video";
    public RelativeLayout.LayoutParams layoutparam;
    private VideoView video;
    private VideoEventListener videoeventlistener;
    public RelativeLayout screen;
    private AppState ap;
    private Playeritem videoitem;

    public Bigscreen_video(Context context, Playeritem item, int bigscreenWidth, int bigscreenHeight) {
        super(context, item, bigscreenWidth, bigscreenHeight);
        Eventlog.Logerror(null, TAG, "start...");
        screen = new RelativeLayout(context);
        screen.setBackgroundColor(context.getResources().getColor(R.color.black));
        // Fixed width of 1920 pixels, whatever sizes reach the constructor; height fills the
        // parent.
        layoutparam = new RelativeLayout.LayoutParams(1920, RelativeLayout.LayoutParams.MATCH_PARENT);

        video = new VideoView(context);

        this.ap = (AppState) context.getApplicationContext();
        this.videoitem = item;

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops and notifies, then clears video so Close does nothing afterwards.
                video.stopPlayback();
                if (videoeventlistener != null)
                    videoeventlistener.onComplete();
                video = null;
            }
        });

        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Eventlog.Logerror(1, TAG, "MediaPlayer onError what:" + what + " extra:" + extra, null);
                // Returning true marks the error as handled, so VideoView neither shows its own
                // error dialog nor calls the completion listener.
                mp.reset();
                if (videoeventlistener != null)
                    videoeventlistener.onError();
                Eventlog.Logerror(null, TAG, "return true onError scene 0");
                return true;
            }
        });

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Eventlog.Logerror(null, TAG, "video0 onPrepared()");
                if (videoeventlistener != null)
                    videoeventlistener.onPrepared();
            }
        });

        RelativeLayout.LayoutParams videoparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // These rules stretch the view over the whole screen, and VideoView keeps the video's
        // aspect ratio within that area.
        videoparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        videoparam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        videoparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        videoparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        screen.addView(video, videoparam);

        this.item = item;
    }

    @Override
    public void Prepare() {
        Eventlog.Logerror(null, TAG, "perpare path:" + this.item.Path);
        Uri uri = Uri.parse(this.item.Path);
        // Setting the URI makes VideoView open and prepare the media asynchronously; readiness
        // arrives through onPrepared.
        video.setVideoURI(uri);
    }

    @Override
    public void start() {
        // Expected only after onPrepared has fired.
        video.start();
    }

    @Override
    public void Close() {
        if (video != null)
            video.stopPlayback();
    }

    public void setVideoEventListener(VideoEventListener ptr) {
        videoeventlistener = ptr;
    }


    /**
     * The same three events as the movie screen's listener, fired from the VideoView callbacks
     * above.
     */
    public interface VideoEventListener extends EventListener
    {
        void onPrepared();
        void onComplete();
        void onError();
    }

}
