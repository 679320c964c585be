/*
 * Playeritem describes one playable item and the rules for when it may play. Constructors copy its
 * fields, then try to keep its file's bytes in memory under a size budget shared through Main.
 * Setters store parsed attributes and add a caller-supplied value to checksum, and the image-list
 * setters start DownloadService for files that are missing locally. ValidToPlay and
 * ValidToTriggerPlay combine date, working hours, GPS, language, network, trigger and frequency
 * checks. setTriggers and setTimeszones must both have been called before ValidToPlay can return
 * true.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import ee.melvenia.travelmm.obj.Trigger;
import ee.melvenia.travelmm.serv.DownloadService;
import ee.melvenia.travelmm.ui.Main;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cloneable backs Clone, which is a shallow Object.clone copy, so the copy shares triggers, the
 * JSON arrays, the bitmaps and cachedbytes with the original.
 */
public class Playeritem implements Cloneable{
	
	private final static String TAG="Playeritem";
	public int		ItemID;
	public int 		ParentitemID;
	public int 		ItemchildID;
	public String	ItemUID;
	public int 		Sequence;
	protected String url;
	private Uri		uri;
	private String	hostdownload;
	public String 	Title;
	public String	Filename;
	public String	Filehash;
	public long		Filesize;
	public String	Path;
	public GPScoordinate currentcoordinate=null;
	private Context				context;
	private String				downloadpath;
	public int		Lenght=0;
	public int 		Width=0;
	public int 		Height=0;
	public int		Switcheffect=-1;
	public Itemtype	TypeID;
	/**
	 * ValidFrequency multiplies this by 1000 and adds it to Lastplayed, so both are compared in
	 * epoch milliseconds.
	 */
	public int		MinDelayBetweenRepeats=300; //seconds
	public int 		MaxRepeatsPerDay=0;		 //0=unlimited
	public int 		RepeatsPerLoop=1;
	public int 		Weight=0;  			
	public int 		LoopNumber=0;
	public int 		RepeatsToday=0;
	public boolean 	Fullscreen=false;
	public boolean 	Dynamic=false;
	public boolean 	Filler=false;
	public int		AudioVolume=0;
	public int		PlaylistID=0;
	public int		CampaignID=0;
	public int		Playordersource=1;
	public int		Playorder=1;
	public int		Framerate=0;  
	public int 		Errorcount;
	public int 		PrepErrorcount;
	public boolean	Infinite=false;
	public boolean	Godmode=false;
	public boolean	AudioTrackOnly=false;
	public int		RestartCount=0;
	public boolean 	Playercontrols=false;
	public JSONArray	HeaderImages;
	public JSONArray	FooterImages;
	public JSONArray 	Subtitles;
	public JSONArray	AudioTracks;
	public JSONArray	BackgroundImages;
	public Bitmap 		Backgroundimage;
	public Bitmap		Headerimage;
	public Bitmap		Footerimage;
	public int			HeaderPicture=0;
	public int			FooterPicture=0;
	public Trigger		StartTrigger=null;
	public int 			ThemeID=1;
	public String 		ThemeColor="#888888";
	public String		ThemeColorSecondary="#FFFFFF";
	public String		ThemeColorText="#FFFFFF";
	private GPSCoordinates 	coordinates=null;
	public long			Lastplayed=0;
	public Date			Start=null;
	public Date			End=null;
	private Workinghours	workinghours=null;
	private boolean		resume=false;
	public 	String	Headertext;
	public 	String	Footertext;
	public int 	Headerbgcolor;
	public int 	Footerbgcolor;
	public 	int LanguageID=0;
	private ArrayList<Trigger> triggers=new ArrayList<Trigger>();
	/**
	 * Constructors clear this for RSSFEED and WEATHER. In this class only the WEBVIEW branch of
	 * the validity checks sets it back to true.
	 */
	public boolean isLoaded=true;
	/**
	 * Becomes true only when setTriggers gets a non-null list, and ValidToPlay requires it.
	 */
	private boolean isTriggersset=false;
	/**
	 * Set by any call to setTimeszones, even one with a null argument, and required by both
	 * validity checks.
	 */
	private boolean isTimezonesset=false;
	/**
	 * Holds the whole item file in memory when loadCachebytes accepted it; otherwise it stays
	 * null.
	 */
	private byte[] cachedbytes=null;
	/**
	 * Starts from the constructor value and grows by the val of each accepted setter call, so it
	 * reflects which attributes were applied.
	 */
	protected int checksum;
	
