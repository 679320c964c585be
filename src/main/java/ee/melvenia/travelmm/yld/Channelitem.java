/*
 * Models a content item that can hold sub-items and a thumbnail cached as a JPEG in the public
 * Downloads directory. The cache file name is built from the image URI. setImageUri and LoadImage
 * start a background task that decodes the cached file if it exists. Otherwise the task fetches an
 * http URL or decodes a local path, writes the result to the cache, sets Imagebitmap on the main
 * thread and notifies the listener.
 */
package ee.melvenia.travelmm.yld;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import ee.melvenia.travelmm.lib.Channel;
import ee.melvenia.travelmm.lib.Eventlog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;

public class Channelitem {
    private static final String TAG = "Channelitem";

	public String ItemID;
    public int TypeID;
    public String Title;
    public String Description;
    public String Path;
    public int Duration;
    private String Imageuri;
    private String cacheimagepath;
    public  Bitmap Imagebitmap;
    private String Download_path = null;
    
    private ArrayList<Channelitem>items = new ArrayList<>();
    
    private onItemChangeListener onitemchangelistener = null;
    public interface onItemChangeListener extends EventListener {
		void ImageLoaded();
	}
    
    public Channel Channel;
	
    /**
     * Leaves Imageuri and cacheimagepath null, so LoadImage does nothing until setImageUri
     * supplies a URI.
     */
    public Channelitem(String Title){
		this.Title = Title;
		Download_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
	}
    
    public Channelitem(String ItemID, int TypeID, String Title, String Description, String Imageuri, String Path, int Duration){
		Download_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
	    this.ItemID = ItemID;
	    this.TypeID = TypeID;
	    this.Title = Title;
	    this.Description = Description;
	    this.Imageuri = Imageuri;
	    this.Path = Path;
	    this.Duration = Duration;
	    if (Imageuri!=null) {
	    	String temp = Imageuri.replaceAll("\\W+", "");
	    	cacheimagepath = Download_path+"/"+temp;
	    }
	}
    
    public Channelitem(String ItemID, int TypeID, String Title, String Description, String Imageuri, String Path, int Duration, Channel Channel) {
		Download_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
	    this.ItemID = ItemID;
	    this.TypeID = TypeID;
	    this.Title = Title;
	    this.Description = Description;
	    this.Imageuri = Imageuri;
	    this.Path = Path;
	    this.Duration = Duration;
	    this.Channel = Channel;
	    if (Imageuri!=null) {
	    	String temp = Imageuri.replaceAll("\\W+", "");
	    	cacheimagepath = Download_path+"/"+temp;
	    }
	}
    
    public void addSubitem(Channelitem item){
    	items.add(item);
    }
    
    public ArrayList<Channelitem> getSubitem(){
    	return items;
    }
    
    /**
     * A null imageuri leaves the previous cacheimagepath in place, and loading=true needs a
     * non-null cache path. When the cache file exists, it is decoded here on the calling thread
     * and the listener is not called.
     */
    public void setImageUri (String imageuri, boolean loading) {
    	this.Imageuri = imageuri;
    	if (Imageuri!=null) {
	    	String temp = Imageuri.replaceAll("\\W+", "");
	    	cacheimagepath = Download_path+"/"+temp;
	    }
    	if(loading) {
    		if(!(new File(cacheimagepath)).exists())
    			new LoadImage().execute(Imageuri);
    		else
    			Imagebitmap = BitmapFactory.decodeFile(cacheimagepath);
    	}
    }
    
    /**
     * Starts only when a URI is known and no bitmap is held. Calling it again before the task
     * finishes starts another task.
     */
    public void LoadImage() {
    	if (Imageuri!=null&&Imagebitmap==null){
			new LoadImage().execute(Imageuri);
    	}
    }
    
    private class LoadImage extends AsyncTask<String, Void, Bitmap> { 
    	public LoadImage () {}
    	
		@Override
		protected Bitmap doInBackground(String... URL) {
			
			String url = URL[0];
			Bitmap bitmap = null;
			File dcv = new File(cacheimagepath);
			if (!dcv.exists()) {
				// Any URL starting with "http", https included, is downloaded. Anything else is
				// treated as a file path and decoded through the sampled decoder with 360 and 240.
				if(url.startsWith("http"))
					bitmap = Utilgfx.getBitmapFromURL(url);
				else
					bitmap = Utilgfx.decodeSampledBitmapFromFile(url, 360, 240);
				if(bitmap == null) {
					Eventlog.Logerror(1, TAG, "LoadImage()", "null image "+url);
				} else {
					Eventlog.Logerror(1, TAG, "LoadImage()", "image WxH "+bitmap.getWidth()+"x"+bitmap.getHeight()+" "+url);
					File dc = new File(cacheimagepath);
					// Removes an existing file at the cache path before the new JPEG is written.
					if (dc.exists())
						dc.delete();
					try {
						FileOutputStream stream = new FileOutputStream(cacheimagepath);
						// Writes JPEG at quality 90. The bitmap returned is the decoded original,
						// not the recompressed copy.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
						stream.flush();
						stream.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}			
			} else {
			    bitmap = BitmapFactory.decodeFile(cacheimagepath);
			}
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			// The result can be null after a failed load, and the listener is still called.
			Imagebitmap = result;
		
			if(onitemchangelistener != null)
				onitemchangelistener.ImageLoaded();
		}
	}
    
    public void setonItemChangeListener(onItemChangeListener listener) {
		onitemchangelistener = listener;
	}
}
