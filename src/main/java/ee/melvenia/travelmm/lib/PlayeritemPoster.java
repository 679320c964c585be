/*
 * Holds one poster playlist item. Its data file is read from the public Downloads directory into a
 * Posterdata holder, and when the file is absent DownloadService is asked to fetch it.
 * setPosterTemplate parses a template with rw, rh and a data array of layers; each layer holds
 * slots whose dim entries list objects. It then requests missing image files through checkImages
 * and sets mapenabled when any beacon object exists. getBeaconobject and getMapLayer walk the same
 * layer, slot and object tree to find a beacon whose key matches and whose hideout window is still
 * open. datafield images are resolved only from data items already parsed when the template is
 * set, and the setters add caller-given values to the inherited checksum.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.ImageView;

import ee.melvenia.travelmm.serv.DownloadService;
import ee.melvenia.travelmm.ui.Player_rss_poster_base;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for Poster playlistitem types
 * Parsing itemdata downloads dataimages to matching slots after calcilating neares posterLayout
 */
public class PlayeritemPoster extends Playeritem {

    private static final String TAG ="PlayeritemPoster";
    /**
     * Set to null by Close; nextDataitem, getDataitemvalue and getPosterdataCount then fall back
     * instead of failing.
     */
    private Posterdata posterdata = new Posterdata();
    /**
     * Layer array from the template's "data" field; it stays null until setPosterTemplate runs,
     * and the tree walks below read it without a null check.
     */
    private JSONArray postertemplate = null; //dataview json
    /**
     * Template's rw and rh values kept as floats; both stay 0 until a template is set.
     */
    private float rw = 0;
    private float rh = 0;
    /**
     * Default 1; setPlaysAtRow and setShowAtOnce overwrite these and add to the checksum.
     */
    public int PlaysAtRow = 1;
    public int ShowAtOnce = 1;
    private Context context;
    private String download_path;
    private String Hostdownloadpath;
    /**
     * True when the template holds at least one beacon object; computed in setPosterTemplate.
     */
    private boolean mapenabled = false;

    public PlayeritemPoster(String Name, String filename, String url, int alignX, int alignY, int sizeW, int sizeH,
                            Itemtype Itemtype, int ItemID, long Duration, java.util.Date Startime,java.util.Date Endtime, int itemchildID, boolean isloadRequired, String itemdata, Context context) {
        super(Name,filename,url,alignX,alignY,sizeW,sizeH,Itemtype,ItemID, Duration,Startime,Endtime,itemchildID,isloadRequired, itemdata, context);


        this.context = context;
        Eventlog.Logerror(4, TAG, "WSX create PlayeritemPoster itemdata filename"+filename);
        SharedPreferences sharedPref = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
        Boolean cachemode = sharedPref.getBoolean("cachemode", false);

        // Base for template images that name a fixed filename; checkImages joins it with a slash
        // and that filename.
        this.Hostdownloadpath = sharedPref.getString("hostdownload", "");

        this.isLoaded =false;
        // Both the data file and template images are looked for under this directory by file name.
        this.download_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        // With a data file named, the item counts as loaded only if Refreshdata parsed it. A
        // missing file starts a download and leaves isLoaded false. Refreshdata itself never
        // assigns isLoaded, so a caller must store a later result.
        if(filename!=null && filename.length()>0)
            this.isLoaded = Refreshdata();
        else {
            // With no data file there is nothing to wait for, so the item is ready at once.
            this.isLoaded = true;
            Eventlog.Logerror(4, TAG,"no itemdata filename at all");
        }

        Eventlog.Logerror(4, TAG,"WSX isLoaded:"+isLoaded);
    }

    /**
     * Short form without duration, timing or height; it sets no context or download paths, so
     * Refreshdata and image requests rely on the full constructor.
     */
    public PlayeritemPoster(String Name, String filename, String url, int alignX, int alignY, int sizeW,
                            Itemtype Itemtype, int ItemID, String itemdata, Context context) {
        super(Name,filename,url,alignX,alignY,sizeW,Itemtype,ItemID,  itemdata, context);
        this.isLoaded=false;
    }

