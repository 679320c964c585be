/*
 * Shows one playlist item's video inside the screen's content area by wrapping a WSVideoplayer and
 * relaying its events to the screen's listener. The constructor builds the player and lays it out.
 * Prepare() installs the event relay and, unless useonevideoplayer is set, prepares the video and
 * seeks to any resume time. For items with player controls it also builds a progress thread and a
 * broadcast receiver for remote control. start() then starts video, screen and thread; controls
 * talk to this screen through broadcasts tagged with its slot. stop() raises CLOSING and
 * unregisters the receiver before stopping the video, and Close() runs stop() before the screen's
 * own close.
 */
package ee.melvenia.travelmm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.WSVideoplayerscale;

import java.util.EventListener;
import java.util.EventObject;

public class Player_videoplayer extends Player_screen {
    protected static final String TAG = "ui.Player Videoplayer";
    private final WSVideoplayer video;

    private BroadcastReceiver remotecontrolReceiver = null;
    /**
     * Written by stop() and read by the progress thread on every pass, so volatile makes the
     * change visible there; nothing here sets it back to false.
     */
    private volatile boolean CLOSING = false; // for stopping progress thread
    /**
     * Created in Prepare() only when useonevideoplayer is off and the item has player controls;
     * otherwise it stays null, which start() checks.
     */
    private Thread progressthread = null;
    /**
     * Starts false, so the first tap shows the controls and the next one hides them.
     */
    private boolean playercontrolsvisile = false;
    /**
     * Null until setWallcalcEventlistener is called; wall loop results are dropped while it is
     * null.
     */
    private WallcalcEventlistener wallcalcEventlistener;

    public Player_videoplayer(Context context, Playeritem pitem, int displaywidth, int displayheight)
    {
        super(context, pitem, displaywidth, displayheight);

        Eventlog.Logerror(null,TAG, "start... dim:" + displaywidth + "x" + displayheight + " item:" + pitem.ItemID);

        PrepareHeaderFooter();

        // The audio flag passed below is true when either the main or the line-out volume is above
        // zero (for example 0 and 30 gives true); only both at 0 gives false.
        AppState appState = (AppState) context.getApplicationContext();

        // init video
        video = new WSVideoplayer(context, pitem.Path, displaywidth, displayheight, (appState.audiovolume > 0 || appState.audiovolumelineout > 0), pitem.AudioVolume);
        video.setScalemode(WSVideoplayerscale.AUTO);
        video.setCachedbytes(pitem.getCachedbytes());

        // The video fills the content view by matching the parent and aligning to all four of its
        // edges.
        RelativeLayout.LayoutParams layoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        content.addView(video, layoutParams);

        this.item = pitem;
    }

    /**
     * The same flag also goes into the app-wide AppState and to setShutdowntimerdisabled, so one
     * call sets all three.
     */
    public void setLoop(boolean looping) {
        video.setLoop(looping);
        ((AppState) mycontext.getApplicationContext()).loop = looping;
        setShutdowntimerdisabled(looping);
    }

    public void setFastload() {
        video.setFastload();
    }

    public void setOnevideoplayer() {
        this.video.setOnevideoplayer();
    }

    public void setScalemode(WSVideoplayerscale scalemode) { video.setScalemode(scalemode);}

    public void enableWall() {
        // Passes the item's own frame rate to the player's wall mode.
        video.enableWall(item.Framerate);
    }

    /**
     * Carries the loop time from WSVideoplayer's Loopcalc in a type of this class, so wall
     * listeners only see this screen's event.
     */
    public class Loopcalc extends EventObject {
        private int looptime;

        public Loopcalc(Object source, int looptime) {
            super(source);
            this.looptime = looptime;
        }

        public int getLoopcalc() {
            return looptime;
        }
    }

    public interface WallcalcEventlistener extends EventListener {
        void onWallloopcalc(Loopcalc looptime);
    }

