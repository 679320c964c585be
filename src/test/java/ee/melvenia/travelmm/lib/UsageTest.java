package ee.melvenia.travelmm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.UsageDbAdapter;
import ee.melvenia.travelmm.obj.UsageEvent;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;

/**
 * The usage job: a slot's play is counted when the next item replaces it (Player_frame calls
 * createStart/createEnd), kept across restarts (saveUsage/loadUsage) and sent from the day totals.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {
	private AppState ap;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		ap = (AppState) RuntimeEnvironment.getApplication();
	}

	private UsageEvent find(int status) {
		for (UsageEvent u : ap.getLogUsage())
			if (u.Status() == status) return u;
		return null;
	}

	@Test
	public void playIsCountedAndSurvivesRestart() throws Exception {
		Playeritem item = new Playeritem("", "a.jpg", "/a.jpg", 42, 0, 0, 0, Itemtype.PLAYERPICTURE, 10, 0,
				null, null, 0, false, "", ap);
		Usage.createStart(1, 42, 0, item);
		Thread.sleep(20);
		Usage.createEnd(1, 0);

		UsageEvent total = find(1), unsent = find(10001);
		assertNotNull("day total of slot 1", total);
		assertNotNull("unsent record of slot 1", unsent);
		assertEquals(1, total.Counter());
		assertTrue(total.Duration() >= 20);
		assertEquals(1, ap.getLogusageCount() - 1); // the running record is gone, the two stay
		assertEquals(1, Usage.getItemUsageCounterToday(42, 0));

		Usage.saveUsage();
		ap.getLogUsage().clear();
		Usage.loadUsage();

		UsageEvent back = find(1);
		assertNotEquals(0, back.DbID());
		assertEquals(42, back.ItemID());
		assertEquals(total.Start(), back.Start());
		assertEquals(1, back.Counter());
		assertEquals(total.Duration(), back.Duration());
		assertNotNull(find(10001));
		UsageDbAdapter db = new UsageDbAdapter(ap).open();
		Cursor c = db.fetchUsage();
		assertEquals(0, c.getCount()); // the list is now the only copy
		c.close();
		db.close();

		Usage.saveUsage(); // a second restart keeps what the first one loaded
		ap.getLogUsage().clear();
		Usage.loadUsage();
		assertEquals(1, find(1).Counter());
	}

	@Test
	public void playIsCountedPerSlot() throws Exception {
		Playeritem item = new Playeritem("", "a.jpg", "/a.jpg", 42, 0, 0, 0, Itemtype.PLAYERPICTURE, 10, 0,
				null, null, 0, false, "", ap);
		Usage.createStart(1, 42, 0, item);
		Usage.createEnd(1, 0);
		Usage.createStart(2, 42, 0, item);
		Usage.createEnd(2, 0);

		assertEquals(1, find(1).Counter());
		assertEquals(1, find(10001).Counter());
		assertEquals(1, find(2).Counter());
		assertEquals(1, find(10002).Counter());
	}
}
