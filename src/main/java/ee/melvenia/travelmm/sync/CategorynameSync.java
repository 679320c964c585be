/*
 * Fetches the category-name list from the host kept in shared preferences and makes the local
 * table match it, all inside the constructor. It sets the static XMLfunctions.Server_Uri,
 * downloads and parses the XML, then inserts each element whose CategorynameID and TypeID pair is
 * not stored yet. A second pass walks every stored row and deletes each one whose pair appears in
 * no XML element. Rows already stored are not rewritten here.
 */
package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import ee.melvenia.travelmm.data.CategorynameDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CategorynameSync {
	private static final String TAG = "CategorynameSync";

	public CategorynameSync (Context context) {

		SharedPreferences setting = context.getSharedPreferences("ee.melvenia.travelmm", 0);
		String customerkey = setting.getString("customerkey", "");
		// Server_Uri is static and is also set by the other sync classes, so it must be assigned
		// here before getData runs.
		XMLfunctions.Server_Uri  = setting.getString("host", "");

		String xml = XMLfunctions.getData("categorynamesync",  null, null,  null,  null,  null, customerkey);

		Document doc = XMLfunctions.XMLfromString(xml);
		if (doc == null) {
			return;
		}

		NodeList nodes = doc.getElementsByTagName("Categoryname");

		// An empty reply skips both passes, so the local table is left as it is rather than
		// emptied.
		if (nodes.getLength() > 0) {   

			CategorynameDbAdapter categorynamesDbHelper = new CategorynameDbAdapter(context);  

			categorynamesDbHelper.open();
			categorynamesDbHelper.RemoveDuplicates();

			Cursor c;

			for (int i = 0; i < nodes.getLength() ; i++) {
				Element e = (Element) nodes.item(i);
				// These parses sit outside any try, so a missing or non-numeric ID throws out of
				// the constructor and stops the sync at that element.
				int categorynameid = Integer.parseInt(XMLfunctions.getValue(e, "CategorynameID")); 
				int categoryid = Integer.parseInt(XMLfunctions.getValue(e, "CategoryID")); 
				int languageid = Integer.parseInt(XMLfunctions.getValue(e, "LanguageID")); 
				int typeid = Integer.parseInt(XMLfunctions.getValue(e, "TypeID")); 
				String name = XMLfunctions.getValue(e, "Name");

				// Existence is keyed on the pair: ID 5 with type 1 and ID 5 with type 2 count as
				// different rows.
				if (!categorynamesDbHelper.CategorynameExists(categorynameid, typeid)) {

					try {
						categorynamesDbHelper.createCategoryname(categorynameid, categoryid, languageid, name, typeid);	

					}
					catch (Exception ex) {
						Eventlog.Logerror(this.toString(), TAG, "update failed categorynameid:" + categorynameid + " " + ex.getMessage() );
					}

				}

			}

			// remove old records 

			c = null;
			int flag;
			try {     

				c = categorynamesDbHelper.getCategoryname();
				c.moveToFirst();

				int categorynameid;
				int typeid;

				for (int i = 0; i < c.getCount(); i++) {

					categorynameid = c.getInt(c.getColumnIndex("categorynameid"));
					typeid = c.getInt(c.getColumnIndex("typeid"));

					flag = 0;
					for (int n = 0; n < nodes.getLength(); n++) {
						Element e = (Element) nodes.item(n);
						int XMLcategorynameid = Integer.parseInt(XMLfunctions.getValue(e, "CategorynameID"));
						int XMLtypeid = Integer.parseInt(XMLfunctions.getValue(e, "TypeID"));
						Eventlog.Logerror(null, TAG, "categorynameid:" + categorynameid + " XML CategorynameID:" + XMLcategorynameid);
						if ((XMLcategorynameid == categorynameid) && (typeid==XMLtypeid)) {
							flag = 1;
							break;
						}

					}

					if (flag == 0) {
						categorynamesDbHelper.deleteCategoryname(c.getInt(c.getColumnIndex("categorynameid")));
					} 

					c.moveToNext();
				}
			}
			catch(Exception ex) {
				Eventlog.Logerror(0, TAG, "CategorynameSync()", ex.getMessage());
			}
			finally {
				// Closes the cursor even when a parse or delete in the loop threw.
				if (c != null) {
					c.close();  
					}
			}

			categorynamesDbHelper.close();

		}
	}

}