	/**
	 * Full form with schedule fields and language. It calls loadCachebytes last because that
	 * method reads Filename and downloadpath, so both must already be assigned.
	 */
	public Playeritem(String title,String filename,String path,int itemid,int parentitemid,int itemchildid,int sequence,
					  Itemtype typeid,
					  int lenght,long lastplayed,
					  Date start,Date end,int checksum,boolean fullscreen,int languageid,String downloadpath,
					  Context context){

		this.checksum=checksum;
		Title=title;
		Filename=filename;
		Path=path;
		ItemID=itemid;
		ParentitemID=parentitemid;
		ItemchildID=itemchildid;
		Sequence=sequence;
		TypeID=typeid;
		Lenght=lenght;
		Lastplayed=lastplayed;
		Start=start;
		End=end;
		Fullscreen=fullscreen;
		if (TypeID==Itemtype.RSSFEED || TypeID==Itemtype.WEATHER) isLoaded=false;
		LanguageID=languageid;
		this.downloadpath=downloadpath;
		this.context=context;
		loadCachebytes();
	}
	
	/**
	 * Same as the full form but leaves LanguageID at 0, which ValidLanguage and checkStartkey
	 * treat as matching any language.
	 */
	public Playeritem(String title,String filename,String path,int itemid,int parentitemid,int itemchildid,int sequence,
					  Itemtype typeid,
					  int lenght,long lastplayed,
					  Date start,Date end,int checksum,boolean fullscreen,String downloadpath,
					  Context context){
		
		this.checksum=checksum;
		Title=title;
		Filename=filename;
		Path=path;
		ItemID=itemid;
		ParentitemID=parentitemid;
		ItemchildID=itemchildid;
		Sequence=sequence;
		TypeID=typeid;
		Lenght=lenght;
		Lastplayed=lastplayed;
		Start=start;
		End=end;
		Fullscreen=fullscreen;
		if (TypeID==Itemtype.RSSFEED || TypeID==Itemtype.WEATHER) isLoaded=false;
		this.downloadpath=downloadpath;
		this.context=context;
		loadCachebytes();
	}
	
	/**
	 * Short form without length, schedule or fullscreen, so Start and End stay null and
	 * ValidDateToPlay never blocks on dates.
	 */
	public Playeritem(String title, String filename, String path, int itemid, int parentitemid, int sequence,
					  Itemtype typeid, int checksum, int languageid, String downloadpath,
					  Context context){
		this.checksum=checksum;
		Title=title;
		Filename=filename;
		Path=path;
		ItemID=itemid;
		ParentitemID=parentitemid;
		Sequence=sequence;
		TypeID=typeid;

		if (TypeID==Itemtype.RSSFEED || TypeID==Itemtype.WEATHER) isLoaded=false;
		LanguageID=languageid;
		this.downloadpath=downloadpath;
		this.context=context;
		loadCachebytes();
	}
	
	/**
	 * Short form without language; LanguageID stays 0.
	 */
	public Playeritem(String title,String filename,String path,int itemid,int parentitemid,int sequence,
					  Itemtype typeid,int checksum,String downloadpath,
					  Context context){
		this.checksum=checksum;
		Title=title;
		Filename=filename;
		Path=path;
		ItemID=itemid;
		ParentitemID=parentitemid;
		Sequence=sequence;
		TypeID=typeid;

		if (TypeID==Itemtype.RSSFEED || TypeID==Itemtype.WEATHER) isLoaded=false;
		this.downloadpath=downloadpath;
		this.context=context;
		loadCachebytes();
	}

