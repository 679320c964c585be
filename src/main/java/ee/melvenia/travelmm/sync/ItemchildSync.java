/*
 * Pulls the customer's item-child list from the server and mirrors it into the local item-child
 * table, all inside the constructor. The customer key and host come from the shared preferences
 * file, and the host is written into the static XMLfunctions.Server_Uri before getData runs, so
 * later XMLfunctions calls use it too. Each server element is compared by version with the local
 * row and replaced when the server's is newer. It is then marked as seen, or deleted if the server
 * flags it. Rows still carrying the delete flag after the loop are removed by deleteAllFlag.
 */
package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.SharedPreferences;

import ee.melvenia.travelmm.data.ItemchildDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ItemchildSync {
	private static final String TAG = "ItemchildSync";

	public ItemchildSync(Context context) {

		// customer inf from prefs
    	SharedPreferences customerdata = context.getSharedPreferences("ee.melvenia.travelmm", 0);
		String customerkey = customerdata.getString("customerkey", "");	
		
		XMLfunctions.Server_Uri = customerdata.getString("host", "");
		
		//Getting XML from URL making it a document object
		Document doc = XMLfunctions.XMLfromString(XMLfunctions.getData("customeritemchildsync", null, null, null, null, null, customerkey));
		if (doc != null) {
			NodeList nodes = doc.getElementsByTagName("CustomerdeviceItemchild");
			if(nodes!=null){
				ItemchildDbAdapter db = new ItemchildDbAdapter(context);
			    db.open();

			    db.RemoveDuplicates();
			    // käime läbi tuvastatud ligipääsetavad itemchildid
			    db.updateDeleteFlagAll();
				for (int i = 0; i < nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);

					// ItemchildID, Version and Deleted are read outside the try below, so a
					// missing or non-numeric ItemchildID or Version throws out of the constructor
					// and ends the pass.
					int itemchildid = Integer.parseInt(XMLfunctions.getValue(e, "ItemchildID"));
					int genversion = Integer.parseInt(XMLfunctions.getValue(e, "Version"));
					int curversion = db.getItemchildVersion(itemchildid);
					// Boolean.parseBoolean gives true only for the text "true" in any letter case,
					// so any other value, including a missing one, counts as not deleted.
					boolean deleted = Boolean.parseBoolean(XMLfunctions.getValue(e, "Deleted"));
					// A row is replaced only when the server version is newer and the row is not
					// deleted. For example, local 3 against server 5 rebuilds the row at version
					// 5, while local 5 against server 5 leaves it untouched.
					if(curversion < genversion && (!deleted)) 
					{
						try {
							int parentitemid = Integer.parseInt(XMLfunctions.getValue(e, "ParentitemID"));
							int itemid = Integer.parseInt(XMLfunctions.getValue(e, "ItemID"));
							boolean inheritance = Boolean.parseBoolean(XMLfunctions.getValue(e, "Inheritance"));
							int sequence = Integer.parseInt(XMLfunctions.getValue(e, "Sequence"));
		                    // drop the older local version
                            if (curversion > 0) {
                            	db.deleteChild(itemchildid);
                            }
                            
                            // create new
                            Eventlog.Logerror(toString(), TAG, "new itemchildid:"+itemchildid+" current:"+curversion+" to version:"+genversion);
                            // When curversion is 0 the delete above is skipped and this create is
                            // the only write. genversion is stored so that the next sync compares
                            // against it.
                            db.createItemchild(itemchildid, parentitemid, itemid, sequence, inheritance, genversion);	
						} catch (Exception e1) {
							Eventlog.Logerror(toString(), TAG, "update failed itemchildid:"+itemchildid+" "+e1.getMessage());
						}
					}
					// This runs for every element, whether or not it was replaced above, so each
					// row the server still lists has its flag cleared. A row the server marks
					// Deleted skips the replace above, has its flag cleared here, and is then
					// removed.
					if (db.ItemchildExists(itemchildid)) {
						db.updateDeleteFlag(itemchildid, 0);
						if (deleted){
							//is deleted in server
							Eventlog.Logerror(toString(), TAG, "delete "+itemchildid);
							db.deleteChild(itemchildid);
						}
					}
				}
				// käime üle ja kustutame kadunud ehk deleteflag==1
			    db.deleteAllFlag();
			    db.close();
			}
		}
			
	}
}
