/*
 * Passes the screen events of one slideshow item to its Player_frame. Both error paths record an
 * ITEMPLAYINGERROR event labelled "preparing". A playback error then removes the slideshow's view
 * on the UI thread and shows the next scene or sets IMMEDIATE, and a preparation error calls the
 * player's Next. Prepared and complete events are each logged twice, with null and with 4 as the
 * first argument, before going to CheckImmediateShowAfterPrepare or to showScene with the
 * SLIDESHOW type.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

class SlideshowListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long slideshowScreenId;

    SlideshowListener(Player_frame playerFrame, Playeritem nextItem, long slideshowScreenId) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.slideshowScreenId = slideshowScreenId;
    }

    /**
     * The cast requires mycontext to be an Activity; the lambda puts the view removal on the UI
     * thread.
     */
    @Override
    public void onError() {
        ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
            Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " slideshow on error item:" + nextItem.ItemID);
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
            playerFrame.RemoveShowView(slideshowScreenId);
            // showScene runs only when getPrepscreen returns a screen; otherwise only IMMEDIATE is
            // set.
            if (playerFrame.playerscreens.getPrepscreen() != null) {
                playerFrame.showScene(false, Itemtype.SLIDESHOW);
            } else {
                playerFrame.IMMEDIATE = true;
            }
        });
    }

    @Override
    public void onPrepError() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " slideshow on error item:" + nextItem.ItemID);
        Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
        // Runs on the caller's thread and advances only when the frame has a player.
        if (playerFrame.player != null) {
            playerFrame.player.Next();
        }
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " slideshow  prepared item:" + nextItem.ItemID + " splash:true");
        Eventlog.Logerror(4, "Player_frame", playerFrame.myslot + " slideshow  prepared item:" + nextItem.ItemID + " splash:true");
        playerFrame.CheckImmediateShowAfterPrepare();
    }

    @Override
    public void onComplete() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " slideshow complete item:" + nextItem.ItemID);
        Eventlog.Logerror(4, "Player_frame", playerFrame.myslot + " slideshow complete item:" + nextItem.ItemID);
        playerFrame.showScene(false, Itemtype.SLIDESHOW);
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