    /**
     * Drops only this item's reference; the shared Main.CACHEDSIZE total is left unchanged.
     */
    public void nullCachedbytes() {
        this.cachedbytes = null;
    }

    /**
     * Reads the file at downloadpath/Filename into cachedbytes when it is smaller than
     * Main.CACHEITEMSIZE and the shared total stays within Main.CACHESIZEMAX. File.length gives 0
     * for a missing file, so a missing file can still pass the size check and open a read that
     * fails with FileNotFoundException.
     */
    private void loadCachebytes(){
		try	{
			if(Filename!=null && Filename.length()>0){
				String sfile=downloadpath+"/"+Filename;
				File file=new File(sfile);
				int len=(int) file.length();
                // Example: with CACHEDSIZE already at 90 and a max of 100, a 10-byte file fits
                // exactly (90+10<=100), while an 11-byte file is skipped.
                if (len < Main.CACHEITEMSIZE && Main.CACHEDSIZE + len <= Main.CACHESIZEMAX) {
                    cachedbytes = new byte[len];
                    // The total is raised before reading, so it counts the file even when the read
                    // below fails.
                    Main.CACHEDSIZE += len;
                    try {
                        BufferedInputStream myinput = new BufferedInputStream(
                                new FileInputStream(file));
                        myinput.read(cachedbytes, 0, cachedbytes.length);
                        myinput.close();
						
					} catch (FileNotFoundException e) {
						Eventlog.Logerror(0, TAG, "memcopy file not found path:"+sfile);
						
					} catch (IOException e) {
						Eventlog.Logerror(0, TAG, "memcopy io error path:"+sfile +" "+e.getMessage());
						
					}
                } else if (Main.CACHEDSIZE + len <= Main.CACHESIZEMAX) {
				}
			}
		} catch (Exception e) {
			Eventlog.Logerror(0,TAG,"loadCachebytes()",e.getMessage());
		}
		
	}

    public byte[] getCachedbytes() {
        return this.cachedbytes;
    }

	public void setResume(){
		resume=true;
	}
	public boolean getResume(){
		return resume;
	}
	
	 /**
	  * Uses Object.clone, so fields are copied but referenced objects are shared, not duplicated.
	  */
	 public Playeritem Clone() throws CloneNotSupportedException {
		 		 
		 return (Playeritem) super.clone();
	 }

	 public int getChecksum(){
			 return checksum;
	}
	 
	 public String getUrl(){
		 return url;
	 }
	/**
	 * Constructing a java.net.URL only validates the text. A malformed URL or unknown protocol is
	 * logged, clears isLoaded and leaves both url and checksum unchanged.
	 */
	public void setUrl(String url,int val){ 
		if (url!=null) {
			try {
				new URL(url);
				this.url = url;
		    	checksum+=val;
			} catch (Exception e) {
				Eventlog.Logerror(1, TAG, "url bad format or rssfeed error. url:"+url, e.getMessage());
				this.isLoaded=false;
			}
		}
		else {
			Eventlog.Logerror(1, TAG, "url==null", null);
			this.isLoaded=false;
		}
    }
	public Uri getUri(){
		return uri;
	}
	/**
	 * On success stores the parsed Uri and adds val. A null argument or a parse exception is
	 * logged and clears isLoaded without touching checksum.
	 */
	public void setUri(String url,int val){
		if (url!=null) {
	        try {
	            uri = Uri.parse(url);
			    checksum+=val;
            } catch (Exception e) {
				Eventlog.Logerror(1, TAG, "uri bad format uri:"+url, e.getMessage());
				this.isLoaded=false;
			} 
		}
		else {
			Eventlog.Logerror(1, TAG, "uri==null", null);
			this.isLoaded=false;
		}
	}
	
