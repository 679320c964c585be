/*
 * Parses a JSON data-source description, picks the item array that posters read from, and resolves
 * dotted paths to string values in the current item. setData parses the text into itemdata and
 * counts the items; getPosterdatavalue and findarr then walk that stored tree. getNext and
 * setDatacurrentitem move the shared currentitem cursor, whose range depends on itemscount, so
 * setData must run first. For links marked Intranet, setData loads the .idat file saved by an
 * earlier run and starts a background LoadIntranetData download that writes a fresh copy for a
 * later setData call.
 */
package ee.melvenia.travelmm.lib;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import ee.melvenia.travelmm.yld.Utilities;
import ee.melvenia.travelmm.yld.Utilsnet;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("ALL")
public class Posterdata {
    private static final String TAG = "Posterdata";
    /**
     * Not read or written by any method shown here.
     */
    private ArrayList<JSONObject> posterdataitems = new ArrayList<JSONObject>();
    /**
     * Zero-based index of the item that getPosterdatavalue reads from arrays; kept below
     * itemscount by getNext and setDatacurrentitem.
     */
    private int currentitem = 0;
    /**
     * Length of the array found by findarr, set by setData and refreshed by getPosterdatavalue;
     * zero means no usable data.
     */
    private int itemscount = 0;
    private String download_path;
    /**
     * Parsed root of the last setData input; stays null until setData parses something and keeps
     * its old value when the argument is null.
     */
    private Object itemdata=null;

