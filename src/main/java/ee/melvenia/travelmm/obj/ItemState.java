package ee.melvenia.travelmm.obj;

/**
 * The scroll position of an item's poster view, kept in AppState so the view is restored there
 * when the item is shown again.
 */
public class ItemState {

	public int ItemID;
	public int ScrolledX;
	public int ScrolledY;

	public ItemState(int itemid, int scrolledx, int scrolledy) {
		ItemID = itemid;
		ScrolledX = scrolledx;
		ScrolledY = scrolledy;
	}
}
