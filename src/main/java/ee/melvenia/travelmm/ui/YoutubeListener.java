/*
 * Sends the screen events of one YouTube item to its Player_frame. A playback error is logged and,
 * on the UI thread, the item's view is dropped and the frame either shows the next scene or gets
 * IMMEDIATE set. A preparation error calls the player's Next, and prepared and complete events go
 * to CheckImmediateShowAfterPrepare and to showScene with the YOUTUBE type.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

class YoutubeListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long youtubeScreenId;

    YoutubeListener(Player_frame playerFrame, Playeritem nextItem, long youtubeScreenId) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.youtubeScreenId = youtubeScreenId;
    }

    /**
     * onError assumes mycontext is an Activity and defers the cleanup to the UI thread.
     */
    @Override
    public void onError() {
        ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
            Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " youtube on error item:" + nextItem.ItemID);
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "playing", nextItem.ItemID, nextItem.ItemchildID);
            playerFrame.RemoveShowView(youtubeScreenId);
            // showScene runs only when getPrepscreen yields a screen; with null, just IMMEDIATE is
            // set.
            if (playerFrame.playerscreens.getPrepscreen() != null) {
                playerFrame.showScene(false, Itemtype.YOUTUBE);
            } else {
                playerFrame.IMMEDIATE = true;
            }
        });
    }

    @Override
    public void onPrepError() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " youtube on error item:" + nextItem.ItemID);
        Eventlog.Logerror("Player_frame", Event.ITEMLOADINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
        // Runs on the caller's thread and skips the advance when there is no player.
        if (playerFrame.player != null) {
            playerFrame.player.Next();
        }
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " youtube prepared item:" + nextItem.ItemID);
        playerFrame.CheckImmediateShowAfterPrepare();
    }

    @Override
    public void onComplete() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " youtube on complete item:" + nextItem.ItemID);
        playerFrame.showScene(false, Itemtype.YOUTUBE);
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
