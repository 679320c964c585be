/*
 * Handles the screen events of one video item for its Player_frame. A playback error bumps the
 * item's Errorcount and removes the view through VideoRemoveRunnable. A preparation error bumps
 * PrepErrorcount, cancels the audio slot fade and advances the player after two seconds.
 * Completion and looping choose the loop mode from the player's valid item count, and looping also
 * renews the frame's timing for the current item.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

class VideoListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long videoScreenId;
    final Player_screen video;

    VideoListener(Player_frame playerFrame, Playeritem nextItem, long videoScreenId, Player_screen video) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.videoScreenId = videoScreenId;
        this.video = video;
    }

    @Override
    public void onError() {
        ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
            // This already runs on the UI thread, so the nested runOnUiThread below executes
            // VideoRemoveRunnable at once rather than queuing it.
            nextItem.Errorcount++;
            Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " video on error item:" + nextItem.ItemID);
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "playing error", nextItem.ItemID, nextItem.ItemchildID);
            ((Activity) playerFrame.mycontext).runOnUiThread(new VideoRemoveRunnable(this, videoScreenId));
        });
    }

    @Override
    public void onPrepError() {
        nextItem.PrepErrorcount++;
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " video on error item:" + nextItem.ItemID);
        Eventlog.Logerror("Player_frame", Event.ITEMLOADINGERROR, "preparing error", nextItem.ItemID, nextItem.ItemchildID);
        // The next item is requested 2000 ms later on the main looper, while the fade callback is
        // removed right away.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (playerFrame.player != null) {
                playerFrame.player.Next();
            }
        }, 2000L);
        playerFrame.audioslotfadehandler.removeCallbacks(playerFrame.audioslotfade);
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " video prepared item:" + nextItem.ItemID);
        playerFrame.CheckImmediateShowAfterPrepare();
        // Reset after a good preparation, so PrepErrorcount counts only consecutive failures.
        nextItem.PrepErrorcount = 0;
    }

    @Override
    public void onComplete() {
        // With onevideoplayer set, the finished screen is closed and taken out of slotframe before
        // the next scene is shown.
        if (playerFrame.ap.onevideoplayer) {
            video.Close();
            playerFrame.slotframe.removeView(video.screen);
        }
        if (video instanceof Player_videoplayer) {
            // Loop stays on only when the player has exactly one valid item; both branches then
            // call showScene.
            if (playerFrame.player.Itemsvalidcount() != 1) {
                Eventlog.Logerror(4, "Player_frame", "video onComplete setLoop(false)");
                ((Player_videoplayer) video).setLoop(false);
            } else {
                Eventlog.Logerror(4, "Player_frame", "video onComplete setLoop(true)");
                ((Player_videoplayer) video).setLoop(true);
            }
            playerFrame.showScene(false, Itemtype.PLAYERVIDEO);
        } else {
            playerFrame.showScene(false, Itemtype.PLAYERVIDEO);
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onLoop() {
        if (video instanceof Player_videoplayer) {
            Eventlog.Logerror(4, "Player_frame", "video onComplete");
            // Unlike onComplete, showScene is called here only when the count differs from 1, so
            // with a single valid item the frame is not switched.
            if (playerFrame.player.Itemsvalidcount() != 1) {
                Eventlog.Logerror(4, "Player_frame", "video onComplete setLoop(false)");
                ((Player_videoplayer) video).setLoop(false);
                playerFrame.showScene(false, Itemtype.PLAYERVIDEO);
            } else {
                Eventlog.Logerror(4, "Player_frame", "video onComplete setLoop(true)");
                ((Player_videoplayer) video).setLoop(true);
            }
        }

        try {
            // Example: a Lenght of 30 gives an end time 30000 ms after now and a duration of 30; a
            // Lenght of 0 or less falls back to 10000 ms and 10.
            playerFrame.currentitemendtime = SystemClock.elapsedRealtime() + ((video.item.Lenght > 0) ? 1000 * video.item.Lenght : 10000);
            playerFrame.currentitemduration = video.item.Lenght > 0 ? video.item.Lenght : 10;
        } catch (Exception ev) {
            Eventlog.Logerror(0, "Player_frame", "currentitemendtime calc", ev.getMessage());
        }
    }

    @Override
    public void onClosed() {
    }
}
