/*
 * Maps the screen events of one audio stream item onto its Player_frame, passing AUDIOSTREAM to
 * showScene. A playback error is logged, then on the UI thread the stream's view is removed and
 * the frame either shows the next scene or only gets IMMEDIATE set. A preparation error calls the
 * player's Next, and prepared and complete events are passed straight to the frame.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

class AudioStreamListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;
    final Playeritem nextItem;
    final long audioStreamScreenId;

    AudioStreamListener(Player_frame playerFrame, Playeritem nextItem, long audioStreamScreenId) {
        this.playerFrame = playerFrame;
        this.nextItem = nextItem;
        this.audioStreamScreenId = audioStreamScreenId;
    }

    /**
     * Requires mycontext to be an Activity, or the cast throws a ClassCastException before
     * anything is logged or removed.
     */
    @Override
    public void onError() {
        ((Activity) playerFrame.mycontext).runOnUiThread(() -> {
            Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " audiostream on error item:" + nextItem.ItemID);
            Eventlog.Logerror("Player_frame", Event.ITEMPLAYINGERROR, "playing", nextItem.ItemID, nextItem.ItemchildID);
            playerFrame.RemoveShowView(audioStreamScreenId);
            // The branch depends on whether playerscreens returns a prepared screen: if so
            // showScene runs now, otherwise only IMMEDIATE is set.
            if (playerFrame.playerscreens.getPrepscreen() != null) {
                playerFrame.showScene(false, Itemtype.AUDIOSTREAM);
            } else {
                playerFrame.IMMEDIATE = true;
            }
        });
    }

    @Override
    public void onPrepError() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " audiostream on error item:" + nextItem.ItemID);
        Eventlog.Logerror("Player_frame", Event.ITEMLOADINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
        // Called on whatever thread reported the failure; the null check skips Next when the frame
        // has no player.
        if (playerFrame.player != null) {
            playerFrame.player.Next();
        }
    }

    @Override
    public void onPrepared() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " audiostream prepared item:" + nextItem.ItemID);
        playerFrame.CheckImmediateShowAfterPrepare();
    }

    @Override
    public void onComplete() {
        Eventlog.Logerror(null, "Player_frame", playerFrame.myslot + " audiostream on complete item:" + nextItem.ItemID);
        playerFrame.showScene(false, Itemtype.AUDIOSTREAM);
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
