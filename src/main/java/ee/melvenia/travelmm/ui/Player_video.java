/*
 * Plays one media item on a Player_screen, either as a full-size VideoView with optional SubRip
 * subtitles or, for audio-only items, through a bare MediaPlayer whose source is the first entry
 * of AudioTracks. The constructor builds the chosen player and wires its prepared, completion,
 * error and seek-complete callbacks, and prepare() later checks the local file and either loads it
 * or requests a new download. The expected order is Prepare() (or start() when useonevideoplayer
 * is set), then start(), pause(), resume() or seek(), and finally stop() or Close(). Player
 * controls and position queries talk to the rest of the app through slot-tagged broadcasts, and
 * the flags ONSEEK and CLOSING are shared between the callbacks, the receivers and the progress
 * thread.
 */
package ee.melvenia.travelmm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.serv.DownloadService;
import ee.melvenia.travelmm.yld.AppState;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The player variant is fixed at construction by item.AudioTrackOnly: video is created only for
 * video items and audio only for audio-only items, so most methods branch on that flag rather than
 * on which field is null.
 */
public class Player_video extends Player_screen {
    protected static final String TAG = "ui.Player Player_video";
    /**
     * View id given to the VideoView so the subtitle TextView can be placed with ALIGN_BOTTOM
     * relative to it.
     */
    private static final int VIDEOID = 658;
    private String mediapath = null;
    private VideoView video;
    private MediaPlayer audio;
    private TextView txtSubtitle;
    /**
     * Set by seek() before a seek is issued; the seek-complete listener then starts playback and
     * clears it, and start() skips its own start call while it is set.
     */
    private boolean ONSEEK=false;
    private BroadcastReceiver remotecontrolReceiver=null;
    /**
     * Set by stop(); it ends the progress loop and turns resume() into a no-op.
     */
    private boolean CLOSING=false;
    /**
     * Created in prepare() when player controls are on and started in start(); the remote control
     * receiver acts only while this thread is alive.
     */
    private Thread progressthread=null;
    /**
     * Records whether the last tap showed or hid the controls.
     */
    private boolean playercontrolsvisile=false;

