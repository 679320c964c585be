/*
 * Downloads named files from the configured download host into the public Downloads directory. The
 * constructor does all the work: it reads the host from the app's shared preferences and resolves
 * each name in the JSON array against the Downloads folder. It skips names that resolve outside
 * that folder or whose file already exists, and starts one background Downloadfile task for each
 * remaining name.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import ee.melvenia.travelmm.yld.Utilsnet;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadContentItem {
	
	protected final static String TAG = "DownloadContentItem";
	
	private String picture_path = Environment
		.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
	
	private String hostdownload = null;
	
	public DownloadContentItem(Context context, JSONArray imageurls){
		SharedPreferences settings = context.getSharedPreferences("ee.melvenia.travelmm.options", 0);
		hostdownload = settings.getString("hostdownload", "");
		try {
			for (int i = 0; i <imageurls.length(); i++) {
				File target = new File(picture_path, imageurls.get(i).toString());
				if (!isInsidePicturePath(target)) {
					Eventlog.Logerror(1, TAG, "Invalid filename", "filename:" + imageurls.get(i).toString());
					continue;
				}
				if(!target.exists()){
					new Downloadfile(hostdownload + "/" +imageurls.get(i).toString(), imageurls.get(i).toString()).execute();	
				}
			}
		} catch (JSONException e) {
			// Reaching this handler ends the loop, so names after the failing index are neither
			// checked nor downloaded.
			Eventlog.Logerror(0, TAG, e.getMessage(), "");
		}
	}
	
	private boolean isInsidePicturePath(File file) {
		try {
			String base = new File(picture_path).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Comparing canonical paths resolves ".." segments and symbolic links, and the
			// trailing separator stops a sibling such as Downloads2 from matching the Downloads
			// prefix; a path that cannot be canonicalized counts as outside.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private class Downloadfile extends AsyncTask<String, String, String> {
        private String url;
        private String filename;

        public Downloadfile(String requesturl, String filename) {
            this.url = requesturl;
            this.filename = filename;
        }
    
        @Override
        protected String doInBackground(String... f_url) {
        	try {
				Utilsnet.DownloadFile(new URL(url), picture_path + "/" + filename);
				return null;
			} catch (MalformedURLException e) {
				Eventlog.Logerror(1, TAG, "MalformedURLException", "url:" + url);
				// The error result reaches onPostExecute, which ignores it, so the failure shows
				// only in the log entry above.
				return "error";
			}
        }

        @Override
        protected void onPostExecute(String p) {
        }
	}
}
