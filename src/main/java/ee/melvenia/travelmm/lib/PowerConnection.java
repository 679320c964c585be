/*
 * Reacts to charger plug and unplug broadcasts by resetting the audio volume and notifying other
 * components. On connect it restores the volume and clears the interrupted-usage state; on
 * disconnect it mutes when headset-only audio is set and no headset is attached, and broadcasts a
 * repeats-clear intent. In both cases a mode-change broadcast is sent only when
 * AppState.batteryview is set, with mode 6 on connect and 1 on disconnect.
 */
package ee.melvenia.travelmm.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;

public class PowerConnection extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            // The receiver relies on the application context being an AppState; any other type
            // makes this cast throw.
            final AppState appState = (AppState) context.getApplicationContext();
            if(appState.batteryview) {

                Intent mIntent = new Intent("COMMANDSERVICE_MODE_CHANGED");
                mIntent.putExtra("changedmode", 6);
                context.sendBroadcast(mIntent);
            }
            // The user volume is reset to the configured volume on both plug events.
            appState.useraudiovolume=appState.audiovolume;
            Utilities.setAudiovolume(context, appState.audiovolume);
            Usage.UsageInterruptedClear();
        }else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            final AppState appState = (AppState) context.getApplicationContext();
            appState.useraudiovolume=appState.audiovolume;
            if(appState.headsetaudioonly) {
                // Muting only applies when headset-only audio is enabled and no headset is
                // detected; otherwise the configured volume is set.
                if (!Utilities.HeadsetConnected(context)) {
                    Utilities.setAudioMute(context, true);
                }else{
                    Utilities.setAudiovolume(context, appState.audiovolume);
                }
            }else {
                Utilities.setAudiovolume(context, appState.audiovolume);
            }
            if(appState.batteryview) {
                Intent mIntent = new Intent("COMMANDSERVICE_MODE_CHANGED");
                mIntent.putExtra("changedmode", 1);
                context.sendBroadcast(mIntent);
            }
            context.sendBroadcast(new Intent("wiscreen.intent.action.PLAYER_REPEATS_CLEAR"));
        }else{
            // Any other action is only logged.
            Log.d("PWC", "RES: action:" + intent.getAction());
        }
    }
}
