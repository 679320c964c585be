/*
 * Hands the screen events of one RSS feed item to its Player_frame, using RSSFEED as the item type
 * for showScene. A playback error is logged and, on the UI thread, removes the feed's view and
 * then either shows the next scene or only sets IMMEDIATE. A preparation error calls the player's
 * Next, and prepared and complete events are passed on to the frame.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

class RssListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long rssScreenId;

    RssListener(Player_frame playerFrame, Playeritem nextItem, long rssScreenId) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.rssScreenId = rssScreenId;
    }

    @Override
    public void onError() {
        ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
            Eventlog.Logerror(null, "Player_frame", "rss onerror");
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "playing", nextItem.ItemID, nextItem.ItemchildID);
            playerFrame.RemoveShowView(rssScreenId);
            // showScene is called only when getPrepscreen returns a screen; with null, IMMEDIATE
            // is set instead.
            if (playerFrame.playerscreens.getPrepscreen() != null) {
                playerFrame.showScene(false, Itemtype.RSSFEED);
            } else {
                playerFrame.IMMEDIATE = true;
            }
        });
    }

    @Override
    public void onPrepError() {
        Eventlog.Logerror(null, "Player_frame", "rss onerror");
        Eventlog.Logerror("Player_frame", Event.ITEMLOADINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
        // Runs on the reporting thread; with no player the failure is just logged.
        if (playerFrame.player != null) {
            playerFrame.player.Next();
        }
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", "rss prepared");
        playerFrame.CheckImmediateShowAfterPrepare();
    }

    @Override
    public void onComplete() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " rss on complete item:" + nextItem.ItemID);
        playerFrame.showScene(false, Itemtype.RSSFEED);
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
