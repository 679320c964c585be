/*
 * Mirrors the server's language list into the local language table in the constructor, logging
 * each step through Eventlog, including the raw response. Languages are matched only by
 * LanguageID: missing ones are inserted with their name, and existing ones keep their stored name.
 * The whole pass, including the deletion sweep, runs only when the server document holds at least
 * one CustomerDeviceLanguage element.
 */
package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import ee.melvenia.travelmm.data.LanguageDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LanguageSync {
	
	private static final String TAG = "LanguageSync";

	public LanguageSync(Context context) {

		
		Eventlog.Logerror(null, TAG, "start");
		
		// customer inf from prefs
		SharedPreferences customerdata = context.getSharedPreferences(
				"ee.melvenia.travelmm", 0);
		String customerkey = customerdata.getString("customerkey", "");
		XMLfunctions.Server_Uri = customerdata.getString("host", "");

		String sync_xml = XMLfunctions.getData("customerlanguagesync", null, null,
				null, null, null, customerkey);
		Eventlog.Logerror(null, TAG, "xml:"+sync_xml);

		// Getting XML from URL making it a document object
		Document doc = XMLfunctions.XMLfromString(sync_xml);
		if (doc != null) {
			NodeList nodes = doc.getElementsByTagName("CustomerDeviceLanguage");

			if (nodes != null) {
				// This guard keeps an empty server list from deleting every local language in the
				// sweep below; in that case the database is never opened.
				if (nodes.getLength()>0) {

					LanguageDbAdapter db = new LanguageDbAdapter(context);
					db.open();
					//cleanup duplicates
					db.RemoveDuplicates();

					for (int i = 0; i < nodes.getLength(); i++) {
						Element e = (Element) nodes.item(i);

						// LanguageID is parsed outside the try, so a non-numeric value aborts the
						// constructor before the sweep runs.
						int languageid = Integer.parseInt(XMLfunctions.getValue(e,"LanguageID"));
						String name = XMLfunctions.getValue(e, "Name");

						Eventlog.Logerror(null, TAG, "from server: languageid:"+languageid+" name:"+name);
						
						boolean exists = db.LanguageExists(languageid);
						if (!exists) {
							Eventlog.Logerror(null, TAG, "lisame keele");
							try {
								db.createLanguage(languageid, name);
							} catch (Exception e1) {
								Eventlog.Logerror(toString(), TAG,
										"update failed languageid:" + languageid+ " " + e1.getMessage());
							}
						} else {
							Eventlog.Logerror(null, TAG, "see keel on olemas");
						}
					}

					// käime üle serveri keele nimekirja ja kustutame kadunud keeled lokaalse db-st
					Cursor c = db.getLanguage();
					c.moveToFirst();
					int count = c.getCount();
					Eventlog.Logerror(null, TAG, "language count:"+count);
					for (int i = 0; i < count; i++) {
						boolean exists = false;
						for (int j = 0; j < nodes.getLength(); j++) {
							Element e = (Element) nodes.item(j);

							int languageid = Integer.parseInt(XMLfunctions.getValue(e,
									"LanguageID"));
							if (languageid == c.getInt(c.getColumnIndex("languageid"))) {
								exists = true;
								break;
							}
						}
						// kustuta lokaalselt kui on serveris deleteitud
						if (!exists) {
							// The logged number is the column index from getColumnIndex, not the
							// language id that deleteLanguage receives on the next line.
							Eventlog.Logerror(null, TAG, "kustutame: "+ c.getColumnIndex("languageid"));
							db.deleteLanguage(c.getInt(c.getColumnIndex("languageid")));
						}
						c.moveToNext();
					}
					c.close();
					db.close();
					Eventlog.Logerror(null, TAG, "sync end");

				}
			}
		}
	}
}
