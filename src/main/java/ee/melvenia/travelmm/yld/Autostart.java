package ee.melvenia.travelmm.yld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.ui.Main;

public class Autostart extends BroadcastReceiver {
	private static final String TAG = "Autostart";

	/**
	 * The intent action is not checked, so every broadcast delivered here logs and starts Main
	 * in a new task.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Eventlog.Logerror(4, TAG, "BOOT COMPLETE received");
		
		Intent intent2 = new Intent(context, Main.class);    
		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent2);
	}

}
