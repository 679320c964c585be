/*
 * Acts as the app's launcher and mode dispatcher. On creation it loads stored settings into the
 * shared application state, starts the background services and registers several broadcast
 * receivers, then opens the screen for the stored mode. Every mode switch in this class goes
 * through ModeChange, which launches the matching screen, stores the new mode in the application
 * state, and starts or stops a heartbeat watchdog thread for the player. Mode changes come from
 * the command-service broadcast, the remote-control stream proxy, permission and login results,
 * and onResume. The receivers and the watchdog share fields with each other and are all released
 * in onDestroy.
 */
package ee.melvenia.travelmm.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.data.DatabaseHelper;
import ee.melvenia.travelmm.data.DatabaseManager;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.JoinServer;
import ee.melvenia.travelmm.lib.PowerConnection;
import ee.melvenia.travelmm.lib.StreamProxy;
import ee.melvenia.travelmm.lib.Usage;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.serv.BigscreenLoadService;
import ee.melvenia.travelmm.serv.WSIoTService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.MyExceptionHandler;
import ee.melvenia.travelmm.yld.Utilities;

public class Main extends Activity {

    private static final String TAG = "Main";

    public static final int SCREENSHOT_REPEAT_MILLIS = 5000;
    public static final int UPLOAD_REPEAT  = 10;
    /**
     * Written as 30*60 = 1800; the two intervals below are 8*60*60 = 28800 and 5*60*60 = 18000.
     * Unlike the fields ending in MILLIS, their names carry no unit.
     */
    public static final int SYNC_REPEAT = 30*60;
    public static final int MAINTENANCE_REPEAT = 8*60*60;
    public static final int SYSUPDATE_REPEAT = 5*60*60;
    /**
     * Not final, so any code can reassign it at runtime, unlike the constants above.
     */
    public static int COMMAND_REPEAT_MILLIS = 10000;
    public static boolean LOCALSERVER = false;
    /**
     * Set to true in onCreate and never reset in this class, so it stays true for the life of the
     * process.
     */
    public static boolean STARTED = false;
    public static long CACHEDSIZE = 0;
    public static long CACHESIZEMAX;
    public static long CACHEITEMSIZE;
    /**
     * The watchdog counts a miss when the last heartbeat is older than this value plus 1000 ms,
     * which is 6000 ms in total.
     */
    public static final int PLAYERWATCHDOGTIMEOUT = 5000; //ms
    /**
     * Request codes for onActivityResult; the two permission codes below are matched in
     * onRequestPermissionsResult.
     */
    private static final int OPTIONS = 0;
    /**
     * Read from the options file in onCreate and passed as the orientation extra to every screen
     * this activity starts.
     */
    private int ORIENTATION = 0;
    /**
     * The application object, cast in onCreate; it holds the mode, the player flags and the
     * settings shared with the other screens and services.
     */
    private AppState ap;
    private Context context;
    private static final int LOGIN = 1;
    private static final int BLANK = 2;
    private static final int REQUESTSTORAGE = 3;
    private static final int REQUESTCAMERA = 4;
    /**
     * Only created when remote control is set to 1 and no proxy is active yet in the application
     * state.
     */
    private StreamProxy streamProxy;
    private BroadcastReceiver commandserviceReceiver = null;
    private BroadcastReceiver playerwatchdogReceiver = null;
    /**
     * Non-null only while a watchdog started by ModeChange for mode 1 may still be running;
     * cleared when another mode is chosen.
     */
    private Thread playerwatchdog;
    /**
     * Written on the main thread by the heartbeat receiver and read by the watchdog thread, hence
     * volatile. It starts at 0, so before the first heartbeat every check counts as a miss.
     */
    private volatile long lastplayerheartbeat = 0;
    private BroadcastReceiver powerconnectionReceiver = null;
    private BroadcastReceiver headsetReceiver = null;

