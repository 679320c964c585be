package ee.melvenia.travelmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.TestSupport;

/** Two buttons of the service menu: the mode choice and the wifi settings. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {

	@Test
	public void optionsStoresTheChosenModeForMain() {
		Options a = Robolectric.buildActivity(Options.class).setup().get();
		ListView modes = (ListView) a.findViewById(R.id.lstOptionsMode);
		assertEquals("Service menu", modes.getAdapter().getItem(4));
		shadowOf(modes).performItemClick(4);
		assertEquals(3, TestSupport.options().getInt("mode", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void wifiOpensTheDeviceWifiSettings() {
		Service_wifi a = Robolectric.buildActivity(Service_wifi.class).setup().get();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		assertTrue(a.isFinishing());
	}
}
