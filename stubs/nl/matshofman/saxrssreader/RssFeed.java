/*
 * Stand-in for nl.matshofman.saxrssreader.RssFeed (the SAX RSS reader library, which no registry
 * here serves). Written from the callers in ee.melvenia.travelmm (lib/RSS.java): the channel
 * of one RSS 2.0 document and its items.
 */
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed {

	private String title;
	private String link;
	private String description;
	private ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	void setDescription(String description) {
		this.description = description;
	}

	/** The items in document order. */
	public ArrayList<RssItem> getRssItems() {
		return rssItems;
	}

	void addRssItem(RssItem item) {
		rssItems.add(item);
	}
}