	 /**
	  * This setter and the ones below it assign unconditionally and always add val. Several also
	  * write the item id and the new value to Eventlog.
	  */
	 public void setFramerate(int framerate,int val){
		    Eventlog.Logerror(null, TAG, "itemid:"+this.ItemID);
			Eventlog.Logerror(null, TAG, "setFramerate:"+framerate);
			Framerate=framerate;
		    checksum+=val;
	}
	 public void setInfinite(boolean infinite,int val ){
		    Eventlog.Logerror(null, TAG, "itemid:"+this.ItemID);
			Eventlog.Logerror(null, TAG, "setInfinite:"+infinite);
			Infinite=infinite;
			checksum+=val;
	}
	 public void setPlayercontrols(boolean playercontrols,int val ){
		    Eventlog.Logerror(null, TAG, "itemid:"+this.ItemID);
			Eventlog.Logerror(null, TAG, "setPlayercontrols:"+playercontrols);
		    Playercontrols=playercontrols;
			checksum+=val;
	}
	 public void setLanguage(int lang,int val){
		    Eventlog.Logerror(null, TAG, "itemid:"+this.ItemID);
			Eventlog.Logerror(null, TAG, "setLanguage:"+lang);
			LanguageID=lang;
			checksum+=val;
	}
	 public void setAudioTrackOnly(boolean infinite,int val ){
		    Eventlog.Logerror(null, TAG, "itemid:"+this.ItemID);
			Eventlog.Logerror(null, TAG, "setAudioTrackOnly:"+infinite);
			 AudioTrackOnly=infinite;
			checksum+=val;
	}
	 public void setTheme(int theme,int val){
		    Eventlog.Logerror(null, TAG, "itemid:"+this.ItemID);
			Eventlog.Logerror(null, TAG, "setTheme:"+theme);
			ThemeID=theme;
			checksum+=val;
	}
	 public void setAudioVolume(int avolume,int val){
		    Eventlog.Logerror(null, TAG, "itemid:"+this.ItemID);
			Eventlog.Logerror(null, TAG, "setAudioVolume:"+avolume);
			AudioVolume=avolume;
			checksum+=val;
	}
	 public void setThemeColor(String color,int val){
		 ThemeColor=color;
		 checksum+=val;
	}
	 public void setThemeColorSecondary(String color,int val){
		 ThemeColorSecondary=color;
		 checksum+=val;
	}
	 public void setThemeColorText(String color,int val){
		 ThemeColorText=color;
		 checksum+=val;
	}
	/**
	 * The checksum is raised only when the JSON parses. A parse error is logged and keeps the
	 * previous array. Every entry is a filename relative to downloadpath and is checked for
	 * download.
	 */
	public void setHeaderImages(String header_images,int val){	
		try {
			HeaderImages= new JSONArray(header_images);
	        checksum+=val;
			checkContentitems(HeaderImages);
		} catch (JSONException e) {
			Eventlog.Logerror(0, TAG, "setHeaderImages", e.getMessage());
		}       
	}
	public void setSubtitles(String subtitles,int val){	
		try {
			Subtitles= new JSONArray(subtitles);
			checksum+=val;
			checkContentitems(Subtitles);
		} catch (JSONException e) {
			Eventlog.Logerror(0, TAG, "setSubtitles", e.getMessage());
		}       
	}
	public void setAudioTracks(String audio_tracks,int val){	
		try {
			AudioTracks= new JSONArray(audio_tracks);
			checksum+=val;
			checkContentitems(AudioTracks);
		} catch (JSONException e) {
			Eventlog.Logerror(0, TAG, "setAudioTracks", e.getMessage());
		}       
	}
	public void setFooterImages(String footer_images,int val){	
		try {
			FooterImages= new JSONArray(footer_images);
			checksum+=val;
			checkContentitems(FooterImages);
		} catch (JSONException e) {
			Eventlog.Logerror(0, TAG, "setFooterImages", e.getMessage());
		}       
	}
	public void setBackgroundImages(String background_images,int val){	
		try {
			BackgroundImages= new JSONArray(background_images);
			checksum+=val;
			checkContentitems(BackgroundImages);
		} catch (JSONException e) {
			Eventlog.Logerror(0, TAG, "setBackgroundImages", e.getMessage());
		}       
	}

