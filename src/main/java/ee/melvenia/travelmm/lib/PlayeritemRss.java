/*
 * Wraps an RSS feed object for a playlist item. createRSS builds it, the setters forward play
 * counts, layout, filter and custom fields to it, and loadRSS starts loading the item's URL. Each
 * setter acts only when the feed object exists, and only then adds its value to the inherited
 * checksum, so settings given before createRSS or setRSS leave no trace. isLoaded starts false and
 * the feed listener sets it: true on completion, false on error, when a reload is scheduled 30
 * seconds later. copyRSS instead takes the loaded state from another item.
 */
package ee.melvenia.travelmm.lib;

import android.content.Context;
import android.os.Handler;

import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

import nl.matshofman.saxrssreader.RssItem;

public class PlayeritemRss extends Playeritem {
    private static final String TAG = "PlayeritemRss";
    /**
     * Null until createRSS or setRSS, and again after Close.
     */
    private RSS rss = null;
    private Context context;


    public PlayeritemRss(String Name, String filename, String url, int alignX, int alignY, int sizeW, int sizeH,
                         Itemtype Itemtype, int ItemID, long Duration, java.util.Date Startime, java.util.Date Endtime,int itemchildID, boolean isloadRequired, String itemdata,
                         Context context) {
        super(Name,filename,url,alignX,alignY,sizeW,sizeH,Itemtype,ItemID, Duration,Startime,Endtime, itemchildID,isloadRequired, itemdata, context);

        this.context =context;
        this.isLoaded=false;
    }

    public PlayeritemRss(String Name, String filename, String url, int alignX, int alignY, int sizeW,
                         Itemtype Itemtype, int ItemID, String itemdata, Context context) {
        super(Name,filename,url,alignX,alignY,sizeW,Itemtype,ItemID,  itemdata, context);
        this.context = context;
        this.isLoaded=false;

    }

    /**
     * Replaces any feed object already held, so settings forwarded to the earlier one are not
     * carried over.
     */
    public void createRSS(){
        Eventlog.Logerror(null,TAG,"seturl:"+this.url+" itemid"+super.ItemID);
        this.rss = new RSS(this.context);

    }

    public void setRssCounter(int counter, int checksum)
    {
        if(rss!=null) {
            rss.PlayCount = counter;
            super.checksum += checksum;
        }
    }

    public void loadRSS() {

        Eventlog.Logerror(null,PlayeritemRss.TAG,"loadRSS()");

        if(this.rss!=null) {
            rss.setFeedCompleteListener(new RSS.FeedCompleteListener() {
                @Override
                public void FeedComplete() {
                    isLoaded = true;
                    Eventlog.Logerror(null,PlayeritemRss.TAG,"feedComplete");
                }

                @Override
                public void FeedError() {
                    Eventlog.Logerror(PlayeritemRss.TAG, Event.ITEMPLAYINGERROR, "feed error",ItemID,ItemchildID);

                    // new Handler() binds to the calling thread's Looper, so the retry runs on the
                    // thread that reported the error, which must have one.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Close may drop the feed during the 30 second wait, hence the check.
                            if(rss!=null)
                                rss.Load(url);
                        }
                    }, 30000);
                    isLoaded = false;
                }
            });
            rss.Load(this.url);
        }
        else
        {

            Eventlog.Logerror(null,PlayeritemRss.TAG,"rss==null");

        }
    }

    public void copyRSS(Playeritem clone){

        if(this.rss!=null) {
            // The loaded flag comes from clone. Feed errors are ignored here, and unlike loadRSS
            // no reload is scheduled.
            this.isLoaded = clone.isLoaded;
            if(isLoaded)
                Eventlog.Logerror(null,PlayeritemRss.TAG,"copyRSS isLoaded true from start");
            rss.setFeedCompleteListener(new RSS.FeedCompleteListener() {
                @Override
                public void FeedComplete() {
                    Eventlog.Logerror(null,PlayeritemRss.TAG,"copyRSS isLoaded true from feed complete");
                    isLoaded = true;
                }

                @Override
                public void FeedError() {

                }
            });
        }
        else
            Eventlog.Logerror(null,PlayeritemRss.TAG,"copyRSS rss==null");

    }

    public RssItem getRssItem(){
        // No null check here: a feed object from createRSS or setRSS must exist.
        return this.rss.getSelectedItem();
    }

    public RssItem getRssNextitem(){
        if(this.rss!=null)
            return this.rss.getNext();
        else
            return null;
    }


    public RSS getRSS(){
        return this.rss;
    }
    public void setRSS(RSS rss){
        this.rss = rss;
    }

    public void setRssRefreshInterval(int interval, int checksum){
        if(rss!=null) {
            rss.setRefreshInterval(interval);
            super.checksum += checksum;
        }
    }

    public void setRssPlaysAtRow(int row, int checksum){
        if(rss!=null) {
            rss.PlaysAtRow = row;
            Eventlog.Logerror(null, TAG,"setRssPlaysAtRow:"+row);
            super.checksum += checksum;
        }
        else
            Eventlog.Logerror(null, TAG,"setRssPlaysAtRow rss==null:");

    }

    public void setRssShowAtOnce(int count, int checksum){
        if(rss!=null) {
            rss.ShowAtOnce = count;
            Eventlog.Logerror(null, TAG,"setRssShowAtOnce:"+count);
            super.checksum += checksum;
        }
        else
            Eventlog.Logerror(null, TAG,"setRssShowAtOnce rss==null:");

    }

    public void setRssCustomFieldsString(String rssm, String rss1, String rss2, String rss3, String rss4, String rss5, String rss6, String rss7, int checksum){
        if(rss!=null) {
            rss.setCustomFields(rssm,rss1,rss2,rss3,rss4,rss5,rss6,rss7);
            super.checksum += checksum;
        }
    }

    public void setRssFilter(String s, int checksum){
        if(rss!=null) {
            rss.setFilter(s);
            super.checksum += checksum;

        }
    }

    public void setRssPadding(int dp, int checksum){
        if(rss!=null) {
            rss.Padding = dp;
            super.checksum += checksum;

        }
    }


    @Override
    public void Close(){
        // Closes and drops the feed, so later setters do nothing and a pending retry skips its
        // reload.
        if(rss!=null)
            rss.Close();
        rss = null;
        super.Close();
        }
}
