/*
 * Stand-in for nl.matshofman.saxrssreader.RssReader (the SAX RSS reader library, which no registry
 * here serves). Written from the callers in ee.melvenia.travelmm (lib/RSS.java): a small SAX
 * parser of RSS 2.0. Channel: title, link, description. Item: title, link, description,
 * pubDate (RFC 822) and the media URL from enclosure, media:content or media:thumbnail.
 */
package nl.matshofman.saxrssreader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssReader {

	/**
	 * Fetches and parses the feed at url. A document that is no XML throws SAXException.
	 */
	public static RssFeed read(URL url) throws SAXException, IOException {
		InputStream in = url.openStream();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			RssHandler handler = new RssHandler();
			parser.parse(in, handler);
			return handler.feed;
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} finally {
			in.close();
		}
	}

	private static class RssHandler extends DefaultHandler {

		private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

		final RssFeed feed = new RssFeed();
		private RssItem item = null;
		private boolean inChannel = false;
		/** Depth of elements below channel or item, so that e.g. channel/image/title is skipped. */
		private int depth = 0;
		private final StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			String name = localName.isEmpty() ? qName : localName;
			text.setLength(0);
			if (item == null && "channel".equals(name)) {
				inChannel = true;
				depth = 0;
				return;
			}
			if (inChannel && item == null && depth == 0 && "item".equals(name)) {
				item = new RssItem();
				return;
			}
			if (item != null) {
				// The first media URL in an item wins (enclosure, media:content, media:thumbnail).
				boolean media = "enclosure".equals(name)
						|| (MEDIA_NS.equals(uri) && ("content".equals(name) || "thumbnail".equals(name)));
				String mediaurl = attributes.getValue("url");
				if (media && mediaurl != null && item.getMediacontenturl() == null)
					item.setMediacontenturl(mediaurl.trim());
			}
			if (inChannel) depth++;
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String name = localName.isEmpty() ? qName : localName;
			if (!inChannel) return;
			if (depth == 0) {
				if (item != null && "item".equals(name)) {
					// An item without a date gets the parse time, as the JSON feeds of lib/RSS do.
					if (item.getPubDate() == null) item.setPubDate(new Date());
					feed.addRssItem(item);
					item = null;
				} else if ("channel".equals(name)) {
					inChannel = false;
				}
				return;
			}
			depth--;
			if (depth != 0 || !(uri == null || uri.isEmpty())) return;
			String value = text.toString().trim();
			if (item != null) {
				if ("title".equals(name)) item.setTitle(value);
				else if ("link".equals(name)) item.setLink(value);
				else if ("description".equals(name)) item.setDescription(value);
				else if ("pubDate".equals(name)) item.setPubDate(parseDate(value));
			} else {
				if ("title".equals(name)) feed.setTitle(value);
				else if ("link".equals(name)) feed.setLink(value);
				else if ("description".equals(name)) feed.setDescription(value);
			}
		}

		/**
		 * RFC 822 dates, with or without the day name and seconds; null when none fits.
		 */
		private static Date parseDate(String value) {
			String[] patterns = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z",
					"EEE, dd MMM yyyy HH:mm Z", "EEE, dd MMM yyyy HH:mm:ss zzz"};
			for (String pattern : patterns) {
				try {
					return new SimpleDateFormat(pattern, Locale.US).parse(value);
				} catch (ParseException e) {
					// try the next form
				}
			}
			return null;
		}
	}
}
