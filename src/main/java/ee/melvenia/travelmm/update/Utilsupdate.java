/*
 * Helpers for fetching and installing APK files. Download streams an HTTP GET response into a
 * named file under a local folder and refuses names that resolve outside it. InstallApkManually
 * opens the system installer through a view intent, while InstallApk runs pm install through su
 * and reports whether it exited with code 0, with shellQuote keeping the path a single shell word.
 */
package ee.melvenia.travelmm.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import ee.melvenia.travelmm.lib.Eventlog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utilsupdate {
	private final static String TAG = "Download";

	public static void Download(String localpath, String fileName, String fileURL) throws IOException {
        try {
            URL url = new URL(fileURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            // Connecting before the local file is touched means a failed connect leaves any
            // existing copy in place.
            urlConnection.connect();
                       
     	    Eventlog.Logerror(Log.INFO, TAG, localpath);
            
            File path = new File(localpath);                     
            // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream
            // below fails and the error is rethrown.
            path.mkdirs();

            File file = new File(path, fileName);
            // Canonical paths catch names like ../a.apk: in folder /sdcard/Download it resolves to
            // /sdcard/a.apk, which lacks the folder prefix plus separator and is rejected.
            if (!file.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            
            // Any older copy is removed before writing.
            if(file.exists()){
                file.delete();
            }
                
            FileOutputStream fos = new FileOutputStream(file);
            try {
            
			InputStream inputStream = null;
			try {
	            inputStream = urlConnection.getInputStream();
			} catch(IOException e) {
          	    Eventlog.Logerror(Log.INFO, TAG, "IOException:"+ e.getMessage());
	                
			}

            if (inputStream == null) {
                throw new IOException("Input stream not available");
            }
            // Copies in 1 KB chunks; read returns -1 at end of stream, and only the bytes actually
            // read are written.
            byte[] buffer = new byte[1024];
            int bufferSize = 0;
            while ((bufferSize = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, bufferSize);
            }
            fos.close();
            inputStream.close();   
            } finally {
                // Runs even when copying throws, so the file stream is always closed; a second
                // close is harmless.
                fos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Download error! " + e.getMessage());
            // Logs and rethrows, so callers get the original exception.
            throw e;
       }
	}

    public static void InstallApkManually(String apkpath, Context context) {
    	Eventlog.Logerror(Log.INFO, TAG, "manual install:"+apkpath);
    	try {
	    	// FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context; any failure is
	    	// only logged.
	    	Intent intent = new Intent(Intent.ACTION_VIEW);
	    	intent.setDataAndType(Uri.fromFile(new File(apkpath)), "application/vnd.android.package-archive");
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	context.startActivity(intent);
    	} catch(Exception e) { Eventlog.Logerror(Log.INFO, TAG, ""+e.getMessage()); }
    }
    
    /**
     * Installs the apk in the background with "su -c pm install".
     * A non-zero update value reinstalls with "-r".
     *
     * @return true if the install command exited with code 0
     */
    public static boolean InstallApk(String apk, int update, Context context){
    	Eventlog.Logerror(Log.INFO, TAG, "install:"+apk);
        boolean installed = false;
        String updatecmd = "";
        // Update 1 gives pm install -r '/path/a.apk'; update 0 leaves an extra space, which the
        // shell ignores.
        if (update!=0) updatecmd = "-r";
        // Get the install command
        // need su permission
        String pmcommand = "pm install "+updatecmd+" " + shellQuote(apk);
        // This string is only logged; the process gets su, -c and the pm command as separate
        // arguments so nothing splits them again.
        String commandinstall = "su -c " + pmcommand;
        Eventlog.Logerror(Log.INFO, TAG, "execmd: " + commandinstall);

        Process process = null;
        try {
    	    process = Runtime.getRuntime().exec(new String[] { "su", "-c", pmcommand });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            // Output is read and discarded so the process cannot stall on a full pipe before
            // waitFor.
            while ((line = reader.readLine()) != null) {	}
            process.waitFor();
            // Only exit code 0 counts as installed; interruption or an I/O error leaves the result
            // false.
            if(process.exitValue() == 0) {
                installed = true;
        	    Eventlog.Logerror(Log.INFO, TAG, "install Success");
            } else {
        	    Eventlog.Logerror(Log.INFO, TAG, "install Failure. Exit code: " + process.exitValue());
            }
        } catch (InterruptedException e) {
      	    Eventlog.Logerror(Log.INFO, TAG, ""+e.getMessage());
        } catch (IOException e) {
      	    Eventlog.Logerror(Log.INFO, TAG, ""+e.getMessage());
        } finally {
            // Close the process streams
            if(process!=null){
                try {
                	process.getOutputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    process.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    process.getErrorStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return installed;
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and rewrites each inner quote as '\'' , so it's.apk
        // becomes 'it'\''s.apk'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
