/*
 * Carries the screen events of one video stream item to its Player_frame under the
 * PLAYERVIDEOSTREAM type. On a playback error the view is removed before the event is logged, all
 * on the UI thread, and then the next scene is shown or IMMEDIATE is set. A preparation error is
 * logged and calls the player's Next, and prepared and complete events go to the frame.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

class VideoStreamListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long videoStreamScreenId;

    VideoStreamListener(Player_frame playerFrame, Playeritem nextItem, long videoStreamScreenId) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.videoStreamScreenId = videoStreamScreenId;
    }

    /**
     * Needs mycontext to be an Activity; otherwise the cast throws before any cleanup runs.
     */
    @Override
    public void onError() {
        ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
            playerFrame.RemoveShowView(videoStreamScreenId);
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "playing", nextItem.ItemID, nextItem.ItemchildID);
            // showScene needs a screen from getPrepscreen; with none, only IMMEDIATE is changed.
            if (playerFrame.playerscreens.getPrepscreen() != null) {
                playerFrame.showScene(false, Itemtype.PLAYERVIDEOSTREAM);
            } else {
                playerFrame.IMMEDIATE = true;
            }
        });
    }

    @Override
    public void onPrepError() {
        Eventlog.Logerror("Player_frame", Event.ITEMLOADINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
        // Runs on the caller's thread; with no player there is no advance.
        if (playerFrame.player != null) {
            playerFrame.player.Next();
        }
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " videostream prepared item:" + nextItem.ItemID);
        playerFrame.CheckImmediateShowAfterPrepare();
    }

    @Override
    public void onComplete() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " videostream on complete item:" + nextItem.ItemID);
        playerFrame.showScene(false, Itemtype.PLAYERVIDEOSTREAM);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onLoop() {
    }

    @Override
    public void onClosed() {
    }
}