	// starts a download for every listed file that is missing or empty
	private void checkContentitems(JSONArray imgarr) {
		int len=imgarr.length();
		for(int i=0;i<len;i++){
			try {
				File file = new File(downloadpath +"/"+ imgarr.getString(i));
				if (!file.exists() || file.length()==0) {
					if (hostdownload==null) {
						hostdownload = context.getSharedPreferences("ee.melvenia.travelmm.options",Context.MODE_PRIVATE)
								.getString("hostdownload", "");
					}
					Intent downloadservice = new Intent(context, DownloadService.class);
					downloadservice.putExtra("itemid", 0);
					downloadservice.putExtra("fileversion", 0);
					downloadservice.putExtra("filename", imgarr.getString(i));
					downloadservice.putExtra("downloadurl", hostdownload + "/" + imgarr.getString(i));
					context.startService(downloadservice);
				}
			} catch (JSONException e) {
				Eventlog.Logerror(0,TAG,"checkContentitems()",e.getMessage(),e,ItemID,ItemchildID);
			}
		}
		
	}

	/**
	 * Null or empty text is ignored entirely, so the previous header text and checksum are kept.
	 */
	public void setHeadertext(String text,int val){
		if (text!=null && !text.isEmpty()) {
			this.Headertext=text;
			checksum+=val;
		}
	}
	public void setFootertext(String text,int val){
		if (text!=null && !text.isEmpty()) {
			this.Footertext=text;
			checksum+=val;
		}
	}
	/**
	 * Resets the color to 1 first, so a null or empty string leaves it at 1. A string
	 * Color.parseColor rejects also leaves 1 but still adds val to checksum, because only
	 * emptiness gates the increment.
	 */
	public void setHeaderbgcolor(String color,int val){
		Eventlog.Logerror(null, TAG, "setHeaderbgcolor "+color);
		this.Headerbgcolor=1;
		if (color!=null && !color.isEmpty()) {
			try {
				this.Headerbgcolor=Color.parseColor(color);
			} catch (IllegalArgumentException e) {
				Eventlog.Logerror(null, TAG, "setRssHeaderbgcolor "+e.getMessage());
			}
			checksum+=val;
		}
	}
	/**
	 * Same rules as setHeaderbgcolor: default 1, and val is added for any non-empty string even if
	 * parsing fails.
	 */
	public void setFooterbgcolor(String color,int val){
		Eventlog.Logerror(null, TAG, "setFooterbgcolor "+color);
		this.Footerbgcolor=1;
		if (color!=null && !color.isEmpty()) {
			try {
				this.Footerbgcolor=Color.parseColor(color);
			} catch (IllegalArgumentException e) {
				Eventlog.Logerror(null, TAG, "setRssFooterbgcolor "+e.getMessage());
			}
			checksum+=val;
		}
	}
	public Workinghours getWorkinghours(){
		return workinghours;
	}
	public GPSCoordinates getCoordinates(){
		return coordinates;
	}
	/**
	 * A null argument keeps the previous working hours and checksum but still marks time zones as
	 * set, and a null workinghours means any time of day is valid.
	 */
	public void setTimeszones(Workinghours wh,int val){
		if(wh!=null) {
			workinghours=wh;
			checksum+=val;
		} 
		isTimezonesset=true;
	}

	/**
	 * Always adds val, even when coords is null, which turns GPS checks off.
	 */
	public void setCoordinates(GPSCoordinates coords,int val){
		coordinates=coords;
		checksum+=val;
	}
	
	/**
	 * A null Start or End leaves that side open. The item is valid from the Start instant through
	 * the End instant inclusive.
	 */
	private boolean ValidDateToPlay(){
		Date now=new Date();
		if (Start!=null && Start.compareTo(now)>0) return false;
		if (End!=null && End.compareTo(now)<0) return false; else return true;
	}
	
