/*
 * Routes the screen events of one table item to its Player_frame. A playback error is logged and,
 * on the UI thread, removes the table's view and then either shows the next scene or sets
 * IMMEDIATE. A preparation error calls the player's Next, and prepared and complete events are
 * handed to CheckImmediateShowAfterPrepare and to showScene with the TABLE type.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

class TableListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long tableScreenId;

    TableListener(Player_frame playerFrame, Playeritem nextItem, long tableScreenId) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.tableScreenId = tableScreenId;
    }

    /**
     * mycontext must be an Activity for the cast; the lambda makes the view removal happen on the
     * UI thread.
     */
    @Override
    public void onError() {
        ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
            Eventlog.Logerror(null, "Player_frame", "table onerror");
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "playing", nextItem.ItemID, nextItem.ItemchildID);
            playerFrame.RemoveShowView(tableScreenId);
            // Without a screen from getPrepscreen, nothing is shown here and only IMMEDIATE
            // changes.
            if (playerFrame.playerscreens.getPrepscreen() != null) {
                playerFrame.showScene(false, Itemtype.TABLE);
            } else {
                playerFrame.IMMEDIATE = true;
            }
        });
    }

    @Override
    public void onPrepError() {
        Eventlog.Logerror(null, "Player_frame", "table onerror");
        Eventlog.Logerror("Player_frame", Event.ITEMLOADINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
        // Runs on the caller's thread; the advance is skipped when there is no player.
        if (playerFrame.player != null) {
            playerFrame.player.Next();
        }
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", "table prepared");
        playerFrame.CheckImmediateShowAfterPrepare();
    }

    @Override
    public void onComplete() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " table on complete item:" + nextItem.ItemID);
        playerFrame.showScene(false, Itemtype.TABLE);
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onLoop() {
    }
}
