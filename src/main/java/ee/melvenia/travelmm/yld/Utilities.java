package ee.melvenia.travelmm.yld;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.GPScoordinate;
import ee.melvenia.travelmm.lib.Usage;
import ee.melvenia.travelmm.lib.Workinghours;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.serv.CommandService;
import ee.melvenia.travelmm.serv.MaintenanceService;
import ee.melvenia.travelmm.serv.SyncService;
import ee.melvenia.travelmm.serv.UpdateService;
import ee.melvenia.travelmm.serv.WatchdogService;
import ee.melvenia.travelmm.toolbox.ToolboxSony;
import ee.melvenia.travelmm.toolbox.WebClientSony;
import ee.melvenia.travelmm.ui.Main;
import ee.melvenia.travelmm.ui.Safetylock;
import ee.melvenia.travelmm.ui.Service;
import ee.melvenia.travelmm.ui.Service_launcer;
import ee.melvenia.travelmm.ui.Service_update;
import ee.melvenia.travelmm.ui.Service_wifi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Utilities {
	private static final String TAG = "Utilities";
	/**
	 * Set by the first RecoveryReboot that finds the companion package and never cleared here, so
	 * saving logs and recording the start event happen at most once per process while later calls
	 * still broadcast and reboot.
	 */
	private static boolean logrecoveryreboot;
	/**
	 * Same once-per-process guard for AutoReboot's save-and-log step.
	 */
	private static boolean logautorecoveryreboot;
	/**
	 * One Timer thread shared by every startCommandService call; each call adds another repeating
	 * task, and nothing in this class cancels them.
	 */
	private static Timer commandtimer = new Timer("WS-command");

	/**
	 * Overwrites a file of the given name in the public Downloads directory with the text, in the
	 * platform default charset; failures are only printed, so callers get no result to check.
	 */
	public static void SaveText(String fname, String text)
	{
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()+"/"+fname);

		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
			outputStreamWriter.write(text);
			outputStreamWriter.close();

		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 */
	public String milliSecondsToTimer(long milliseconds)
	{
		// Instance method, unlike almost everything else here, so callers need a Utilities object.
		// Only seconds are zero-padded: 3,725,000 ms gives hours 1, remainder 125,000 ms, minutes
		// 2, seconds 5, so "1:2:05"; under an hour the hours part is dropped, so 65,000 ms gives
		// "1:05".
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)(milliseconds / (1000*60*60));
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);

		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;
		}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}

	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration)
	{
		// Both durations are cut to whole seconds before dividing, and the result is truncated:
		// 45,500 of 120,000 ms becomes 45/120 = 37.5, returned as 37. A total under 1000 ms makes
		// the divisor 0, giving Infinity (intValue yields Integer.MAX_VALUE) or NaN (yields 0).
		Double percentage = (double) 0;
		long currentSeconds;
		long totalSeconds;
		currentSeconds = (int) (currentDuration / 1000);
		totalSeconds = (int) (totalDuration / 1000);
		// calculating percentage
		percentage = (((double)currentSeconds)/totalSeconds)*100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * @param progress -
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		// Inverse of getProgressPercentage at one-second resolution: progress 50 of 125,400 ms
		// uses 125 s, 62.5 truncates to 62, and 62,000 ms is returned.
		int currentDuration;
		totalDuration = totalDuration / 1000;
		currentDuration = (int) (((double)progress) / 100 * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	/**
	 * Starts a plain, non-root shell and feeds it the command to start the system UI service on
	 * standard input; it returns without waiting, so the command's success is never known, and an
	 * exec failure is only logged.
	 */
	public static void ShowTaskbar()
	{
		Process process;
		try {
			process = Runtime.getRuntime().exec("sh");
		} catch (IOException e) {
			Eventlog.Logerror(null, TAG, ""+e.getMessage());
			process = null;
			return;
		}

		DataOutputStream dos = new DataOutputStream(process.getOutputStream());
		try {
			dos.writeBytes("am startservice -n com.android.systemui/.SystemUIService" + "\n");
			dos.flush();
			dos.close();
		} catch (IOException e) {
			Eventlog.Logerror(null, TAG, ""+e.getMessage());
		}
	}

	/**
	 * Same system UI start, but run through su with the command as a single -c argument; the
	 * process is not waited on.
	 */
	public static void ShowTaskbar2()
	{
		try {
			Runtime.getRuntime().exec(new String[] {"su", "-c", "am startservice -n com.android.systemui/.SystemUIService"});
		} catch (IOException e) {
			Eventlog.Logerror(null, TAG, ""+e.getMessage());
		}
	}

	/**
	 * Chooses a binder transaction code by SDK level and sends it through su to the activity
	 * service, naming the system UI package; only a failure to launch su is logged, never the
	 * command's outcome.
	 */
	public static void KillTaskbar()
	{
		String service_call_activity_cmd;
		if ( Build.VERSION.SDK_INT >= 14 )
			service_call_activity_cmd = "42" ;
		else
			service_call_activity_cmd = "79" ;

		try {
			Runtime.getRuntime().exec(new String[] {"su", "-c", "service call activity "+service_call_activity_cmd+" s16 com.android.systemui"});
		} catch (IOException e) {
			Eventlog.Logerror(null, TAG, "Failed to kill task bar (1).");
		}
	}

	public static long AppAllocatedMemory()
	{
		long result = 0;
		try {
			// Heap currently used by this VM in MiB, truncated: 48 MiB total with 20.5 MiB free
			// gives 27. Any exception leaves the result at 0.
			final long allocated = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024);
			result = allocated;
		} catch (Exception e) {
			Eventlog.Logerror(0,TAG,"GetTotalMemory "+e.getMessage(),null,e,0,0);
		}
		return result;
	}

	public static long GetTotalMemory()
	{
		long result = 0;
		// Below API 16 this returns 0, as it does on any exception, so 0 means "unknown" rather
		// than no memory.
		if ( Build.VERSION.SDK_INT >= 16 )
		{
			try {
				ActivityManager actManager = (ActivityManager) AppState.getAppContext()
						.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				actManager.getMemoryInfo(memInfo);

				final long totalMem = memInfo.totalMem;
				result = totalMem / (1024 * 1024);
			} catch (Exception e) {
				Eventlog.Logerror(0,TAG,"GetTotalMemory "+e.getMessage(),null,e,0,0);
			}
		}
		return result;
	}

	public static long GetFreeMemory()
	{
		long result = 0;
		// Reports availMem in MiB with the same API 16 and exception rules, so 0 again means
		// unavailable.
		if ( Build.VERSION.SDK_INT >= 16 )
		{
			try {
				ActivityManager actManager = (ActivityManager) AppState.getAppContext()
						.getSystemService(Context.ACTIVITY_SERVICE);

				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				actManager.getMemoryInfo(memInfo);

				final long totalMem = memInfo.availMem;
				result = totalMem / (1024 * 1024);
			} catch (Exception e) {
				Eventlog.Logerror(0,TAG,"GetFreeMemory "+e.getMessage(),null,e,0,0);
			}
		}

		return result;
	}

	public static long DiscspaceSystem() {

		// Size of the system partition in MiB. The pre-API-18 path multiplies block count by block
		// size as longs, so large volumes do not overflow int: 262,144 blocks of 4096 bytes give
		// 1,073,741,824 bytes, which is 1024 MiB.
		StatFs stats = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		long totalspace;
		if(Build.VERSION.SDK_INT >= 18){ // JELLY_BEAN_MR2
			totalspace = stats.getTotalBytes()/(1024*1024);
		} else {
			long blockSize = stats.getBlockSize();
			long totalBlocks = stats.getBlockCount();

			totalspace = totalBlocks * blockSize/(1024*1024);
		}

		return totalspace;
	}

	public static long DiscSpaceSystemFree() {

		// Available space on the system partition in MiB, counting only blocks free to non-root
		// apps.
		StatFs stats = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		long freespace = 0;
		if(Build.VERSION.SDK_INT >= 18){ // JELLY_BEAN_MR2
			freespace = stats.getAvailableBytes()/(1024*1024);
		} else {
			long blockSize = stats.getBlockSize();
			long availBlocks = stats.getAvailableBlocks();

			freespace = availBlocks * blockSize/(1024*1024);
		}

		return freespace;

	}
	public static long DiscspaceData() {

		// Same size calculation as the system partition, applied to the data directory.
		StatFs stats = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		long totalspace;
		if(Build.VERSION.SDK_INT >= 18){ // JELLY_BEAN_MR2
			totalspace = stats.getTotalBytes()/(1024*1024);
		} else {
			long blockSize = stats.getBlockSize();
			long totalBlocks = stats.getBlockCount();

			totalspace = totalBlocks * blockSize/(1024*1024);
		}
		return totalspace;
	}

	public static long DiscspaceDatafree() {

		// Free space on the data partition in MiB, with the same API 18 split.
		StatFs stats = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		long freespace = 0;
		if(Build.VERSION.SDK_INT >= 18){ // JELLY_BEAN_MR2
			freespace = stats.getAvailableBytes()/(1024*1024);
		} else {
			long blockSize = stats.getBlockSize();
			long availBlocks = stats.getAvailableBlocks();

			freespace = availBlocks * blockSize/(1024*1024);
		}

		return freespace;
	}

	public static long DiscspaceExternal() {

		// Computes the external volume size first, then inspects the mount state; only a volume
		// that is neither mounted nor mounted read-only makes the method return -1. The path and
		// state are written to the error log on every call.
		StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		Eventlog.Logerror(null, TAG, ""+Environment.getExternalStorageDirectory().getAbsolutePath());
		long totalspace;
		if(Build.VERSION.SDK_INT >= 18){ // JELLY_BEAN_MR2
			totalspace = stats.getTotalBytes()/(1024*1024);
		} else {
			long blockSize = stats.getBlockSize();
			long totalBlocks = stats.getBlockCount();

			totalspace = totalBlocks * blockSize/(1024*1024);
		}

		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			Eventlog.Logerror(null, TAG, "readWRITE");
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			Eventlog.Logerror(null, TAG, "readonly");
		}
		else
		{
			Eventlog.Logerror(null, TAG, "No external media");
			totalspace = -1;
		}
		return totalspace;
	}

	public static long DiscspaceExternalfree() {

		// Unlike DiscspaceExternal this skips the mount-state check, so it never returns -1.
		StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		long freespace = 0;
		if(Build.VERSION.SDK_INT >= 18){ // JELLY_BEAN_MR2
			freespace = stats.getAvailableBytes()/(1024*1024);
		} else {
			long blockSize = stats.getBlockSize();
			long availBlocks = stats.getAvailableBlocks();

			freespace = availBlocks * blockSize/(1024*1024);
		}
		return freespace;
	}

	public static boolean InstallApk(String url)
	{
		// Writes a pm install line into a root shell with the path single-quoted; true means only
		// that the command was written, since the process is never waited on and the install
		// result is not read. False comes only from an IOException while starting su or writing.
		try {
				Process process = Runtime.getRuntime().exec("su");

				DataOutputStream os = new DataOutputStream(process.getOutputStream());
				Eventlog.Logerror(null, TAG, "install:"+url);
				os.writeBytes("pm install "+shellQuote(url)+"\n");
				os.flush();
				os.close();
				return true;
		} catch (IOException e) {
			Eventlog.Logerror(null,TAG,e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	public static boolean UninstallPackage(String packagename)
	{
		// Same pattern as InstallApk: true once the uninstall command is written, false only on an
		// IOException.
		try {
			Process process = Runtime.getRuntime().exec("su");

			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			Eventlog.Logerror(null, TAG, "uninstall:"+packagename);
			os.writeBytes("pm uninstall "+shellQuote(packagename)+"\n");
			os.flush();
			os.close();
			return true;
		} catch (IOException e) {
			Eventlog.Logerror(null,TAG,e.getMessage());
			e.printStackTrace();
		}
		return false;

	}

	public static boolean isNetworkAvailable(Context context)
	{
		boolean result = false;
		try
		{
			// True only when an active network exists and reports connected; any exception, such
			// as a null context, is logged and treated as offline.
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			result = networkInfo != null && networkInfo.isConnected();

		} catch ( Exception e)
		{
			Eventlog.Logerror(0,TAG,"isNetworkAvailable() "+e.getMessage(), null, e,0,0);
			result = false;
		}
		return result;
	}
	public static void Reboot(final Context context)
	{
		// Logs and usage are saved immediately; the chosen reboot path runs 10 s later on the main
		// looper, so the caller's thread is not blocked and the call may come from any thread.
		Eventlog.saveEvents();
		Usage.saveUsage();

		// Delay to give time for eventlog save
		Handler bootHandler = new Handler(Looper.getMainLooper());

		bootHandler.postDelayed(new Runnable() {
			public void run() {

				// Three exclusive paths: with the companion package installed, broadcast the
				// REBOOT action and reboot locally a further 10 s later (20 s in total); on the
				// matching manufacturer, send a web request; otherwise reboot locally at once.
				if ( SystemServiceInstalled(context) )
				{
					Eventlog.Logerror("Utilities",Event.STARTREBOOT);
					Intent restartintent = new Intent("wiscreen.intent.action.REBOOT");
					context.sendBroadcast(restartintent);

					//SystemService restart must be done first
					DelaydLocalReboot(context);
				} else
				{
					//Sony
					if (android.os.Build.MANUFACTURER.toUpperCase().equals("SONY"))
					{
						Boolean res = false;
						// Request body has id 10, method requestReboot, empty params and version
						// 1.0; success means the first element of the response's result array has
						// id "10".
						JSONArray params = new JSONArray();
						JSONObject json = new JSONObject();
						try{
							json.put("id", 10);
							json.put("method","requestReboot");
							json.put("params",params);
							json.put("version","1.0");

						}    catch (JSONException e) {
							e.printStackTrace();
						}

						String response = "";
						WebClientSony wsxclient = new WebClientSony();
						String reqstr = json.toString();
						Eventlog.Logerror(4,TAG,"WSX reqstr:"+reqstr);
						// The host comes from the vendor toolbox and the last argument is the
						// safetypin field of the application state; whatever Send returns is
						// parsed as JSON below.
						response = wsxclient.Send(ToolboxSony.getHost(context) + "/sony/system", reqstr, ((AppState) AppState.getAppContext()).safetypin);
						try{

							Eventlog.Logerror(4, TAG, "WSX resstr:" + response);
							JSONObject jsonresult;
							jsonresult = new JSONObject(response);

							// A missing result array or unparsable response throws, is logged with
							// the raw response at level 0, and leaves res false. res is only
							// logged; neither outcome falls back to LocalReboot.
							JSONArray js = jsonresult.getJSONArray("result");
							if (js.length() > 0)
								if (js.getJSONObject(0).has("id") && js.getJSONObject(0).getString("id").equals("10"))
									res = true;
						}
						catch (JSONException e)
						{
							Eventlog.Logerror(0, TAG, "WSX resstr:" + response);
						} catch (Exception e) {
							Eventlog.Logerror(0, TAG, "WSX resstr:" + response);
						}
						Eventlog.Logerror(4, TAG, "WSX requestReboot:" + res);
					} else
					{
						LocalReboot(context);
					}
				}
			}
			}, 10000);
	}

	public static void RecoveryReboot(final Context context)
	{
		// Acts immediately with no 10 s grace period, unlike Reboot. Without the companion package
		// it goes straight to LocalReboot and saves nothing first.
		if ( SystemServiceInstalled(context) )
		{
			if ( !logrecoveryreboot)
			{
				logrecoveryreboot = true;
				Eventlog.saveEvents();
				Usage.saveUsage();
				Eventlog.Logerror("Utilities", Event.STARTRECOVERYREBOOT);
			}
			Intent restartintent = new Intent("wiscreen.intent.action.REBOOT");
			context.sendBroadcast(restartintent);

			//SystemService restart must be done first
			DelaydLocalReboot(context);
		}
		else
			LocalReboot(context);
	}

	private static void DelaydLocalReboot(final Context context)
	{
		// Delay to give time for systemservice reboot.
		Handler bootHandler = new Handler(Looper.getMainLooper());

		// The 10 s delay gives the companion package time to act on the REBOOT broadcast before
		// the local reboot runs.
		bootHandler.postDelayed(new Runnable() {
			public void run() {
				LocalReboot(context);
			}
		}, 10000);
	}

	private static void LocalReboot(final Context context)
	{
		// Calls the three platform reboot routines one after another without checking any result,
		// so each is attempted in this order.
		Utilsplatform.PhilipsReboot(context);
		Utilsplatform.SonyReboot(context);
		Utilsplatform.RootReboot(context);
	}

	public static void AutoReboot(final Context context)
	{
		// Logs and saves only on the first call per process; every call then schedules the
		// broadcast 10 s later. This path only broadcasts the REBOOT action and never calls
		// LocalReboot, so it depends on a receiver for that action.
		if ( !logautorecoveryreboot)
		{
			logautorecoveryreboot = true;
			Eventlog.Logerror("Utilities",Event.STARTAUTOREBOOT);
			Eventlog.saveEvents();
			Usage.saveUsage();
		}
		// Delay to give time for eventlog save
		Handler bootHandler = new Handler(Looper.getMainLooper());

		bootHandler.postDelayed(new Runnable() {
			public void run() {
				Intent restartintent = new Intent("wiscreen.intent.action.REBOOT");
				context.sendBroadcast(restartintent);
			}
		}, 10000);
	}

	public static boolean SystemServiceInstalled(Context context)
	{
		boolean result = false;
		try {
			final PackageManager pm = context.getPackageManager();
			// Scans every installed application on each call; any package name starting with the
			// update prefix counts, and any exception yields false.
			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			for (ApplicationInfo packageInfo : packages) {
				if ( packageInfo.packageName.startsWith("ee.melvenia.travelmm.update") )
				{
					result = true;
					break;
				}
			}
		} catch (Exception e)
		{
			Eventlog.Logerror(0, TAG, "SystemServiceInstalled()",e.getMessage());
		}
		return result;
	}

	public static int getSystemServiceVersion(Context context)
	{
		int result = 0;

		try {
			final PackageManager pm = context.getPackageManager();

			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			// Reads the versionCode of the first matching package; the loop stops at that match
			// even if the lookup fails, so no match and a failed lookup both return 0.
			for (ApplicationInfo packageInfo : packages) {
				if ( packageInfo.packageName.startsWith("ee.melvenia.travelmm.update") )
				{
					try {
						PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageInfo.packageName, 0);
						result = pInfo.versionCode;
					} catch (PackageManager.NameNotFoundException e1) {
						e1.printStackTrace();
					}
					break;
				}
			}
		} catch (Exception e)
		{
			Eventlog.Logerror(0, TAG, "getSystemServiceVersion()",e.getMessage());
		}
		return result;
	}


	public static void startSystemService(Context context)
	{
		try {
			final PackageManager pm = context.getPackageManager();

			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			// Opens the first matching package's launch activity; a package without one gives a
			// null launch intent, and the resulting exception is caught and logged.
			for (ApplicationInfo packageInfo : packages) {
				if ( packageInfo.packageName.startsWith("ee.melvenia.travelmm.update") )
				{
					context.startActivity(pm.getLaunchIntentForPackage(packageInfo.packageName));
					break;
				}
			}
		} catch (Exception e)
		{
			Eventlog.Logerror(0, TAG, "startSystemService()",e.getMessage());
		}
	}

	public static void WifiRecoveryDisable()
	{
		// The event is logged before the command runs. An exec failure is logged only when Root
		// reports a rooted device, so on unrooted devices failure is silent.
		Eventlog.Logerror("Utilities",Event.WIFIRECOVERYDISABLE);
		try {
			Process proc;
			proc = Runtime.getRuntime().exec(new String[] { "su", "-c", "svc wifi disable" });
		} catch (IOException e) {
			if ( Root.isDeviceRooted() )
				Eventlog.Logerror(0, TAG, "RecoveryReboot() "+e.getMessage(),null,e,0,0);
		}
	}

	public static void WifiRecoveryEnable()
	{
		// Mirror of WifiRecoveryDisable with the same logging rule.
		Eventlog.Logerror("Utilities",Event.WIFIRECOVERYENABLE);
		try {
			Process proc;
			proc = Runtime.getRuntime().exec(new String[] { "su", "-c", "svc wifi enable" });
		} catch (IOException e) {
			if ( Root.isDeviceRooted() )
				Eventlog.Logerror(0, TAG, "RecoveryReboot() "+e.getMessage(),null,e,0,0);
		}
	}

	public static void SetSystemDatetime(String datetime)
	{
			// Automatic time is switched off before setting the clock and switched on again
			// afterwards. None of the three su processes is waited on, so they start in this order
			// but may overlap.
			SetAutomaticDatetime(0);
			try {
				Process proc;
				// The quoted value follows -s without a space, so the shell joins them into one
				// word, -s'<value>'.
				proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "date -s"+shellQuote(datetime)});
			} catch (IOException e) {
				if ( Root.isDeviceRooted() )
					Eventlog.Logerror(0, TAG, "SetSystemDatetime() "+e.getMessage(), "datetime:"+datetime);
			}
		SetAutomaticDatetime(1);
	}

	// Wraps a value in single quotes so the shell passes it on as one literal argument
	private static String shellQuote(String value)
	{
		// Each embedded quote closes the quoting, adds an escaped quote and reopens it, so O'Neil
		// becomes 'O'\''Neil'; String.valueOf turns null into 'null' instead of throwing.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	public static void SetAutomaticDatetime(int mode)
	{
		try {
			Process proc;
			// Writes the global auto_time setting through su; callers here pass 0 to disable and 1
			// to enable.
			proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "settings put global auto_time "+mode});
		} catch (IOException e) {
			if ( Root.isDeviceRooted() )
				Eventlog.Logerror(0, TAG, "SetAutomaticDatetime() "+e.getMessage(), "flag:"+mode);
		}
	}

	public static void ShowSafetylock(Context context)
	{
		// Opens the lock-screen activity; checkLockCoords and ServiceUnlock call it when the tap
		// or key gesture completes.
		Intent intent = new Intent(context, Safetylock.class);
		context.startActivity(intent);
	}

	public static void ShowService(Context context)
	{
		// Opens the service activity, then restores the system bar through su so the user can
		// navigate from it.
		Intent intent = new Intent(context, Service.class);
		context.startActivity(intent);
		ShowTaskbar2();
	}

	public static void ShowSettings(Context context)
	{
		// Tries the standard settings package first, then the alternate one; when neither has a
		// launch intent only an error is logged. Either way the system bar is shown.
		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage("com.android.settings");
		if ( intent != null)
			context.startActivity(intent);
		else
		{
			intent = pm.getLaunchIntentForPackage("com.mbx.settingsmbox");
			if ( intent != null)
				context.startActivity(intent);
			else
				Eventlog.Logerror(null, TAG, "com.android.settings && com.mbx.settingsmbox == null");
		}
		ShowTaskbar2();
	}

	public static void ShowLauncher_old(Context context)
	{
		// Logs the device model, then opens the launch activity of the package named below if it
		// has one.
		PackageManager pm = context.getPackageManager();
		Eventlog.Logerror(null, TAG, ""+ Build.MODEL);
		Intent intent = pm.getLaunchIntentForPackage("com.android.apkinstaller");
			if ( intent != null)
				context.startActivity(intent);
			else
				Eventlog.Logerror(null, TAG, "com.android.launcher == null");
		ShowTaskbar2();
	}

	public static void ShowLauncher(Context context)
	{
		// This and the next two methods open the app's own launcher, Wi-Fi and update screens
		// directly, without any system bar handling.
		Intent service = new Intent(context, Service_launcer.class);
		context.startActivity(service);
	}

	public static void ShowWifi(Context context)
	{
		Intent service = new Intent(context, Service_wifi.class);
		context.startActivity(service);
	}

	public static void ShowUpdate(Context context)
	{
		Intent service = new Intent(context,Service_update.class);
		context.startActivity(service);
	}

	public static void CreateDBdump() {
		// Writes every row of the two database dumps to the event log at level 4. The adapter is
		// opened before the try, and the finally block closes the last cursor and the database
		// even if a query fails.
		AppState ap = (AppState) AppState.getAppContext();
		Cursor cursor = null;
		long realsize;
		Context context = ap.mycontext;
		ItemDbAdapter database = new ItemDbAdapter(context);
		database.open();

		try {


		cursor = database.fetchDump();

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i1 = 0; i1 < cursor.getCount(); i1++) {
				String fullPath = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).toString();
				File endfile = new File(fullPath + "/" + cursor.getString(cursor.getColumnIndex("filename")));
				// File.length returns 0 for a missing file, so rsize:0 next to a non-zero size
				// shows an item whose file is not in Downloads.
				realsize = endfile.length();

				Eventlog.Logerror(4, TAG, "DUMP" + " itemid:" + cursor.getInt(cursor.getColumnIndex("itemid"))
						+ " pid:" + cursor.getInt(cursor.getColumnIndex("parentitemid"))
						+ " |v:" + cursor.getInt(cursor.getColumnIndex("version"))
						+ "|fv:" + cursor.getInt(cursor.getColumnIndex("fileversion"))
						+ "|c:" + cursor.getInt(cursor.getColumnIndex("complete"))
						+ "|length:" + cursor.getInt(cursor.getColumnIndex("length"))
						+ "|size:" + cursor.getInt(cursor.getColumnIndex("size"))
						+ "|rsize:" + realsize
						+ "|delf:" + cursor.getInt(cursor.getColumnIndex("deleteflag"))
						, "");
				cursor.moveToNext();
			}
		}

		// The first cursor is closed before the variable is reused, because the finally block can
		// only close the cursor the variable holds at that point.
		cursor.close();
		cursor = database.fetchGroupitemDump();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			for (int i1 = 0; i1 < cursor.getCount(); i1++) {
				Eventlog.Logerror(4, TAG, "DUMP"
								+ " devicegroupitemid:" + cursor.getInt(cursor.getColumnIndex("devicegroupitemid"))
								+ " itemid:" + cursor.getInt(cursor.getColumnIndex("itemid"))
								+ " |slot:" + cursor.getInt(cursor.getColumnIndex("slot"))
								+ " |v:" + cursor.getInt(cursor.getColumnIndex("version"))
						, "");
				cursor.moveToNext();
			}
		}

		} catch (Exception e) {
			Eventlog.Logerror(0, TAG, "CreateDBdump()", e.getMessage(), e,0,0);
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			database.close();
		}
	}

	public static Bitmap getAssetImage(String fileName) {

		AppState ap = (AppState) AppState.getAppContext();
		AssetManager mngr = ap.getResources().getAssets();

		InputStream in = null;
		try {
			in = mngr.open(fileName);
		} catch (IOException e) {
			Eventlog.Logerror(1,TAG,"getAssetImage "+e.getMessage(),null,e,0,0);
		}

		// When the asset cannot be opened, the stream is null and the method returns null after
		// logging, as it does when the data cannot be decoded.
		Bitmap bitemp = BitmapFactory.decodeStream(in);
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				Eventlog.Logerror(1,TAG,"getAssetImage "+e.getMessage(),null,e,0,0);
			}
		}
		return bitemp;
	}

	/**
	 * Escapes the five XML special characters, for example a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. A null input throws NullPointerException.
	 */
	public static String EscapeXmlChars(String str)
	{
		// '&' goes first so the entities added below are not escaped again
		return str.replace("&","&amp;").replace("<","&lt;")
				.replace(">","&gt;").replace("\"","&quot;")
				.replace("'","&apos;");

	}

	public static void OrientationChange(Activity activity, int orientation)
	{
			// Only landscape and portrait are applied and logged; any other orientation value is
			// ignored.
			switch(orientation)
			{
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					Eventlog.Logerror(null,TAG,"OrientationChange:LANDSCAPE");
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					Eventlog.Logerror(null,TAG,"OrientationChange:PORTRAIT");
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				default:
					break;
			}
	}

	private static void AssetCopyFileOrDir(String path, String assetpath) {
		AssetManager assetManager = AppState.getAppContext().getAssets();
		String assets[] = null;
		try {
			Log.i("tag", "copyFileOrDir() "+path);
			// An empty listing is taken to mean a file, which is copied; a non-empty one is a
			// directory whose children are visited recursively with paths relative to the asset
			// root.
			assets = assetManager.list(path);
			if (assets.length == 0) {
				AssetCopyFile(path,assetpath);
			} else {
				Log.i("tag", "path="+assetpath);
				File dir = new File(assetpath);
				// Paths starting with images, sounds or webkit get no target directory and their
				// children are skipped. Starting from "", the images directory is entered once but
				// neither created nor descended into, while a top-level file such as images.png is
				// still copied, because file copies are not filtered.
				if (!dir.exists() && !path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit"))
					if (!dir.mkdirs())
						Log.i("tag", "could not create dir "+assetpath);
				for (int i = 0; i < assets.length; ++i) {
					String p;
					// The empty root path adds no separator, so top-level children are listed as
					// "x" rather than "/x".
					if (path.equals(""))
						p = "";
					else
						p = path + "/";

					if (!path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit"))
						AssetCopyFileOrDir(p + assets[i], assetpath + "/" + assets[i]);
				}
			}
		} catch (IOException ex) {
			Log.e("tag", "I/O Exception", ex);
		}
	}

	public static void AssetCopyFile(String filename, String assetpath) {
		AssetManager assetManager = AppState.getAppContext().getAssets();

		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		try {
			Log.i("tag", "copyFile() "+filename);
			in = assetManager.open(filename);
			out = new FileOutputStream(assetpath);

			// Copies in 1 KiB chunks, replacing any file at the target path; the parent directory
			// must already exist. Streams are set to null after a normal close so the finally
			// block only closes those an exception left open.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of "+newFileName);
			Log.e("tag", "Exception in copyFile() "+e.toString());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				Log.e("tag", "Exception in copyFile() "+e.toString());
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e("tag", "Exception in copyFile() "+e.toString());
			}
		}

	}

	public static String convertStreamToString(InputStream is) throws Exception {
		// Reads lines until end of stream or until a line starting with "Connection", which is
		// dropped along with everything after it. Every kept line gets "\n", so CRLF input comes
		// back with LF only. Closing the reader also closes the given stream, and decoding uses
		// the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			 if ( line.startsWith("Connection"))
				break;
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	public static String convertStreamToStringNoClose(InputStream is) throws Exception {
		// Same line handling as convertStreamToString but leaves the stream open, so the caller
		// can keep reading or reusing the connection.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			if ( line.startsWith("Connection"))
				break;
			sb.append(line).append("\n");
		}
		return sb.toString();
	}
	public static String convertReaderToStringNoClose(BufferedReader reader, String firstline) throws Exception {
		// firstline is prefixed to the first kept line only: with firstline "abc" and lines "def"
		// then "Connection: x", the result is "abcdef\n". If the first line read already starts
		// with "Connection", firstline does not appear at all.
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			if ( line.startsWith("Connection"))
				break;
			if ( sb.toString().length() == 0 )
				line = firstline + line;
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	public static String getStringFromFile (String filiPath) throws Exception {
		// Goes through convertStreamToString, so file contents also stop at the first line
		// starting with "Connection"; open and read errors propagate to the caller.
		File fl = new File(filiPath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		//Make sure you close all streams.
		fin.close();
		return ret;
	}

	/**
	 * Lays out nothing and intercepts every touch, so the window hosting it swallows all touches
	 * over its area; preventStatusBarExpansion uses it as the status bar overlay.
	 */
	public static class customViewGroup extends ViewGroup {
		public customViewGroup(Context context) {
			super(context);
		}
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			Log.v("customViewGroup", "**********Intercepted");
			return true;
		}
	}

	private static void checkLockCoords(int x, int y, Context context)
	{
		//These are used for lock screen
		if (x < 100 && y < 100) {

			// Tap state lives in AppState, so it survives across the activities that forward
			// events here. Only taps inside the top-left 100 by 100 px square reach this block.
			AppState ap = (AppState) context.getApplicationContext();
			long currenttime = SystemClock.elapsedRealtime();
			// More than 1000 ms since the last counted tap resets the sequence, and the current
			// tap then counts as a new first tap.
			if (ap.safetylocktouchtime + 1000 < currenttime) {
				if ( currenttime - ap.safetylocktouchtime > 0) {
					ap.safetylockcount = 0;
					ap.safetylocktouchtime = 0;
				}
			}

			// A tap is counted only if it comes more than 100 ms and less than 1000 ms after the
			// previous one; a tap within 100 ms is ignored without resetting anything.
			boolean lastwithinfivesecond = (ap.safetylocktouchtime + 1000 > currenttime);
			boolean lastlaterthanhundredms = (ap.safetylocktouchtime + 100 < currenttime);

			boolean firsttap = (ap.safetylocktouchtime == 0);
			//First requirement is that two taps must be within 1 second. second requirement is that there is no two taps within 100ms
			//or it's firsttap
			if (( lastwithinfivesecond && lastlaterthanhundredms) || firsttap) {
				// Five counted taps open the lock. For example, taps at 5000, 5300, 5700, 6100 and
				// 6500 ms give a count of 5, which resets both fields and shows the lock screen.
				ap.safetylockcount++;
				ap.safetylocktouchtime = currenttime;
				if (ap.safetylockcount >= 5) {
					ap.safetylockcount = 0;
					ap.safetylocktouchtime = 0;

					ShowSafetylock(context);
				}
			}
		}
	}

	public static void ServiceUnlock(int[] test, Context context)
	{
		// Only a two-element array is used, read as x then y; any other length is ignored.
		if ( test.length == 2)
		{
			checkLockCoords(test[0],test[1], context);
		}
	}
	public static void ServiceUnlock(MotionEvent event, int keyCode, KeyEvent keyevent, Context context)
	{
		// A motion event takes precedence over key input. Without one, only the two listed key
		// codes open the lock, and they do so at once with no tap counting; other keys and codes
		// of 0 or below do nothing.
		if ( event != null ) {
				checkLockCoords((int) event.getRawX(), (int) event.getRawY(), context);
		} else if (keyCode > 0)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_MOVE_HOME:
					ShowSafetylock(context);
					break;
				case KeyEvent.KEYCODE_F12:
					ShowSafetylock(context);
					break;
			}
		}

	}

	public static float CPUusage()
	{

		RandomAccessFile reader = null;
		float r = 0; //result
		try {
			// The first line of /proc/stat starts with "cpu" followed by two spaces, so splitting
			// on single spaces leaves toks[1] empty and puts user, nice, system, idle, iowait, irq
			// and softirq at indexes 2 to 8.
			reader = new RandomAccessFile("/proc/stat", "r");
			String read = reader.readLine();
			String[] toks = read.split(" ");

			long idle1 = Long.parseLong(toks[5]);
			// Busy time adds user, nice, system, iowait, irq and softirq, so iowait counts as
			// busy; idle is kept separately.
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
					+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			// The two samples are taken 360 ms apart; an interrupted sleep only shortens the
			// window.
			try { Thread.sleep(360);} catch (Exception e) {}

			reader.seek(0);
			String line = reader.readLine();
			toks = line.split(" ");

			long idle2 = Long.parseLong(toks[5]);
			long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
					+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			// Busy delta divided by total delta, truncated: busy 1000 to 1090 and idle 5000 to
			// 5270 give 90 / 360 = 25. Equal samples give 0/0, which casts to 0. Parse errors are
			// not IOExceptions and reach the caller.
			r = (int)((float)(cpu2-cpu1)/((cpu2+idle2)-(cpu1+idle1))*100);

		} catch (IOException ex) {

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return r;
	}

	public static void TurnOnOffDisplay(){
		try {
			Eventlog.Logerror(null, TAG, "start turndisplay");
			Process process = null;
			// Sends a power key press through su, which toggles the screen, so the same call can
			// turn the display on or off.
			String keys = Integer.toString(KeyEvent.KEYCODE_POWER);
			String keyCommand = "input keyevent " + keys;
			process = Runtime.getRuntime().exec(new String[]{"su", "-c", keyCommand});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Standard output is drained before waitFor so the child cannot block on a full pipe.
			while ((reader.readLine()) != null) {}

			process.waitFor();

			Eventlog.Logerror(null,TAG, "end turndisplay");
		} catch (IOException e) {
			Eventlog.Logerror(null,TAG, ""+e.getMessage());
		} catch (InterruptedException e) {
			Eventlog.Logerror(null,TAG, ""+e.getMessage());
		}
	}
	public static boolean TurnOnDisplay(Context context)
	{
		Eventlog.Logerror(null,TAG,"TurnOnDisplay");
		AppState ap = (AppState) context.getApplicationContext();
		// STANDBY is cleared before any path runs, so it reads false even when the attempt below
		// fails.
		ap.STANDBY = false;
		Eventlog.Logerror(4, TAG, "ap.DISPLAYMANUALOVERRIDE:" +ap.DISPLAYMANUALOVERRIDE);

		boolean result = false;

		// With the companion package present, the DISPLAYON broadcast is sent and true is returned
		// without confirmation; otherwise the vendor toolbox or the wake locks are used.
		if ( !Utilities.SystemServiceInstalled(context) )
		{
			Eventlog.Logerror(4, TAG, "WSX Build.MANUFACTURER:" +Build.MANUFACTURER);
			if (Build.MANUFACTURER.toUpperCase().equals("SONY"))
			{
				result = ToolboxSony.setDisplayOn(context);

			} else
			{
				// The wake locks are swapped only when the "off" lock is held; if it is not, the
				// display is taken to be on already and false is returned, so false here means
				// nothing changed.
				if (ap.screen_wakelock_off.isHeld()) {
					Eventlog.Logerror(null, TAG, "LÜLITAME SISSE EKRAANI");
					ap.screen_wakelock_off.release();
					ap.screen_wakelock_on.acquire();
					result = true;
				} else
					Eventlog.Logerror(null, TAG, "JUBA OLI SISSE LÜLITATUD EKRAAN");
			}

		} else
		{
			Intent turnoffintent = new Intent("wiscreen.intent.action.DISPLAYON");
			context.sendBroadcast(turnoffintent);
			result = true;
		}

		return result;

	}

	public static boolean TurnOffDisplay(Context context, int turnon)
	{
		Eventlog.Logerror(null,TAG, "TurnOffDisplay");
		AppState ap = (AppState) context.getApplicationContext();
		boolean result = false;
		// STANDBY is set before any path runs, mirroring TurnOnDisplay.
		ap.STANDBY = true;

		if ( !Utilities.SystemServiceInstalled(context) )
		{
			Eventlog.Logerror(4, TAG, "WSX Build.MANUFACTURER:"+Build.MANUFACTURER);
			if (Build.MANUFACTURER.toUpperCase().equals("SONY"))
			{
				result = ToolboxSony.setDisplayOff(context);
			} else
			{
				// If the "off" lock is already held, false is returned. Otherwise the "on" lock is
				// released only if held, then the "off" lock is taken.
				if (ap.screen_wakelock_off.isHeld())
				{
					Eventlog.Logerror(null, TAG, "JUBA OLI VÄLJA LÜLIATUD EKRAAN");
				} else // if display was on
				{
					Eventlog.Logerror(null,TAG,"LÜLITAME VÄLJA EKRAANI");
					if (ap.screen_wakelock_on.isHeld())
						ap.screen_wakelock_on.release();
					ap.screen_wakelock_off.acquire();
					result = true;
				}
			}
		}  else
		{
			Intent turnoffintent = new Intent("wiscreen.intent.action.DISPLAYOFF");
			// The turnon extra carries the value the caller supplies; CheckDeviceWorkingHours
			// passes the working-hours delay until the next switch-on.
			turnoffintent.putExtra("turnon", turnon);
			context.sendBroadcast(turnoffintent);
			result = true;
		}

		return result;
	}

	public static boolean getStandbyState(Context context)
	{
		AppState ap = (AppState) context.getApplicationContext();

		boolean standby = false;
		// On the vendor path this also refreshes ap.displaystate, with 0 meaning off;
		// CheckDeviceWorkingHours calls this method for that side effect. On other devices standby
		// means the "off" wake lock is held, and displaystate is left unchanged.
		if (android.os.Build.MANUFACTURER.toUpperCase().equals("SONY"))
		{
			ap.displaystate = ToolboxSony.getDisplayState(context);
			if ( ap.displaystate == 0 )
				standby = true;
		} else if (ap.screen_wakelock_off != null && ap.screen_wakelock_off.isHeld() )
			standby = true;


		return standby;
	}

	public static String getCharsFromUml(String str)
	{
		// Only the listed named and numeric entities are decoded; any others stay as they are.
		String result = str.replace("&otilde;", "õ");
		result = result.replace("&#245;", "õ");
		result = result.replace("&Otilde;", "Õ");
		result = result.replace("&#213;", "Õ");
		result = result.replace("&auml;", "ä");
		result = result.replace("&#228;", "ä");
		result = result.replace("&Auml;", "Ä");
		result = result.replace("&#196;", "Ä");
		result = result.replace("&ouml;", "ö");
		result = result.replace("&#246;", "ö");
		result = result.replace("&Ouml;", "Ö");
		result = result.replace("&#214;", "Ö");
		result = result.replace("&uuml;", "ü");
		result = result.replace("&#252;", "ü");
		result = result.replace("&Uuml;", "Ü");
		result = result.replace("&#220;", "Ü");
		result = result.replace("&scaron;", "š");
		result = result.replace("&#353;", "š");
		result = result.replace("&Scaron;", "Š");
		result = result.replace("&#352;", "Š");
		result = result.replace("&zcaron;", "ž");
		result = result.replace("&#158;", "ž");
		result = result.replace("&Zcaron;", "Ž");
		result = result.replace("&#142;", "Ž");

		result = result.replace("&lt;", "<");
		result = result.replace("&gt;", ">");
		result = result.replace("&ndash;", "-");
		result = result.replace("&mdash;", "-");
		result = result.replace("&raquo;", "»");
		result = result.replace("&laquo;", "«");
		result = result.replace("&lsquo;", "'");
		result = result.replace("&rsquo;", "'");
		result = result.replace("&#39;", "'");
		result = result.replace("&quot;", "\"");
		// &amp; is decoded last, so "&amp;lt;" becomes the literal text "&lt;" rather than "<";
		// moving this line earlier would decode such text twice.
		result = result.replace("&amp;", "&");

		return result;
	}

	public static void startCommandService(final Context context)
	{
		// cid is a random tag from 0 to 99999 added to the frequency warning, so log lines from
		// different timers can be told apart.
		final int cid = new Random().nextInt(100000);
		final Intent icommand = new Intent(context, CommandService.class);
		final AppState ap = (AppState) context.getApplicationContext();
		ap.commandrunning = true;

		SharedPreferences prefs = context.getSharedPreferences("ee.melvenia.travelmm", 0);
		final String customerkey = prefs.getString("customerkey", "");

		Random randomGenerator2 = new Random();


		// The first run waits a random time below one period, then repeats every
		// COMMAND_REPEAT_MILLIS. The task runs on the shared timer thread, not the main thread.
		commandtimer.schedule(new TimerTask() {
			@Override
			public void run() {

					try
					{
						if ( ap.PLAYERACTIVE || Build.MANUFACTURER.toUpperCase().equals("SONY") || "wiscreen".equals("wiscreen") ||
								"wiscreen".endsWith("kiosk") || "wiscreen".endsWith("kioskmode") || customerkey.equals("") )
						{
							// From API 26 the listed build names start CommandService as a
							// foreground service; every other case first runs
							// CheckDeviceWorkingHours on this timer thread and then calls
							// startService.
							if ( Build.VERSION.SDK_INT >= 26 && ("wiscreen".startsWith("erpphoto") || "wiscreen".endsWith("kiosk") || "wiscreen".endsWith("kioskmode")) )
								context.startForegroundService(icommand);
							else
							{
								Utilities.CheckDeviceWorkingHours();
								context.startService(icommand);
							}

							long currentmills = SystemClock.elapsedRealtime();
							// Warns when this start comes less than half a period after the
							// previous one, which happens when more than one task was scheduled.
							// With a 60,000 ms period, a start at 120,000 after one at 100,000
							// falls below 130,000 and is logged.
							if ( currentmills < ap.lastcommandservicestart + Main.COMMAND_REPEAT_MILLIS/2)
								Eventlog.Logerror(0,TAG, "Commandtimer run at least twice as frequent as ordered"+cid);
							ap.lastcommandservicestart = currentmills;
						}
					} catch (Exception e) {
						Eventlog.Logerror(4,TAG, "startService(icommand) error:" + e.getMessage());
					}
			}
		}, randomGenerator2.nextInt(Main.COMMAND_REPEAT_MILLIS), Main.COMMAND_REPEAT_MILLIS);
	}


	public static void StartServices(final Context context, int start_interval_seconds)
	{
		Eventlog.Logerror(null, TAG, "StartServices");
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent restartintent;

		Utilities.SystemServiceInstalled(context);

		Random randomGenerator = new Random();


		restartintent = new Intent(context, SyncService.class);
		// FLAG_CANCEL_CURRENT makes a repeated StartServices call build a new PendingIntent
		// instead of updating the previous one.
		PendingIntent alarmIntentruntests2 = PendingIntent.getService(context, 0, restartintent, PendingIntent.FLAG_CANCEL_CURRENT);

		Calendar calendar2 = Calendar.getInstance();

		calendar2.add(Calendar.SECOND, start_interval_seconds);

		Eventlog.Logerror(null, TAG, "cal:" + calendar2.getTime().toString());

		// SyncService repeats every 1,800,000 ms (30 min), first firing start_interval_seconds
		// from now plus a random delay of up to 30 min, so devices started together do not sync at
		// the same moment.
		if ( Build.VERSION.SDK_INT >= 19 ) {
			Eventlog.Logerror(4, TAG, "SYNCC start currentmillis:" + System.currentTimeMillis());
			Eventlog.Logerror(4, TAG, "SYNCC start cal.getTimeInMillis():" + calendar2.getTimeInMillis());
			Eventlog.Logerror(4, TAG, "SYNCC start delay:" + ((calendar2.getTimeInMillis() - System.currentTimeMillis()) / 1000));
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar2.getTimeInMillis() + randomGenerator.nextInt(1800000),
					1800000,
					alarmIntentruntests2);
		} else {
			alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					calendar2.getTimeInMillis() + randomGenerator.nextInt(1800000),
					1800000,
					alarmIntentruntests2);
		}
		//If this is an erpphoto type application then use a Timer to send updates every 10sec
		if ( "wiscreen".startsWith("erpphoto") || "wiscreen".contains("kiosk") )
		{
			restartintent = new Intent(context, SyncService.class);
			restartintent.putExtra("wshttprequestsend", 1);

			Random randomGenerator2 = new Random();

				final Intent iupload = new Intent(context, SyncService.class);
				iupload.putExtra("wshttprequestsend", 1);

				Timer timerupload = new Timer("WS-upload");
				timerupload.schedule(new TimerTask() {
					public void run() {

						try {
							if ( Build.VERSION.SDK_INT >= 26 ) {
								Eventlog.Logerror(4, TAG, "start maint uploadservice");
								context.startForegroundService(iupload);
							} else
								context.startService(iupload);
						} catch ( Exception e )
						{
							Eventlog.Logerror(4, TAG, "startService(iupload) error:" + e.getMessage());
							Eventlog.Logerror(0, TAG, "context.startService(iupload);;", null, e,0,0);
						}
					}
				}, randomGenerator2.nextInt(10000), 10000);
		}

		Random randomGenerator1 = new Random();
		restartintent = new Intent(context, MaintenanceService.class);
		Calendar calendar = Calendar.getInstance();

		restartintent = new Intent(context, MaintenanceService.class);
		restartintent.putExtra("RESET_DOWNLOADS", 1);
		// The distinct data URIs make the two MaintenanceService intents differ under
		// Intent.filterEquals; both use request code 0, so without them the second PendingIntent
		// would match the first and FLAG_UPDATE_CURRENT would replace its extras.
		restartintent.setData(Uri.parse("myalarms://sshot"));
		// One-shot reset of downloads 3 s after this call.
		PendingIntent alarmIntentresetwiscreencontent = PendingIntent.getService(context, 0, restartintent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + 3000,
				alarmIntentresetwiscreencontent);

		restartintent = new Intent(context, MaintenanceService.class);

		restartintent.setData(Uri.parse("myalarms://maintenance"));

		Eventlog.Logerror(null, TAG, "calmaintenace:" + calendar.getTime().toString());
		PendingIntent alarmIntentmaint = PendingIntent.getService(context, 0,
				restartintent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Maintenance repeats every 8 h, first firing after a random delay within the first 8 h
		// (28,800,000 ms).
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis() + randomGenerator1.nextInt(28800000),
				8 * 3600 * 1000,alarmIntentmaint);

		restartintent = new Intent(context, UpdateService.class);
		PendingIntent alarmIntentupdate = PendingIntent.getService(context, 0, restartintent, PendingIntent.FLAG_CANCEL_CURRENT);

		Calendar calendar1 = Calendar.getInstance();

		calendar1.add(Calendar.SECOND, 60); // add 60sec

		Eventlog.Logerror(null, TAG, "calss:" + calendar1.getTime().toString());

		// UpdateService repeats every 18,000,000 ms (5 h), first firing 60 s from now plus up to 5
		// h of random delay.
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				calendar1.getTimeInMillis() + randomGenerator1.nextInt(18000000),
				18000000,
				alarmIntentupdate);

		restartintent = new Intent(context, WatchdogService.class);
		// FLAG_ONE_SHOT lets this PendingIntent be used only once. The RTC alarm below fires about
		// 17 s from now but does not wake a sleeping device.
		PendingIntent alarmIntentwatchdog = PendingIntent.getService(context, 0,
				restartintent, PendingIntent.FLAG_ONE_SHOT);


		Calendar calendar3 = Calendar.getInstance();

		calendar3.add(Calendar.SECOND, 17);

		Eventlog.Logerror(null, TAG, "calwd:" + calendar3.getTime().toString());

		alarmMgr.set(AlarmManager.RTC,
				calendar3.getTimeInMillis(),
				alarmIntentwatchdog);
	}

	public static boolean takeScreenshot(String savePath){
		boolean result = false;
		//if it has root permissions
		if(Root.isDeviceRooted()){

			Process process = null;
			try {
				//run the native command to capture
				process = Runtime.getRuntime().exec("su", null, null);
				java.io.OutputStream out = process.getOutputStream();
				// The screencap command goes to su's standard input without a newline, and closing
				// the stream ends the input so the shell runs it. The path is quoted and encoded
				// as ASCII.
				out.write(("/system/bin/screencap -p " + shellQuote(savePath)).getBytes("ASCII"));
				out.flush();
				out.close();
			} catch (IOException e) {
				Eventlog.Logerror(1,TAG,"takeScreenshot",e.getMessage());
			}

			try {
				if (process != null) {
					// True once the su process exits; neither the exit code nor the existence of
					// the file is checked, and unrooted devices always get false.
					process.waitFor();
					result = true;
				}
			} catch (InterruptedException e) {
				Eventlog.Logerror(1,TAG,"takeScreenshot",e.getMessage());
			}
		}
		return result;
	}


	public static void startScreenshot(final Context context, final int ssdelay)
	{
		new Thread(new Runnable() {
			public void run() {
				// Sleeps ssdelay seconds one second at a time, so an interrupt shortens only the
				// current second; zero or a negative delay starts the screenshot at once.
				for (int i = ssdelay; i > 0; i--) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

					}
				}
				Eventlog.Logerror(null, TAG,"start MaintenanceService screenshot");
				Intent restartintent = new Intent(context, MaintenanceService.class);
				restartintent.putExtra("TAKE_SCREENSHOT", 1);

				try {
					context.startService(restartintent);
				} catch ( Exception e )
				{
					Eventlog.Logerror(4, TAG, "start MaintenanceService error:" + e.getMessage());
				}
			}
		}).start();
	}

	public static void DefaultModeBroadcast(Context context)
	{
		// Broadcasts mode 1, then requests a screenshot 10 s later.
		Intent commandserviceintent = new Intent("COMMANDSERVICE_MODE_CHANGED");
		commandserviceintent.putExtra("changedmode",1);
		context.sendBroadcast(commandserviceintent);
		startScreenshot(context, 10);
	}

	public static void delTreeContent(String path) {
		try {
			File dir = new File(path);
			if (dir.isDirectory()) {
				// Deletes only direct children. A non-empty subdirectory is not deleted, the
				// directory itself stays, and every error, including a null listing, is swallowed.
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
				}
			}
		}
		catch(Exception e){}
	}

	public static String getSystemServiceFlavor(Context context)
	{
		String result = "";
		final PackageManager pm = context.getPackageManager();

		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		// The trailing dot means a package named exactly with the update prefix gives "", even
		// though SystemServiceInstalled accepts it; a package named with the prefix plus ".x"
		// gives "x".
		String findTag = "ee.melvenia.travelmm.update.";

		for (ApplicationInfo packageInfo : packages) {
			if ( packageInfo.packageName.startsWith(findTag) )
			{
				try {
					result = packageInfo.packageName.substring(findTag.length(),packageInfo.packageName.length());
				} catch (Exception e) {
					Eventlog.Logerror(0, TAG, "getSystemServiceFlavor",e.getMessage());
				}
				break;
			}
		}
		return result;

	}

	public static Object Deserialzise(String serializedString)
	{
		Object obj = null;
		try{
			// Any failure, such as a null input, invalid Base64 or an unknown class, returns null
			// without logging.
			byte[] buffer = Base64.decode(serializedString.getBytes(), Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			ObjectInputStream stream = new ObjectInputStream(bais);
			obj = stream.readObject();
		}catch (Exception e) {
		}

		return obj;
	}

	public static String Serialize(Object obj)
	{
		String result = "";
		try{

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream so = new ObjectOutputStream(bo);
			so.writeObject(obj);
			so.flush();
			// Base64.DEFAULT inserts line breaks and a trailing newline, which Deserialzise's
			// DEFAULT decode accepts. A non-serializable object gives "".
			result = new String(Base64.encode(bo.toByteArray(), Base64.DEFAULT));
	    }catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	public static void setGeotag(String photopath, Context context)
	{
		AppState ap = (AppState) context.getApplicationContext();
		// Without a stored location only a log line is written and the photo is left unchanged.
		if ( ap.location != null ) {
			double lat = ap.location.getLatitude();
			double lon = ap.location.getLongitude();
			Eventlog.Logerror(4, TAG, "setGeotag path:" + photopath + " coord:" + lat + " ," + lon);
			try {
				ExifInterface exifInterface = new ExifInterface(photopath);

				// Converts decimal degrees into EXIF rationals for degrees, minutes and
				// milliseconds of arc: 59.437 gives 59°, floor(0.437 × 60) = 26′, and the
				// remaining 0.0036667° × 3,600,000 ≈ 13,200, which is written over 1000, so about
				// 13.2″.
				double absLat = Math.abs(lat);
				int num1Lat = (int) Math.floor(absLat);
				int num2Lat = (int) Math.floor((absLat - num1Lat) * 60);
				double num3Lat = (absLat - ((double) num1Lat + ((double) num2Lat / 60))) * 3600000d;

				double absLon = Math.abs(lon);
				int num1Lon = (int) Math.floor(absLon);
				int num2Lon = (int) Math.floor((absLon - num1Lon) * 60);
				double num3Lon = (absLon - ((double) num1Lon + ((double) num2Lon / 60))) * 3600000d;

				exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, num1Lat + "/1," + num2Lat + "/1," + num3Lat + "/1000");
				exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, num1Lon + "/1," + num2Lon + "/1," + num3Lon + "/1000");

				// The tests are strict, so a latitude of exactly 0 is tagged S and a longitude of
				// exactly 0 is tagged W. Only IOException is caught.
				if (lat > 0) {
					exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
				} else {
					exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
				}

				if (lon > 0) {
					exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
				} else {
					exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
				}

				exifInterface.saveAttributes();

			} catch (IOException e) {
				Eventlog.Logerror(0,TAG,"setGeotag()",e.getLocalizedMessage(),e,0,0);
			}
		} else
			Eventlog.Logerror(4, TAG, "setGeotag location=null");
	}

	public static String getMd5OfFile(String file) {
		InputStream inputStream = null;
		StringBuilder hexString = new StringBuilder();
		try {
			inputStream = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int numRead = 0;
			// Reads the file in 1 KiB chunks until read returns -1; any Throwable is printed, and
			// since the hex string is built only after the digest completes, a failure returns "".
			while (numRead != -1) {
				numRead = inputStream.read(buffer);
				if (numRead > 0)
					digest.update(buffer, 0, numRead);
			}
			inputStream.close();
			byte[] md5Bytes = digest.digest();
			for (int i = 0; i < md5Bytes.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the first, so byte
				// 0x0a gives "10a" and then "0a".
				hexString.append(Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return hexString.toString().toLowerCase();
	}

	public static String getMd5OfString(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the string's bytes in the platform default charset and pads each byte to two
            // lowercase hex digits, so the output has the same format as getMd5OfFile.
            byte[] array = md.digest(md5.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                StringBuilder first = new StringBuilder(Integer.toHexString((anArray) & 0xFF));
                while (first.length() < 2) {
                    first.insert(0, "0");
                }
                sb.append(first);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Eventlog.Logerror(0,TAG,"getMd5OfString",e.getMessage());
            return "";
        }

    }
	public static void PrepError(int errortype)
	{
		AppState ap = (AppState) AppState.getAppContext();
		// The error count lives in AppState and is reset only when a recovery reboot is triggered.
		ap.preperrorcount++;
		if ( ap.preperrorcount >= 10 )
		{
			// Allows at most one recovery reboot per hour of uptime. If the count reaches 10 at
			// uptime 7,200,000 ms with the marker at 0, then 0 + 3,600,000 < 7,200,000 and the
			// reboot starts. Inside the hour the count keeps rising and each further error checks
			// again.
			if ( ap.lastpreprecoveryreboot+3600000 < SystemClock.elapsedRealtime())
			{
					Eventlog.Logerror(0, TAG, "PrepErrorCount >= 10", "ap.preperrorcount:" + ap.preperrorcount + " ap.lastpreprecoveryreboot:" + ap.lastpreprecoveryreboot + " currenttime:" + SystemClock.elapsedRealtime());

					SharedPreferences prefs = AppState.getAppContext().getSharedPreferences("ee.melvenia.travelmm.options", 0);
					SharedPreferences.Editor editor = prefs.edit();
					// The marker is elapsedRealtime, which counts from boot, and it is written to
					// preferences as well as to AppState.
					editor.putLong("lastpreprecoveryreboot", SystemClock.elapsedRealtime());
					editor.apply();
					ap.lastpreprecoveryreboot = SystemClock.elapsedRealtime();
					ap.preperrorcount = 0;

					RecoveryReboot(AppState.getAppContext());
			}
		}

	}

	public static void setAudiovolume(Context context, int level)
	{
		AppState ap = (AppState) context.getApplicationContext();
		// With headsetaudioonly set and no headset connected, non-zero levels are ignored, but
		// level 0 always applies, so muting works.
		if ( !ap.headsetaudioonly || HeadsetConnected(context) || level == 0)
		{
			if (!android.os.Build.MANUFACTURER.toUpperCase().equals("SONY")) {
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// level is a percentage of the music stream maximum, truncated: maximum 15 at
				// level 50 gives 7.5, set as 7. Flags 0 show no volume UI. The vendor path passes
				// the raw percentage to the toolbox.
				final float volume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * level / 100;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						(int) (volume),
						0);
			} else
				ToolboxSony.setAudioLevel(context.getApplicationContext(),level);
		}
	}

	public static void setAudioMute(Context context, boolean status)
	{
		AppState ap = (AppState) context.getApplicationContext();

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Muting sets 0 at once; unmuting fades back to ap.useraudiovolume instead of jumping.
		if ( status )
			setAudiovolume(context, 0);
		else {
			Fade(context, "in", false,ap.useraudiovolume);
		}
	}

	// Ramps the volume up ("in") or down towards zero in small steps on a background thread
	private static void Fade(final Context context, final String fadetype, final boolean fast, int level)
	{
		// A fade-in first sets 0 so the ramp starts from silence; a fade-out starts from level
		// without setting it first.
		final float vol = level;
		if ( "in".equals(fadetype) )
			setAudiovolume(context, 0);

		new Thread(new Runnable() {
			int count = 0;
			float fadevolin = 0;
			float fadevolout = vol;
			int steps = 100;

			// Takes 100 steps of 20 ms (about 2 s), or 50 steps (about 1 s) when fast. Each step
			// moves level/steps: level 60 over 100 steps adds 0.6 per step, truncated to whole
			// percent. Values are clamped to 0 to 100, each step goes through setAudiovolume and
			// its headset rule, and a failing step is skipped.
			public void run() {
				if ( fast )
					steps = 50;
				while ( count < steps )
				{
					try {
						count++;
						Thread.sleep(20);
						if ( "in".equals(fadetype) )
						{
							fadevolin += vol / steps;
							if ( fadevolin > 100 )
								fadevolin = 100;
							setAudiovolume(context, (int) fadevolin);
						} else
						{
							fadevolout -= vol / steps;
							if ( fadevolout < 0 )
								fadevolout = 0;
							setAudiovolume(context, (int) fadevolout);
						}
					} catch (Exception e) {
					}
				}
			}
		}, "WS-gen-audio-fade").start();
	}

	public static boolean PowerConnected(Context context)
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the current sticky battery intent without registering anything.
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		// How are we charging?
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

		// Only USB and AC count as connected; wireless charging, unplugged (0) and a missing extra
		// (-1) all give false.
		if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB)
			return true;
		else
			if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC)
				return true;

		return false;
	}
	public static boolean HeadsetConnected(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean result = false;
		if (audioManager != null) {
			// From API 23 the output devices are scanned for wired or Bluetooth audio types; older
			// versions use the AudioManager state flags. A null AudioManager gives false.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			{
				AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
				for (AudioDeviceInfo i : devices) {
					if (i.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
							i.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || i.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || i.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ) {
						result = true;
						break;
					}
				}

			} else
			{
				if ( audioManager.isWiredHeadsetOn() )
					result = true;
				else
					if ( audioManager.isBluetoothScoOn() )
						result = true;
				else
					if ( audioManager.isBluetoothA2dpOn() )
						result = true;
			}

		}

		return result;
	}

	// Places a touch-swallowing overlay over the status bar so it cannot be pulled down
	public static void preventStatusBarExpansion(Context context)
	{
		// context must be an Activity or the cast throws. The TYPE_SYSTEM_ERROR window needs the
		// system alert window permission. Each call adds another overlay and none is removed here.
		WindowManager manager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Activity activity = (Activity) context;

		WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
		localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		localLayoutParams.gravity = 48; // Gravity.TOP
		// Not focusable and not touch-modal, so touches outside the strip reach the windows below,
		// while touches on it are swallowed by customViewGroup.
		localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

		// The height comes from the platform status_bar_height dimension; if that is missing, the
		// height is 0 and the overlay covers nothing.
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if ( resId > 0 )
			localLayoutParams.height = activity.getResources().getDimensionPixelSize(resId);
		else
			localLayoutParams.height = 0;

		localLayoutParams.format = -2; // PixelFormat.TRANSPARENT

		customViewGroup view = new customViewGroup(context);
		manager.addView(view, localLayoutParams);
	}

	public static boolean isLocationEnabled(Context context)
	{
		// From API 19 this reads LOCATION_MODE, and a missing setting counts as disabled; older
		// versions treat any non-empty allowed-providers list as enabled.
		if ( Build.VERSION.SDK_INT >= 19 )
		{
			try {
				return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
			} catch (Settings.SettingNotFoundException e) {
				return false;
			}
		}
		return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
	}

	public static void CheckDeviceWorkingHours()
	{
		// An empty workinghours preference makes the whole method do nothing, including the server
		// time check below.
		String workinghoursstr = AppState.getAppContext().getSharedPreferences("ee.melvenia.travelmm.options", 0).getString("workinghours", "");
		final AppState ap = (AppState) AppState.getAppContext().getApplicationContext();
		try {
			if ( !workinghoursstr.isEmpty() )
			{
				Workinghours workinghours = new Workinghours(workinghoursstr);
				Calendar calendar = Calendar.getInstance();
				long tzoffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
				// Adding the zone and DST offsets to UTC millis and taking the remainder by
				// 86,400,000 gives millis since local midnight. At UTC+1 with one hour of DST,
				// 21:30 UTC becomes 00:30 local, which is 1,800,000, and ValidTime decides from
				// that.
				long localtime = calendar.getTimeInMillis() + tzoffset;
				boolean standby = !workinghours.ValidTime(localtime % 86400000L);

				// A clock earlier than this moment is considered wrong
				if ( localtime > 1606058446067L )
				{
					// Called for its side effect of refreshing ap.displaystate on the vendor path;
					// its return value is not used.
					getStandbyState(AppState.getAppContext());
					Eventlog.Logerror(4, TAG, "STANDBY: " + ap.STANDBY);
					Eventlog.Logerror(4, TAG, "standby: " + standby);
					Eventlog.Logerror(4, TAG, "ap.displaystate: " + ap.displaystate);
					Eventlog.Logerror(4, TAG, "ap.DISPLAYMANUALOVERRIDE: " + ap.DISPLAYMANUALOVERRIDE);
					Eventlog.Logerror(4, TAG, "ap.systemserviceinstalled: " + ap.systemserviceinstalled);

					// Acts only when STANDBY disagrees with the schedule, and never while
					// DISPLAYMANUALOVERRIDE is set. Switching on also resends the current mode.
					if ( ap.STANDBY && !standby && !ap.DISPLAYMANUALOVERRIDE )
					{
						Eventlog.Logerror("Utilities", Event.TURNDISPLAYONAUTOMATICALLY);
						TurnOnDisplay(AppState.getAppContext());
						ModeChange(ap.MODE);
					} else if ( !ap.STANDBY && standby && !ap.DISPLAYMANUALOVERRIDE )
					{
						// An automatic switch-off happens only in mode 1; it then sets mode -1 and
						// reports it. In any other mode the switch-off is logged as cancelled.
						if ( ap.MODE == 1 )
						{
							Eventlog.Logerror(null, TAG, "CheckDeviceWorkingHours: turn off tz:" + workinghoursstr);
							Eventlog.Logerror("Utilities", Event.TURNDISPLAYOFFAUTOMATICALLY);
							TurnOffDisplay(AppState.getAppContext(), workinghours.getNextTurnOnDelay());
							ap.MODE = -1;
							ModeChange(ap.MODE);
						} else
							Eventlog.Logerror("Utilities", Event.TURNDISPLAYOFFAUTOMATICALLYCANCELLED);
					}

					// A second check on the reported display state catches a screen left in the
					// wrong state even when STANDBY already matched the schedule.
					if ( ap.displaystate == 0 && !standby && !ap.DISPLAYMANUALOVERRIDE )
					{
						Eventlog.Logerror(1, TAG, "Display is still off, turn on");
						TurnOnDisplay(AppState.getAppContext());
					} else if ( ap.displaystate == 1 && standby && !ap.DISPLAYMANUALOVERRIDE )
					{
						Eventlog.Logerror(1, TAG, "Display is still on, turn off");
						TurnOffDisplay(AppState.getAppContext(), workinghours.getNextTurnOnDelay());
					}

					// While the schedule says standby, the mode is forced to -1 and the player
					// flag is cleared, so playback does not continue on a dark screen.
					if ( standby && (ap.PLAYERACTIVE || ap.MODE != -1) )
					{
						Eventlog.Logerror(1, TAG, "Display is standy state, player still active ap.MODE:" + ap.MODE + " ap.PLAYERACTIVE:" + ap.PLAYERACTIVE);
						if ( ap.MODE != -1 )
						{
							ap.MODE = -1;
							ModeChange(ap.MODE);
						}
						if ( ap.PLAYERACTIVE )
							ap.PLAYERACTIVE = false;
					}
					// wrongclocksent makes the WRONGCLOCK event fire once per run of implausible
					// clock readings; a plausible reading clears it.
					ap.wrongclocksent = false;
				} else if ( !ap.wrongclocksent )
				{
					ap.wrongclocksent = true;
					Eventlog.Logerror("Utilities", Event.WRONGCLOCK);
				}

				// Fetch the server time once to compare it with the device clock
				if ( ap.serverdatetime <= 0 )
				{
					// Starts a background thread on each call while serverdatetime is still unset,
					// so a failed fetch is retried on the next check. Once a value is stored, the
					// comparison is not repeated.
					new Thread(new Runnable() {
						public void run() {
							try {
								// The host comes from the hosttime preference, with a fixed
								// default, and the query asks for the server date and time.
								String response = Utilsnet.DownloadTextNoSsl(AppState.getAppContext().getSharedPreferences("ee.melvenia.travelmm.options", 0).getString("hosttime", "http://timeserver.example/Handler.aspx") + "?tegevus=serverdatetime");
								if ( !response.isEmpty() )
								{
									NodeList nodes = XMLfunctions.XMLfromString(response).getElementsByTagName("ServerDateTime");
									if ( nodes.getLength() == 1 )
									{
										// Expects exactly one ServerDateTime node whose
										// CurrentDateTime holds six '#'-separated fields: day,
										// month, year, hour, minute and second. Any other shape is
										// silently ignored.
										String[] parts = XMLfunctions.getValue((Element) nodes.item(0), "CurrentDateTime").split("#");
										if ( parts.length == 6 )
										{
											// The fields are rebuilt as dd-MM-yyyy HH:mm:ss and
											// parsed in the device's default time zone.
											Date serverdate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
													.parse(parts[0] + "-" + parts[1] + "-" + parts[2] + " " + parts[3] + ":" + parts[4] + ":" + parts[5]);
											try {
												ap.serverdatetime = serverdate.getTime();
											} catch (Exception e1) {
												e1.printStackTrace();
												Eventlog.Logerror(1, TAG, "set ap.serverdatetime", e1.getMessage());
											}
											if ( ap.serverdatetime > 0 )
											{
												long currenttime = Calendar.getInstance().getTimeInMillis();
												// Only a difference above 5000 ms is reported, with
												// the gap in seconds.
												if ( Math.abs(ap.serverdatetime - currenttime) > 5000 )
													Eventlog.Logerror("Utilities", Event.WRONGCLOCK, "The difference is " + Math.abs((ap.serverdatetime - currenttime) / 1000.0F) + "s");
											}
										}
									}
								}
							} catch (Exception e1) {
								e1.printStackTrace();
								Eventlog.Logerror(1, TAG, "WS-srv-tm", e1.getMessage());
							}
						}
					}, "WS-srv-tm").start();
				}
			}
		} catch (Exception e) {
			Eventlog.Logerror(0, TAG, "CheckWorkingHours", e.getMessage());
		}
	}

	private static void ModeChange(int mode)
	{
		// The mode broadcast is suppressed when the userview preference is true, but the
		// screenshot 5 s later is requested either way.
		if ( !AppState.getAppContext().getSharedPreferences("ee.melvenia.travelmm.options", 0).getBoolean("userview", false) )
		{
			Eventlog.Logerror(null, TAG, "new mode sent:" + mode);
			Intent commandserviceintent = new Intent("COMMANDSERVICE_MODE_CHANGED");
			commandserviceintent.putExtra("changedmode", mode);
			AppState.getAppContext().sendBroadcast(commandserviceintent);
		}
		startScreenshot(AppState.getAppContext(), 5);
	}

	/**
	 * Great-circle distance by the haversine formula, in kilometres by default. From (0,0) to
	 * (0,1) the central angle is about 0.0174533 rad, times 6367 gives about 111.12 km.
	 */
	public static class GeoCodeCalc
	{
		public static final double EarthRadiusInMiles = 3956.0;
		public static final double EarthRadiusInKilometers = 6367.0;
		public static double ToRadian(double val) {
			return val * (Math.PI / 180);
		}
		public static double CalcDistance(double lat1, double lng1, double lat2, double lng2) {
			return CalcDistance(lat1, lng1, lat2, lng2, GeoCodeCalcMeasurement.Kilometers);
		}

		public static double DiffRadian(double val1, double val2) {
			return ToRadian(val2) - ToRadian(val1);
		}
		public static double CalcDistance(GPScoordinate s1, GPScoordinate s2) {
			double result = 0;
			// A null coordinate gives 0, which cannot be told apart from two identical points.
			if (s1 != null && s2 != null)
				result = CalcDistance(s1.Latitude, s1.Longitude, s2.Latitude, s2.Longitude, GeoCodeCalcMeasurement.Kilometers);
			return result;
		}

		public static double CalcDistance(double lat1, double lng1, double lat2, double lng2, GeoCodeCalcMeasurement m) {
			// Any value other than Kilometers, including null, selects the mile radius.
			double radius = m == GeoCodeCalcMeasurement.Kilometers ? EarthRadiusInKilometers : EarthRadiusInMiles;
			// Math.min(1, …) keeps the asin argument from exceeding 1 through rounding, which
			// would otherwise give NaN for nearly antipodal points.
			return radius * 2 * Math.asin(Math.min(1, Math.sqrt(
					(Math.pow(Math.sin((DiffRadian(lat1, lat2)) / 2.0), 2.0) + Math.cos(ToRadian(lat1)) * Math.cos(ToRadian(lat2)) * Math.pow(Math.sin((DiffRadian(lng1, lng2)) / 2.0), 2.0)))));
		}
	}

	/**
	 * Each constant's toString returns its own label, and each constant also declares an intValue:
	 * 0 for Miles, 1 for Kilometers.
	 */
	public enum GeoCodeCalcMeasurement
	{
		Miles{
			public String toString() {
				return stringValue;
			}
			private String stringValue = "Miles";
			private int intValue = 0;

		},
		Kilometers{
			public String toString() {
				return stringValue;
			}
			private String stringValue = "Kilometers";
			private int intValue = 1;
		}
	}
}
