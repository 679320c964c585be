package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.yld.Channelitem;
import ee.melvenia.travelmm.yld.Itemtype;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

/**
 * The category and item lists of one remote menu channel, read from the synced categoryname and
 * item tables. The categories are loaded when the object is made; a listener set afterwards gets
 * CategoryLoaded at once. setCategory loads the items of a category and reports ItemLoaded.
 * Video (7) and picture (11) items hang under group items, so their categories are those groups.
 */
public class Channels {
	private static final String TAG = "Channels";
	private Context context;
	private Channel channel;
	private ArrayList<Channelitem> category = new ArrayList<Channelitem>();
	private ArrayList<Channelitem> item = new ArrayList<Channelitem>();
	private boolean categoryloaded = false;
	private ChannelsChangeListener channelschangelistener = null;

	public Channels(Context context, Channel channel) {
		this.context = context;
		this.channel = channel;
		LoadCategory();
	}

	public ArrayList<Channelitem> getCategory() {
		return category;
	}

	public ArrayList<Channelitem> getItem() {
		return item;
	}

	/**
	 * Loads the items of the category at this index of getCategory().
	 */
	public void setCategory(int index) {
		if (index < 0 || index >= category.size()) {
			Eventlog.Logerror(null, TAG, "setCategory index:" + index + " categories:" + category.size());
			return;
		}
		LoadItem(Integer.parseInt(category.get(index).ItemID));
	}

	public void setChannelsChangeListener(ChannelsChangeListener listener) {
		channelschangelistener = listener;
		if (categoryloaded && channelschangelistener != null)
			channelschangelistener.CategoryLoaded(new CategoryEvent(this, category));
	}

	private void LoadCategory() {
		ItemDbAdapter itemDB = new ItemDbAdapter(context);
		itemDB.open();
		Cursor c = null;
		try {
			if (channel.TypeID == Itemtype.PLAYERVIDEO.getValue() || channel.TypeID == Itemtype.PLAYERPICTURE.getValue())
				c = itemDB.fetchGroupItems(channel.TypeID);
			else
				c = itemDB.fetchCategoryItems(channel.TypeID);
			category.clear();
			while (c.moveToNext()) {
				String categoryid = getString(c, "categoryid");
				category.add(new Channelitem(categoryid, channel.TypeID, getString(c, "name"), null,
						getString(c, "uri"), null, 0, getChannel(c)));
			}
			categoryloaded = true;
			Eventlog.Logerror(null, TAG, "LoadCategory typeid:" + channel.TypeID + " categories:" + category.size());
		} catch (Exception ex) {
			Eventlog.Logerror(0, TAG, "LoadCategory()", ex.getMessage());
		} finally {
			if (c != null) c.close();
			itemDB.close();
		}
	}

	private void LoadItem(int categoryid) {
		SharedPreferences options = context.getSharedPreferences("ee.melvenia.travelmm.options", 0);
		String picturepath = options.getBoolean("cachemode", false)
				? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
				: options.getString("hostdownload", "");

		ArrayList<Channelitem> loaded = new ArrayList<Channelitem>();
		ItemDbAdapter itemDB = new ItemDbAdapter(context);
		itemDB.open();
		Cursor c = null;
		try {
			c = itemDB.getItems(channel.TypeID, categoryid);
			if (c == null) {
				Eventlog.Logerror(0, TAG, "LoadItem()", "no items of typeid:" + channel.TypeID);
				return;
			}
			while (c.moveToNext()) {
				String filename = getString(c, "filename");
				String description = getString(c, "description");
				if (description == null) description = getString(c, "artist");
				String path = getString(c, "uri");
				if (path == null) path = filename;
				String imageuri = getString(c, "imageuri");
				// a picture is its own image
				if (imageuri == null && channel.TypeID == Itemtype.PLAYERPICTURE.getValue() && filename != null)
					imageuri = picturepath + "/" + filename;
				loaded.add(new Channelitem(getString(c, "itemid"), channel.TypeID, getString(c, "title"), description,
						imageuri, path, 0, getChannel(c)));
			}
		} catch (Exception ex) {
			Eventlog.Logerror(0, TAG, "LoadItem()", ex.getMessage());
			return;
		} finally {
			if (c != null) c.close();
			itemDB.close();
		}

		Eventlog.Logerror(null, TAG, "LoadItem categoryid:" + categoryid + " items:" + loaded.size());
		item = loaded;
		// ItemLoaded is only sent for a category that has items
		if (item.size() > 0 && channelschangelistener != null)
			channelschangelistener.ItemLoaded(new ItemEvent(this, item));
	}

	/**
	 * Rows with a "source" column other than this channel's get a channel of that source.
	 */
	private Channel getChannel(Cursor c) {
		int i = c.getColumnIndex("source");
		if (i < 0 || c.isNull(i) || c.getInt(i) == channel.Source) return channel;
		return new Channel(channel.TypeID, channel.Title, c.getInt(i));
	}

	private static String getString(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		if (i < 0 || c.isNull(i)) return null;
		return c.getString(i);
	}

	public interface ChannelsChangeListener extends EventListener {
		public void CategoryLoaded(CategoryEvent event);
		public void ItemLoaded(ItemEvent event);
	}

	public static class CategoryEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		private ArrayList<Channelitem> category;
		public CategoryEvent(Object source, ArrayList<Channelitem> category) {
			super(source);
			this.category = category;
		}
		public ArrayList<Channelitem> getCategory() {
			return category;
		}
	}

	public static class ItemEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		private ArrayList<Channelitem> item;
		public ItemEvent(Object source, ArrayList<Channelitem> item) {
			super(source);
			this.item = item;
		}
		public ArrayList<Channelitem> getItem() {
			return item;
		}
	}
}
