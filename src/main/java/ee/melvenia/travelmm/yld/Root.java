package ee.melvenia.travelmm.yld;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;

/**
 * Tells whether the device is rooted: a test-keys build, an su binary in one of the usual places,
 * or an su that `which` finds.
 */
public class Root {

	private static final String[] SU_PATHS = {
		"/system/app/Superuser.apk",
		"/sbin/su",
		"/system/bin/su",
		"/system/xbin/su",
		"/data/local/xbin/su",
		"/data/local/bin/su",
		"/system/sd/xbin/su",
		"/system/bin/failsafe/su",
		"/data/local/su",
		"/su/bin/su"
	};

	public static boolean isDeviceRooted() {
		return checkBuildTags() || checkSuPaths() || checkWhichSu();
	}

	private static boolean checkBuildTags() {
		String buildTags = Build.TAGS;
		return buildTags != null && buildTags.contains("test-keys");
	}

	private static boolean checkSuPaths() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) return true;
		}
		return false;
	}

	private static boolean checkWhichSu() {
		ArrayList<String> lines = new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary);
		return lines != null && lines.size() > 0;
	}
}