    public Posterdata(){
        // Base folder for the cached .idat files that setData loads.
        download_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
    }
    public int getItemscount() {
        return itemscount;
    }
    /**
     * Returns true only when parsing produced a root and a non-empty item array was found; a null
     * argument keeps the earlier itemdata and returns false because itemscount is never raised.
     */
    public boolean setData(String dataString) {

        Eventlog.Logerror(Log.INFO, TAG, "SETDATASOURCE data:" + dataString);
        if(dataString!=null) {
            // Reset before parsing so a failed or empty parse cannot leave a count from an earlier
            // call.
            itemscount = 0;

            try {
                // Assigned before the cast and the Datalinks lookup, so itemdata stays set even if
                // a later step throws.
                itemdata = new JSONTokener(dataString).nextValue();
                JSONArray arr1 = ((JSONObject)itemdata).getJSONArray("Datalinks");
                if (arr1 != null && arr1.length() > 0) {


                    for (int i = 0; i < arr1.length(); i++) {
                        String serveraddress = null;
                        String folderpath = null;
                        String querytype = "";
                        String exclude = "";
                        int scandepth = 1;
                        {

                            // A link without an Intranet key throws JSONException here, which the
                            // outer catch logs, ending the whole loop.
                            if (arr1.getJSONObject(i).getBoolean("Intranet")) {
                                JSONArray arr2 = arr1.getJSONObject(i).getJSONArray("Parameetrid");
                                int cnt = arr2.length();
                                // Later entries with the same ParameeterId overwrite earlier ones;
                                // scandepth stays 1 and querytype and exclude stay empty when
                                // their IDs are absent.
                                for (int t = 0; t < cnt; t++) {
                                    if (arr2.getJSONObject(t).getInt("ParameeterId") == 138) {
                                        querytype = arr2.getJSONObject(t).getString("Vaartus");
                                    }
                                    if (arr2.getJSONObject(t).getInt("ParameeterId") == 139) {
                                        serveraddress = arr2.getJSONObject(t).getString("Vaartus");
                                    }
                                    if (arr2.getJSONObject(t).getInt("ParameeterId") == 147) {
                                        folderpath = arr2.getJSONObject(t).getString("Vaartus");
                                    }
                                    if (arr2.getJSONObject(t).getInt("ParameeterId") == 206) {
                                        scandepth = arr2.getJSONObject(t).getInt("Vaartus");
                                    }
                                    if (arr2.getJSONObject(t).getInt("ParameeterId") == 207) {
                                        exclude = arr2.getJSONObject(t).getString("Vaartus");
                                    }
                                }
                                if(querytype.equals("wsintrafolders")|| querytype.equals("webquery"))
                                {
                                    // Use previously downloaded data if it exists
                                    try {
                                        // The file name is the link's Uid plus .idat, the same
                                        // name LoadIntranetData saves under.
                                        File file = new File(download_path+"/"+arr1.getJSONObject(i).getString("Uid")+".idat");
                                        if(file.exists() && file.length()>0) {
                                            FileInputStream fis = new FileInputStream(file);
                                            String response = Utilities.convertStreamToString(fis);
                                            fis.close();
                                            Object jox = new JSONTokener(response).nextValue();
                                            // Replaces the link's Data inside arr1, which belongs
                                            // to itemdata, so getPosterdatavalue later sees the
                                            // cached content.
                                            arr1.getJSONObject(i).put("Data", jox);
                                        }
                                    } catch (Exception e) {
                                        Eventlog.Logerror(0, TAG, "UPL file load error", e.getMessage());
                                    }

                                    String uid = null;
                                    try {
                                        uid=arr1.getJSONObject(i).getString("Uid");
                                    }catch(Exception e){
                                        Eventlog.Logerror(0, TAG, "UPL uid error");
                                    }
                                    if(uid!=null) {
                                        // The download runs in the background, so this call does
                                        // not wait for it; its result only reaches later setData
                                        // calls through the .idat file.
                                        LoadIntranetData loadIntranetDataTask = new LoadIntranetData(uid, querytype, serveraddress, folderpath, exclude, scandepth);
                                        loadIntranetDataTask.execute();
                                    }
                                }
                            }
                        }
                        // Links without a non-empty Data value are skipped and the loop moves on
                        // to the next link.
                        if (arr1.getJSONObject(i).has("Data") && arr1.getJSONObject(i).getString("Data")!=null && arr1.getJSONObject(i).getString("Data").length()>0) {
                            Object jox = arr1.getJSONObject(i).get("Data");
                            Object arr = findarr(jox);
                            if (arr!=null) {
                                // Example: Data of {"list":[{..},{..},{..}]} gives an array of
                                // length 3, so itemscount is 3 and setData returns true.
                                itemscount=((JSONArray)arr).length();
                                Eventlog.Logerror(Log.INFO, TAG, "arr itemscount:" + itemscount);
                                if(dataString!=null)
                                {
                                    if(dataString.length()>50) {
                                        Eventlog.Logerror(Log.INFO, TAG, dataString.substring(0, 50));
                                    }else{
                                        Eventlog.Logerror(Log.INFO, TAG, dataString);
                                    }
                                }else{
                                    Eventlog.Logerror(Log.INFO, TAG, "NO DATA");
                                }
                                // Both branches break, so only the first link with Data decides
                                // itemscount; if that Data holds no array the count stays 0 and
                                // setData returns false.
                                break;
                            } else {
                                Eventlog.Logerror(Log.INFO, TAG, "arr == null");
                                if(dataString!=null)
                                {
                                    if(dataString.length()>50) {
                                        Eventlog.Logerror(Log.INFO, TAG, dataString.substring(0, 50));
                                    }else{
                                        Eventlog.Logerror(Log.INFO, TAG, dataString);
                                    }
                                }else{
                                    Eventlog.Logerror(Log.INFO, TAG, "NO DATA");
                                }
                                break;
                            }
                        }

                    }
                }else{
                    Eventlog.Logerror(Log.INFO, TAG, "NO DATA");
                }
            } catch (JSONException e) {
                Eventlog.Logerror(0, TAG, e.getMessage());
            } catch (Exception e) {
                // Logs at most the first five characters of the input.
                Eventlog.Logerror(0, TAG, "setData:" + (dataString.length() > 5 ? dataString.substring(0, 5) : "too short"), e.getMessage());
            }
        }
        if(itemdata!=null && itemscount!=0)
        {
            Eventlog.Logerror(Log.INFO, TAG, "SETDATASOURCE itemscount:" + itemscount);
            return true;
        }else{
            Eventlog.Logerror(Log.INFO, TAG, "SETDATASOURCE itemscount:" + itemscount);

            return false;
        }

    }
    /**
     * Depth-first search for the first JSON array, taking keys in the object's iteration order and
     * parsing string values as JSON; returns null when none is found.
     */
    private Object findarr(Object jox) {
        if (jox instanceof JSONArray) {
            return jox;
        }else{
            if(jox instanceof JSONObject) {
                Object currentObj = null;
                Object arr = null;
                Iterator<String> iter = ((JSONObject)jox).keys();
                // Stops at the first key that yields an array, so later keys are not searched.
                while (arr == null && iter.hasNext()) {
                    String key = iter.next();
                    try {
                        currentObj = ((JSONObject)jox).get(key);
                        // arr is set from object, array or JSON-string keys. The loop stops at
                        // the first key that yields an array.
                        if (currentObj instanceof JSONObject) {
                            //recursive call
                            arr = findarr(currentObj);
                        }else if(currentObj instanceof String) {
                            // Example: a value of "[1,2]" parses to a two-element array and is
                            // returned; text that is not an object or array is skipped.
                            Object jox1 = new JSONTokener(currentObj.toString()).nextValue();
                            if ((jox1 instanceof JSONObject) || (jox1 instanceof JSONArray)) {
                                arr = findarr(jox1);
                            }
                        } else if (currentObj instanceof JSONArray) {
                            arr = currentObj;
                        }
                    } catch (JSONException e) {
                        // Something went wrong!
                    }
                }
                // Return may be null
                return arr;
            }else if(jox instanceof String){
                // Top-level strings are parsed once and searched only if they form an object or
                // array.
                Object jox1=null;
                try {
                    jox1 = new JSONTokener(jox.toString()).nextValue();
                    if ((jox1 instanceof JSONObject) || (jox1 instanceof JSONArray)) {
                        Object arr = findarr(jox1);
                        return arr;
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror(0, TAG, e.getMessage());
                    return null;
                }
            }
        }
        return null;
    }
    /**
     * Steps forward and wraps; with itemscount 3, index 2 becomes 3 and then wraps to 0.
     */
    public void getNext(){
        currentitem++;
        if(currentitem>=itemscount)
            currentitem=0;
        Eventlog.Logerror(Log.INFO, TAG, "NNNNNNNN getNext:" + currentitem);
    }
    /**
     * Out-of-range indexes reset to 0 rather than wrapping: with itemscount 3, an index of 5 gives
     * 0, and negative values are kept as they are.
     */
    public void setDatacurrentitem(int data_index) {
        currentitem = data_index;
        if(currentitem>=itemscount)
            currentitem=0;
        Eventlog.Logerror(Log.INFO, TAG, "NNNNNNNN setDatacurrentitem:" + currentitem);
    }
    /**
     * Resolves a path such as "U1.Items.Title": the first segment picks the Datalinks entry by Uid
     * and each later segment descends through its Data, returning the last string read or null.
     */
    public String getPosterdatavalue(String meta) {

        if(meta!=null&& meta.length()>0)
        {
            Eventlog.Logerror(Log.INFO, TAG, "getPosterdatavalue path:" + meta);
        }else {

            Eventlog.Logerror(Log.INFO, TAG, "getPosterdatavalue itemdata==null");
            return null;
        }
        // Split on literal dots; path[0] is the Uid and the remaining segments are keys.
        String[] path=meta.split("\\.");
        int lenght=path.length;
        Eventlog.Logerror(Log.INFO, TAG, "lenght of the path:" + lenght);
        String ret=null;
        Boolean found=false;
        if(itemdata!=null) {
            try {
                Eventlog.Logerror(Log.INFO, TAG, "itemadata:"+itemdata.toString().substring(0,5)) ;
                String jd=itemdata.toString();
                if(jd.length()>50) {
                    Eventlog.Logerror(Log.INFO, TAG, "jd:" + jd.substring(0, 50));
                }else{
                    Eventlog.Logerror(Log.INFO, TAG, "jd:" + jd);
                }
                // Re-parses the stored root from its text, so the walk below works on a separate
                // copy of itemdata.
                Object obj = new JSONTokener(jd).nextValue();
                if(obj==null){
                    Eventlog.Logerror(Log.INFO, TAG, "obj == null") ;
                }else{
                    Eventlog.Logerror(Log.INFO, TAG, "obj ei ole  null") ;
                }

                Eventlog.Logerror(Log.INFO, TAG, "path[0]:" + path[0]) ;

                JSONArray dl = ((JSONObject)obj).getJSONArray("Datalinks");
                int cnt = dl.length();
                // Every link is checked, so if several share the Uid the last match wins.
                for(int i=0;i<cnt;i++) {
                    if(dl.getJSONObject(i).getString("Uid").equals(path[0])) {
                        obj = new JSONTokener(dl.getJSONObject(i).getString("Data")).nextValue();
                        found=true;
                    }
                }
                if(found) {
                    JSONArray arr=null;
                    // Refreshes itemscount from this link's data, so the cursor range follows the
                    // last path resolved.
                    Object arro = findarr(obj);
                    if(arro!=null) {
                        arr=(JSONArray) arro;
                        itemscount=arr.length();
                    }
                    // Example: Data {"Items":[{"Title":"A"},{"Title":"B"}]} and currentitem 1;
                    // "Items" turns obj into the array, then "Title" takes element 1 and returns
                    // "B".
                    for (int i = 1; i < lenght; i++) {
                        Eventlog.Logerror(Log.INFO, TAG, "path:" + path[i]) ;
                        if(obj instanceof JSONArray) {
                            Eventlog.Logerror(Log.INFO, TAG, " is array path: " + path[i] + " currentitem:" + currentitem) ;
                            // Arrays are always indexed by currentitem, never by a path segment.
                            obj = ((JSONArray)obj).get(currentitem);
                            ret = ((JSONObject)obj).getString(path[i]);
                        }else if(obj instanceof String){
                            Object jox = new JSONTokener(obj.toString()).nextValue();
                            if (jox instanceof JSONObject) {
                                Eventlog.Logerror(Log.INFO, TAG, "jox is object path: " + path[i]) ;
                                try {
                                    // An array under the key is preferred; otherwise the value is
                                    // read as a string and, if it is an object, the walk goes into
                                    // it.
                                    obj = ((JSONObject) jox).getJSONArray(path[i]);
                                } catch (Exception e) {
                                    try {
                                        ret = ((JSONObject) jox).getString(path[i]);
                                        // When the key holds a plain string this throws and obj is
                                        // left as it was, but ret already has the string.
                                        obj = ((JSONObject) jox).getJSONObject(path[i]);
                                    } catch (Exception e1) {
                                        Eventlog.Logerror(Log.INFO, TAG, " no need to get here") ;
                                    }
                                }
                            }else if (jox instanceof JSONArray) {
                                Eventlog.Logerror(Log.INFO, TAG, "jox is array path: " + path[i] +" currentitem:" + currentitem) ;
                                obj = ((JSONArray)jox).get(currentitem);
                                ret = ((JSONObject)obj).getString(path[i]);
                            }
                        }else if(obj instanceof JSONObject) {
                            Eventlog.Logerror(Log.INFO, TAG, " is object path: " + path[i]) ;
                            try {
                                obj = ((JSONObject) obj).getJSONArray(path[i]);
                            } catch (Exception e) {

                                try {
                                    ret = ((JSONObject) obj).getString(path[i]);
                                    obj = ((JSONObject) obj).getJSONObject(path[i]);
                                } catch (Exception e1) {
                                    Eventlog.Logerror(Log.INFO, TAG, " no need to get here") ;
                                }
                            }
                        }else{
                            Eventlog.Logerror(Log.INFO, TAG, " is object unknown: "+(obj.toString().length()>=5?obj.toString().substring(0,5):obj.toString())) ;
                        }
                    }
                }else{
                    Eventlog.Logerror(Log.INFO, TAG, "path[0]: "+path[0]+" not found") ;
                }
            } catch (JSONException e) {
                    Eventlog.Logerror(0, TAG, e.getMessage());
            }
        }
        Eventlog.Logerror(Log.INFO, TAG, "getPosterdatavalue ret:" + ret) ;
        return ret;
    }


    /**
     * Background download of a folder listing for one link; the result reaches the poster data
     * only through the saved .idat file.
     */
    private class LoadIntranetData extends AsyncTask<String, String, String> {
        private String serveraddress;
        private String folderpath;
        private String querytype;
        private String uid;
        private int scandepth;
        private String exclude;
        public LoadIntranetData(String uid, String querytype, String serveraddress, String folderpath, String exclude, int scandepth)
        {
            this.uid=uid;
            this.querytype=querytype;
            this.serveraddress=serveraddress;
            this.folderpath=folderpath;
            this.exclude=exclude;
            this.scandepth=scandepth;
        }
        @Override
        protected String doInBackground(String... args) {
            // Stays "error" only when an exception is thrown; otherwise the task returns null,
            // even for querytype "webquery", which downloads nothing.
            String resp="error";
            try {
                if(querytype.equals("wsintrafolders")) {
                    // A null folderpath makes URLEncoder.encode throw. The catch logs
                    // it and the task returns "error".
                    serveraddress = serveraddress + "/Handler.aspx?tegevus=folderlist&param1="+ URLEncoder.encode(folderpath, "UTF-8")+"&param2="+scandepth+"&param3="+URLEncoder.encode(exclude, "UTF-8");
                    String response;
                    // https addresses use DownloadText and every other scheme uses
                    // DownloadTextNoSsl.
                    if(serveraddress.startsWith("https")) {
                        response = Utilsnet.DownloadText(serveraddress);
                    }else {
                        response = Utilsnet.DownloadTextNoSsl(serveraddress);
                    }
                    // A null or "error" response leaves any earlier cached file in place.
                    if(response!=null && !response.equals("error")) {
                        Utilities.SaveText(uid+".idat", response);
                    }
                }
                resp=null;
            }catch (Exception e) {
                Eventlog.Logerror(1, TAG, "Exception", "serveraddress:"+serveraddress);
            }
            return resp;
        }
        @Override
        protected void onPostExecute(String resp) {

        }
    }
}
