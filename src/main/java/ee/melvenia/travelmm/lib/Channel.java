package ee.melvenia.travelmm.lib;

/**
 * A channel of the remote menu: the content type it lists (yld.Itemtype value), its title and
 * where its items come from. toString gives "Spotify" for Spotify items, otherwise the title.
 */
public class Channel {
	public static final int SOURCE_LOCAL = 0;
	public static final int SOURCE_SPOTIFY = 1;

	public int TypeID;
	public String Title;
	public int Source;

	public Channel(int TypeID, String Title, int Source)
	{
		this.TypeID = TypeID;
		this.Title = Title;
		this.Source = Source;
	}

	@Override
	public String toString() {
		if (Source == SOURCE_SPOTIFY) return "Spotify";
		return (Title != null) ? Title : "";
	}
}
