/*
 * Acts on commands from a StreamProxy for a Player_frame; only next, previous and play do
 * anything, while the pause, resume, backward, forward and volume callbacks are empty. Next and
 * previous set IMMEDIATE and move the frame's player, and play resolves the event key to an item
 * ID and broadcasts it as an item-start command.
 */
package ee.melvenia.travelmm.ui;

import android.content.Intent;
import android.os.SystemClock;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.StreamProxy;

class PlayerProxyListener implements StreamProxy.StreamProxyListener {
    final Player_frame playerFrame;

    PlayerProxyListener(Player_frame playerFrame) {
        this.playerFrame = playerFrame;
    }

    @Override
    public void PlayerPause() {
    }

    @Override
    public void PlayerResume() {
    }

    @Override
    public void Backward(StreamProxy.StreamProxyEvent streamProxyEvent) {
    }

    @Override
    public void Forward(StreamProxy.StreamProxyEvent streamProxyEvent) {
    }

    @Override
    public void Mute(StreamProxy.StreamProxyEvent streamProxyEvent) {
    }

    @Override
    public void Unmute(StreamProxy.StreamProxyEvent streamProxyEvent) {
    }

    @Override
    public void VolDown(StreamProxy.StreamProxyEvent streamProxyEvent) {
    }

    @Override
    public void VolSet(StreamProxy.StreamProxyEvent streamProxyEvent) {
    }

    @Override
    public void VolUp(StreamProxy.StreamProxyEvent streamProxyEvent) {
    }

    @Override
    public void Playnext(StreamProxy.StreamProxyEvent streamProxyEvent) {
        // player is used without a null check here, so these commands need the frame to have a
        // player.
        playerFrame.IMMEDIATE = true;
        playerFrame.player.Next();
    }

    @Override
    public void Playprevious(StreamProxy.StreamProxyEvent streamProxyEvent) {
        playerFrame.IMMEDIATE = true;
        playerFrame.player.Prev();
    }

    @Override
    public void Play(StreamProxy.StreamProxyEvent streamProxyEvent) {
        playerFrame.IMMEDIATE = true;
        SystemClock.elapsedRealtime();

        // getItemID maps the event key to an item; a result of 0 or less counts as not found and
        // only the log entry is written. Example: a key resolving to 42 broadcasts
        // "COMMANDSERVICE_ITEMSTART" with the extra ItemID set to 42.
        int itemid = playerFrame.player.getItemID(streamProxyEvent.getKey());
        if (itemid > 0) {
            Intent intent = new Intent("COMMANDSERVICE_ITEMSTART");
            if (itemid <= 0) {
                intent.putExtra("Key", streamProxyEvent.getKey());
            } else if (itemid > 0) {
                intent.putExtra("ItemID", itemid);
            }
            // The broadcast is sent through the frame's context, so it reaches receivers
            // registered for this action.
            playerFrame.mycontext.sendBroadcast(intent);
        } else {
            Eventlog.Logerror(0, "Player_frame", "local Play itemid not found key:" + streamProxyEvent.getKey());
        }
    }

    @Override
    public void Pause(StreamProxy.StreamProxyEvent streamProxyEvent) {
    }

    @Override
    public void Resume(StreamProxy.StreamProxyEvent streamProxyEvent) {
    }
}