    /**
     * Reads the file named by Filename from the download directory and returns whatever
     * posterdata.setData reports. If the file is missing, it asks DownloadService to fetch it and
     * returns false. Each such call sends a new request.
     */
    public boolean Refreshdata()
    {
        Boolean ret = false;

        File f = new File(download_path+"/"+this.Filename);
        Eventlog.Logerror(4, TAG,"WSX itemdata path:"+download_path+"/"+this.Filename);

        if (f.exists()) {
            String dataitemstring = null;

            // A read failure is only logged; the string stays null and that null is still handed
            // to setData below.
            try {
                FileInputStream stream = new FileInputStream(f);
                dataitemstring = Utilities.convertStreamToString(stream);
                stream.close();
            } catch (FileNotFoundException e) {
                Eventlog.Logerror(0, TAG, e.getMessage());
            } catch (Exception e) {
                Eventlog.Logerror(0, TAG, e.getMessage());
            }

            Eventlog.Logerror(4, TAG,"WSX poster dataitem str:"+dataitemstring);
            ret = posterdata.setData(dataitemstring);
            Eventlog.Logerror(4, TAG,"WSX itemdata path exists isLoaded:"+isLoaded);
        }
        else {
            // No request is sent without a name to download.
            if(Filename!=null && (!Filename.isEmpty())) {
                Intent intent = new Intent(this.context, DownloadService.class);
                intent.putExtra("filename",Filename);
                // The "hostposter" option is the base URL of data files; template images use
                // Hostdownloadpath instead.
                intent.putExtra("downloadurl",this.context.getSharedPreferences("ee.melvenia.travelmm.options", 0).getString("hostposter", "https://downloads.example/travelmm") + "/" + Filename);
                this.context.startService(intent);
            }
        }

        return ret;
    }

    /**
     * Width value from the template; 0 before setPosterTemplate.
     */
    public float getRw()
    {
        return rw;
    }

    /**
     * Height value from the template; 0 before setPosterTemplate.
     */
    public float getRh()
    {
        return rh;
    }
    /*
    Get the next dataitem
     */
    public void nextDataitem(){
        // Guards against posterdata having been dropped by Close.
        if(posterdata!=null)
            posterdata.getNext();
    }

    /**
     * Positions the data cursor at itemnr. Any exception is logged and swallowed, including the
     * one raised when Close has already dropped posterdata.
     */
    public void setDatacurrentitem(int itemnr){
        try {
            posterdata.setDatacurrentitem(itemnr);
        }catch (Exception e){
            Eventlog.Logerror(0, TAG, "posterdata.setDatacurrentitem()", null, e , 0 , 0);

        }
    }


    /*
     get data from current dataitem
     */
    public String getDataitemvalue(String fieldname) {
        // Reads the field from the item under the data cursor; after Close it returns null.
        if(posterdata!=null)
            return posterdata.getPosterdatavalue(fieldname);
        else
            return null;

    }

    /*
    get beaconobject from postertemplate for checking youghn any beaconkey in postertemplate is
     same as beacontrack date
    */

