/*
 * Keeps the ordered list of image slides for one slideshow area and hands them out one at a time.
 * The list is either replaced from a JSON array passed to setImages or setImageswithinfo, or
 * extended from a '<datamaster>.downloaded' file whose lines name further images. Every file is
 * looked up in the device's public Downloads directory. checkImages asks DownloadService to fetch
 * any file that is absent, and nextslide starts a background thread that repeats that check and
 * the datamaster read. The list, the slide index and the added flags are shared across threads, so
 * the methods that touch them are synchronized.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;

import ee.melvenia.travelmm.serv.DownloadService;
import ee.melvenia.travelmm.yld.Itemtype;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class PlayeritemSlideshow extends Playeritem {
	// Logcat tag
	private static final String TAG = "PlayeritemSlideshow";
    
	/**
	 * Position of the next slide to try; nextslide wraps it to 0 once it passes the end of the
	 * list.
	 */
	private int slideindex=0;
	public boolean crop=true;
	/**
	 * When true, nextslide returns only slides whose aspect ratio is within a factor of 1.25 of
	 * frameAspectratio.
	 */
	public boolean dispmatch=false;
	public int effect=0;
	public int slidelenght=5;
	/**
	 * Set once a JSON list has been parsed; later setImages or setImageswithinfo calls are then
	 * ignored.
	 */
	private boolean localimagesadded=false;
	private String datamasterid=null;
	private Context context;
	private String download_path;
	private String Hostdownloadpath;
	/**
	 * Width over height of the display frame; the default is 16:9, about 1.7778.
	 */
	private float frameAspectratio=1.777777f;
	private ArrayList<Contentitem> contentitems= new ArrayList<Contentitem>();
	private boolean remotefilesadded=false;
	
	public PlayeritemSlideshow(String ScheduleItemID,String TemplateItemID,String ItemName, int x,  int y, int w,  int h,Itemtype itemtype, int ZOrder,long duration, Date startDate, Date endDate, int priority, boolean enabled, String customData,Context context) {
		super(ScheduleItemID,TemplateItemID, ItemName,x,y,w,h,itemtype, ZOrder,duration,startDate,endDate,priority,enabled,customData, context);
		this.context=context;
		Eventlog.Logerror(4,TAG,"create PlayeritemSlideshow itemdata filename"+TemplateItemID);
		SharedPreferences pref = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
	
		boolean cachemode=pref.getBoolean("cachemode", false);	
		
		Hostdownloadpath=pref.getString("hostdownload","");	
	    isLoaded=true;	
	    download_path= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
	}
	
	public PlayeritemSlideshow(String ScheduleItemID,String TemplateItemID,String ItemName, int x,  int y, int w,Itemtype itemtype, int ZOrder, String customData,Context context) {
		super(ScheduleItemID,TemplateItemID, ItemName,x,y,w,itemtype, ZOrder,customData,context);
		this.context=context;
		Eventlog.Logerror(4,TAG,"create PlayeritemSlideshow itemdata filename"+TemplateItemID);
        SharedPreferences pref = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
		
		boolean cachemode=pref.getBoolean("cachemode", false);
		Hostdownloadpath=pref.getString("hostdownload","");
		isLoaded=true;
		download_path= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
	}	
	
	public synchronized int SlidesCount()
	{
		return contentitems.size();
	}

	public void setframeAspectratio(float framerate)
	{
		frameAspectratio=framerate;
	}
	
	/**
	 * Tries at most two list positions per call, accepting a slide only if its file exists with
	 * non-zero length and, with dispmatch on, its ratio fits. Once a slide is accepted, the second
	 * pass only ends the loop, so the index stays just past the returned slide. A rejected slide
	 * still advances the index. Returns null if both tries fail or the list is empty.
	 */
	public synchronized Contentitem nextslide()
	{
		Contentitem ret=null;
		int loop=0;
		Eventlog.Logerror(4,TAG,"nextslide()");
		while (loop<2) {		//make 2 attempts
			if (ret!=null) { loop++; continue; }
			if (slideindex>=contentitems.size()) {
				slideindex=0;
			}	
			if (contentitems.size()>0) { 
				File checkimage=new File(download_path+"/"+contentitems.get(slideindex).Filename);
				if (checkimage.exists()&&checkimage.length() > 0) {	
					// An Asc of -1 means the ratio is unknown. inJustDecodeBounds reads only the
					// header, so a 1920x1080 file gives 1.7778 without loading pixels.
					if (contentitems.get(slideindex).Asc==-1) { 
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(download_path+"/"+contentitems.get(slideindex).Filename, options);
						contentitems.get(slideindex).Asc=(float)options.outWidth/(float)options.outHeight/1f;
					}
					if (dispmatch) {
						// With the default frame of 1.7778, the window is 1.4222 to 2.2222, so a
						// 4:3 image (1.3333) is skipped and a 16:9 one passes.
						if (contentitems.get(slideindex).Asc>frameAspectratio/1.25&&contentitems.get(slideindex).Asc<frameAspectratio*1.25) {
							ret=contentitems.get(slideindex);
						}	 		
					} else 	ret=contentitems.get(slideindex);
				}
			}	
			slideindex++;
			loop++;
		}

		// The loop always leaves loop at 2, so every call starts this thread. The two calls it
		// makes each take this object's lock in turn.
		if (loop==2) {
				Eventlog.Logerror(4,TAG,"loop==2 start check thread");	
	    			new Thread(new Runnable() {
	    			public void run() {
	    					checkImages();
	    			        checkSlidesDatamaster();
	    			    }
	    			    }, "WS-slideshow-imagedcheck").start();	    
		}	

		Eventlog.Logerror(4,TAG,"ret:"+(ret!=null?ret.Filename:"null"));
		return ret;
	}
	
	
	/**
	 * Accepts only a bare file name: no separator of either kind, and not '.' or '..'. An empty
	 * string passes, and checkImages skips it.
	 */
	private static boolean isPlainFilename(String name)
	{
		return name!=null&&name.indexOf('/')<0&&name.indexOf('\\')<0&&!name.equals(".")&&!name.equals("..");
	}
	
	/**
	 * Appends the image names from the datamaster file once it is on disk. If the file is missing,
	 * it requests it and returns. A present but empty file does nothing, so a later check tries
	 * again.
	 */
	private synchronized void checkSlidesDatamaster()  
	{	Eventlog.Logerror(4,TAG,"checkSlidesDatamaster: "+download_path+"/"+datamasterid+".downloaded");
		if (datamasterid!=null&&!remotefilesadded&&isPlainFilename(datamasterid)) {
				File checkfile=new File(download_path+"/"+datamasterid+".downloaded");
				if (checkfile.exists() && checkfile.length() > 0) {
					FileInputStream datamasterfile=null;
					try {
						datamasterfile=new FileInputStream(new File(download_path+"/"+datamasterid+".downloaded"));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					ArrayList<String> indate=new ArrayList<String>();
					InputStreamReader inputStreamReader = new InputStreamReader(datamasterfile);
			        BufferedReader reader = new BufferedReader(inputStreamReader);
			        String line;
					try {
						// each line is "<date>|<filename>"
						while((line = reader.readLine()) != null) {
		                    Eventlog.Logerror(4,TAG,"line:"+line);
		                    // The pipe is escaped because split takes a regular expression.
		                    // 'x|a.jpg' yields 'a.jpg', while a line without a pipe has one field
		                    // and is skipped.
		                    String indata[]=line.split("\\|");
		                    if (indata.length>1&&isPlainFilename(indata[1])) contentitems.add(new Contentitem(indata[1])); 
		            	}
						remotefilesadded=true;
						return;
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}	else {
					String downloadlocalfilename=download_path+"/"+datamasterid+".downloaded";
					String downloadurl=Hostdownloadpath+"/"+datamasterid+".downloaded";	
					String remotefilename=datamasterid+".downloaded";
					Eventlog.Logerror(4,TAG,"filename:"+remotefilename);
					Eventlog.Logerror(4,TAG,"downloadlocalfilename:"+downloadlocalfilename);
					File stat = new File(downloadlocalfilename);
					if(!stat.exists()) {
						Eventlog.Logerror(4,TAG, "REQUEST DOWNLOAD check datamaster file:"+stat.getName());
						Intent intent_nettopost = new Intent(context,DownloadService.class);
				    	intent_nettopost.putExtra("filename", stat.getName());
				    	intent_nettopost.putExtra("downloadurl", downloadurl);
				    	context.startService(intent_nettopost);
					}
				}		
		}        		
	}
	
	
	/**
	 * Replaces the list with the bare file names in a JSON array of strings, then requests missing
	 * files. The checksum is added and checkImages runs even if parsing fails. In that case the
	 * flag stays unset, so a later call can try again.
	 */
	public synchronized void setImages(String strimages,int chksum) 
	{		
		if (strimages!=null&&!strimages.isEmpty()&&!localimagesadded) {
			try {
				contentitems= new ArrayList<Contentitem>();
				JSONArray slideJsondatarray = new JSONArray(strimages);
				int length=slideJsondatarray.length();
				for (int i=0;i<length;i++) { //build Slidereslist
					String name=slideJsondatarray.getString(i);
					if (isPlainFilename(name)) contentitems.add(new Contentitem(name));		
				}		
				localimagesadded=true;				
			} 	catch (JSONException e) {e.printStackTrace();}
			Eventlog.Logerror(null,TAG,"strimages:"+strimages);
			checksum+=chksum;
			checkImages(); 
		}
	}	
	
	/**
	 * Like setImages, but each entry is an object with a 'Failinimi' name and an 'Info' object
	 * holding Width and Height. The ratio is stored up front, so nextslide never decodes these
	 * files' headers.
	 */
	public synchronized void setImageswithinfo(String strimages,int chksum) 
	{		
		if (strimages!=null&&!strimages.isEmpty()&&!localimagesadded) {
			try {
				contentitems= new ArrayList<Contentitem>();
				JSONArray slideJsondatarray = new JSONArray(strimages);
				int length=slideJsondatarray.length();
				for (int i=0;i<length;i++) { //build Slidereslist
					String name=slideJsondatarray.getJSONObject(i).getString("Failinimi");
					if (!isPlainFilename(name)) continue;
					Contentitem cont=new Contentitem(name);
					cont.Width=slideJsondatarray.getJSONObject(i).getJSONObject("Info").getInt("Width");
					cont.Height=slideJsondatarray.getJSONObject(i).getJSONObject("Info").getInt("Height");
					cont.Asc=((float)cont.Width/(float)cont.Height)/1;
					contentitems.add(cont);
				}		
				localimagesadded=true;					     				
			} 	catch (JSONException e) {e.printStackTrace();}
			Eventlog.Logerror(null,TAG,"strimages:"+strimages);
			checksum+=chksum;
			checkImages(); 
		}
	}		
	
	/**
	 * Only records the id; the background check started by nextslide fetches and reads the file.
	 */
	public void setDatamaster(String datamastersid,int chksum) 
	{
		this.datamasterid=datamastersid;
		Eventlog.Logerror(4,TAG,"setDatamaster:"+datamastersid);
		checksum+=chksum;
	}
	
	public void setDontcrop(int dontcrop,int chksum) 
	{
		// A dontcrop of 0 means crop; any other value turns cropping off.
		this.crop=dontcrop==0;
		checksum+=chksum;
	}
	
	public void setDispmatch(int dispmatch,int chksum) 
	{
		this.dispmatch=dispmatch==1;
		checksum+=chksum;
	}
	
	public void setEffect(int effect,int chksum) 
	{
		this.effect=effect;
		checksum+=chksum;
	}
	
	/**
	 * One slide. Asc stays -1 until the width-to-height ratio is known. Filepath uses the
	 * enclosing item's download path.
	 */
	public class Contentitem {
		public String Filename;
		public float Asc=-1;
		public String Filepath;
		public int Width;
		public int Height;
		public Contentitem(String filename) 
		{
			this.Filename=filename;	
			this.Filepath=download_path+"/"+Filename;
		}			
	}
	
	/**
	 * For every slide with a non-empty name, refreshes its full path and starts DownloadService if
	 * the file is not on disk. A file that exists but is empty is not requested again.
	 */
	private synchronized void checkImages() 
	{
		int length=contentitems.size();
		for (int i=0;i<length;i++) {          // request download of every missing image
			String downloadurl=null;
			String downloadlocalfilename=null;
			String remotefilename=contentitems.get(i).Filename;  
			if ((remotefilename!=null)&&(contentitems.get(i).Filename.length()>0)) {
				downloadlocalfilename=download_path+"/"+contentitems.get(i).Filename;
				downloadurl=Hostdownloadpath+"/"+contentitems.get(i).Filename;  
				contentitems.get(i).Filepath=downloadlocalfilename;
			}	else continue;
			File stat = new File(downloadlocalfilename);
			if(!stat.exists()) {
				Eventlog.Logerror(4,TAG, "REQUEST DOWNLOAD check image file:"+stat.getName());
				Intent intent_nettopost = new Intent(context,DownloadService.class);
		    	intent_nettopost.putExtra("filename", stat.getName());
		    	intent_nettopost.putExtra("downloadurl", downloadurl);
		    	context.startService(intent_nettopost);
			}
		}
		isLoaded=true;
	}

	@Override
	public void Close() {
		super.Close();
	}

}
