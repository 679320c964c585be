package ee.melvenia.travelmm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import ee.melvenia.travelmm.lib.Eventlog;

/**
 * Opens the device's wifi settings and closes.
 */
public class Service_wifi extends Player_base {
	private static final String TAG = "Service_wifi";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		} catch (Exception e) {
			Eventlog.Logerror(0, TAG, "wifi settings", e.getMessage());
		}
		finish();
	}
}
