/*
 * Syncs device-group items from the server into the local table, using per-row versions and a
 * delete flag. The constructor calls updateDeleteFlagAll before the loop. For each XML element it
 * inserts or replaces the row when the version is newer, clears the flag to 0 for every listed ID
 * that exists, and removes rows the XML marks Deleted. deleteAllFlag runs only after the loop,
 * once every listed ID has had its flag cleared.
 */
package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.SharedPreferences;

import ee.melvenia.travelmm.data.DevicegroupitemDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DevicegroupitemSync {

	private static final String TAG = "DevicegroupitemSync";

	public DevicegroupitemSync (Context context) {

		SharedPreferences setting = context.getSharedPreferences("ee.melvenia.travelmm", 0);
		String customerkey = setting.getString("customerkey", "");
		XMLfunctions.Server_Uri  = setting.getString("host", "");

		String xml = XMLfunctions.getData("customerdevicegroupitemsync", null, null, null, null, null, customerkey);

		Document doc = XMLfunctions.XMLfromString(xml);
		
		if (doc != null) {

			NodeList nodes = doc.getElementsByTagName("CustomerdeviceDevicegroupitem");

			// getElementsByTagName gives a list even when it is empty; then the loop does nothing,
			// but both flag calls still run.
			if (nodes != null) {   

				DevicegroupitemDbAdapter DevicegroupitemsDbHelper = new DevicegroupitemDbAdapter(context);  

				DevicegroupitemsDbHelper.open();
				DevicegroupitemsDbHelper.updateDeleteFlagAll();

				for (int i = 0; i < nodes.getLength() ; i++) {
					Element e = (Element) nodes.item(i);
					int devicegroupitemid = Integer.parseInt(XMLfunctions.getValue(e, "CustomerdevicegroupitemID")); 
					int version = Integer.parseInt(XMLfunctions.getValue(e, "Version")); 

					int currentversion = DevicegroupitemsDbHelper.getDevicegroupitemVersion(devicegroupitemid);
					// Boolean.parseBoolean is true only for "true" in any letter case; a missing
					// value gives false.
					boolean isdeleted = Boolean.parseBoolean(XMLfunctions.getValue(e, "Deleted"));

					// Only a strictly newer version is written: stored 3 with XML 4 rewrites the
					// row, while stored 4 with XML 4 does not.
					if (currentversion<version) {

						if (!isdeleted) {

							try {

								int itemid = Integer.parseInt(XMLfunctions.getValue(e, "ItemID")); 
								int sequence =  Integer.parseInt(XMLfunctions.getValue(e, "Sequence")); 
								int slot = Integer.parseInt(XMLfunctions.getValue(e, "Slot"));

								// update
								if (currentversion>0) {
									DevicegroupitemsDbHelper.deleteDevicegroupitem(devicegroupitemid);
								}

								DevicegroupitemsDbHelper.createDevicegroupitem(devicegroupitemid, itemid, sequence, version, slot, 0);	

							}
							catch (Exception ex) {
								Eventlog.Logerror(this.toString(), TAG, "update failed devicegroupitemid:" + devicegroupitemid + " " + ex.getMessage() );
							}

						}

					}

					//update delete flag
					if (DevicegroupitemsDbHelper.DevicegroupitemExists(devicegroupitemid)) {

						DevicegroupitemsDbHelper.updateDeleteFlag(devicegroupitemid, 0);

						if (isdeleted) {
							Eventlog.Logerror(this.toString(), TAG, "delete " + devicegroupitemid);
							DevicegroupitemsDbHelper.deleteDevicegroupitem(devicegroupitemid);
						}
					}
				}



				DevicegroupitemsDbHelper.deleteAllFlag();
				DevicegroupitemsDbHelper.close();

			}

		}

	}

}
