/*
 * Relays the screen events of one web view item to its Player_frame. A playback error is logged
 * and handled on the UI thread by removing the view and then either showing the next scene or only
 * setting IMMEDIATE. A preparation error calls the player's Next, and prepared and complete events
 * reach CheckImmediateShowAfterPrepare and showScene with the WEBVIEW type.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

class WebListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long webScreenId;

    WebListener(Player_frame playerFrame, Playeritem nextItem, long webScreenId) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.webScreenId = webScreenId;
    }

    @Override
    public void onError() {
        // The cast fails with a ClassCastException unless mycontext is an Activity.
        Activity act = (Activity) playerFrame.mycontext;
        act.runOnUiThread(() -> {
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "playing", nextItem.ItemID, nextItem.ItemchildID);
            playerFrame.RemoveShowView(webScreenId);
            // showScene is called here only when a prepared screen is available.
            if (playerFrame.playerscreens.getPrepscreen() != null) {
                playerFrame.showScene(false, Itemtype.WEBVIEW);
            } else {
                playerFrame.IMMEDIATE = true;
            }
        });
    }

    @Override
    public void onPrepError() {
        Eventlog.Logerror("Player_frame", Event.ITEMLOADINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
        // Runs on the reporting thread; without a player only the event is logged.
        if (playerFrame.player != null) {
            playerFrame.player.Next();
        }
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " web prepared (pagefinished) item:" + nextItem.ItemID + " splash:true");
        playerFrame.CheckImmediateShowAfterPrepare();
    }

    @Override
    public void onComplete() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " webview on complete item:" + nextItem.ItemID);
        playerFrame.showScene(false, Itemtype.WEBVIEW);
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
