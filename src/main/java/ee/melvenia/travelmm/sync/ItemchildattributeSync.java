/*
 * Mirrors the server's item-child attribute list into the local attribute table during
 * construction. After duplicate cleanup, each server element whose ItemchildattributeID is absent
 * locally is inserted, and rows already present are kept as they are, even when the server's
 * values differ. A second pass walks every local row and deletes it when no server element carries
 * its id. There is no check for an empty server list, so a parsed document with no matching
 * elements removes every local attribute.
 */
package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import ee.melvenia.travelmm.data.ItemchildattributeDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ItemchildattributeSync {
	private static final String TAG = "ItemchildattributeSync";
	

	public ItemchildattributeSync(Context context) {

		// customer inf from prefs
    	SharedPreferences customerdata = context.getSharedPreferences("ee.melvenia.travelmm", 0);
		String customerkey = customerdata.getString("customerkey", "");	
		XMLfunctions.Server_Uri = customerdata.getString("host", "");
		//Getting XML from URL making it a document object
		Document doc = XMLfunctions.XMLfromString(XMLfunctions.getData("customeritemchildattributesync", null, null, null, null, null, customerkey));
		if (doc != null) {
			NodeList nodes = doc.getElementsByTagName("CustomerdeviceItemchildattribute");
			if(nodes!=null){
				ItemchildattributeDbAdapter db = new ItemchildattributeDbAdapter(context);
			    db.open();
			    db.RemoveDuplicates();
				for (int i = 0; i < nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);

					// All four ids are parsed before the existence check, so a non-numeric value
					// in any of them throws out of the constructor instead of being logged by the
					// catch below.
					int itemchildattributeid = Integer.parseInt(XMLfunctions.getValue(e, "ItemchildattributeID"));
					int itemchildid = Integer.parseInt(XMLfunctions.getValue(e, "ItemchildID"));
					int itemid = Integer.parseInt(XMLfunctions.getValue(e, "ItemID"));
					int attributeid = Integer.parseInt(XMLfunctions.getValue(e, "AttributeID"));
					String datatypeid = XMLfunctions.getValue(e, "Datatype");
					String value = XMLfunctions.getValue(e, "Value");
				    
				    boolean exists = db.ItemchildattributeExists(itemchildattributeid);
				    // create only missing attributes
				    if (!exists){
				    	try {
				    		db.createItemchildattribute(itemchildattributeid, itemchildid, itemid, attributeid, datatypeid, value);
						} catch (Exception e1) {
							Eventlog.Logerror(toString(), TAG, "update failed itemchildattributeid:"+itemchildattributeid+" " +e1.getMessage());
						}
				    }
			    }
				// käime üle ja kustutame kadunud
				Cursor c = db.getAttribute();
				// On an empty table getCount is 0, so the loop body never reads from the cursor.
				c.moveToFirst();
			    for (int i = 0; i < c.getCount(); i++) {
					boolean exists = false;
					for (int j = 0; j < nodes.getLength(); j++) {
						Element e = (Element) nodes.item(j);

						int itemchildattributeid = Integer.parseInt(XMLfunctions.getValue(e, "ItemchildattributeID"));
						if (itemchildattributeid == c.getInt(c.getColumnIndex("itemchildattributeid"))) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						db.deleteAttribute(c.getInt(c.getColumnIndex("itemchildattributeid")));
					}
					c.moveToNext();
				}
			    c.close();
			    db.close();
			}
		}
	}
}
