/*
 * Playlist item that changes the device's input source by broadcast. start sends the item's source
 * under wiscreen.intent.action.INPUTSOURCE, and stop sends sourceorig back under the same action.
 * Close calls stop, so closing the item also sends sourceorig. Prepare has nothing to load and
 * reports itself ready at once.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.content.Intent;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.PlayeritemInputsource;

public class Player_inputsource extends Player_screen {
    private static final String TAG = "ui.Player_inputsource";
    /**
     * The source sent on stop; Prepare sets it back to "android" each time.
     */
    private String sourceorig = "android";
    private int width;
    private int height;
    private String sourceto;

    public Player_inputsource(Context context, Playeritem itemP, int mcanwidth, int mcanheight) {
        super(context, itemP, mcanwidth, mcanheight);
        this.item = itemP;
        this.width = mcanwidth;
        this.height = mcanheight;
        // The item must be a PlayeritemInputsource, or the constructor throws a
        // ClassCastException.
        this.sourceto = ((PlayeritemInputsource) this.item).getSource();
        Eventlog.Logerror((Integer) 4, TAG, "sourceto:" + this.sourceto);
    }

    @Override
    public void start() {
        Eventlog.Logerror((Integer) 4, TAG, "start");
        super.start();
        Intent intent = new Intent("wiscreen.intent.action.INPUTSOURCE");
        intent.putExtra("InputSource", this.sourceto);
        // Sent after super.start, through the context passed in by the caller.
        this.mycontext.sendBroadcast(intent);
    }

    @Override
    public void stop() {
        Eventlog.Logerror(null, TAG, "inputsource stop()");
        Eventlog.Logerror((Integer) 4, TAG, "STOP");
        Intent intent = new Intent("wiscreen.intent.action.INPUTSOURCE");
        intent.putExtra("InputSource", this.sourceorig);
        this.mycontext.sendBroadcast(intent);
    }

    @Override
    public void Prepare() {
        super.Prepare();
        this.sourceorig = "android";
        // Marked complete and reported to the listener at once, without waiting on any load.
        this.PREPCOMPLETE = true;
        if (this.screeneventlistener != null) {
            this.screeneventlistener.onPrepared();
        }
    }

    @Override
    public void Close() {
        Eventlog.Logerror((Integer) 4, TAG, "Close");
        super.Close();
        // super.Close runs first, then stop sends the input-source change.
        stop();
    }
}
