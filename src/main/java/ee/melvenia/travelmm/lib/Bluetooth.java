package ee.melvenia.travelmm.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import ee.melvenia.travelmm.yld.AppState;

import java.util.List;

/**
 * BLE beacon scan. Every scan result is broadcast as COMMANDSERVICE_ITEMSTART with the extras
 * Beacon=true, Key=the device MAC address and Rssi (float), and is kept in ap.lastbeaconmac and
 * ap.lastbeacontime (SystemClock.elapsedRealtime()). ap.BTstarted tells whether a scan runs; the
 * callback is kept in ap.mScanCallback so any instance can stop the scan.
 */
public class Bluetooth {
	private static final String TAG = "Bluetooth";
	private Context context;
	private AppState ap;
	private BluetoothAdapter mBluetoothAdapter = null;

	public Bluetooth(Context context) {
		this.context = context;
		ap = (AppState) context.getApplicationContext();
	}

	/**
	 * Gets the adapter and, when the settings request bluetooth (requestbluetooth=1), switches it
	 * on.
	 */
	public void initBT() {
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
			mBluetoothAdapter = bluetoothManager.getAdapter();

		if (mBluetoothAdapter == null) {
			Eventlog.Logerror(0, TAG, "initBT", "no bluetooth adapter");
			return;
		}
		if (!mBluetoothAdapter.isEnabled() && ap.requestbluetooth == 1) {
			Eventlog.Logerror(4, TAG, "initBT enable bluetooth");
			try {
				mBluetoothAdapter.enable();
			} catch (SecurityException e) {
				Eventlog.Logerror(0, TAG, "initBT enable", e.getMessage());
			}
		}
		Eventlog.Logerror(4, TAG, "initBT enabled:" + mBluetoothAdapter.isEnabled());
	}

	/**
	 * @param enable - true starts the scan, false stops it
	 */
	public void startLeScan(boolean enable) {
		if (mBluetoothAdapter == null) {
			Eventlog.Logerror(0, TAG, "startLeScan", "no bluetooth adapter");
			return;
		}
		try {
			BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (scanner == null) {
				Eventlog.Logerror(0, TAG, "startLeScan", "no LE scanner, bluetooth enabled:" + mBluetoothAdapter.isEnabled());
				ap.BTstarted = false;
				return;
			}
			if (enable) {
				if (ap.BTstarted) return;
				if (ap.mScanCallback == null) ap.mScanCallback = new BeaconScanCallback(context.getApplicationContext());
				scanner.startScan(ap.mScanCallback);
				ap.BTstarted = true;
				Eventlog.Logerror(4, TAG, "startLeScan started");
			} else {
				if (ap.mScanCallback != null) scanner.stopScan(ap.mScanCallback);
				ap.BTstarted = false;
				Eventlog.Logerror(4, TAG, "startLeScan stopped");
			}
		} catch (SecurityException e) {
			Eventlog.Logerror(0, TAG, "startLeScan " + enable, e.getMessage());
		}
	}

	private static class BeaconScanCallback extends ScanCallback {
		private final Context appcontext;

		BeaconScanCallback(Context appcontext) {
			this.appcontext = appcontext;
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Found(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results)
				Found(result);
		}

		@Override
		public void onScanFailed(int errorCode) {
			Eventlog.Logerror(0, TAG, "onScanFailed", "errorCode:" + errorCode);
			((AppState) appcontext).BTstarted = false;
		}

		private void Found(ScanResult result) {
			String mac = result.getDevice().getAddress();
			float rssi = result.getRssi();
			AppState ap = (AppState) appcontext;
			ap.lastbeaconmac = mac;
			ap.lastbeacontime = SystemClock.elapsedRealtime();
			Eventlog.Logerror(4, TAG, "beacon:" + mac + " rssi:" + rssi);

			Intent intent = new Intent("COMMANDSERVICE_ITEMSTART");
			intent.putExtra("Beacon", true);
			intent.putExtra("Key", mac);
			intent.putExtra("Rssi", rssi);
			appcontext.sendBroadcast(intent);
		}
	}
}
