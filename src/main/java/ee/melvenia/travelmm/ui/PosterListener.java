/*
 * Translates the screen events of one poster item into calls on its Player_frame. A playback error
 * is logged and, on the UI thread, the poster's view is removed before the frame either shows the
 * next scene or gets IMMEDIATE set. onStop makes the same choice but keeps the view and logs
 * nothing. Preparation errors call the player's Next, and prepared and complete events go to
 * CheckImmediateShowAfterPrepare and to showScene with the POSTER type.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

class PosterListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long posterScreenId;

    PosterListener(Player_frame playerFrame, Playeritem nextItem, long posterScreenId) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.posterScreenId = posterScreenId;
    }

    /**
     * Needs mycontext to be an Activity; the lambda moves the view removal onto the UI thread.
     */
    @Override
    public void onError() {
        ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
            Eventlog.Logerror(null, "Player_frame", "poster onerror");
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
            playerFrame.RemoveShowView(posterScreenId);
            if (playerFrame.playerscreens.getPrepscreen() != null) {
                playerFrame.showScene(false, Itemtype.POSTER);
            } else {
                playerFrame.IMMEDIATE = true;
            }
        });
    }

    @Override
    public void onPrepError() {
        Eventlog.Logerror(null, "Player_frame", "poster onerror");
        Eventlog.Logerror("Player_frame", Event.ITEMLOADINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
        if (playerFrame.player != null) {
            playerFrame.player.Next();
        }
    }

    @Override
    public void onStop() {
        // Unlike onError, this runs on the caller's thread and does not call RemoveShowView.
        if (playerFrame.playerscreens.getPrepscreen() != null) {
            playerFrame.showScene(false, Itemtype.POSTER);
        } else {
            playerFrame.IMMEDIATE = true;
        }
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", "poster prepared");
        playerFrame.CheckImmediateShowAfterPrepare();
    }

    @Override
    public void onComplete() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " poster on complete item:" + nextItem.ItemID);
        playerFrame.showScene(false, Itemtype.POSTER);
    }

    @Override
    public void onLoop() {
    }

    @Override
    public void onClosed() {
    }
}
