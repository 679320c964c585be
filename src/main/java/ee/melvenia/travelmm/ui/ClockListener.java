/*
 * Forwards the screen events of one clock item to its Player_frame. Both error paths use only the
 * event-form Logerror call, labelled "preparing", with no free-text line. A playback error then
 * drops the clock's view on the UI thread and shows the next scene or sets IMMEDIATE, while a
 * preparation error calls the player's Next. Prepared and complete events go to
 * CheckImmediateShowAfterPrepare and to showScene with the CLOCK type.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

class ClockListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long clockScreenId;

    ClockListener(Player_frame playerFrame, Playeritem nextItem, long clockScreenId) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.clockScreenId = clockScreenId;
    }

    @Override
    public void onError() {
        ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
            playerFrame.RemoveShowView(clockScreenId);
            // showScene runs only when playerscreens holds a prepared screen; otherwise just
            // IMMEDIATE is set.
            if (playerFrame.playerscreens.getPrepscreen() != null) {
                playerFrame.showScene(false, Itemtype.CLOCK);
            } else {
                playerFrame.IMMEDIATE = true;
            }
        });
    }

    @Override
    public void onPrepError() {
        Eventlog.Logerror("Player_frame", Event.ITEMLOADINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
        // Without a player the failure is logged and nothing advances.
        if (playerFrame.player != null) {
            playerFrame.player.Next();
        }
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " clock prepared item:" + nextItem.ItemID);
        playerFrame.CheckImmediateShowAfterPrepare();
    }

    @Override
    public void onComplete() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " clock on complete item:" + nextItem.ItemID);
        playerFrame.showScene(false, Itemtype.CLOCK);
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
