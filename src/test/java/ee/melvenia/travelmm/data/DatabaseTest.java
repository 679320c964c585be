package ee.melvenia.travelmm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ee.melvenia.travelmm.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		context = RuntimeEnvironment.getApplication();
		DatabaseManager.initializeInstance(new DatabaseHelper(context));
	}

	@Test
	public void helperCreatesEveryTableTheAdaptersQuery() {
		Cursor c = DatabaseManager.getInstance(context).openDatabase()
				.rawQuery("select name from sqlite_master where type='table'", null);
		StringBuilder names = new StringBuilder();
		while (c.moveToNext()) names.append(c.getString(0)).append(' ');
		c.close();
		for (String t : new String[] {"item", "itemtitle", "itemattribute", "itemchild", "itemchildattribute",
				"devicegroupitem", "devicegroupitemattribute", "categoryname", "language", "usage", "eventlog", "devicelayout"})
			assertTrue(t + " missing in " + names, (" " + names).contains(" " + t + " "));
	}

	@Test
	public void devicelayoutAdapterReadsBackWhatItStored() {
		DevicelayoutDbAdapter db = new DevicelayoutDbAdapter(context).open();
		db.createDevicelayout(11, 5, 0, 0, 2, 1, 0.5f, 1f);
		assertTrue(db.DevicelayoutExists(11));
		Cursor c = db.getDevicelayout();
		assertEquals(1, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void playlistRowTakesTheFillerOfItsOwnLink() {
		ItemDbAdapter items = new ItemDbAdapter(context).open();
		items.createItem(3, 0, 11, 0, 1, 0, 10, 2, "a.jpg", 0, "h3", "u3");
		ItemchildDbAdapter children = new ItemchildDbAdapter(context).open();
		children.createItemchild(11, 1, 3, 1, false, 1);
		children.createItemchild(12, 2, 3, 1, false, 1);
		children.close();
		ItemchildattributeDbAdapter links = new ItemchildattributeDbAdapter(context).open();
		links.createItemchildattribute(21, 11, 3, 20, "int", "1");
		links.createItemchildattribute(22, 12, 3, 20, "int", "2");
		links.close();
		Cursor c = items.fetchPlaylistItems(2);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("2", c.getString(c.getColumnIndex("filler")));
		c.close();
		items.close();
	}
}
