/*
 * Plays a local audio file for one player slot with a MediaPlayer, on top of the screen handling
 * inherited from Player_screen. The constructor creates the player and wires its completion, error
 * and prepared callbacks. Prepare loads the file synchronously and seeks to any resume point, and
 * start begins playback. When the item enables player controls, Prepare also builds a progress
 * thread and a broadcast receiver, so a separate control view exchanges slot-tagged seek, play,
 * pause and progress broadcasts with this player. stop tears down the player, thread and receiver,
 * while pause and resume run volume fades on their own threads.
 */
package ee.melvenia.travelmm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.util.Log;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;

import java.io.File;
import java.io.IOException;

//Class to take care of playing audio
public class Player_audio extends Player_screen {

    private MediaPlayer player;
    protected static final String TAG = "ui.Player Player_audio";
    private BroadcastReceiver remotecontrolReceiver = null;
    /**
     * Set by stop; the progress loop reads it as a second exit condition alongside thread
     * interruption.
     */
    private boolean CLOSING = false;
    /**
     * Built in Prepare only when item.Playercontrols is set, started in start, and interrupted and
     * cleared in stop.
     */
    private Thread progressthread = null;

    /**
     * Position is in milliseconds and goes straight to MediaPlayer; player is null after stop, so
     * this is only usable before then.
     */
    public void seek(final int position) {
        player.seekTo(position);
    }