    // listener for wall loop time calculations
    public void setWallcalcEventlistener(WallcalcEventlistener listener) {
        this.wallcalcEventlistener = listener;
    }



    public void  Prepare()
    {
        Eventlog.Logerror(4,TAG, "Player_videoplayer prepare start");
        super.Prepare();

        Eventlog.Logerror(4,TAG, "WSP prepare start perpare path:" + item.Path);
        // define event in video class and redefine it here
        video.setWSVideoplayerEventListener(new WSVideoplayer.WSVideoplayerEventListener() {
            public void onPrepared() {
                // generated in video OnPrepared event. Here you can do additional player setup
                if (screeneventlistener != null) {
                    AppState appState = (AppState) AppState.getAppContext();
                    if (!useonevideoplayer) {
                        PREPCOMPLETE = true;
                        screeneventlistener.onPrepared();
                    } else {
                        PREPCOMPLETE = true;
                        screeneventlistener.onPrepared(); // tell xdsplay that is ready for run
                        if (item.Playercontrols && progressthread != null) progressthread.start(); //start thread after screen has ready
                    }
                }
            }

            public void onComplete() {
                // generated in video's OnCompleted
                if (screeneventlistener != null) {
                    COMPLETE = true;
                    screeneventlistener.onComplete();
                    // Broadcasts a hide for this slot so any visible controls go away once the
                    // video has finished.
                    Intent intent = new Intent("PLAYERCONTROLS_HIDE");
                    intent.putExtra("slot", getSlot());
                    mycontext.sendBroadcast(intent);
                }
            }

            @Override
            public void onLoop() {
                if (screeneventlistener != null) {
                    screeneventlistener.onLoop();
                }
            }

            public void onError() {
                // generated in video's OnError event, for potential screen clean or reinitiliazing new player
                if (screeneventlistener != null) {
                    screeneventlistener.onError();
                    Intent intent = new Intent("PLAYERCONTROLS_HIDE");
                    intent.putExtra("slot", getSlot());
                    mycontext.sendBroadcast(intent);
                }
            }

            public void onPrepError() {
                // generated in video's OnError event while preparing
                if (screeneventlistener != null) {
                    // Marks preparation as cancelled for the screen before the listener is told.
                    PREPCANCEL = true;
                    screeneventlistener.onPrepError();
                }
            }

            public void onClosed() {
                // WSvideo OnClosed
                if (screeneventlistener != null) {
                    screeneventlistener.onClosed();
                }
            }

            public void onCalcwalllooptime(WSVideoplayer.Loopcalc loop) {
                // The new event's source is the anonymous relay, because this inside it refers to
                // the listener, not to the screen.
                if (wallcalcEventlistener != null)
                    wallcalcEventlistener.onWallloopcalc(new Loopcalc(this, loop.getLoopcalc()));
            }
        });

        if (!useonevideoplayer) {
            video.Prepare();
            // A resume time of 0 or below means playback starts from the beginning.
            if (getResumetime() > 0) video.setSeek(getResumetime());
            if (item.Playercontrols) {
                // init controls for player. Only for one player
                Intent intent = new Intent("PLAYERCONTROLS_PREPARE");
                intent.putExtra("slot", getSlot());
                mycontext.sendBroadcast(intent);

                // Only built here; start() starts it, and it then posts position, duration and
                // slot for the controls.
                progressthread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (; ; ) {
                            if (Thread.interrupted()) break;
                            // After stop() sets CLOSING, the thread returns at its next check,
                            // within about one 25 ms pause.
                            if (CLOSING) return; // stops thread when player is stopping
                            if (video != null) {
                                try {
                                    Intent intent = new Intent("PLAYERCONTROLS_PROGRESS");
                                    intent.putExtra("progress", video.getCurrentPosition());
                                    intent.putExtra("duration", video.getDuration());
                                    intent.putExtra("slot", getSlot());
                                    mycontext.sendBroadcast(intent);
                                } catch (Exception e) {
                                    // A failed read or broadcast is only logged and the loop keeps
                                    // running.
                                    Eventlog.Logerror(0, TAG, "progressthread", e.getMessage());
                                }
                            }
                            try {
                                // The 25 ms pause gives about 40 progress broadcasts a second.
                                Thread.sleep(25);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }, "WS-ADR");

                /*
                  players events listener for remote controlling
                 */
                remotecontrolReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A missing slot extra reads as -99, so such an intent is ignored unless
                        // this screen's slot is itself -99.
                        int slot = intent.getIntExtra("slot", -99);
                        if (slot != getSlot()) return;
                        // Commands are acted on only while the progress thread is running, that is
                        // after start() and until the thread ends after stop().
                        if (progressthread.isAlive()) {
                            switch (intent.getAction()) {
                                case "PLAYERCONTROLS_PAUSE":
                                    video.pause();
                                    break;
                                case "PLAYERCONTROLS_PLAY":
                                    video.start();
                                    break;
                                case "PLAYERCONTROLS_SEEK":
                                    // A missing seek extra seeks to 0.
                                    int seek = intent.getIntExtra("seek", 0);
                                    try {
                                        video.seekTo(seek);
                                    } catch (Exception e) {
                                        Log.e(TAG, "player.seekTo: " + e.getMessage());
                                    }
                                    break;
                                case "PLAYERCONTROLS_TAP":
                                    if (item.Playercontrols && progressthread.isAlive()) {
                                        playercontrolsvisile = !playercontrolsvisile;
                                        if (playercontrolsvisile) {
                                            Intent show = new Intent("PLAYERCONTROLS_SHOW");
                                            show.putExtra("slot", getSlot());
                                            mycontext.sendBroadcast(show);
                                        } else {
                                            Intent hide = new Intent("PLAYERCONTROLS_HIDE");
                                            hide.putExtra("slot", getSlot());
                                            mycontext.sendBroadcast(hide);
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                };
                IntentFilter filter1 = new IntentFilter("PLAYERCONTROLS_SEEK");
                filter1.addAction("PLAYERCONTROLS_PAUSE");
                filter1.addAction("PLAYERCONTROLS_PLAY");
                filter1.addAction("PLAYERCONTROLS_TAP");
                // Registered here and unregistered in stop().
                mycontext.registerReceiver(remotecontrolReceiver, filter1);
            }
        }
    }

    /**
     * Without useonevideoplayer, the video starts first, then the screen, then the progress
     * thread. With it set, only the screen is started here.
     */
    public void start()
    {
        if (!useonevideoplayer) {
            video.start();
            super.start();
            // A Thread can be started only once, so calling start() twice after the same Prepare()
            // would throw IllegalThreadStateException.
            if (item.Playercontrols && progressthread != null) progressthread.start();
        } else {
            super.start();
        }

        Eventlog.Logerror(4,TAG, "WSP STARTED");
    }

    public void stop()
    {
        // Raised first so the progress thread stops broadcasting before the video is stopped.
        CLOSING = true;
        Eventlog.Logerror(4,TAG, "WSP STOP item:" + item.ItemID);
        if (remotecontrolReceiver != null) {
            mycontext.unregisterReceiver(remotecontrolReceiver);
            // Nulled so a second stop(), such as the one inside Close() after an earlier stop(),
            // skips unregisterReceiver, which throws for a receiver that is no longer registered.
            remotecontrolReceiver = null;
        }

        video.stop();
        super.stop();
    }

    /**
     * Stops the video and hands over to the screen's Cancel without going through stop().
     */
    public void Cancel() {
        video.stop();
        super.Cancel();
    }

    public void Close()
    {
        // stop() runs first so the receiver and progress thread are released before the screen
        // closes.
        stop();
        super.Close();
        Eventlog.Logerror(4, TAG, "WSP CLOSE END item:" + item.ItemID);
    }


}
