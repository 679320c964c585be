/*
 * Keeps the playlist of one display slot and hands its items to an ItemReadyListener one at a
 * time. The constructor and the download and sync broadcasts start updatePlaylist, which rebuilds
 * Items from the item database through DevicegroupItemsAdd and the recursive PlaylistFolderAdd,
 * expands dynamic playlists into loops and publishes PlayItems. Next and Prev start worker threads
 * that wait for the first rebuild and skip items that are not ready. With a stored wall slot on
 * slot 1, a Directcommand link runs as wall master or as a follower synchronised to the master's
 * clock. Close must run once.
 */
package ee.melvenia.travelmm.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.obj.Trigger;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilsnet;
import ee.melvenia.travelmm.yld.Utilities;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance serves one slot. myslot picks the database rows, the key of the saved start index
 * and whether the wall link may be set up, and the instance keeps its receivers registered on the
 * given context until Close.
 */
public class Player {
    private final static String TAG = "Player";
    /**
     * Scratch path shared by DevicegroupItemsAdd and PlaylistFolderAdd: each sets it to
     * Hostdownloadpath or Localdownloadpath just before building an item, and the item's file path
     * becomes this value plus a slash plus the file name.
     */
    private String Video_path;
    /**
     * Created only by checkstartWallConnection when a wall slot is stored, and null otherwise.
     * setNextshowtime and getMasterdata use it directly and so may be called only on a wall
     * device, while setNextparentitemID and SendPlaylist check it for null first.
     */
    private Directcommand command;
    /**
     * Follower threads created on each BigscreenConnected: mtmthread sends timing requests and
     * startthread waits for a usable show time. Close interrupts both.
     */
    private Thread mtmthread;
    private Thread startthread;
    /**
     * Holds Items (the built list), PlayItems (the list published after dynamic expansion) and
     * PriorityItems (queued trigger starts). The object itself is the lock taken by
     * updatePlaylist, next, setPlaylistIndex and getItemID.
     */
    private final Playeritems playerItems = new Playeritems();
    /**
     * Per-playlist loop plans, replaced on every rebuild by CheckDynamicPlaylist and read while
     * PlayItems is assembled.
     */
    private ArrayList<DynPlayerItems> dynplaylists = new ArrayList<>();
    private DynPlayerItems currentdynamicplaylist = null;
    /**
     * Parses the start and end columns in the form yyyy-MM-dd HH:mm once any T has been turned
     * into a space; a value that does not match is logged and that bound is left null.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Last item handed to the listener. While it is null, Next and Prev start from
     * savedplayerindex instead of moving along the list.
     */
    private Playeritem item = null;
    /**
     * Start index read from the slot's savedplayerindex_ preference. setPlaylistIndex begins there
     * and moves it forward, wrapping to 0, while the item at that index is not ready.
     */
    private int savedplayerindex = 0;
    private ItemReadyListener itemlistener = null;
    /**
     * Set once the first DevicegroupItemsAdd has run, even if it loaded nothing. The worker
     * threads of next, prev and setPlaylistIndex poll it before reading the list.
     */
    private volatile boolean FIRSTUPDATEDONE = false;
    /**
     * While true, updatePlaylist creates its thread but does not start it, so a rebuild requested
     * during another one is dropped rather than queued.
     */
    private volatile boolean UPDATEPLAYLISTINPROGRESS = false;
    /**
     * Refilled from the type 7 triggers of PlayItems at the end of every rebuild. Each Trigger
     * copy carries the owning item's ID and language.
     */
    public BeaconTriggers beaconTriggers = new BeaconTriggers();
    /**
     * Next wall show time in this device's SystemClock.elapsedRealtime terms. A value of 0 means
     * not known yet, which keeps the follower's start thread asking the master.
     */
    public volatile long Nextshowtime = 0;
    /**
     * Averaged difference between local and master elapsed time, local minus master. getMastertime
     * subtracts it, and the ITM handler adds it to convert master times to local ones.
     */
    private long Mastertimedelta = 0;
    /**
     * Smallest half round trip accepted so far, in milliseconds. It is -1 until an MTM reply is
     * accepted, and it is what getDelta reports on a follower.
     */
    private long deltamin = -1;

    /**
     * Wall state: Wallenabled is set when a wall slot is stored for slot 1, and Wallmaster when
     * this device's IPv4 address equals the stored master address. Wallsync turns true once the
     * master receives any command, or once the follower holds a future show time.
     */
    public volatile boolean Wallenabled = false;
    public volatile boolean Wallsync = false;
    public volatile boolean Wallmaster = false;
    /**
     * Parent item ID of the item prepared next. It is set locally through setNextparentitemID or,
     * on a follower, from the master's ITM message.
     */
    public volatile int NextparentitemID=0;
    public volatile int ShowitemID=0;
    public volatile int Showitemmillis=0;
    public volatile long Showitemtimestamp=0;
    /**
     * Set by Close. Every waiting loop in the worker and wall threads checks it and ends.
     */
    private boolean CLOSING = false;
    /**
     * Last ten accepted clock offsets for AverageMastertime. mastertimescount grows to 10 and then
     * stays there.
     */
    private Long[] mastertimes = new Long[10];
    private int mastertimescount = 0;
    /**
     * Set between the sync service's start and complete broadcasts. While it is true,
     * updatePlaylist starts no rebuild, and the complete broadcast then starts one.
     */
    private volatile boolean SYNCINGINPRORESS = false;

    /**
     * Rebuilds the playlist after each finished download, so an item whose file has just become
     * complete is picked up.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Eventlog.Logerror(null, TAG, "download complete received");
            Eventlog.Logerror(4, TAG, "WSX start updatePlaylist() from download complete receiver");
            Eventlog.Logerror(4, TAG, "WSX start updatePlaylist() from download complete receiver");
            updatePlaylist();
        }
    };

    /**
     * Passes each new location to playerItems.CheckCoordinate with the accuracy divided by 1000,
     * so an accuracy of 25 arrives as 0.025. Nothing happens while ap.location is null.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ap.location != null) {
                GPScoordinate coordinate = new GPScoordinate(ap.location.getLatitude(), ap.location.getLongitude(), ap.location.getAccuracy() / 1000f, "L");
                playerItems.CheckCoordinate(coordinate);
            }
        }
    };

    /**
     * Tracks the sync service. A start blocks rebuilds, a change-free completion only clears the
     * block, and a completion with changes clears it and rebuilds. PLAYER_REPEATS_CLEAR sets
     * RepeatsToday to 0 on every built item.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "SYNCSERVICE_SYNC_COMPLETE":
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
    /**
     * Application state that supplies the location, the matchdisplay switch, the current language,
     * the wall slot and the wall monitor data.
     */
    private AppState ap;
    private int myslot;
    /**
     * This is unboxed when items are loaded, so it must be set before DevicegroupItemsAdd runs.
     * This is a boxed Boolean that PlaylistFolderAdd unboxes, so it must be set before that method
     * runs or it throws a NullPointerException.
     */
    public Boolean Cachemode;
    /**
     * Base path read from the hostdownload preference. Items are addressed under it when Cachemode
     * is off.
     */
    public String Hostdownloadpath;
    /**
     * Public Downloads directory. Cached files are checked and addressed here.
     */
    public String Localdownloadpath;
    /**
     * Language captured at construction and passed to every weather item built later.
     */
    private int LanguageID;

    /**
     * Reads its settings before registering the receivers, then starts the first rebuild on a
     * worker thread, so the list may still be empty when the constructor returns. The three
     * receivers stay registered until Close.
     */
    public Player(Context context, int myslot) {
        Eventlog.Logerror(4, TAG, "Player start slot:" + myslot);
        this.context = context;
        ap = (AppState) context.getApplicationContext();
        this.myslot = myslot;
        SharedPreferences prefs = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
        Cachemode = prefs.getBoolean("cachemode", false);
        Hostdownloadpath = prefs.getString("hostdownload", "");
        // Each slot keeps its own start index under savedplayerindex_ followed by the slot number,
        // e.g. savedplayerindex_2 for slot 2.
        savedplayerindex = prefs.getInt("savedplayerindex_" + this.myslot, 0);
        Localdownloadpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        LanguageID = ap.currentlanguageid;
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
        if (!Wallenabled)
            checkDirectcommandConnection();
    }


    /**
     * Stores the show time both locally and on the wall link, so command must already exist.
     */
    public void setNextshowtime(long time) {
        Nextshowtime = time;
        command.Nextshowtime = time;
    }


