package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import ee.melvenia.travelmm.yld.Root;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.EventListener;
import java.util.IllegalFormatException;
import java.util.UUID;

/**
 * Registers this device with the server off the UI thread and hands the outcome to fetchListener
 * on the UI thread.
 */
public class JoinServer extends AsyncTask<String, Void, String>
{
	private static final String TAG = "JoinServer";
	private String username;
	private String password;
	private String number;
	private boolean cachemode;
	private String replaceuid;
	private String host;
	private String hostdownload;
	private Context context;
	private String devicegroupuid;
	
	public JoinServer()
	{
		
	}
	
	public JoinServer(String username, 
					  String password,
					  String number, 
					  boolean cachemode, 
					  String replaceuid, 
					  String host, 
					  String hostdownload,
					  Context context, 
					  String devicegroupuid)
	{
		this.username = username;
		this.password = password;
		this.number = number;
		this.cachemode = cachemode;
		this.replaceuid = replaceuid;
		this.host = host;	
		this.hostdownload = hostdownload;
		this.context = context;
		this.devicegroupuid = devicegroupuid;
	}
	
	@Override
    protected String doInBackground(String... params) 
    {
		// Stays null when DeviceNew throws, and onPostExecute treats a null result as a failed
		// join.
		String result = null;
		try 
		{
			Device device = new Device();
			result = device.DeviceNew(username, 
								 	  password, 
								 	  cachemode, 
								 	  number, 
								 	  host, 
								 	  hostdownload, 
								 	  1,
								 	  1, 
								 	  3, 
								 	  replaceuid, 
								 	  devicegroupuid);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Connect() " + e.getMessage());
			result = null;
		} 
		return result;
    }
    
	
    @Override
    protected void onPostExecute(String result) 
    {
    	// A null result throws NullPointerException, and a string that is not a UUID (once the line
    	// end getData appends is trimmed) throws IllegalArgumentException; both end in onError.
    	UUID customerUid;
    	try
    	{
    		customerUid = UUID.fromString(result.trim());
    		Eventlog.Logerror(null, TAG, "result received");
    		
    		//Store the customerKey and host address
    		SharedPreferences preferences = context.getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = preferences.edit();
    		editor.putString("customerkey", customerUid.toString());
    		editor.putString("host", host);
    		// commit() writes the prefs file synchronously, so the file holds the new customerkey
    		// before CreateBackupKey copies it.
    		editor.commit();
    		
    		//Make backup
    		CreateBackupKey();
    		
    		//Save main server url and mode
    		preferences = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
    		editor = preferences.edit();
    		editor.putString("hostdownload", hostdownload);
			editor.putInt("mode", 3);
			editor.putString("number", number);
			editor.putBoolean("cachemode", cachemode);
			editor.putInt("devicetypeid", 1);
			editor.commit();
			
			// onJoined fires only after both prefs files have been committed.
			if(fetchListener != null)
    		{
    			fetchListener.onJoined();
    		}
    	}
    	catch(NullPointerException e)
    	{
    		if(fetchListener != null)
    		{
    			fetchListener.onError();
    		}
    		Eventlog.Logerror(0, TAG, "onPostExecute() NullPointerException", e.getMessage());
    	}
    	catch(IllegalFormatException e)
    	{
    		if(fetchListener != null)
    		{
    			fetchListener.onError();
    		}
    		Eventlog.Logerror(0, TAG, "onPostExecute() IllegalFormatException", e.getMessage());
    	}
    	catch(Exception e)
    	{
    		if(fetchListener != null)
    		{
    			fetchListener.onError();
    		}
    		Eventlog.Logerror(0, TAG, "onPostExecute() Exception", e.getMessage());
    	}
    }
    
    
	/**
	 * Stays null unless setListener is called; every callback checks for null first.
	 */
	public IAsyncFetchListener fetchListener = null;
	
    public void setListener(IAsyncFetchListener listener)
    {
        fetchListener = listener;
    }