    @Override
    public void Prepare() {
        super.Prepare();
        Eventlog.Logerror(null, TAG, "perpare path:" + item.Path);
        boolean prepared = false;
        try {
            File f = new File(item.Path);
            // A missing or zero-length file reports a prep error without touching the player, so
            // prepared stays false and no resume seek happens.
            if (f.exists() && f.length() > 0) {
                player.setDataSource(item.Path);
                player.prepare();
                prepared = true;
            } else {
                if (screeneventlistener != null) {
                    screeneventlistener.onPrepError();
                }
            }
        } catch (IOException e) {
            Eventlog.Logerror(null, TAG, "Prepare " + item.Path + " Exception " + e.getMessage());
            if (screeneventlistener != null) {
                screeneventlistener.onPrepError();
            }
        } catch (Exception e) {
            Eventlog.Logerror(null, TAG, "Prepare " + item.Path + " Exception " + e.getMessage());
            if (screeneventlistener != null) {
                screeneventlistener.onPrepError();
            }
        }
        // Resume seek only after a successful prepare; the value is used directly as milliseconds.
        if (prepared && getResumetime() > 0) {
            player.seekTo(getResumetime());
        }
        if (item.Playercontrols) {
            // Sent before the receiver is registered so the control view learns which slot is
            // active.
            Intent intent = new Intent("PLAYERCONTROLS_PREPARE");
            intent.putExtra("slot", getSlot());//sends this to know which player is active
            mycontext.sendBroadcast(intent);
            // Created but not started here; start launches it. It broadcasts position and duration
            // roughly every 100 ms, about ten updates a second, and logs and keeps looping if a
            // player call throws.
            progressthread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.interrupted() && !CLOSING) {
                        if (player != null) {
                            try {
                                Intent intent = new Intent("PLAYERCONTROLS_PROGRESS");
                                intent.putExtra("progress", player.getCurrentPosition());
                                intent.putExtra("duration", player.getDuration());
                                intent.putExtra("slot", getSlot());
                                mycontext.sendBroadcast(intent);
                            } catch (Exception e) {
                                Eventlog.Logerror(0, TAG, "progressthread", e.getMessage());
                            }
                        }
                        try {
                            // Catching the interrupt clears the thread's interrupt flag, so the
                            // loop relies on stop having set CLOSING before it interrupts.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }, "WS-ADR");
            remotecontrolReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts for other slots are ignored; a broadcast without a slot extra
                    // reads as -99.
                    if (!(intent.getIntExtra("slot", -99) == getSlot())) //only this slot should listen
                        return;
                    // Commands only take effect while the progress thread is running, i.e. after
                    // start and until stop.
                    if (!progressthread.isAlive()) //no use to continue if progressthread isnt running
                        return;
                    switch (intent.getAction()) {
                        case "PLAYERCONTROLS_SEEK":
                            // A missing seek extra defaults to 0, which seeks to the beginning.
                            int position = intent.getIntExtra("seek", 0);
                            try {
                                player.seekTo(position);
                            } catch (Exception e) {
                                Log.e(TAG, "player.seekTo: " + e.getMessage());
                            }
                            break;
                        case "PLAYERCONTROLS_PLAY":
                            try {
                                player.start();
                            } catch (Exception e) {
                                Log.e(TAG, "player.start: " + e.getMessage());
                            }
                            break;
                        case "PLAYERCONTROLS_PAUSE":
                            try {
                                player.pause();
                            } catch (Exception e) {
                                Log.e(TAG, "player.pause: " + e.getMessage());
                            }
                            break;
                    }
                }
            };
            IntentFilter intf = new IntentFilter("PLAYERCONTROLS_SEEK");
            intf.addAction("PLAYERCONTROLS_PAUSE");
            intf.addAction("PLAYERCONTROLS_PLAY");
            // Stays registered until stop unregisters it.
            mycontext.registerReceiver(remotecontrolReceiver, intf);
        }
    }

    /**
     * Ramps the volume between 0 and the item level on a new thread, in ticks of 20 ms: 100 ticks
     * (about 2 s), or 50 (about 1 s) when fast. With AudioVolume 80, vol is 0.8 and each tick
     * moves the volume by 0.008 at normal speed or 0.016 when fast. The call returns at once.
     */
    public void Fade(final String fadetype, final boolean pause, final boolean fast) {
        // Converts the percentage setting to the 0 to 1 scale setVolume expects.
        final float vol = (float) item.AudioVolume / 100;
        if (fadetype == "in")
            player.setVolume(0, 0); //mute on start for fade-in
        Eventlog.Logerror(4, TAG, "Fade type:" + fadetype + " pause:" + pause);
        if (pause && fadetype == "in") {
            player.setVolume(0, 0); //mute on start for fade-in
            player.start();
        }

        Thread fadethread = new Thread(new Runnable() {
            int count = 0;
            float fadevolin = 0;
            float fadevolout = vol;
            int steps = 100;

            public void run() {
                if (fast)
                    steps = 50;
                while (count < steps) {
                    try {
                        count++;
                        Thread.sleep(20);
                        if (fadetype == "in") {
                            fadevolin += vol / steps;
                            // Clamp keeps the accumulated float within setVolume's range.
                            if (fadevolin > 1)
                                fadevolin = 1;
                            player.setVolume(fadevolin, fadevolin);
                        } else {
                            fadevolout -= vol / steps;
                            if (fadevolout < 0)
                                fadevolout = 0;
                            player.setVolume(fadevolout, fadevolout);
                        }
                    } catch (Exception e) {
                    }
                }
                // Pauses only after the ramp has reached zero, so playback stops silently rather
                // than cutting off.
                try {
                    if (pause && fadetype == "out")
                        player.pause();
                } catch (Exception e) {
                    Eventlog.Logerror(0, TAG, "fadethread", e.getMessage());
                }
            }
        }, "WS-audio-fade");
        fadethread.start();
    }

    @Override
    public void pause() {
        super.pause();
        if (player != null) {
            // Fades out over about 2 s and then pauses; the player keeps its position for resume.
            Fade("out", true, false);
        }
    }

    public void resume() {
        if (player != null) {
            // Restarts playback from silence and ramps back up to the item volume.
            Fade("in", true, false);
        }
    }

    @Override
    public void start() {
        super.start();
        try {
            // Failures here count as runtime errors, so onError is used rather than onPrepError.
            player.start();
        } catch (Exception e) {
            Eventlog.Logerror(null, TAG, "start " + item.Path + " Exception " + e.getMessage());
            if (screeneventlistener != null) {
                screeneventlistener.onError();
            }
        }
        if (item.Playercontrols) {
            // The thread exists only if Prepare ran with controls enabled.
            if (progressthread != null) {
                progressthread.start();
            }
            Intent intent = new Intent("PLAYERCONTROLS_SHOW");
            intent.putExtra("slot", getSlot());//sends this to know which player is active
            mycontext.sendBroadcast(intent);
        }
    }

    /**
     * Sets the initial volume from the item's percentage and installs the callbacks before any
     * Prepare call.
     */
    public Player_audio(Context context, Playeritem item, int width, int height) {
        super(context, item, width, height);
        Eventlog.Logerror(null, TAG, "start... dim:" + width + "x" + height);
        // Local copy captured by the prepared callback.
        final int AudioVolume = item.AudioVolume;
        PrepareHeaderFooter();
        player = new MediaPlayer();
        player.setVolume((float) item.AudioVolume / 100, (float) item.AudioVolume / 100);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                // COMPLETE makes sure completion is reported once; the player is released inside
                // the callback.
                if (!COMPLETE) {
                    COMPLETE = true;
                    player.release();
                    if (screeneventlistener != null) {
                        screeneventlistener.onComplete();
                    }
                }
            }
        });
        // Resets the player to idle and reports onError once preparation finished, otherwise
        // onPrepError. Returning true marks the error handled, so MediaPlayer does not also call
        // the completion listener.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp != null) {
                    Eventlog.Logerror(null, TAG, "mp.reset");
                    mp.reset();
                } else {
                    Eventlog.Logerror(null, TAG, "mp==null");
                }
                if (screeneventlistener != null) {
                    if (PREPCOMPLETE) {
                        screeneventlistener.onError();
                    } else {
                        screeneventlistener.onPrepError();
                    }
                }
                Eventlog.Logerror(null, TAG, "audio onError");
                return true;
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer arg0) {
                Eventlog.Logerror(null, TAG, "audio onPrepared()");
                // PREPCOMPLETE also decides which callback the error listener uses.
                PREPCOMPLETE = true;
                arg0.setVolume((float) AudioVolume / 100, (float) AudioVolume / 100);
                if (BGPREPCOMPLETE && screeneventlistener != null) {
                    screeneventlistener.onPrepared();
                } //sent from here only if background is prepcomplete also
            }
        });

        this.item = item;
    }

    @Override
    public void stop() {
        // Set first so the progress loop can exit even if player teardown throws.
        CLOSING = true;
        if (player != null) {
            try {
                if (player.isPlaying())
                    player.stop();
                // Reset and release free the player; nulling it makes the null checks in pause,
                // resume and the progress loop skip it.
                player.reset();
                player.release();
                player = null;
            } catch (IllegalStateException e) {
                Eventlog.Logerror(1, TAG, "stop()", "player wasn't initialized or was released already", e, item.ItemID, item.ItemchildID);
            } catch (Exception e) {
                Eventlog.Logerror(0, TAG, "stop()", e.getMessage(), e, item.ItemID, item.ItemchildID);
            }
        }
        if (progressthread != null) {
            progressthread.interrupt();
            progressthread = null;
        }
        try {
            // Errors such as unregistering a receiver that a previous stop already removed are
            // only logged.
            if (remotecontrolReceiver != null)
                mycontext.unregisterReceiver(remotecontrolReceiver);
        } catch (Exception e) {
            Log.e(TAG, "stop " + e.getMessage());
        }
        super.stop();
    }

    @Override
    public void Close() {
        // Runs the base close, then the full teardown in stop.
        super.Close();
        stop();
    }
}
