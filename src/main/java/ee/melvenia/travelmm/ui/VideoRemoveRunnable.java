/*
 * Runs the playback error cleanup for a VideoListener's screen on the UI thread: it removes the
 * view, cancels the pending audio slot fade, then shows the next scene or, with no prepared
 * screen, only sets IMMEDIATE.
 */
package ee.melvenia.travelmm.ui;

import ee.melvenia.travelmm.yld.Itemtype;

class VideoRemoveRunnable implements Runnable {
    final VideoListener videoListener;
    final long videoScreenId;

    VideoRemoveRunnable(VideoListener videoListener, long videoScreenId) {
        this.videoListener = videoListener;
        this.videoScreenId = videoScreenId;
    }

    @Override
    public void run() {
        videoListener.playerFrame.RemoveShowView(videoScreenId);
        videoListener.playerFrame.audioslotfadehandler.removeCallbacks(videoListener.playerFrame.audioslotfade);
        if (videoListener.playerFrame.playerscreens.getPrepscreen() != null) {
            videoListener.playerFrame.showScene(false, Itemtype.PLAYERVIDEO);
        } else {
            videoListener.playerFrame.IMMEDIATE = true;
        }
    }
}
