/*
 * Plays audio from a URL for one slot, using the same listener and fade pattern as the file player
 * but without control broadcasts or a resume seek. Prepare sets the URL as data source and
 * prepares asynchronously, so readiness arrives through the prepared callback set in the
 * constructor. start fades in and schedules a fade out two seconds before the item's length runs
 * out. pause and resume fade on background threads, and stop and Close release the player.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Player_audiostream extends Player_screen {

    private MediaPlayer player;
    protected static final String TAG = "ui Player_audiostream";

    @Override
    public void Prepare() {
        super.Prepare();
        Eventlog.Logerror(null, TAG, "perpare item:" + item.ItemID + " url:" + item.getUrl());
        try {
            // The context overload of setDataSource lets the parsed Uri point at a network stream.
            Uri uri = Uri.parse(item.getUrl());
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(mycontext, uri);
            // Returns immediately; the result arrives later through onPrepared or onError.
            player.prepareAsync();
        } catch (FileNotFoundException e) {
            Eventlog.Logerror(null, TAG, "Prepare " + item.ItemID+" "+item.getUrl() + " FilenotfoundException " + e.getMessage());
            if(screeneventlistener!=null){screeneventlistener.onPrepError();}
        } catch (IOException e) {
            Eventlog.Logerror(null, TAG, "Prepare " + item.ItemID+" "+item.getUrl() + " IOException " + e.getMessage());
            if(screeneventlistener!=null){screeneventlistener.onPrepError();}
        } catch (Exception e) {
            Eventlog.Logerror(null, TAG, "Prepare " + item.ItemID+" "+item.getUrl() + " Exception " + e.getMessage());
            if(screeneventlistener!=null){screeneventlistener.onPrepError();}
        }
    }

    @Override
    public void start() {
        super.start();
        try {
            // pause is false, so Fade only mutes and ramps up, and the stream starts here from
            // silence.
            Fade("in", false);
            player.start();
        } catch (Exception e) {
            Eventlog.Logerror(null, TAG, "start " + item.ItemID+" "+item.getUrl() + " Exception " + e.getMessage());
            if(screeneventlistener!=null){screeneventlistener.onError();}
        }

        // Runs on the calling thread's looper after (item.Lenght - 2) seconds; Lenght 30 gives
        // 28000 ms. pause is false, so the volume drops to zero without pausing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Fade("out", false); //fade out two seconds before the item ends
            }
        }, (item.Lenght - 2) * 1000);
    }

    public void resume() {
        if (player != null) {
            Fade("in", true);
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            try {
                if(player.isPlaying())
                    player.stop();
                player.reset();
                player.release();
                player = null;
            }catch (Exception e) {
                Eventlog.Logerror(0, TAG, "stop()",e.getMessage(),e, item.ItemID, item.ItemchildID);
            }
        }
        super.stop();
    }

    @Override
    public void pause() {
        super.pause();
        if (player != null) {
            Fade("out", true);
        }
    }

    /**
     * Always 100 ticks of 20 ms, about 2 s. With AudioVolume 50, vol is 0.5 and each tick moves
     * the volume by 0.005.
     */
    public void Fade(final String fadetype, final boolean pause) {
        final float vol = (float) item.AudioVolume / 100;
        if (fadetype == "in")
            player.setVolume(0, 0); //mute on start for fade-in
        if (pause && fadetype == "in")
            player.start();

        Thread fadethread = new Thread(new Runnable() {
            int count = 0;
            float fadevolin = 0;
            float fadevolout = vol;
            public void run() {
                while (count < 100) {
                    try {
                        count++;
                        Thread.sleep(20);
                        if (fadetype == "in") {
                            fadevolin += vol / 100.0;
                            if (fadevolin > 1)
                                fadevolin = 1;
                            player.setVolume(fadevolin, fadevolin);
                        } else {
                            fadevolout -= vol / 100.0;
                            if (fadevolout < 0)
                                fadevolout = 0;
                            player.setVolume(fadevolout, fadevolout);
                        }
                    } catch (Exception e) {
                    }
                }
                // Any failure, such as the player having been released by stop, is ignored.
                if (pause && fadetype == "out") {
                    try {
                        player.pause();
                    } catch (Exception e) {
                    }
                }
            }
        }, "WS-audiostream-fade");
        fadethread.start();
    }

    /**
     * Sets the initial volume and installs the callbacks before Prepare.
     */
    public Player_audiostream(Context context, Playeritem item, int width, int height) {
        super(context, item, width, height);
        Eventlog.Logerror(null, TAG, "start... dim:" + width + "x" + height);
        final int AudioVolume = item.AudioVolume;
        PrepareHeaderFooter();
        player = new MediaPlayer();
        player.setVolume((float) item.AudioVolume / 100, (float) item.AudioVolume / 100);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                // COMPLETE ensures completion is reported only once.
                if (!COMPLETE) {
                    COMPLETE = true;
                    player.release();
                    if (screeneventlistener != null) {
                        screeneventlistener.onComplete();
                    }
                }
            }
        });
        // Returning true marks the error handled, so the completion listener is not called as
        // well.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp != null) {
                    Eventlog.Logerror(null, TAG, "mp.reset");
                    mp.reset();
                } else {
                    Eventlog.Logerror(null, TAG, "mp==null");
                }
                Eventlog.Logerror(null, TAG, "audiostream onError");
                if (screeneventlistener != null) {
                    if (PREPCOMPLETE) {
                        screeneventlistener.onError();
                    } else {
                        screeneventlistener.onPrepError();
                    }
                }
                return true;
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer arg0) {
                Eventlog.Logerror(null, TAG, "audio onPrepared()");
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
    public void Close() {
        // Runs the base close, then releases the player through stop.
        super.Close();
        stop();
    }
}
