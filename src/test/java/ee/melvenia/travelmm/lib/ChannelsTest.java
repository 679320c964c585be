package ee.melvenia.travelmm.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.CategorynameDbAdapter;
import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.data.ItemtitleDbAdapter;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Channelitem;
import ee.melvenia.travelmm.yld.Itemtype;

/** The remote menu's lists: categories, then a category's items, from the synced tables. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
	}

	@Test
	public void categoriesAndTheirItemsComeFromTheSyncedTables() {
		AppState ap = (AppState) RuntimeEnvironment.getApplication();
		CategorynameDbAdapter cat = new CategorynameDbAdapter(ap);
		cat.open();
		cat.createCategoryname(1, 10, 2, "Action", 1);
		cat.createCategoryname(2, 20, 2, "Drama", 1);
		cat.close();
		ItemDbAdapter it = new ItemDbAdapter(ap).open();
		it.createItem(100, 0, 1, 10, 1, 1, 60, 2, "a.mp4", 1, "h", "u100");
		it.createItem(101, 0, 1, 20, 1, 1, 60, 2, "b.mp4", 1, "h", "u101");
		it.close();
		ItemtitleDbAdapter t = new ItemtitleDbAdapter(ap);
		t.open();
		t.createItemtitle(1, 100, 2, "Movie A", "desc A");
		t.createItemtitle(2, 101, 2, "Movie B", "desc B");
		t.close();

		Channels ch = new Channels(ap, new Channel(Itemtype.MOVIE.getValue(), "Movies", Channel.SOURCE_LOCAL));
		final List<String> events = new ArrayList<>();
		ch.setChannelsChangeListener(new Channels.ChannelsChangeListener() {
			public void CategoryLoaded(Channels.CategoryEvent e) {
				events.add("categories " + e.getCategory().size());
			}

			public void ItemLoaded(Channels.ItemEvent e) {
				events.add("items " + e.getItem().size());
			}
		});
		assertEquals("Drama", ch.getCategory().get(1).Title);
		ch.setCategory(1);
		assertEquals("[categories 2, items 1]", events.toString());
		Channelitem movie = ch.getItem().get(0);
		assertEquals("101", movie.ItemID);
		assertEquals("Movie B", movie.Title);
		assertEquals("b.mp4", movie.Path);
		assertEquals("Movies", movie.Channel.toString());
	}
}
