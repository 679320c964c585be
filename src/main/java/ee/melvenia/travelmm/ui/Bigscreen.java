package ee.melvenia.travelmm.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Player;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.serv.DirectcommandServerService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilities;

/**
 * Bigscreen mode (4). Shows the bigscreen splash, listens for remotes through
 * DirectcommandServerService and plays each commanded item of the synced item table in slot 1 of
 * a Bigscreen_frame. Commands without an item (disconnect, spotify_pause) are only logged.
 */
public class Bigscreen extends Player_base {
	private static final String TAG = "Bigscreen";
	private Bigscreen_frame frame;

	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int itemid = intent.getIntExtra(DirectcommandServerService.ITEMID, 0);
			Eventlog.Logerror(null, TAG, "command:" + intent.getStringExtra(DirectcommandServerService.COMMAND) + " itemid:" + itemid);
			ItemDbAdapter itemDB = new ItemDbAdapter(Bigscreen.this);
			itemDB.open();
			Itemtype type = Itemtype.fromInt(itemDB.getItemType(itemid));
			String filename = itemDB.getFilename(itemid);
			itemDB.close();
			if (type == null || type == Itemtype.NULL)
				return;
			// media come from the host download folder, or from the local one in cache mode (as in ui.Video)
			SharedPreferences options = getSharedPreferences("ee.melvenia.travelmm.options", Activity.MODE_PRIVATE);
			String downloadpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
			String path = options.getBoolean("cachemode", false) ? downloadpath : options.getString("hostdownload", "");
			// the item of its type with its attributes, as the player builds it
			Playeritem item = Player.newItem(Bigscreen.this, type, 1, itemid, 0, 0, filename, path, downloadpath, ((AppState) getApplication()).currentlanguageid, 0, 0, null, null, 0, 0, false);
			Player.setItemAttributes(Bigscreen.this, itemDB.open(), item, itemid, 0, 1, 0);
			itemDB.close();
			frame.prepareNextScene(item);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utilities.OrientationChange(this, getIntent().getIntExtra("orientation", 0));
		LinearLayout main = new LinearLayout(this);
		Bigscreen_splash splash = new Bigscreen_splash(this);
		main.addView(splash.splashscreen, splash.splashparam);
		LinearLayout multi = new LinearLayout(this);
		LinearLayout slot = new LinearLayout(this);
		multi.addView(slot, new LinearLayout.LayoutParams(-1, -1));
		// Bigscreen_frame sizes each item to the slot's measured size, but the slot is put on
		// screen only with the first item: measure it once to the screen here
		DisplayMetrics dm = getResources().getDisplayMetrics();
		multi.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		setContentView(main);
		frame = new Bigscreen_frame(this, slot, splash.splashscreen, 1, multi, splash.splashparam, main);
		registerReceiver(commandReceiver, new IntentFilter(DirectcommandServerService.DIRECTCOMMANDSERVERCOMMAND));
		startService(new Intent(this, DirectcommandServerService.class));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(commandReceiver);
		super.onDestroy();
	}
}