    /**
     * Finds the first built item that has a trigger for key and may be trigger-played, handles
     * only that one and stops. With no current trigger, an Immediate trigger returns a clone to
     * play now and any other trigger is queued at the end of PriorityItems. With a current
     * trigger, an equal or higher priority returns a clone, a lower one is queued only when
     * Conflict is 1, and otherwise the search goes on. Returns null when nothing matched or the
     * match was queued.
     */
    public Playeritem Itemstart(String key, Trigger oldTrigger) {
        Playeritem retitem = null;
        for (Playeritem pi : playerItems.Items) {
            Trigger trig = pi.checkStartkey(key);
            if (trig != null && pi.ValidToTriggerPlay()) {
                if (oldTrigger != null) {
                    // A match for the item already playing is passed over, and the search goes on,
                    // unless the new trigger has Ignore set.
                    if (!trig.Ignore && (pi.ItemID == oldTrigger.ItemID)) continue;
                    // Example: a current trigger with priority 3 is interrupted by a matching
                    // trigger with priority 3 or 5, but not by one with priority 2.
                    if (trig.Priority >= oldTrigger.Priority) {
                        try {
                            retitem = pi.Clone();
                            retitem.StartTrigger = trig;
                            // With Continue, the interrupted item, if it is a different item, is
                            // marked to resume and put at the head of PriorityItems so it comes
                            // back right after. With Resume it is only marked.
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
                            // Only here does a failed clone let the search go on. In the other
                            // branches the break below ends it with nothing returned.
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
     * Finds the first trigger-playable item with this ID. add 0 returns a clone to play, add 1
     * queues a clone at the end of PriorityItems and returns null, and any other value does
     * nothing. Returns null when no item qualifies.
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
     * The first call, while no item has been handed out, resolves the saved start index; later
     * calls move forward. Either way the result arrives later through the listener, on a worker
     * thread.
     */
    public void Next() {
        Eventlog.Logerror(null, TAG, "Next() item==null:" + (item == null));
        Log.d(TAG, "myslot:" + myslot + " Next()");
        if (item == null) {
            setPlaylistIndex();
        } else
            next();
    }

    /**
     * Same as Next but moves backwards, and the ItemReady event it produces has getBackwards true.
     */
    public void Prev() {
        Eventlog.Logerror(null, TAG, "Prev()");
        if (item == null) {
            setPlaylistIndex();
        } else
            prev();
    }

    /**
     * Records the play in the background. The task finds the built item with the same checksum and
     * passes that item to playerItems.SetLastPlayed.
     */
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
     * Removes the first built item whose checksum equals the given item's. With no match the list
     * is unchanged.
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
     * Ends the player: CLOSING stops every waiting loop, the receivers are unregistered, the wall
     * threads are interrupted, the wall link is disconnected and closed, and each built item is
     * closed. A second call makes unregisterReceiver throw IllegalArgumentException, because the
     * receivers are no longer registered.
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

    /**
     * Fills in missing sizes from the server's playlist text. For each entry with an Info object,
     * the first built item with the same ItemUID whose Width or Height is still 0 gets that Width
     * and Height; items already sized are left alone. Parse errors are logged, and items handled
     * before the error keep their new sizes.
     */
    private void syncItemInfo(String items) {
        Log.d(TAG, "syncItemInfo stritems:" + items);
        if (items!=null&&!items.isEmpty()) {
            try {
                // Every round bracket is removed before parsing, e.g. ({"playeritems":[]}) becomes
                // {"playeritems":[]}.
                items = items.replace("(","");
                items = items.replace(")","");
                JSONObject jsonObject = new JSONObject(items);
                JSONObject info = null;
                // This local shadows the field, so the built list is reached through
                // this.playerItems below.
                JSONArray playerItems = jsonObject.getJSONArray("playeritems");
                for (int i = 0, size = playerItems.length(); i < size; i++) {
                    info = null;
                    // An Info given as the text null is treated like a missing one.
                    if(playerItems.getJSONObject(i).has("Info")&& !playerItems.getJSONObject(i).getString("Info").equals("null")) {
                        info = playerItems.getJSONObject(i).getJSONObject("Info");
                    }
                    if(info !=null){
                        String uid = playerItems.getJSONObject(i).getString("Uid");
                        int width = info.getInt("Width");
                        int height = info.getInt("Height");
                        int size2 = this.playerItems.Items.size();
                        for (int j = 0; j < size2; j++) {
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

    /**
     * Display width divided by height, set by setAsc. While it is 0, next does not filter pictures
     * and videos by shape.
     */
    private float displayasc = 0;

    /**
     * Starts a rebuild on a worker thread unless a sync or another rebuild is running, in which
     * case the request is dropped. Under the playerItems lock the thread rebuilds Items, marks the
     * first rebuild done, plans the dynamic playlists and publishes PlayItems. It then reports the
     * playlist to the master when following, announces IoT items, rebuilds the beacon triggers and
     * fetches missing sizes. Playlistupdated runs after the lock is released.
     */
    private void updatePlaylist() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (playerItems) {
                    UPDATEPLAYLISTINPROGRESS = true;
                    Eventlog.Logerror(4, TAG, myslot + "WSX UpdatePlaylist ");
                    DevicegroupItemsAdd();
                    // Set even when nothing was loaded, which lets the waiting next, prev and
                    // setPlaylistIndex threads go on to their own not-ready handling.
                    FIRSTUPDATEDONE = true;
                    dynplaylists = CheckDynamicPlaylist();
                    ArrayList<Playeritem> dynitems = new ArrayList<>();
                    for (Playeritem i : playerItems.Items) {
                        Eventlog.Logerror(4, TAG, "WSX dyn stat items itemid:" + i.ItemID + " d:" + i.Dynamic + " R:" + i.RepeatsPerLoop + " LOADED:" + i.isLoaded);
                    }
                    // static items are taken as they are, a dynamic playlist is expanded once from its computed order
                    int last_playlist_id = 0;
                    // Example: Items hold a static A, then dynamic B and C of playlist 7, both
                    // with repeats above 0. A is copied as it is; at B the whole plan of playlist
                    // 7 is inserted once; at C nothing is added because last_playlist_id is
                    // already 7. A dynamic item with zero repeats adds nothing and resets
                    // last_playlist_id to 0.
                    for (Playeritem pi : playerItems.Items) {
                        if (!pi.Dynamic)
                            dynitems.add(pi);
                        else if (pi.PlaylistID != last_playlist_id && pi.RepeatsPerLoop > 0) {
                            for (DynPlayerItems dpi : dynplaylists) {
                                if (dpi.PlaylistID == pi.PlaylistID)
                                    for (DynPlayerItem i : dpi.Items) {
                                        for (Playeritem t : playerItems.Items) { //in playeritems
                                            // Each plan entry becomes a clone of the built item
                                            // that has the same ID and either the entry's repeat
                                            // count or the filler flag, and the clone takes the
                                            // entry's loop number.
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
                        if (pi.RepeatsPerLoop == 0) last_playlist_id = 0;
                    }
                    // Publishes the expanded list. SendPlaylist, getPlaylist and the loops below
                    // read PlayItems, not Items.
                    playerItems.setPlayItems(dynitems);
                    for (Playeritem i : playerItems.PlayItems)
                        Eventlog.Logerror(null, TAG, "dyn synced itemid:" + i.ItemID + " d:" + i.Dynamic + " R:" + i.RepeatsPerLoop + "CHKSUM:" + i.checksum);
                    // A follower reports its playlist to the master after every rebuild.
                    if (Wallenabled&&!Wallmaster) SendPlaylist();
                    Eventlog.Logerror(null, TAG, myslot + " UpdatePlaylistTask COMPLETE");
                    for (Playeritem i : playerItems.PlayItems) {
                        // Each IoT item is announced in a broadcast carrying its status, port and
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
                    if (beaconTriggers!=null) beaconTriggers.clear();
                    // Starts true and turns false at the first published item with a zero Width or
                    // Height.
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
                        // The server playlist is cached in the items preference. With no cache the
                        // text is downloaded on this thread, while the lock is held, then stored
                        // and used. With a cache the stored text is used at once, and a separate
                        // thread downloads, stores and applies a fresh copy.
                        final SharedPreferences prefs = context.getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE);
                        final String customerkey = prefs.getString("customerkey", "");
                        String items = prefs.getString("items", "");
                        if(items.isEmpty()) {
                            // The request carries the customerkey preference as token and language
                            // 2, and the API base comes from the hostapi preference.
                            items = Utilsnet.DownloadText(context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE).getString("hostapi", "https://signage-api.example/api.asmx") + "/GetPlayerplaylist?token=" + customerkey + "&languageid=2");
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("items", items);
                            ed.apply();
                        }else{
                            // use the cached copy now and refresh it in the background
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    long timerstart =SystemClock.elapsedRealtime();
                                    String items = Utilsnet.DownloadText(context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE).getString("hostapi", "https://signage-api.example/api.asmx") + "/GetPlayerplaylist?token=" + customerkey + "&languageid=2");
                                    SharedPreferences.Editor ed = prefs.edit();
                                    ed.putString("items", items);
                                    ed.apply();
                                    // Runs outside the playerItems lock, possibly after this
                                    // rebuild has already finished.
                                    syncItemInfo(items);
                                }
                            },"WS-plth").start();
                        }
                        syncItemInfo(items);
                    }
                    UPDATEPLAYLISTINPROGRESS = false;
                    Eventlog.Logerror(4, TAG, myslot + "WSX UpdatePlaylistTask COMPLETE playerItems count:" + playerItems.size());
                }
                // Cleared again here, so the flag is false before the listener is told.
                UPDATEPLAYLISTINPROGRESS = false;
                if (itemlistener != null)
                    itemlistener.Playlistupdated();
            }
        }, "WS-updateplaylist");
        // Both flags are read on the calling thread. When either is set, the thread object is
        // discarded without being started.
        if (!SYNCINGINPRORESS && !UPDATEPLAYLISTINPROGRESS)
            th.start();
    }

    /**
     * Callbacks run on the player's worker threads, not on the thread that called Next or Prev.
     * ItemNotReady is sent at most once per wait with a null item, ItemReady carries the chosen
     * item, and Playlistupdated follows every rebuild that ran.
     */
    public interface ItemReadyListener extends EventListener {
        void ItemNotReady(ItemReadyEvent evt);

        void ItemReady(ItemReadyEvent evt);

        void Playlistupdated();
    }

    /**
     * One entry of a dynamic loop plan. LoopNumber 0 marks a filler candidate and any higher value
     * is the loop it plays in; LoopPos is its place within that loop, Duration its length, and
     * Weight its percentage share, with 0 meaning unweighted.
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

    /**
     * Runs the checksum lookup and SetLastPlayed on the thread pool without taking the playerItems
     * lock. Nothing is done afterwards on the main thread.
     */
    private class setLastPlayedTask extends AsyncTask<Void, Void, Void> {
        Playeritem item;
        public setLastPlayedTask(Playeritem item) {
            this.item = item;
        }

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
    /**
     * Received by syncReceiver, which then sets every built item's RepeatsToday to 0.
     */
    public static final String PLAYER_REPEATS_CLEAR = "wiscreen.intent.action.PLAYER_REPEATS_CLEAR";

	/**
	 * Event sent to ItemReadyListener. item is null for ItemNotReady, slot is the player's slot,
	 * and backwards is true only for ItemReady events sent by prev.
	 */
	public static class ItemReadyEvent extends EventObject {
		private static final long serialVersionUID = 1L;

		private Playeritem item = null;
		private boolean backwards;
		private int slot;

		public ItemReadyEvent(Object source, Playeritem item, int pslot,
				boolean pbackwards) {
			super(source);
			this.item = item;
			slot = pslot;
			backwards = pbackwards;
		}

		public Playeritem getItem() {

			return item;
		}

		public int getSlot() {

			return slot;
		}

		public boolean getBackwards() {

			return backwards;
		}

	}

	/**
	 * Counts the built items for which ValidToPlay is true at the moment of the call; an empty
	 * list gives 0.
	 */
	public int Itemsvalidcount() {
		int validitems = 0;
		for (int x = 0; x < playerItems.size(); x++) {
			if (playerItems.get(x).ValidToPlay()) {
				validitems++;
			}
		}
		return validitems;
	}

	public void RevBackOne() {
		playerItems.RevBackOne();
	}

	/**
	 * Expects width divided by height, e.g. 1920 by 1080 gives about 1.778. next uses it to accept
	 * or skip pictures and videos.
	 */
	public void setAsc(float pasc) {
		displayasc = pasc;
	}

	/**
	 * Starts a worker that waits for the first rebuild, then asks playerItems for the next item
	 * until one passes every check. Its file must exist locally with the recorded size, a wall
	 * master's link must accept it, and with matchdisplay on, a picture or video needs a shape
	 * close to the display's. A rejection triggers one ItemNotReady and a 50 ms retry. The chosen
	 * item becomes item, its parent ID goes to the wall link, and the listener gets ItemReady.
	 */
	private void next() {
		Thread preparenextTask = new Thread(new Runnable() {
			@Override
			public void run() {
				Eventlog.Logerror(null, "Player", myslot + " next ");
				Eventlog.Logerror(4, "Player", myslot
						+ "WSX next ");
				while (!FIRSTUPDATEDONE && !CLOSING
						&& !Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				boolean commandOK = false;
				Playeritem pitem = null;
				boolean notrdy = false;
				// Loops while no item has passed, and on a wall master also while the link has not
				// approved it. A follower never sets Wallmaster, so commandOK does not matter
				// there.
				while ((pitem == null || (Wallenabled && Wallmaster && !commandOK))
						&& !CLOSING && !Thread.currentThread().isInterrupted()) {
					synchronized (playerItems) {
						pitem = playerItems.Nextitem();
					}
					// Check item is already downloaded fully. If not get next
					if (pitem != null
							&& pitem.Filename != null
							&& pitem.Filename.length() > 0
							&& (!new File(Localdownloadpath + "/"
									+ pitem.Filename).exists() || (new File(
									Localdownloadpath + "/" + pitem.Filename)
									.length() != pitem.Filesize && pitem.Filesize > 0))) {
						// A Filesize of 0 means only existence counts. With 5,000,000 recorded, a
						// file of 4,000,000 bytes is rejected and the next item is tried.
						pitem = null;
					}
					if (Wallmaster) {
						// The link decides whether this candidate may play on the wall; a false
						// answer keeps the loop going even when the item itself passed.
						commandOK = command.validToPlay(pitem);
					}
					// Slot 101 logs every candidate.
					if (myslot == 101 && pitem != null) {
						Log.d("Player",
								"slot:" + myslot + " next itemid:"
										+ pitem.ItemID + " ");
					} else if (myslot == 101) {
						Log.d("Player", "slot:" + myslot + " next pitem==null");
					}
					// Enters the shape test when matchdisplay is on and both the display and a
					// picture or video have sizes. It also enters for every item that is neither a
					// picture nor a video, and such items always pass the test.
					if ((ap.matchdisplay && pitem != null && displayasc > 0
							&& pitem.Height > 0 && pitem.Width > 0)
							|| (pitem != null && pitem.TypeID != Itemtype.PLAYERPICTURE && pitem.TypeID != Itemtype.PLAYERVIDEO)) {
						// Float division never throws: a non-media item with Height 0 gives
						// Infinity or NaN here and is still accepted by the type clause below.
						float pasc = ((float) pitem.Width / (float) pitem.Height);

						// Accepted ratios lie strictly within a factor of 1.34 of the display's,
						// or between 0.8 and 1.2. Example: a 16:9 display (1.778) gives a window
						// of about 1.327 to 2.382, so a 4:3 picture (1.333) plays and a 9:16
						// portrait (0.5625) is skipped.
						if ((pasc > displayasc / 1.34f)
								&& (pasc < displayasc * 1.34f)
								|| (((pasc <= 1.2f) && (pasc >= .8f)))
								|| (pitem.TypeID != Itemtype.PLAYERPICTURE && pitem.TypeID != Itemtype.PLAYERVIDEO)) {
							// ratio is close to the display's, roughly square,
							// or not a picture or video
						} else {
							Log.d("Player",
									"mysqlot:" + myslot + " MDP item no match ("
											+ pitem.Width + "x" + pitem.Height
											+ ")");
							pitem = null;
							commandOK = false;
						}
					} else if (ap.matchdisplay) {
						if (ap.matchdisplay == false) {
							Log.d("Player", "MDP ap.matchdisplay==false");
						}
						if (pitem != null && pitem.Height == 0) {
							Eventlog.Logerror(1, "Player",
									"MDP pitem.Height==0 itemid:" + pitem.ItemID);
						}
						if (pitem != null && pitem.Width == 0) {
							Eventlog.Logerror(1, "Player",
									"MDP pitem.Width==0 itemid:" + pitem.ItemID);
						}
						if (displayasc == 0) {
							Eventlog.Logerror(1, "Player",
									"MDP displayasc==0");
						}

					}
					// notrdy turns true only once the event has been sent, so without a listener
					// this branch sends nothing and keeps logging on every retry.
					if (pitem == null || (Wallmaster && !commandOK)) {
						Log.d("Player", "MDP pitem==NULL");
						if (!notrdy) {
							Eventlog.Logerror(null, "Player", myslot
									+ "nextTask item not ready");
							if (itemlistener != null) {
								itemlistener.ItemNotReady(new ItemReadyEvent(
										this, null, myslot, false));
								notrdy = true;
							}
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
				}

				// Written from the worker thread; Next and Prev read it to decide whether the list
				// has already been started.
				item = pitem;
				try {
					if (item != null) {
						setNextparentitemID(item.ParentitemID);
					}
				} catch (Exception ee) {
					Eventlog.Logerror(0, "Player",
							"next()", "setNextparentitemID(item.ParentitemID);",
							ee, 0, 0);
				}

				if (itemlistener != null && item != null) {
					itemlistener.ItemReady(new ItemReadyEvent(this, item,
							myslot, false));
					Eventlog.Logerror(4, "Player", myslot
							+ " next COMPLETE item:" + item.ItemID);
				}

			}
		}, "WS-playlist-next");

		preparenextTask.start();
		// Logs the built list on the caller's thread while the worker runs, without taking the
		// playerItems lock. Errors during the dump are only logged.
		if (playerItems != null) {
			try {
				Eventlog.Logerror(null, "Player", "playlist dump START");
				for (int x = 0; x < playerItems.size(); x++) {
					Eventlog.Logerror(null, "Player", "playlist dump:"
							+ playerItems.get(x).ItemID + " isLoaded:"
							+ playerItems.get(x).isLoaded);
					Eventlog.Logerror(4, "Player",
							"WSX playlist dump:" + playerItems.get(x).ItemID
									+ " isLoaded:" + playerItems.get(x).isLoaded);
				}
				Eventlog.Logerror(null, "Player", "playlist dump END");
			} catch (Exception eee) {
				Eventlog.Logerror(0, "Player",
						"next() items dump error:" + eee.getMessage());
			}
		}
	}

	/**
	 * Like next, but takes Previtem without the playerItems lock, retries every second and skips
	 * the file and shape checks. Its ItemReady event is marked backwards.
	 */
	private void prev() {
		Thread preparenextTask = new Thread(new Runnable() {
			@Override
			public void run() {
				Eventlog.Logerror(null, "Player", myslot + " next ");
				Eventlog.Logerror(4, "Player", myslot
						+ "WSX prev ");
				while (!FIRSTUPDATEDONE && !CLOSING
						&& !Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {

						e1.printStackTrace();
					}
				}
				boolean commandOK = false;
				Playeritem pitem = null;
				boolean notrdy = false;
				while ((pitem == null || (Wallenabled && Wallmaster && !commandOK))
						&& !CLOSING && !Thread.currentThread().isInterrupted()) {
					pitem = playerItems.Previtem();
					if (Wallmaster) {
						commandOK = command.validToPlay(pitem);
					}
					if (pitem == null || (Wallmaster && !commandOK)) {
						if (!notrdy) {
							Eventlog.Logerror(null, "Player", myslot
									+ "nextTask item not ready");
							if (itemlistener != null) {
								itemlistener.ItemNotReady(new ItemReadyEvent(
										this, null, myslot, false));
								notrdy = true;
							}
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// If the loop ended because of Close or an interrupt, item is null, and the
				// exception from reading its parent ID is caught and logged below.
				item = pitem;
				try {
					setNextparentitemID(item.ParentitemID);
				} catch (Exception ee) {
					Eventlog.Logerror(0, "Player",
							"next()", "setNextparentitemID(item.ParentitemID);",
							ee, 0, 0);
				}
				if (itemlistener != null && item != null) {
					itemlistener.ItemReady(new ItemReadyEvent(this, item, myslot,
							true));
					Eventlog.Logerror(4, "Player", myslot
							+ " prev COMPLETE item:" + item.ItemID);
					Eventlog.Logerror(null, "Player", myslot
							+ " prev COMPLETE item:" + item.ItemID);
				}
			}
		}, "WS-playlist-prev");
		preparenextTask.start();
	}

	/**
	 * A master returns its own elapsed time. A follower converts its own time to the master's by
	 * subtracting the averaged offset, e.g. local 100,000 with an offset of 2,500 gives 97,500.
	 */
	public long getMastertime() {

		if (Wallmaster) {
			return SystemClock.elapsedRealtime();
		} else {
			return SystemClock.elapsedRealtime() - Mastertimedelta;
		}
	}

	/**
	 * Returns 0 on a master. A follower returns the smallest accepted half round trip, or -1
	 * before any MTM reply was accepted.
	 */
	public long getDelta() {
		if (Wallmaster) {
			return 0L;
		} else {
			return deltamin;
		}
	}

	/**
	 * Stores the ID and, when the wall link exists, copies it to the link as well.
	 */
	public void setNextparentitemID(int pitemID) {
		NextparentitemID = pitemID;
		if (command != null) {
			command.NextparentitemID = NextparentitemID;
			Eventlog.Logerror(null, "Player",
					"prep next command.NextparentitemID:"
							+ command.NextparentitemID);
		}
	}

	/**
	 * Returns the first built item with this parent ID, or null. Exceptions are printed, and the
	 * value found so far is returned.
	 */
	public Playeritem getItembyparentitemID(int pitemID) {
		Playeritem pitem = null;
		try {
			Eventlog.Logerror(4, "Player",
					"getItembyparentitemID : " + pitemID);
			Eventlog.Logerror(4, "Player",
					"playerItems.size():" + playerItems.size());

			for (int x = 0; x < playerItems.size(); x++) {
				if (playerItems.get(x).ParentitemID == pitemID) {
					pitem = playerItems.get(x);
					if (pitem != null) {
						Eventlog.Logerror(4, "Player",
								"getItembyparentitemID:" + pitem.ItemID);
					} else {
						Eventlog.Logerror(4, "Player",
								"getItembyparentitemID found:" + pitem);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return pitem;
		}

		return pitem;
	}

	/**
	 * Starts a worker that polls every 500 ms for the first rebuild, then asks for the item at
	 * savedplayerindex. While that slot is not ready it sends one ItemNotReady, waits a second and
	 * tries the next index, wrapping past the end: with 4 items and index 3, the next try is index
	 * 0. The item found goes to ItemReady, so setItemListener must be called before the first Next
	 * or Prev.
	 */
	private void setPlaylistIndex() {

		Thread setPlaylistIndexTask = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!FIRSTUPDATEDONE && !CLOSING
						&& !Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				Eventlog.Logerror(null, "Player", myslot + " setPlaylistIndexTask " + savedplayerindex);
				Log.d("Player", "myslot:"+myslot + " setPlaylistIndexTask " + savedplayerindex);

				Playeritem pitem = null;
				boolean notrdy = false;
				while (pitem == null && !CLOSING
						&& !Thread.currentThread().isInterrupted()) {
					synchronized (playerItems) {
						pitem = playerItems.getItemByIndex(savedplayerindex);
						Log.d("Player", myslot + " getItemByIndex("+savedplayerindex+ ") pitem!=null:"+(pitem!=null ));
					}
					if (pitem == null) {
						if (!notrdy) {
							Eventlog.Logerror(null, "Player", myslot
									+ " setPlaylistIndexTask item not ready");
							if (itemlistener != null) {
								itemlistener.ItemNotReady(new ItemReadyEvent(
										this, null, myslot, false));
								notrdy = true;
							}
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						savedplayerindex++;
						// An empty list also sets the index back to 0.
						if (savedplayerindex >= playerItems.size()) {
							savedplayerindex = 0;
						}
					}
				}
				item = pitem;
				itemlistener.ItemReady(new ItemReadyEvent(this, item, myslot,
						false));

				Eventlog.Logerror(null, "Player", myslot
						+ " setPlaylistindex COMPLETE");
				Log.d("Player", myslot
						+ " setPlaylistindex COMPLETE");

			}
		}, "WS-playlistindex");
		setPlaylistIndexTask.start();
	}

	public void setItemListener(ItemReadyListener p) {
		itemlistener = p;
	}

	/**
	 * Rebuilds Items in place from the slot's device group rows while the caller holds the
	 * playerItems lock. Each row is either a playable item built here with its attributes, or a
	 * folder or playlist expanded by PlaylistFolderAdd; j counts the positions filled so far. An
	 * existing entry with the new item's checksum is kept and moved to position j rather than
	 * replaced, so loaded state survives a rebuild. Entries past the last filled position are
	 * removed at the end.
	 */
	private void DevicegroupItemsAdd() {
		try {

			int j = 0;
			ItemDbAdapter dbitem = new ItemDbAdapter(ap.getApplicationContext());
			dbitem.open();

			Cursor cursordgi = null;

			try {

				// get all devicegroup items
				cursordgi = dbitem.fetchDevicegroupitems(myslot);
				if (cursordgi != null)
					if (cursordgi.getCount() > 0)
						cursordgi.moveToFirst();

				// The row count is read once. Every row, playable or not, is visited once, and the
				// cursor is moved at the end of the loop body.
				int dgicount;
				int iDGI = 0;
				dgicount = cursordgi.getCount();
				Eventlog.Logerror(4, "Player", "MYSLOT:" + this.myslot + " dgi count:" + dgicount);

				// each item's own attributes set these; they are reset for every row below
				GPSCoordinates coordinates = null;
				Workinghours workinghours = null;
				int urlbehaviour = 1;
				int itemattributesum = 0;
				int playorder = 1;
				while (iDGI < dgicount) {
					coordinates = null;
					workinghours = null;
					urlbehaviour = 1;
					playorder = 1;
					// devicegroupitemid is passed to every attribute lookup of this row.
					int devicegroupitemid = cursordgi.getInt(cursordgi.getColumnIndex("devicegroupitemid"));
					int itemid = cursordgi.getInt(cursordgi.getColumnIndex("itemid"));
					int parentitemid = cursordgi.getInt(cursordgi.getColumnIndex("parentitemid"));

					int checksum = cursordgi.getInt(cursordgi.getColumnIndex("checksum"));

					// repeat, repeatmax and repeatdelay become RepeatsPerLoop, MaxRepeatsPerDay
					// and MinDelayBetweenRepeats; weight becomes Weight.
					int kR = cursordgi.getInt(cursordgi.getColumnIndex("repeat"));
					int kRD = cursordgi.getInt(cursordgi.getColumnIndex("repeatmax"));
					int kRDD = cursordgi.getInt(cursordgi.getColumnIndex("repeatdelay"));

					int kWeight = cursordgi.getInt(cursordgi.getColumnIndex("weight"));

					// Each flag is true only when its column holds 1; any other value, such as 2,
					// counts as false.
					boolean dynamic = (1 == cursordgi.getInt(cursordgi.getColumnIndex("dynamic")));
					boolean fullscreen = (1 == cursordgi.getInt(cursordgi.getColumnIndex("fullscreen")));
					boolean filler = (1 == cursordgi.getInt(cursordgi.getColumnIndex("filler")));
					boolean godmode = (1 == cursordgi.getInt(cursordgi.getColumnIndex("godmode")));

					Eventlog.Logerror(4, "Player", "GODMODE item:" + itemid + " dynamic:" + dynamic + " godmode:" + godmode);
					Eventlog.Logerror(4, "Player", "GODMODE item:" + itemid + " godmode getInt:" + cursordgi.getInt(cursordgi.getColumnIndex("godmode")));
					Eventlog.Logerror(4, "Player", "GODMODE item:" + itemid + " godmode getString:" + cursordgi.getString(cursordgi.getColumnIndex("godmode")));

					Eventlog.Logerror(null, "Player", this.myslot + " start loading itemid:" + itemid + " playlistindex:" + j);

					String filename = cursordgi.getString(cursordgi.getColumnIndex("filename"));
					String filehash = cursordgi.getString(cursordgi.getColumnIndex("filehash"));
					String ItemUID=cursordgi.getString(cursordgi.getColumnIndex("itemuid"));

					long size = cursordgi.getLong(cursordgi.getColumnIndex("size"));
					Itemtype Typeid = Itemtype.fromInt(cursordgi.getInt(cursordgi.getColumnIndex("typeid")));
					Date starttime = null;
					Date endtime = null;
					// A null column means no bound. A parse failure is logged and also leaves the
					// bound null.
					if (!cursordgi.isNull(cursordgi.getColumnIndex("start"))) {
						try {
							starttime = dateFormat.parse(cursordgi.getString(cursordgi.getColumnIndex("start")).replace("T", " "));
						} catch (ParseException ex) {
							Eventlog.Logerror(1, "Player", ex.getMessage(), "start=" + cursordgi.getString(cursordgi.getColumnIndex("start")));
						}
					}
					if (!cursordgi.isNull(cursordgi.getColumnIndex("end"))) {
						
						try {
							endtime = dateFormat.parse(cursordgi.getString(cursordgi.getColumnIndex("end")).replace("T", " "));
						} catch (ParseException ex) {
							Eventlog.Logerror(1, "Player", ex.getMessage(), "end=" + cursordgi.getString(cursordgi.getColumnIndex("end")).replace("T", " "));
						}
					}
					int fileversion=cursordgi.getInt(cursordgi.getColumnIndex("fileversion"));

					Eventlog.Logerror(null, "Player", this.myslot + " DevicegroupItemsAdd item:" + itemid + " filever:" + fileversion);
					boolean filecomplete = true;
					if (Cachemode && fileversion > 0)
					{
						// with the cache in use, check that the downloaded file is usable
						File myitem = new File(Localdownloadpath + "/" + filename);
						// With the cache on and a version above 0, a missing or empty file, or a
						// picture or video larger than recorded, resets the record with version
						// and status 0. Any other file whose length differs from a recorded size
						// above 0 resets only the status and keeps the version. Either way the row
						// is skipped in this rebuild. Example: 2,000,000 recorded and 1,500,000 on
						// disk gives the second case.
						if (myitem.exists() && myitem.length() != 0
								&& !(myitem.length() > size && (Typeid == Itemtype.PLAYERVIDEO || Typeid == Itemtype.PLAYERPICTURE))) {
							if (myitem.exists() && myitem.length() != size && size > 0) {
								dbitem.updateFilecomplete(itemid, fileversion, 0);
								Eventlog.Logerror(0, "Player", this.myslot + " DevicegroupItemsAdd()", "item:" + itemid + " file:" + myitem.getName() + " lenght==" + myitem.length() + " not match db file lenght:" + size + ". reset complete status.");
								filecomplete = false;
							}
						} else {
							dbitem.updateFilecomplete(itemid, 0, 0);
							if (!myitem.exists()) {
								Eventlog.Logerror(0, "Player", this.myslot + " DevicegroupItemsAdd()", "item:" + itemid + " file:" + myitem.getName() + " not exist. reset complete status.");
							} else if (myitem.length() == 0) {
								Eventlog.Logerror(0, "Player", this.myslot + " DevicegroupItemsAdd()", "item:" + itemid + " file:" + myitem.getName() + " size is 0. reset complete status.");
							} else {
								Eventlog.Logerror(0, "Player", this.myslot + " DevicegroupItemsAdd()", "item:" + itemid + " file:" + myitem.getName() + " lenght==" + myitem.length() + " is bigger than db file lenght:" + size + " reset complete status.");
							}
							filecomplete = false;
						}
					}

					// check if the item has triggers
					ArrayList<Trigger> triggers = new ArrayList<Trigger>();

					Cursor attris;

					int attriid;
					String attrivalue;
					int switcheffect = -1;
					int attricount = 0;

					// First attribute pass, made before the item exists. It reads location,
					// working hours, play order, URL behaviour, switch effect and triggers, and
					// adds each row's itemattributeid to itemattributesum, which is later handed
					// to setTimeszones together with the working hours.
					attris = dbitem.fetchItemAttributes(itemid, 0, devicegroupitemid);
					if (attris != null) {
						attricount = attris.getCount();
						attris.moveToFirst();
						for (int a = 0; a < attricount; a++) {
							attriid = attris.getInt(attris.getColumnIndex("attributeid"));
							itemattributesum += attris.getInt(attris.getColumnIndex("itemattributeid"));
							// Attribute-to-trigger mapping, used here and in PlaylistFolderAdd:
							// 108 gives type 1, 109 gives 4, 110 gives 2, 153 gives 5, 163 gives
							// 6, 164 gives 8 and 165 gives 7.
							switch (attriid) {
								case 4:
									coordinates = new GPSCoordinates(attris.getString(attris.getColumnIndex("value")));
									break;
								case 7:
									workinghours = new Workinghours(attris.getString(attris.getColumnIndex("value")));
									break;
								case 23:
									playorder = attris.getInt(attris.getColumnIndex("value"));
									break;
								case 53:
									urlbehaviour = attris.getInt(attris.getColumnIndex("value"));
									break;
								case 153:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(5, attrivalue));
									break;
								case 205:
									switcheffect = attris.getInt(attris.getColumnIndex("value"));
									break;
								case 108:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(1, attrivalue));
									break;
								case 109:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(4, attrivalue));
									break;
								case 110:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(2, attrivalue));
									break;
								case 163:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(6, attrivalue));
									break;
								case 164:
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									triggers.add(new Trigger(8, attrivalue));
									break;
								case 165:
									// the value is either one json object or a json array of them
									attrivalue = attris.getString(attris.getColumnIndex("value"));
									// A value that is neither an object nor an array adds nothing.
									// A malformed value throws JSONException, which reaches the
									// catch after the row loop and stops loading the remaining
									// rows.
									JSONTokener jss = new JSONTokener(attrivalue);
									Object jsonobject = jss.nextValue();

									if (jsonobject instanceof JSONObject) {
										triggers.add(new Trigger(7, attrivalue));

									} else if (jsonobject instanceof JSONArray) {
										JSONArray myarray = new JSONArray(attrivalue);
										for (int b = 0; b < myarray.length(); b++) {
											triggers.add(new Trigger(7, myarray.getJSONObject(b).toString()));
										}
									}
									break;
								default:
									break;
							}
							attris.moveToNext();
							if (attris == null)
								break;
						}
						attris.close();
					}

					// Only the listed types with a complete file are built here. Folders and
					// playlists go to the branch below, and any other row is skipped without
					// advancing j.
					if (filecomplete && (Typeid == Itemtype.PLAYERVIDEO || Typeid == Itemtype.PLAYERPICTURE
							|| Typeid == Itemtype.WEBVIEW || Typeid == Itemtype.RSSFEED || Typeid == Itemtype.WEATHER
							|| Typeid == Itemtype.CLOCK || Typeid == Itemtype.PLAYERVIDEOSTREAM || Typeid == Itemtype.POSTER
							|| Typeid == Itemtype.AUDIO || Typeid == Itemtype.AUDIOSTREAM || Typeid == Itemtype.YOUTUBE
							|| Typeid == Itemtype.TABLE || Typeid == Itemtype.INPUTSOURCE || Typeid == Itemtype.SLIDESHOW
							|| Typeid == Itemtype.WSIOT)) {

						int lenght = cursordgi.getInt(cursordgi.getColumnIndex("lenght"));
						// A stored length of 0 becomes 10.
						if (lenght == 0) {
							Eventlog.Logerror(1, "Player", this.myslot + " set default lenght=10", "itemid:" + itemid);
							lenght = 10;
						}
						Eventlog.Logerror(null, "Player", this.myslot + " item:" + itemid + " len:" + lenght);

						long lastplayed = 0;
						if (!cursordgi.isNull(cursordgi.getColumnIndex("lastplayed")))
							lastplayed = cursordgi.getLong(cursordgi.getColumnIndex("lastplayed"));

						// Unlike in PlaylistFolderAdd, pictures here also follow Cachemode.
						if (!Cachemode)
							Video_path = Hostdownloadpath;
						else
							Video_path = Localdownloadpath;

						Eventlog.Logerror(4, "Player", "typeid:" + Typeid + " itemid:" + itemid);

						Playeritem playeritem;
						// Rows built here carry child ID 0 and the row's own checksum.
						// PlaylistFolderAdd's items instead carry their child link and the sum of
						// parent and row checksums.
						switch (Typeid) {
							case RSSFEED:
							playeritem = new PlayeritemRss("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
							break;
							case WEATHER:
							playeritem = new PlayeritemWeather("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, LanguageID, Localdownloadpath, context);
							break;
							case CLOCK:
							playeritem = new PlayeritemClock("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
							break;
							case WSIOT:
								playeritem = new PlayeritemWSIoT("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
								break;
							case WEBVIEW:
							// url behaviour 3 or 4 turns the web item into a picture item
							if (urlbehaviour >= 3 && urlbehaviour <= 4) {
								playeritem = new Playeritem("" + itemid, filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Itemtype.PLAYERPICTURE, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
								// Typeid is changed as well, so the second attribute pass treats
								// the item as a picture and skips the settings meant for web and
								// stream items.
								Typeid = Itemtype.PLAYERPICTURE;
							} else {
								playeritem = new PlayeritemWeb("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
							}
							break;
							case POSTER:
								playeritem = new PlayeritemPoster("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
								break;
							case TABLE:
								playeritem = new PlayeritemTable("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
								break;
							case INPUTSOURCE:
								playeritem = new PlayeritemInputsource("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
								break;
							case SLIDESHOW:
							playeritem = new PlayeritemSlideshow("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
							break;
							default:
							playeritem = new Playeritem("", filename, Video_path + "/" + filename, itemid, parentitemid, 0, 0, Typeid, lenght, lastplayed, starttime, endtime, checksum, fullscreen, Localdownloadpath, context);
							break;
						}
						Eventlog.Logerror(null, "Player", this.myslot + " playeritem candidate:" + playeritem.ItemID + " type:" + playeritem.TypeID);
						playeritem.RepeatsPerLoop = kR;
						playeritem.MaxRepeatsPerDay = kRD;
						playeritem.MinDelayBetweenRepeats = kRDD;
						playeritem.Filler = filler;
						playeritem.Godmode = godmode;
						playeritem.Weight = kWeight;
						playeritem.setTriggers(triggers);
						playeritem.setCoordinates(coordinates, 0);
						// next compares the local file length with this value before playing the
						// item.
						playeritem.Filesize = size;
						playeritem.Filehash = filehash;
						playeritem.ItemUID= ItemUID;
						playeritem.Playorder = playorder;
						playeritem.Switcheffect = switcheffect;

						// apply the item attributes to the new item
						Cursor itemattris = dbitem.fetchItemAttributes(itemid, 0, devicegroupitemid);
						if (itemattris != null) itemattris.moveToFirst();
						for (int a = 0; a < attricount; a++) {
							attriid = itemattris.getInt(itemattris.getColumnIndex("attributeid"));
							int itemattributeid = itemattris.getInt(itemattris.getColumnIndex("itemattributeid"));
							switch (attriid) {
								case 4:
									coordinates = new GPSCoordinates(itemattris.getString(itemattris.getColumnIndex("value")));
									break;
								case 11:
									if (Typeid == Itemtype.PLAYERVIDEOSTREAM || Typeid == Itemtype.AUDIOSTREAM
											|| Typeid == Itemtype.YOUTUBE || Typeid == Itemtype.WEBVIEW) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										if (Typeid == Itemtype.WEBVIEW)
											((PlayeritemWeb) playeritem).setUrl(attrivalue, itemattributeid);
										else
											playeritem.setUrl(attrivalue, itemattributeid);
									}
									break;
								case 13:
									if (playeritem instanceof PlayeritemWeather) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemWeather) playeritem).createWeather(attrivalue, itemattributeid);
									}
									break;
								// Attribute 15 sets the page refresh of a web item and the refresh
								// interval of a weather item.
								case 15:
									if (playeritem instanceof PlayeritemWeb) {
										((PlayeritemWeb) playeritem).setRefresh(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									} else if (playeritem instanceof PlayeritemWeather) {
										((PlayeritemWeather) playeritem).setWeatherRefreshInterval(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									}
									break;
								case 24:
									playeritem.setHeaderImages(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 25:
									playeritem.setFooterImages(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 26:
									if (playeritem instanceof PlayeritemPoster)
										((PlayeritemPoster) playeritem).setPlaysAtRow(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 32:
									playeritem.setBackgroundImages(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 33:
									if (playeritem instanceof PlayeritemPoster)
										((PlayeritemPoster) playeritem).setShowAtOnce(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 44:
									if (playeritem instanceof PlayeritemWeather)
										((PlayeritemWeather) playeritem).setWeatherIconset(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 45:
									playeritem.setHeadertext(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 47:
									playeritem.setHeaderbgcolor(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 49:
									playeritem.setFootertext(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 51:
									playeritem.setFooterbgcolor(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 53:
									if (playeritem instanceof PlayeritemWeb) {
										urlbehaviour = itemattris.getInt(itemattris.getColumnIndex("value"));
										Eventlog.Logerror(null, "Player", "_urlbehaviour:" + urlbehaviour);
										if (urlbehaviour == 2)
											urlbehaviour = 1;
										((PlayeritemWeb) playeritem).setUrlbehaviour(urlbehaviour, itemattributeid);
										if (urlbehaviour == 2)
											((PlayeritemWeb) playeritem).loadWeb(context);
									}
									break;
								case 54:
									if (playeritem instanceof PlayeritemWeb)
										((PlayeritemWeb) playeritem).setUrldesktopmode(1 == itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 55:
									if (playeritem instanceof PlayeritemWeb) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemWeb) playeritem).addUrlaction(attrivalue, itemattributeid);
									}
									break;
								case 56:
									playeritem.setTheme(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 58:
									playeritem.setThemeColor(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 59:
									if (playeritem instanceof PlayeritemClock)
										((PlayeritemClock) playeritem).setAnalog(1 == itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 60:
									playeritem.setThemeColorSecondary(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 61:
									playeritem.setThemeColorText(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 105:
									playeritem.setAudioVolume(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 127:
									if (playeritem instanceof PlayeritemTable) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemTable) playeritem).setData(attrivalue, itemattributeid);
									}
									break;
								case 135:
									playeritem.setInfinite(1 == itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 136:
									playeritem.setSubtitles(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 137:
									if (playeritem instanceof PlayeritemPoster) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemPoster) playeritem).setPosterTemplate(attrivalue, itemattributeid);
									}
									break;
								case 150:
									attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
									if (playeritem instanceof PlayeritemSlideshow)
										((PlayeritemSlideshow) playeritem).setDatamaster(attrivalue, itemattributeid);
									break;
								case 152:
									if (playeritem instanceof PlayeritemInputsource) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemInputsource) playeritem).setSource(attrivalue, itemattributeid);
									}
									break;
								case 154:
									playeritem.setAudioTracks(itemattris.getString(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 160:
									if (playeritem instanceof PlayeritemSlideshow) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemSlideshow) playeritem).setImages(attrivalue, itemattributeid);
									}
									break;
								case 161:
									if (playeritem instanceof PlayeritemSlideshow)
										((PlayeritemSlideshow) playeritem).setDontcrop(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 162:
									if (playeritem instanceof PlayeritemSlideshow)
										((PlayeritemSlideshow) playeritem).setDispmatch(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 165:
									playeritem.setAudioTrackOnly(1 == itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 167:
									if (playeritem instanceof PlayeritemSlideshow)
										((PlayeritemSlideshow) playeritem).setEffect(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 168:
									if (playeritem instanceof PlayeritemSlideshow) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemSlideshow) playeritem).setImageswithinfo(attrivalue, itemattributeid);
									}
									break;
								case 176:
									playeritem.setLanguage(itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								case 189:
									if (playeritem instanceof PlayeritemWSIoT) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemWSIoT) playeritem).setStatus(attrivalue, itemattributeid);
									}
									break;
								case 208:
									if (playeritem instanceof PlayeritemWeb) {
										attrivalue = itemattris.getString(itemattris.getColumnIndex("value"));
										((PlayeritemWeb) playeritem).setCustomheader(attrivalue, itemattributeid);
									}
									break;
								case 210:
									playeritem.setPlayercontrols(1 == itemattris.getInt(itemattris.getColumnIndex("value")), itemattributeid);
									break;
								default:
									break;
							}
							itemattris.moveToNext();
						}
						if (itemattris != null) itemattris.close();

						// The working hours come from the first pass, and the attribute sum
						// travels with them.
						playeritem.setTimeszones(workinghours, itemattributesum);

						// A clock gets the value of each of its clock rows, in cursor order, with
						// the sum of their attribute IDs. With no rows, loadClock is not called.
						// Errors here are logged and the item is still added.
						if (Typeid == Itemtype.CLOCK) {
							try {
								Eventlog.Logerror(null, "Player", this.myslot + " addclockitem");
								Cursor clockcursor = dbitem.fetchItemClock(itemid, 0, devicegroupitemid);
								if (clockcursor != null) {
									clockcursor.moveToFirst();
									ArrayList<String> clockinfo = new ArrayList<>();
									int clockattributesum = 0;
									for (int c = 0; c < clockcursor.getCount(); c++) {
										String clockvalue = clockcursor.getString(clockcursor.getColumnIndex("value"));
										clockattributesum += clockcursor.getInt(clockcursor.getColumnIndex("itemattributeid"));
										clockinfo.add(clockvalue);
										Eventlog.Logerror(null, "Player", this.myslot + " clockinfo:" + clockvalue);
										clockcursor.moveToNext();
									}
									if (clockinfo.size() > 0)
										((PlayeritemClock) playeritem).loadClock(clockinfo, clockattributesum);
									clockcursor.close();
								}
							} catch (Exception ex) {
								Eventlog.Logerror(0, "Player", "DevicegroupItemsAdd()", "addclockitem error:" + ex.getMessage());
							}
						}

						Eventlog.Logerror(null, "Player", this.myslot + " canditate checksum:" + playeritem.getChecksum());

						// reuse already loaded rss or weather data of the same item
						if (playeritem.TypeID == Itemtype.RSSFEED || playeritem.TypeID == Itemtype.WEATHER) {
							// Compares with each built item of the same ID. When the checksum also
							// matches, its already loaded feed or weather is copied into the new
							// item, provided that data exists.
							Iterator<Playeritem> iterator = playerItems.Items.iterator();
							while (iterator.hasNext()) {
								Playeritem existing = iterator.next();
								if (existing.ItemID != playeritem.ItemID)
									continue;
								if (existing.getChecksum() == playeritem.getChecksum()) {
									Eventlog.Logerror(null, "Player", "RSS or Weather already exists, using existing");
									if (existing instanceof PlayeritemRss && ((PlayeritemRss) existing).getRSS() != null)
										((PlayeritemRss) playeritem).copyRSS(existing);
									if (existing instanceof PlayeritemWeather && ((PlayeritemWeather) existing).getWeater() != null)
										((PlayeritemWeather) playeritem).copyWeather(existing);
								}
							}
						}

						// Merge by position. Example: Items is A, B, C, j is 0 and the new row has
						// B's checksum. A differs and is another item, so B is found at 1,
						// inserted at 0 and removed from 2, leaving B, A, C with the existing B
						// object kept. A same ID and child with a new checksum replaces the entry
						// in place; an equal checksum at j keeps the existing object; with no
						// match the new item is inserted; past the end it is appended.
						int itemcount = playerItems.size();
						if (j < itemcount) {
							if (playerItems.get(j).getChecksum() != playeritem.getChecksum()) {
								Eventlog.Logerror(null, "Player", this.myslot + " chk ei klapi playerlistitemindex:" + j + " itemid:" + playeritem.ItemID);
								if (playerItems.get(j).ItemID == playeritem.ItemID && playerItems.get(j).ItemchildID == playeritem.ItemchildID) {
									playerItems.Items.set(j, playeritem);
								} else {
									// look for the same item further down and move it here
									boolean moved = false;
									// The search starts at j, so entries already placed before j
									// are never taken again.
									for (int k = j; k < playerItems.size(); k++) {
										if (playerItems.get(k).getChecksum() == playeritem.getChecksum()) {
											Eventlog.Logerror(null, "Player", this.myslot + " t\u00f5stame \u00fcmber playerlistitemindex:" + j + " itemid:" + playeritem.ItemID);
											Playeritem existing = playerItems.get(k);
											playerItems.Items.add(j, existing);
											// the insert above shifted the old position by one
											playerItems.Items.remove(k + 1);
											Eventlog.Logerror(null, "Player", this.myslot + " toome kohast:" + k);
											moved = true;
											break;
										}
									}
									if (!moved) {
										Eventlog.Logerror(null, "Player", this.myslot + " lisame uuena itemid:" + playeritem.ItemID);
										playerItems.Items.add(j, playeritem);
									}
								}
							}
						} else {
							Eventlog.Logerror(null, "Player", this.myslot + " list on v\u00e4iksem playerindex:" + j + " items count:" + playerItems.size());
							playerItems.add(playeritem);
						}
						// Advances for every row built here, whichever branch placed it.
						j += 1;

						Eventlog.Logerror(null, "Player", "item:" + playeritem.ItemID + " typeid:" + playeritem.TypeID);
						Eventlog.Logerror(null, "Player", "weather type value:" + Itemtype.WEATHER);
						Eventlog.Logerror(null, "Player", "rss type value:" + Itemtype.RSSFEED);
						try {
							// Starts loading weather or RSS for the new item unless its data
							// object is missing or already started.
							if (playeritem.TypeID == Itemtype.WEATHER && ((PlayeritemWeather) playeritem).getWeater() != null) {
								Eventlog.Logerror(null, "Player", "item:" + playeritem.ItemID + " typeid:" + playeritem.TypeID + " start load weather");
								if (!((PlayeritemWeather) playeritem).getWeater().Started)
									((PlayeritemWeather) playeritem).loadWeather();
							}
						} catch (Exception ex) {
							Eventlog.Logerror(0, "Player", this.myslot + " item.loadWeather()", ex.getMessage());
						}
						try {
							if (playeritem.TypeID == Itemtype.RSSFEED && ((PlayeritemRss) playeritem).getRSS() != null) {
								Eventlog.Logerror(null, "Player", "item:" + playeritem.ItemID + " typeid:" + playeritem.TypeID + " start load rss");
								if (!((PlayeritemRss) playeritem).getRSS().Started)
									((PlayeritemRss) playeritem).loadRSS();
							}
						} catch (Exception ex) {
							Eventlog.Logerror(0, "Player", this.myslot + " item.loadRSS()", ex.getMessage());
						}
						try {
							// Today's play count comes from the usage counters with child ID 0; a
							// failure is logged and leaves the default.
							playeritem.RepeatsToday = Usage.getItemUsageCounterToday(itemid, 0);
						} catch (Exception ex) {
							Eventlog.Logerror(0, "Player", this.myslot + " Usage.getItemUsageCounterToday item:" + itemid, ex.getMessage());
						}
					} else if (Typeid == Itemtype.PLAYERITEMGROUP || Typeid == Itemtype.PLAYERPLAYLIST) {
						Eventlog.Logerror(null, "Player", this.myslot + " PlaylistFolderAdd itemid:" + itemid + " fullscreen:" + fullscreen);
						// A playlist passes its own ID as playlistid, which CheckDynamicPlaylist
						// groups by, while an item group passes 0. The call returns the next free
						// position.
						int playlistid = Typeid == Itemtype.PLAYERPLAYLIST ? itemid : 0;
						j = PlaylistFolderAdd(itemid, starttime, endtime, j, checksum, coordinates, workinghours, itemattributesum, dynamic, fullscreen, playlistid, kR, kRD, kRDD, filler, null, triggers, godmode, switcheffect, 1, 0, kWeight);
					}

					cursordgi.moveToNext();
					Eventlog.Logerror(null, "Player", this.myslot + " end item loading playlistindex:" + (j - 1));
					iDGI += 1;
				}

			} catch (SQLiteCantOpenDatabaseException e) {
				// When the database cannot be opened, Utilities.RecoveryReboot is called. Other
				// exceptions are logged and end the row loop, leaving the rows loaded so far.
				Eventlog.Logerror(0, "Player", "DevicegroupItemsAdd()", "slot:" + this.myslot, e, 0, 0);
				Utilities.RecoveryReboot(context);
			} catch (Exception e) {
				Eventlog.Logerror(0, "Player", "DevicegroupItemsAdd()", "slot:" + this.myslot, e, 0, 0);
			} finally {
				// The device group cursor and this call's adapter are closed even after an
				// exception.
				if (cursordgi != null)
					cursordgi.close();

				dbitem.close();
			}

			Eventlog.Logerror(null, "Player", this.myslot + " del check playerlistitemindex:" + j + " playerItems.size()=" + playerItems.size());
			// Example: 6 entries before and j ending at 4 removes indexes 5 and then 4; removing
			// from the end keeps the earlier indexes valid.
			if (j < playerItems.size()) {
				// drop the items left over past the last loaded index
				for (int k = playerItems.size() - 1; k >= j; k--) {
					playerItems.remove(k);
				}
			}
			for (int k = 0; k < playerItems.size(); k++) {
				Eventlog.Logerror(null, "Player", this.myslot + " dump - itemid:" + playerItems.get(k).ItemID + " typeid:" + playerItems.get(k).TypeID + " childid:" + playerItems.get(k).ItemchildID + " validtoplay item:" + playerItems.get(k).ValidToPlay() + " lenght:" + playerItems.get(k).Lenght + "parentitemid:" + playerItems.get(k).ParentitemID + " dynamic:" + playerItems.get(k).Dynamic + " fullscreen:" + playerItems.get(k).Fullscreen + " R:" + playerItems.get(k).RepeatsPerLoop + " filler:" + playerItems.get(k).Filler);
				if (!(playerItems.get(k).getWorkinghours() == null)) {
					Eventlog.Logerror(null, "Player", this.myslot + " dump timezone:" + playerItems.get(k).getWorkinghours().toString());
				}
				if (!(playerItems.get(k).getCoordinates() == null)) {
					Eventlog.Logerror(null, "Player", this.myslot + " dump gps:" + playerItems.get(k).getCoordinates().toString());
				}
			}
			for (int k = 0; k < playerItems.PriorityItems.size(); k++) {
				Eventlog.Logerror(null, "Player", this.myslot + " PRIOR dump - itemid:" + playerItems.PriorityItems.get(k).ItemID + " typeid:" + playerItems.PriorityItems.get(k).TypeID + " childid:" + playerItems.PriorityItems.get(k).ItemchildID + " validtoplay:" + playerItems.PriorityItems.get(k).ValidToPlay() + " lenght:" + playerItems.PriorityItems.get(k).Lenght);
			}

		} catch (Throwable t) {
			// rethrow$ passes any throwable on unchanged without it having to be declared.
			throw rethrow$(t);
		}
	}

    /**
     * Device list of a video wall. MySlot is the Slot of the last device whose DeviceUID equals
     * the stored customerkey, or 0 when none matches. PlaylistFolderAdd keeps only items whose
     * wall slot equals MySlot when Devices is not empty.
     */
    private class Walldevices {
        public ArrayList<Walldevice> Devices = null;
        public String                MasterIPv4 = null;
        public int                   MySlot = 0;

        public Walldevices( ArrayList<Walldevice> _devs ) {
            Devices = _devs;

            SharedPreferences MyPrefs = context.getSharedPreferences( "ee.melvenia.travelmm", 0 ); //0- private
            String            mykey   = MyPrefs.getString( "customerkey", "" );

            //Find our slot id
            for( Walldevice dev : _devs ) {
                if( dev.DeviceUID.equals( mykey ) ) {
                    MySlot = dev.Slot;
                }
            }
        }


    }

    /**
     * Expands the folder or playlist orgitemid into Items from position idx and returns the next
     * free position, recursing into nested folders. Each child merges its settings with the
     * parent's: fullscreen, filler and godmode are ORed, while repeats, daily maximum, minimum
     * delay and weight take the larger value, e.g. parent repeats 2 and child 3 give 3. Children
     * also get the parent's triggers plus their own, the latest start and earliest end, and a
     * checksum of parent plus own.
     */
    private int PlaylistFolderAdd(
        int orgitemid, Date parentstart, Date parentend, int idx,
        int parentchecksum, GPSCoordinates coordinates, Workinghours worktimes,
        int playerAttMask, boolean dynamic, boolean fullscreen, int playlistid,
        int repeats, int maxperd, int mindelay, boolean filler, Walldevices walldevices,
        ArrayList<Trigger> _triggerscopy, boolean godmode, int switcheffect, int orderpriority,
        int campaignid, int weight
    ) {
        try {
            Eventlog.Logerror( null, "Player", "PlaylistFolderAdd item:" + orgitemid + " godmode:" + godmode + " dynamic:" + dynamic );
            int               b          = 0, i = 0, attributeid = 0, checksum = 0, fileversion = 0, itemchildid = 0, parentitemid = 0, length = 0, iitemid;
            String            filename   = null, filehash = null, itemuid = null;
            long              longlength;
            Itemtype          typeid;
            Date              itemstart  = null, itemend = null, istart = null, iend = null, pstart = null, pend = null;
            Cursor            i_cursor   = null, itemattributecursor;
            ItemDbAdapter     dbHelper1  = new ItemDbAdapter( ap.getApplicationContext() );
            boolean           complete = true, fullscreeni = false, filleri = false, godmodei = false;
            int               repeatsi   = 0;
            int               maxperdayi = 0, mindelayi = 0;
            ArrayList<Date>   dates      = null, enddates = null;
            GPSCoordinates    coords     = coordinates;
            Workinghours      workinghrs = worktimes;
            int               switcheffectcopy;
            int               priorityset = orderpriority; // item priority in playlist
            boolean           priorityitemfound = false;
            int               weighti = 0;

            ArrayList<Trigger> triggerscopy = _triggerscopy;
            ArrayList<Trigger> triggersi    = null;


            dbHelper1.open();

            if( worktimes != null )
                Eventlog.Logerror( null, "Player", "PlaylistFolderAdd item:" + orgitemid + " timezone count on enter:" + worktimes.getCount() );


            try {

                //load folder items
                i_cursor = dbHelper1.fetchPlaylistItems( orgitemid );
                if( i_cursor.getCount() > 0 )
                    i_cursor.moveToFirst();

                //move through all items
                Eventlog.Logerror( 4, "Player", "itemid: " + orgitemid + " folderitems count:" + i_cursor.getCount() );
                // The cursor is advanced on every path through the loop body, including the
                // self-reference skip, so each row is read once.
                for( i = 0; i < i_cursor.getCount(); i++ ) {
                    iitemid = i_cursor.getInt( i_cursor.getColumnIndex( "itemid" ) );

                    // A folder that lists itself is skipped instead of being expanded again.
                    if( orgitemid == iitemid ) {
                        Eventlog.Logerror( 0, "Player", "PlaylistFolderAdd item infinite loop error itemid:" + orgitemid );
                        i_cursor.moveToNext();
                        continue;
                    }


                    parentitemid = i_cursor.getInt( i_cursor.getColumnIndex( "parentitemid" ) );

                    filename = i_cursor.getString( i_cursor.getColumnIndex( "filename" ) );
                    filehash = i_cursor.getString( i_cursor.getColumnIndex( "filehash" ) );

                    itemuid = i_cursor.getString( i_cursor.getColumnIndex( "itemuid" ) );

                    longlength = i_cursor.getLong( i_cursor.getColumnIndex( "size" ) );
                    typeid = Itemtype.fromInt( i_cursor.getInt( i_cursor.getColumnIndex( "typeid" ) ) );
                    checksum = i_cursor.getInt( i_cursor.getColumnIndex( "checksum" ) );
                    repeatsi = i_cursor.getInt( i_cursor.getColumnIndex( "repeat" ) );
                    weighti = i_cursor.getInt( i_cursor.getColumnIndex( "weight" ) );
                    Eventlog.Logerror( null, "Player", "dyn playlistfolderadd:" + orgitemid + " r:" + repeats + " iitemid:" + iitemid + " irepeat:" + repeatsi + " synced checksum header:" + checksum );
                    maxperdayi = i_cursor.getInt( i_cursor.getColumnIndex( "repeatmax" ) );
                    mindelayi = i_cursor.getInt( i_cursor.getColumnIndex( "repeatdelay" ) );
                    fullscreeni = i_cursor.getInt( i_cursor.getColumnIndex( "fullscreen" ) ) == 1;
                    filleri = i_cursor.getInt( i_cursor.getColumnIndex( "filler" ) ) == 1;
                    godmodei = i_cursor.getInt( i_cursor.getColumnIndex( "godmode" ) ) == 1;

                    //Lets check settings of parent and item itself, use biggest value
                    if( fullscreen )
                        fullscreeni = fullscreen;
                    if( filler )
                        filleri = filler;

                    if( repeats > repeatsi )
                        repeatsi = repeats;
                    if( maxperd > maxperdayi )
                        maxperdayi = maxperd;
                    if( mindelay > mindelayi )
                        mindelayi = mindelay;
                    if( godmode && !godmodei )
                        godmodei = godmode;
                    if (weight > weighti)
                        weighti = weight;

                    fileversion = i_cursor.getInt( i_cursor.getColumnIndex( "fileversion" ) );
                    Eventlog.Logerror( null, "Player", myslot + " PlaylistFolderAdd item:" + iitemid + " filever:" + fileversion + " fullscreen:" + fullscreeni + " godmode:" + godmodei );

                    // complete is reset for each child and changes only when the cache check below
                    // runs.
                    complete = true;

                    //In caching mode check if file exists locally and version is above 0
                    if( Cachemode && fileversion > 0 ) {
                        boolean           cachevalid = true;
                        final File        f          = new File( Localdownloadpath + "/" + filename );     //create file object
                        Eventlog.Logerror( 4, "Player", "db filelenght: " + longlength + " filelenght:" + longlength );

                        if( !f.exists() || f.length() == 0 || ( f.length() > longlength ) && ( ( typeid == Itemtype.PLAYERVIDEO ) || ( typeid == Itemtype.PLAYERPICTURE ) ) ) {

                            dbHelper1.updateFilecomplete( iitemid, 0, 0 ); //reset file complete status

                            cachevalid = false;
                            if( !f.exists() )
                                Eventlog.Logerror( 0, "Player", myslot + " PlaylistFolderAdd()", "item:" + iitemid + " file:" + f.getName() + " not exist. reset complete status." );
                            else if( f.length() == 0 )
                                Eventlog.Logerror( 0, "Player", myslot + " PlaylistFolderAdd()", "item:" + iitemid + " file:" + f.getName() + " size is 0. reset complete status." );
                            else
                                Eventlog.Logerror( 0, "Player", myslot + " PlaylistFolderAdd()", "item:" + iitemid + " file:" + f.getName() + " lenght==" + f.length() + "" + " is bigger than db file lenght:" + longlength + " reset complete status." );
                        }

                        //Compare length - if local length differs from db length consider that file was not complete and reset status
                        if( cachevalid && f.exists() && ( f.length() != longlength ) && ( longlength > 0 ) ) {
                            cachevalid = false;
                            dbHelper1.updateFilecomplete( iitemid, fileversion, 0 );
                            Eventlog.Logerror( 0, "Player", myslot + " PlaylistFolderAdd()", "item:" + iitemid + " file:" + f.getName() + " lenght==" + f.length() + " not match db file lenght:" + longlength + ". reset complete status." );
                        }


                        complete = cachevalid;
                    }



                    // A fresh list per child, so triggers added for one child never reach its
                    // siblings; the parent's triggers come first.
                    triggersi = new ArrayList<>();

                    //Take a copy of original trigger list and add it to new empty one
                    for( Trigger trig : triggerscopy )
                        triggersi.add( trig );

                    // URL behaviour defaults to 1, and attribute 53 overrides it for newItem.
                    b = 1;
                    switcheffectcopy = -1;
                    itemattributecursor = dbHelper1.fetchItemAttributes( iitemid, 0, 0 );
                    if( itemattributecursor != null ) {
                        int align = itemattributecursor.getCount();
                        itemattributecursor.moveToFirst();


                        // Every attribute row of every child adds its itemattributeid to
                        // playerAttMask, which is not reset between children, so later siblings
                        // get a larger sum. Working hours and coordinates read here also carry
                        // over to the following siblings.
                        for( int z = 0; z < align; z++ ) {
                            attributeid = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "attributeid" ) );
                            playerAttMask += itemattributecursor.getInt( itemattributecursor.getColumnIndex( "itemattributeid" ) );
                            switch( attributeid ) {
                                case 7: //working hours
                                    String timevalues = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    workinghrs = new Workinghours( timevalues );
                                    playerAttMask += 0;
                                    break;
                                case 4: //gps coordinates
                                    String gpsrange = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    coords = new GPSCoordinates( gpsrange );
                                    checksum+=0;
                                    break;
                                case 23: //play order

                                    // Play order 2 makes the first item built in this call the
                                    // priority item further down.
                                    priorityset= itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;
                                    break;
                                case 53: //value 3 or 4 turns a web view into a picture

                                    b = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;
                                    break;
                                case 205: //switch effect

                                    switcheffectcopy = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;
                                    break;

                                //trigger attributes
                                case 108:


                                    String rules = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger = new Trigger( 1, rules );
                                    triggersi.add( trigger );


                                    break;

                                case 109:


                                    String rules1 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger1 = new Trigger( 4, rules1 );
                                    triggersi.add( trigger1 );


                                    break;

                                case 110:


                                    String rules2 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger2 = new Trigger( 2, rules2 );
                                    triggersi.add( trigger2 );


                                    break;

                                case 153:


                                    String rules3 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger3 = new Trigger( 5, rules3 );
                                    triggersi.add( trigger3 );


                                    break;


                                case 163: {


                                    String rules4 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger4 = new Trigger( 6, rules4 );
                                    triggersi.add( trigger4 );


                                }
                                break;

                                case 164: {


                                    String rules4 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    Trigger trigger4 = new Trigger( 8, rules4 );
                                    triggersi.add( trigger4 );


                                }
                                break;


                                case 165: { //JSON object or array of trigger objects


                                    String rules4 = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                                    checksum+=0;

                                    final Object json = new JSONTokener( rules4 ).nextValue();
                                    if( json instanceof JSONObject ) {
                                        Trigger trigger4j = new Trigger( 7, rules4 );
                                        triggersi.add( trigger4j );
                                    } else if( json instanceof JSONArray ) {
                                        final JSONArray arr = new JSONArray( rules4 );
                                        final int       c   = arr.length();
                                        for( int x = 0; x < c; x++ ) {
                                            Trigger trigger4j = new Trigger( 7, arr.getJSONObject( x ).toString() );
                                            triggersi.add( trigger4j );
                                        }
                                    }
                                }
                                break;

                                default:
                                    break;
                            }

                            itemattributecursor.moveToNext();
                        }
                        itemattributecursor.close();
                    }

                    // Without its own switch effect, a child takes the parent's.
                    if( switcheffectcopy == -1 )
                        switcheffectcopy = switcheffect;


                    if( ( typeid == Itemtype.PLAYERVIDEO || typeid == Itemtype.PLAYERPICTURE || typeid == Itemtype.WEBVIEW
                        || typeid == Itemtype.RSSFEED || typeid == Itemtype.WEATHER || typeid == Itemtype.CLOCK || typeid == Itemtype.PLAYERVIDEOSTREAM || typeid == Itemtype.POSTER
                        || typeid == Itemtype.AUDIO || typeid == Itemtype.AUDIOSTREAM || typeid == Itemtype.YOUTUBE || typeid == Itemtype.TABLE || typeid == Itemtype.INPUTSOURCE
                        || typeid == Itemtype.SLIDESHOW || typeid == Itemtype.WSIOT ) && complete ) {

                        // The child link, length and last play time are read only for children
                        // that will be built.
                        itemchildid = i_cursor.getInt( i_cursor.getColumnIndex( "itemchildid" ) );

                        length = i_cursor.getInt( i_cursor.getColumnIndex( "lenght" ) );

                        if( length == 0 ) {
                            length = 10;
                            Eventlog.Logerror( 1, "Player", myslot + " set default lenght=" + length, "iitemid:" + iitemid );
                        }

                        long lastplayed = 0;
                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "lastplayed" ) ) ) {
                            lastplayed = i_cursor.getLong( i_cursor.getColumnIndex( "lastplayed" ) );
                        }


                        istart = null; iend = null;
                        itemstart = null; itemend = null;
                        pstart = null; pend = null;
                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "start" ) ) ) {
                            try {
                                // start and end are parsed after turning T into a space.
                                // itemstart, itemend, parentstart and parentend below are parsed
                                // as stored, and any value that fails to parse is logged and left
                                // out of the bounds.
                                istart = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "start" ) ).replace( "T", " " ) );
                            } catch( ParseException e ) {
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "istart=" + i_cursor.getString( i_cursor.getColumnIndex( "start" ) ) );
                            }
                        }
                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "end" ) ) ) {
                            try {
                                iend = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "end" ) ).replace( "T", " " ) );
                            } catch( ParseException e ) {
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "iend=" + i_cursor.getString( i_cursor.getColumnIndex( "end" ) ) );
                            }
                        }


                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "itemstart" ) ) ) {
                            try {
                                itemstart = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "itemstart" ) ) );
                            } catch( ParseException e ) {
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "iistart=" + i_cursor.getString( i_cursor.getColumnIndex( "itemstart" ) ) );
                            }
                        }
                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "itemend" ) ) ) {
                            try {
                                itemend = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "itemend" ) ) );
                            } catch( ParseException e ) {
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "iiend=" + i_cursor.getString( i_cursor.getColumnIndex( "itemend" ) ) );
                            }
                        }


                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "parentstart" ) ) ) {
                            try {
                                pstart = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "parentstart" ) ) );
                            } catch( ParseException e ) {
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "parentstart=" + i_cursor.getString( i_cursor.getColumnIndex( "parentstart" ) ) );
                            }
                        }
                        if( !i_cursor.isNull( i_cursor.getColumnIndex( "parentend" ) ) ) {
                            try {
                                pend = dateFormat.parse( i_cursor.getString( i_cursor.getColumnIndex( "parentend" ) ) );
                            } catch( ParseException e ) {
                                Eventlog.Logerror( 1, "Player", e.getMessage(), "parentend=" + i_cursor.getString( i_cursor.getColumnIndex( "parentend" ) ) );
                            }
                        }

                        // Example: a parent start of 08:00 and an item start of 10:00 give 10:00;
                        // ends of 20:00 and 18:00 give 18:00. With no values, the bound stays
                        // null.
                        dates = new ArrayList<>();
                        if( parentstart != null ) dates.add( parentstart );
                        if( istart != null ) dates.add( istart );
                        if( itemstart != null ) dates.add( itemstart );
                        if( pstart != null ) dates.add( pstart );
                        enddates = new ArrayList<>();
                        if( parentend != null ) enddates.add( parentend );
                        if( iend != null ) enddates.add( iend );
                        if( itemend != null ) enddates.add( itemend );
                        if( pend != null ) enddates.add( pend );

                        itemstart = null;
                        itemend = null;
                        //Latest start and earliest end
                        if( dates.size() > 0 ) itemstart = Collections.max( dates );
                        if( enddates.size() > 0 ) itemend = Collections.min( enddates );

                        // Pictures are always addressed locally here; other types follow
                        // Cachemode.
                        if( Cachemode || typeid == Itemtype.PLAYERPICTURE )
                            Video_path = Localdownloadpath;
                        else
                            Video_path = Hostdownloadpath;


                        Cursor    mastercursor = null;
                        boolean   wallok       = true;

                        //Check if we get walldevices info
                        if( walldevices != null ) {
                            if( walldevices.Devices.size() > 0 ) {
                                wallok = false;

                                //Get wallslot info from db
                                mastercursor = dbHelper1.fetchItemWallslot( iitemid, 0, 0 );
                                if( mastercursor != null ) {
                                    mastercursor.moveToFirst();
                                    // Only the first wall slot row is read.
                                    int wallslot = mastercursor.getInt( mastercursor.getColumnIndex( "value" ) );
                                    checksum += mastercursor.getInt( mastercursor.getColumnIndex( "itemattributeid" ) );
                                    mastercursor.close();


                                    if( wallslot == walldevices.MySlot ) wallok = true;
                                }
                            }
                        }




                        Playeritem playeritemi;


                        // A child for another wall slot is not built and takes no position.
                        if( wallok ) {
                            Eventlog.Logerror( 4, "Player", "typeid:" + typeid + " itemid:" + iitemid );
                            playeritemi = newItem( context, typeid, b, iitemid, parentitemid, itemchildid, filename, Video_path, Localdownloadpath, LanguageID, length, lastplayed, itemstart, itemend, parentchecksum, checksum, fullscreeni );

                            playeritemi.Dynamic = dynamic;
                            playeritemi.RepeatsPerLoop = repeatsi; //Fill repeats to playerplaylistitem, not original item
                            playeritemi.Weight = weighti;
                            playeritemi.MaxRepeatsPerDay = maxperdayi;
                            playeritemi.MinDelayBetweenRepeats = mindelayi;

                            playeritemi.PlaylistID = playlistid;
                            playeritemi.CampaignID = campaignid;
                            playeritemi.Filler = filleri;

                            playeritemi.setTriggers( triggersi );
                            playeritemi.setCoordinates( coords, 0 );

                            playeritemi.Godmode = godmodei; //Fill godmode to playerplaylistitem, not original item

                            playeritemi.Filesize = longlength;
                            playeritemi.Filehash = filehash;
                            playeritemi.ItemUID = itemuid;


                            playeritemi.Switcheffect = switcheffectcopy;
                            playeritemi.Playorder = priorityset;

                            Eventlog.Logerror( 4, "Player", "playitem.ItemID:" + playeritemi.ItemID + " playitem.Godmode:" + playeritemi.Godmode + " godmode:" + godmode );


                            // Coordinates returned from the child's own attributes do not change
                            // this item, whose coordinates were set above, but they apply to the
                            // siblings and nested folders that follow.
                            GPSCoordinates itemcoords = setItemAttributes( context, dbHelper1, playeritemi, iitemid, itemchildid, myslot, orgitemid );
                            if( itemcoords != null ) coords = itemcoords;
                            playeritemi.setTimeszones( workinghrs, playerAttMask );


                            //Reuse loaded data of an existing RSS or weather item with the same checksum
                            if( playeritemi.TypeID == Itemtype.RSSFEED || playeritemi.TypeID == Itemtype.WEATHER )
                                for( Playeritem itemi : playerItems.Items ) {
                                    // Same reuse as in DevicegroupItemsAdd, matched by item ID and
                                    // checksum; the cast follows the new item's type.
                                    if( itemi.ItemID == playeritemi.ItemID && itemi.getChecksum() == playeritemi.getChecksum() ) {
                                        Eventlog.Logerror( null, "Player", "RSS or Weather already exists, using existing" );
                                        if( ( playeritemi.TypeID == Itemtype.RSSFEED ) && ( ( ( PlayeritemRss ) itemi ).getRSS() != null ) )
                                            ( ( PlayeritemRss ) playeritemi ).copyRSS( itemi );
                                        if( ( playeritemi.TypeID == Itemtype.WEATHER ) && ( ( ( PlayeritemWeather ) itemi ).getWeater() != null ) )
                                            ( ( PlayeritemWeather ) playeritemi ).copyWeather( itemi );
                                    }
                                }


                            //Set priority on first item
                            if( priorityset == 2 && !priorityitemfound ) {
                                // priorityitemfound is local to this call, so each nested folder
                                // marks its own first item.
                                priorityitemfound = true;
                                playeritemi.Playordersource = 1;
                            } else {
                                playeritemi.Playordersource = 0;
                            }

                            int k;
                            //check to avoid duplicates
                            int size = playerItems.size();

                            if( idx < size ) {
                                if( playerItems.get( idx ).getChecksum() != playeritemi.getChecksum() ) {
                                    // Same item and child but a different checksum: the new
                                    // item replaces the entry at idx, and idx still advances.
                                    if( playerItems.get( idx ).ItemID == playeritemi.ItemID && playerItems.get( idx ).ItemchildID == playeritemi.ItemchildID ) {
                                        playerItems.Items.set( idx, playeritemi );
                                    } else {
                                        boolean exists = false;
                                        // As in DevicegroupItemsAdd, the search starts at idx, so
                                        // earlier positions are never taken. A found entry is
                                        // moved to idx, and its old copy, shifted by one, is
                                        // removed.
                                        for( k = idx; k < playerItems.size(); k++ ) {
                                            if( playerItems.get( k )
                                                .getChecksum() == playeritemi.getChecksum() ) {
                                                exists = true;
                                                //Move existing playeritem to new location
                                                Playeritem itemm = playerItems.get( k );
                                                playerItems.Items.add( idx, itemm );
                                                playerItems.Items.remove( k + 1 );
                                                break;
                                            }
                                        }

                                        if( !exists ) {
                                            playerItems.Items.add( idx, playeritemi );
                                        }

                                    }
                                } else {
                                    // Unlike DevicegroupItemsAdd, an equal checksum also replaces
                                    // the entry with the newly built object.
                                    playerItems.Items.set( idx, playeritemi );
                                }
                            } else { playerItems.add( playeritemi ); }

                            // Weather and RSS data start loading only when their objects exist and
                            // have not started yet.
                            if( playeritemi.TypeID == Itemtype.WEATHER ) {

                                if( ( ( PlayeritemWeather ) playeritemi ).getWeater() != null ) {
                                    //if already loaded not load again, wait for refresh timer event

                                    if( !( ( PlayeritemWeather ) playeritemi ).getWeater().Started )
                                    {
                                        ( ( PlayeritemWeather ) playeritemi ).loadWeather();
                                    }

                                }
                            }
                            if( playeritemi.TypeID == Itemtype.RSSFEED ) {
                                if( ( ( PlayeritemRss ) playeritemi ).getRSS() != null ) {
                                    Eventlog.Logerror( null, "Player", "loadrss item:" + playeritemi.ItemID );

                                    if( !( ( PlayeritemRss ) playeritemi ).getRSS().Started ) {  //If just created
                                        Eventlog.Logerror( null, "Player", "RSS not started, load" );
                                        ( ( PlayeritemRss ) playeritemi ).loadRSS();
                                    } else {
                                        Eventlog.Logerror( null, "Player", "RSS already started, not load" );
                                    }
                                }
                            }
                            // The daily count is looked up by item and child ID. idx advances only
                            // for children that were built.
                            playeritemi.RepeatsToday = Usage.getItemUsageCounterToday( iitemid, itemchildid );
                            idx++;

                        }

                    } else if( typeid == Itemtype.PLAYERITEMGROUP || typeid == Itemtype.PLAYERPLAYLIST ) {//Found PlayerItemGroup or Playlist
                        // A nested folder starts at the current position with this row's merged
                        // settings. Its checksum base is parent plus row checksum, its ID becomes
                        // the campaign ID of its items, and the start and end bounds received here
                        // are passed on unchanged.
                        idx = PlaylistFolderAdd( iitemid, parentstart, parentend, idx, parentchecksum + checksum, coords, workinghrs, playerAttMask, dynamic, fullscreeni, playlistid, repeatsi, maxperdayi, mindelayi, filleri, walldevices, triggersi, godmodei, switcheffectcopy, priorityset, iitemid, weighti );
                    }
                    i_cursor.moveToNext();
                }

                return idx;
            } catch( Exception e ) {
                // Items already placed stay in the list; the exception is logged and the position
                // reached is returned after the finally block.
                Eventlog.Logerror( 0, "Player", "PlaylistFolderAdd()", "slot:" + myslot, e, 0, 0 );
                e.printStackTrace();
            } finally {
                // The folder cursor and this call's adapter are closed here. The attribute and
                // lookup cursors are closed where they are read.
                if( i_cursor != null ) i_cursor.close();
                dbHelper1.close();
            }
            return idx;
        } catch( Throwable undeclared$ ) {
            throw rethrow$( undeclared$ );
        }
    }

    /**
     * Builds the playlist item of one item as its type needs it (RSS, weather, clock, IoT, web,
     * table, input source, slideshow, poster, or a plain Playeritem); url behaviour b of 3 or 4
     * makes a web item a picture item. Its attributes are set by setItemAttributes.
     */
    public static Playeritem newItem( Context context, Itemtype typeid, int b, int iitemid, int parentitemid, int itemchildid, String filename, String Video_path, String Localdownloadpath, int LanguageID, int length, long lastplayed, Date itemstart, Date itemend, int parentchecksum, int checksum, boolean fullscreeni ) {
        Playeritem playeritemi;
        //Check what type of player item we have
        switch( typeid ) {
            case RSSFEED:
                // Every type gets the item ID as its text key, the child link, and the parent plus
                // own checksum; weather items also get the language.
                playeritemi = new PlayeritemRss( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                break;
            case WEATHER:
                playeritemi = new PlayeritemWeather( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, LanguageID, Localdownloadpath, context );
                break;
            case CLOCK:
                playeritemi = new PlayeritemClock( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                break;
            case WSIOT:
                playeritemi = new PlayeritemWSIoT( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                break;
            case WEBVIEW:

                Eventlog.Logerror( null, "Player", "WEBVIEW itemid:" + iitemid + " iitemchildid:" + itemchildid );

                // With attribute 53 set to 3 or 4, a web view is built as a
                // plain picture item, so setItemAttributes no longer applies the
                // URL attribute 11 to it.
                if( b >= 3 && b <= 4 ) {
                    Eventlog.Logerror( null, "Player", "teeme pildi" );
                    playeritemi = new Playeritem( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, Itemtype.PLAYERPICTURE, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                } else {
                    Eventlog.Logerror( null, "Player", "teeme veebi" );
                    playeritemi = new PlayeritemWeb( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                }


                break;

            case TABLE:
                playeritemi = new PlayeritemTable( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                break;

            case INPUTSOURCE:
                playeritemi = new PlayeritemInputsource( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                break;

            case SLIDESHOW:
                playeritemi = new PlayeritemSlideshow( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                break;

            case POSTER:
                playeritemi = new PlayeritemPoster( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                break;
            default:
                playeritemi = new Playeritem( iitemid + "", filename, Video_path + "/" + filename, iitemid, parentitemid, itemchildid, 0, typeid, length, lastplayed, itemstart, itemend, parentchecksum + checksum, fullscreeni, Localdownloadpath, context );
                break;
        }
        return playeritemi;
    }

    /**
     * Sets the attributes of the item (and of its child link itemchildid) from the synced tables,
     * with the feed of an RSS item and the clocks of a clock item. myslot and orgitemid are logged.
     * Gives the GPS coordinates of its attribute 4, or null.
     */
    public static GPSCoordinates setItemAttributes( Context context, ItemDbAdapter dbHelper1, Playeritem playeritemi, int iitemid, int itemchildid, int myslot, int orgitemid ) {
        Itemtype typeid = playeritemi.TypeID;
        GPSCoordinates coords = null;
        Cursor itemattributecursor;
        int attributeid;
        // Reads the attributes of this item and child link. A null cursor counts as no rows.
        itemattributecursor = dbHelper1.fetchItemAttributes( iitemid, itemchildid, 0 );
        int align = itemattributecursor != null ? itemattributecursor.getCount() : 0;
        if( align > 0 ) itemattributecursor.moveToFirst();

        for( int z = 0; z < align; z++ ) {
            attributeid = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "attributeid" ) );
            final int itemattributeid = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "itemattributeid" ) );
            switch( attributeid ) {
                case 189:
                    if( ( playeritemi instanceof PlayeritemWSIoT ) ) {   //Set items status

                        final String status= itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                        ( ( PlayeritemWSIoT ) playeritemi ).setStatus( status, itemattributeid );
                    }
                    break;

                // Attribute 11 sets the address only for video streams, audio streams, the YOUTUBE
                // type and web views.
                case 11:
                    if( typeid == Itemtype.PLAYERVIDEOSTREAM || typeid == Itemtype.AUDIOSTREAM
                        || typeid == Itemtype.YOUTUBE || typeid == Itemtype.WEBVIEW )
                        playeritemi.setUrl( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 13:
                    if( playeritemi instanceof PlayeritemWeather ) {
                        String weatherdata = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                        ( ( PlayeritemWeather ) playeritemi ).createWeather( weatherdata, itemattributeid );
                    }
                    break;

                case 44:
                    if( playeritemi instanceof PlayeritemWeather )
                        ( ( PlayeritemWeather ) playeritemi ).setWeatherIconset( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 136:
                    playeritemi.setSubtitles( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;
                case 105:
                    playeritemi.setAudioVolume( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;
                case 154:
                    playeritemi.setAudioTracks( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 165:

                    playeritemi.setAudioTrackOnly( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ) == 1, itemattributeid );
                    break;
                case 210:
                    playeritemi.setPlayercontrols( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ) == 1, itemattributeid );
                    break;
                case 135:
                    playeritemi.setInfinite( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ) == 1, itemattributeid );
                    break;


                case 56:
                    playeritemi.setTheme( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;
                case 58:
                    playeritemi.setThemeColor( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;
                case 61:
                    playeritemi.setThemeColorText( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;
                case 60:
                    playeritemi.setThemeColorSecondary( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 176:
                    playeritemi.setLanguage( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 15:
                    if( playeritemi instanceof PlayeritemWeb ) ( ( PlayeritemWeb ) playeritemi ).setRefresh( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    else {
                        if( ( playeritemi instanceof PlayeritemWeather ) ) ( ( PlayeritemWeather ) playeritemi ).setWeatherRefreshInterval( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    }
                    break;

                case 53:
                    if( playeritemi instanceof PlayeritemWeb ) {
                        int _urlbh = itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) );
                        Eventlog.Logerror(null,"Player","_urlbehaviour:"+_urlbh);
                        if( _urlbh == 2 ) { _urlbh = 1; }

                        ( ( PlayeritemWeb ) playeritemi ).setUrlbehaviour( _urlbh, itemattributeid );
                        if( _urlbh == 2 ) //preload
                            ( ( PlayeritemWeb ) playeritemi ).loadWeb( context );
                    }
                    break;

                case 54:
                    if( playeritemi instanceof PlayeritemWeb ) {
                        ( ( PlayeritemWeb ) playeritemi ).setUrldesktopmode( ( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ) == 1 ), itemattributeid );
                    }
                    break;

                case 55:

                    if( playeritemi instanceof PlayeritemWeb ) {
                        String _url_action = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                        ( ( PlayeritemWeb ) playeritemi ).addUrlaction( _url_action, itemattributeid );
                    }
                    break;

                case 208:
                    if( playeritemi instanceof PlayeritemWeb ) {
                        String _header = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                        ( ( PlayeritemWeb ) playeritemi ).setCustomheader( _header, itemattributeid );


                    }
                    break;

                // The coordinates are only returned to the caller; the item's own coordinates are
                // not changed here.
                case 4:
                    String gpsrange = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                    coords = new GPSCoordinates( gpsrange );
                    break;

                case 45:  //header text
                    playeritemi.setHeadertext( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 47: //header bg color
                    playeritemi.setHeaderbgcolor( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 49: //footer text
                    playeritemi.setFootertext( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 51: //footer bg color
                    playeritemi.setFooterbgcolor( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 26:
                    if( playeritemi instanceof PlayeritemPoster )
                        ( ( PlayeritemPoster ) playeritemi ).setPlaysAtRow( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 33:
                    if( playeritemi instanceof PlayeritemPoster )
                        ( ( PlayeritemPoster ) playeritemi ).setShowAtOnce( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 32: //background image
                    playeritemi.setBackgroundImages( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 24: //header image
                    playeritemi.setHeaderImages( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 25: //footer image

                    playeritemi.setFooterImages( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 137: //poster name
                    if( playeritemi instanceof PlayeritemPoster )
                        ( ( PlayeritemPoster ) playeritemi ).setPosterTemplate( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );

                    break;

                case 127: //table data
                    String JSON = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                    if( playeritemi instanceof PlayeritemTable )
                        ( ( PlayeritemTable ) playeritemi ).setData( JSON, itemattributeid );
                    break;

                case 59:
                    if( playeritemi instanceof PlayeritemClock )
                        ( ( PlayeritemClock ) playeritemi ).setAnalog( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ) == 1, itemattributeid );
                    break;

                case 152: //inputsource name
                    if( playeritemi instanceof PlayeritemInputsource )
                        ( ( PlayeritemInputsource ) playeritemi ).setSource( itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 150: //slideshow data
                    JSON = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                    if( playeritemi instanceof PlayeritemSlideshow )
                        ( ( PlayeritemSlideshow ) playeritemi ).setDatamaster( JSON, itemattributeid );
                    break;

                case 161: //dont crop
                    if( playeritemi instanceof PlayeritemSlideshow )
                        ( ( PlayeritemSlideshow ) playeritemi ).setDontcrop( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 167: //effect
                    if( playeritemi instanceof PlayeritemSlideshow )
                        ( ( PlayeritemSlideshow ) playeritemi ).setEffect( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 162: //display match

                    if( playeritemi instanceof PlayeritemSlideshow )
                        ( ( PlayeritemSlideshow ) playeritemi ).setDispmatch( itemattributecursor.getInt( itemattributecursor.getColumnIndex( "value" ) ), itemattributeid );
                    break;

                case 160: //slideshow images
                    JSON = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                    if( playeritemi instanceof PlayeritemSlideshow )
                        ( ( PlayeritemSlideshow ) playeritemi ).setImages( JSON, itemattributeid );
                    break;

                case 168:
                    JSON = itemattributecursor.getString( itemattributecursor.getColumnIndex( "value" ) );
                    if( playeritemi instanceof PlayeritemSlideshow )
                        ( ( PlayeritemSlideshow ) playeritemi ).setImageswithinfo( JSON, itemattributeid );
                    break;

                default:
                    break;
            }
            itemattributecursor.moveToNext();
        }
        if( itemattributecursor != null ) itemattributecursor.close();


        //**************************************
        //
        //					RSS ITEM
        //
        //**************************************
        if( typeid == Itemtype.RSSFEED ) {
            ( ( PlayeritemRss ) playeritemi ).createRSS();

            // An RSS item gets its feed object first, then each setting from its own lookup,
            // reading only the first row of each. A missing lookup leaves that setting unset, and
            // a missing URL is logged.
            Cursor mastercursor1 = dbHelper1.getItemUrl( iitemid, itemchildid, 0 );

            if( mastercursor1 != null ) {
                mastercursor1.moveToFirst();

                playeritemi.setUrl( mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) ), mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) ) );
                mastercursor1.close();
            } else
                Eventlog.Logerror( null, "Player", myslot + " item:" + playeritemi.ItemID + " NO URL FOUND iitemchildid:" + itemchildid );

            mastercursor1 = dbHelper1.getItemRssCounter( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                int rssvalue1 = 0, rssattid1 = 0;
                mastercursor1.moveToFirst();
                rssvalue1 = mastercursor1.getInt( mastercursor1.getColumnIndex( "value" ) );
                rssattid1 = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                ( ( PlayeritemRss ) playeritemi ).setRssCounter( rssvalue1, rssattid1 );
                mastercursor1.close();
            }

            mastercursor1 = dbHelper1.getItemRefresh( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                int rssvalue2 = 0, rssattid2 = 0;
                mastercursor1.moveToFirst();
                rssvalue2 = mastercursor1.getInt( mastercursor1.getColumnIndex( "value" ) );
                rssattid2 = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                ( ( PlayeritemRss ) playeritemi ).setRssRefreshInterval( rssvalue2, rssattid2 );
                mastercursor1.close();
            }

            mastercursor1 = dbHelper1.getItemPlaysAtRow( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                int rssvalue = 0, rssattid = 0;
                mastercursor1.moveToFirst();
                rssvalue = mastercursor1.getInt( mastercursor1.getColumnIndex( "value" ) );
                rssattid = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                Eventlog.Logerror( null, "Player", "RSS playsatrow:" + rssvalue );
                ( ( PlayeritemRss ) playeritemi ).setRssPlaysAtRow( rssvalue, rssattid );
                mastercursor1.close();
            } else {
                Eventlog.Logerror( null, "Player", myslot + " RSS playsatrow: NOTHING itemid:" + orgitemid );
            }

            mastercursor1 = dbHelper1.getItemShowAtOnce( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                int     rssvalue = 0, rssattid = 0;
                mastercursor1.moveToFirst();
                rssvalue = mastercursor1.getInt( mastercursor1.getColumnIndex( "value" ) );
                rssattid = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                Eventlog.Logerror( null, "Player", "RSS showatonce:" + rssvalue );
                ( ( PlayeritemRss ) playeritemi ).setRssShowAtOnce( rssvalue, rssattid );
                mastercursor1.close();
            } else {
                Eventlog.Logerror( null, "Player", myslot + " RSS showatonce: NOTHING itemid:" + orgitemid );
            }


            mastercursor1 = dbHelper1.getItemFilterField( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                int rssattid = 0;
                mastercursor1.moveToFirst();
                String filterfield = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                rssattid = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                Eventlog.Logerror( null, "Player", "RSS filter:" + filterfield );
                ( ( PlayeritemRss ) playeritemi ).setRssFilter( filterfield, rssattid );
                mastercursor1.close();
            }

            // The eight field names start empty. Each one found adds its itemattributeid to
            // fieldsattid, and all eight are passed together in one call.
            String titlefieldname = "", messagefieldname = "";
            String imagefieldname = "", backgroundfieldname = "", headertextfieldname = "";
            String headerbgcolorfieldname = "", footertextfieldname = "", footerbgcolorfieldname = "";


            mastercursor1 = dbHelper1.getItemTitleField( iitemid, itemchildid, 0 );
            int fieldsattid = 0;
            if( mastercursor1 != null ) {
                mastercursor1.moveToFirst();
                titlefieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                Eventlog.Logerror( null, "Player", "RSS titlefield:" + titlefieldname );
                mastercursor1.close();
            }

            mastercursor1 = dbHelper1.getItemMessageField( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                mastercursor1.moveToFirst();
                messagefieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                Eventlog.Logerror( null, "Player", "RSS messagefield:" + messagefieldname );
                mastercursor1.close();
            }


            mastercursor1 = dbHelper1.getItemImageField( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                mastercursor1.moveToFirst();
                imagefieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                Eventlog.Logerror( null, "Player", "RSS imagefield:" + imagefieldname );
                mastercursor1.close();
            }
            mastercursor1 = dbHelper1.getItemBackgroundField( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                mastercursor1.moveToFirst();
                backgroundfieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                Eventlog.Logerror( null, "Player", "RSS backgroundfield:" + backgroundfieldname );
                mastercursor1.close();
            }


            mastercursor1 = dbHelper1.getItemHeadertextField( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                mastercursor1.moveToFirst();
                headertextfieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                Eventlog.Logerror( null, "Player", "RSS headertextfield:" + headertextfieldname );
                mastercursor1.close();
            }
            mastercursor1 = dbHelper1.getItemHeaderbgcolorField( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                mastercursor1.moveToFirst();
                headerbgcolorfieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                Eventlog.Logerror( null, "Player", "RSS headerbgcolorfield:" + headerbgcolorfieldname );
                mastercursor1.close();
            }
            mastercursor1 = dbHelper1.getItemFootertextField( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                mastercursor1.moveToFirst();
                footertextfieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                Eventlog.Logerror( null, "Player", "RSS footertextfield:" + footertextfieldname );
                mastercursor1.close();
            }
            mastercursor1 = dbHelper1.getItemFooterbgcolorField( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                mastercursor1.moveToFirst();
                footerbgcolorfieldname = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                fieldsattid += mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                Eventlog.Logerror( null, "Player", "RSS footerbgcolorfield:" + footerbgcolorfieldname );
                mastercursor1.close();
            }

            ( ( PlayeritemRss ) playeritemi ).setRssCustomFieldsString( titlefieldname, messagefieldname, imagefieldname, backgroundfieldname, headertextfieldname, headerbgcolorfieldname, footertextfieldname, footerbgcolorfieldname, fieldsattid );


            mastercursor1 = dbHelper1.getItemPadding( iitemid, itemchildid, 0 );
            if( mastercursor1 != null ) {
                int rssvalue = 0, rssattid = 0;
                mastercursor1.moveToFirst();
                rssvalue = mastercursor1.getInt( mastercursor1.getColumnIndex( "value" ) );
                rssattid = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );

                ( ( PlayeritemRss ) playeritemi ).setRssPadding( rssvalue, rssattid );
                mastercursor1.close();
            }
        }


        //**************************************
        //
        //					Clock ITEM
        //
        //**************************************
        if( typeid == Itemtype.CLOCK ) {

            // A clock item gets the values of all its clock rows, in cursor order, with the sum of
            // their attribute IDs; with no rows, loadClock is not called.
            Eventlog.Logerror( null, "Player", "addclockitem" );
            Cursor mastercursor1 = dbHelper1.fetchItemClock( iitemid, itemchildid, 0 );
            ArrayList<String> mydata = null;
            String line = "";
            int rssvalue1, rssattid1;

            if( mastercursor1 != null ) {
                mastercursor1.moveToFirst();
                mydata = new ArrayList<>();
                rssattid1 = 0;

                for( int j = 0; j < mastercursor1.getCount(); j++ ) {
                    line = mastercursor1.getString( mastercursor1.getColumnIndex( "value" ) );
                    rssvalue1 = mastercursor1.getInt( mastercursor1.getColumnIndex( "itemattributeid" ) );
                    rssattid1 += rssvalue1;

                    mydata.add( line );
                    Eventlog.Logerror( null, "Player", "clockinfo:" + line );

                    mastercursor1.moveToNext();
                }

                if( mydata.size() > 0 ) ( ( PlayeritemClock ) playeritemi ).loadClock( mydata, rssattid1 );

                mastercursor1.close();

            }
        }
        return coords;
    }

    /**
     * One wall device. The string form is slot then UID, split at commas: "3,ABC" gives Slot 3 and
     * DeviceUID ABC. A bad slot number or a missing UID is logged and leaves the remaining fields
     * at their defaults.
     */
    private static class Walldevice {
        public int Slot;
        public String DeviceUID;
        public String IPv4;

        public Walldevice(int slot, String deviceuid){
            this.Slot=slot;
            this.DeviceUID=deviceuid;
        }

        public Walldevice(String walldevicestr){
            String[] ws = walldevicestr.split(",");
            try {
                this.Slot = Integer.parseInt(ws[0]);
                this.DeviceUID = ws[1];
            }catch (Exception ex){
                Eventlog.Logerror(null,"Player","Walldevice" + ex.getMessage());
            }
        }
    }

    /**
     * Builds one loop plan per dynamic playlist. A playlist ID is recorded each time a run of its
     * dynamic items starts in Items, so a playlist split into two runs gives two plans. For each
     * plan, every item of that playlist becomes an entry, LoopSizeMax is computed, the desired
     * duration is read, and makeDynamicPlaylist arranges the entries.
     */
    private ArrayList<DynPlayerItems> CheckDynamicPlaylist(){
        Eventlog.Logerror(null,"Player","CheckDynamicPlaylist");
        ArrayList<DynPlayerItems> dynplayerItems=new ArrayList<>();
        ArrayList<Integer> playlistids=new ArrayList<>();

        int oldplaylistID=-1;

        for (int i=0;i<playerItems.Items.size();i++){

            if (playerItems.Items.get(i).Dynamic && playerItems.Items.get(i).PlaylistID!=oldplaylistID){
                //lisame selle dynamic PL kohta tehtud nimekirja indeksi
                playlistids.add(playerItems.Items.get(i).PlaylistID);
            }
            oldplaylistID=playerItems.Items.get(i).PlaylistID;
        }

        Eventlog.Logerror(null,"Player","dyn pl count:" + playlistids.size());

        for(int id:playlistids){
            DynPlayerItems dynplaylist=new DynPlayerItems();

            int LoopSizeMax=0;
            int RepeatsPerLoopMax=0;
            // The campaign of the last campaign item is remembered here, so its sequential
            // followers can be recognised.
            boolean CampaignWaitLoopBreak=false;
            int SequentCampaignID=0;

            for(Playeritem item:playerItems.Items){
                if (id== item.PlaylistID){

                    // RepeatsPerLoopMax is the highest repeat count among unweighted items.
                    if (item.RepeatsPerLoop>RepeatsPerLoopMax && item.Weight==0){
                        RepeatsPerLoopMax=item.RepeatsPerLoop;
                    }

                    // filler items start in loop 0, others in loop 1
                    int loopnumbe = item.Filler ? 0 : 1;

                    DynPlayerItem dynitem=new DynPlayerItem(item.ItemID,item.RepeatsPerLoop,item.Lenght,loopnumbe,0, item.Weight);

                    //playorder sequental
                    if (item.Playorder==2 && CampaignWaitLoopBreak && item.CampaignID>0 && item.CampaignID==SequentCampaignID){
                        //kui see on sama kampaania tekst, pole ühele minutele kaetavuse kindlustamiseks seda lisada
                        dynitem.LoopNumber=0;
                    }
                    else if (item.CampaignID>0){//kampaania peale oleme
                        SequentCampaignID=item.CampaignID;
                        LoopSizeMax+=item.RepeatsPerLoop;
                        CampaignWaitLoopBreak=true;
                    }
                    else if (item.Weight==0){
                        LoopSizeMax+=item.RepeatsPerLoop;
                    }

                    dynplaylist.Items.add(dynitem);
                }
            }

            // Example: unweighted repeats of 3, 2 and 1 with a maximum of 3 give ceil(6 / 3) = 2.
            // With no unweighted item the maximum stays 0; the float division then yields NaN or
            // Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
            LoopSizeMax=(int) Math.ceil((float) LoopSizeMax/RepeatsPerLoopMax);
            Eventlog.Logerror(null,"Player","LoopSizeMax:" + LoopSizeMax);

            dynplaylist.LoopSizeMax=LoopSizeMax;
            dynplaylist.setPlaylistID(id);
            //koostame ühes looptsyklis mängiva läbi
            dynplaylist.makeDynamicPlaylist();

            //logime:
            Eventlog.Logerror(null,"Player","dyn ----------");
            for (DynPlayerItem di:dynplaylist.Items){
                Eventlog.Logerror(null,"Player","dyn itemid:" + di.ItemID +
                        " r:" + di.Repeats + " LOOP:" + di.LoopNumber + " POS:" + di.LoopPos);
            }

            dynplayerItems.add(dynplaylist);
        }

        return dynplayerItems;
    }

    /**
     * Stores an offset in the window and returns the integer mean of the stored values. Example:
     * with 100, 120 and 110 stored, adding 130 gives a count of 4 and a mean of 115.
     */
    private long AverageMastertime(long newtime){

        long totaltime = 0;

        Eventlog.Logerror(4,"Player","WSP newtime:" + newtime);

        // Rolling window of the last 10 offsets. Once it is full, entries shift left, the newest
        // goes to index 9 and the oldest at index 0 falls out.
        if (this.mastertimescount<10){
            this.mastertimes[this.mastertimescount]=newtime;
            this.mastertimescount++;
        }
        else {
            System.arraycopy(this.mastertimes, 1, this.mastertimes, 0, this.mastertimes.length - 1);
            this.mastertimes[this.mastertimes.length - 1] = newtime;
        }

        //keskmistame
        for (int i=0;i<this.mastertimescount;i++){
            totaltime=totaltime+this.mastertimes[i];
        }

        // Integer division truncates, e.g. 100 and 101 average to 100.
        totaltime=totaltime/this.mastertimescount;

        Eventlog.Logerror(4,"Player","WSP count:" + this.mastertimescount + " average:" + totaltime);

        return totaltime;
    }

    /**
     * Sets up the wall link when a wall slot above 0 is stored and this is slot 1. The device
     * whose IPv4 address equals the stored wallmaster address listens as master; every other
     * device connects to that address as a follower, and its listener starts the timing and start
     * threads once connected. ap.wallslot is updated from the preference in every case.
     */
    private void checkstartWallConnection(){
        final SharedPreferences settings = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);

        this.ap.wallslot=settings.getInt("wallslot",0);

        if (this.ap.wallslot>0 && this.myslot==1){
            Eventlog.Logerror(4,"Player","WSP wall enabled start directcommand");
            Wallenabled=true;

            command = new Directcommand(context);

            final String wallmaster;
            wallmaster = settings.getString("wallmaster", null);

            String myipv4 = Utilsnet.getIPAddress(true);

            Eventlog.Logerror(3,"Player","WSP ip:" + myipv4 + " wallmaster ip:" +wallmaster,"");

            // A missing wallmaster preference makes this comparison false, so the device becomes a
            // follower.
            if (myipv4.equals(wallmaster)){

                Wallmaster = true;
                Eventlog.Logerror(4,"Player","Wallmaster=true");

                command.setCommandListener(new Directcommand.CommandListener() {
                    @Override
                    public void onCommand(Directcommand.CommandEvent event) {
                        // The first command from any follower marks the wall as synchronised.
                        if (!Wallsync) Wallsync=true;

                        switch (event.getCommand()){
                            case "PLAYLIST":
                                // the playlist is received but not processed
                                break;

                        }
                    }
                });

                command.Listen();
            }
            else {

                // Follower side: on every connection the show time is cleared, a new command
                // listener and new timing and start threads are created, and the playlist is sent.
                command.setDataEventListener(new Directcommand.BigscreenEventListener() {
                    @Override
                    public void BigscreenConnected() {
                        //BigscreenConnected
                        Nextshowtime = 0;
                        Eventlog.Logerror(4, "Player", "BigscreenConnected");

                        command.setCommandListener(new Directcommand.CommandListener() {
                            @Override
                            public void onCommand(Directcommand.CommandEvent event) {
                                switch (event.getCommand()) {
                                    // ITM carries the master's next parent item ID and its next
                                    // show time in master time. Example: a master time of 50,000
                                    // with an offset of 2,500 becomes 52,500 locally. A result
                                    // more than a second in the past, or a master value of 0 or
                                    // less, resets Nextshowtime to 0, and an ID of 0 or less is
                                    // only logged.
                                    case "ITM":
                                        //master pani meile andmed
                                        int masterprepitem = Integer.parseInt(event.getParameter());
                                        if (masterprepitem > 0)
                                            NextparentitemID = masterprepitem;
                                        else
                                            Eventlog.Logerror(null, "Player", "ITM masterprepitem:" + masterprepitem);

                                        long masternextshowtime = Long.parseLong(event.getParameter2());

                                        if (masternextshowtime > 0) {
                                            Nextshowtime = masternextshowtime + Mastertimedelta;
                                            Eventlog.Logerror(null, "Player", "ITM receive Nextshowtime: " + Nextshowtime);

                                            if (Nextshowtime + 1000 < SystemClock.elapsedRealtime()) {
                                                Eventlog.Logerror(null, "Player", "ITM Nextshowtime+1s<SystemClock.elapsedRealtime() Nextshowtime reset 0");
                                                Nextshowtime = 0;
                                            }
                                        } else {
                                            Eventlog.Logerror(null, "Player", "ITM masterNextshowtime<=0 Nextshowtime reset 0");
                                            Nextshowtime = 0;
                                        }

                                        break;

                                    // PNG carries the time the ping was sent; half the round trip
                                    // is only logged.
                                    case "PNG":
                                        //kui käsk PING
                                        long lts = Long.parseLong(event.getParameter());
                                        long t6 = SystemClock.elapsedRealtime() - lts;
                                        Eventlog.Logerror(null, "Player", "Deltatime:" + t6 / 2);
                                        break;

                                    case "MTM":

                                        // The formula treats t1 as the local send time, t21 and
                                        // t31 as the master's receive and reply times, and t4 as
                                        // the local receive time. The offset is ((t1 - t21) + (t4
                                        // - t31)) / 2, local minus master. Example: t1 1,000, t21
                                        // 5,000, t31 5,004 and t4 1,010 give a half round trip of
                                        // 5 and an offset of -3,997.
                                        long t1 = Long.parseLong(event.getParameter());

                                        long t21 = Long.parseLong(event.getParameter2());
                                        long t31 = Long.parseLong(event.getParameter3());

                                        long t4 = SystemClock.elapsedRealtime();


                                        long d1 = t4 - t1;    //pingi pikkus
                                        long usedTime = d1 /2;  //see on kasutlik
                                        long serverwaittime = t31 - t21;
                                        long d =d1 - serverwaittime;    //tegelik ping pikkus

                                        long mastertimedelta = (-(t21 - t1 + t31 - t4)) / 2;

                                        long mastertimedelta2 = t1 - t21 - usedTime;

                                        // A sample is accepted when its half round trip is under
                                        // 20 ms or under the best so far, or when its offset
                                        // differs from the average by more than 1,000 ms with a
                                        // half round trip under 1,000 ms. Accepted samples set the
                                        // new best and enter the average; the rest only update the
                                        // latency shown. Example: with a best of 30, a 40 ms
                                        // sample near the average is skipped and a 25 ms one is
                                        // accepted.
                                        if (usedTime >= deltamin && usedTime >= 20 && (Math.abs(mastertimedelta-Mastertimedelta)<=1000 || usedTime>=1000)) {
                                            //läheb suuremaks, jätame vahele
                                            Eventlog.Logerror(null, "Player", "D:" + usedTime + " D2:" + d
                                                    + " T1:" + t1  + " T2:" + t21 + " T3:" + t31 + " T4:" + t4 + " MTD:" + mastertimedelta + " MTD2:" + mastertimedelta2);
                                            ap.wallMonitorData.setCurrentLatency((int) usedTime);

                                        } else {
                                            deltamin = usedTime;
                                            Mastertimedelta = AverageMastertime(mastertimedelta);

                                            Eventlog.Logerror(null, "Player", "new Delta SELECTED D:" + usedTime + " D2:" + d
                                                    + " T1:" + t1 + " T2:" + t21 + " T3:" + t31 + " T4:" + t4 + " MTD:" + Mastertimedelta + " MTD2:" + mastertimedelta2);
                                            ap.wallMonitorData.setLatency((int) usedTime);
                                        }

                                        break;
                                }


                            }
                        });


                        //küsime regulaarsete ajavahemikega (5s) masterist Master Timedelta
                        mtmthread = new Thread(new Runnable() {
                            public void run() {
                                //mastertimedelta
                                while (CLOSING == false && Thread.currentThread().isInterrupted() == false) {
                                    try {
                                        long currt = SystemClock.elapsedRealtime();
                                        command.SendCommand("MTM", String.valueOf(currt), 0);

                                        //pane uni 5s
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                    }

                                }
                            }
                        }, "WS-mtm-thread");
                        mtmthread.start();


                        //kui ITM on vastuseks null ehk 0, siis küsime STM
                        startthread = new Thread(new Runnable() {
                            // While the show time is unknown or already past, asks for ITM and
                            // STM, and waits a second if the show time is still 0. Answers arrive
                            // through the command listener, which changes Nextshowtime from there.
                            public void run() {

                                while ((Nextshowtime==0 || Nextshowtime < SystemClock.elapsedRealtime()) && CLOSING == false && Thread.currentThread().isInterrupted() == false) {
                                    //küsime masterist ITM, med data (got ITM)
                                    //kui vastus 0, siis küsime STM
                                    //ootame kuni Nextshowtime>SystemClock.elapsedRealtime()
                                    command.SendCommand("ITM", null, 0);
                                    command.SendCommand("STM", null, 0);

                                    if (Nextshowtime == 0) {
                                        Eventlog.Logerror(4, "Player", "Nextshowtime ==0 after STM wait 1s");
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    Eventlog.Logerror(null, "Player", "start thread nextshowtime:" + Nextshowtime + " (" + ((float) (SystemClock.elapsedRealtime() - Nextshowtime) / (float) 1000) + "s)");
                                }

                                Eventlog.Logerror(null, "Player", "leave start thread nextshowtime:" + Nextshowtime + " (" + ((float)(SystemClock.elapsedRealtime()-Nextshowtime)/(float)1000) + "s)");

                                // Reached only when Nextshowtime lies in the future, or when the
                                // thread is closing or interrupted.
                                Wallsync = true;
                            }
                        }, "WS-wall-start");
                        startthread.start();


                        SendPlaylist();
                    }

                    @Override
                    public void onConnectionRetry(Directcommand.SessionEvent event) {

                        final SharedPreferences settings = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
                        final String wallmaster;
                        wallmaster = settings.getString("wallmaster", null);

                        Eventlog.Logerror(4, "Player", "Directcommand setServerIP(" + wallmaster + ")");

                        // Every retry reads the master address again, so a changed preference is
                        // used on the next attempt.
                        command.setServerIP(event.getSessionID(), wallmaster);
                    }

                    @Override
                    public void BigscreensLoaded(Directcommand.BigscreenEvent event) {

                    }

                    @Override
                    public void BigscreenDisconnected() {

                    }
                });

                command.Connect(wallmaster, true);
            }
        }
    }

    /**
     * Returns a clone of the first built item with this ID, or null when none matches or cloning
     * fails.
     */
    public Playeritem getItem(int ItemID){
        int itemssize=playerItems.Items.size();
        for (int i = 0; i < itemssize; i++) {
            Eventlog.Logerror(4,"Player","Items: " + playerItems.Items.get(i).ItemID );
            if (playerItems.Items.get(i).ItemID == ItemID){
                try {
                    return playerItems.Items.get(i).Clone();

                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return null;
    }

    /**
     * Returns a clone of the first built item with an enabled any-touch trigger, or null.
     */
    public Playeritem getAnyTouchItem(){
        int itemssize=playerItems.Items.size();
        Playeritem riitem = null;
        for (int i = 0; i < itemssize; i++) {
            Eventlog.Logerror(4,"Player","Items: " + playerItems.Items.get(i).ItemID );
            if (playerItems.Items.get(i).AnyTouchTriggerEnabled()){
                try {
                    riitem=playerItems.Items.get(i).Clone();
                    break;

                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        if (riitem!=null){
            Eventlog.Logerror(4,"Player","getAnyTouchItem:" + riitem.ItemID );
        }
        else {
            Eventlog.Logerror(4,"Player","getAnyTouchItem: NULL" );
        }

        return riitem;
    }

    /**
     * Sends the parent IDs of PlayItems in order, comma separated, e.g. 12,15,12. The text is
     * built on every device but sent only by a wall follower.
     */
    public void SendPlaylist(){

        StringBuilder plids= new StringBuilder();
        for (Playeritem item:playerItems.PlayItems){

            if (plids.length() > 0) plids.append(",");
            plids.append(item.ParentitemID);
            Eventlog.Logerror(null,"Player","WSP sendplaylist itemid:" + item.ItemID);
        }
        if (Wallenabled && !Wallmaster && command!=null) {
            command.SendCommand("PLAYLIST", plids.toString(), 0);
        }
    }

    public void setPlaypercent(float playpercent) {
        this.playpercent = playpercent;
    }

    public float getPlaypercent() {
        return playpercent;
    }

    /**
     * Matches UIDs ignoring case, under the playerItems lock; returns -1 when none matches.
     */
    public int getItemID(String UID){
        synchronized(playerItems){
            for (Playeritem item:playerItems.Items){
                if (item.ItemUID.equalsIgnoreCase(UID))
                    return item.ItemID;
            }
        }

        return -1;
    }

    /**
     * Builds JSON text for the trigger-playable items of PlayItems. Each entry has the UID and a
     * thumbnail address under the hostdownload preference: host h and video a.mp4 give
     * h/tn2X_a.jpg, while other types get an image named by their type value. Counting stops once
     * it exceeds 100, so at most 101 entries are listed; an empty playlist gives [].
     */
    public String getPlaylist(){
        String ret =  "[";

        SharedPreferences downloadpreferences = context.getSharedPreferences("ee.melvenia.travelmm.options", android.content.Context.MODE_PRIVATE);
        String host = downloadpreferences.getString("hostdownload","");

        int cnt=0;
        for (Playeritem item:playerItems.PlayItems){
            if (item.ValidToTriggerPlay()){

                ret = ret + "{\"id\":\"" + item.ItemUID + "\",\"thumb\":\"" + host + "/" + "tn2X_";

                if (item.TypeID==Itemtype.PLAYERVIDEO || item.TypeID==Itemtype.PLAYERPICTURE){
                    ret = ret + item.Filename.replace(".mp4",".jpg");
                }
                else {
                    ret = ret + "type" + item.TypeID.getValue() + ".png";
                }

                ret = ret + "\"},";

                cnt++;
            }

            if (cnt > 100) break;
        }

        // drop the trailing comma
        if (ret.endsWith(",")) ret= ret.substring(0,ret.length()-1);

        ret = ret + "]";

        return ret;
    }

    /**
     * Returns the live object, which is also the lock the player takes while rebuilding and
     * choosing items.
     */
    public Playeritems getPlayerItems() {
        return playerItems;
    }

    /**
     * Asks the master for its ITM data. The answer arrives through the ITM case, and command must
     * exist.
     */
    public void getMasterdata(){
        long currt = SystemClock.elapsedRealtime();
        command.SendCommand("ITM", null, 0);
    }

    public void checkDirectcommandConnection(){


    }

	/**
	 * Loop plan of one dynamic playlist. Entries are spread over LoopCount loops, weighted items
	 * get copies in proportion to their share, and fillers top up each loop until it exceeds
	 * DesiredDuration divided by LoopCount.
	 */
	private class DynPlayerItems {
		
		/**
		 * Loop count estimated by CheckDynamicPlaylist; it limits how far entries at high
		 * positions are moved to later loops.
		 */
		public int LoopSizeMax;
		/**
		 * Number of loops, recomputed during planning as the highest loop number in use.
		 */
		public int LoopCount;
		/**
		 * Desired total duration read from the database for this playlist; it is 0 until
		 * setPlaylistID runs.
		 */
		public int DesiredDuration = 0;
		public volatile ArrayList<DynPlayerItem> Items = new ArrayList<DynPlayerItem>();
		public int PlaylistID;
		
		
		/**
		 * Round-robin position of nextFillerItem in Items, kept across calls so that fillers take
		 * turns.
		 */
		private int fillerindex = -1;
		/**
		 * Stores the ID and reads the playlist's desired duration with an adapter that is opened
		 * and closed here.
		 */
		public void setPlaylistID(int playlistId){
			PlaylistID = playlistId;
			ItemDbAdapter itemDbAdapter = new ItemDbAdapter(Player.this.context);
			itemDbAdapter.open();
			DesiredDuration = itemDbAdapter.getDesiredDuration(playlistId, 0, 0);
			itemDbAdapter.close();
		}

		//looping konto hospon itemrepeat ka sama
		public void makeDynamicPlaylist(){
			// Arranges the entries in steps. Repeats become copies in later loops, weighted items
			// get per-loop copies, and unweighted entries are numbered within their loops.
			// Overflowing positions then move to later loops, equal-repeat entries in the first
			// half are spread out, and fillers top up each loop. A final sort by loop and position
			// gives the play order.
			Eventlog.Logerror( null, "Player", "dyn makeDynamicPlaylist");
			
			Eventlog.Logerror( null, "Player", "dyn Items size:"+Items.size());
			LoopCount = 1;
			int loopDurations = 0;
			int weighttotal = 0;
			
			//m??rame ringide koguk??sused (v.a. must) ning loopcount
			for (DynPlayerItem item : new ArrayList<DynPlayerItem>(Items)){
				if (item.Weight == 0 && item.LoopNumber > 0){
					loopDurations += item.Duration; 
					if (item.Repeats > LoopCount)
						LoopCount = item.Repeats;
				}
				weighttotal += item.Weight;
		
				//dublitseme faili repeat)-1 kordi
				for (int a = 2; a <= item.Repeats; a++) {
					if (item.Weight == 0){
						if (item.LoopNumber > 0)
							loopDurations += item.Duration;
						Items.add( new DynPlayerItem(item.ItemID, item.Repeats, item.Duration, a, 0, item.Weight));
					}
				}
			}


			//m??rame kaalul lisamise kogusid lisame ringidele
			for (DynPlayerItem item : new ArrayList<DynPlayerItem>(Items)){
				if (item.Weight > 0){
					
					//leiame, mitu esinemist see peaks olema
					int count = (int)(((float)loopDurations * 100f / (100f-(float)weighttotal) * (float)item.Weight/100f)) / item.Duration / LoopCount;
					
					boolean hasweighted = false;
					for (int b = 1; b <= LoopCount; b++) {
						int looppos = 0;
						for (int c = 1; c <= count; c++) {
							looppos ++;
							Items.add( new DynPlayerItem(item.ItemID, item.Repeats, item.Duration, b, looppos, item.Weight));
							hasweighted = true;
						}
					}
					// The original entry is dropped only when copies were made; with a count of 0
					// it stays in place with position 0.
					if (hasweighted)
						Items.remove(item);
				}
			}

			//reastame arvutuslikud loopsize, korratud loopposid ei tohi olla
			Collections.sort(Items, new DynPlayerItemChainedComparator(new LoopNumberComparatorAsc(), new RepeatComparatorDesc()));
			
			int position = 0;
			int prevlooppos = -1;
			for (DynPlayerItem item : Items){
				if (item.LoopNumber > 0 && item.Weight == 0){
					if (item.LoopNumber == prevlooppos)
						position ++;
					else
						position = 1;
					item.LoopPos = position;
					
					prevlooppos = item.LoopNumber;
				}
			}
			
			//peale looppositioonide m????ramist siis taas +- saab tekkida ka looppos > looploopsize
			Collections.sort(Items, new DynPlayerItemChainedComparator(new LoopNumberComparatorAsc(), new LoopPosComparatorAsc()));
			// An entry whose position exceeds LoopSizeMax moves to the mirrored loop, LoopSizeMax
			// minus its loop plus 1, after that loop's last position, when that loop is later than
			// its own. Example: with LoopSizeMax 3, loop 1 position 4 goes to loop 3.
			for (DynPlayerItem item : Items){
				int loop = LoopSizeMax - (item.LoopNumber) + 1;
				
				if (item.LoopNumber > 0 && loop > item.LoopNumber){
					if (item.LoopPos > LoopSizeMax){
						int newLooppos = getLoopPosMax(loop)+1;
						item.LoopNumber = loop;
						item.LoopPos = newLooppos;
					}
				}
			}
			
			
			//kaotame arvutuslikud loopsize, paneme uued loopsizeks loopposid. loopcount
			Collections.sort(Items, new DynPlayerItemChainedComparator(new LoopPosComparatorAsc(), new LoopNumberComparatorAsc()));
			LoopCount = 1;			
			for (DynPlayerItem item : new ArrayList<DynPlayerItem>(Items)){
				if (item.LoopNumber > LoopCount){
					LoopCount = item.LoopNumber;
				}
			}
			
			// Half the loops, rounded down, e.g. 5 loops give 2. Only entries in these first loops
			// are moved.
			int poolloope = (int)Math.floor((float)LoopCount / 2);
			
			Eventlog.Logerror( null, "Player", "dyn loopcount:"+LoopCount + " poolloope:"+poolloope);

			int prevrepeats = -1;
			prevlooppos = -1;
			for (DynPlayerItem item : Items){
				if (item.LoopNumber > 0){					
					// An entry is a candidate when it shares its position with the entry before it
					// in position-then-loop order. It moves when that entry has the same repeats,
					// fq (loop count divided by how many entries with this repeat count sit at
					// this position) is at least 1.5, and the target loop stays within LoopCount.
					// Example: 4 loops and two repeat-2 entries at position 1 give fq 2, so the
					// one in loop 2 moves to loop 4.
					boolean doit = item.LoopNumber <= poolloope & prevlooppos == item.LoopPos;
					
					if (doit){
						int c = getRepeatCountinLoopPos(item.Repeats, item.LoopPos);
						float fq = (float)LoopCount / (float)c;
						
						
						
						Eventlog.Logerror( null, "Player", "dyn CHECK TO MOVE itemid:"+item.ItemID+" r:"+item.Repeats+ " LOOP:"+item.LoopNumber+" POS:"+item.LoopPos+" fq:"+fq);
						if (prevrepeats == item.Repeats  && fq >= 1.5 ){
							int moveaway = (int)fq;
							if (item.LoopNumber + moveaway <= LoopCount){
								Eventlog.Logerror( null, "Player", "dyn MOVE TO itemid:"+item.ItemID+" r:"+item.Repeats+ " LOOP:"+item.LoopNumber+" POS:"+item.LoopPos+" fq:"+fq+" moveaway:"+moveaway);
								moveto(item, moveaway);
							}
						}
						
						Eventlog.Logerror( null, "Player", "dyn itemid:"+item.ItemID+" r:"+item.Repeats+ " LOOP:"+item.LoopNumber+" POS:"+item.LoopPos);
					}
				}
				
				
				prevlooppos = item.LoopPos;
				prevrepeats = item.Repeats;
			}
			
			
			//lisame fillerid
			addFiller();
			
			//sorteerime
			Collections.sort(Items, new DynPlayerItemChainedComparator(new LoopNumberComparatorAsc(), new LoopPosComparatorAsc()));
			
		}
		
		
		/**
		 * Each loop gets fillers, taken round robin, until its duration exceeds DesiredDuration
		 * divided by LoopCount. Example: a share of 60 and a 45 s loop with 10 s fillers: 45 and
		 * 55 are not above 60, so two fillers are added and the loop ends at 65. Added fillers
		 * carry repeats 0 and their loop number, so they are never picked as fillers again. With
		 * no filler entries nothing is added, and errors are logged.
		 */
		private void addFiller(){
			try {
				//lisame jupid. iga loop peab olema v???rtusega loopsize
				if (LoopCount > 0){
					int loopsize = DesiredDuration / LoopCount;
					
					DynPlayerItem fillerItem = nextFillerItem();
					if (fillerItem != null){
						for (int i=1; i <= LoopCount; i++){
							int iterations = 0;
							// Condition is the duration of loop i against its share. The 1000
							// cap per loop stops zero-duration fillers from looping forever.
							while (getLoopDuration(i) <= loopsize && iterations < 1000){
								// Each filler goes after the current last position of its loop.
								Items.add( new DynPlayerItem(fillerItem.ItemID, 0, fillerItem.Duration, i, getLoopPosMax(i)+1, fillerItem.Weight));
								fillerItem = nextFillerItem();
								iterations++;
							}
						}
					}
				}
			}catch(Exception e){ Eventlog.Logerror(0, "Player", "addFiller", e.getMessage()); }

			
		}
		/**
		 * Sums the durations of one loop's entries; -1 sums every entry outside loop 0.
		 */
		private int getLoopDuration(int looppos){
			int duration = 0;
			for (DynPlayerItem item : Items){
				if (item.LoopNumber == looppos || (looppos == -1 && item.LoopNumber > 0)){
					duration += item.Duration;
				}
			}
			return duration;
		}
		/**
		 * Moves fillerindex forward, wrapping, to the next loop 0 entry. It returns null at once
		 * when there is none; otherwise the search always finds one.
		 */
		private DynPlayerItem nextFillerItem(){
			DynPlayerItem ret = null;
			int fillercount = getFillerCount();
			
			if (fillercount > 0){
				while (ret == null){
					fillerindex ++;
					if (fillerindex >= Items.size())
						fillerindex = 0;
		
					if (Items.get(fillerindex).LoopNumber == 0)
						ret = Items.get(fillerindex);
				}
			}
			return ret;
		}
		private int getFillerCount(){
			int fillercount = 0;
			for (DynPlayerItem moveItem : Items){
				if (moveItem.LoopNumber == 0)
					fillercount++;
			}
			return fillercount;
		}
		/**
		 * Highest position in the given loop, or 0 when the loop is empty.
		 */
		private int getLoopPosMax(int loopNumber){
			int ret = 0;
			for (DynPlayerItem moveItem : Items){
				if (moveItem.LoopNumber == loopNumber && moveItem.LoopPos > ret)
					ret = moveItem.LoopPos;
			}
			return ret;
		}
		/**
		 * Counts entries at this position with this repeat count, across all loops.
		 */
		private int getRepeatCountinLoopPos(int repeat, int loopPos){
			int ret = 0;
			for (DynPlayerItem moveItem : Items){
				if (moveItem.LoopPos == loopPos && moveItem.Repeats == repeat)
					ret ++;
			}
			return ret;
		}
		/**
		 * Moves the target dist loops later. If another entry holds the same position in that
		 * loop, the two swap loop numbers; otherwise only the target moves.
		 */
		private void moveto(DynPlayerItem targetitem, int dist){			
			DynPlayerItem swapitem = null;
			for (DynPlayerItem moveItem : Items){
				if (moveItem.LoopPos == targetitem.LoopPos){
					if (moveItem.LoopNumber == targetitem.LoopNumber + dist){
						swapitem = moveItem;
						break;
					}
				}
			}
			if (swapitem != null){
				int tmp = swapitem.LoopNumber;
				swapitem.LoopNumber = targetitem.LoopNumber;
				targetitem.LoopNumber = tmp;
			}
			else
				targetitem.LoopNumber += dist;
		}
		
		/**
		 * Applies its comparators in order and returns the first non-zero result, so later
		 * comparators only break ties.
		 */
		public class DynPlayerItemChainedComparator implements Comparator<DynPlayerItem> {
		    private List<Comparator<DynPlayerItem>> listComparators;

		    @SafeVarargs
			public DynPlayerItemChainedComparator(Comparator<DynPlayerItem>... comparators) {
		        this.listComparators = Arrays.asList(comparators);
		    }

			@Override
			public int compare(DynPlayerItem item1, DynPlayerItem item2) {

	                for (Comparator<DynPlayerItem> comparator : listComparators) {
	                    int result = comparator.compare(item1, item2);
	                    if (result != 0)
	                        return result;
	                }
	                return 0;

			}
		}		
		private class LoopNumberComparatorAsc implements Comparator<DynPlayerItem> {
		    @Override
		    public int compare(DynPlayerItem item1, DynPlayerItem item2) {
		        int a1 = item1.LoopNumber;
		        int a2 = item2.LoopNumber;
		        return a1 - a2;
		    }
		}		
		private class LoopPosComparatorAsc implements Comparator<DynPlayerItem> {
		    @Override
		    public int compare(DynPlayerItem item1, DynPlayerItem item2) {
		        int a1 = item1.LoopPos;
		        int a2 = item2.LoopPos;
		        return a1 - a2;
		    }
		}
		/**
		 * Descending order: entries with more repeats sort first.
		 */
		private class RepeatComparatorDesc implements Comparator<DynPlayerItem> {
		    @Override
		    public int compare(DynPlayerItem item1, DynPlayerItem item2) {
		        int a1 = item1.Repeats;
		        int a2 = item2.Repeats;
		        return a2 - a1;
		    }
		}

	}

    /**
     * Throws t unchanged. The unchecked cast lets callers rethrow any throwable without declaring
     * it, and the return type only allows writing throw rethrow$(t).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
    }

}