    public Beaconitem getBeaconobject(String key, long beacontrackdate){
        // Walks every layer and slot in order and takes each slot's objects from the dim entry
        // getDimClosest picks for 0.5. Returns the first beacon object whose key equals key and
        // whose hideout window is still open, as its layer index and id. A null key, no match or
        // any JSON error gives null, and an error ends the whole search.
        if(key != null) {
            int layernr = 0;
            int slotnr = 0;
            int objectnr = 0;
            for (layernr = 0; layernr < this.postertemplate.length(); layernr++) {
                Eventlog.Logerror(4, TAG, "layer:" + layernr);
                int slotscount = 0;
                try {
                    slotscount = this.postertemplate.getJSONObject(layernr).getJSONArray("slots").length();
                } catch (JSONException e) {
                    Eventlog.Logerror(0, TAG, e.getMessage());
                    return null;
                }
                Eventlog.Logerror(4, TAG, "slots count on layer:" + layernr + " = " + slotscount);

                for (slotnr = 0; slotnr < slotscount; slotnr++) {
                    Eventlog.Logerror(4, TAG, "layout data layer:" + layernr + " slot[" + slotnr + "]");
                    JSONArray dataitemobjects = null;

                    try {
                        dataitemobjects = Player_rss_poster_base.getDimClosest(this.postertemplate.getJSONObject(layernr).getJSONArray("slots").getJSONObject(slotnr).getJSONArray("dim"), 0.5f).getJSONArray("objects");
                    } catch (JSONException e) {
                        Eventlog.Logerror(0, TAG, e.getMessage());
                        return null;
                    } catch (Exception e) {
                        Eventlog.Logerror(0, TAG, e.getMessage());
                        return null;
                    }

                    int objectscount = dataitemobjects.length();

                    Eventlog.Logerror(4, TAG, "layer:" + layernr + " slot:" + slotnr + " objects count:" + objectscount);

                    for (objectnr = 0; objectnr < objectscount; objectnr++) {
                        String objtype = null;
                        JSONObject postertemplateobject = null;

                        try {
                            objtype = dataitemobjects.getJSONObject(objectnr).getString("type");
                            postertemplateobject = dataitemobjects.getJSONObject(objectnr) ;
                        } catch (JSONException e) {
                            Eventlog.Logerror(0, TAG, e.getMessage());
                            return null;
                        }
                        // objtype cannot be null here, because getString throws when type is
                        // missing; types other than beacon are ignored.
                        switch (objtype) {
                            case "beacon":
                                Eventlog.Logerror(4, TAG, "add image object i:" + slotnr);
                                try {
                                    if (postertemplateobject.has("beacon")) {
                                        JSONObject beaconpart = postertemplateobject.getJSONObject("beacon");
                                        // Defaults for a beacon part that omits them: a 10 second
                                        // hideout, and an empty key that a non-empty key never
                                        // matches.
                                        int hideout = 10;
                                        String postertmplbeaconkey ="";
                                        if(beaconpart.has("key"))
                                            postertmplbeaconkey = beaconpart.getString("key");
                                        if(beaconpart.has("hideout"))
                                            hideout = beaconpart.getInt("hideout");

                                        if(key.equals(postertmplbeaconkey)) {
                                            // beacontrackdate must be in milliseconds on the
                                            // SystemClock.elapsedRealtime scale, since hideout is
                                            // seconds times 1000. Tracked at 50000 with hideout
                                            // 10, the beacon still counts at 59999 but not at
                                            // 60000.
                                            if(((hideout*1000)+beacontrackdate)>SystemClock.elapsedRealtime())
                                                return new Beaconitem(layernr,postertemplateobject.getString("id"));
                                        }
                                    }
                                } catch (JSONException e) {
                                    Eventlog.Logerror(0, TAG, e.getMessage());
                                    return null;
                                }
                                break;
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean getMapEnabled(){
        return this.mapenabled;
    }

    /*
    get layer of the beacon object in postertemplate whose beaconkey matches the given key
    */

    public int getMapLayer(String key, long beacontrackdate){
        // Same search as getBeaconobject but returns the matching beacon's layer index. 0 comes
        // back for a match on layer 0, for no match, for a null key and for any error, so callers
        // cannot tell these apart.
        if(key != null) {
            int layernr = 0;
            int slotnr = 0;
            int objectnr = 0;
            for (layernr = 0; layernr < this.postertemplate.length(); layernr++) {
                Eventlog.Logerror(4, TAG, "layer:" + layernr);
                int slotscount = 0;
                try {
                    slotscount = this.postertemplate.getJSONObject(layernr).getJSONArray("slots").length();
                } catch (JSONException e) {
                    Eventlog.Logerror(0, TAG, e.getMessage());
                    return 0;
                }
                Eventlog.Logerror(4, TAG, "slots count on layer:" + layernr + " = " + slotscount);

                for (slotnr = 0; slotnr < slotscount; slotnr++) {
                    Eventlog.Logerror(4, TAG, "layout data layer:" + layernr + " slot[" + slotnr + "]");
                    JSONArray dataitemobjects = null;

                    try {
                        dataitemobjects = Player_rss_poster_base.getDimClosest(this.postertemplate.getJSONObject(layernr).getJSONArray("slots").getJSONObject(slotnr).getJSONArray("dim"), 0.5f).getJSONArray("objects");
                    } catch (JSONException e) {
                        Eventlog.Logerror(0, TAG, e.getMessage());
                        return 0;
                    } catch (Exception e) {
                        Eventlog.Logerror(0, TAG, e.getMessage());
                        return 0;
                    }

                    int objectscount = dataitemobjects.length();

                    Eventlog.Logerror(4, TAG, "layer:" + layernr + " slot:" + slotnr + " objects count:" + objectscount);

                    for (objectnr = 0; objectnr < objectscount; objectnr++) {
                        String objtype = null;
                        JSONObject postertemplateobject = null;

                        try {
                            objtype = dataitemobjects.getJSONObject(objectnr).getString("type");
                            postertemplateobject = dataitemobjects.getJSONObject(objectnr) ;
                        } catch (JSONException e) {
                            Eventlog.Logerror(0, TAG, e.getMessage());
                            return 0;
                        }
                        switch (objtype) {
                            case "beacon":
                                Eventlog.Logerror(4, TAG, "add image object i:" + slotnr);
                                try {
                                    if (postertemplateobject.has("beacon")) {
                                        JSONObject beaconpart = postertemplateobject.getJSONObject("beacon");
                                        int hideout = 10;
                                        String postertmplbeaconkey ="";
                                        if(beaconpart.has("key"))
                                            postertmplbeaconkey = beaconpart.getString("key");
                                        if(beaconpart.has("hideout"))
                                            hideout = beaconpart.getInt("hideout");

                                        if(key.equals(postertmplbeaconkey)) {
                                            if(((hideout*1000)+beacontrackdate)>SystemClock.elapsedRealtime())
                                                return layernr;
                                        }
                                    }
                                } catch (JSONException e) {
                                    Eventlog.Logerror(0, TAG, e.getMessage());
                                    return 0;
                                }
                                break;
                        }
                    }
                }
            }
        }
        return 0;
    }
    /*
    check whether postertemplate contains any beacon object
    */
    private boolean checkBeaconEnabled(){
        // Returns true at the first object of type beacon in any slot, judged by the dim entry
        // getDimClosest picks for 0.5, without looking at keys or hideout. Any JSON error ends the
        // scan as false.
        int layernr = 0;
        int slotnr = 0;
        int objectnr = 0;
        for (layernr = 0; layernr < this.postertemplate.length(); layernr++) {
            Eventlog.Logerror(4, TAG, "layer:" + layernr);
            int slotscount = 0;
            try {
                slotscount = this.postertemplate.getJSONObject(layernr).getJSONArray("slots").length();
            } catch (JSONException e) {
                Eventlog.Logerror(0, TAG, e.getMessage());
                return false;
            }
            Eventlog.Logerror(4, TAG, "slots count on layer:" + layernr + " = " + slotscount);

            for (slotnr = 0; slotnr < slotscount; slotnr++) {
                Eventlog.Logerror(4, TAG, "layout data layer:" + layernr + " slot[" + slotnr + "]");
                JSONArray dataitemobjects = null;

                try {
                    dataitemobjects = Player_rss_poster_base.getDimClosest(this.postertemplate.getJSONObject(layernr).getJSONArray("slots").getJSONObject(slotnr).getJSONArray("dim"), 0.5f).getJSONArray("objects");
                } catch (JSONException e) {
                    Eventlog.Logerror(0, TAG, e.getMessage());
                    return false;
                }

                int objectscount = dataitemobjects.length();

                Eventlog.Logerror(4, TAG, "layer:" + layernr + " slot:" + slotnr + " objects count:" + objectscount);

                for (objectnr = 0; objectnr < objectscount; objectnr++) {
                    String objtype = null;

                    try {
                        objtype = dataitemobjects.getJSONObject(objectnr).getString("type");
                    } catch (JSONException e) {
                        Eventlog.Logerror(0, TAG, e.getMessage());
                        return false;
                    }
                    switch (objtype) {
                        case "beacon":
                            return true;
                    }
                }
            }
        }
        return false;
    }
    /*
    Set PlaysAtRow and add to checksum
     */
    public void setPlaysAtRow(int playsatrow, int checksum)
    {
        this.PlaysAtRow = playsatrow;
        Eventlog.Logerror(null,TAG,"setPlaysAtRow:"+playsatrow);
        // The checksum is added to, not replaced, so two calls with 5 add 10; setShowAtOnce and
        // setPosterTemplate follow the same rule.
        super.checksum += checksum;
    }

    /*
    Set ShowAtOnce and add to checksum
 */

    public void setShowAtOnce(int showatonce, int checksum)
    {
        this.ShowAtOnce = showatonce;
        Eventlog.Logerror(null,TAG,"setShowAtOnce:"+showatonce);
        super.checksum += checksum;
    }

    public void setPosterTemplate(String template, int checksum)
    {
        // A null or empty template changes nothing, not even the checksum. Otherwise rw, rh and
        // the layer array come from a template shaped like {"rw":1.5,"rh":1,"data":[...]}. On a
        // JSON error it is logged, fields already assigned stay, and the checksum is still added.
        if(template!= null && !template.isEmpty()) {
            try {

                JSONObject data = new JSONObject(template);

                this.rw = (float) data.getDouble("rw");
                this.rh = (float) data.getDouble("rh");
                this.postertemplate = data.getJSONArray("data");
                // Both scans read postertemplate, so it must be assigned first; checkImages also
                // moves the posterdata cursor as a side effect.
                checkImages();

                this.mapenabled =checkBeaconEnabled();

            } catch (JSONException e) {
                Eventlog.Logerror(1,TAG,"setPosterTemplate()","",e,ItemID,ItemchildID);
            }
            super.checksum += checksum;
        }
    }

    private void checkImages()
    {
        // For every slot, once per loaded data item or once when there are none, looks at the
        // image objects of the slot's first dim entry. It asks DownloadService for any whose local
        // file is missing. A non-empty filename gives that name under the download directory and
        // under Hostdownloadpath. Otherwise datafield names a field of the current data item,
        // whose value is the remote URL and, through getRssfilename, the local name.
        int layernr = 0;
        int slotnr = 0;
        int objectnr = 0;
        for(layernr = 0; layernr < this.postertemplate.length(); layernr++) {
            Eventlog.Logerror(4, TAG,"layer:"+layernr);
            int slotscount = 0;
            try {
                // If the slots array is missing, the count stays 0 and the layer is skipped.
                slotscount = this.postertemplate.getJSONObject(layernr).getJSONArray("slots").length();
            } catch (JSONException e) {
                Eventlog.Logerror(0, TAG,e.getMessage());
            }
            Eventlog.Logerror(4, TAG,"slots count on layer:"+layernr+" = "+slotscount);

            for(slotnr = 0; slotnr < slotscount; slotnr++) {
                Eventlog.Logerror(4, TAG,"layout data layer:"+layernr+" slot["+slotnr+"]");
                JSONObject layoutdata = null;
                try {
                     layoutdata = this.postertemplate.getJSONObject(layernr).getJSONArray("slots").getJSONObject(slotnr);
                } catch (JSONException e) {
                    Eventlog.Logerror(0, TAG,e.getMessage());
                }
                JSONArray dataitemobjects = null;
                try {
                    // Unlike the beacon scans, this always takes dim index 0; a slot without it is
                    // skipped.
                    dataitemobjects = this.postertemplate.getJSONObject(layernr).getJSONArray("slots").getJSONObject(slotnr).getJSONArray("dim").getJSONObject(0).getJSONArray("objects");
                } catch (JSONException e) {
                    Eventlog.Logerror(0, TAG,e.getMessage());
                    continue;
                }

                int objectscount = dataitemobjects.length();

                Eventlog.Logerror(4, TAG,"layer:"+layernr+" slot:"+slotnr+" objects count:"+objectscount);
                int datacount = this.getPosterdataCount();
                // With 3 data items the objects are checked three times, once per item, so each
                // item's datafield image is requested. With none, a single pass runs.
                int loopcount = (datacount > 0) ? datacount : 1;
                String objtype= null;
                JSONObject postertemplateobject = null;
                for (int postitem_i = 0; postitem_i < loopcount; postitem_i++){

                    for (objectnr = 0; objectnr < objectscount; objectnr++) {
                        try {
                            objtype = dataitemobjects.getJSONObject(objectnr).getString("type");
                            postertemplateobject = dataitemobjects.getJSONObject(objectnr) ;
                        } catch (JSONException e) {
                            // A malformed object is skipped, and the rest of the slot is still
                            // checked.
                            Eventlog.Logerror(0, TAG,e.getMessage());
                            continue;
                        }
                        switch (objtype) {
                            case "image":
                                Eventlog.Logerror(4,TAG,"add image object i:"+slotnr);
                                try {
                                    String filename = null;
                                    String datafield_name = null;
                                    if(postertemplateobject.has("filename"))
                                        filename = postertemplateobject.getString("filename");
                                    if(postertemplateobject.has("datafield"))
                                        datafield_name = postertemplateobject.getString("datafield");

                                    String downloadremotefilename = null;
                                    String downloadlocalfilename = null;

                                    Eventlog.Logerror(4,TAG,"filename:"+filename+" datafield:"+datafield_name);

                                    if(filename!=null && filename.length()>0) {
                                        downloadlocalfilename = download_path + "/" + filename;
                                        downloadremotefilename = this.Hostdownloadpath+"/"+filename;
                                    }
                                    else if(datafield_name!=null && datafield_name.length()>0) {
                                        Eventlog.Logerror(4,TAG,"dataitem value:"+getDataitemvalue(datafield_name));
                                        Eventlog.Logerror(4,TAG,"rssfilename:"+getRssfilename(getDataitemvalue(datafield_name)));
                                        downloadlocalfilename = download_path + "/" + getRssfilename(getDataitemvalue(datafield_name));
                                        downloadremotefilename = getDataitemvalue(datafield_name);
                                    }


                                    Eventlog.Logerror(4,TAG,"downloadlocalfilename:"+downloadlocalfilename);

                                    // Also rejects the literal text "null", which a JSON null read
                                    // as a string becomes, so no file or URL named "null" is
                                    // requested.
                                    if(downloadlocalfilename!=null &&
                                            downloadremotefilename!=null &&
                                            (!downloadremotefilename.equals("null"))&&
                                            (!downloadlocalfilename.equals("null"))) {
                                        File f = new File(downloadlocalfilename);
                                        if(!f.exists()) {
                                            Eventlog.Logerror(4, TAG, "REQUEST DOWNLOAD check image file:" + f.getName() + " downloadremotefilename:" + downloadremotefilename);

                                            Intent intent = new Intent(this.context, DownloadService.class);
                                            intent.putExtra("filename", f.getName());
                                            intent.putExtra("downloadurl",downloadremotefilename);
                                            this.context.startService(intent);
                                        }
                                    }


                                } catch (JSONException e) {
                                    Eventlog.Logerror(0, TAG, e.getMessage());
                                }
                                break;
                            // Video objects are only logged; nothing is downloaded for them.
                            case "video":
                                Eventlog.Logerror(4,TAG,"add video object i:"+slotnr);
                        }


                    }
                    // Advances to the next data item so the next pass resolves datafield values
                    // from it; this happens datacount times per slot.
                    if(datacount>0)
                        posterdata.getNext();
                }
            }
        }
    }

    /**
     * Builds a local file name by removing every non-word character and adding .rssimage, so
     * "a/b-1.jpg" becomes "ab1jpg.rssimage". null gives null, and values that differ only in
     * punctuation share one name.
     */
    public String getRssfilename(String on) {
        String onlyLetters =  null;
        if(on!=null)
            onlyLetters =  on.replaceAll("\\W+", "") + ".rssimage";
        return onlyLetters;
    }

    public JSONArray getPosterTemplate()
    {
        return this.postertemplate;
    }

    public int getPosterdataCount(){
        // Returns 0 after Close, which makes checkImages run a single pass without advancing the
        // cursor.
        if(posterdata!=null)
            return posterdata.getItemscount();
        else
            return 0;
    }

    @Override
     public void Close(){
        // Dropping posterdata makes the null-guarded accessors return empty results from here on.
        posterdata = null;
        super.Close();
    }

    /*
    Only validates the image url, nothing is downloaded
     */
   private class DownloadPosterImage extends AsyncTask<String, String, String> {

        private String url;
        private String filename;
        private int picwidth;

        /**
         * The ImageView argument is not kept; only the URL, name and width are stored.
         */
        public DownloadPosterImage(String src, String name, ImageView iv, int pwidth){
            this.url = src;
            this.filename = name;
            this.picwidth = pwidth;
        }

        /**
         * Ignores its arguments and parses the stored URL, returning "error" when it is malformed
         * and null otherwise.
         */
        @Override
        protected String doInBackground(String... f_url){
            try
            {
                URL url = new URL(this.url);

            }
            catch(MalformedURLException e)
            {
                Eventlog.Logerror(1, TAG,"MalformedURLException","url:"+url);
                return "error";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String bitmap)
        {
        }
    }

    /**
     * Result of getBeaconobject: the layer index where the beacon was found and the template
     * object's id.
     */
    public static class Beaconitem{
        private int layerid = 0;
        private String objectid;


        public Beaconitem(int layerid, String object){
            this.layerid = layerid;
            this.objectid = object;
        }

        public int getLayerid(){return this.layerid;}

        public String getObjectid(){return this.objectid;}

    }
}