	/**
	 * Without working hours any time is valid. An exception inside the check yields false.
	 */
	private boolean ValidTimezone(){
		
		if (workinghours !=null ) {
			boolean res=false;
			try {
				Calendar cal=Calendar.getInstance();
				long locationoffsetinmilliseconds = cal.get(Calendar.DST_OFFSET) + cal.get(Calendar.ZONE_OFFSET);
				// local time of day in milliseconds
				long now = (cal.getTimeInMillis() + locationoffsetinmilliseconds) % (24 * 3600 * 1000);
				res = workinghours.ValidTime(now);
			} catch (Exception e) {
				Eventlog.Logerror(0, TAG, "ValidTimezone()", e.getMessage());
			}
			return res;
		} else return true;
	}
	public boolean GPSenabled(){
		return coordinates!=null;
	}
	
	/**
	 * Example: with the default 300 s delay and Lastplayed = T, the item is refused until the
	 * current time exceeds T + 300,000 ms. A zero delay or a never-played item (Lastplayed 0)
	 * skips this test. MaxRepeatsPerDay 0 means no daily cap.
	 */
	public boolean ValidFrequency(){
		long nowtimel = Calendar.getInstance().getTimeInMillis();
		
		if (MinDelayBetweenRepeats!=0 && Lastplayed !=0 && Lastplayed+MinDelayBetweenRepeats*1000>=nowtimel){
			return false;
		}
		if (MaxRepeatsPerDay!=0 && MaxRepeatsPerDay<=RepeatsToday) return false; else return true;
	}

	 /**
	  * Network is required for WEBVIEW, and for PLAYERVIDEO unless the cachemode preference is on.
	  * Any non-empty trigger list makes the item fail here, so triggered items can only pass
	  * through ValidToTriggerPlay.
	  */
	 public boolean ValidToPlay(){
			boolean provider=true;
			if (TypeID==Itemtype.WEBVIEW) {
				provider=Utilities.isNetworkAvailable(AppState.getAppContext());
					}
			
			if(TypeID==Itemtype.PLAYERVIDEO){
				SharedPreferences prefs=AppState.getAppContext().getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
				if(!prefs.getBoolean("cachemode", false)) provider=Utilities.isNetworkAvailable(AppState.getAppContext());
			}
			
			// For WEBVIEW, isLoaded is recomputed on every call from whether a url is present,
			// overriding earlier setter results.
			if (TypeID==Itemtype.WEBVIEW) {
				this.isLoaded=url!=null && url.length()!=0 ? true : false;
			} 

			boolean val = ValidDateToPlay() && ValidTimezone() && ValidGPS() && ValidLanguage() && isLoaded 
					&& provider && !TriggerEnabled() && ValidAttributes() && ValidContentimages()
					&& isTriggersset && isTimezonesset 
					&& ValidFrequency();
			
			if (!val ) Eventlog.Logerror(4, TAG, "EPI unvalid to play item:"+ItemID);
				// On failure each check is evaluated again so that every failing condition gets
				// its own log line. These repeated calls re-read the clock and network state.
				if (!val) {
						if (!ValidDateToPlay())
							Eventlog.Logerror(4, TAG, "EPI ValidDateToPlay:" + ValidDateToPlay());
						if (!ValidTimezone())
							Eventlog.Logerror(4, TAG, "EPI ValidTimezone:" + ValidTimezone());
						if (!ValidGPS()) Eventlog.Logerror(4, TAG, "EPI ValidGPS:" + ValidGPS());
						if (!ValidLanguage())
							Eventlog.Logerror(4, TAG, "EPI ValidLanguage:" + ValidLanguage());
						if (!isLoaded)
							Eventlog.Logerror(4, TAG, "EPI isLoaded:" + isLoaded);
						if (!provider)
							Eventlog.Logerror(4, TAG, "EPI isnetwork:" + provider);
						if (TriggerEnabled())
							Eventlog.Logerror(4, TAG, "EPI TriggerEnabled:" + TriggerEnabled());
						if (!ValidAttributes())
							Eventlog.Logerror(4, TAG, "EPI ValidAttributes:" + ValidAttributes());
						if (!ValidContentimages())
							Eventlog.Logerror(4, TAG, "EPI ValidContentimages:" + ValidContentimages());
						if (!isTriggersset)
							Eventlog.Logerror(4, TAG, "EPI isTriggersset:" + isTriggersset);
						if (!isTimezonesset)
							Eventlog.Logerror(4, TAG, "EPI isTimezonesset:" + isTimezonesset);
						if (!ValidFrequency())
							Eventlog.Logerror(4, TAG, "EPI ValidFrequency:" + ValidFrequency());
					}


		return val;
	 }
	 
