/*
 * Updates a separate system-service app. It asks the update server for the version offered for
 * this device's flavor and, when that is newer than the current one, downloads the file to the
 * public Downloads folder and starts an install the way the flavor requires. Philips and Sony get
 * a vendor broadcast, wiscreen a root pm install through Utilsupdate, and any other flavor no
 * install step. After a fixed 20-second wait it launches the package named after the flavor.
 * Server_Uri is switched only for the one request.
 */
package ee.melvenia.travelmm.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdaterSystemService {
	private final static String TAG = "UpdaterSystemService";
	private int currentversion;
	private Context context;
	private String app_download_path;
	private String app_install_path;
	private String host;

	public UpdaterSystemService(SharedPreferences preferences, int version,  Context context) {
    	currentversion = version;
		Eventlog.Logerror(Log.INFO, TAG, "start...");
		app_download_path = context.getSharedPreferences("ee.melvenia.travelmm.options", 0).getString("hostupdatedownload", "https://updates.example/travelmmupdate/");
		this.context = context;
	    app_install_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
		host = context.getSharedPreferences("ee.melvenia.travelmm.options", 0).getString("hostupdate", "https://updates.example/Handler.aspx");
	}

	public void CheckandUpdate() {
    	try {
	    	AppVersion appversion = NewAppVersion();
			Eventlog.Logerror(Log.INFO, TAG, "current version:"+currentversion);
			Eventlog.Logerror(Log.INFO, TAG, "update version:"+appversion.Versioncode);
	        // Strictly newer only: current 5 and server 5 download nothing, and a failed lookup
	        // returning 0 never beats a positive current version.
	        if (currentversion < appversion.Versioncode) {
  			    Eventlog.Logerror(Log.INFO, TAG, "start download...");
	    		Utilsupdate.Download(app_install_path, appversion.ApkName, app_download_path + appversion.ApkName );	    		
	    		String flavor = Utilities.getSystemServiceFlavor(context);
	    		// A null flavor would throw here and end in the catch below, so nothing is
	    		// launched.
	    		if (flavor.equals("philips")) InstallPhilipsApk(app_install_path + "/"+ appversion.ApkName, context);
	    		else if (flavor.equals("sony")) InstallSonyApk(app_install_path + "/"+ appversion.ApkName, currentversion, context);
	    		else if (flavor.equals("wiscreen")) Utilsupdate.InstallApk(app_install_path + "/"+ appversion.ApkName, currentversion, context);
	    			    		
		  		// Blocks the calling thread for 20 seconds between the install request and the
		  		// launch, so callers need a background thread.
		  		Thread.sleep(20000);  
				// The package name is the fixed prefix plus the flavor, e.g. sony gives
				// ee.melvenia.travelmm.update.sony; getLaunchIntentForPackage returns null when
				// that package is absent, which ends in the catch below.
				Intent i = context.getPackageManager().getLaunchIntentForPackage("ee.melvenia.travelmm.update."+flavor); 						
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);				
			}
    	} catch (Exception e) {
			Eventlog.Logerror(Log.INFO, TAG, "update error "+e.getMessage());
    	}
	}
	
	private AppVersion NewAppVersion(){
		int ver = 0;
    	// Here the server's Filename value serves as the APK name.
    	String filename = "";
	 	Eventlog.Logerror(Log.INFO, TAG, "Getappsystemserviceversion start...");
    	try {
	  		String server = XMLfunctions.Server_Uri;
	  		// The shared static address is swapped for this request only and restored in the
	  		// finally block even if getData throws.
	  		XMLfunctions.Server_Uri = host;
	  		String data;
	  		try {
    		String flavor = Utilities.getSystemServiceFlavor(context);
      	    Eventlog.Logerror(Log.INFO, TAG, "flavor:"+flavor);
      	    // The request carries Android and the device flavor rather than SDK level and serial.
      	    data = XMLfunctions.getData("deviceavailableappsystemserviceversion", "Android", flavor, null, null, null, null);
	  		} finally {
      	    XMLfunctions.Server_Uri = server;
	  		}
      	    Eventlog.Logerror(Log.INFO, TAG, ""+data);
			Eventlog.Logerror(Log.INFO, TAG, "app systemservice version file loading complete");
     	    Document doc = XMLfunctions.XMLfromString(data);     
     	    // Only the first element is used; with none, version 0 and an empty file name are
     	    // returned.
     	    NodeList versionnodes = doc.getElementsByTagName("CustomerdeviceAvailableAppsystemserviceversion");
     	    Eventlog.Logerror(Log.INFO, TAG, "app systemservice  versionnodes"+versionnodes.getLength());
     	    if (versionnodes.getLength()>0){
     	    	Element e = (Element)versionnodes.item(0);
     	    	try {
     	    		ver = Integer.parseInt(XMLfunctions.getValue(e, "VersionCode"));
     	    		Eventlog.Logerror(Log.INFO, TAG, "ver:"+ver);
     	    		filename = XMLfunctions.getValue(e, "Filename");
     	    	} catch (NumberFormatException ne) { Eventlog.Logerror(Log.INFO, TAG, "NumberFormatException"+ne.getMessage());}			        	    
     	    	Eventlog.Logerror(Log.INFO, TAG, "got app version");
     	    }
     	    return new AppVersion(ver, filename); 
     	} catch (Exception e) {
    	    Eventlog.Logerror(Log.INFO, TAG, "update error "+e.getMessage());
    		return new AppVersion(0, "");
    	}
    }
		
	private class AppVersion {
		public int Versioncode;
		public String ApkName;
		public AppVersion(int version, String apk) {
			Versioncode = version;
			ApkName = apk;
		}
	}
    
	/**
	 * Always returns true, as sendBroadcast gives no result; whether anything installs depends on
	 * a receiver for this action.
	 */
	public static boolean InstallPhilipsApk(String filePath, Context context){
		Eventlog.Logerror(Log.INFO, TAG, "send broadcast to install:"+filePath);
	    Intent localIntent = new Intent();
	    localIntent.setAction("php.intent.action.UPDATE_APK");
	    localIntent.putExtra("filePath" , filePath);
	    localIntent.addFlags(0x1000000);
	    context.sendBroadcast(localIntent);
	    return true;
	}    

	/**
	 * Sends the APK as a file URI with the package-archive MIME type to the vendor action,
	 * returning true whatever the outcome.
	 */
	public static boolean InstallSonyApk(String filePath, int reinstall, Context context){
		Eventlog.Logerror(Log.INFO, TAG, "send sony broadcast to install:"+filePath);
	    Intent localIntent = new Intent("com.sony.dtv.b2b.intent.action.INSTALL_APK");
	    localIntent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
	    context.sendBroadcast(localIntent);
	    return true;
	}
	
}
