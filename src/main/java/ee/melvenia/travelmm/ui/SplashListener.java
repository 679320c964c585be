/*
 * Handles splash screen events for a Player_frame: once the screen is prepared it advances the
 * player after two seconds, and on completion it calls showScene with SPLASHLOADING.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;
import android.os.Handler;

import ee.melvenia.travelmm.yld.Itemtype;

class SplashListener implements Player_screen.ScreenEventListener {
    final Player_frame playerFrame;

    SplashListener(Player_frame playerFrame) {
        this.playerFrame = playerFrame;
    }

    @Override
    public void onError() {
    }

    @Override
    public void onPrepError() {
    }

    @Override
    public void onPrepared() {
        // new Handler() binds to the calling thread's Looper, so onPrepared must run on a Looper
        // thread; after 2000 ms SplashNextRunnable is queued on the UI thread.
        new Handler().postDelayed(() -> ((Activity) playerFrame.mycontext).runOnUiThread(new SplashNextRunnable(this)), 2000L);
    }

    @Override
    public void onComplete() {
        playerFrame.showScene(false, Itemtype.SPLASHLOADING);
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
