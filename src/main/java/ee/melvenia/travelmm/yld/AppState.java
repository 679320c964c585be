/*
 * Holds the app's in-memory state as one Application instance whose public fields other code reads
 * and writes directly. It keeps a list of item states with one entry per ItemID, plus an
 * error-event log and a usage log, each capped at 5000 entries. The log methods lock on the list
 * objects themselves, and after adding an entry they may call Eventlog.Send or Usage.Send once
 * enough time has passed since the last recorded send. onCreate stores the application context in
 * a static field, read by getAppContext, and builds two wake locks that it does not acquire.
 */
package ee.melvenia.travelmm.yld;

import android.app.Application;
import android.app.FragmentManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Usage;
import ee.melvenia.travelmm.obj.ErrorEvent;
import ee.melvenia.travelmm.obj.ItemState;
import ee.melvenia.travelmm.obj.UsageEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 *	AppState klass on mõeldud mälusiseste muutujate hoidmiseks.
 *
 * */
public class AppState extends Application {
	public Location location;		// viimane salvestatud asukoht
    public Context mycontext;
    public boolean systemserviceinstalled = false;

	public long  serverdatetime = 0; 	// serveri kellaaja salvestamine

	public int cpuusage = -1;
	public int memusage = -1;

    public int stat_commandservice_start = 0;
    public int stat_netquery_start = 0;
    public int stat_netquery_end = 0;

    public boolean streamproxyactive = false;
	
	public long wallloopitemdelta = 0;
	public int wallslot = 0;
	
	/**
	 * Error events. Entries with EventID 10000 or more are stored without the cap and saved at
	 * once. Other entries are kept only while fewer than 5000 are stored.
	 * updateWSHttpRequestStatus looks up entries with EventID 10001 by their Description.
	 */
	private volatile ArrayList<ErrorEvent> logevents = new ArrayList<>(); // sündmuste logi
    /**
     * Usage events, capped at 5000 by addLogusage. Entries whose Status is below 1000 count as
     * sent in getSentLogusageCount.
     */
    private volatile ArrayList<UsageEvent> logusage = new ArrayList<>(); // kasutuslogi

	public long  startvideostart= 0;
	public long lastframetime = 0;
	
	public boolean  loop = false;
	public boolean loopprepared = false;
	
	public volatile boolean BTstarted = false;
	public volatile ScanCallback mScanCallback = null;
	
	
	private static Context context;
	private MediaPlayer audioplayer = null;
	private MediaPlayer movieplayer = null;
	private MediaPlayer videoplayer = null;

	public boolean PLAYERACTIVE = false;
	public volatile int MODE = -1;
	public boolean APPSTARTED = false;
	public boolean gpsconnected = false;
	public boolean gpsenabled = false;
	public boolean wsiotconnected = false;
	public boolean wsiotenabled = false;
	public int currentlanguageid = 2;
	public boolean manuallanguage = false;
	public boolean STANDBY = false;
	public String monitordata = null;
	public int displaystate = -1;
	public int fullwidth = 0;
	public int fullheight = 0;
	public boolean DISPLAYMANUALOVERRIDE = false;
	public WallMonitorData wallMonitorData = new WallMonitorData();
	public PowerManager.WakeLock screen_wakelock_off = null;
	public PowerManager.WakeLock screen_wakelock_on = null;
	public int loglevel = 0;
	public String switcheffect = "";
	public boolean wrongclocksent = false;
	public boolean infiniteplay = false;

	public int camera_image_width = 1280; 
	public int camera_image_height = 720;
	public String camera_flash_mode = "AUTO"; 
	public String camera_focus_mode = "AUTO"; 
	public int camera_compress_quality = 50;
	public int camera_autoclose = 1;
	public String camera_label = "{key}";
	public boolean camera_watermark = false;
    public boolean camera_photoaccept = false;

