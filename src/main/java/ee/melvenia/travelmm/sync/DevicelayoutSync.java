/*
 * Copies the server's device layout frames into the local table, keyed on DevicelayoutframeID.
 * When the reply holds at least one element, the constructor opens the adapter and calls
 * RemoveDuplicates. It then inserts each frame not stored yet, walks every stored row, and deletes
 * frames the XML no longer lists. The try/finally closes the adapter on every exit path, including
 * a throw from a parse.
 */
package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import ee.melvenia.travelmm.data.DevicelayoutDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DevicelayoutSync {

	private static final String TAG = "DevicelayoutSync";

	public DevicelayoutSync (Context context) {

		SharedPreferences setting = context.getSharedPreferences("ee.melvenia.travelmm", 0);
		String customerkey = setting.getString("customerkey", "");
		XMLfunctions.Server_Uri  = setting.getString("host", "");

		String xml = XMLfunctions.getData("customerdevicelayoutsync",  null, null, null, null, null, customerkey);
		Eventlog.Logerror(null, TAG, xml);
		Document doc = XMLfunctions.XMLfromString(xml);
		
		if (doc != null) {

			NodeList nodes = doc.getElementsByTagName("CustomerdeviceDevicelayout");

			if (nodes != null) {   
				
				// An empty reply skips both passes, so stored frames are kept rather than deleted.
				if (nodes.getLength()>0) {

					DevicelayoutDbAdapter DevicelayoutsDbHelper = new DevicelayoutDbAdapter(context);  

					DevicelayoutsDbHelper.open();
					try {
					DevicelayoutsDbHelper.RemoveDuplicates();
					int devicelayoutframeid;
					int devicelayoutid;
					int parentdevicelayoutframeid;
					int parentslot;
					int columns;
					int rows;

					float firstwidth;
					float firstheight;
					Eventlog.Logerror("LSY", "nodes.getLength(): " + nodes.getLength());

					for (int i = 0; i < nodes.getLength() ; i++) {
						Element e = (Element) nodes.item(i);
						devicelayoutframeid = Integer.parseInt(XMLfunctions.getValue(e,"DevicelayoutframeID"));
						Eventlog.Logerror("LSY", "i: " + i + " devicelayoutframeid:" + devicelayoutframeid);
						devicelayoutid = Integer.parseInt(XMLfunctions.getValue(e, "DevicelayoutID"));
						
						// Parent frame and slot are optional: a missing or non-numeric value falls
						// back to 0 instead of aborting.
						try {
							parentdevicelayoutframeid = Integer.parseInt(XMLfunctions.getValue(e, "ParentdevicelayoutframeID"));
						} catch (Exception ex) { parentdevicelayoutframeid = 0;}
						
						try {
							parentslot = Integer.parseInt(XMLfunctions.getValue(e, "Parentslot"));
						} catch (Exception ex) { parentslot = 0;}
						
						// Columns, rows and the first width and height are required; a failed
						// parse throws out of the loop, and the finally still closes the adapter.
						columns =  Integer.parseInt(XMLfunctions.getValue(e, "Columns")); 
						rows = Integer.parseInt(XMLfunctions.getValue(e, "Rows")); 

						firstwidth = Float.parseFloat(XMLfunctions.getValue(e, "Firstwidth")); 
						firstheight = Float.parseFloat(XMLfunctions.getValue(e, "Firstheight")); 
						
						// Only unknown frame IDs are inserted, so a frame whose columns or sizes
						// changed on the server keeps its stored values.
						if (!DevicelayoutsDbHelper.DevicelayoutExists(devicelayoutframeid)) {

							// create only new records

							try {
								DevicelayoutsDbHelper.createDevicelayout(devicelayoutframeid, devicelayoutid, parentdevicelayoutframeid, parentslot, columns, rows, firstwidth, firstheight);	

							}
							catch (Exception ex) {
								// A failed insert is logged, and the loop goes on with the next
								// element.
								Eventlog.Logerror(this.toString(), TAG, "update failed devicelayoutid:" + devicelayoutframeid + " " + ex.getMessage() );
							}

						}

					}
					
					// remove old records 
	
					Cursor c = DevicelayoutsDbHelper.getDevicelayout();
					c.moveToFirst();
					int flag;
	
					// Each stored frame is looked up by ID among all elements; when none matches,
					// the frame is deleted.
					for (int i = 0; i < c.getCount(); i++) {
	
						devicelayoutframeid = c.getInt(c.getColumnIndex("devicelayoutframeid"));
						flag = 0;
						for (int n = 0; n < nodes.getLength(); n++) {
							Element e = (Element) nodes.item(n);
							int XMLdevicelayoutframeid = Integer.parseInt(XMLfunctions.getValue(e, "DevicelayoutframeID"));
	
	
							if (XMLdevicelayoutframeid == devicelayoutframeid) {
								flag = 1;
								break;
							}
	
						}
	
						if (flag == 0) {
							DevicelayoutsDbHelper.deleteDevicelayout(c.getInt(c.getColumnIndex("devicelayoutframeid")));
						}
	
						c.moveToNext();
					}
					c.close();	
	
					} finally {
					DevicelayoutsDbHelper.close();
					}

				}

			}

		}

	}

}
