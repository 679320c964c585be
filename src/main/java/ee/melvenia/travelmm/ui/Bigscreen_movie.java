/*
 * Shows one playlist item as full-screen video by playing a MediaPlayer onto a SurfaceView inside
 * a black RelativeLayout. The constructor wires the player and surface callbacks. Prepare sets the
 * item's path and prepares asynchronously. onPrepared stores the player in the application state
 * and notifies the MovieEventListener, after which the caller calls start. Completion, error and
 * Close each stop or reset the player.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;

import java.io.IOException;
import java.util.EventListener;

public class Bigscreen_movie extends Player_screen implements SurfaceHolder.Callback {
    private Context context;
    public int screenmode = 0;
    public RelativeLayout.LayoutParams layoutparam;
    private SurfaceView video;
    private SurfaceHolder holder;
    /**
     * Optional; every callback checks it for null before use.
     */
    private MovieEventListener videoeventlistener;
    protected static final String TAG = "Bigscreen_movie";
    private MediaPlayer player = new MediaPlayer();
    public RelativeLayout screen;
    private AppState ap;
    private Playeritem videoitem;
    public Bigscreen_movie(Context ctx, Playeritem item, int mode, int bigscreenwidth, int bigscreenheight) {
        super(ctx, item, bigscreenwidth, bigscreenheight);
        Eventlog.Logerror(null, TAG, "start...");
        this.context = ctx;
        screen = new RelativeLayout(this.context);
        screen.setBackgroundColor(this.context.getResources().getColor(R.color.black));
        screenmode = mode;

        // Width is the base class's width field; height matches the parent.
        layoutparam = new RelativeLayout.LayoutParams(this.width, RelativeLayout.LayoutParams.MATCH_PARENT);

        video = new SurfaceView(this.context);
        this.ap = (AppState) this.context.getApplicationContext();
        this.videoitem = item;

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops and releases the finished player and notifies the listener, then clears
                // the field so Close skips its stop and release.
                player.stop();
                mp.release();
                if (videoeventlistener != null)
                    videoeventlistener.onComplete();
                player = null;
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Eventlog.Logerror(1, TAG, "MediaPlayer onError what:" + what + " extra:" + extra, null);
                // Resetting returns the player to idle, and returning true marks the error as
                // handled, so MediaPlayer does not also call the completion listener.
                mp.reset();
                if (videoeventlistener != null)
                    videoeventlistener.onError();
                Eventlog.Logerror(null, TAG, "return true onError scene 0");
                return true;
            }
        });


            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
                    ViewGroup.LayoutParams thumbParams = video.getLayoutParams();
                    DisplayMetrics m = new DisplayMetrics();
                    final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(m);
                    Point size = new Point();
                    wm.getDefaultDisplay().getSize(size);
                    int screenw = size.x, screenh = size.y;

                    Eventlog.Logerror(null, TAG, "screensize w:"+screenw+" h:"+screenh);
                    // Fit the video into the screen keeping its aspect ratio
                    float videoaspect = (float) w / h;
                    float screenaspect = (float) screenw / screenh;
                    // Example: a 1280x720 video (1.78) on a 1920x1200 display (1.6) is wider, so
                    // it becomes 1920x1080. A 640x480 video (1.33) on 1920x1080 takes the else
                    // branch and becomes 1440x1080. If w and h are both zero the ratio is NaN, the
                    // test is false and the width becomes 0.
                    if (videoaspect > screenaspect) {
                        thumbParams.width = screenw;
                        thumbParams.height = (int) (screenw / videoaspect);
                    } else {
                        thumbParams.width = (int) (videoaspect * screenh);
                        thumbParams.height = screenh;
                    }

                    Eventlog.Logerror(null, TAG, "onVideoSizeChanged() screenmode:"+mode+" setvideo params w:"+w+" h:"+h);
                    video.setLayoutParams(thumbParams);
                }
            });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Eventlog.Logerror(null, TAG, "video0 onPrepared()");
                // The prepared player goes into the application state's movie slot for
                // Itemtype.MOVIE and its video slot otherwise, before the listener hears
                // onPrepared.
                if (videoitem.TypeID == Itemtype.MOVIE)
                    ap.setMoviePlayer(mp);
                else
                    ap.setVideoPlayer(mp);
                if (videoeventlistener != null)
                    videoeventlistener.onPrepared();
            }
        });

        RelativeLayout.LayoutParams videoparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // onVideoSizeChanged edits this same params object, so the vertical-centering rule stays
        // and the resized surface sits mid-screen on the black background.
        videoparam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        screen.addView(video, videoparam);
        holder = video.getHolder();
        holder.addCallback(this);
        this.item = item;
    }

    @Override
    public void Prepare() {
        Eventlog.Logerror(null, TAG, "perpare path:" + this.item.Path);
        Uri uri = Uri.parse(this.item.Path);
        try {
            player.setDataSource(uri.toString());
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            if (videoeventlistener != null)
                videoeventlistener.onError();
            return;
        }
        player.prepareAsync();
    }

    @Override
    public void start() {
        // Must follow onPrepared, since MediaPlayer does not allow start while idle or preparing.
        player.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Attaches the SurfaceView's holder as video output once its surface exists; until then
        // the player has no display.
        player.setDisplay(this.holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }

    @Override
    public void Close() {
        Eventlog.Logerror(null, TAG, "player stop");
        // Null after completion, which has already released the player.
        if (player == null)
            return;
        player.stop();
        player.release();
    }

    public void setMovieEventListener(MovieEventListener ptr) {
        videoeventlistener = ptr;
    }

    public interface MovieEventListener extends EventListener
    {
        void onPrepared();
        void onComplete();
        void onError();
    }

}
