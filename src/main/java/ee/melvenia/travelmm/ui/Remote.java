package ee.melvenia.travelmm.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.LinearLayout;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Channel;
import ee.melvenia.travelmm.lib.Channels;
import ee.melvenia.travelmm.lib.DeviceControl;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.serv.BigscreenLoadService;
import ee.melvenia.travelmm.serv.DirectcommandClientService;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilities;

/**
 * Remote mode (5). Shows the remote splash until DirectcommandClientService is bound, then the
 * movie channel in Remote_content. The bigscreen toggle of DeviceControl connects to the last
 * bigscreen that BigscreenLoadService reported for the customer, or disconnects.
 */
public class Remote extends Player_base {
	private static final String TAG = "Remote";
	private LinearLayout dataarea;
	private Remote_splash splash;
	private DirectcommandClientService directcommand;
	private String bigscreenip;

	private BroadcastReceiver bigscreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			bigscreenip = intent.getStringExtra(BigscreenLoadService.IP);
			Eventlog.Logerror(null, TAG, "bigscreen:" + intent.getStringExtra(BigscreenLoadService.NUMBER) + " ip:" + bigscreenip);
		}
	};

	private ServiceConnection directcommandConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			directcommand = ((DirectcommandClientService.LocalBinder) service).getService();
			dataarea.removeView(splash.splashscreen);
			new Remote_content(Remote.this, new Channels(Remote.this, new Channel(Itemtype.MOVIE.getValue(), "Movies", Channel.SOURCE_LOCAL)), dataarea, directcommand);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utilities.OrientationChange(this, getIntent().getIntExtra("orientation", 0));
		setContentView(R.layout.remote);
		dataarea = (LinearLayout) findViewById(R.id.dataarea);
		splash = new Remote_splash(this);
		dataarea.addView(splash.splashscreen, splash.splashparam);
		new DeviceControl(this).setDevicecontrolListener(new DeviceControl.DevicecontrolListener() {
			@Override
			public void Connect(DeviceControl.DevicecontrolEvent evt) {
				// no bigscreen listed yet: there is nothing to connect to
				if (bigscreenip != null)
					startService(new Intent(Remote.this, DirectcommandClientService.class).putExtra("ip", bigscreenip));
			}

			@Override
			public void Disconnect() {
				// not bound yet: no connection has been made to close
				if (directcommand != null)
					directcommand.Disconnect();
			}

			@Override
			public void setBrightness(DeviceControl.DevicecontrolEvent evt) {
			}

			@Override
			public void setVolume(DeviceControl.DevicecontrolEvent evt) {
			}
		});
		// BigscreenLoadService reports only new, changed or deleted bigscreens: listen before starting it
		IntentFilter filter = new IntentFilter(BigscreenLoadService.BIGSCREENNEW);
		filter.addAction(BigscreenLoadService.BIGSCREENCHANGED);
		registerReceiver(bigscreenReceiver, filter);
		startService(new Intent(this, BigscreenLoadService.class));
		bindService(new Intent(this, DirectcommandClientService.class), directcommandConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(bigscreenReceiver);
		unbindService(directcommandConnection);
		super.onDestroy();
	}
}
