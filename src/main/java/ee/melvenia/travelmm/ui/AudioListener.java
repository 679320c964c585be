/*
 * Turns the screen events of one audio item into calls on its Player_frame. Playback errors are
 * logged and, on the UI thread, drop the item's view and then either call showScene or set
 * IMMEDIATE; preparation errors call the player's Next; prepared and complete events go to
 * CheckImmediateShowAfterPrepare and to showScene.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

class AudioListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long audioScreenId;

    AudioListener(Player_frame playerFrame, Playeritem nextItem, long audioScreenId) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.audioScreenId = audioScreenId;
    }

    /**
     * The cast assumes mycontext is an Activity; posting to the UI thread lets the view removal
     * run there whichever thread reports the error.
     */
    @Override
    public void onError() {
        ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
            Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " audio on error item:" + nextItem.ItemID);
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "playing", nextItem.ItemID, nextItem.ItemchildID);
            playerFrame.RemoveShowView(audioScreenId);
            // With a screen waiting in playerscreens, showScene is called now; with none, only
            // IMMEDIATE is set and nothing is shown.
            if (playerFrame.playerscreens.getPrepscreen() != null) {
                playerFrame.showScene(false, Itemtype.AUDIO);
            } else {
                playerFrame.IMMEDIATE = true;
            }
        });
    }

    @Override
    public void onPrepError() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " audio on prep error item:" + nextItem.ItemID);
        Eventlog.Logerror("Player_frame", Event.ITEMLOADINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
        // Runs on the reporting thread; without a player the error is only logged.
        if (playerFrame.player != null) {
            playerFrame.player.Next();
        }
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " audio prepared item:" + nextItem.ItemID);
        playerFrame.CheckImmediateShowAfterPrepare();
    }

    @Override
    public void onComplete() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " audio on complete item:" + nextItem.ItemID);
        playerFrame.showScene(false, Itemtype.AUDIO);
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
