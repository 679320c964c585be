package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.update.Updater;
import ee.melvenia.travelmm.update.Utilsupdate;

/**
 * Started by the update alarm every 5 h: asks the update server for the app version and, when it
 * is newer than the installed one, downloads the apk and installs it.
 */
public class UpdateService extends Service {

	private static final String TAG = "UpdateService";
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				int versioncode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				Updater updater = new Updater(null, versioncode, UpdateService.this);
				// CheckandDownload takes an equal version too, so only a newer one goes on to it
				if (versioncode < updater.CheckVersion()) {
					String apk = updater.CheckandDownload();
					Eventlog.Logerror(4, TAG, "update apk:" + apk);
					// without root the package installer is shown, as the service menu does
					if (apk != null && !Utilsupdate.InstallApk(apk, 1, UpdateService.this))
						Utilsupdate.InstallApkManually(apk, UpdateService.this);
				}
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
		HandlerThread thread = new HandlerThread("UpdateThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Eventlog.Logerror(null, TAG, "service starting");

		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);

		// not restarted when killed, the alarm starts it again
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
}
