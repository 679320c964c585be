package ee.melvenia.travelmm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.serv.SyncService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;

import java.util.ArrayList;

/**
 * The player screen. Lays out the slots of the device layout (option devicelayoutid) and runs one
 * Player_frame in each. A frame of the layout splits its area into columns x rows cells; the first
 * column and row take firstwidth/firstheight percent (a value up to 1 is a fraction, 0 splits
 * evenly) and the others share the rest. A cell holding a child frame (parent frame and parent
 * cell number) is split again, every other cell is a slot, numbered from 1 in that order. Frames
 * with parentslot above 100 are free slots of that number laid over the others.
 */
public class Player2 extends Player_base {
	private static final String TAG = "ui.Player2";
	private static final long HEARTBEATINTERVAL = Main.PLAYERWATCHDOGTIMEOUT / 2;
	private AppState ap;
	private RelativeLayout mainlayout;
	private final ArrayList<Player_frame> frames = new ArrayList<Player_frame>();
	private int slotcounter = 0;
	private final Handler heartbeathandler = new Handler();

	private final Runnable heartbeat = new Runnable() {
		@Override
		public void run() {
			// Main's player watchdog restarts the player when these stop coming
			sendBroadcast(new Intent("wiscreen.intent.action.PLAYERHEARTBEAT"));
			for (Player_frame frame : frames) frame.sendStatus();
			heartbeathandler.postDelayed(this, HEARTBEATINTERVAL);
		}
	};

