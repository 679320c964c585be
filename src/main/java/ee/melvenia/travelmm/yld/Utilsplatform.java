package ee.melvenia.travelmm.yld;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.toolbox.ToolboxSony;

import java.io.IOException;

/**
 * Device reboots for the platforms the player runs on. Utilities calls all three in a row, so
 * each one acts only on its own platform and does nothing elsewhere.
 */
public class Utilsplatform {

	private static final String TAG = "Utilsplatform";

	/**
	 * Philips displays: reboots through the PowerManager. This needs the reboot permission (the
	 * player installed as a system app); without it the refusal is only logged.
	 */
	public static void PhilipsReboot(Context context) {
		if (!Build.MANUFACTURER.toUpperCase().contains("PHILIPS")) return;
		Eventlog.Logerror(4, TAG, "PhilipsReboot");
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			pm.reboot(null);
		} catch (Exception e) {
			Eventlog.Logerror(0, TAG, "PhilipsReboot", e.getMessage());
		}
	}

	/**
	 * Sony displays: asks the display's system API for a reboot.
	 */
	public static void SonyReboot(Context context) {
		if (!Build.MANUFACTURER.toUpperCase().equals("SONY")) return;
		Eventlog.Logerror(4, TAG, "SonyReboot");
		ToolboxSony.Reboot(context);
	}

	/**
	 * Rooted devices: runs reboot in a root shell.
	 */
	public static void RootReboot(Context context) {
		if (!Root.isDeviceRooted()) return;
		Eventlog.Logerror(4, TAG, "RootReboot");
		try {
			Runtime.getRuntime().exec(new String[] { "su", "-c", "reboot" });
		} catch (IOException e) {
			Eventlog.Logerror(0, TAG, "RootReboot", e.getMessage());
		}
	}
}
