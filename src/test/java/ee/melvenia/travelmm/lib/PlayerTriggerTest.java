package ee.melvenia.travelmm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.DevicegroupitemDbAdapter;
import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.data.ItemattributeDbAdapter;
import ee.melvenia.travelmm.data.ItemchildDbAdapter;
import ee.melvenia.travelmm.obj.Trigger;
import ee.melvenia.travelmm.yld.AppState;

/**
 * Beacon triggers (item attribute 165, a JSON object or an array of them) as the player loads them
 * from the synced tables, for a slot item (DevicegroupItemsAdd) and for a playlist's item
 * (PlaylistFolderAdd), and how a scanned key starts the item (Itemstart).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTriggerTest {
	private AppState ap;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		ap = (AppState) RuntimeEnvironment.getApplication();
	}

	private Trigger beacon(Player player, int itemid) {
		for (Trigger t : player.beaconTriggers)
			if (t.ItemID == itemid) return t;
		return null;
	}

	@Test
	public void beaconAttributeStartsItsItem() throws Exception {
		ItemDbAdapter items = new ItemDbAdapter(ap).open();
		items.createItem(5, 0, 11, 0, 1, 0, 10, 2, "a.jpg", 0, "h5", "u5");
		items.createItem(6, 0, 6, 0, 1, 0, 0, 2, "", 0, "h6", "u6");
		items.createItem(7, 0, 11, 0, 1, 0, 10, 2, "b.jpg", 0, "h7", "u7");
		items.close();
		DevicegroupitemDbAdapter slot = new DevicegroupitemDbAdapter(ap).open();
		slot.createDevicegroupitem(1, 5, 1, 1, 1, 0);
		slot.createDevicegroupitem(2, 6, 2, 1, 1, 0);
		slot.close();
		ItemchildDbAdapter children = new ItemchildDbAdapter(ap).open();
		children.createItemchild(1, 6, 7, 1, false, 1);
		children.close();
		ItemattributeDbAdapter attrs = new ItemattributeDbAdapter(ap).open();
		attrs.createItemattribute(1, 5, 165, "json", "{\"key\":\"AA:BB:CC:DD:EE:05\",\"rssi\":-70,\"priority\":2,\"immediate\":1}");
		attrs.createItemattribute(2, 7, 165, "json", "[{\"key\":\"aa:bb:cc:dd:ee:07\",\"immediate\":true,\"resume\":true},{\"rssi\":-50}]");
		attrs.close();

		final Player player = new Player(ap, 1);
		TestSupport.waitFor(() -> player.beaconTriggers.size() == 3);

		Trigger t5 = beacon(player, 5), t7 = beacon(player, 7);
		assertEquals("AA:BB:CC:DD:EE:05", t5.Key);
		assertEquals(-70f, t5.Rssi, 0f);
		assertEquals(2, t5.Priority);
		assertTrue(t5.Immediate);
		assertEquals("aa:bb:cc:dd:ee:07", t7.Key);
		assertTrue(t7.Resume);

		// the scan gives the MAC in either case; an immediate trigger returns the item to show now
		Playeritem now = player.Itemstart("aabbccddee05", null);
		assertEquals(5, now.ItemID);
		assertEquals(2, now.StartTrigger.Priority);
		now = player.Itemstart("AA:BB:CC:DD:EE:07", null);
		assertEquals(7, now.ItemID);
		assertTrue(now.StartTrigger.Resume);
		player.Close();
	}

	/** Item id of the given type as the first item of slot 1. */
	private void slotItem(int id, int type, String file) {
		ItemDbAdapter items = new ItemDbAdapter(ap).open();
		items.createItem(id, 0, type, 0, 1, 0, 10, 2, file, 0, "h" + id, "u" + id);
		items.close();
		DevicegroupitemDbAdapter slot = new DevicegroupitemDbAdapter(ap).open();
		slot.createDevicegroupitem(1, id, 1, 1, 1, 0);
		slot.close();
	}

	@Test
	public void noonStartLoadsAsNoon() throws Exception {
		slotItem(5, 11, "a.jpg");
		ItemattributeDbAdapter attrs = new ItemattributeDbAdapter(ap).open();
		attrs.createItemattribute(1, 5, 8, "datetime", "2024-05-10T12:30");
		attrs.close();

		final Player player = new Player(ap, 1);
		TestSupport.waitFor(() -> player.getPlayerItems().PlayItems.size() == 1);

		Calendar start = Calendar.getInstance();
		start.setTime(player.getPlayerItems().PlayItems.get(0).Start);
		assertEquals(12, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, start.get(Calendar.MINUTE));
		player.Close();
	}

	@Test
	public void onlyAFillerToPlayGivesNoNextItem() throws Exception {
		slotItem(5, 11, "a.jpg");
		final Player player = new Player(ap, 1);
		TestSupport.waitFor(() -> player.getPlayerItems().PlayItems.size() == 1);
		assertEquals(5, player.getPlayerItems().Nextitem().ItemID);

		Playeritem filler = player.getPlayerItems().PlayItems.get(0);
		filler.Dynamic = true;
		filler.Filler = true; // loop 0: played only in a slot
		assertNull(player.getPlayerItems().Nextitem());
		player.Close();
	}

	@Test
	public void iotItemWithoutStatusStillCompletesTheUpdate() throws Exception {
		slotItem(8, 38, "");

		final Player player = new Player(ap, 1);
		TestSupport.waitFor(() -> TestSupport.lastBroadcast("wiscreen.intent.action.WSIOTSTATUSCHANGE") != null);

		Intent sent = TestSupport.lastBroadcast("wiscreen.intent.action.WSIOTSTATUSCHANGE");
		assertNotNull("status broadcast of the update", sent);
		assertEquals(-1, sent.getIntExtra("statusid", 0));
		player.Close();
	}
}
