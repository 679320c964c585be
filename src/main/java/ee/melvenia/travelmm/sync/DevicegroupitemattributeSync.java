/*
 * Mirrors the server's device-group item attributes into the local table, keyed on
 * DevicegroupitemattributeID alone. The constructor logs the raw reply and parses it. It then
 * inserts each element whose ID is not stored, walks every stored row, and deletes any ID the XML
 * no longer lists. Rows that already exist keep their stored values.
 */
package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import ee.melvenia.travelmm.data.DevicegroupitemattributeDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DevicegroupitemattributeSync {

	private static final String TAG = "DevicegitemattribSync";

	public DevicegroupitemattributeSync (Context context) {

		SharedPreferences setting = context.getSharedPreferences("ee.melvenia.travelmm", 0);
		String customerkey = setting.getString("customerkey", "");
		XMLfunctions.Server_Uri  = setting.getString("host", "");

		String xml = XMLfunctions.getData("customerdevicegroupitemattributesync",  null, null, null,  null, null,  customerkey);
		Eventlog.Logerror(null, TAG, xml);
		Document doc = XMLfunctions.XMLfromString(xml);
		
		if (doc != null) {

			NodeList nodes = doc.getElementsByTagName("CustomerdeviceDevicegroupItemattribute");

			// The list is never null, so an empty reply still reaches the removal pass. There no
			// stored row finds a match, and every stored attribute row is deleted.
			if (nodes != null) {  

				DevicegroupitemattributeDbAdapter DevicegroupitemattributesDbHelper = new DevicegroupitemattributeDbAdapter(context);  

				DevicegroupitemattributesDbHelper.open();
								
				DevicegroupitemattributesDbHelper.RemoveDuplicates();

				for (int i = 0; i < nodes.getLength() ; i++) {
					Element e = (Element) nodes.item(i);
					// These parses are outside any try, so one bad ID throws out of the
					// constructor before the removal pass.
					int devicegroupitemattributeid = Integer.parseInt(XMLfunctions.getValue(e, "DevicegroupitemattributeID")); 
					int devicegroupitemid = Integer.parseInt(XMLfunctions.getValue(e, "DevicegroupitemID")); 
					int attributeid =  Integer.parseInt(XMLfunctions.getValue(e, "AttributeID")); 
					String datatype = XMLfunctions.getValue(e, "Datatype");
					String value = XMLfunctions.getValue(e, "Value");

					if (!DevicegroupitemattributesDbHelper.DevicegroupitemattributeExists(devicegroupitemattributeid)) {

						// create only new records

						try {
							DevicegroupitemattributesDbHelper.createDevicegroupitemattribute(devicegroupitemattributeid, devicegroupitemid, attributeid, datatype, value);	

						}
						catch (Exception ex) {
							Eventlog.Logerror(this.toString(), TAG, "update failed devicegroupitemattributeid:" + devicegroupitemattributeid + " " + ex.getMessage() );
						}

					}

				}

				// remove old records 

				Cursor c = null;
				int flag;
				try {     

					c = DevicegroupitemattributesDbHelper.getAttribute();
					c.moveToFirst();

					int devicegroupitemattributeid;

					// Each stored row is compared against every element, so the pass costs rows
					// times elements parses.
					for (int i = 0; i < c.getCount(); i++) {

						devicegroupitemattributeid = c.getInt(c.getColumnIndex("devicegroupitemattributeid"));

						flag = 0;
						for (int n = 0; n < nodes.getLength(); n++) {
							Element e = (Element) nodes.item(n);
							// A parse failure here jumps to the catch and ends the pass; rows not
							// yet visited are kept.
							int XMLdevicegroupitemattributeid = Integer.parseInt(XMLfunctions.getValue(e, "DevicegroupitemattributeID"));
							
							if (XMLdevicegroupitemattributeid == devicegroupitemattributeid) {
								flag = 1;
								break;
							}

						}

						if (flag == 0) {
							DevicegroupitemattributesDbHelper.deleteAttribute(c.getInt(c.getColumnIndex("devicegroupitemattributeid")));
						}

						c.moveToNext();
					}
				}
				catch(Exception ex) {
					Eventlog.Logerror(0, TAG, "DevicegroupitemattributeSync()", ex.getMessage());
				}
				finally {
					// Closes the cursor whether or not the pass threw.
					if (c != null) {
						c.close();  
					}
				}

				DevicegroupitemattributesDbHelper.close();

			}

		}

	}

}
