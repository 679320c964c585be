package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Exchange;

/**
 * Started by Utilities.startCommandService every COMMAND_REPEAT_MILLIS and kept running between
 * starts. Each start polls the device settings through Exchange on the service thread; what
 * Exchange reports goes on to the one who acts on it: the mode to Main as
 * COMMANDSERVICE_MODE_CHANGED, the GPS mode to GpsService, a layout change to the player. With no
 * customer key nothing is polled and the screen stays on its mode.
 */
public class CommandService extends Service implements Exchange.ModeChangeListener {

	private static final String TAG = "CommandService";
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			String customerkey = getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE).getString("customerkey", "");
			if (customerkey.length() > 0) {
				// A new Exchange points XMLfunctions at the stored host, so a Hosturl stored by the
				// previous poll is the one asked now.
				Exchange exchange = new Exchange(CommandService.this);
				exchange.setModeChangeListener(CommandService.this);
				exchange.ExchangeFastTimerMethod();
				exchange.Close();
			}
		}
	}

	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread("CommandThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		// the services that run while the app runs, started once
		SharedPreferences options = getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
		startService(new Intent(this, NetconnectionService.class));
		startService(new Intent(this, SensorService.class));
		if (options.getInt("gpsmode", 0) > 0)
			startService(new Intent(this, GpsService.class).putExtra("gpsmode", options.getInt("gpsmode", 0)));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Eventlog.Logerror(null, TAG, "service starting");

		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);

		return START_STICKY;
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
	 * Exchange reports before it stores the new settings, so the broadcast is posted to run after
	 * the poll: the screen it opens (Seatnumber reads the number) sees the stored values. Like
	 * Utilities.ModeChange, nothing is sent while the user is on a signup view.
	 */
	@Override
	public void ModeChanged(final Exchange.ModeEvent event) {
		Eventlog.Logerror(null, TAG, "mode changed:" + event.getMode());
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE).getBoolean("userview", false)) {
					Intent intent = new Intent("COMMANDSERVICE_MODE_CHANGED");
					intent.putExtra("changedmode", event.getMode());
					sendBroadcast(intent);
				}
			}
		});
	}

	@Override
	public void GPSModeChanged(Exchange.GPSModeEvent event) {
		Eventlog.Logerror(null, TAG, "gpsmode changed:" + event.getGPSMode());
		startService(new Intent(this, GpsService.class).putExtra("gpsmode", event.getGPSMode()));
	}

	@Override
	public void OrientationChanged(Exchange.OrientationEvent event) {
		Eventlog.Logerror(null, TAG, "orientation changed:" + event.getOrientation());
	}

	/**
	 * Posted like the mode, so the player reads the new devicelayoutid.
	 */
	@Override
	public void DevicelayoutChanged(Exchange.LayoutchangeEvent event) {
		Eventlog.Logerror(null, TAG, "devicelayout changed");
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(new Intent(SyncService.SYNC_DEVICELAYOUT_COMPLETE));
			}
		});
	}

	@Override
	public void DeviceTimezoneChanged(Exchange.TimezonechangeEvent event) {
		Eventlog.Logerror(null, TAG, "timezone changed");
	}
}
