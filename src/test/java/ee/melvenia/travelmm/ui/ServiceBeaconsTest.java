package ee.melvenia.travelmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.yld.AppState;
import stubserver.ContentServer;

/** The beacon monitor: the server's beacons, each with the signal of its latest BLE scan result. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBeaconsTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private ContentServer server;
	private ActivityController<Service_beacons> ctl;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		server = TestSupport.startServer(data.getRoot(), "devices/dev-1.properties", "User=a@b.ee",
				"beacons.xml", "<results><Beacons><Title>Lobby</Title><Serial>00:11:22:33:44:55</Serial></Beacons>"
						+ "<Beacons><Title>Bar</Title><Serial>00:11:22:33:44:66</Serial></Beacons></results>");
		TestSupport.prefs().edit().putString("customerkey", "dev-1").commit();
	}

	@After
	public void tearDown() {
		ctl.close();
		server.stop();
	}

	@Test
	public void listsServerBeaconsSeenWithTheirSignal() throws Exception {
		AppState ap = (AppState) RuntimeEnvironment.getApplication();
		ap.requestbluetooth = 1;
		ctl = Robolectric.buildActivity(Service_beacons.class).setup();
		BluetoothAdapter adapter = ((BluetoothManager) ap.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		final ScanCallback scan = scanner.getScanCallbacks().iterator().next();
		final ListView list = (ListView) ctl.get().findViewById(R.id.list);

		// a beacon the server does not list stays out; one it lists appears once the list is loaded
		TestSupport.waitFor(() -> {
			scan.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:77"), null, -40, 0));
			scan.onScanResult(1, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -61, 0));
			return list.getAdapter() != null && list.getAdapter().getCount() > 0;
		});
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Lobby", ((TextView) row.findViewById(R.id.beacon_title)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.beacon_rssi)).getText().toString().startsWith("RSSI: -61 "));
		assertEquals("00:11:22:33:44:55", ap.lastbeaconmac);

		ctl.pause(); // leaving the screen stops the scan
		assertFalse(ap.BTstarted);
		assertTrue(scanner.getScanCallbacks().isEmpty());
	}
}
