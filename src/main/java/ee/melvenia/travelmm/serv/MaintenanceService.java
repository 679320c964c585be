package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import ee.melvenia.travelmm.data.EventlogDbAdapter;
import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.ui.Main;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;

import java.util.ArrayList;

/**
 * One job per start, run on the service thread: RESET_DOWNLOADS (alarm myalarms://sshot, at the
 * start of the services), TAKE_SCREENSHOT (Utilities.startScreenshot) or the periodic maintenance
 * (alarm myalarms://maintenance, every 8 h).
 */
public class MaintenanceService extends Service {

	private static final String TAG = "MaintenanceService";
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private AppState ap;

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Intent intent = (Intent) msg.obj;
			try {
				if (intent.getIntExtra("RESET_DOWNLOADS", 0) > 0)
					ResetDownloads();
				else if (intent.getIntExtra("TAKE_SCREENSHOT", 0) > 0)
					TakeScreenshot();
				else if (intent.getData() != null && "maintenance".equals(intent.getData().getHost()))
					Maintenance();
			} catch (Exception e) {
				Eventlog.Logerror(0, TAG, "handleMessage()", e.getMessage());
			}
			// Stop the service using the startId, so that we don't stop
			// the service in the middle of handling another job
			stopSelf(msg.arg1);
		}
	}

	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread("MaintenanceThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Eventlog.Logerror(null, TAG, "service starting");
		ap = (AppState) getApplicationContext();

		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);

		// not restarted when killed, the alarms start it again
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mServiceLooper.quit();
		Eventlog.Logerror(null, TAG, "service done");
	}

	/**
	 * Downloads flagged started (complete=1) were cut off when the app stopped: the flags go back
	 * to 0 and each file is requested again from DownloadService, which resumes the part on disk.
	 */
	private void ResetDownloads() {
		String hostdownload = getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE).getString("hostdownload", "");
		ArrayList<Intent> downloads = new ArrayList<Intent>();

		ItemDbAdapter itemsDb = new ItemDbAdapter(this);
		itemsDb.open();
		Cursor items = itemsDb.fetchItems();
		try {
			while (items.moveToNext()) {
				if (items.getInt(items.getColumnIndex("complete")) == 1) {
					String filename = items.getString(items.getColumnIndex("filename"));
					Intent download = new Intent(this, DownloadService.class);
					download.putExtra("itemid", items.getInt(items.getColumnIndex("itemid")));
					download.putExtra("fileversion", items.getInt(items.getColumnIndex("fileversion")));
					download.putExtra("filename", filename);
					download.putExtra("downloadurl", hostdownload + "/" + filename);
					downloads.add(download);
				}
			}
		} finally {
			items.close();
		}
		int count = itemsDb.resetFilecomplete();
		itemsDb.close();
		Eventlog.Logerror(null, TAG, "reset downloads count:" + count);

		for (Intent download : downloads)
			startService(download);
	}

	/**
	 * With root the screen is captured here and posted as devicescreenshot; otherwise the screen
	 * on top (a Player_base) is asked to take it with CANTTAKE_SCREENSHOT. Requests closer than
	 * SCREENSHOT_REPEAT_MILLIS to the last one are dropped.
	 */
	private void TakeScreenshot() {
		long now = SystemClock.elapsedRealtime();
		if (ap.lastscreenshot > 0 && now < ap.lastscreenshot + Main.SCREENSHOT_REPEAT_MILLIS) {
			Eventlog.Logerror(null, TAG, "screenshot skipped");
			return;
		}
		ap.lastscreenshot = now;

		String customerkey = getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE).getString("customerkey", "");
		String foldername = getCacheDir().getAbsolutePath();
		String filename = "sshot_" + customerkey + ".png";

		if (Utilities.takeScreenshot(foldername + "/" + filename)) {
			Eventlog.Logerror(null, TAG, "screenshot post:" + XMLfunctions.PostImage(customerkey, foldername + "/" + filename));
		} else {
			Intent intent = new Intent("CANTTAKE_SCREENSHOT");
			intent.putExtra("CANTTAKE_SCREENSHOT_PATH", foldername);
			intent.putExtra("CANTTAKE_SCREENSHOT_FILENAME", "screenshot.png");
			intent.putExtra("CANTTAKE_SCREENSHOT_DEVICEID", customerkey);
			sendBroadcast(intent);
		}
	}

	/**
	 * fetchEvents prunes the stored event log once it holds more than 5000 rows, RemoveDuplicates
	 * clears item rows left twice, and the files left in the cache folder (screenshots) are
	 * deleted; the cache and free space are logged.
	 */
	private void Maintenance() {
		Eventlog.Logerror(null, TAG, "maintenance");

		EventlogDbAdapter edb = new EventlogDbAdapter(this);
		edb.open();
		Cursor events = edb.fetchEvents();
		if (events != null)
			events.close();
		edb.close();

		ItemDbAdapter itemsDb = new ItemDbAdapter(this);
		itemsDb.open();
		itemsDb.RemoveDuplicates();
		itemsDb.close();

		Utilities.delTreeContent(getCacheDir().getAbsolutePath());

		Eventlog.Logerror(4, TAG, "cached:" + Main.CACHEDSIZE + " data free:" + Utilities.DiscspaceDatafree()
				+ "MB external free:" + Utilities.DiscspaceExternalfree() + "MB memory free:" + Utilities.GetFreeMemory() + "MB");
	}
}
