/*
 * Advances the frame's player when the splash delay ends, logging instead if the frame has no
 * player.
 */
package ee.melvenia.travelmm.ui;

import ee.melvenia.travelmm.lib.Eventlog;

class SplashNextRunnable implements Runnable {
    final SplashListener splashListener;

    SplashNextRunnable(SplashListener splashListener) {
        this.splashListener = splashListener;
    }

    @Override
    public void run() {
        if (splashListener.playerFrame.player != null) {
            splashListener.playerFrame.player.Next();
        } else {
            Eventlog.Logerror(1, "Player_frame", "next() player==null");
        }
    }
}
