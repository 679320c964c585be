/*
 * Fetches a feed from a URL on a background AsyncTask, merges the fresh entries into the shared
 * items list and tells the registered listeners whether any items remain. Load stores the URL and
 * starts the first fetch, and getNext hands items out in a cycle and starts another fetch once
 * RefreshInterval seconds have passed since the last success. The URL may end with ",rss", ",xml"
 * or ",json" to pick the parser. JSON parsing reads the field paths from setCustomFields and the
 * filters from setFilter, so those calls need to come before Load. For each new item that has an
 * image file name, DownloadService is started; Close and the merge delete those files again.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;

import ee.melvenia.travelmm.serv.DownloadService;
import ee.melvenia.travelmm.yld.Utilgfx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class RSS {
	
    /**
     * onPostExecute calls FeedComplete when at least one item is held after a fetch and FeedError
     * otherwise, on the thread that runs onPostExecute.
     */
    public interface FeedCompleteListener extends EventListener {
        void FeedComplete();
        void FeedError();
    }
	
	private static final String TAG = "RSS";
	private String url;
	/**
	 * Starts at 0, so the first getNext call on a list of three returns index 1.
	 */
	private int currentindex=0;
	/**
	 * Shared by the worker thread and the caller; getNext, getSelectedItem and the merge lock on
	 * this list.
	 */
	public ArrayList<RssItem> items=new ArrayList<RssItem>();
	private Context context;
	private CompositeFeedCompleteListener feedcompletelistener;
    /**
     * 0 means no limit; a positive value limits both how many fresh entries the merge looks at and
     * which indices getNext cycles through.
     */
    public int PlayCount=0;
    /**
     * In seconds: 30*60 = 1800.
     */
    public int RefreshInterval=30*60; //every half an hour will refresh
    public int PlaysAtRow=1;
    public int ShowAtOnce=1;
    public int Padding=5;
    /**
     * Filled while parsing JSON when backgroundfield matches a key path, and recycled by Close.
     */
    public Bitmap Backgroundimage=null;
	private String titlefield;
	private String messagefield;
	private String imagefield;
	private String backgroundfield;
    public String Headertext=null;
	private String headertextfield;
    public int Headercolor=Color.WHITE;
	private String headerbgcolorfield;
    public String Footertext=null;
	private String footertextfield;
    public int Footercolor=Color.WHITE;
	private String footerbgcolorfield;
    public boolean Started=false;
    /**
     * Epoch seconds of the last successful fetch; at 0, the first getNext call after loading asks
     * for a refresh.
     */
    private long lastrefresh;
    private ArrayList<Filter> filterlist;
	private String downloadpath;
	/**
	 * Read from the app's shared preferences the first time an image download is needed, then
	 * kept.
	 */
	private String hostdownload;
	
	public RSS(Context _context) {
		feedcompletelistener = new CompositeFeedCompleteListener();
		filterlist = new ArrayList<RSS.Filter>();
		context=_context;
		// Image file names of items are resolved against this directory, both for download and for
		// deletion.
		downloadpath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
	}

	public void Load(String _url){
		Eventlog.Logerror(null,TAG,"Load url:"+_url);
		url=_url;
		Refresh();
	}

	public void setFilter(String _filterfield){
		try
		{
		// Format is "field=value" or "field=value=max", separated by "|". For example,
		// "type=news=3|lang=en" gives one filter allowed 3 matches and one with max 0, which means
		// no limit.
		String[] filters = _filterfield.split("\\|");
		for (int i=0; i<filters.length;i++)
		{
				String[] temp=filters[i].split("=");
				int counter=0;
				// An entry without "=" is skipped. With four or more parts, the max stays 0 and
				// the extra parts are dropped.
				if(temp.length<2)
					continue;
				if(temp.length==3){
					try{
					counter=Integer.parseInt(temp[2]);
					}catch (Exception e) {
						// A max that is not a number is logged, and counter stays 0, so that
						// filter has no limit.
						Eventlog.Logerror(null,TAG,"setFilter counter int parse:"+e.getMessage());
					}
				}else{
					counter=0;
				}
				Filter filter=new Filter(temp[0],temp[1],counter);
				// Filters add up over calls; nothing clears or de-duplicates the list.
				filterlist.add(filter);
		}
		}catch (Exception e) {
			Eventlog.Logerror(null,TAG,"setFilter ERROR"+e.getMessage());
		}
		Eventlog.Logerror(null,TAG,"filterdump");
		for (Filter filter : filterlist) {
			Eventlog.Logerror(null,TAG,filter.Field+":::"+filter.Value);
		}
		
	}


	/**
	 * The fields are dotted JSON key paths such as "data.title", compared to the path built in
	 * getJSONValues. Only the JSON format uses them.
	 */
	public void setCustomFields(String _titlefield, String _messagefield, String _imagefield,String _backgroundfield,String _headertextfield,String _headerbgcolorfield,String _footertextfield,String _footerbgcolor)
	{
		
		titlefield=_titlefield;
		messagefield=_messagefield;
		imagefield=_imagefield;
		backgroundfield=_backgroundfield;
		headertextfield=_headertextfield;
		headerbgcolorfield=_headerbgcolorfield;
		footertextfield=_footertextfield;
		footerbgcolorfield=_footerbgcolor;;
	}
	
	/**
	 * Started blocks overlapping fetches. It is cleared in onPostExecute when each refresh ends.
	 */
	private void Refresh(){
		Eventlog.Logerror(null,TAG,"Refresh() url:"+url+" started already:"+Started);
		if(Started==false){
		Started=true;	
		try {
			// doInBackground runs on a worker thread, and onPostExecute runs later on the thread
			// that owns the task's callbacks.
			new RetrieveFeedTask().execute(url);
		} catch (Exception e) {
			e.printStackTrace();
			Eventlog.Logerror(0,TAG,"Refresh()",e.getMessage());
		}
		Eventlog.Logerror(null,TAG,"end Refresh()");
		}
	}
	
	public RssItem getSelectedItem(){
		synchronized (items) {
		// The index can point past the end after a merge has removed items; null is returned then.
		if(currentindex<items.size())
			return items.get(currentindex);
		}
		return null;
	}
	
	/**
	 * Cycles through the items. With 4 items and PlayCount 2 it returns indices 1, 0, 1, 0. The
	 * item list must not be empty. The description, when present, is rewritten in place on every call.
	 */
	public RssItem getNext(){
		RssItem _item;
		synchronized (items) {
		currentindex++;
		if(currentindex>=items.size())
			currentindex=0;
		// Checks whether the index is at or past PlayCount. With PlayCount 0 this check is
		// skipped, so three items give 1, 2, 0, 1.
		if(PlayCount>0 && currentindex+1>PlayCount){
			currentindex=0;
		}
		_item = items.get(currentindex);
		//html decode nbsp
		if(_item.getDescription()!=null)
			_item.setDescription(_item.getDescription().replace("&nbsp;", " "));
		}
		Calendar cal=Calendar.getInstance();
		// Seconds, to match lastrefresh.
		long moment=cal.getTimeInMillis()/1000;//in seconds
		Eventlog.Logerror(null,TAG,"lastrefresh:"+lastrefresh);
		Eventlog.Logerror(null,TAG,"interval:"+RefreshInterval);
		Eventlog.Logerror(null,TAG,"moment:"+moment);
		// For example, lastrefresh 1000 with interval 1800 triggers at moment 2801. The item
		// already picked is still returned, and new items appear only after the task ends.
		if((lastrefresh+RefreshInterval)<moment){
			Eventlog.Logerror(null,TAG,"vaja teha refresh");
			Eventlog.Logerror(null,TAG,"last refresh:"+lastrefresh);
			Eventlog.Logerror(null,TAG,"moment:"+moment);
			Eventlog.Logerror(null,TAG,"interval:"+RefreshInterval);
			Refresh();
		}
		return _item;
	}
	
	public void setRefreshInterval(int seconds){
		RefreshInterval=seconds;
	}
	
	public void setFeedCompleteListener(FeedCompleteListener listener) {
        feedcompletelistener.setFeedCompleteListener(listener);
    }
    /**
     * Passes each callback to every listener added, in the order they were added; a listener added
     * twice is called twice, and none are removed.
     */
    class CompositeFeedCompleteListener implements FeedCompleteListener {

        private List<FeedCompleteListener> registeredListeners;

        public CompositeFeedCompleteListener() {
            registeredListeners = new ArrayList<FeedCompleteListener>();
        }

        public void setFeedCompleteListener(FeedCompleteListener listener) {
            registeredListeners.add(listener);
        }

        @Override
        public void FeedComplete() {
            // Loop over listeners and tell them the download is finished.
            for (FeedCompleteListener toNotify : registeredListeners) {
                toNotify.FeedComplete();
            }
        }

		@Override
		public void FeedError() {
            // Loop over listeners and tell them the download failed.
            for (FeedCompleteListener toNotify : registeredListeners) {
                toNotify.FeedError();
            }
		}
    }
    
    /**
     * Deletes the image files of all items currently held but leaves the list itself unchanged.
     */
    public void Close(){
    	if(Backgroundimage!=null )
    		if(!Backgroundimage.isRecycled())
    			Backgroundimage.recycle();
    	
    	// A file is deleted only if it lies inside downloadpath.
    	for (int i=0;i<items.size();i++){
    		String filename=items.get(i).getImageFilename();
			if (filename!=null && !filename.isEmpty()){
				File file=new File(downloadpath,filename);
				if(file.exists() && isInsideDownloadpath(file))
    				file.delete();
			}
    	}
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator stops
     * "/x/Download2/a" from counting as inside "/x/Download". If either path cannot be resolved,
     * the result is false and the file is kept.
     */
    private boolean isInsideDownloadpath(File file){
    	try {
    		String base=new File(downloadpath).getCanonicalPath();
    		String path=file.getCanonicalPath();
    		return path.startsWith(base.endsWith(File.separator)?base:base+File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }

    /**
     * Null-safe equality: two nulls count as equal.
     */
    private static boolean same(Object a, Object b){
    	return a==null ? b==null : a.equals(b);
    }
   
	/**
	 * Returns 1 for RSS, 2 for XML and 3 for JSON. Unknown or differently cased names such as
	 * "JSON" fall back to 1.
	 */
	static public int detectFeedFormat(String format){
		switch(format){
			case "rss":
				return 1;
			case "xml":
				return 2;
			case "json":
				return 3;
			default:
				return 1;
		}
	}
	
	class RetrieveFeedTask extends AsyncTask<String, Void, ArrayList<RssItem>> {

	    @Override
	    protected ArrayList<RssItem> doInBackground(String... urls) {


	        Eventlog.Logerror(null,TAG,"RetrieveFeedTask start urls lenght:"+urls.length);
	        if(urls.length>0)
	        	Eventlog.Logerror(null,TAG,"RetrieveFeedTask start urls:"+urls[0]);
	        for (int i=0; i<urls.length;i++){
	        	Eventlog.Logerror(null,TAG,"urls["+i+"]="+urls[0]);
	        }
	        URL ex=null;
	        int feedformat=1;
	        // The URL string is split on commas: the first part is fetched, and the second part,
	        // trimmed, selects the format. With more than one comma, the format stays RSS.
	        if (urls != null & urls.length > 0 && urls[0]!=null && !urls[0].isEmpty()){
	        Freshitems _freshitems=new Freshitems();
	        String[] newurl = urls[0].split(",");
	        
	        try {
	            ex = new URL(newurl[0]);
	        } catch (MalformedURLException e) {
				Eventlog.Logerror(0,TAG,"RetrieveFeedTask",""+e.getMessage()+"url:"+urls[0]);
				// A null result skips the merge and leaves items as they were. onPostExecute then
				// judges the result only by whether the old list is non-empty.
				return null;
	        }
	        Eventlog.Logerror(null,TAG,"RetrieveFeedTask url:"+ex);
	        if (newurl.length==2){
	        	feedformat=detectFeedFormat(newurl[1].trim());
	        }

	        Eventlog.Logerror(null,TAG,"RetrieveFeedTask feedformat:"+feedformat);
	    	switch(feedformat){
	    	case 1:
		        RssFeed feed;
		        try {
		            feed = RssReader.read(ex);
		        } catch (SAXException e) {
					Eventlog.Logerror(0,TAG,"RetrieveFeedTask",e.getMessage());
					return null;
		        } catch (IOException e) {
					Eventlog.Logerror(0,TAG,"RetrieveFeedTask",e.getMessage());
					return null;
		        }

		        _freshitems.Items = feed.getRssItems();
		        break;
	    	// Nothing is parsed here, so the fresh list is empty and the merge below removes every
	    	// held item and its image.
	    	case 2:
	    		break;
	    	case 3:
	    		URL url=ex;
				try {
			        // The body is joined line by line without line breaks, which the JSON parsers
			        // accept between tokens.
			        BufferedReader in = new BufferedReader(
			        	new InputStreamReader(	url.openStream()));
				    String inputLine;
				    StringBuilder jsontext = new StringBuilder();
				    try {
				    while ((inputLine = in.readLine()) != null)
				    	jsontext.append(inputLine);
				    } catch (IOException e) {
				    	Eventlog.Logerror(0,TAG,"RetrieveFeedTask",e.getMessage());
				    	return null;
				    } finally {
				    	in.close();
				    }
				    JSONObject obj=null;
				    JSONArray objarray=null;
				    // Both a parse as an object and a parse as an array are tried; at most one can
				    // succeed, and the failures are ignored.
				    try{
				     obj=new JSONObject(jsontext.toString());
				    }catch(Exception e){
				    	
				    }
				    try{
				    objarray=new JSONArray(jsontext.toString());
				    }catch(Exception e){
				    	
				    }

				    // When the text parsed as an array, the array is walked first.
				    if(obj==null && objarray==null){
				    	Eventlog.Logerror(0,TAG,"RetrieveFeedTask","unparsable json url:"+url.toString());
				    	return null;
				    }
				     // At least one parse has succeeded here.
				     _freshitems = getJSONValues(	(objarray!=null)?objarray :obj,
				    								jsontext.toString(),
				    								"",
				    								_freshitems,
				    								titlefield,
				    								messagefield,
				    								imagefield,
				    								headertextfield,
				    								headerbgcolorfield,
				    								footertextfield,
				    								footerbgcolorfield);
				    Eventlog.Logerror(null,TAG,"freshitems count:"+_freshitems.Items.size());
				} catch (IOException e) {
					Eventlog.Logerror(1,TAG,"RetrieveFeedTask url:"+url.toString(),e.getMessage());
					return null;
				}

				break;
	    		
	    	}	    

	        // Merges in two passes while holding the lock, so getNext never sees a half-updated
	        // list.
	        synchronized (items) {
	        // Goes backward so that remove(i) does not shift indices not yet visited. A held item
	        // stays if any fresh entry has the same pubDate and title.
	        for(int i=items.size()-1;i>=0;i--){
	        	Boolean found=false;
	        	for (int p=0;p<_freshitems.Items.size();p++){
	        		if(same(_freshitems.Items.get(p).getPubDate(),items.get(i).getPubDate()) && 
	        				same(_freshitems.Items.get(p).getTitle(),items.get(i).getTitle())){
	        			found=true;
	        			break;
	        		}
	        	} 
	        	// The item is gone from the feed, so its cached image file is deleted before it is
	        	// removed.
	        	if(found==false){
	    			String filename=items.get(i).getImageFilename();
	    			if (filename!=null && !filename.isEmpty()){
	    				File file=new File(downloadpath,filename);
	    				if(file.exists() && isInsideDownloadpath(file))
    					file.delete();
	    			}
	        		items.remove(i);
	        	}
	        }
	        
	        // Fresh entries not already held are added at the end, in feed order. With PlayCount
	        // 3, only fresh indices 0 to 2 are looked at.
	        for(int i=0;i<_freshitems.Items.size();i++){
	        	Boolean found=false;
	        	if(PlayCount!=0 && i>=PlayCount )
	        		break;
	        	for (int p=0;p<items.size();p++){
	        		if(same(_freshitems.Items.get(i).getPubDate(),items.get(p).getPubDate()) && 
	        				same(_freshitems.Items.get(i).getTitle(),items.get(p).getTitle())){
	        			found=true;
	        			break;
	        		}
	        	} 
	        	if(found==false){
	        		items.add(_freshitems.Items.get(i));

		        	// The URL constructor only checks the media URL. If that URL is malformed, the
		        	// item stays without a download started.
		        	if(_freshitems.Items.get(i).getImageFilename()!=null)
					try {
						//need to check if valid url
						URL checkurl = new URL(_freshitems.Items.get(i).getMediacontenturl());
			        	File imagefile=new File(downloadpath+"/"+_freshitems.Items.get(i).getImageFilename());
			        	// Downloads only when the file is missing, so images already on disk are
			        	// reused across refreshes.
			        	if(isInsideDownloadpath(imagefile) && !imagefile.exists()){
			        		//Downloadable file does not exists yet
							if(hostdownload==null){
								SharedPreferences preferences = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
								hostdownload=preferences.getString("hostdownload", "");
							}
							// The service gets the file name and the media URL; itemid and
							// fileversion are always 0.
							Intent intent = new Intent(context, DownloadService.class);
							intent.putExtra("itemid", 0);
							intent.putExtra("fileversion",0);
							intent.putExtra("filename", _freshitems.Items.get(i).getImageFilename());
							intent.putExtra("downloadurl", (_freshitems.Items.get(i).getMediacontenturl()));
							context.startService(intent);
			        	}
					} catch (MalformedURLException e) {
						Eventlog.Logerror(1,TAG,"MalformedURLException","url:"+(_freshitems.Items.get(i).getMediacontenturl()));
					}
	        		
	        	}
	        }
	        
	        }
	        }
	        // The task always returns null; onPostExecute checks the items field instead.
	        return null;
	    }
	    
	    /**
	     * Success needs at least one item after the merge. Only then is lastrefresh updated.
	     */
	    @Override
	    protected void onPostExecute(ArrayList<RssItem> _items) {
	        Eventlog.Logerror(null,TAG,"onPostExecute()");
	        if(items!=null)
	        Eventlog.Logerror(null,TAG,"items count:"+items.size());
	        else
	        Eventlog.Logerror(null,TAG,"items ==null");	     
	        // Cleared before the listeners run, so a getNext call made from a listener can start
	        // the next fetch.
	        Started=false;
	        if (feedcompletelistener != null)
		        if(items!=null && items.size()>0){
			        Calendar cal=Calendar.getInstance();
			        lastrefresh=cal.getTimeInMillis()/1000;//in seconds
			        Eventlog.Logerror(null,TAG,"feed complete");
			        Started=false;
			        feedcompletelistener.FeedComplete();
		        }else{
		        	feedcompletelistener.FeedError();
		        }
	    }    
	}

	/**
	 * Collects results while getJSONValues walks the tree. Header and footer values carry over
	 * from one object to the next, so later items get the last ones seen. Filtermatch tracks
	 * whether the current object passed a filter.
	 */
	private class Freshitems{
		public ArrayList<RssItem> Items;
    	public String headertext;
    	public String headerbgcolor;
    	public String footertext;
    	public String footerbgcolor;
    	public boolean Filtermatch;
    	
		public Freshitems(){
			Items=new ArrayList<RssItem>();
			Filtermatch=false;
		}
	}
	
	/**
	 * Counter is the highest number of matches allowed, with 0 meaning no limit. Size counts
	 * matches so far and is never reset, so the limit holds for the life of this RSS object,
	 * across refreshes.
	 */
	private class Filter{
		public String Field;
		public String Value;
		public int Counter;
		public int Size;
		
		public Filter(String _field,String _value, int _counter){
			Field=_field;
			Value=_value;
			Counter=_counter;
		}
	}

	/**
	 * Walks the JSON recursively. Object keys are joined with dots into a path, and array elements
	 * keep their parent's path without an index, so {"data":[{"title":"A"}]} puts "A" at path
	 * "data.title". For an array, the text passed in is parsed again, and each element is walked
	 * as an object.
	 */
	private Freshitems getJSONValues(Object el,String jsonurl,String field,Freshitems items,String titlefield,String messagefield,String imagefield,String headertextfield,String headercolorfield,String footertextfield,String footercolorfield) {
	    try {
	        if (el instanceof JSONArray) {
	            JSONArray arr = new JSONArray(jsonurl);
	            for (int i = 0; i < arr.length(); i++) {
	                // An element that is not an object throws JSONException. The catch at the end
	                // then stops the rest of the walk and returns what was collected so far.
	                JSONObject jo = arr.getJSONObject(i);
	            	items = getJSONValues(jo, arr.getJSONObject(i).toString(), field, items,titlefield,messagefield,imagefield,headertextfield,headercolorfield,footertextfield,footercolorfield);
	            }
	        } else if (el instanceof JSONObject) {
	            JSONObject jo = (JSONObject) el;
	            Iterator<String> iter = jo.keys();
	            // Each object starts without a match; the array branch does not reset it.
	            items.Filtermatch = false;
	            
	            String title=null;
	            String message=null;
	            String image=null;
	            while (iter.hasNext()) {
	           	 	JSONArray arr=null;
	           	 	JSONObject obj=null;
	                String key = iter.next();
	                // For a nested value, this is its JSON text, which the array branch parses
	                // again.
	                String stringvalue=jo.getString(key);
	                try {
	                	// For a primitive value, both lookups fail and arr and obj stay null.
	                	arr =jo.getJSONArray(key);
	                } catch (Exception e) {
	                }
	                try {
	                    obj=jo.getJSONObject(key);
	                } catch (Exception e) {
	                }
	                String subfield=field+(field.isEmpty()?"":".")+key;
	                // After each key, a match found in a nested value carries up into this object,
	                // and a match already seen here is kept. The nested object itself starts from
	                // false, so a match on an outer key does not let inner objects through.
	                boolean parentmatch=items.Filtermatch;
	                if (arr!=null && (arr instanceof JSONArray)) {
	                	items=getJSONValues(arr,stringvalue, subfield,items,titlefield,messagefield,imagefield,headertextfield,headercolorfield,footertextfield,footercolorfield);
	                } else if (obj!=null && (obj instanceof JSONObject)) {
	                	items=getJSONValues(obj,stringvalue,subfield,items,titlefield,messagefield,imagefield,headertextfield,headercolorfield,footertextfield,footercolorfield);
	                } else {
	                    //FOUND IT:
	                	if(subfield.equals(titlefield)) title=stringvalue;
	                	if(subfield.equals(messagefield)) message=stringvalue;
	                	if(subfield.equals(imagefield)) image=stringvalue;
	                	if(subfield.equals(headertextfield)) items.headertext=stringvalue;
	                	if(subfield.equals(headercolorfield)) items.headerbgcolor=stringvalue;
	                	if(subfield.equals(footertextfield)) items.footertext=stringvalue;
	                	if(subfield.equals(footercolorfield)) items.footerbgcolor=stringvalue;
	                	//filter check
	                	for (Filter filter:filterlist){        			
	                		// The first filter with the same path and value decides, and later
	                		// filters are not checked. With max 2, the first two matches pass and
	                		// Size reaches 2; the third is logged as over the limit.
	                		if(subfield.equals(filter.Field) && stringvalue.equals(filter.Value)){
	                			if (filter.Size<filter.Counter || filter.Counter==0) {
	                				items.Filtermatch=true;
	                				filter.Size++;
	                				Eventlog.Logerror(null,TAG,"FILTERMATCH "+filter.Field+":"+stringvalue);
								}else {
	                				Eventlog.Logerror(null,TAG,"FILTERMATCH OVER MAX"+filter.Field+":"+stringvalue);
								}
	                			
	                			break;
	                		}
						}
	                	// The bitmap is fetched on the worker thread, and each match replaces the
	                	// field.
	                	if(subfield.equals(backgroundfield)) Backgroundimage=Utilgfx.getBitmapFromURL(stringvalue);
	                }
	                items.Filtermatch=items.Filtermatch||parentmatch;
	                }
	            // An item is built only if a filter matched or there are no filters. Title,
	            // message or image must also be found directly in this object, since nested
	            // objects have their own locals.
	            if( items.Filtermatch || filterlist.size()==0){
		            if( title!=null || message!=null || image!=null){
						RssItem tempitem=new RssItem();
						// A missing value becomes the text "null" through string concatenation.
						tempitem.setTitle(""+title);
						tempitem.setDescription(""+message);
						tempitem.setMediacontenturl(""+image);
						tempitem.setHeadertext(""+items.headertext);
						tempitem.setHeaderbgcolor(""+items.headerbgcolor);
						tempitem.setFootertext(""+items.footertext);
						tempitem.setFooterbgcolor(""+items.footerbgcolor);
						// pubDate is the parse time, so the merge's pubDate-and-title match treats
						// these entries as new on every refresh.
						tempitem.setPubDate(Calendar.getInstance().getTime());
						items.Items.add(tempitem);
						
		            }
	            }
	        }
	    } catch (JSONException e) {
	        // Prints the stack trace; items gathered before the exception are still returned.
	        e.printStackTrace();
	    }
		return items;
	}
	
}
