package ee.melvenia.travelmm.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.serv.DownloadService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ItemSync {
	private static final String TAG = "ItemSync";
    private final String hostdownload;
    private final String Download_path;
    private final AppState ap;

    private boolean isInDownloadPath(String name) {
        if (name == null) return false;
        try {
            String base = new File(Download_path).getCanonicalPath();
            String target = new File(Download_path + "/" + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
	public ItemSync(Context c) {
		Cursor items = null;
		Eventlog.Logerror(null, TAG, "start ItemSync");
		Document doc = null;
		ap = ((AppState) c.getApplicationContext());
		
		SharedPreferences prefs = c.getSharedPreferences("ee.melvenia.travelmm",Context.MODE_PRIVATE);
		String CustomerKey = prefs.getString("customerkey", "");
		String host = prefs.getString("host","");
		SharedPreferences prefsoption = c.getSharedPreferences("ee.melvenia.travelmm.options",Context.MODE_PRIVATE);
		hostdownload = prefsoption.getString("hostdownload","");
	    Download_path = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_DOWNLOADS).toString();
	    Boolean cachemode = prefsoption.getBoolean("cachemode", false);

	    ItemDbAdapter itemsDb = new ItemDbAdapter(c);
		itemsDb.open();
		itemsDb.RemoveDuplicates();
		try {
			
			items = itemsDb.fetchItems();
			if (items.getCount() > 0) 
			{
				items.moveToFirst();
				for (int i=0; i < items.getCount(); i++)
				{
					 Eventlog.Logerror(4, TAG, items.getInt(0) + "|v:" + items.getInt(items.getColumnIndex("version")) 
							 + "|fv:" + items.getInt(items.getColumnIndex("fileversion")) 
							 + "|c:" + items.getInt(items.getColumnIndex("complete")),"");

					items.moveToNext();
				}
			}
			// ota serverist uuendused
			try 
			{
				int itemid,parentitemid,version,filetypeid,categoryid,currentversion,fileversion,currentfileversion,currentfilecomplete,size,length;
				boolean deleted;
				String key1,filename,filehash;
                XMLfunctions.Server_Uri = host;
				String xml = XMLfunctions.getData("customeritemsync", null, null, null, null, null, CustomerKey);
				if (xml != null && xml.length() > 0)
				{
					doc = XMLfunctions.XMLfromString(xml);
					if (doc != null)
					{
						NodeList nodes = doc.getElementsByTagName("CustomerdeviceItem");
						if (nodes != null)
						{
							for (int i = 0; i < nodes.getLength(); i++)
							{
								Element el = (Element) nodes.item(i);
								itemid = Integer.parseInt(XMLfunctions.getValue(el, "ItemID"));
								version = Integer.parseInt(XMLfunctions.getValue(el, "Version"));
								fileversion = Integer.parseInt(XMLfunctions.getValue(el, "Fileversion"));
								currentversion = itemsDb.getItemVersion(itemid);
								currentfileversion = itemsDb.getItemFileversion(itemid);
								currentfilecomplete = itemsDb.getItemFilecomplete(itemid);
								filename = XMLfunctions.getValue(el, "Filename");
								filehash = XMLfunctions.getValue(el, "Filehash");
								key1 = XMLfunctions.getValue(el, "ItemUID");
								filetypeid = Integer.parseInt(XMLfunctions.getValue(el, "TypeID"));
								deleted = Boolean.parseBoolean(XMLfunctions.getValue(el, "Deleted"));
								if (currentversion != version || currentfileversion != fileversion)
								{
									if (!deleted)
									{
										try
										{
											categoryid = Integer.parseInt(XMLfunctions.getValue(el, "CategoryID"));
											// vigase v22rtuse korral j22vad see ja j2rgmised nulliks
											length = 0;
											size = 0;
											parentitemid = 0;
											try 
											{
												length = (XMLfunctions.getValue(el, "Length") != null && XMLfunctions.getValue(el, "Length").length() > 0) ? Integer.parseInt(XMLfunctions.getValue(el, "Length")) : 0;
												size = (XMLfunctions.getValue(el, "Size") != null && XMLfunctions.getValue(el, "Size").length() > 0) ? Integer.parseInt(XMLfunctions.getValue(el, "Size")) : 0;
												parentitemid = (XMLfunctions.getValue(el, "ParentitemID") != null && XMLfunctions.getValue(el, "ParentitemID").length() > 0) ? Integer.parseInt(XMLfunctions.getValue(el, "ParentitemID")) : 0;
												
											} catch (Exception ex) {
												Eventlog.Logerror(1, TAG, "size ja parentitemid parsimine", "size:" + XMLfunctions.getValue(el, "Size") + " parentitemid:" + XMLfunctions.getValue(el, "ParentitemID"));
												parentitemid = 0;
											}
											// kui algkandele vastav kirje juba olemas, siis kustuta
											if (currentversion > 0)
												itemsDb.deleteItem(itemid);
											
											itemsDb.createItem(itemid, parentitemid,
													filetypeid, categoryid, version, size,length,
													0,filename,fileversion, filehash,key1);
										} catch (Exception e) {
											Eventlog.Logerror(toString(), TAG, "update failed itemid:" + itemid + " " + e.getMessage());
										}
									}
								}

								// teeme failid korda, kui vaja
								if (filename != null && filename.length() > 0 && isInDownloadPath(filename))
								{
									if ((cachemode == true || filetypeid == 3 || filetypeid == 18)  && !deleted && filetypeid != 4)
									{
										// uus failiversioon v6i fail pole veel valmis
											if (currentfileversion < fileversion || currentfilecomplete == 0)
											{
												Eventlog.Logerror(null, TAG, "Nullib complete lipu itemid:" + itemid + " currentfilever:" + currentfileversion + " filever:" + fileversion + "curcomplete:" + currentfilecomplete);
												itemsDb.updateFilecomplete(itemid, fileversion,0);
												Intent msgIntent = new Intent(c,DownloadService.class);

												if (currentfileversion < fileversion || filetypeid != 7)
												{
													msgIntent.putExtra("noresume", true);
												}
												msgIntent.putExtra("itemid", itemid);
												msgIntent.putExtra("fileversion", fileversion);
												msgIntent.putExtra("filename", filename);
												msgIntent.putExtra("downloadurl", hostdownload + "/" + filename);
												c.startService(msgIntent);
											}
										if (filetypeid == 3 && currentfilecomplete == 2) // apk file
										{
											if (Utilities.InstallApk(Download_path + "/" + filename))
											{
												itemsDb.updateFilecomplete(itemid, fileversion,3);
												Eventlog.Logerror(toString(), TAG, filename + " installed");
											}
										}
										
									}
									// kustutab valmis faili
									if (cachemode == false && filetypeid != 3 && filetypeid != 18)
									{
										if (currentfilecomplete > 0)
										{
											if (new File(Download_path + "/" + filename).delete())
												itemsDb.updateFilecomplete(itemid, fileversion, 0);
										}
									}
								}
							}

							// märgi deleted flag itemitele, mida xml-is enam pole
							Cursor allitems = itemsDb.fetchItems();
							try
							{
								int count = allitems.getCount();
								int nodecount = nodes.getLength();
								if (count > 0)
								{
									allitems.moveToFirst();
									for (int i=0; i < count; i++)
									{
										itemid = allitems.getInt(allitems.getColumnIndex("itemid"));
										boolean found = false;
										for (int j = 0; j < nodecount; j++)
										{
											Element el = (Element) nodes.item(j);
											if (Integer.parseInt(XMLfunctions.getValue(el, "ItemID")) == itemid)
											{
												found = true;
												break;
											}
										}
										if (found==false)
										{
											Eventlog.Logerror(null, TAG, "märgime kustutamise itemid:" + itemid);
											itemsDb.updateDeleteFlag(itemid, 1);
										}
										allitems.moveToNext();
									}
								}
							} finally
							{
								if (allitems != null) allitems.close();
							}

							// kustutame märgitud itemid koos failidega
							Cursor deleteitems = itemsDb.fetchDeleteFlagItems();
							try
							{
								Eventlog.Logerror(null, TAG, "delete items count:" + deleteitems.getCount());
								while (deleteitems.moveToNext())
								{
									itemid = deleteitems.getInt(deleteitems.getColumnIndex("itemid"));
									Eventlog.Logerror(null, TAG, "delete itemid:" + itemid);
									filetypeid = deleteitems.getInt(deleteitems.getColumnIndex("typeid"));
									fileversion = deleteitems.getInt(deleteitems.getColumnIndex("fileversion"));
									filename = deleteitems.getString(deleteitems.getColumnIndex("filename"));
									if (filetypeid == 3)
									{
										Utilities.UninstallPackage(itemsDb.getPackagename(itemid));
									}
									if (fileversion > 0 && isInDownloadPath(filename))
									{
										File file = new File(Download_path + "/" + filename);
										if (!file.delete())
											Eventlog.Logerror(1, TAG, "file delete fail", "fail:" + file.getName());
									}
									itemsDb.deleteItem(itemid);
								}
							} finally
							{
								if (deleteitems != null) deleteitems.close();
							}
						}
					}
				}
			} catch (Exception ex) 
			{
				Eventlog.Logerror(1, TAG, "", ex.getMessage());
			} finally 
			{
			    if (items != null) items.close();
			}
		} catch (Exception ex) {
			Eventlog.Logerror(1, TAG, "", ex.getMessage());
		} finally 
		{
		    if (items != null) items.close();
		    itemsDb.close();
		}
	}
}
