package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import ee.melvenia.travelmm.data.ItemattributeDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ItemattributeSync {
	private static final String TAG = "ItemattributeSync";

	public ItemattributeSync(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("ee.melvenia.travelmm",Context.MODE_PRIVATE);
		String CustomerKey = prefs.getString("customerkey", "");
    	XMLfunctions.Server_Uri = prefs.getString("host","");
		Document doc = null;
		String xml = XMLfunctions.getData("customeritemattributesync", null, null, null, null, null, CustomerKey);
		doc = XMLfunctions.XMLfromString(xml);
		int itemattributeid,itemid,attributeid;
		String  attributevalue,currentdatatype;
		if (doc != null)
		{
			NodeList nodes = doc.getElementsByTagName("CustomerdeviceItemattribute");
			if (nodes != null)
			{
				ItemattributeDbAdapter itemattributesDb = new ItemattributeDbAdapter(c);
				itemattributesDb.open();
				 itemattributesDb.RemoveDuplicates();
				 for (int i = 0; i < nodes.getLength(); i++)
				 {
					Element e = (Element) nodes.item(i);
					itemattributeid = Integer.parseInt(XMLfunctions.getValue(e, "ItemattributeID"));
					itemid = Integer.parseInt(XMLfunctions.getValue(e, "ItemID"));
					attributeid =Integer.parseInt(XMLfunctions.getValue(e, "AttributeID"));
					currentdatatype = XMLfunctions.getValue(e, "Datatype");
					attributevalue = XMLfunctions.getValue(e, "Value");
					if (!itemattributesDb.ItemattributeExists(itemattributeid))
					{
						try 
						{
							itemattributesDb.createItemattribute(itemattributeid, itemid,
									attributeid, currentdatatype,attributevalue);
						} catch (Exception e1) {
							Eventlog.Logerror(toString(), TAG, "update failed " + "itemattributeid:" + itemattributeid + " " + e1.getMessage());
						}
					}
					 
				 }
				 Cursor itemattribute = null;
				 try 
				 {
					 // käime läbi ja vaatame kõik customeritemattribute kas peab sees olema
					 itemattribute = itemattributesDb.getAttribute();
					 itemattribute.moveToFirst();
					 for (int i=0; i < itemattribute.getCount(); i++)
					 {
						// vaatame kas on xmlis antud itemattributei
						boolean found = false;
						for (int j = 0; j < nodes.getLength(); j++)
						{
							Element el = (Element) nodes.item(j);
							if (Integer.parseInt(XMLfunctions.getValue(el, "ItemattributeID")) == itemattribute.getInt(itemattribute.getColumnIndex("itemattributeid")))
							{
								found  = true;
								break;
							}
						 }
						// kui itemattributei xmlis ei ole, peame ta kustutama
						if (found == false)
						{
							itemattributesDb.deleteAttribute(itemattribute.getInt(itemattribute.getColumnIndex("itemattributeid")));
						}
						itemattribute.moveToNext();
					 }
				 }
			     catch (Exception ex) {
					 Eventlog.Logerror(0, TAG, "ItemattributeSync()", ex.getMessage());
					}	
				 finally
				 {
					 if (itemattribute != null)
						 itemattribute.close();
				 }
				
				 itemattributesDb.close();
			}
		}
	}
}
