/*
 * Keeps the device's local tables and settings in step with a server, using two SharedPreferences
 * files: "ee.melvenia.travelmm" holds the host and customer key, and
 * "ee.melvenia.travelmm.options" holds the device settings and the checksum total. The long pass
 * runs getSyncStatus first. It compares a checksum for each module from the server with the
 * matching local DB adapter, runs ExchangeSync for each module that differs, and stores the summed
 * local checksums. The device report that follows reads that total. The fast pass runs
 * getDeviceInfo, which pulls the device configuration, fires ModeChangeListener callbacks for
 * changed values and then stores the new values. The host field is mirrored into the static
 * XMLfunctions.Server_Uri used for server requests.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import ee.melvenia.travelmm.data.CategorynameDbAdapter;
import ee.melvenia.travelmm.data.DevicegroupitemDbAdapter;
import ee.melvenia.travelmm.data.DevicegroupitemattributeDbAdapter;
import ee.melvenia.travelmm.data.DevicelayoutDbAdapter;
import ee.melvenia.travelmm.data.ItemattributeDbAdapter;
import ee.melvenia.travelmm.data.ItemchildDbAdapter;
import ee.melvenia.travelmm.data.ItemchildattributeDbAdapter;
import ee.melvenia.travelmm.data.ItemtitleDbAdapter;
import ee.melvenia.travelmm.data.LanguageDbAdapter;
import ee.melvenia.travelmm.sync.CategorynameSync;
import ee.melvenia.travelmm.sync.DevicegroupitemSync;
import ee.melvenia.travelmm.sync.DevicegroupitemattributeSync;
import ee.melvenia.travelmm.sync.DevicelayoutSync;
import ee.melvenia.travelmm.sync.EventlogSync;
import ee.melvenia.travelmm.sync.ItemSync;
import ee.melvenia.travelmm.sync.ItemattributeSync;
import ee.melvenia.travelmm.sync.ItemchildSync;
import ee.melvenia.travelmm.sync.ItemchildattributeSync;
import ee.melvenia.travelmm.sync.ItemtitleSync;
import ee.melvenia.travelmm.sync.LanguageSync;
import ee.melvenia.travelmm.sync.UsageSync;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Exchange  {

	private static final String TAG = "Exchange";
	private static final int SYNCTIMEOUT = 7200;
	private static final int SYNCTIMER = 60 ;
	private static final int COMMANDTIMER = 15;
	private static final int COMMANDTIMEOUT = 12;
	/**
	 * Source of the preferences, the package manager and every DB adapter and sync object created
	 * here.
	 */
	private Context mycontext;
	/**
	 * At most one listener is held; while it is null, getDeviceInfo skips every callback but still
	 * stores the new settings.
	 */
	private ModeChangeListener modechangelistener = null;
	/**
	 * An empty host means no server is known yet; in that state ExchangeLongTimerMethod only
	 * re-reads the preference and does no syncing.
	 */
	private String host = "";
	/**
	 * Both timers are created in the constructor and cancelled and cleared by Close.
	 */
	private Timer fasttimer = null;
	private Timer longtimer = null;
	/**
	 * Application object that supplies the usage-log count, the last location and the display
	 * state for the device report.
	 */
	private AppState ap;
	
	public Exchange(Context context) {
		
		Eventlog.Logerror(null, TAG, "start");
		
		mycontext = context;
		// This cast sits outside the try block, so if the application context is not an AppState
		// the ClassCastException leaves the constructor.
		ap = ((AppState)mycontext.getApplicationContext());
		try {
			// If reading the preference throws, host stays "" and Server_Uri keeps whatever value
			// it had before.
			host = mycontext.getSharedPreferences("ee.melvenia.travelmm",0).getString("host", "");
			XMLfunctions.Server_Uri = host;
		}
		catch(Exception e) {
			Eventlog.Logerror(0, TAG, "Exchange()", e.getMessage());
		}
		
		fasttimer = new Timer();
		longtimer = new Timer();

	}

	
	/**
	 * Each step has its own try block, so a failure in one is logged and the later steps still
	 * run. The method always returns true.
	 */
	private Object ExchangeLongTimerMethod() {
		
		Eventlog.Logerror(null, TAG, "ExchangeLongTimerMethod");
		
		
		if(host.length()>0) {
			try {
				// The status check runs before the device report, so the report sends the checksum
				// total this check has just stored.
				getSyncStatus();
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeLongTimerMethod() getSyncStatus()", e.getMessage());
			}
			try {
				ExchangeSync("deviceinfoupdate"); // send device info to the server after getSyncStatus() has done the needed syncs
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeLongTimerMethod() ExchangeSync()", e.getMessage());
			}
			try {
				// The sync classes are used only through their constructors; the created objects
				// are not kept.
				new EventlogSync(mycontext);
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeLongTimerMethod() EventlogSync()", e.getMessage());
			}
			try {
				// The usage sync is started only when the application reports at least one logged
				// usage entry.
				if(ap.getLogusageCount()>0) {
					new UsageSync(mycontext);
				}	
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeLongTimerMethod()  UsageSync()", e.getMessage());
			}	
		
		}
		else {
			try {
				// This picks up a host that getDeviceInfo stored in the same preference file, so
				// syncing can begin on the next call.
				host = mycontext.getSharedPreferences("ee.melvenia.travelmm",0).getString("host", ""); // re-read host from preferences
				XMLfunctions.Server_Uri = host;
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeLongTimerMethod()", e.getMessage());
			}
		}
		
		return true;
	}
	
	/**
	 * Asks the server for one CustomerdevicesyncStatus element per module, each with a module name
	 * and a checksum. Example: the server sends language 500 and the local table gives 480, so the
	 * language sync runs; if the table then gives 500, 500 is added to the total. The value added
	 * is whatever the table holds after the sync, even if it still differs from the server's
	 * value. The total is stored only when a document and a node list are returned; otherwise the
	 * earlier stored total stays.
	 */
	private void getSyncStatus() {
		
		
		String XMLdata = XMLfunctions.getData("customerstatussync", null, null, null,
				 null,
				 null,
				 mycontext.getSharedPreferences("ee.melvenia.travelmm",0).getString("customerkey", ""));
		
		Document doc = XMLfunctions.XMLfromString(XMLdata);
		if (doc!= null) {
			NodeList nodes = doc.getElementsByTagName("CustomerdevicesyncStatus");
			if (nodes !=null) {
				// Running sum of local checksums across every module handled below, except "item",
				// unknown names and modules whose adapter threw.
				long tchecksum = 0;
				for (int i = 0; i < nodes.getLength(); i++) { 

					Element e = (Element) nodes.item(i);
					String modul = XMLfunctions.getValue(e, "modul");
					// This parse is outside the per-module try blocks, so a missing or non-numeric
					// checksum throws out of getSyncStatus, ends the loop and skips the write of
					// the total; the caller logs it.
					long serverChecksum =  Long.parseLong(XMLfunctions.getValue(e, "checksum"));
					
					Eventlog.Logerror(null, TAG, "server data " + modul + ":" + serverChecksum);
					
					switch(modul) {
					
					case "categoryname":
						try {	
							// The first adapter is closed before the sync runs, and a new one is
							// opened afterwards, so the value added reflects the table after the
							// sync.
							CategorynameDbAdapter Db =  new CategorynameDbAdapter(mycontext);
							Db.open();
							long lchecksum = Db.syncStatus();
							Db.close();
							
							if(lchecksum != serverChecksum) {// if checksums do not match, then trigger sync 
								ExchangeSync(modul);
								CategorynameDbAdapter Db2 =  new CategorynameDbAdapter(mycontext);
								Db2.open();
								lchecksum = Db2.syncStatus();
								Db2.close();
							}
							
							tchecksum+= lchecksum;
							
							Eventlog.Logerror(null, TAG, modul + "lc:" + lchecksum);
						
						} 
						catch (Exception ex) {
							// A failing module is printed and left out of the total, and the loop
							// goes on to the next module; the other cases below behave the same
							// way.
							ex.printStackTrace();
						}
						break;
						
					case "devicegroupitem":
						try {	
							DevicegroupitemDbAdapter Db =  new DevicegroupitemDbAdapter(mycontext);
							Db.open();
							long lchecksum = Db.syncStatus();
							Db.close();
							
							if(lchecksum != serverChecksum) {// if checksums do not match, then trigger sync 
								ExchangeSync(modul);
								DevicegroupitemDbAdapter Db2 =  new DevicegroupitemDbAdapter(mycontext);
								Db2.open();
								lchecksum = Db2.syncStatus();
								Db2.close();
							}
							
							tchecksum+= lchecksum;
							
							Eventlog.Logerror(null, TAG, modul + "lc:" + lchecksum);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						break;
					case "devicegroupitemattribute":
						try {	
							DevicegroupitemattributeDbAdapter Db =  new DevicegroupitemattributeDbAdapter(mycontext);
							Db.open();
							long lchecksum = Db.syncStatus();
							Db.close();
							
							if(lchecksum != serverChecksum) {// if checksums do not match, then trigger sync 
								ExchangeSync(modul);
								DevicegroupitemattributeDbAdapter Db2 =  new DevicegroupitemattributeDbAdapter(mycontext);
								Db2.open();
								lchecksum = Db2.syncStatus();
								Db2.close();
							}
							
							tchecksum+= lchecksum;
							
							Eventlog.Logerror(null, TAG, modul + "lc:" + lchecksum);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						break;	
						
					case "devicelayout":
						try {	
							DevicelayoutDbAdapter Db =  new DevicelayoutDbAdapter(mycontext);
							Db.open();
							long lchecksum = Db.syncStatus();
							Db.close();
							
							if(lchecksum != serverChecksum) {// if checksums do not match, then trigger sync 
								ExchangeSync(modul);
								DevicelayoutDbAdapter Db2 =  new DevicelayoutDbAdapter(mycontext);
								Db2.open();
								lchecksum = Db2.syncStatus();
								Db2.close();
							}
							
							tchecksum+= lchecksum;
							
							Eventlog.Logerror(null, TAG, modul + "lc:" + lchecksum);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						break;	
					case "itemtitle":
						try {	
							ItemtitleDbAdapter Db =  new ItemtitleDbAdapter(mycontext);
							Db.open();
							long lchecksum = Db.syncStatus();
							Db.close();
							
							if(lchecksum != serverChecksum) {// if checksums do not match, then trigger sync 
								ExchangeSync(modul);
								ItemtitleDbAdapter Db2 =  new ItemtitleDbAdapter(mycontext);
								Db2.open();
								lchecksum = Db2.syncStatus();
								Db2.close();
							}
							
							tchecksum+= lchecksum;
							
							Eventlog.Logerror(null, TAG, modul + "lc:" + lchecksum);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						break;	
						
					case "itemattribute":
						try {	
							ItemattributeDbAdapter Db =  new ItemattributeDbAdapter(mycontext);
							Db.open();
							long lchecksum = Db.syncStatus();
							Db.close();
							
							if(lchecksum != serverChecksum) {// if checksums do not match, then trigger sync 
								ExchangeSync(modul);
								ItemattributeDbAdapter Db2 =  new ItemattributeDbAdapter(mycontext);
								Db2.open();
								lchecksum = Db2.syncStatus();
								Db2.close();
							}
							
							tchecksum+= lchecksum;
							
							Eventlog.Logerror(null, TAG, modul + "lc:" + lchecksum);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						break;	
						
					case "itemchild":
						try {	
							ItemchildDbAdapter Db =  new ItemchildDbAdapter(mycontext);
							Db.open();
							long lchecksum = Db.syncStatus();
							Db.close();
							
							if(lchecksum != serverChecksum) {// if checksums do not match, then trigger sync 
								ExchangeSync(modul);
								ItemchildDbAdapter Db2 =  new ItemchildDbAdapter(mycontext);
								Db2.open();
								lchecksum = Db2.syncStatus();
								Db2.close();
							}
							
							tchecksum+= lchecksum;
							
							Eventlog.Logerror(null, TAG, modul + "lc:" + lchecksum);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						break;	
						
					case "itemchildattribute":
						try {	
							ItemchildattributeDbAdapter Db =  new ItemchildattributeDbAdapter(mycontext);
							Db.open();
							long lchecksum = Db.syncStatus();
							Db.close();
							
							if(lchecksum != serverChecksum) {// if checksums do not match, then trigger sync 
								ExchangeSync(modul);
								ItemchildattributeDbAdapter Db2 =  new ItemchildattributeDbAdapter(mycontext);
								Db2.open();
								lchecksum = Db2.syncStatus();
								Db2.close();
							}
							
							tchecksum+= lchecksum;
							
							Eventlog.Logerror(null, TAG, modul + "lc:" + lchecksum);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						break;
						
					// ExchangeSync has an "item" case, but this path never triggers it.
					case "item": // item checksum is not included in the total
						break;
					
					case "language":
						try {	
							LanguageDbAdapter Db =  new LanguageDbAdapter(mycontext);
							Db.open();
									
							long lchecksum = Db.syncStatus();
							Db.close();
									
							if(lchecksum != serverChecksum) {// if checksums do not match, then trigger sync 
								ExchangeSync(modul);
								LanguageDbAdapter Db2 =  new LanguageDbAdapter(mycontext);
								Db2.open();
								lchecksum = Db2.syncStatus();
								Db2.close();
							}
									
							tchecksum+= lchecksum;
									
							Eventlog.Logerror(null, TAG, modul + "lc:" + lchecksum);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						break;
					default:
						break;
					}
				}
				
				
		    	// sendDeviceInfoUpdate reads this key from the same options file and sends it to
		    	// the server.
		    	SharedPreferences settings = mycontext.getSharedPreferences("ee.melvenia.travelmm.options",0);
		     	SharedPreferences.Editor editor = settings.edit();
		     	editor.putLong("totalchecksum", tchecksum);
		     	// apply updates the in-memory preferences at once and writes them to disk in the
		     	// background, so a later read in this process sees the new total.
		     	editor.apply();
			}
		}
	}
		

	
	
	/**
	 * Starts the sync or update for one module name. There is no default case, so an unknown name
	 * does nothing. Failures are logged and not rethrown, so getSyncStatus still re-reads the
	 * local checksum after a failed sync.
	 */
	private void ExchangeSync(String modul) {
		
		switch(modul){
		case "deviceinfoupdate" :
			try {	
				sendDeviceInfoUpdate();
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeSync() sendDeviceInfoUpdate()", e.getMessage());
			}	
			break;
		case "language":
			try {	
				new LanguageSync(mycontext);
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeSync() LanguageSync()", e.getMessage());
			}	
			break;
		case "categoryname":
			try {	
				new CategorynameSync(mycontext);
			}	
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeSync() CategorynameSync()", e.getMessage());
			}	
			break;
		case "devicegroupitem":
			try {	
				new DevicegroupitemSync(mycontext);
			}	
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeSync() DevicegroupitemSync()", e.getMessage());
			}	
			break;
		case "devicegroupitemattribute":
			try {	
				new DevicegroupitemattributeSync(mycontext);
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeSync() DevicegroupitemattributeSync()", e.getMessage());
			}		
			break;
		case "devicelayout":
			try {	
				new DevicelayoutSync(mycontext);
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeSync() DevicelayoutSync()", e.getMessage());
			}		
			break;

		case "itemattribute":
			try {	
				new ItemattributeSync(mycontext);
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeSync() ItemattributeSync()", e.getMessage());
			}		
			break;
		case "itemtitle":
			try {	
				new ItemtitleSync(mycontext);
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeSync() ItemtitleSync()", e.getMessage());
			}		
			break;
		case "itemchild":
			try {	
				new ItemchildSync(mycontext);
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeSync() ItemchildSync()", e.getMessage());
			}		
			break;
		case "itemchildattribute":
			try {	
				new ItemchildattributeSync(mycontext);
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeSync() ItemchildattributeSync()", e.getMessage());
			}		
			break;
		case "item":
			try {
				new ItemSync(mycontext);
			}
			catch(Exception e) {
				Eventlog.Logerror(0, TAG, "ExchangeSync() ItemSync()", e.getMessage());
			}
			break;

		
		}
		
	}

	/**
	 * Always returns true; any exception from getDeviceInfo is logged here.
	 */
	public Object ExchangeFastTimerMethod() {  // get device configuration changes from the server 
		Eventlog.Logerror(null, TAG, "ExchangeFastTimerMethod");
		
		try {
			getDeviceInfo();  // get device configuration from the server
		}
		catch(Exception e){
			Eventlog.Logerror(0, TAG, "ExchangeFastTimerMethod", e.getMessage());
		}
		return true;
	}
	
	
	/**
	 * Reads the stored settings first, then asks the server for this device's record and uses only
	 * the first Customerdevice element. Listener callbacks fire before the editor is applied, so a
	 * listener that reads the options file during a callback still sees the old values. A null
	 * reply or an empty node list leaves everything unchanged.
	 */
	private void getDeviceInfo() {
		
		SharedPreferences spref = mycontext.getSharedPreferences("ee.melvenia.travelmm",0);
    	String customerkey = spref.getString("customerkey", "");
    	String host = spref.getString("host", "");
    	// Set to 1 when the server marks the device as deleted; it then overrides the server
    	// values before they are stored.
    	int deleted = 0;
    	
    	SharedPreferences sprefoptions = mycontext.getSharedPreferences("ee.melvenia.travelmm.options",0);
    	
    	int currentmode = sprefoptions.getInt("mode", 0);
    	int currentgpsmode = sprefoptions.getInt("gpsmode", 0);
    	int currentorientation = sprefoptions.getInt("orientation", 0);
    	int currentdevicelayoutid = sprefoptions.getInt("devicelayoutid", 0);
    	String currentdevicetimezone = sprefoptions.getString("timezone", "");
    	
    	
       	String XMLreply = XMLfunctions.getData("customerdevice", "0", null, null, null, null, customerkey);
    	if(XMLreply!=null){
			Document doc = XMLfunctions.XMLfromString(XMLreply);
			if (doc!= null) {
				NodeList nodes = doc.getElementsByTagName("Customerdevice");
				if (nodes != null && nodes.getLength() > 0) {
					Element e = (Element) nodes.item(0);
					// A non-numeric Deleted value throws before the reboot, the dump, any callback
					// or any preference write, and the exception is logged by
					// ExchangeFastTimerMethod.
					if(1==Integer.parseInt(XMLfunctions.getValue(e,"Deleted"))) {  // device removed from the system
						deleted=1;
					}
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, including null, gives false.
                    if(Boolean.valueOf(XMLfunctions.getValue(e,"Reboot"))) {
                        Utilities.Reboot(mycontext);
                    }
                    if(Boolean.valueOf(XMLfunctions.getValue(e,"RequestDBdump"))) {
                        Utilities.CreateDBdump();
                    }


					Boolean cachemode = Boolean.valueOf(XMLfunctions.getValue(e,"Cachemode"));
					
					
					// Every numeric field is parsed before any callback or write, so one bad value
					// drops the whole update.
					int mode =  Integer.parseInt(XMLfunctions.getValue(e,"Mode"));
					int startuplanguageid = Integer.parseInt(XMLfunctions.getValue(e,"LanguageID"));
					String hosturl =  XMLfunctions.getValue(e,"Hosturl");
					String hostdownload =  XMLfunctions.getValue(e,"Hostdownloadurl");
					String number =  XMLfunctions.getValue(e,"Number");
					int gpsmode = Integer.parseInt(XMLfunctions.getValue(e,"GPSMode"));
					int orientation = Integer.parseInt(XMLfunctions.getValue(e,"Orientation"));
					int devicelayoutid = Integer.parseInt(XMLfunctions.getValue(e,"DevicelayoutID"));
					String devicetimezone =  XMLfunctions.getValue(e,"Timezone");
					String autoreboot =  XMLfunctions.getValue(e,"Autoreboot");
			    	   
		    		// On the first run the stored values are the defaults 0 and "". A server mode
		    		// of 2 therefore differs from 0 and fires ModeChanged.
		    		if(currentgpsmode!=gpsmode && modechangelistener != null) {
		    			modechangelistener.GPSModeChanged(new GPSModeEvent(this, gpsmode));
		    		}
                    if(currentmode!=mode && modechangelistener != null) {
                        modechangelistener.ModeChanged(new ModeEvent(this, mode));
                    }
		    		if(currentorientation!=orientation && modechangelistener != null) {
		    			modechangelistener.OrientationChanged(new OrientationEvent(this, orientation));
		    		}
					if(currentdevicelayoutid!=devicelayoutid && modechangelistener != null) {
						modechangelistener.DevicelayoutChanged(new LayoutchangeEvent(this));
					}
					// If the server sends no timezone, equals gets null and returns false, so this
					// event fires.
					if(!currentdevicetimezone.equals(devicetimezone) && modechangelistener != null) {
						modechangelistener.DeviceTimezoneChanged(new TimezonechangeEvent(this));
					}					
		    		
		    	   	// All option changes are batched in this editor and applied once at the end.
		    	   	// Because of that, the values for a deleted device replace the server's number
		    	   	// and mode.
		    	   	SharedPreferences.Editor editor = sprefoptions.edit();
	    			editor.putBoolean("cachemode", cachemode);
	    			editor.putInt("mode", mode);
	    			editor.putString("number", number);
	    			editor.putInt("startuplanguageid", startuplanguageid);
	    			editor.putInt("gpsmode", gpsmode);
	    			editor.putInt("orientation", orientation);
					editor.putInt("devicelayoutid", devicelayoutid);
	    			editor.putString("hostdownload", hostdownload);
					editor.putString("timezone", devicetimezone);
                    editor.putString("autoreboot", autoreboot);

                    // Compares with the host read from preferences above, not the field. Only the
                    // preference is updated here; the host field and Server_Uri are left as they
                    // are.
                    if(!host.equals(hosturl)) {
						SharedPreferences.Editor editor2 = spref.edit();
				    	editor2.putString("host", hosturl);
				    	editor2.apply();
				    	new JoinServer().CreateBackupKey();
					}
				    // A deleted device loses its key, host and backup key, and its mode is stored
				    // as -1. ModeChanged(-1) fires even if ModeChanged already fired above for a
				    // changed server mode, so the listener can get two mode events in one call.
				    if(deleted!=0) {
				    	SharedPreferences.Editor editor3 = spref.edit();
				    	editor3.putString("customerkey", "");
				    	editor3.putString("host", "");
				    	editor3.apply();
						new JoinServer().DeleteBackupKey();
				    	editor.putString("number", "");
				    	editor.putInt("mode", -1);
				    	if(modechangelistener != null) {
			    			modechangelistener.ModeChanged(new ModeEvent(this, -1));
				    	}
 				    }

	    			editor.apply();
	    			
				}
			}
		}
	}
	
	/**
	 * Sends a status report only when a customer key is stored. Values that cannot be read keep
	 * their defaults. Example: if only the external-storage calls throw, system and data sizes are
	 * sent, and both external values are sent as -1.
	 */
	private void sendDeviceInfoUpdate() {
		
		SharedPreferences spref = mycontext.getSharedPreferences("ee.melvenia.travelmm",0);
    	String customerkey = spref.getString("customerkey", "");
    	String host = spref.getString("host", "");
    	SharedPreferences pref = mycontext.getSharedPreferences("ee.melvenia.travelmm.options",0);
    	Device de = new Device();
    	int gpsmode = pref.getInt("gpsmode", 0);
    	long totalchecksum = pref.getLong("totalchecksum", 0);  
    	
    	if(customerkey.length()>0) {
	    	int packageversion = 0; // Version of APP from manifest.XML
	    	int packageupdateversion = 0; // Version of Update app from manifest.XML
	    	try {
	    		// If the second lookup throws because the update package is absent, the app's own
	    		// version is already set and kept, and the update version is sent as 0.
	    		packageversion =mycontext.getPackageManager().getPackageInfo(mycontext.getPackageName(), 0).versionCode;
	    		packageupdateversion = mycontext.getPackageManager().getPackageInfo("ee.melvenia.travelmm.update", 0).versionCode;
	    	} catch (PackageManager.NameNotFoundException e) {
	    		Eventlog.Logerror(1,TAG , "sendDeviceInfoUpdate()", e.getMessage());
	    	}
	    	
	    	long systemspacesize = -1;
	    	long dataspacesize = -1;
	    	long systemspacefree = -1;
	    	long dataspacefree = -1;
	    	long externalspacesize = -1;
	    	long externalspacefree = -1;
	    	
	    	try {
		    	systemspacesize =  Utilities.DiscspaceSystem();
		    	systemspacefree =  Utilities.DiscSpaceSystemFree();
		    	dataspacesize =  Utilities.DiscspaceData();
		    	dataspacefree =  Utilities.DiscspaceDatafree();
		    	externalspacesize = Utilities.DiscspaceExternal();
		    	externalspacefree = Utilities.DiscspaceExternalfree();
	    	}
	    	catch(Exception e) {
				// Passes this object's toString() as the first argument, unlike the numeric levels
				// used elsewhere.
				Eventlog.Logerror(toString(), TAG, "stotrage data error " + e.getMessage());
	    	}
	    	
	    	double lat = 0;
			double lon = 0;
	    	float accu = 0;
	    	long time = 0;
	    	
	    	// Location is sent only when GPS mode is above 0 and a location exists; otherwise all
	    	// four values are sent as 0.
	    	if(gpsmode> 0 && ap.location!=null) {
				lat = ap.location.getLatitude();
				lon = ap.location.getLongitude();
				accu = ap.location.getAccuracy();
				time = ap.location.getTime();
			} 

	    	int hwversion = Build.VERSION.SDK_INT;
	    	// Build.SERIAL is the hardware serial field from the Android platform.
	    	String hwdeviceID = Build.SERIAL;
	    	long usedmemory =  Utilities.AppAllocatedMemory();
	    	long totalmemory =  Utilities.GetTotalMemory();
	    	long freememory = Utilities.GetFreeMemory();
	    	
	    	// The arguments are matched by position, so they must stay in the order DeviceUpdate
	    	// declares.
	    	de.DeviceUpdate(customerkey, host, 
	    			packageversion, packageupdateversion, 
	    			hwdeviceID, 
	    			systemspacesize, 
	    			systemspacefree, 
	    			externalspacesize, 
	    			externalspacefree, 
	    			lat, 
	    			lon, 
	    			accu, 
	    			time, 
	    			hwversion, 
	    			dataspacesize, 
	    			dataspacefree, 
	    			totalmemory, 
	    			usedmemory, 
	    			freememory, 
	    			totalchecksum,
					null, 
					ap.displaystate,
					null
			);
    	}
	}


	/**
	 * Replaces any earlier listener; passing null turns the callbacks off.
	 */
	public void setModeChangeListener(ModeChangeListener listener) {
        this.modechangelistener = listener;
    }
    /**
     * Callbacks run on the thread that runs getDeviceInfo, during that call, in the order GPS
     * mode, mode, orientation, layout, timezone.
     */
    public interface ModeChangeListener extends EventListener {
        public void ModeChanged(ModeEvent event);
        public void GPSModeChanged(GPSModeEvent event);
        public void OrientationChanged(OrientationEvent event);
		public void DevicelayoutChanged(LayoutchangeEvent event);
		public void DeviceTimezoneChanged(TimezonechangeEvent event);
	}
    
    
    /**
     * An inner class, so it can only be created with an Exchange instance. The mode it carries is
     * the new server mode, or -1 when the device was deleted.
     */
    public class ModeEvent extends EventObject {
        private static final long serialVersionUID = 1L;
    	private int mode;
     	public ModeEvent(Object source, int mode) {
    		super(source);
    		this.mode = mode;
     	}
    	public int getMode() {
     		return mode;
    	}
    }
    
    /**
     * Carries the new GPS mode from the server.
     */
    public class GPSModeEvent extends EventObject {
        private static final long serialVersionUID = 1L;
    	private int gpsmode;
     	public GPSModeEvent(Object source, int gpsmode) {
    		super(source);
    		this.gpsmode = gpsmode;
     	}
    	public int getGPSMode() {
     		return gpsmode;
    	}
    }

    /**
     * Carries the new orientation value from the server.
     */
    public class OrientationEvent extends EventObject {
        private static final long serialVersionUID = 1L;
    	private int orientation;
     	public OrientationEvent(Object source, int orientation) {
    		super(source);
    		this.orientation = orientation;
     	}
    	public int getOrientation() {
     		return orientation;
    	}
    }

	/**
	 * Carries no value, only the source; the new layout id is written to the options file after
	 * the callback returns.
	 */
	public class LayoutchangeEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		public LayoutchangeEvent(Object source) {
			super(source);
		}
	}
	/**
	 * Carries no value, only the source; the new timezone is written to the options file after the
	 * callback returns.
	 */
	public class TimezonechangeEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		public TimezonechangeEvent(Object source) {
			super(source);
		}
	}
	/**
	 * Both timers are checked for null before cancelling, so a second call does nothing more.
	 */
	public void Close() {  // stop the timers
		if(longtimer != null) {longtimer.cancel();}
		longtimer = null;
		if(fasttimer != null) {fasttimer.cancel();}
		fasttimer = null;
	}
	
}
