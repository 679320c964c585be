/*
 * Mirrors the server's item title list into the local title table in the constructor, using the
 * customer key and host from shared preferences. The response string is checked for null or
 * emptiness before parsing, so a fetch that returns nothing leaves local titles untouched. Titles
 * missing locally by ItemtitleID are inserted and existing ones are left unchanged. A second pass
 * then deletes each local title whose id no server element carries.
 */
package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import ee.melvenia.travelmm.data.ItemtitleDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ItemtitleSync {
	
	private static final String TAG = "ItemtitleSync";

	public ItemtitleSync(Context context) {

		
		// customer inf from prefs
    	SharedPreferences customerdata = context.getSharedPreferences("ee.melvenia.travelmm", 0);
		String customerkey = customerdata.getString("customerkey", "");	
		XMLfunctions.Server_Uri = customerdata.getString("host", "");
		   
    	String sync_equip_xml = XMLfunctions.getData("customeritemtitlesync", null, null, null, null, null, customerkey);

		if (sync_equip_xml != null && sync_equip_xml.length() > 0) {
			Document doc = XMLfunctions.XMLfromString(sync_equip_xml);
			if (doc != null) {
				NodeList nodes = doc.getElementsByTagName("CustomerdeviceItemtitle");
				
				if(nodes!=null){
					
					ItemtitleDbAdapter db = new ItemtitleDbAdapter(context);
					db.open();
					//cleanup duplicates
					db.RemoveDuplicates();
					for (int i = 0; i < nodes.getLength(); i++) {
						Element e = (Element) nodes.item(i);

						// The ids are parsed outside the try, so only failures inside
						// createItemtitle are caught and logged; a bad number here ends the
						// constructor.
						int itemtitleid = Integer.parseInt(XMLfunctions.getValue(e, "ItemtitleID"));
						int itemid = Integer.parseInt(XMLfunctions.getValue(e, "ItemID"));
						int languageid = Integer.parseInt(XMLfunctions.getValue(e, "LanguageID"));
					    String title = XMLfunctions.getValue(e, "Title");
					    String description = XMLfunctions.getValue(e, "Description");
					    
				        boolean exists = db.ItemtitleExists(itemtitleid);
				        if (!exists){
				        	try {
				        	  db.createItemtitle(itemtitleid, itemid, languageid, title, description);
							} catch (Exception e1) {
								Eventlog.Logerror(toString(), TAG, "update failed itemtitleid:"+itemtitleid+" " +e1.getMessage());
							}
						}
					}
					// If the document parses but holds no CustomerdeviceItemtitle elements, the
					// inner loop below never finds a match and every local title is deleted.
					Cursor c = db.getTitle();
					c.moveToFirst();
				    // For example, local ids 4 and 7 against server ids 7 and 9 deletes 4, while 9
				    // was already inserted by the first loop.
				    for (int i = 0; i < c.getCount(); i++) {
						boolean exists = false;
						for (int j = 0; j < nodes.getLength(); j++) {
							Element e = (Element) nodes.item(j);
		
							int itemtitleid = Integer.parseInt(XMLfunctions.getValue(e, "ItemtitleID"));
							// exists on server, do nothing
							if (itemtitleid == c.getInt(c.getColumnIndex("itemtitleid"))) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							// does not exists on server, delete
							db.deleteTitle(c.getInt(c.getColumnIndex("itemtitleid")));
						}
						c.moveToNext();
					}
				    c.close();		
					db.close();
				}
			}
		}
	}
}
