package ee.melvenia.travelmm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.EventlogDbAdapter;
import ee.melvenia.travelmm.obj.ErrorEvent;
import ee.melvenia.travelmm.obj.WSHttpRequest;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Event;

/** The event log kept across restarts: Main loads it, reboots and crashes save it. */
@RunWith(RobolectricTestRunner.class)
public class EventlogTest {
	private AppState ap;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		ap = (AppState) RuntimeEnvironment.getApplication();
	}

	private ErrorEvent find(String tag) {
		for (ErrorEvent e : ap.getLogEvent())
			if (tag.equals(e.Tag())) return e;
		return null;
	}

	private int storedRows(String tag) {
		EventlogDbAdapter db = new EventlogDbAdapter(ap).open();
		Cursor c = db.fetchEvents();
		int n = 0;
		while (c.moveToNext()) if (tag.equals(c.getString(c.getColumnIndex("tag")))) n++;
		c.close();
		db.close();
		return n;
	}

	@Test
	public void eventsComeBackAfterSaveAndLoad() {
		Eventlog.Logerror("Player", Event.ITEMLOADINGERROR, "no file", 12, 34);
		ErrorEvent made = find("Player");
		Eventlog.saveEvents();
		ap.getLogEvent().clear();

		Eventlog.loadEvents();
		ErrorEvent back = find("Player");
		assertNotEquals(0, back.DbID());
		assertEquals(made.Timestamp(), back.Timestamp());
		assertEquals(3, back.TypeID());
		assertNull(back.Message());
		assertEquals("no file", back.Description());
		assertEquals(Event.ITEMLOADINGERROR.get(), back.EventID());
		assertEquals(12, back.ItemID());
		assertEquals(34, back.ItemchildID());
		assertEquals(0, back.Status());

		Eventlog.saveEvents(); // a loaded entry is not stored a second time
		assertEquals(1, storedRows("Player"));
	}

	@Test
	public void aNewEntryIsStoredOnceWhenSavedTwice() {
		Eventlog.Logerror("Player", Event.ITEMLOADINGERROR, "no file", 12, 34);
		Eventlog.saveEvents();
		Eventlog.saveEvents();
		assertEquals(1, storedRows("Player"));
	}

	@Test
	public void sentUploadRequestLeavesMemoryAndTable() {
		WSHttpRequest req = new WSHttpRequest();
		req.Url = "http://127.0.0.1/upload";
		req.Filename = "a.jpg";
		Eventlog.LogWSHttpRequest(req); // stored at once, as it must survive a restart
		Eventlog.Logerror("Camera", Event.STARTING);
		assertEquals(1, Eventlog.fetchWSHttpRequestUnsent().size());

		Eventlog.deleteWSHttpRequest(req);

		assertTrue(Eventlog.fetchWSHttpRequestUnsent().isEmpty());
		EventlogDbAdapter db = new EventlogDbAdapter(ap).open();
		Cursor c = db.fetchWSHttpRequests();
		assertEquals(0, c.getCount());
		c.close();
		db.close();
		for (ErrorEvent e : ap.getLogEvent())
			assertFalse("error logged: " + e.Message(), e.TypeID() == 0 && "Eventlog".equals(e.Tag()));
	}
}