    public boolean touch_forward = false;
    public boolean touch_backward = false;
    public boolean touch_zoom = false;
    public int touch_zoommax = 3;
    public int touch_zoomdoubletap = 2;
    public int touch_backwardtime = 2;
    public boolean touch_fullscreen = true;
    public boolean touch_contentbrowse = true;

    public int requestlocation = -1;
	public int requestbluetooth = -1;
	public int bluetoothmode = 1;
	public boolean beackoncheckongoing = false;
	public long lastbeacontime = 0;
	public String lastbeaconmac = null;
	public int requestwifi = -1;
	public int requestnfc = -1;

	public int statuslocation = -1;
	public int statusbluetooth = -1;
	public int statuswifi = -1;
	public int statusnfc = -1;

	public int remotecontrol = 0;
	public boolean matchdisplay = false;
	public boolean wsvideoplayer = false;
	public boolean onevideoplayer = false;
	public boolean displaysettingsread = false;
	public int audiovolume = 0;
	public int audiovolumelineout = 0;
	public int useraudiovolume = -1;
	public boolean headsetaudioonly = true;
	public boolean batteryview = true;
	public String safetypin = "";
	public boolean safetylock = true;
	public boolean safetylockdisabled = false;
	public long safetylockdisabledtime = 0;
	public int safetylockcount = 0;
	public long safetylocktouchtime = 0;
	public boolean isSafetylockthreadrunning = false;

	public boolean modechangeactive = false;
	public int preperrorcount = 0;
	public long lastpreprecoveryreboot = 0;

	public long netlosttime = 0;
    public int netrecovery = 0;
	
	/**
	 * Holds at most one ItemState per ItemID, because setItemstate replaces an existing match
	 * instead of adding a second one.
	 */
	private ArrayList<ItemState> itemstates = new ArrayList<>();

	public boolean isConnected = false;
    public int ConnectionFailcount = 0;

    public volatile int systemservicemessagecount = 0;
    public long lastscreenshot = 0;
    public long lastcommandservicestart = 0;
    public int commandservicestartcount = 0;
    public boolean commandrunning = false;

	/**
	 * addLogevent compares lasteventlogsent with SystemClock.elapsedRealtime, while addLogusage
	 * compares lastusagelogsent with wall-clock Calendar millis, so the two must be stored on
	 * those same clocks.
	 */
	public long lasteventlogsent = 0;
	public long lastusagelogsent = 0;
	
	/**
	 * Does a linear search by ItemID. A match is replaced in place, so it keeps its position;
	 * otherwise the state is appended.
	 */
	public void setItemstate(ItemState itemstate) {
		boolean found = false;
		int len = itemstates.size();
		for (int i=0; i<len; i++) {
			if(itemstates.get(i).ItemID==itemstate.ItemID) {
				itemstates.set(i, itemstate);
				found = true;
				break;
			}
		}
		if (!found) itemstates.add(itemstate);
	}
	