    public interface IAsyncFetchListener extends EventListener 
    {
      void onJoined();
      void onError();
    }
    
    /**
     * Copies the committed prefs file to /system through a root shell. It does nothing on devices
     * that Root reports as not rooted.
     */
    public void CreateBackupKey()
    {
    	//Runs suid
        Process process = null;
		try 
		{
			if(Root.isDeviceRooted())
			{
				process = Runtime.getRuntime().exec("su\n");
			    
			    DataOutputStream os = new DataOutputStream(process.getOutputStream());
			    
			    //Remount writable 
			    os.writeBytes("mount -o rw,remount /dev/block/mtdblock8 /system\n");
			    os.flush();
			    
			    //Copy the shared_prefs
			    os.writeBytes("cp /data/data/ee.melvenia.travelmm/shared_prefs/ee.melvenia.travelmm.xml /system/\n");
			    os.flush();
			    
			    //Change permission
			    os.writeBytes("chmod 744 /system/ee.melvenia.travelmm.xml\n");
			    os.flush();
			    
			    //Remount read only
			    os.writeBytes("mount -o ro,remount /dev/block/mtdblock8 /system\n");
			    os.flush();
			    
			    os.close(); 
		    }
		} 
		catch (IOException e) 
		{
			Eventlog.Logerror(0, TAG, "CreateBackupKey() IOException", e.getMessage());
		}
	}
	
    /**
     * Copies the /system backup back over the live prefs file. The target is under /data, so no
     * remount is needed here.
     */
    public void RestoreBackupKey()
    {
    	//Runs suid
        Process process = null;
		try 
		{
			process = Runtime.getRuntime().exec("su\n");
		    
		    DataOutputStream os = new DataOutputStream(process.getOutputStream());
		    
		    //Copy back
		    os.writeBytes("cp /system/ee.melvenia.travelmm.xml /data/data/ee.melvenia.travelmm/shared_prefs/\n");
		    os.flush();
		    
		    //Change permission
		    os.writeBytes("chmod 777 /data/data/ee.melvenia.travelmm/shared_prefs/ee.melvenia.travelmm.xml\n");
		    os.flush();
		    os.close(); 
		    
		    Eventlog.Logerror(1, TAG, "RestoreBackupKey()", null);
		} 
		catch (IOException e) 
		{
			Eventlog.Logerror(0, TAG, "RestoreBackupKey() IOException", e.getMessage());
		}
	}
    
    /**
     * This is a plain existence check on the backup path and needs no root shell.
     */
    public boolean CheckBackupKey()
    {
   		boolean found = false;
   		
    	try
    	{
    		File file = new File("/system/ee.melvenia.travelmm.xml");
    		if(file.exists()) found = true;
    	}
    	catch(Exception e)
    	{
    		Eventlog.Logerror(0, TAG, "isBackupKey() IOException", e.getMessage());
    		found = false;
    	}
    	return found;
    }
    
    /**
     * Uses the same rw, change, ro remount sequence as CreateBackupKey.
     */
    public void DeleteBackupKey()
    {
    	//Runs suid
        Process process = null;
		try
		{
			process = Runtime.getRuntime().exec("su\n");
		    
		    DataOutputStream os = new DataOutputStream(process.getOutputStream());
		    
		    //Remount writable 
			os.writeBytes("mount -o rw,remount /dev/block/mtdblock8 /system\n");
		    os.flush();
		    
		    //Remove
		    os.writeBytes("rm /system/ee.melvenia.travelmm.xml\n");
		    os.flush();

		    //Remount readonly
		    os.writeBytes("mount -o ro,remount /dev/block/mtdblock8 /system\n");
		    os.flush();
		    
		    os.close(); 
		    
		    Eventlog.Logerror(1, TAG, "RestoreBackupKey()", null);
		} 
		catch (IOException e) 
		{
			Eventlog.Logerror(0, TAG, "RestoreBackupKey() IOException", e.getMessage());
		}
	}
}
