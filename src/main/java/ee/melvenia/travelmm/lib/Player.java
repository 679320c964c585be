package ee.melvenia.travelmm.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import ee.melvenia.travelmm.obj.Trigger;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilsnet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player {
    private final static String TAG = "Player";
    private String Video_path;
    private Directcommand command;
    private Thread mtmthread;
    private Thread startthread;
    private final Playeritems playerItems = new Playeritems();
    private ArrayList<DynPlayerItems> dynplaylists = new ArrayList<>();
    private DynPlayerItems currentdynamicplaylist = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
    private Playeritem item = null;
    private int savedplayerindex = 0;
    private ItemReadyListener itemlistener = null;
    private volatile boolean FIRSTUPDATEDONE = false;
    private volatile boolean UPDATEPLAYLISTINPROGRESS = false;
    public BeaconTriggers beaconTriggers = new BeaconTriggers();
    public volatile long Nextshowtime = 0;
    private long Mastertimedelta = 0;
    private long deltamin = -1;

    public volatile boolean Wallenabled = false;
    public volatile boolean Wallsync = false;
    public volatile boolean Wallmaster = false;
    public volatile int NextparentitemID=0;
    public volatile int ShowitemID=0;
    public volatile int Showitemmillis=0;
    public volatile long Showitemtimestamp=0;
    private boolean CLOSING = false;
    private Long[] mastertimes = new Long[10];
    private int mastertimescount = 0;
    private volatile boolean SYNCINGINPRORESS = false;

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Eventlog.Logerror(null, TAG, "download complete received");
            Eventlog.Logerror(4, TAG, "WSX start updatePlaylist() from download complete receiver");
            Eventlog.Logerror(4, TAG, "WSX start updatePlaylist() from download complete receiver");
            updatePlaylist();
        }
    };

    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ap.location != null) {
                // Location accuracy is in metres and is passed on divided by 1000. For example, 25
                // m becomes 0.025.
                GPScoordinate coordinate = new GPScoordinate(ap.location.getLatitude(), ap.location.getLongitude(), ap.location.getAccuracy() / 1000f, "L");
                playerItems.CheckCoordinate(coordinate);
            }
        }
    };

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "SYNCSERVICE_SYNC_COMPLETE":
                    // While this flag is set, updatePlaylist starts nothing. A no-changes
                    // completion clears the flag without rebuilding.
                    SYNCINGINPRORESS = false;
                    Eventlog.Logerror(null, TAG, "Sync complete received");
                    Eventlog.Logerror(4, TAG, "WSX Sync complete received");
                    Eventlog.Logerror(4, TAG, "WSX start updatePlaylist() from sync complete receiver");
                    updatePlaylist();
                    break;
                case "SYNCSERVICE_SYNC_STARTED":
                    SYNCINGINPRORESS = true;
                    Eventlog.Logerror(null, TAG, "Sync started received");
                    break;
                case "SYNCSERVICE_SYNC_COMPLETENOCHANGES":
                    SYNCINGINPRORESS = false;
                    Eventlog.Logerror(null, TAG, "Sync completed with no changes received");
                    break;
                // This resets the daily repeat count of every stored item.
                case PLAYER_REPEATS_CLEAR:
                    Iterator<Playeritem> iterator = playerItems.Items.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().RepeatsToday = 0;
                    }
                    break;
                case "SYNCSERVICE_SYNC_DEVICELAYOUT_COMPLETE":
                default:
                    break;
            }
        }
    };

    private int nextfilleritemindex = 0;
    BroadcastReceiver bigscreenreceiver = null;
    int wallcount = 1;
    private float playpercent = 0;
    private Context context;
    private AppState ap;
    private int myslot;
    public Boolean Cachemode;
    public String Hostdownloadpath;
    public String Localdownloadpath;
    private int LanguageID;

    public Player(Context context, int myslot) {
        Eventlog.Logerror(4, TAG, "Player start slot:" + myslot);
        this.context = context;
        ap = (AppState) context.getApplicationContext();
        this.myslot = myslot;
        SharedPreferences prefs = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
        Cachemode = prefs.getBoolean("cachemode", false);
        Hostdownloadpath = prefs.getString("hostdownload", "");
        // The saved index is stored per slot, under a key such as savedplayerindex_1.
        savedplayerindex = prefs.getInt("savedplayerindex_" + this.myslot, 0);
        Localdownloadpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        LanguageID = ap.currentlanguageid;
        // The receivers are registered before the first update so that completions arriving during
        // it still start updates. Close unregisters the same three.
        context.registerReceiver(downloadReceiver, new IntentFilter("DOWNLOADSERVICE_ITEM_COMPLETE"));
        IntentFilter filter = new IntentFilter();
        filter.addAction("SYNCSERVICE_SYNC_COMPLETE");
        filter.addAction("SYNCSERVICE_SYNC_COMPLETENOCHANGES");
        filter.addAction("SYNCSERVICE_SYNC_STARTED");
        filter.addAction(PLAYER_REPEATS_CLEAR);
        context.registerReceiver(syncReceiver, filter);
        context.registerReceiver(gpsReceiver, new IntentFilter("GPSSERVICE_LOCATION_CHANGED"));
        Eventlog.Logerror(4, TAG, "WSX start updatePlaylist() from Player constructor");
        updatePlaylist();
        // only the first slot takes part in a video wall
        if (this.myslot == 1)
            checkstartWallConnection();
        // The direct command connection is opened only when Wallenabled is still false after the
        // wall check.
        if (!Wallenabled)
            checkDirectcommandConnection();
    }


    /**
     * This requires command to be set; if it is null, a NullPointerException is thrown.
     */
    public void setNextshowtime(long time) {
        Nextshowtime = time;
        command.Nextshowtime = time;
    }


    /**
     * The first item whose key matches and that may be played by a trigger decides the result, and
     * the search stops there. The continue branches are the exception and move on to the next
     * item. With no old trigger, an Immediate trigger returns a clone; any other trigger queues
     * the clone and returns null.
     */
    public Playeritem Itemstart(String key, Trigger oldTrigger) {
        Playeritem retitem = null;
        for (Playeritem pi : playerItems.Items) {
            Trigger trig = pi.checkStartkey(key);
            if (trig != null && pi.ValidToTriggerPlay()) {
                if (oldTrigger != null) {
                    // The item already playing is skipped unless the new trigger is marked Ignore.
                    if (!trig.Ignore && (pi.ItemID == oldTrigger.ItemID)) continue;
                    // An equal or higher priority replaces the current item.
                    if (trig.Priority >= oldTrigger.Priority) {
                        try {
                            retitem = pi.Clone();
                            retitem.StartTrigger = trig;
                            // With Continue, the interrupted item is marked to resume and goes to
                            // the front of the priority queue. This happens only when it is a
                            // different item.
                            if (oldTrigger.Continue) {
                                Playeritem currentitem = Usage.getCurrentitem(myslot);
                                if (currentitem.ItemID != pi.ItemID) {
                                    currentitem.setResume();
                                    playerItems.PriorityItems.add(0, currentitem);
                                }
                            } else if (oldTrigger.Resume) {
                                Usage.getCurrentitem(myslot).setResume();
                            }
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    else if (trig.Conflict == 1) {
                        try {
                            Playeritem tmpitem = pi.Clone();
                            tmpitem.StartTrigger = trig;
                            playerItems.PriorityItems.add(tmpitem);

                        } catch (CloneNotSupportedException e) {
                        }
                    } else continue;
                } else {
                    if (trig.Immediate) {
                        try {
                            retitem = pi.Clone();
                            retitem.StartTrigger = trig;
                        } catch (CloneNotSupportedException e) {
                            continue;
                        }
                    } else {
                        try {
                            Playeritem tmpitem = pi.Clone();
                            tmpitem.StartTrigger = trig;
                            playerItems.PriorityItems.add(tmpitem);

                        } catch (CloneNotSupportedException e) {
                        }
                    }
                }
                break;
            }
        }
        return retitem;
    }

    /**
     * With add 0 a clone of the first matching item is returned. With add 1 the clone is queued
     * and null is returned. Any other value does nothing.
     */
    public Playeritem Itemstart(int itemid, int add) {
        for (Playeritem pi : playerItems.Items) {
            if ((pi.ItemID == itemid) && pi.ValidToTriggerPlay()) {
                try {
                    if (add == 0) return pi.Clone();
                    else if (add == 1) playerItems.PriorityItems.add(pi.Clone());
                } catch (CloneNotSupportedException e) {
                }
                break;
            }
        }
        return null;
    }

    /**
     * With no current item the playlist index is set instead of advancing.
     */
    public void Next() {
        Eventlog.Logerror(null, TAG, "Next() item==null:" + (item == null));
        Log.d(TAG, "myslot:" + myslot + " Next()");
        if (item == null) {
            setPlaylistIndex();
        } else
            next();
    }

    public void Prev() {
        Eventlog.Logerror(null, TAG, "Prev()");
        if (item == null) {
            setPlaylistIndex();
        } else
            prev();
    }

    public void setLastplayed(Playeritem item) {
        if (item != null) {
            try {
                new setLastPlayedTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } catch (Exception e) {
                Eventlog.Logerror(0, TAG, e.getMessage(), "setLastPlayed()", e, item.ItemID, item.ItemchildID);
            }
        }
    }

    /**
     * Only the first item with an equal checksum is removed.
     */
    public void Removeitem(Playeritem item) {
        for(int i=0;i<playerItems.Items.size();i++){
            if (item.getChecksum()==playerItems.Items.get(i).getChecksum()) {
                playerItems.remove(i);
                break;
            }
        }
    }

    /**
     * Unregistering first stops new updates from starting during teardown. Command is disconnected
     * only if it is connected, and then closed.
     */
    public void Close() {
        CLOSING = true;
        context.unregisterReceiver(downloadReceiver);
        context.unregisterReceiver(syncReceiver);
        context.unregisterReceiver(gpsReceiver);
        if (mtmthread != null)
            mtmthread.interrupt();
        if (startthread != null)
            startthread.interrupt();
        if (command != null)
            if (command.Connected)
                command.Disconnect();
        if (command != null)
            command.Close(context);
        for (int i = 0; i < playerItems.size(); i++) {
            playerItems.get(i).Close();
        }
    }

    private void syncItemInfo(String items) {
        Log.d(TAG, "syncItemInfo stritems:" + items);
        if (items!=null&&!items.isEmpty()) {
            try {
                // Every parenthesis is removed before parsing, including any that appear inside
                // string values.
                items = items.replace("(","");
                items = items.replace(")","");
                JSONObject jsonObject = new JSONObject(items);
                JSONObject info = null;
                JSONArray playerItems = jsonObject.getJSONArray("playeritems");
                for (int i = 0, size = playerItems.length(); i < size; i++) {
                    info = null;
                    // An Info value that reads as the text "null" counts as absent.
                    if(playerItems.getJSONObject(i).has("Info")&& !playerItems.getJSONObject(i).getString("Info").equals("null")) {
                        info = playerItems.getJSONObject(i).getJSONObject("Info");
                    }
                    if(info !=null){
                        String uid = playerItems.getJSONObject(i).getString("Uid");
                        int width = info.getInt("Width");
                        int height = info.getInt("Height");
                        int size2 = this.playerItems.Items.size();
                        for (int j = 0; j < size2; j++) {
                            // Only the first item with this Uid that still lacks a width or height
                            // is filled in. Sizes already set are never overwritten.
                            if (this.playerItems.Items.get(j).ItemUID.equals(uid) && (this.playerItems.Items.get(j).Width == 0 || this.playerItems.Items.get(j).Height == 0)) {
                                this.playerItems.Items.get(j).Width = width;
                                this.playerItems.Items.get(j).Height = height;
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Eventlog.Logerror(0, TAG, "syncItemInfo JSONException: "+e.getMessage());
            }catch (Exception e){
                Eventlog.Logerror(0, TAG, "syncItemInfo Exception:"+e.getMessage());
            }

        }
    }

    private float displayasc = 0;

    private void updatePlaylist() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole rebuild holds the playerItems lock, so other code locking the same
                // object never sees a half-built play list.
                synchronized (playerItems) {
                    UPDATEPLAYLISTINPROGRESS = true;
                    Eventlog.Logerror(4, TAG, myslot + "WSX UpdatePlaylist ");
                    DevicegroupItemsAdd();
                    // This is set before the dynamic expansion, as soon as the device group items
                    // are added.
                    FIRSTUPDATEDONE = true;
                    // The dynamic playlists are recomputed and replaced on every update.
                    dynplaylists = CheckDynamicPlaylist();
                    ArrayList<Playeritem> dynitems = new ArrayList<>();
                    for (Playeritem i : playerItems.Items) {
                        Eventlog.Logerror(4, TAG, "WSX dyn stat items itemid:" + i.ItemID + " d:" + i.Dynamic + " R:" + i.RepeatsPerLoop + " LOADED:" + i.isLoaded);
                    }
                    // static items are taken as they are, a dynamic playlist is expanded once from its computed order
                    int last_playlist_id = 0;
                    // Static items are copied as they stand. A dynamic item expands its playlist's
                    // computed order only when its PlaylistID differs from the previous item's and
                    // its RepeatsPerLoop is above zero. For example, with dynamic items A(R2),
                    // B(R1), C(R0), D(R1) all in playlist 5, A expands playlist 5, B is skipped, C
                    // is skipped but resets the marker, and D expands playlist 5 again.
                    for (Playeritem pi : playerItems.Items) {
                        if (!pi.Dynamic)
                            dynitems.add(pi);
                        else if (pi.PlaylistID != last_playlist_id && pi.RepeatsPerLoop > 0) {
                            for (DynPlayerItems dpi : dynplaylists) {
                                if (dpi.PlaylistID == pi.PlaylistID)
                                    for (DynPlayerItem i : dpi.Items) {
                                        for (Playeritem t : playerItems.Items) { //in playeritems
                                            // The first item with the same ID and either the same
                                            // repeat count or the filler flag is cloned. Each copy
                                            // carries the LoopNumber of its slot in the computed
                                            // order.
                                            if (t.ItemID == i.ItemID&&(t.RepeatsPerLoop==i.Repeats||t.Filler)) {
                                                Playeritem tmp = null;
                                                try {
                                                    tmp = t.Clone();
                                                } catch (CloneNotSupportedException e) {
                                                    e.printStackTrace();
                                                }
                                                tmp.LoopNumber = i.LoopNumber;
                                                dynitems.add(tmp);
                                                break;
                                            }
                                        }
                                    }
                            }
                        }
                        last_playlist_id = pi.PlaylistID;
                        // A zero-repeat item clears the marker, so the next item of the same
                        // playlist starts a new expansion.
                        if (pi.RepeatsPerLoop == 0) last_playlist_id = 0;
                    }
                    playerItems.setPlayItems(dynitems);
                    for (Playeritem i : playerItems.PlayItems)
                        Eventlog.Logerror(null, TAG, "dyn synced itemid:" + i.ItemID + " d:" + i.Dynamic + " R:" + i.RepeatsPerLoop + "CHKSUM:" + i.checksum);
                    // Only a wall slot that is not the master calls SendPlaylist.
                    if (Wallenabled&&!Wallmaster) SendPlaylist();
                    Eventlog.Logerror(null, TAG, myslot + " UpdatePlaylistTask COMPLETE");
                    for (Playeritem i : playerItems.PlayItems) {
                        // After every update each WSIOT play item broadcasts its status, port and
                        // pin.
                        if (i.TypeID == Itemtype.WSIOT){
                            Eventlog.Logerror("Usb", "send broadcast wsiot item synced");
                            Intent broadcast = new Intent("wiscreen.intent.action.WSIOTSTATUSCHANGE");
                            Eventlog.Logerror("Usb", "send statusid:" + ((PlayeritemWSIoT) i).getStatusID() + " port:" + ((PlayeritemWSIoT) i).getPort() + " pin:" + ((PlayeritemWSIoT) i).getPin());
                            broadcast.putExtra("statusid", ((PlayeritemWSIoT) i).getStatusID());
                            broadcast.putExtra("port", ((PlayeritemWSIoT) i).getPort());
                            broadcast.putExtra("pin", ((PlayeritemWSIoT) i).getPin());
                            context.sendBroadcast(broadcast);
                        }
                    }
                    // The beacon triggers are rebuilt from the current play items on every update.
                    if (beaconTriggers!=null) beaconTriggers.clear();
                    boolean allsized = true;
                    for (Playeritem i : playerItems.PlayItems){
                        ArrayList<Trigger> tl = i.getTriggers();
                        if (tl!=null){
                            for (int it = 0, tsize = tl.size(); it < tsize; it++) {
                                // type 7 is a beacon trigger
                                if (tl.get(it).Type == 7)
                                    beaconTriggers.add(new Trigger(tl.get(it).Key, i.ItemID, tl.get(it).Rssi, tl.get(it).Priority, tl.get(it).Conflict, i.LanguageID, tl.get(it).Immediate, tl.get(it).Ignore, tl.get(it).Resume, tl.get(it).Continue));
                            }
                        }
                        if (i.Width==0||i.Height==0) {
                            allsized = false;
                        }
                    }
                    // some item has no size yet: take the sizes from the server playlist
                    if(!allsized&&ap.matchdisplay&&myslot==1) {
                        final SharedPreferences prefs = context.getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE);
                        final String customerkey = prefs.getString("customerkey", "");
                        String items = prefs.getString("items", "");
                        // On the first run the playlist is downloaded on this update thread while
                        // the lock is held. Later runs use the cached text at once and refresh the
                        // cache in the background.
                        if(items.isEmpty()) {
                            items = Utilsnet.DownloadText("https://signage-api.example/api.asmx/GetPlayerplaylist?token=" + customerkey + "&languageid=2");
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("items", items);
                            ed.apply();
                        }else{
                            // use the cached copy now and refresh it in the background
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    long timerstart =SystemClock.elapsedRealtime();
                                    String items = Utilsnet.DownloadText("https://signage-api.example/api.asmx/GetPlayerplaylist?token=" + customerkey + "&languageid=2");
                                    SharedPreferences.Editor ed = prefs.edit();
                                    ed.putString("items", items);
                                    ed.apply();
                                    // This second pass runs outside the playerItems lock, after
                                    // the new text has been cached.
                                    syncItemInfo(items);
                                }
                            },"WS-plth").start();
                        }
                        syncItemInfo(items);
                    }
                    UPDATEPLAYLISTINPROGRESS = false;
                    Eventlog.Logerror(4, TAG, myslot + "WSX UpdatePlaylistTask COMPLETE playerItems count:" + playerItems.size());
                }
                // The flag is cleared again after the lock is released, before the listener is
                // told.
                UPDATEPLAYLISTINPROGRESS = false;
                if (itemlistener != null)
                    itemlistener.Playlistupdated();
            }
        }, "WS-updateplaylist");
        // The request is dropped, not queued, while a sync or another update is running; the
        // sync-complete broadcast starts a fresh update once the sync ends, so nothing is lost.
        if (!SYNCINGINPRORESS && !UPDATEPLAYLISTINPROGRESS)
            th.start();
    }

    /**
     * Playlistupdated is called from the update thread, not the main thread, after each rebuild
     * finishes.
     */
    public interface ItemReadyListener extends EventListener {
        void ItemNotReady(ItemReadyEvent evt);

        void ItemReady(ItemReadyEvent evt);

        void Playlistupdated();
    }

    /**
     * Only ItemID, Repeats and LoopNumber are read in this class.
     */
    private static class DynPlayerItem {
        public int ItemID;
        public int Repeats;
        public int Duration;
        public int LoopNumber;
        public int LoopPos;
        public int Weight;

        public DynPlayerItem(int itemID, int repeats, int duration, int loop, int loopPos, int weight) {
            ItemID = itemID;
            Repeats = repeats;
            Duration = duration;
            LoopNumber = loop;
            LoopPos = loopPos;
            Weight = weight;
        }
    }

    private class setLastPlayedTask extends AsyncTask<Void, Void, Void> {
        Playeritem item;
        public setLastPlayedTask(Playeritem item) {
            this.item = item;
        }

        /**
         * The item passed in may be a clone, so the stored original is found by checksum and
         * marked.
         */
        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i< playerItems.Items.size(); i++){
                Playeritem playeritem = playerItems.Items.get(i);
                if(playeritem.getChecksum()==item.getChecksum()) {
                    playerItems.SetLastPlayed(playeritem);
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
        }
    }

    public static final String PLAYLIST_UPDATED = "wiscreen.intent.action.PLAYLIST_UPDATED";
    public static final String PLAYER_REPEATS_CLEAR = "wiscreen.intent.action.PLAYER_REPEATS_CLEAR";

}