	/**
	 * Returns the stored object itself when found. Otherwise it returns a fresh ItemState(itemid,
	 * 0, 0) that is not added to the list, so changes to it are lost unless it is passed to
	 * setItemstate.
	 */
	public ItemState getItemstate(int itemid) {
		ItemState state = new ItemState(itemid, 0, 0);
		int len = itemstates.size();
		for(int i=0; i<len; i++) {
			if (itemstates.get(i).ItemID==itemid) {
				state = itemstates.get(i);
				break;
			}
		}
		return state;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// getAppContext returns null until this line has run.
		AppState.context = getApplicationContext();

        // Any exception leaves one or both wake-lock fields null.
        try {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);    
        // The "on" lock requests a bright screen and wakes the display when acquired; the "off"
        // lock is partial, which keeps the CPU running while the screen may turn off.
        screen_wakelock_on = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
        								PowerManager.ACQUIRE_CAUSES_WAKEUP, "wiscreen_on");
        screen_wakelock_off = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wiscreen_off"); 
        } catch(Exception e)
        {}
	}

	public static Context getAppContext() {
		return AppState.context;
	}
	
	public MediaPlayer getAudioPlayer(){
		return audioplayer;
	}

	public void setAudioPlayer(MediaPlayer mp){
		audioplayer = mp;
	}

	public MediaPlayer getMoviePlayer(){
		return movieplayer;
	}

	public void setMoviePlayer(MediaPlayer mp){
		movieplayer = mp;
	}

	public MediaPlayer getVideoPlayer(){
		return videoplayer;
	}

	public void setVideoPlayer(MediaPlayer mp){
		videoplayer = mp;
	}

	public static FragmentManager fragmentManager;
	
	public synchronized int getLogeventCount(){
		return logevents.size();
	}
	
	public synchronized int getLogusageCount() {return logusage.size();}

    /**
     * Locks the same list object that addLogusage locks while adding.
     */
    public int getSentLogusageCount () {
        int count = 0;

        synchronized (logusage) {
            for (UsageEvent event : logusage) {
                // staatus alla 1000 loetakse saadetuks
                if (event.Status() < 1000) count++;
            }
        }

        return count;
    }

	public void addLogevent(ErrorEvent logevent){
		if(logevent!=null) {
			synchronized(logevents) {
                // Entries at or above 10000 bypass the 5000 cap and are saved immediately.
                if (logevent.EventID() >= 10000) {
                    logevents.add(logevent);
                    Eventlog.saveEvents(); // salvestab sündmused
                } else { // muid sündmusi kuni 5000
                    // The cap is checked inside the list lock. With 4999 stored, the event is
                    // added and the count becomes 5000; after that, events below 10000 are dropped
                    // without notice.
                    if (getLogeventCount() < 5000) logevents.add(logevent);
                }
            }
			// && binds tighter than ||. A send happens once more than 1,740,000 ms have passed
			// since the last send, or once more than 10,000 ms have passed if EventID is positive.
			// Example: with lasteventlogsent 0 and currtime 15000, EventID 5 sends but EventID 0
			// does not until currtime passes 1,740,000.
			long currtime = SystemClock.elapsedRealtime();
			if(currtime > lasteventlogsent + 1740000 || logevent.EventID() > 0 &&
					currtime > lasteventlogsent + 10000) { 
				Eventlog.Send();
			}
		} else Log.d("APP", "logevent==null");
	}
	
	public void addLogusage(UsageEvent logusage1){
		// The count is read before the lock. Once 5000 entries are stored, new usage events are
		// dropped and no send is triggered from here.
		if(getLogusageCount() < 5000) {
            synchronized (logusage) {
                logusage.add(logusage1);
            }
            // Uses 1,800,000 ms measured on the wall clock, so a change to the system clock shifts
            // when the next send happens.
            if(Calendar.getInstance().getTimeInMillis() > lastusagelogsent + 1800000) // 30 min periood
				Usage.Send();
		}
	}
	
	/**
	 * Returns the live internal list, not a copy. The methods here synchronize on this same
	 * object.
	 */
	public ArrayList<ErrorEvent> getLogEvent(){
		return logevents;
	}
	
	public ArrayList<UsageEvent> getLogUsage() {
		return logusage;
	}

    /**
     * Finds the first entry with EventID 10001 whose Description equals path. A status of 1
     * removes that entry, and any other status is stored on it. The break right after the removal
     * keeps the loop from stepping the iterator again. path must not be null, and the result tells
     * whether a match was found.
     */
    public boolean updateWSHttpRequestStatus (String path, int status) {
        synchronized (logevents) {
            boolean success = false;

            for (ErrorEvent log : logevents) {
                if ((path.equals(log.Description())) && log.EventID() == 10001) {
                    if (status != 1) log.setStatus(status);
                    else logevents.remove(log);
                    success = true;
                    break;
                }
            }

            return success;
        }
    }
}
