/*
 * Shows a PIN prompt that keeps the screen on and closes itself after 30 seconds. A correct PIN
 * marks the safety lock disabled, records the time, broadcasts a mode change of 3 and finishes;
 * the timeout instead broadcasts mode 1 and finishes. Back closes the screen with no broadcast.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.yld.AppState;

public class Safetylock extends Player_base
{
    private AppState ap;
    private static final String TAG = "Safetylock";
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ap = (AppState) getApplicationContext();

        setContentView(R.layout.activity_safetylock);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final EditText textpin = (EditText) findViewById(R.id.txtPin);
        textpin.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent)
            {
                String enterpin = ((EditText) view).getText().toString();
                // The key listener runs before the EditText inserts the character, so the typed
                // character is appended for the check. For example, with pin "1234", text "123"
                // and key '4', the string "1234" matches on this keystroke.
                if (enterpin.equals(ap.safetypin) || (enterpin + (char) keyEvent.getUnicodeChar()).equals(ap.safetypin))
                {
                    ap.safetylockdisabled = true;
                    ap.safetylockdisabledtime = SystemClock.elapsedRealtime();
                    Intent b = new Intent("COMMANDSERVICE_MODE_CHANGED");
                    b.putExtra("changedmode", 3);
                    ap.mycontext.sendBroadcast(b);
                    // Cancelling the timeout keeps the mode-1 broadcast from following a
                    // successful unlock.
                    handler.removeCallbacks(cancelview);
                    finish();
                }
                // Returning false lets the EditText take the key (digits, Enter). Back closes the lock.
                if (i == KeyEvent.KEYCODE_ENTER)
                {
                    return false;
                }
                if (i == KeyEvent.KEYCODE_BACK)
                {
                    Safetylock.this.finish();
                    return true;
                }
                return false;
            }
        });
        // 30000 ms, which is 30 seconds, until cancelview fires unless the unlock or onDestroy
        // removes it first.
        handler.postDelayed(cancelview, 30000);
        textpin.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        // Removing the callback here keeps the timeout from broadcasting after the activity closes
        // another way, such as through Back.
        handler.removeCallbacks(cancelview);
        super.onDestroy();
    }

    Runnable cancelview = new Runnable()
    {
        @Override
        public void run()
        {
            ((Activity) ap.mycontext).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // This runs on the UI thread of the activity held in ap.mycontext, which must
                    // be an Activity or the cast throws ClassCastException.
                    Intent b = new Intent("COMMANDSERVICE_MODE_CHANGED");
                    b.putExtra("changedmode", 1);
                    ap.mycontext.sendBroadcast(b);
                    finish();
                }
            });
        }
    };
}
