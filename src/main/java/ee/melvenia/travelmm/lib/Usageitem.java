/*
 * Holds an item id, child item id, start and end as ints, set once by the constructor.
 */
package ee.melvenia.travelmm.lib;

public class Usageitem {

	private int itemid;
	private int itemchildid;
	private int start;
	private int end;
	
	public Usageitem(
			int itemid_,
			int itemchildid_,
			int start_,
			int end_)
	{
		itemid =itemid_;
		itemchildid = itemchildid_;
		start =start_;
		end = end_;
	}
}