    /**
     * Handles three system-service actions: it stores monitor data, records display state and
     * starts a one-time recovery log.
     */
    private BroadcastReceiver monitorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "wiscreen.intent.action.MONITOR":
                    ap.monitordata = intent.getStringExtra("Monitor");
                    break;
                case "wiscreen.intent.action.DISPLAYSTATE":
                    // Defaults to -1 when the broadcast carries no displaystate extra.
                    ap.displaystate = intent.getIntExtra("displaystate", -1);
                    // Counts each display-state message received from the system service.
                    ap.systemservicemessagecount++;
                    Eventlog.Logerror(4,TAG,"wiscreen.intent.action.DISPLAYSTATE Displaystate: "+ap.displaystate);
                    break;
                case "wiscreen.intent.action.RECOVERY":
                    // The recoverystarted guard makes repeated recovery broadcasts log the events
                    // only once per activity instance.
                    if (!recoverystarted) {
                        recoverystarted = true;
                        Eventlog.Logerror(TAG,Event.STARTRECOVERYREBOOT);
                        Eventlog.Logerror(0,TAG,"System service started recovery reboot");
                        // The log is written out at once, because the broadcast announces a
                        // reboot.
                        Eventlog.saveEvents();
                    }
                    break;
            }
        }
    };
    /**
     * Starts false and is never reset, so only the first recovery broadcast is handled.
     */
    private boolean recoverystarted = false;
    /**
     * ModeChange sets this to true to stop the watchdog and sets it back to false just before
     * starting a new one; the loop exits when it sees true.
     */
    private boolean playerwatchdogclosing = false;

    /**
     * Startup order matters here. The application state is read first. The database and the stored
     * settings are loaded before any service starts. The receivers are registered before the first
     * ModeChange, so mode broadcasts sent by the services that were just started are not lost.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // If the cast fails, the exception is only logged and ap stays null, so the later uses of
        // ap would fail.
        try {
            ap = (AppState) getApplicationContext();
            // APPSTARTED lives in the application object, so a second creation of this activity in
            // the same process is detected and logged.
            if (!ap.APPSTARTED) {
                ap.APPSTARTED = true;
            } else {
                Eventlog.Logerror(0, TAG, "app already started");
            }
        } catch (Exception e) {
            Eventlog.Logerror(0,TAG,e.getMessage());
        }
        Eventlog.Logerror(null,TAG,"onCreate");
        Main.STARTED = true;

        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        context = this;

        // Keep awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.main);

        // The handler is installed for all threads, including the watchdog thread created later by
        // ModeChange.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        // init storage database
        DatabaseManager.initializeInstance(new DatabaseHelper(this));

        Eventlog.Logerror(null,TAG,"end db init");

        // Two private preference files are used: one holds settings such as mode and orientation,
        // and the other holds the host and the customer credentials.
        SharedPreferences options = getSharedPreferences("ee.melvenia.travelmm.options", Activity.MODE_PRIVATE);
        SharedPreferences prefs = getSharedPreferences("ee.melvenia.travelmm", Activity.MODE_PRIVATE);

        //*******************Default settings***************
        String serverUri = prefs.getString("host","");
        // When no host is stored, both the default upload host and the download host are written
        // with commit, which saves synchronously. The local variable is set as well, so this run
        // uses the default immediately.
        if (serverUri.equals("")) {
            SharedPreferences.Editor editoroptions = options.edit();
            SharedPreferences.Editor editorprefs = prefs.edit();
            editorprefs.putString("host","https://server.example/Handler.aspx");

            editoroptions.putString("hostdownload","https://server.example/files");
            editorprefs.commit();
            editoroptions.commit();
            serverUri = "https://server.example/Handler.aspx";
        }
        // Stored in a static field so that the request code can read the server address without a
        // Context.
        XMLfunctions.Server_Uri = serverUri;

        // Orientation defaults to 0 and the startup language to 2 when the keys are missing.
        ORIENTATION = options.getInt("orientation",0);
        Utilities.OrientationChange(this,ORIENTATION);
        int startuplanguageid = options.getInt("startuplanguageid",2);

        Eventlog.loadEvents();
        Usage.loadUsage();

        // All settings are read inside one try block. A stored value of the wrong type makes
        // SharedPreferences throw ClassCastException, and the keys after it keep whatever values
        // ap already held.
        try {
            ap.lastpreprecoveryreboot = options.getLong("lastpreprecoveryreboot",0);
            ap.loglevel = options.getInt("loglevel",0);
            ap.mycontext = context;
            ap.currentlanguageid = startuplanguageid; // initial language
            ap.camera_autoclose = options.getInt("camera_autoclose", 1);
            ap.camera_label = options.getString("camera_label","{key}");
            ap.camera_watermark = options.getBoolean("camera_watermark",false);
            ap.audiovolume = options.getInt("audiovolume", 0);
            ap.audiovolumelineout = options.getInt("audiovolumelineout", 0);
            // The headset receiver restores this user volume when a headset is unplugged and
            // headset-only audio is off.
            ap.useraudiovolume = ap.audiovolume;
            ap.requestbluetooth = options.getInt("requestbluetooth", -1);
            ap.bluetoothmode = options.getInt("bluetoothmode", 1);
            ap.requestlocation = options.getInt("requestlocation", 1);
            ap.requestwifi = options.getInt("requestwifi", -1);
            ap.requestnfc = options.getInt("requestnfc", -1);
            ap.remotecontrol = options.getInt("remotecontrol", 0);
            ap.safetylock = options.getBoolean("safetylock",false);
            ap.safetypin = options.getString("safetypin","223322");
            ap.headsetaudioonly = options.getBoolean("headsetaudioonly",false);
            ap.batteryview = options.getBoolean("batteryview",false);
            ap.switcheffect = options.getString("switcheffect","");
            ap.matchdisplay = options.getBoolean("matchdisplay",false);
            ap.camera_image_width = options.getInt("camera_image_width",1920);
            ap.camera_image_height = options.getInt("camera_image_height",1080);
            ap.camera_flash_mode = options.getString("camera_flash_mode","AUTO");
            ap.camera_focus_mode = options.getString("camera_focus_mode","AUTO");
            ap.camera_compress_quality = options.getInt("camera_compress_quality",85);
            ap.touch_forward = options.getBoolean("touch_forward",false);
            ap.touch_backward = options.getBoolean("touch_backward",false);
            ap.touch_zoom = options.getBoolean("touch_zoom",false);
            ap.touch_zoommax = options.getInt("touch_zoommax",3);
            ap.touch_zoomdoubletap = options.getInt("touch_zoomdoubletap",2);
            ap.touch_backwardtime = options.getInt("touch_backwardtime",3);
            ap.touch_fullscreen = options.getBoolean("touch_fullscreen",true);
            ap.touch_contentbrowse = options.getBoolean("touch_contentbrowse",false);
            ap.netrecovery = options.getInt("netrecovery", 0);
            ap.wsvideoplayer = options.getBoolean("wsvideoplayer",false);
            ap.onevideoplayer = options.getBoolean("onevideoplayer",false);

        } catch (Exception e) {
            Eventlog.Logerror(0,TAG,toString(),e.getMessage());
        }
        Eventlog.Logerror(4,TAG,"startuplanguageid:"+ap.currentlanguageid);
        Eventlog.Logerror(4,TAG,"loglevel:"+ap.loglevel);

        Eventlog.Logerror(TAG,Event.STARTING);
        // Marked active before the services start; onResume relaunches the player whenever this
        // flag is true.
        ap.PLAYERACTIVE = true;
        //////////////////////////////////
        // Enter the Customerkey or PIN //
        //////////////////////////////////
        String customerkey = prefs.getString("customerkey","");
        JoinServer js = new JoinServer();
        Eventlog.Logerror(null,TAG,"Customerkey:" + customerkey);
        Eventlog.Logerror(null,TAG,customerkey);
        // Without a customer key only the command service starts. With a key, both the command
        // service and the other services start, but only if the command service is not already
        // running.
        if (customerkey.equals("")) {
            if ("wiscreen".equals("inmuuvold")) {
                if (js.CheckBackupKey())
                    js.RestoreBackupKey();
                else
                    Utilities.startCommandService(this);
            }
            else {
                Utilities.startCommandService(this);
            }
        }
        else {
            Eventlog.Logerror(null,TAG,"totalchecksum:"+options.getLong("totalchecksum",-1));
            if (!ap.commandrunning) {
                Utilities.startCommandService(context);
                Utilities.StartServices(context, 0);
            }
        }
        // the IoT box's service is up before the player screen, so its receiver gets the player's first item status
        if (options.getInt("wsiotmode", 0) > 0)
            startService(new Intent(this, WSIoTService.class).putExtra("wsiotmode", options.getInt("wsiotmode", 0)));

        //////////////////////////////
        // MODECHANGE               //
        // Change the activity      //
        //////////////////////////////
        commandserviceReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the changedmode extra gives -1, which ModeChange handles as
                // the blank screen.
                int modechangenew = intent.getIntExtra("changedmode", -1);
                Eventlog.Logerror(null,TAG,"new mode:"+modechangenew);
                ModeChange(modechangenew);
            }
        };

        IntentFilter intentFilter = new IntentFilter("COMMANDSERVICE_MODE_CHANGED");
        // From API 33 on the receiver is not exported, so only this app can change the mode.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(commandserviceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(commandserviceReceiver, intentFilter);

        //////////////////////////////
        // MONITOR                  //
        // Start the monitor intent //
        // register                 //
        //////////////////////////////
        intentFilter = new IntentFilter("wiscreen.intent.action.MONITOR");
        intentFilter.addAction("wiscreen.intent.action.DISPLAYSTATE");
        intentFilter.addAction("wiscreen.intent.action.RECOVERY");
        registerReceiver(monitorReceiver, intentFilter);

        intentFilter = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");

        intentFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
        // One receiver handles power connect, power disconnect and power-save changes.
        powerconnectionReceiver = new PowerConnection();
        registerReceiver(powerconnectionReceiver, intentFilter);

        // headset

        intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        headsetReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // For ACTION_HEADSET_PLUG, state 0 means unplugged and 1 means plugged; any
                    // other value is only logged.
                    int state = intent.getIntExtra("state", -1);
                    switch (state) {
                        case 0:
                            // Unplugging mutes the audio in headset-only mode; otherwise it
                            // reapplies the user volume.
                            if (ap.headsetaudioonly)
                                Utilities.setAudioMute(context,true);
                            else
                                Utilities.setAudiovolume(context,ap.useraudiovolume);
                            break;
                        case 1:
                            // Plugging in only unmutes in headset-only mode; in other modes the
                            // volume is left untouched.
                            if (ap.headsetaudioonly)
                                Utilities.setAudioMute(context,false);
                            break;
                        default:
                            Eventlog.Logerror(1,TAG,"headset state unknown state:"+state);
                    }
                }

            }
        };
        registerReceiver(headsetReceiver, intentFilter);

        ///////////////////////////////////
        // PLAYERWATCHDOG                //
        // register for player heartbeat //
        ///////////////////////////////////
        playerwatchdogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // elapsedRealtime is monotonic and ignores wall-clock changes, so a system time
                // change cannot make the heartbeat look stale.
                lastplayerheartbeat = SystemClock.elapsedRealtime();
            }
        };
        intentFilter = new IntentFilter("wiscreen.intent.action.PLAYERHEARTBEAT");
        registerReceiver(playerwatchdogReceiver, intentFilter);


        //////////////////////
        //Initialize screen //
        //////////////////////
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android M
            // From Android M on, the startup mode is applied only once storage permission is
            // granted. Otherwise permission is requested and ModeChange runs in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if ("wiscreen".startsWith("erpphoto"))
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUESTSTORAGE);
                else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTSTORAGE);

            } else {
                // When no mode is stored, -1 gives the blank screen.
                int modechangenew = options.getInt("mode",-1);

                // battery view while powered
                if (ap.batteryview && Utilities.PowerConnected(context)) {
                    // With battery view enabled and power connected, the stored mode is replaced
                    // by 6 (battery view).
                    modechangenew = 6;
                }
                if (ap.headsetaudioonly) {
                    // if no headset connected, put volume mute
                    if (!Utilities.HeadsetConnected(context)) {
                        Utilities.setAudioMute(context, true);
                    }
                }
                Eventlog.Logerror(4, TAG, "start mode change mode:" + modechangenew);
                ModeChange(modechangenew);

                // check first time camera
                if ("wiscreen".startsWith("erpphoto")) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUESTCAMERA);
                    }
                }
            }
        }
        else {
            // Before Android M, storage permission is granted at install time, so the same startup
            // steps run without asking.
            int modechangenew = options.getInt("mode", -1);

            // battery view while powered
            if (ap.batteryview && Utilities.PowerConnected(context)) {
                modechangenew = 6;
            }
            if (ap.headsetaudioonly) {
                // if no headset connected, put volume mute
                if (!Utilities.HeadsetConnected(context)) {
                    Utilities.setAudioMute(context, true);
                }
            }
            Eventlog.Logerror(4, TAG, "start mode change mode:" + modechangenew);

            ModeChange(modechangenew);
        }

        // The flag is kept in the application state, so a recreated activity does not open a
        // second proxy on port 29200.
        if (ap.remotecontrol == 1  && !ap.streamproxyactive){
            ap.streamproxyactive = true;
            streamProxy = new StreamProxy(this,-1,29200);
            // Only PlayerPause and PlayerResume act; the other callbacks ignore their events.
            streamProxy.setStreamProxyListener(new StreamProxy.StreamProxyListener() {
                @Override
                public void Play(StreamProxy.StreamProxyEvent event) {

                }

                @Override
                public void Resume(StreamProxy.StreamProxyEvent event) {
                }

                @Override
                public void Pause(StreamProxy.StreamProxyEvent event) {
                }

                @Override
                public void PlayerPause() {
                    // The player is paused first. The mode-0 broadcast then reaches
                    // commandserviceReceiver, and ModeChange closes the player and stops the
                    // watchdog.
                    Intent intent = new Intent("PLAYER_PAUSE");
                    intent.putExtra("slot", -100);
                    Main.this.sendBroadcast(intent);
                    ap.PLAYERACTIVE = false;
                    intent = new Intent("COMMANDSERVICE_MODE_CHANGED");
                    intent.putExtra("changedmode", 0);
                    Main.this.sendBroadcast(intent);
                }

                @Override
                public void PlayerResume() {
                    // PLAYERACTIVE is set before the broadcasts so that onResume already sees the
                    // player as active. The mode-1 broadcast makes ModeChange restart the watchdog
                    // and show the player.
                    ap.PLAYERACTIVE = true;
                    Intent intent = new Intent("PLAYER_RESUME");
                    intent.putExtra("slot", -100);
                    Main.this.sendBroadcast(intent);
                    intent = new Intent("COMMANDSERVICE_MODE_CHANGED");
                    intent.putExtra("changedmode", 1);
                    Main.this.sendBroadcast(intent);
                }

                @Override
                public void VolSet(StreamProxy.StreamProxyEvent event) {
                }

                @Override
                public void VolUp(StreamProxy.StreamProxyEvent event) {
                }

                @Override
                public void VolDown(StreamProxy.StreamProxyEvent event) {
                }

                @Override
                public void Forward(StreamProxy.StreamProxyEvent event) {
                }

                @Override
                public void Backward(StreamProxy.StreamProxyEvent event) {
                }

                @Override
                public void Playnext(StreamProxy.StreamProxyEvent event) {

                }

                @Override
                public void Playprevious(StreamProxy.StreamProxyEvent event) {

                }

                @Override
                public void Mute(StreamProxy.StreamProxyEvent event) {

                }

                @Override
                public void Unmute(StreamProxy.StreamProxyEvent event) {

                }
            });
            streamProxy.start();
        }
        Eventlog.Logerror(null,TAG,"onCreate END");
        Eventlog.Logerror(4,TAG,"end onCreate");

    }

    /**
     * Each Show method starts one screen with the current ORIENTATION as the orientation extra and
     * does not wait for a result.
     */
    private void ShowService() {
        Intent i = new Intent(this, Service.class); // services menu
        i.putExtra("orientation", ORIENTATION);
        startActivity(i);
    }

    private void ShowBigscreen() {
        Intent i = new Intent(this, Bigscreen.class);
        i.putExtra("orientation", ORIENTATION);
        startActivity(i);
    }

    private void ShowMMSuite() {
    }

    private void ShowRemote() {
        Intent i = new Intent(this, Remote.class);
        i.putExtra("orientation", ORIENTATION);
        startActivity(i);
    }

    private void ShowBlank() {
        Intent i = new Intent(this, Blank.class);
        i.putExtra("orientation", ORIENTATION);
        startActivity(i);
    }

    /**
     * Also called from the watchdog thread to bring the player back when heartbeats stop.
     */
    private void ShowPlayer() {
        Intent i = new Intent(this, Player2.class);
        i.putExtra("orientation", ORIENTATION);
        startActivity(i);

    }
    private void ShowSeatnumber() {
        Intent i = new Intent(this, Seatnumber.class);
        i.putExtra("orientation", ORIENTATION);
        startActivity(i);
    }

    private void ShowBattery() {
        Intent i = new Intent(this, Batteryview.class);
        i.putExtra("orientation", ORIENTATION);
        startActivity(i);
    }

    private void ShowSafetylock() {
        Intent i = new Intent(this, Safetylock.class);
        i.putExtra("orientation", ORIENTATION);
        startActivity(i);
    }

    private void ShowBeacons() {
        Intent i = new Intent(this, Service_beacons.class); // services menu
        i.putExtra("orientation", ORIENTATION);
        startActivity(i);

    }
    /**
     * Mode numbers used here: -2 login, -1 blank, 1 player, 2 seat number, 3 service menu, 4 big
     * screen, 5 remote, 6 battery view, 7 safety lock, 8 beacons. Asking for the mode already in
     * ap.MODE skips everything inside the if.
     */
    private void ModeChange(int modechangenew) { // new mode

        ap.modechangeactive = true;
        Eventlog.Logerror(null,TAG,"ModeChange current"+ap.MODE+" new:"+modechangenew);
        if (ap.MODE != modechangenew) {

            //
            // check watchdog
            //
            if (modechangenew != 1) {
                // The interrupt wakes the thread from its sleep, and the flag stops it at its next
                // check. Clearing the field lets a later switch to mode 1 create a fresh thread.
                if (playerwatchdog != null) {
                    playerwatchdog.interrupt();
                    playerwatchdogclosing = true;
                    playerwatchdog = null;
                }
                // Sent for every mode other than the player, even when no player is open.
                sendBroadcast(new Intent("wiscreen.intent.action.PLAYER_CLOSE"));
                ap.PLAYERACTIVE = false;
            }
            else {
                // PLAYER_RESUME
                Intent intent = new Intent("PLAYER_RESUME");
                // The player is told to resume with noshowscene set before its screen is shown
                // again below.
                intent.putExtra("slot", -100);
                intent.putExtra("noshowscene",true);
                sendBroadcast(intent);

                playerwatchdog = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long timeout = PLAYERWATCHDOGTIMEOUT;
                        int timeoutcount = 0;
                        while (true) {
                            if (Thread.interrupted())
                                break;
                            if (playerwatchdogclosing)
                                break;
                            // ap.MODE is assigned only at the end of ModeChange, so on the first
                            // pass it may still hold the previous mode and the count is reset.
                            if (ap.MODE == 1) {
                                // check timeout
                                if (lastplayerheartbeat + timeout + 1000L < SystemClock.elapsedRealtime()) {
                                    timeoutcount++;
                                    Eventlog.Logerror(1,TAG,"Player heartbeat fail","");
                                } else {
                                    timeoutcount = 0;
                                }
                            }
                            else {
                                timeoutcount = 0;
                            }
                            // With one check every 5 s, the fourth miss in a row comes about 15 s
                            // after the first one, and the player is relaunched.
                            if (timeoutcount > 3) { // more than 3 fails in a row
                                Eventlog.Logerror(1,TAG,"Player heartbeat lost","");
                                ShowPlayer();
                                timeoutcount = 0;
                            }

                            try {
                                // Sleeps a fixed 5000 ms rather than using PLAYERWATCHDOGTIMEOUT;
                                // an interrupt during the sleep ends the loop.
                                Thread.sleep(5000L);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                },"WS-player-watchdog");
                // only when the system service is installed
                if (Utilities.SystemServiceInstalled(context)) {
                    // When the system service is absent, the thread is created but never started.
                    // A later stop only interrupts an unstarted thread.
                    playerwatchdogclosing = false;
                    playerwatchdog.start();
                }

            }
            switch (modechangenew) {

                case -2:
                    // The login result returns through onActivityResult with the LOGIN code.
                    startActivityForResult(new Intent(this, Service_login.class), LOGIN);
                    break;
                case 1:
                    // Every case except -2 and default calls Usage.createEnd(-1,0) before opening
                    // its screen. Cases 1, 2, 3, 4, 6, 7 and 8 also pause the audio player, while
                    // 0, -1 and 5 leave it playing.
                    Usage.createEnd(-1,0);
                    PauseMediaPlayer();
                    ShowPlayer();
                    break;
                case 3:
                    Usage.createEnd(-1,0);
                    PauseMediaPlayer();
                    ShowService();
                    break;
                case 0:
                    Usage.createEnd(-1,0);
                    ShowMMSuite();
                    break;
                case 4:
                    Usage.createEnd(-1,0);
                    PauseMediaPlayer();
                    // The loading service is started before the big-screen activity opens.
                    startService(new Intent(this, BigscreenLoadService.class));
                    ShowBigscreen();
                    break;
                case -1:
                    Usage.createEnd(-1,0);
                    ShowBlank();
                    break;
                case 5:
                    Usage.createEnd(-1,0);
                    ShowRemote();
                    break;
                case 2:
                    Usage.createEnd(-1,0);
                    PauseMediaPlayer();
                    ShowSeatnumber();
                    break;
                case 6:
                    Usage.createEnd(-1,0);
                    PauseMediaPlayer();
                    ShowBattery();
                    break;
                case 7:
                    Usage.createEnd(-1,0);
                    PauseMediaPlayer();
                    ShowSafetylock();
                    break;
                case 8:
                    Usage.createEnd(-1,0);
                    PauseMediaPlayer();
                    ShowBeacons();
                    break;
                // An unknown mode opens nothing, but it is still stored in ap.MODE, and the
                // watchdog has already been stopped above.
                default:
                    break;
            }
            // Stored only after the screen is launched; the watchdog reads this value.
            ap.MODE = modechangenew;
            // screenshot mode change
            Utilities.startScreenshot(this,7);
            // The Handler is bound to the calling thread's looper, so ModeChange must run on a
            // thread that has one. modechangeactive is cleared 750 ms after the switch.
            Handler h = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ap.modechangeactive = false;
                }
            };
            h.postDelayed(r, 750L);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Eventlog.Logerror(4,TAG,"onRequestPermissionResult requestCode:"+requestCode);
        if (requestCode == REQUESTSTORAGE) {
            // An empty result array, which happens when the request is cancelled, is treated as a
            // denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();

                SharedPreferences options = getSharedPreferences("ee.melvenia.travelmm.options", Activity.MODE_PRIVATE);
                // The mode is read again because onCreate skipped ModeChange while waiting. The
                // battery-view override and the headset mute applied in onCreate are not repeated
                // here.
                int modechangenew = options.getInt("mode",-1);

                Eventlog.Logerror(4,TAG,"start mode change mode:"+modechangenew);
                ModeChange(modechangenew);
            } else {
                Toast.makeText(this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
            }
            if ("wiscreen".startsWith("erpphoto")) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUESTCAMERA);
                }
            }
        }
        else
        if (requestCode == REQUESTCAMERA) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Camera Permission Granted", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * A resultCode of -1 is Activity.RESULT_OK. The options result defaults to mode 0, and the
     * login result defaults to mode 3.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Eventlog.Logerror(null,TAG,"onActivityResult");
        switch(requestCode) {
            case OPTIONS:
                if (resultCode == -1) {
                    SharedPreferences options = getSharedPreferences("ee.melvenia.travelmm.options", Activity.MODE_PRIVATE);
                    int mode = options.getInt("mode",0);
                    ModeChange(mode);
                }
                break;
            case LOGIN:
                if (resultCode == -1) {
                    SharedPreferences options = getSharedPreferences("ee.melvenia.travelmm.options", Activity.MODE_PRIVATE);
                    int mode = options.getInt("mode",3);
                    SharedPreferences.Editor editor = options.edit();
                    // After a successful login, userview is cleared and the services are started
                    // with 25 before the stored mode is applied.
                    editor.putBoolean("userview",false);
                    editor.apply();
                    Utilities.StartServices(this,25);
                    ModeChange(mode);
                }
                break;
            default:
                break;
        }
    }


    private void PauseMediaPlayer()
    {
        // The application state may have no audio player; in that case nothing is paused.
        MediaPlayer mp = ap.getAudioPlayer();
        if (mp != null) {
            if (mp.isPlaying())
                mp.pause();
        }
    }

    private void SetSavedCurrentDatetime(String datetime)
    {
        if (!datetime.isEmpty()) {
            Utilities.SetSystemDatetime(datetime);
        }
    }

    /**
     * All five receivers were registered in onCreate, so each unregister call has a registration
     * to match. The watchdog ends through the interrupt alone.
     */
    @Override
    protected void onDestroy(){

        unregisterReceiver(commandserviceReceiver);
        unregisterReceiver(monitorReceiver);
        unregisterReceiver(playerwatchdogReceiver);
        unregisterReceiver(powerconnectionReceiver);
        unregisterReceiver(headsetReceiver);

        if (playerwatchdog != null)
            playerwatchdog.interrupt();

        Eventlog.Logerror(null,TAG,"main onDestroy");
        Eventlog.Logerror(3,TAG,"Main onDestroy()");


        super.onDestroy();

    }

    @Override
    public void onPause(){
        super.onPause();
        Eventlog.Logerror(null,TAG,"main onPause");


    }

    @Override
    public void onResume(){
        super.onResume();
        Eventlog.Logerror(null,TAG,"main onResume");

        // When the player is not active, MODE is reset to -1 so that the next ModeChange to any
        // mode other than -1 runs fully. Login opens only when a PIN is stored but no customer
        // key.
        if (!ap.PLAYERACTIVE) {
            ap.MODE = -1;

            SharedPreferences prefs = getSharedPreferences("ee.melvenia.travelmm",Activity.MODE_PRIVATE);
            String customerkey = prefs.getString("customerkey", "");
            String customerpin = prefs.getString("customerpin", "");

            if (customerkey.equals("") && !customerpin.equals("")) {
                Intent i = new Intent(this, Service_login.class);
                startActivityForResult(i, LOGIN);
            }
        }
        else {
            // While the player is active, returning to this activity sends the user straight back
            // to the player screen.
            ShowPlayer();
        }

    }


    @Override
    public void onStop() {
        super.onStop();
        Eventlog.Logerror(4, TAG, "onStop", "");

    }

    @Override
    public void onStart(){
        super.onStart();
        Eventlog.Logerror(null,TAG,"main onStart");


    }

    @Override
    public void onRestart(){
        super.onRestart();
        Eventlog.Logerror(null,TAG,"main onRestart");
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Every touch is passed to the unlock check first and then to the default handling.
        Utilities.ServiceUnlock(ev, 0, null, context);
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key goes to the unlock check first. While the safety lock is on and not disabled,
        // returning true consumes the key before default handling.
        Utilities.ServiceUnlock(null, keyCode, event, this);
        if (ap.safetylock && !ap.safetylockdisabled)
            return true;

        return super.onKeyDown(keyCode, event);
    }

}