    /**
     * Builds the player but loads no media, which prepare() does later. Values the callbacks need
     * (volume, subtitle list, download folder) are captured in final locals so the anonymous
     * listeners can read them.
     */
    public Player_video(Context context, Playeritem playeritem, int width, int height) {
        super(context, playeritem, width, height);
        Eventlog.Logerror(null, TAG, "start... dim:" + width + "x" + height);
        Eventlog.Logerror(4, TAG, "FS video start... dim:" + width + "x" + height);

        final int AudioVolume=playeritem.AudioVolume;
        PrepareHeaderFooter();
        final boolean SubsEnabled=item.Subtitles!=null && item.Subtitles.length()>0;
        final JSONArray Subs = item.Subtitles;
        // Subtitle file names are resolved against the public Downloads folder, e.g. a first entry
        // x.srt is read from the Downloads path plus "/x.srt".
        final String downloadpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        item = playeritem;
        if (!item.AudioTrackOnly) {
            mediapath = item.Path;
            video = new VideoView(context);
            txtSubtitle = new TextView(context);
            video.setId(VIDEOID);
            // Completion is handled once, guarded by COMPLETE: it stops playback, tells the
            // listener, drops the GETITEMPOSITION receiver and the VideoView reference, then asks
            // the controls for this slot to hide.
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!COMPLETE) {
                        COMPLETE = true;
                        video.stopPlayback();
                        if (screeneventlistener != null)
                            screeneventlistener.onComplete();

                        // Unregistering a receiver that is not registered throws; the failure is
                        // only logged, and the field is cleared either way so Close() will not try
                        // again.
                        try {
                            if (itempositionReceiver != null)
                                mycontext.unregisterReceiver(itempositionReceiver);
                        } catch (Exception e) {
                            Eventlog.Logerror(0, TAG, "onComplete", e.getMessage());
                        }
                        itempositionReceiver = null;
                        // From here on pause(), stop() and the progress thread see video as null
                        // and skip it.
                        video = null;

                        // remote
                        Intent remotecontrol = new Intent("PLAYERCONTROLS_HIDE");
                        remotecontrol.putExtra("slot", getSlot());
                        mycontext.sendBroadcast(remotecontrol);
                    }
                }
            });
            // Errors are reported as onPrepError before onPrepared has run and as onError
            // afterwards, told apart by PREPCOMPLETE.
            video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                    if (mp != null) {
                        Eventlog.Logerror(null, TAG, "mp.reset");
                        mp.reset();
                    } else Eventlog.Logerror(null, TAG, "mp==null");

                    if (screeneventlistener != null)
                        if (PREPCOMPLETE) {
                            screeneventlistener.onError();
                        } else {
                            screeneventlistener.onPrepError();
                        }

                    // remote
                    Intent remotecontrol = new Intent("PLAYERCONTROLS_HIDE");
                    remotecontrol.putExtra("slot", getSlot());
                    mycontext.sendBroadcast(remotecontrol);

                    Eventlog.Logerror(null, TAG, "return true onError scene 0");

                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    Eventlog.Logerror(null, TAG, "video Prepared()");
                    //subs
                    if (SubsEnabled) {
                        // Each subtitle cue replaces the TextView text; a null cue leaves the
                        // previous text showing.
                        mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                            @Override
                            public void onTimedText(MediaPlayer mp, TimedText text) {
                                if (text != null) {
                                    Eventlog.Logerror(4, TAG, text.getText());
                                    txtSubtitle.setText(text.getText());
                                }
                            }
                        });
                        try {
                            // Only the first entry of the Subtitles array is loaded as a SubRip
                            // source; a missing file or malformed array is logged and playback
                            // continues without subtitles.
                            mp.addTimedTextSource(downloadpath + "/" + Subs.getString(0), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                        } catch (IOException e) {
                            Eventlog.Logerror(0, TAG, "add subs", e.getMessage());
                        } catch (JSONException e) {
                            Eventlog.Logerror(0, TAG, "add subs", e.getMessage());
                        }
                        // Track info and selectTrack are used only on API 19 and later; every
                        // track reported as timed text is passed to selectTrack.
                        if (Build.VERSION.SDK_INT >= 19) {
                            MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
                            for (int i = 0; i < trackInfo.length; i++) {
                                Eventlog.Logerror(4, TAG, "format:" + trackInfo[i].getFormat() + " lng:" + trackInfo[i].getLanguage() + " tracktype:" + trackInfo[i].getTrackType());
                                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                    Eventlog.Logerror(4, TAG, "SELECTED: " + "format:" + trackInfo[i].getFormat() + " lng:" + trackInfo[i].getLanguage() + " tracktype:" + trackInfo[i].getTrackType());
                                    mp.selectTrack(i);
                                }
                            }
                        }
                    }
                    // From here on, errors go to onError instead of onPrepError.
                    PREPCOMPLETE = true;

                    // AudioVolume is divided by 100 to get MediaPlayer's gain for both channels,
                    // e.g. 80 gives 0.8f left and right.
                    mp.setVolume((float) AudioVolume / (float) 100.0, (float) AudioVolume / (float) 100.0);
                    // Restarts playback after a seek started through seek(); seeks from the player
                    // controls do not set ONSEEK, so this listener does not start playback for
                    // them.
                    mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mediaPlayer) {
                            Eventlog.Logerror(4, TAG, "NFC seekComplete mediaPlayer.getCurrentPosition()"+mediaPlayer.getCurrentPosition()+" timestamp:"+SystemClock.elapsedRealtime());
                            if (ONSEEK)
                            {
                                mediaPlayer.start();
                                ONSEEK=false;
                            }
                        }
                    });

                    // The resume time is applied only when it is positive and below the duration
                    // the prepared player reports.
                    if (getResumetime() > 0 && getResumetime() < mp.getDuration())
                        video.seekTo(getResumetime());

                    if (screeneventlistener != null)
                        screeneventlistener.onPrepared();
                    // With useonevideoplayer, loading is started from start() and that method does
                    // not start the video itself, so playback begins here once the listener has
                    // been told.
                    if (useonevideoplayer) video.start();
                }
            });

            // The video fills the content area: match-parent size plus alignment to all four
            // parent edges.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            content.addView(video, params);

            //subs

            if (SubsEnabled) {
                // The subtitle view is added only when subtitles exist: white 45-unit text with a
                // black shadow and 100 pixels of left padding, stretched across the bottom edge of
                // the video.
                Eventlog.Logerror(3, TAG, "Subs enabled", "itemid:" + item.ItemID);
                txtSubtitle.setTextColor(Color.WHITE);
                txtSubtitle.setTextSize(45);
                txtSubtitle.setPadding(100, 0, 0, 0);
                txtSubtitle.setShadowLayer(15, 5, 5, Color.BLACK);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params1.addRule(RelativeLayout.ALIGN_BOTTOM, VIDEOID);
                content.addView(txtSubtitle, params1);
            }
            // The itempositionReceiver field initializer has already run before this constructor
            // body, so the receiver is non-null here; it is registered for video items only, which
            // is why Close() checks AudioTrackOnly before unregistering it.
            IntentFilter itemposfilter = new IntentFilter("GETITEMPOSITION");
            registerAppReceiver(itempositionReceiver, itemposfilter);
        } else {
            // Audio-only items play the first AudioTracks entry from picture_path; a malformed
            // array is only printed, leaving mediapath null, so new File in prepare() throws and
            // the failure is reported as onPrepError.
            try {
                audio = new MediaPlayer();
                mediapath = picture_path + "/" + item.AudioTracks.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Unlike the video path, completion here releases the MediaPlayer and sends no
            // controls hide broadcast.
            audio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!COMPLETE) {
                        COMPLETE = true;
                        audio.stop();
                        if (screeneventlistener != null) screeneventlistener.onComplete();
                        try {
                            if (itempositionReceiver != null)
                                mycontext.unregisterReceiver(itempositionReceiver);

                        } catch (Exception e) {
                            Eventlog.Logerror(0, TAG, "audio", e.getMessage());
                        }
                        if (audio != null) audio.release();
                        audio = null;
                    }
                }
            });
            // Same reporting split as the video error listener, without the controls hide
            // broadcast.
            audio.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                    if (mp != null) {
                        Eventlog.Logerror(null, TAG, "mp.reset");
                        mp.reset();
                    } else Eventlog.Logerror(null, TAG, "mp==null");
                    if (screeneventlistener != null)
                        if (PREPCOMPLETE) {
                            screeneventlistener.onError();
                        } else {
                            screeneventlistener.onPrepError();
                        }
                    Eventlog.Logerror(null, TAG, "return true onError scene 0");

                    return true;
                }
            });
            // The resume time for audio is not applied here; prepare() seeks right after its
            // synchronous prepare call.
            audio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Eventlog.Logerror(null, TAG, "video audiotrack Prepared()");
                    PREPCOMPLETE = true;

                    mp.setVolume((float) AudioVolume / (float) 100.0, (float) AudioVolume / (float) 100.0);
                    mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mediaPlayer) {
                            Eventlog.Logerror(4, TAG, "NFC seekComplete mediaPlayer.getCurrentPosition()"+mediaPlayer.getCurrentPosition()+" timestamp:"+SystemClock.elapsedRealtime());
                            if (ONSEEK)
                            {
                                mediaPlayer.start();
                                ONSEEK=false;
                            }
                        }
                    });
                    if (screeneventlistener != null)
                        screeneventlistener.onPrepared();

                }
            });
        }
    }

    /**
     * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so it gets
     * broadcasts only from within this app; earlier versions lack that flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            mycontext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mycontext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Failures, such as unregistering a receiver that was never registered, are logged instead of
     * thrown, so callers can use this without checking first.
     */
    private void unregisterAppReceiver(BroadcastReceiver receiver) {
        try {
            mycontext.unregisterReceiver(receiver);
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "unregisterReceiver", e.getMessage());
        }
    }

    /**
     * ONSEEK is raised before the seek so that the seek-complete listener starts playback once the
     * new position is reached.
     */
    public void seek (int pos)
    {
        Eventlog.Logerror(4, TAG, "NFC video.seekTo:"+pos+" timestamp:"+SystemClock.elapsedRealtime());
        ONSEEK=true;
        if (!item.AudioTrackOnly) video.seekTo(pos);
        else audio.seekTo(pos);
    }

    /**
     * Loads the media only if the local file is complete; otherwise it marks the item incomplete,
     * requests a new download and reports an error. In both cases, when player controls are
     * enabled, it also builds the progress thread and the slot-filtered control receiver.
     */
    private void prepare() {
        try {
            File mediafile = new File(mediapath);
            // The file counts as usable only if it exists and its length equals a non-zero
            // item.Filesize; e.g. Filesize 1000 with a 900-byte file, or Filesize 0, goes to the
            // download branch.
            if (mediafile.exists() && mediafile.length() > 0 && mediafile.length() == item.Filesize && item.Filesize!=0) {
                if (!item.AudioTrackOnly) {
                    Eventlog.Logerror(4, TAG, "prepare VIDEO path:" + mediapath);
                    Eventlog.Logerror(5, TAG, "prepare VIDEO path:" + mediapath, "itemid:" + item.ItemID);
                    // setVideoPath returns before preparation ends; onPrepared in the constructor
                    // finishes the setup.
                    this.video.setVideoPath(mediapath);
                    // The resume time is applied in onPrepared, once the duration is known.
                } else {
                    Eventlog.Logerror(4, TAG, "prepare AUDIO path:" + mediapath);
                    Eventlog.Logerror(5, TAG, "prepare AUDIO path:" + mediapath, "itemid:" + item.ItemID);
                    this.audio.setDataSource(mediapath);
                    // Audio is prepared synchronously, so the resume seek can follow at once;
                    // unlike video, the resume time is not checked against the duration.
                    this.audio.prepare();
                    if (getResumetime() > 0) this.audio.seekTo(getResumetime());
                }
            } else {
                Eventlog.Logerror(0, TAG, "Prepare no file exists:" + mediapath, "");
                AppState appstate = (AppState) mycontext.getApplicationContext();

                // mark the file incomplete and start a new download
                ItemDbAdapter read = new ItemDbAdapter(appstate.getApplicationContext());
                read.open();
                // Clears the completion record for this item in the database so the item counts as
                // not downloaded.
                read.updateFilecomplete(item.ItemID, 0, 0);
                read.close();

                // startdownload
                SharedPreferences options = mycontext.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
                // hostdownload defaults to an empty string, in which case the download URL is just
                // "/" followed by the file name.
                String hostdownload = options.getString("hostdownload", "");

                // DownloadService is asked to fetch item.Filename from hostdownload with file
                // version 0.
                final Intent intent = new Intent(mycontext, DownloadService.class);
                intent.putExtra("itemid", item.ItemID);
                intent.putExtra("fileversion", 0);
                intent.putExtra("filename", item.Filename);
                intent.putExtra("downloadurl", hostdownload + "/" + item.Filename);
                mycontext.startService(intent);

                // A missing or incomplete file is reported as a playback error, not as a prepare
                // error.
                if (screeneventlistener != null) screeneventlistener.onError();
            }

            // This block runs after either branch above, including when the file was missing.
            if (item.Playercontrols) {
                // Controls for this slot are told to get ready before any progress is sent.
                Intent prepare = new Intent("PLAYERCONTROLS_PREPARE");
                prepare.putExtra("slot", getSlot());
                mycontext.sendBroadcast(prepare);

                // reports playback progress to the player controls
                progressthread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // About every 25 ms, until CLOSING is set, sends the position and duration
                        // in ms of whichever player exists, tagged with this slot; an interrupt
                        // caught during the sleep clears the interrupt flag and the loop goes on.
                        while (!Thread.interrupted() && !CLOSING) {
                            try {
                                if (!item.AudioTrackOnly) {
                                    if (video!=null) {
                                        Intent intent2 = new Intent("PLAYERCONTROLS_PROGRESS");
                                        intent2.putExtra("progress", video.getCurrentPosition());
                                        intent2.putExtra("duration", video.getDuration());
                                        intent2.putExtra("slot", getSlot());
                                        mycontext.sendBroadcast(intent2);
                                    }
                                } else {
                                    if (audio!=null) {
                                        Intent intent2 = new Intent("PLAYERCONTROLS_PROGRESS");
                                        intent2.putExtra("progress", audio.getCurrentPosition());
                                        intent2.putExtra("duration", audio.getDuration());
                                        intent2.putExtra("slot", getSlot());
                                        mycontext.sendBroadcast(intent2);
                                    }
                                }
                            } catch (Exception e) {
                                // A failed tick, such as a player in the wrong state, is logged
                                // and the loop keeps running.
                                Eventlog.Logerror(0, TAG, "progressthread", e.getMessage());
                            }
                            try {
                                Thread.sleep(25);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                }, "WS-ADR");
                // A receiver from an earlier prepare() call is unregistered first so repeated
                // calls do not leave two receivers handling the same commands.
                if (remotecontrolReceiver != null) unregisterAppReceiver(remotecontrolReceiver);
                remotecontrolReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Commands carry a slot, and a missing slot reads as -99; commands for
                        // another slot are ignored, and none are handled until start() has
                        // launched the progress thread.
                        if (intent.getIntExtra("slot", -99) == getSlot()) {
                            if (progressthread.isAlive()) {
                                String action = intent.getAction();
                                switch (action) {
                                    // A tap toggles the controls, sending SHOW or HIDE for this
                                    // slot.
                                    case "PLAYERCONTROLS_TAP":
                                        if (item.Playercontrols) {
                                            playercontrolsvisile = !playercontrolsvisile;
                                            if (playercontrolsvisile) {
                                                Intent intent1 = new Intent("PLAYERCONTROLS_SHOW");
                                                intent1.putExtra("slot", getSlot());
                                                mycontext.sendBroadcast(intent1);
                                            } else {
                                                Intent intent1 = new Intent("PLAYERCONTROLS_HIDE");
                                                intent1.putExtra("slot", getSlot());
                                                mycontext.sendBroadcast(intent1);
                                            }
                                        }
                                        break;
                                    // Seeks to the given position in ms, 0 if absent, without
                                    // setting ONSEEK, so the seek-complete listener does not start
                                    // playback afterwards.
                                    case "PLAYERCONTROLS_SEEK":
                                        final int seek = intent.getIntExtra("seek", 0);
                                        try {
                                            if (!item.AudioTrackOnly) {
                                                video.seekTo(seek);
                                            } else {
                                                audio.seekTo(seek);
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "player.seekTo: " + e.getMessage());
                                        }
                                        break;
                                    // Play and pause act on whichever player exists and do nothing
                                    // once completion has cleared it.
                                    case "PLAYERCONTROLS_PLAY":
                                        if (!item.AudioTrackOnly) {
                                            if (video != null) video.start();
                                        } else {
                                            if (audio != null) audio.start();
                                        }
                                        break;
                                    case "PLAYERCONTROLS_PAUSE":
                                        if (!item.AudioTrackOnly) {
                                            if (video != null) video.pause();
                                        } else {
                                            if (audio != null) audio.pause();
                                        }
                                        break;
                                }
                            }
                        }
                    }
                };

                // Only seek, pause, play and tap commands are received here; show, hide, prepare
                // and progress are sent by this class, not received.
                IntentFilter intfilter = new IntentFilter("PLAYERCONTROLS_SEEK");
                intfilter.addAction("PLAYERCONTROLS_PAUSE");
                intfilter.addAction("PLAYERCONTROLS_PLAY");
                intfilter.addAction("PLAYERCONTROLS_TAP");
                registerAppReceiver(remotecontrolReceiver, intfilter);

            }

        } catch (SecurityException e) {
            // Security failures are only logged; other exceptions, including an IOException from
            // setDataSource or prepare, are reported as onPrepError.
            Eventlog.Logerror(1, TAG, "setVideoPath", "", e,item.ItemID,item.ItemchildID);
        } catch (Exception e) {
            Eventlog.Logerror(null, TAG, "Prepare " + mediapath + " Exception " + e.getMessage());
            if (screeneventlistener != null) screeneventlistener.onPrepError();
        }
    }

    @Override
    public void Prepare() {
        // Without useonevideoplayer the media is loaded here, ahead of start(); otherwise loading
        // waits until start().
        if (!useonevideoplayer) {
            super.Prepare();
            Eventlog.Logerror(null, TAG, "perpare path:" + item.Path + " item.AudioTrackOnly:" + item.AudioTrackOnly);
            Eventlog.Logerror(4, TAG, "perpare path:" + item.Path + " item.AudioTrackOnly:" + item.AudioTrackOnly);
            prepare();
        }
    }

    @Override
    public void start() {
        // In useonevideoplayer mode, loading happens here and onPrepared starts the video, so the
        // direct start below is skipped; otherwise playback starts now unless a seek is pending,
        // in which case the seek-complete listener starts it.
        if (useonevideoplayer) {
            super.Prepare();
            Eventlog.Logerror(null, TAG, "perpare path:" + item.Path + " item.AudioTrackOnly:" + item.AudioTrackOnly);
            Eventlog.Logerror(4, TAG, "perpare path:" + item.Path + " item.AudioTrackOnly:" + item.AudioTrackOnly);
            prepare();
        }
        super.start();
        if (!useonevideoplayer) {
            if (!ONSEEK)
            try {
                // The position is read only for this log line; a null or unprepared player throws
                // here, and the catch reports it as onError.
                Eventlog.Logerror(4, TAG, "NFC video.start() getPos:"+(!item.AudioTrackOnly ? video.getCurrentPosition() : audio.getCurrentPosition())+" timestamp:"+SystemClock.elapsedRealtime());
                if (!item.AudioTrackOnly) {
                    video.start();
                } else {
                    audio.start();
                }
            } catch (Exception e) {
                Eventlog.Logerror(null, TAG, "start " + item.Path + " Exception " + e.getMessage());
                if (screeneventlistener != null) screeneventlistener.onError();
            }
        }
        // The progress thread from prepare() is started only here, after playback, and exists only
        // if prepare() ran with player controls on.
        if (item.Playercontrols) {
            if (progressthread != null) progressthread.start();
        }
    }

    @Override
    public void pause() {
        // Pauses whichever player the item uses.
        if (video != null) video.pause();
        // The audio player is paused only while it is playing; the video view is paused whenever
        // it still exists.
        if (audio != null && audio.isPlaying()) audio.pause();
    }

    /**
     * Restarts only the audio player, and not once stop() has set CLOSING; this method does not
     * resume video items.
     */
    public void resume() {
        if (audio != null && !CLOSING) audio.start();
    }

    @Override
    public void stop() {
        // CLOSING is set first so the progress thread stops broadcasting; a failed player stop is
        // logged and does not keep super.stop() from running.
        CLOSING=true;
        if (video != null) {
            try {
                video.stopPlayback();
            } catch (Exception e) {
                Eventlog.Logerror(0, TAG, "stop()", e.getMessage(),e,item.ItemID,item.ItemchildID);
            }
        }
        if (audio != null) {
            try {
                audio.stop();
            } catch (Exception e) {
                Eventlog.Logerror(0, TAG, "stop()", e.getMessage(),e,item.ItemID,item.ItemchildID);
            }
        }
        super.stop();
    }

    @Override
    public void Close() {
        // Tears down in this order: base close, stop(), the receivers this object registered, then
        // the audio player is released; the video view is not released here.
        super.Close();
        stop();
        // The GETITEMPOSITION receiver is registered for video items only, and after video
        // completion the field is null, so this step is skipped.
        if (!item.AudioTrackOnly && itempositionReceiver != null) unregisterAppReceiver(itempositionReceiver);
        if (remotecontrolReceiver != null) unregisterAppReceiver(remotecontrolReceiver);
        if (audio != null) {
            audio.release();
            audio = null;
        }
    }

    /**
     * Answers GETITEMPOSITION with an ITEMPOSITION broadcast carrying ItemID, the video position
     * in ms and an elapsedRealtime timestamp taken right after, but only while the video is
     * playing; otherwise it just logs.
     */
    private BroadcastReceiver itempositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Eventlog.Logerror(4, TAG, "itempositionReceiver receive");
            if (video.isPlaying()) {
                Intent itemposition = new Intent("ITEMPOSITION");
                itemposition.putExtra("ItemID", item.ItemID);
                int pos = video.getCurrentPosition();
                long timestamp = SystemClock.elapsedRealtime();
                itemposition.putExtra("Position", pos);
                itemposition.putExtra("Timestamp", timestamp);
                Eventlog.Logerror(4, TAG, "itempositionReceiver send broadcast itemid:" + item.ItemID + " pos:" + pos);
                mycontext.sendBroadcast(itemposition);
            } else {
                Eventlog.Logerror(4, TAG, "itempositionReceiver receive video aint playing" );
            }
        }
    };
}
