/*
 * Stand-in for nl.matshofman.saxrssreader.RssItem (the SAX RSS reader library, which no registry
 * here serves). Written from the callers in ee.melvenia.travelmm (lib/RSS.java, ui/Player_rss.java):
 * one feed item with the getters and setters they call.
 */
package nl.matshofman.saxrssreader;

import android.graphics.Color;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class RssItem {

	private String title;
	private String link;
	private String description;
	private Date pubDate;
	private String mediacontenturl;
	private String imagefilename;
	private String headertext;
	private String footertext;
	/** 1 is no colour: every opaque ARGB colour is negative (the callers test for <= 0). */
	private int headerbgcolor = 1;
	private int footerbgcolor = 1;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public String getMediacontenturl() {
		return mediacontenturl;
	}

	/**
	 * Also names the local file the media is downloaded to: the last path segment of the URL, or
	 * null when the text is no URL with a file name.
	 */
	public void setMediacontenturl(String mediacontenturl) {
		this.mediacontenturl = mediacontenturl;
		imagefilename = null;
		if (mediacontenturl == null) return;
		try {
			String path = new URL(mediacontenturl).getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (!name.isEmpty()) imagefilename = name;
		} catch (MalformedURLException e) {
			imagefilename = null;
		}
	}

	public String getImageFilename() {
		return imagefilename;
	}

	public String getHeadertext() {
		return headertext;
	}

	public void setHeadertext(String headertext) {
		this.headertext = headertext;
	}

	public String getFootertext() {
		return footertext;
	}

	public void setFootertext(String footertext) {
		this.footertext = footertext;
	}

	public int getHeaderbgcolor() {
		return headerbgcolor;
	}

	/**
	 * A colour text such as "#336699"; anything else (also the text "null") leaves no colour.
	 */
	public void setHeaderbgcolor(String color) {
		headerbgcolor = parseColor(color);
	}

	public int getFooterbgcolor() {
		return footerbgcolor;
	}

	public void setFooterbgcolor(String color) {
		footerbgcolor = parseColor(color);
	}

	private static int parseColor(String color) {
		if (color == null) return 1;
		try {
			return Color.parseColor(color.trim());
		} catch (IllegalArgumentException e) {
			return 1;
		}
	}
}
