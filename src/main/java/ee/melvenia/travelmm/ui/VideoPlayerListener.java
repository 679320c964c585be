/*
 * Handles the screen events of one Player_videoplayer item for its Player_frame. A playback error
 * increments Errorcount and, on the UI thread, removes the view before showing the next scene or
 * setting IMMEDIATE. A preparation error increments PrepErrorcount and asks for the next item two
 * seconds later, and a good preparation resets that count. Completion and looping turn looping on
 * only for a single valid item with Wallenabled false, and looping also renews the frame's timing
 * for the current item.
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

class VideoPlayerListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long videoScreenId;
    final Player_videoplayer video;

    VideoPlayerListener(Player_frame playerFrame, Playeritem nextItem, long videoScreenId, Player_videoplayer video) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.videoScreenId = videoScreenId;
        this.video = video;
    }

    @Override
    public void onError() {
        ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
            // Already on the UI thread here, so the nested runOnUiThread below runs its body at
            // once instead of queuing it.
            nextItem.Errorcount++;
            Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " video on error item:" + nextItem.ItemID);
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "playing error", nextItem.ItemID, nextItem.ItemchildID);
            ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
                playerFrame.RemoveShowView(videoScreenId);
                if (playerFrame.playerscreens.getPrepscreen() != null) {
                    playerFrame.showScene(false, Itemtype.PLAYERVIDEO);
                } else {
                    playerFrame.IMMEDIATE = true;
                }
            });
        });
    }

    @Override
    public void onPrepError() {
        nextItem.PrepErrorcount++;
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " video on error item:" + nextItem.ItemID);
        Eventlog.Logerror("Player_frame", Event.ITEMLOADINGERROR, "preparing error", nextItem.ItemID, nextItem.ItemchildID);
        // The Handler uses the main looper, so the delayed Next runs on the UI thread whatever
        // thread reported the failure; no audio slot fade is cancelled here.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (playerFrame.player != null) {
                playerFrame.player.Next();
            }
        }, 2000L);
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " video prepared item:" + nextItem.ItemID);
        playerFrame.CheckImmediateShowAfterPrepare();
        nextItem.PrepErrorcount = 0;
    }

    @Override
    public void onComplete() {
        // Example: one valid item with Wallenabled false gives setLoop(true); two items, or
        // Wallenabled true, gives setLoop(false). showScene follows in both cases.
        if (playerFrame.player.Itemsvalidcount() == 1 && !playerFrame.player.Wallenabled) {
            Eventlog.Logerror(4, "Player_frame", "video onComplete setLoop(true)");
            video.setLoop(true);
        } else {
            Eventlog.Logerror(4, "Player_frame", "video onComplete setLoop(false)");
            video.setLoop(false);
        }
        playerFrame.showScene(false, Itemtype.PLAYERVIDEO);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onLoop() {
        Eventlog.Logerror(4, "Player_frame", "video onComplete");
        // Here showScene is called only in the non-looping branch, so a lone looping video leaves
        // the frame's scene unchanged.
        if (playerFrame.player.Itemsvalidcount() == 1 && !playerFrame.player.Wallenabled) {
            Eventlog.Logerror(4, "Player_frame", "video onComplete setLoop(true)");
            video.setLoop(true);
        } else {
            Eventlog.Logerror(4, "Player_frame", "video onComplete setLoop(false)");
            video.setLoop(false);
            playerFrame.showScene(false, Itemtype.PLAYERVIDEO);
        }

        try {
            // Example: a Lenght of 12 sets the end time 12000 ms past elapsedRealtime and the
            // duration to 12; a Lenght of 0 falls back to 10000 ms and 10. Exceptions are logged,
            // not thrown.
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