	/**
	 * Same checks as ValidToPlay except that it neither rejects items with triggers nor requires
	 * setTriggers to have run. It also writes no log.
	 */
	public boolean ValidToTriggerPlay(){
			boolean isinternet=true;
			if (TypeID==Itemtype.WEBVIEW) {
				isinternet=Utilities.isNetworkAvailable(AppState.getAppContext());
					}
			
			if(TypeID==Itemtype.PLAYERVIDEO){
				SharedPreferences prefs=AppState.getAppContext().getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
				if(!prefs.getBoolean("cachemode", false)) isinternet=Utilities.isNetworkAvailable(AppState.getAppContext());
			}
			
			if (TypeID==Itemtype.WEBVIEW) {
				this.isLoaded=url!=null && url.length()!=0 ? true : false;
			} 

			return (ValidDateToPlay() && ValidTimezone() && ValidGPS() && ValidLanguage() && isLoaded 
					&& isinternet && ValidAttributes() && ValidContentimages()
					&& isTimezonesset
					&& ValidFrequency());

	 }

	/**
	 * Checks header, background and footer lists in that order and stops at the first one that has
	 * a missing file. Subtitles and audio tracks are not checked here.
	 */
	public boolean ValidContentimages() {
		boolean ok=true;
		ok=getContentimagesReady(HeaderImages);
		if(ok) ok=getContentimagesReady(BackgroundImages);
		if(ok) ok=getContentimagesReady(FooterImages);
		
		return ok;
	}

	
	/**
	 * A null list counts as ready. Unlike checkContentitems, only existence is tested, so a
	 * zero-length file counts as present. An unreadable entry is logged and treated as present.
	 */
	private boolean getContentimagesReady(JSONArray imagelist) {
		
		if(imagelist!=null) {
		int len=imagelist.length();
		
		for(int i=0;i<len;i++){
			try {
				File file = new File(downloadpath +"/"+ imagelist.getString(i));
				if (!file.exists()) return false;
			} catch (JSONException e) {
				Eventlog.Logerror(0,TAG,"getContentimagesReady()",e.getMessage(),e,ItemID,ItemchildID);
			} catch (Exception e) {
				Eventlog.Logerror(0,TAG,"getContentimagesReady()",e.getMessage(),e,ItemID,ItemchildID);
			}
		}
		} return true;
	}

	public boolean ValidAttributes(){
			if((TypeID==Itemtype.AUDIOSTREAM || TypeID==Itemtype.PLAYERVIDEOSTREAM||TypeID==Itemtype.WEBVIEW||TypeID==Itemtype.RSSFEED )
					&& (url==null || url.length()==0)) 
					return false; else  return true;
	}
	
	/**
	 * Exact, case-sensitive key match, returning true if any matching trigger is immediate.
	 */
	public boolean isImmediate(String key){
		 for (Trigger tgr : triggers) {
			 if (tgr.Key.equals(key) && tgr.Immediate) return true;
		 }
		 return false;
	}
	
