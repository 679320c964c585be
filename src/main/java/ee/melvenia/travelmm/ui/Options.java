package ee.melvenia.travelmm.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;

/**
 * Lets the user pick the device mode. The choice is stored as the "mode" option and the activity
 * returns RESULT_OK; back returns RESULT_CANCELED and keeps the mode.
 */
public class Options extends Player_base {
	private static final String TAG = "Options";
	// the modes Main.ModeChange opens
	private static final int[] MODES = {-2, -1, 1, 2, 3, 4, 5, 6, 7, 8};
	private static final String[] MODENAMES = {"Login", "Blank screen", "Player", "Seat number", "Service menu",
			"Bigscreen", "Remote", "Battery view", "Safety lock", "Beacons"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final SharedPreferences options = getSharedPreferences("ee.melvenia.travelmm.options", MODE_PRIVATE);
		int mode = options.getInt("mode", -1);

		ListView lv = (ListView) findViewById(R.id.lstOptionsMode);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, MODENAMES));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		for (int i = 0; i < MODES.length; i++) {
			if (MODES[i] == mode) lv.setItemChecked(i, true);
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Eventlog.Logerror(null, TAG, "mode:" + MODES[position] + " " + MODENAMES[position]);
				SharedPreferences.Editor editor = options.edit();
				editor.putInt("mode", MODES[position]);
				editor.commit();
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
