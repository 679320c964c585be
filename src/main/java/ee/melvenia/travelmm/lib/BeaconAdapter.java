package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ee.melvenia.travelmm.R;

import java.util.ArrayList;

/**
 * List rows of beacons: title, serial, the last RSSI and how many seconds ago it was seen.
 */
public class BeaconAdapter extends ArrayAdapter<Beacon> {

	public BeaconAdapter(Context context, ArrayList<Beacon> beacons) {
		super(context, 0, beacons);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.activity_service_beacons_row, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.beacon_title);
			holder.serial = (TextView) convertView.findViewById(R.id.beacon_serial);
			holder.rssi = (TextView) convertView.findViewById(R.id.beacon_rssi);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Beacon b = getItem(position);
		if (b != null) {
			holder.title.setText(b.Title);
			holder.serial.setText(b.Serial);
			if (b.Lastseen > 0)
				holder.rssi.setText("RSSI: " + Math.round(b.Rssi) + "  " + ((SystemClock.elapsedRealtime() - b.Lastseen) / 1000) + " s ago");
			else
				holder.rssi.setText("RSSI: -");
		}
		return convertView;
	}

	private static class ViewHolder {
		private TextView title;
		private TextView serial;
		private TextView rssi;
	}
}
