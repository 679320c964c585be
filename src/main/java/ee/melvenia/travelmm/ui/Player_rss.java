/*
 * Builds a full-screen RSS poster. The constructor reads display settings from the feed held by
 * the playlist item, and getDataItems turns the next batch of feed entries into NewsReaderItem
 * objects for display. Both steps share rssitem and ShowAtOnce, so getDataItems depends on what
 * the constructor loaded.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.PlayeritemRss;
import ee.melvenia.travelmm.lib.RSS;

import java.util.ArrayList;

import nl.matshofman.saxrssreader.RssItem;

public class Player_rss extends Player_rss_poster_base {
    private static final String TAG = "ui.Player Player_rss";
    private RSS rss;
    private PlayeritemRss rssitem;


	public Player_rss(Context c, Playeritem Poster, int displaywidth,
			int displayheight) {
		super(c, Poster, displaywidth, displayheight);
		layoutparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The cast is outside the try, so a Poster that is not a PlayeritemRss throws
		// ClassCastException here.
		rssitem=(PlayeritemRss)Poster;
		try {
			rss=rssitem.getRSS();
			Poster.Backgroundimage=rss.Backgroundimage;
			ShowAtOnce=rss.ShowAtOnce;
			PlaysAtRow=rss.PlaysAtRow;
			// PlaysAtRow is raised to at least ShowAtOnce, e.g. ShowAtOnce 3 and PlaysAtRow 1
			// gives PlaysAtRow 3.
			if (PlaysAtRow<ShowAtOnce) PlaysAtRow=ShowAtOnce;
		} catch (Exception e) {
			// A failure while loading the feed is only logged, leaving the background, ShowAtOnce
			// and PlaysAtRow at their earlier values.
			Eventlog.Logerror(0, TAG, "Contructor",e.getMessage());
		}	
	}
	@Override
	public ArrayList<NewsReaderItem> getDataItems(Playeritem poster) {
		ArrayList<NewsReaderItem> dataItems = new ArrayList<NewsReaderItem>();
		// Asks for ShowAtOnce entries, but null entries are skipped, so the list may be shorter or
		// empty.
		for (int i = 0; i < ShowAtOnce; i++) {
			RssItem item=rssitem.getRssNextitem();
			if (item!=null) {
				
				NewsReaderItem ritem = new NewsReaderItem(item.getTitle(), rssitem.getRssItem().getDescription(), item.getImageFilename());
				// Header and footer text are set only when non-empty and not the literal string
				// "null".
				if (item.getHeadertext()!=null && !item.getHeadertext().isEmpty() && !item.getHeadertext().equals("null")) ritem.setHeadertext(rssitem.getRssItem().getHeadertext());
				if (item.getFootertext()!=null && !item.getFootertext().isEmpty()&& !item.getFootertext().equals("null")) ritem.setFootertext(item.getFootertext());
				Eventlog.Logerror(null, TAG, "item.getRssItem().getHeaderbgcolor()="+item.getHeaderbgcolor());
				// Background colors are copied only when zero or negative; positive values keep
				// the NewsReaderItem default.
				if (item.getHeaderbgcolor()<=0) ritem.setHeaderbgcolor(item.getHeaderbgcolor());
				if (item.getFooterbgcolor()<=0) ritem.setFooterbgcolor(item.getFooterbgcolor());
				ritem.setImagecontenturl(item.getMediacontenturl());
				dataItems.add(ritem);
			}
		}
		
		return dataItems;
	}

	
}
