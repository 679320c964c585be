/*
 * Plain holder for one content item's title, file name, IDs, duration and slot, with an isLoaded
 * flag that starts out false.
 */
package ee.melvenia.travelmm.lib;

public class ContentbrowseItem {
	
	public String Title;
	public String Filename;
	public int Duration;
	public int ItemID;
	public int TypeID;
	public int Slot;
	public boolean isLoaded = false;
	
	public ContentbrowseItem() {
	}
	
	public ContentbrowseItem(String title, String filename, int itemid, int typeid, int duration, int slot) {
		this.Title = title;
		this.Filename = filename;
		this.ItemID = itemid;
		this.TypeID = typeid;
		this.Slot = slot;
		this.Duration = duration;
	}

}