	public boolean isAnyTouchImmediate(){
		 for (Trigger tgr : triggers) {
			 if (tgr.Type==6 && tgr.Immediate ) return true;
		 }
		 return false;
	}
	public Trigger getAnyTouchTrigger(){
		for (Trigger tgr : triggers) {
			if (tgr.Type==8 ) return tgr;
		}
		return null;
	}

	/**
	 * Keys are compared case-insensitively with colons removed, so "AA:BB" matches "aabb". A
	 * language of 0 on either the item or the app accepts any match. The first hit is returned as
	 * a clone, and null is returned when nothing matches or on error.
	 */
	public Trigger checkStartkey(String startkey){
		Trigger val=null;
		try {
			if(startkey!=null){
				Eventlog.Logerror(4,TAG,"checkStartkey itemid:"+ItemID);

				AppState appg=(AppState) context.getApplicationContext();
				for (Trigger tgr : triggers) {
					Eventlog.Logerror(4,TAG,"tgr.Key: "+tgr.Key);
					if(tgr.Key!=null && tgr.Key.toLowerCase().replace(":","").equals(startkey.toLowerCase().replace(":","")) && 
							(LanguageID==0 || appg.currentlanguageid==0 || LanguageID==appg.currentlanguageid)) {
						val= tgr.Clone();
						break;
					}
			 }
			}
		} catch (Exception e) {
			Eventlog.Logerror(0,TAG,"checkStartkey()","",e,ItemID,ItemchildID);
		}
		 return val;
	}

	/**
	 * A null list is ignored and isTriggersset stays as it was. The list is kept by reference, so
	 * changes made by the caller are seen here.
	 */
	public void setTriggers(ArrayList <Trigger> triggers){
		if(triggers!=null){
			this.triggers=triggers;
			isTriggersset=true;
		}
	}
	public ArrayList <Trigger> getTriggers(){
		return this.triggers;
	}
	public boolean TriggerEnabled(){
	if (triggers.size()>0) return true; else  return false;
	}
	
	/**
	 * Returns the Rssi of the first Type 7 trigger whose key equals the argument exactly. When
	 * none matches it returns -9000.
	 */
	public float BeaconTriggerRssi(String key){
		int len=triggers.size();
		for (int i = 0; i < len; i++) {
			if (triggers.get(i).Type==7 && triggers.get(i).Key.equals(key)) return triggers.get(i).Rssi;
			
		}
		return -9000;
	}
	
	public boolean AnyTouchTriggerEnabled(){
		int len=triggers.size();
		for (int i = 0; i < len; i++) {
			Eventlog.Logerror(4, TAG, "itemid:"+ItemID+" trigger:"+triggers.get(i).Type+ " immediate"+triggers.get(i).Immediate+" key:"+triggers.get(i).Key );
			if (triggers.get(i).Type==6) return true;
		}
		return false;
	}
	/**
	 * A language of 0 or less on either side accepts any language; only two positive, different
	 * ids reject the item.
	 */
	public boolean ValidLanguage(){
		AppState appg=(AppState) context.getApplicationContext();
		if (appg.currentlanguageid>0 && LanguageID>0 && appg.currentlanguageid!=LanguageID) {
			return false;
		}
		return true;
	}
	
	/**
	 * With no coordinates the item passes. Mode 0 always fails, and Mode 1 needs a current
	 * coordinate inside the coverage area. Any other mode passes.
	 */
	public boolean ValidGPS(){
		if (GPSenabled()) {
			if (getCoordinates().Mode==0) {
				return false;
			}
			if (getCoordinates().Mode==1 && currentcoordinate!=null) {
				return getCoordinates().CoverageExists(currentcoordinate);
			}
			else if (getCoordinates().Mode==1 && currentcoordinate==null) {
				return false;
			}
		} 
		return true;
	}
	
	/**
	 * After this, GPSenabled is false and ValidTimezone accepts any time, because both checks
	 * treat null as unrestricted.
	 */
	public void Close(){
		coordinates=null;
		workinghours=null;
		
	}
}
