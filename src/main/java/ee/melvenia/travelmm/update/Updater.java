/*
 * Asks an update server which app version is available for this device and, when it is not older
 * than the running one, downloads that APK into the public Downloads folder. NewAppVersion points
 * the shared XMLfunctions.Server_Uri at the hostupdate address for one request, restores it, and
 * reads VersionCode and ApkName from the first matching XML node. CheckVersion returns only the
 * number; CheckandDownload returns the local APK path or null. Errors are logged instead of
 * thrown.
 */
package ee.melvenia.travelmm.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;

import java.util.EventListener;
import java.util.EventObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Updater {
	private final static String TAG = "Updater";
	private int currentversion;
	private Context context;
	private String app_download_path;
	private String app_install_path;
	private String host;

	public Updater(SharedPreferences preferences, int version,  Context context) {
    	currentversion = version;
		Eventlog.Logerror(Log.INFO, TAG, "start...");
		// The download address is joined to the APK name with no separator, so its value needs its
		// own trailing slash, as the default has.
		app_download_path = context.getSharedPreferences("ee.melvenia.travelmm.options", 0).getString("hostupdatedownload", "https://updates.example/travelmmupdate/");
		this.context = context;
	    app_install_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
		host = context.getSharedPreferences("ee.melvenia.travelmm.options", 0).getString("hostupdate", "https://updates.example/handler.aspx");
	}

    public int CheckVersion() {
		int version = 0;
		try {
	    	AppVersion appversion = NewAppVersion();
			// Any failure leaves 0, matching how NewAppVersion reports its own failures.
			version = appversion.Versioncode;
		} catch (Exception e) {
			Eventlog.Logerror(0, TAG, "CheckVersion()", "", e, 0, 0);
		}
		return version;
    }

	public String CheckandDownload() {
    	try {
	    	AppVersion appversion = NewAppVersion();
			Eventlog.Logerror(Log.INFO, TAG, "current version:"+currentversion);
			Eventlog.Logerror(Log.INFO, TAG, "update version:"+appversion.Versioncode);
	        // The test is <=, so an equal version is downloaded too: current 12 and server 12
	        // fetch again, while current 12 and server 11 return null.
	        if (currentversion <= appversion.Versioncode) {
  			    Eventlog.Logerror(Log.INFO, TAG, "start download..."+app_download_path + appversion.ApkName);
	    		Utilsupdate.Download(app_install_path, appversion.ApkName, app_download_path + appversion.ApkName );
	  			Eventlog.Logerror(Log.INFO, TAG, "downloaded");
	    		// Joins the Downloads folder and APK name, the same place Download wrote the file.
	    		return app_install_path + "/"+ appversion.ApkName;
    	}
    } catch (Exception e) {
		Eventlog.Logerror(Log.INFO, TAG, "update error "+e.getMessage());
    }
	// Null means no download: the server version was older or an error was logged.
	return null;
	}
	
	private AppVersion NewAppVersion(){
		int ver = 0;
    	String apk = "";
	 	Eventlog.Logerror(Log.INFO, TAG, "Getappversion start...");
    	try {
	  		// Server_Uri is static and shared, so the old value is saved here and restored in the
	  		// finally block even when getData throws.
	  		String server = XMLfunctions.Server_Uri;
	  		XMLfunctions.Server_Uri = host;

    		int sdk_num = Build.VERSION.SDK_INT;
			String sn = Build.SERIAL;
      	    Eventlog.Logerror(Log.INFO, TAG, "sn:"+sn);
      	    Eventlog.Logerror(Log.INFO, TAG, "sdk_num:"+sdk_num);
      	    String data;
      	    try {
      	    	// The request sends the SDK level and the build serial number.
      	    	data = XMLfunctions.getData("deviceavailableappversion", String.valueOf(sdk_num), sn, null, null, null, null);
      	    } finally {
      	    	XMLfunctions.Server_Uri = server;
      	    }
      	    Eventlog.Logerror(Log.INFO, TAG, ""+data);
			Eventlog.Logerror(Log.INFO, TAG, "app version file loading complete");
     	    Document doc = XMLfunctions.XMLfromString(data);     
     	    // Only the first CustomerdeviceAvailableAppversion element is read; with none, version
     	    // 0 and an empty name come back.
     	    NodeList versionnodes = doc.getElementsByTagName("CustomerdeviceAvailableAppversion");
     	    Eventlog.Logerror(Log.INFO, TAG, "versionnodes"+versionnodes.getLength());
     	    if (versionnodes.getLength()>0){
     	    	Element e = (Element)versionnodes.item(0);
     	    	try {
     	    		ver = Integer.parseInt(XMLfunctions.getValue(e, "VersionCode"));
     	    		Eventlog.Logerror(Log.INFO, TAG, "ver:"+ver);
     	    		apk = XMLfunctions.getValue(e, "ApkName");
     	    	} catch (NumberFormatException ne) { Eventlog.Logerror(Log.INFO, TAG, "NumberFormatException"+ne.getMessage());}			        	    
     	    	Eventlog.Logerror(Log.INFO, TAG, "got app version");
     	    }
     	    return new AppVersion(ver, apk); 
     	} catch (Exception e) {
    	    Eventlog.Logerror(Log.INFO, TAG, "update error "+e.getMessage());
    		return new AppVersion(0, "");
    	}
    }
	
	/**
	 * Holds at most one listener; a later call replaces the earlier one.
	 */
	private InstallListener installlistener = null;
	public void setInstallListener(InstallListener listener) {
		installlistener = listener;
	}

	/**
	 * Non-static inner class, so instances are created through an Updater instance.
	 */
	public class InstallEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		private String packagename;

		public InstallEvent(Object source, String packagename) {
			super(source);
			this.packagename = packagename;
		}
		public String getPackagename() {
			return packagename;
	    }
	}
	public interface InstallListener extends EventListener {
		public void Installed(InstallEvent InstallEvent);
	}

	private class AppVersion {
		public int Versioncode;
		public String ApkName;
		public AppVersion(int version, String apk) {
			Versioncode = version;
			ApkName = apk;
		}
	}

}
