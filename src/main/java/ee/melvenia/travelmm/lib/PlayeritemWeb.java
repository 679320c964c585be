/*
 * Describes a playlist item that shows a web page and can keep a local copy of it. Setters store
 * page options such as URL behaviour, desktop mode, a custom header, a refresh interval in seconds
 * and scripted URL actions, and each one adds its chcksm argument to the inherited checksum.
 * loadWeb saves the page once, or, when a refresh is set, saves it and then repeats on the main
 * looper. Saving loads the URL in a hidden WebView and writes a web archive named after ItemID to
 * the public Downloads directory; isLoaded turns true only after that file proves non-empty.
 */
package ee.melvenia.travelmm.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class PlayeritemWeb extends Playeritem {
    private static final String TAG = PlayeritemWeb.class.getSimpleName();
    private Context context;
    private WebView loadwebview;
    /**
     * Stored and returned as given; no code here reads it.
     */
    private int urlbehaviour=1;
    private boolean urldesktopmode = false;
    /**
     * Refresh period in milliseconds; 0 or less means the page is saved once.
     */
    private int refresh = 0;
    /**
     * Bound to the main looper, so repeated saves run on the UI thread whatever thread calls
     * loadWeb.
     */
    private Handler mRefreshHandler = new Handler(Looper.getMainLooper());
    private UrlActions urlActions = new UrlActions();
    private String customheader = null;

    public PlayeritemWeb(String id, String fn, String uri, int orderid, int lpnumber, int prntid, int prlstid, Itemtype itmtyp, int prid, long addts, Date cts, Date dts, int pbch, boolean fl, String errs, Context context) {
        super(id, fn, uri, orderid, lpnumber, prntid, prlstid, itmtyp, prid, addts, cts, dts, pbch, fl, errs, context);
        isLoaded = false;
    }
    public PlayeritemWeb(String id, String fn, String uri, int orderid, int lpnumber, int prntid, Itemtype itmtyp, int prid, String errs, Context context) {
        super(id, fn, uri, orderid, lpnumber, prntid, itmtyp, prid, errs, context);
        isLoaded = false;
    }

    public void setUrlbehaviour(int urlbehaviour, int chcksm) {
        this.urlbehaviour = urlbehaviour;
        this.checksum+=chcksm;
    }
    public void setCustomheader(String customheader, int chcksm) {
        this.customheader = customheader;
        this.checksum+=chcksm;
    }
    public String[] getCustomheader() {
        try {
            // The header must be exactly one "name:value" pair, so "X-Key: abc" gives {"X-Key",
            // "abc"}, while a value holding a second colon gives three parts and null. A null
            // header makes split throw, which is caught, logged and also gives null.
            String[] m=customheader.split(":");
            if(m.length==2) return new String[]{m[0].trim(), m[1].trim()};
            else return null;
        }
        catch(Exception ex) {
            Eventlog.Logerror(0, TAG, "Custom header error");
            return null;
        }
    }
    public int getUrlbehaviour() {
        return urlbehaviour;
    }
    public void setUrldesktopmode(boolean m, int chcksm) {
        urldesktopmode =m;
        this.checksum+=chcksm;
    }
    public boolean getUrldesktopmode() {
        return urldesktopmode;
    }
    public void setRefresh(int m, int chcksm) {
        // The argument is in seconds, so 30 becomes 30000 for postDelayed.
        refresh =m*1000;
        this.checksum+=chcksm;
    }
    public int getRefresh() {
        return refresh;
    }
    public void addUrlaction(String m, int chcksm) {
        Eventlog.Logerror(null, TAG, "addUrlaction:"+m);
        urlActions.add(new UrlAction(m));
        this.checksum+=chcksm;
    }
    public UrlActions getUrlActions() {
        return urlActions;
    }
    public boolean isUrlactions() {
        // True once at least one action has been added; nothing here ever removes actions.
        return urlActions.get().size()>0;
    }

    // Re-caches the page and schedules itself again after the refresh interval
    Runnable mRefreshChecker = new Runnable() {
        @Override
        public void run() {
            cacheWeb(context);
            mRefreshHandler.postDelayed(mRefreshChecker, refresh);
        }
    };


    public void loadWeb(Context context) {
        this.context = context;
        // Running the checker directly saves the page at once and queues the next run after
        // refresh milliseconds, so it repeats until the callback is removed.
        if(refresh>0) mRefreshChecker.run();
        else cacheWeb(context);
    }

    private void cacheWeb(Context context) {
        this.context = context;
        Eventlog.Logerror(null, TAG, "start cacheWeb " + url);
        // saveWebArchive with a ValueCallback is only used on API 21 and up; older devices log an
        // error and leave isLoaded unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            if(!url.isEmpty()) {
                // Resolved before the worker thread starts, so every callback below builds the
                // same archive path.
                final String localdownloadpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                Thread td = new Thread(new Runnable() {
                    @Override
                    public void run(){
                        // The context must be an Activity, because all WebView work is handed to
                        // its UI thread.
                        Activity activ = (Activity)context;
                        activ.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any earlier view is destroyed first, so a refresh never leaves
                                // two hidden views loading.
                                if (loadwebview != null) loadwebview.destroy();
                                loadwebview = new WebView(context);
                                loadwebview.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        Eventlog.Logerror(null, TAG, "loadWeb onPageFinished:" + url);
                                        Eventlog.Logerror(null, TAG, "save path: " + localdownloadpath + "/" + ItemID + ".mht");
                                        // Saving starts on every finished load. The callback then
                                        // checks the file itself and sets isLoaded only when it
                                        // exists with a non-zero length; otherwise it logs a
                                        // loading error for this item.
                                        loadwebview.saveWebArchive(localdownloadpath + "/" + ItemID + ".mht", false, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String value) {
                                                Eventlog.Logerror(null, TAG, "loadWeb loadweb saved" + localdownloadpath + "/" + ItemID + ".mht");
                                                File ff = new File(localdownloadpath + "/" + ItemID + ".mht");
                                                if (ff.exists() && ff.length() != 0) {
                                                    isLoaded = true;
                                                } else
                                                    Eventlog.Logerror( TAG, Event.ITEMLOADINGERROR, "Caching locally failed", ItemID, ItemchildID);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onReceivedError(WebView view, int errorCode, String errorMessageCause, String url) {
                                        Eventlog.Logerror(1, TAG, "loadWeb errorcode:" + errorCode + " failingurl:" + url, errorMessageCause);
                                    }

                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                        Eventlog.Logerror(null, TAG, "loadWeb shouldOverrideUrlLoading:" + url);
                                        // Redirects and links load in the same hidden view, and
                                        // returning true stops them from being handed to another
                                        // app.
                                        view.loadUrl(url);
                                        return true;
                                    }

                                });
                                loadwebview.getSettings().setJavaScriptEnabled(false);
                                if (Build.VERSION.SDK_INT < 18)
                                    loadwebview.getSettings().setSavePassword(false);
                                loadwebview.getSettings().setSaveFormData(false);
                                loadwebview.setFocusable(false);
                                loadwebview.setClickable(false);
                                loadwebview.loadUrl(url);
                            }
                        });
                    }
                });
                td.start();

            }else isLoaded = false;
        }
        else Eventlog.Logerror(TAG, Event.ITEMLOADINGERROR, "Local cache mode is not supported on this device");
    }

    public void clearRuncounter() {
        urlActions.clearRuncounter();
    }

    /**
     * Action event from web url.
     */
    public class UrlAction{
        /**
         * The UrlAction constructor reads its fields from one pipe-separated string,
         * sortorder|delay|element|searchtype|action, optionally followed by |value and
         * |triggerurl.
         */
        private int sortorder;
        private int delay=0;
        private String element;
        private String searchtype;
        private String action;
        private String value;
        private URL triggerurl=null;
        /**
         * Reset to 0 for every action by clearRuncounter; nothing in this class raises it.
         */
        public int runcounter;
        public UrlAction(String m) {
            // Example: "2|500|btn|id|click" gives sortorder 2, delay 500, element "btn",
            // searchtype "id", action "click", with value and triggerurl left null. At least five
            // fields are needed, or reading mm[4] throws.
            String[] mm=m.split("\\|");
            for(int i=0; i<mm.length; i++)
                Eventlog.Logerror(null, TAG, "m"+i+":"+mm[i]);
            try {
                sortorder = Integer.parseInt(mm[0]);
                // An empty delay field keeps the default of 0. A number that does not parse is
                // logged, and the fields after it are still read.
                if(!mm[1].isEmpty()) delay = Integer.parseInt(mm[1]);
            }
            catch(Exception ex) {
                Eventlog.Logerror(1, TAG, "UrlAction " +ex.getMessage(), m+" m0:"+mm[0]+" m1:"+mm[1]);
            }
            element=mm[2];
            searchtype=mm[3];
            action=mm[4];
            if(mm.length>=6) value=mm[5];
            try {
                // The trigger URL is read only when there are exactly seven fields; a malformed
                // one is logged and stays null.
                if (mm.length == 7) triggerurl = new URL(mm[6]);
            } catch (MalformedURLException ex) {
                Eventlog.Logerror(1, TAG, "bad triggerurl format", m);
            }
        }
        public int getSortorder() {return sortorder;}
        public int getDelay() {return delay;}
        public String getElement() {return element;}
        public String getSearchtype() {return searchtype;}
        public String getAction() {return action;}
        public String getValue() {return value;}
        public URL getTriggerurl() {return triggerurl;}
        public void Close() {
            // Removes the outer item's pending refresh runs, so no further page saves are queued.
            mRefreshHandler.removeCallbacks(mRefreshChecker);
        }
    }
    /**
     * All web url actions
     */
    public class UrlActions {
        private ArrayList<UrlAction> urlActions;
        public UrlActions() {
            urlActions = new ArrayList<UrlAction>();
        }
        public void add(UrlAction ua) {
            urlActions.add(ua);
        }
        public ArrayList<UrlAction> get() {return urlActions;}
        public void clearRuncounter() {
            Iterator<UrlAction> itr = urlActions.iterator();
            while(itr.hasNext()) {
                UrlAction o=itr.next();
                o.runcounter=0;
            }

        }
    }
}