	private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) return;
			Eventlog.Logerror(null, TAG, "receive " + action);
			int slot = intent.getIntExtra("slot", -100);
			switch (action) {
				case "wiscreen.intent.action.PLAYER_CLOSE":
					finish();
					break;
				case "PLAYER_PAUSE":
					// slot -100 means every slot
					for (Player_frame frame : frames)
						if (slot == -100 || frame.myslot == slot) frame.pause();
					break;
				case "PLAYER_RESUME":
					boolean noshowscene = intent.getBooleanExtra("noshowscene", false);
					for (Player_frame frame : frames)
						if (slot == -100 || frame.myslot == slot) frame.resume(noshowscene);
					break;
				case "COMMANDSERVICE_ITEMSTART":
					int itemid = intent.getIntExtra("ItemID", 0);
					String key = intent.getStringExtra("Key");
					// lib.Bluetooth adds Beacon and the signal strength Rssi
					boolean beacon = intent.getBooleanExtra("Beacon", false);
					float rssi = intent.getFloatExtra("Rssi", 0f);
					for (Player_frame frame : frames) frame.Itemstart(itemid, key, beacon, rssi);
					break;
				case SyncService.SYNC_DEVICELAYOUT_COMPLETE:
					// the device layout changed: the slots are laid out again from the new devicelayoutid
					recreate();
					break;
				case "ITEMTRIGGER_ANYTOUCH":
					for (Player_frame frame : frames) frame.AnyTouch();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ap = (AppState) getApplicationContext();
		Eventlog.Logerror(null, TAG, "onCreate");
		// Orientation defaults to 0 when the extra is absent.
		Utilities.OrientationChange(this, getIntent().getIntExtra("orientation", 0));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 6 = SYSTEM_UI_FLAG_HIDE_NAVIGATION (2) | SYSTEM_UI_FLAG_FULLSCREEN (4).
		getWindow().getDecorView().setSystemUiVisibility(6);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(size);
		ap.fullwidth = size.x;
		ap.fullheight = size.y;
		Eventlog.Logerror(null, TAG, "full dim:" + ap.fullwidth + "x" + ap.fullheight);

		mainlayout = new RelativeLayout(this);
		mainlayout.setBackgroundColor(Color.BLACK);
		mainlayout.setClipChildren(false);
		setContentView(mainlayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		createLayout();

		IntentFilter filter = new IntentFilter("wiscreen.intent.action.PLAYER_CLOSE");
		filter.addAction("PLAYER_PAUSE");
		filter.addAction("PLAYER_RESUME");
		filter.addAction("COMMANDSERVICE_ITEMSTART");
		filter.addAction("ITEMTRIGGER_ANYTOUCH");
		filter.addAction(SyncService.SYNC_DEVICELAYOUT_COMPLETE);
		registerReceiver(playerReceiver, filter);

		heartbeathandler.post(heartbeat);
	}

	/**
	 * Main starts the player again when it is already running: the running one goes on.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		Eventlog.Logerror(null, TAG, "onNewIntent");
		Utilities.OrientationChange(this, intent.getIntExtra("orientation", 0));
	}

	private void createLayout() {
		SharedPreferences options = getSharedPreferences("ee.melvenia.travelmm.options", MODE_PRIVATE);
		int devicelayoutid = options.getInt("devicelayoutid", 0);
		Eventlog.Logerror(null, TAG, "devicelayoutid:" + devicelayoutid);
		try {
			ItemDbAdapter db = new ItemDbAdapter(ap.getApplicationContext());
			db.open();
			try {
				addFrame(db, devicelayoutid, 0, 0, 0, 0, ap.fullwidth, ap.fullheight);
				Cursor c = db.fetchFreeLayout();
				if (c != null) {
					while (c.moveToNext()) {
						if (c.getInt(c.getColumnIndex("devicelayoutid")) != devicelayoutid) continue;
						addSlot(c.getInt(c.getColumnIndex("parentslot")), 0, 0,
								part(ap.fullwidth, c.getFloat(c.getColumnIndex("width"))),
								part(ap.fullheight, c.getFloat(c.getColumnIndex("height"))));
					}
					c.close();
				}
			} finally {
				db.close();
			}
		} catch (Exception e) {
			Eventlog.Logerror(0, TAG, "createLayout()", e.getMessage());
		}
		// without a device layout the whole screen is slot 1
		if (frames.isEmpty()) addSlot(1, 0, 0, ap.fullwidth, ap.fullheight);
	}

	/**
	 * Lays out the frame under this parent frame and cell in the given area. Returns false when
	 * there is none, so the cell is a slot.
	 */
	private boolean addFrame(ItemDbAdapter db, int devicelayoutid, int parentframeid, int parentslot, int x, int y, int w, int h) {
		Cursor c = db.fetchLayout(devicelayoutid, parentframeid, parentslot);
		if (c == null) return false;
		if (!c.moveToFirst()) {
			c.close();
			return false;
		}
		int frameid = c.getInt(c.getColumnIndex("devicelayoutframeid"));
		int columns = Math.max(1, c.getInt(c.getColumnIndex("columns")));
		int rows = Math.max(1, c.getInt(c.getColumnIndex("rows")));
		int[] colwidths = sizes(w, columns, c.getFloat(c.getColumnIndex("width")));
		int[] rowheights = sizes(h, rows, c.getFloat(c.getColumnIndex("height")));
		c.close();
		Eventlog.Logerror(null, TAG, "frame:" + frameid + " " + columns + "x" + rows + " at " + x + "," + y + " " + w + "x" + h);
		int cell = 0;
		int cy = y;
		for (int r = 0; r < rows; r++) {
			int cx = x;
			for (int col = 0; col < columns; col++) {
				cell++;
				if (frameid == parentframeid || !addFrame(db, devicelayoutid, frameid, cell, cx, cy, colwidths[col], rowheights[r]))
					addSlot(++slotcounter, cx, cy, colwidths[col], rowheights[r]);
				cx += colwidths[col];
			}
			cy += rowheights[r];
		}
		return true;
	}

	/**
	 * Splits total into count parts: the first takes its share (see part), or an even part when
	 * first is 0, and the others share the rest evenly.
	 */
	private int[] sizes(int total, int count, float first) {
		int[] parts = new int[count];
		if (count == 1) {
			parts[0] = total;
			return parts;
		}
		parts[0] = first <= 0 ? total / count : part(total, first);
		int rest = total - parts[0];
		for (int i = 1; i < count; i++) parts[i] = rest / (count - 1);
		// the last one takes what the division leaves over
		parts[count - 1] += rest - (rest / (count - 1)) * (count - 1);
		return parts;
	}

	/**
	 * The share of total that value gives: a percent, or a fraction when up to 1; 0 is all of it.
	 */
	private int part(int total, float value) {
		if (value <= 0) return total;
		return Math.min(total, Math.round(total * (value > 1 ? value / 100f : value)));
	}

	private void addSlot(int slot, int x, int y, int w, int h) {
		Eventlog.Logerror(null, TAG, "slot:" + slot + " at " + x + "," + y + " " + w + "x" + h);
		RelativeLayout slotframe = new RelativeLayout(this);
		slotframe.setClipChildren(false);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		params.leftMargin = x;
		params.topMargin = y;
		mainlayout.addView(slotframe, params);
		frames.add(new Player_frame(this, slotframe, slot, x, y, w, h));
	}

	/**
	 * A slot's video with sound fades the audio of the other slots out ("out") and back ("in").
	 */
	public void fadeAudioslots(Player_frame from, String fadetype) {
		for (Player_frame frame : frames)
			if (frame != from) frame.fadeAudio(fadetype);
	}

	@Override
	protected void onDestroy() {
		Eventlog.Logerror(null, TAG, "onDestroy");
		heartbeathandler.removeCallbacks(heartbeat);
		unregisterReceiver(playerReceiver);
		for (Player_frame frame : frames) frame.Close();
		frames.clear();
		super.onDestroy();
	}
}
