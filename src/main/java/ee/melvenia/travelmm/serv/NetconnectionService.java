/*
 * Keeps the device online from a background service. Each start request posts a message to a
 * handler thread, and that thread picks a path on every message. The PPP path is used when the ppp
 * start script exists under sysroot, and the wifi watch path is used otherwise. Both paths replace
 * one shared Timer whose task pings a host through isDNSOnline and reacts to failures. The PPP
 * path restarts the USB modem link with Disconnect then Connect, each run on a throwaway executor
 * with a timeout. The wifi path starts SyncService on reconnect and can call
 * Utilities.RecoveryReboot. The timer fields failcounter, firstconnection and state persist across
 * timer runs and start requests.
 */
package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Started, unbound service. Its own work runs on a background HandlerThread and on the Timer
 * thread, never on the caller's main thread.
 */
public class NetconnectionService extends Service {

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Every start request delivers a message here, and every message replaces the running Timer
         * with a new one. The current timer is cancelled in onDestroy.
         */
        @Override
        public void handleMessage(Message msg) {

            // the timers keep running, the service is not stopped here
            if(isInstalled()){
                // isInstalled is checked on every message, so if the scripts appear after an
                // Install, the next start request switches to the PPP path.
                Eventlog.Logerror(null, TAG, " maintain ppp connection");
                MaintainConnection();
            }else{
                Eventlog.Logerror(null, TAG, " maintain wifi connection");
                MaintainWifiConnection();
            }

        }
    }


    private static final String TAG = "NetconnectionService";
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    /**
     * Stays true until the first successful ping. Until then, every offline run restarts the modem
     * instead of waiting for five failures.
     */
    private boolean firstconnection=true;

    /**
     * Set in onStartCommand before the first message is sent, so timer tasks that read
     * ap.isConnected see it assigned.
     */
    private AppState ap;

    private Context mycontext;

    /**
     * ttyUSB node names found under the matching sysfs device folders. Connect clears this list
     * and refills it on each call.
     */
    ArrayList<String> devpaths=new ArrayList<String>();
    /**
     * sysfs folders whose idVendor matches and that also hold a product file; these are the roots
     * of the second search pass.
     */
    ArrayList<String> devpathdirs=new ArrayList<String>();
    /**
     * Overwritten with the idProduct text of the last matching sysfs folder; only used in a log
     * line.
     */
    String prodid="";
    /**
     * 0 means offline and 1 means online for the PPP path. Flipping it makes ONLINE3G and
     * OFFLINE3G logged once per change rather than on every run.
     */
    int state=0;

    /**
     * Shared by both paths, so a value left by one path carries into the other if the service
     * switches paths.
     */
    private int failcounter=0;

    /**
     * Written on the handler thread and read in onDestroy on the main thread; volatile makes
     * onDestroy see the latest Timer to cancel.
     */
    private volatile Timer jbatimer;


    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread mTThread = new HandlerThread("NetConnectionTherad",android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mTThread.start();

        // getLooper blocks until the new thread has prepared its looper, so the handler below
        // never gets a null looper.
        mServiceLooper = mTThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mycontext=this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Eventlog.Logerror(null, TAG, "service starting");
        // The application object must be an AppState, or this cast throws ClassCastException.
        ap=(AppState)getApplicationContext();

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        // Cancelling stops future timer runs, but a task already running finishes on the Timer
        // thread.
        if (jbatimer != null) jbatimer.cancel();
        // Quitting drops any start messages still queued, so no new timer is scheduled after this.
        mServiceLooper.quit();
        Eventlog.Logerror(null, TAG, "service done");
    }

    /**
     * Schedules the PPP watch, first run after 5 s and then every 5 min. Timer.schedule is
     * fixed-delay and uses one thread, so runs never overlap. A restart can hold the thread for up
     * to about 90 s (10 s Disconnect, 20 s sleep, 60 s Connect), which pushes later runs back.
     */
    public void MaintainConnection(){
        Eventlog.Logerror(null, TAG, "MaintainConnection()");

        // Only one watch task may exist. A repeated start request therefore restarts the schedule,
        // including the 5 s first delay.
        if (jbatimer != null) jbatimer.cancel();
        jbatimer = new Timer();
        jbatimer.schedule(new TimerTask() {
                              @Override
                              public void run() {

                                  if (isDNSOnline()) {
                                      firstconnection = false;
                                      failcounter = 0;
                                      Eventlog.Logerror(null, TAG, "online");

                                      if(state==0){
                                          state=1;
                                          Eventlog.Logerror( TAG, Event.ONLINE3G);

                                      }

                                  } else {
                                      // Example: after one success, failcounter goes 1, 2, 3, 4, 5
                                      // on consecutive offline runs. The fifth one (> 4) triggers
                                      // the first restart, about 20 min after the first failure.
                                      // The counter is not reset by a restart, so every further
                                      // offline run restarts again.
                                      failcounter++;
                                      Eventlog.Logerror(null, TAG, "offline");


                                  }

                                  //restart ppp after repeated failures or on the first run
                                  if (failcounter > 4 || firstconnection) {
                                      //yritab taaskivitada
                                      if(state==1){
                                          state=0;
                                          Eventlog.Logerror( TAG, Event.OFFLINE3G);
                                      }

                                      // startDisconnect returns without waiting for the teardown
                                      // script. The fixed sleep is therefore the only gap before
                                      // Connect starts the link again.
                                      Disconnect();
                                      try {
                                          Thread.sleep(20000); //oota kuni cleanup done
                                      } catch (InterruptedException ee) {
                                          // An interrupt only shortens the wait; Connect still
                                          // runs.
                                          Eventlog.Logerror(0, TAG, ee.getMessage(), null);
                                      }
                                      Connect();

                                  }

                                  if (failcounter > 96) {
                                      Calendar cal = Calendar.getInstance();
                                      cal.get(Calendar.HOUR);
                                      cal.get(Calendar.AM_PM);
                                    }
                              }
                          }

                , 5000, 1000*60*5); //5 sec, then every 5 min


    }

    /**
     * Wifi watch: first run after a random 0 to 4999 ms delay, then every 12 s, again replacing
     * any earlier timer. Only online and offline changes trigger actions.
     */
    public void MaintainWifiConnection(){
        Eventlog.Logerror(null, TAG, "MaintainWifiConnection()");

        Random rn=new Random();

        if (jbatimer != null) jbatimer.cancel();
        jbatimer = new Timer();
        jbatimer.schedule(new TimerTask() {
                              @Override
                              public void run() {

                                  // A single ping per run, so both branches below judge the same
                                  // result.
                                  boolean online=isDNSOnline();

                                  // On an offline-to-online change, it marks the app connected and
                                  // starts SyncService with extra wshttprequestsend=1, once per
                                  // change.
                                  if (online && !ap.isConnected) {
                                      failcounter = 0;
                                      ap.isConnected=true;
                                      Eventlog.Logerror(null, TAG, "online");
                                      Eventlog.Logerror(4, TAG, "network state changed() CONNECTED wasnt before"  ,  null);
                                      Intent serviceIntent = new Intent(mycontext, SyncService.class);
                                      serviceIntent.putExtra("wshttprequestsend", 1);
                                      startService(serviceIntent);

                                  } else if(!online && ap.isConnected){
                                      ap.isConnected=false;
                                      failcounter++;
                                      Eventlog.Logerror(null, TAG, "offline");
                                  }

                                  // Values left by the PPP path also count toward this limit,
                                  // because the field is shared.
                                  if(failcounter>5){
                                      Utilities.RecoveryReboot(mycontext);
                                  }
                              }
                          }

                , rn.nextInt(5000), 1000*12); //up to 5 sec, then every 12 sec
    }


    /**
     * The folder that holds the device's root for the paths read here directly (option sysroot,
     * "" on a device).
     */
    private String sysroot(){
        // Read from the private preferences on each call, so a changed option takes effect on the
        // next call without restarting the service.
        return getSharedPreferences("ee.melvenia.travelmm.options", MODE_PRIVATE).getString("sysroot", "");
    }

    /* ppp scripts installed? */
    public boolean isInstalled(){
        // Only the start script is checked; the other files Install copies are not.
        java.io.File inetf = new java.io.File(sysroot() + "/etc/ppp/inet-ON.sh");
        return inetf.exists();
    }

    /**
     * Runs startConnect on a fresh pool and waits up to 60 s. On timeout, cancel(true) interrupts
     * the worker's waitFor, and startConnect logs that. Because startConnect is synchronized, a
     * worker still running blocks the worker of a later Connect.
     */
    public void Connect() {
        Eventlog.Logerror(null, TAG, "Connect()");

        ExecutorService e = Executors.newCachedThreadPool();
        Future<Object> future = e.submit(new Callable<Object>() {
            public Object call() {
                return startConnect();
            }
        });
        try {
            // The result is ignored; startConnect always returns true.
            future.get(60, TimeUnit.SECONDS);
        } catch(TimeoutException toe){
            Eventlog.Logerror(0, TAG, "Connect() TimeoutException",toe.getMessage() );
        } catch(InterruptedException ine){
            Eventlog.Logerror(0, TAG, "Connect() InterruptedException",ine.getMessage() );
        } catch(ExecutionException ioe){
            Eventlog.Logerror(0, TAG, "Connect() ExecutionException",ioe.getMessage() );
        } finally {
            future.cancel(true);
        }
        // shutdown accepts no new work but lets a still-running task finish.
        e.shutdown();


        Eventlog.Logerror(null, TAG, "end Connect()");
    }

    private synchronized Object startConnect(){

        Runtime runtime = Runtime.getRuntime();

            Eventlog.Logerror(null, TAG, "check 3g installed");

            if(isInstalled()) {

                Eventlog.Logerror(4, TAG, "Connect()", "installed start connecting...");

                //search device
                String vendid = "12d1";
                String devprodid = null;

                boolean found = false;

                try {
                    Eventlog.Logerror(4, TAG, "Connect()", "start searching device...");
                    UsbManager usbmgr = (UsbManager) this.getSystemService(Context.USB_SERVICE);
                    HashMap<String, UsbDevice> devices = usbmgr.getDeviceList();
                    Iterator<UsbDevice> deviceIterator = devices.values().iterator();

                    // There is no break, so if several devices match, the last one in the map's
                    // unspecified order sets devprodid.
                    while (deviceIterator.hasNext()) {
                        UsbDevice usbdevice = deviceIterator.next();
                        // Integer.toString(x, 16) gives lowercase hex with no leading zeros, so
                        // vendid must use that form. Example: vendor 0x12D1 becomes "12d1" and
                        // matches.
                        if (Integer.toString(usbdevice.getVendorId(), 16).equals(vendid)) {
                            found = true;
                            devprodid = Integer.toString(usbdevice.getProductId(), 16);
                        }
                    }
                } catch (Exception e) {
                    Eventlog.Logerror(0, TAG, "Connect() Exception", e.getMessage());
                }
                Eventlog.Logerror(4, TAG, "Connect()", "end searching device result:" + found);

                // These fields outlive each call. Without clearing, paths from an earlier attempt
                // would stay in the sorted list and could be chosen.
                devpaths.clear();
                devpathdirs.clear();

                if (found) {


                    try {
                        Eventlog.Logerror(4, TAG, "Connect()", "set dns...");

                        // The output is read to the end before waitFor, so the script cannot stall
                        // on a full output pipe.
                        Process process = runtime.exec("su -c /etc/ppp/setdns.sh");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        // drain the script output
                        while (reader.readLine() != null) {
                        }
                        // Waits for the command to finish.
                        process.waitFor();
                        process.destroy();
                    } catch (IOException e) {
                        Eventlog.Logerror(0, TAG, "Connect() IOException", e.getMessage());
                    } catch (InterruptedException e) {
                        Eventlog.Logerror(0, TAG, "Connect() InterruptedException", e.getMessage());
                    }

                    Eventlog.Logerror(4, TAG, "Connect()", "finished dns");
                    Eventlog.Logerror( TAG, Event.CONNECTING3G);

                    /* Enable modem with switch script */
                    try {
                        Eventlog.Logerror(4, TAG, "Connect()", "start modeswitch..." + vendid + "_" + devprodid);

                        // found is only set together with devprodid, so the argument always has a
                        // real product id after the underscore.
                        Process process = runtime.exec("su -c /etc/ppp/test.sh " + vendid + "_" + devprodid);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        // drain the script output
                        while (reader.readLine() != null) {
                        }
                        // Waits for the command to finish.
                        process.waitFor();
                        process.destroy();

                    } catch (IOException e) {
                        Eventlog.Logerror(0, TAG, "Connect() IOException", e.getMessage());
                    } catch (InterruptedException e) {
                        Eventlog.Logerror(0, TAG, "Connect() InterruptedException", e.getMessage());
                    }

                    int exit=-1;

                    Eventlog.Logerror(4, TAG, "Connect()", "end modeswitch exit:" + exit);

                    // Two passes. The first walks the sysfs USB device list up to two levels deep
                    // and collects matching device folders. The second starts each collected
                    // folder at level 1, so it looks only at that folder, its children and their
                    // children for ttyUSB names.
                    SearchDevpath(sysroot() + "/sys/bus/usb/devices/", 0, false, vendid);
                    for (int i = 0; i < devpathdirs.size(); i++)
                        SearchDevpath(devpathdirs.get(i), 1, true, vendid);


                    // Plain string order makes the choice stable. Example: ["ttyUSB2","ttyUSB0"]
                    // gives ttyUSB0. Note that "ttyUSB10" sorts before "ttyUSB2".
                    Collections.sort(devpaths);

                    if (devpaths.size() > 0) {

                        Eventlog.Logerror(4, TAG, "Connect()", "devpath:" + devpaths.get(0) + "devid:" + vendid + "_" + prodid);

                        Eventlog.Logerror(4, TAG, "Connect()", "start pppd script");
                        try {
                            // Only the node name, such as ttyUSB0, is passed to the script, not a
                            // /dev path.
                            Process process = runtime.exec("su -c /etc/ppp/inet-ON.sh " + devpaths.get(0));
                            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                            // drain the script output
                            while (reader.readLine() != null) {
                            }

                            // Waits for the command to finish.
                            process.waitFor();
                            process.destroy();
                        } catch (IOException e) {
                            Eventlog.Logerror(0, TAG, "Connect() IOException", e.getMessage());
                        } catch (InterruptedException e) {
                            Eventlog.Logerror(0, TAG, "Connect() InterruptedException", e.getMessage());
                        }

                        Eventlog.Logerror(4, TAG, "Connect()", "end pppd script");
                    } else {
                        // The modem is in the USB list but has no ttyUSB node under sysfs; the
                        // device is rebooted to recover.
                        Eventlog.Logerror( TAG, Event.RECOVERYBOOT3G);
                        Utilities.Reboot(getApplicationContext());
                    }


                } else {
                    Eventlog.Logerror( TAG, Event.DEVICENOTFOUND3G);
                }
            }


        // The constant return only serves the Callable in Connect.
        return true;
    }

    //disable usb modem
    public void Disconnect(){
        Eventlog.Logerror(null, TAG, "Disconnect()");


        // Same pattern as Connect, but with a 10 s limit. startDisconnect does not wait for its
        // shell, so it usually returns well before the limit.
        ExecutorService e = Executors.newCachedThreadPool();
        Future<Object> future = e.submit(new Callable<Object>() {
            public Object call() {
                return startDisconnect();
            }
        });
        try {
            future.get(10, TimeUnit.SECONDS);
        } catch(TimeoutException toe){
            Eventlog.Logerror(0, TAG, "Disconnect() TimeoutException",toe.getMessage() );
        } catch(InterruptedException ine){
            Eventlog.Logerror(0, TAG, "Disconnect() InterruptedException",ine.getMessage() );
        } catch(ExecutionException ioe){
            Eventlog.Logerror(0, TAG, "Disconnect() ExecutionException",ioe.getMessage() );
        } finally {
            future.cancel(true);
        }
        e.shutdown();


        Eventlog.Logerror(null, TAG, "end Disconnect()");
    }

    private Object startDisconnect(){
        Eventlog.Logerror(null, TAG, "disconnect");
        Eventlog.Logerror( TAG, Event.DISCONNECTING3G);
        DataOutputStream os;
        try {
            // Starts a root shell and feeds it the teardown command on its stdin. Closing stdin
            // ends the shell's input so it exits after running the script.
            Process process = Runtime.getRuntime().exec("su\n");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("/etc/ppp/inet-OFF.sh\n");
            os.flush();
            os.close();
        } catch (IOException e) {
            Eventlog.Logerror(0, TAG, "Disconnect() IOException", e.getMessage());
        }
        return true;
    }

    /**
     * Assets are first copied to this app's private files folder by this process, then a root shell
     * copies them into /etc/ppp while /system is mounted read-write. The shell runs the queued
     * commands on its own, and nothing here waits for it or checks its results.
     */
    public void Install(){
        DataOutputStream os;
        try {

            File mdir = getFilesDir();

            // The app's private files folder, readable by this process without root; the root
            // shell copies from here.
            String dlpath = mdir.toString();

            //run as root
            Process process = Runtime.getRuntime().exec("su\n");
            os = new DataOutputStream(process.getOutputStream());

            //mount /system read writable
            os.writeBytes("mount -o rw,remount /dev/block/mtdblock8 /system\n");
            os.flush();


            os.writeBytes("mkdir /etc/ppp/peers\n");
            os.flush();
            os.writeBytes("chmod 744 /etc/ppp/peers\n");
            os.flush();


            //copy files from assets
            Utilities.AssetCopyFile("PPP/inet-ON.sh", dlpath + "/inet-ON.sh");
            Utilities.AssetCopyFile("PPP/inet-OFF.sh", dlpath + "/inet-OFF.sh");
            Utilities.AssetCopyFile("PPP/conf-chat", dlpath + "/conf-chat");
            Utilities.AssetCopyFile("PPP/conf-pppd", dlpath + "/conf-pppd");
            Utilities.AssetCopyFile("PPP/test.sh", dlpath + "/test.sh");
            Utilities.AssetCopyFile("PPP/setdns.sh", dlpath + "/setdns.sh");

            os.writeBytes("cp " + dlpath + "/inet-ON.sh /etc/ppp/\n");
            os.flush();
            os.writeBytes("cp " + dlpath + "/inet-OFF.sh /etc/ppp/\n");
            os.flush();
            os.writeBytes("cp " + dlpath + "/test.sh /etc/ppp/\n");
            os.flush();
            os.writeBytes("cp " + dlpath + "/setdns.sh /etc/ppp/\n");
            os.flush();
            os.writeBytes("cp " + dlpath + "/conf-chat /etc/ppp/peers/\n");
            os.flush();
            os.writeBytes("cp " + dlpath + "/conf-pppd /etc/ppp/peers/\n");
            os.flush();

            //chmod
            os.writeBytes("chmod 744 /etc/ppp/inet-ON.sh\n");
            os.flush();
            os.writeBytes("chmod 744 /etc/ppp/inet-OFF.sh\n");
            os.flush();
            os.writeBytes("chmod 744 /etc/ppp/test.sh\n");
            os.flush();
            os.writeBytes("chmod 744 /etc/ppp/setdns.sh\n");
            os.flush();
            os.writeBytes("chmod 744 /etc/ppp/peers/conf-chat\n");
            os.flush();
            os.writeBytes("chmod 744 /etc/ppp/peers/conf-pppd\n");
            os.flush();


            // Queued last, so /system goes back to read-only only after every copy and chmod in
            // the queue.
            os.writeBytes("mount -o ro,remount /dev/block/mtdblock8 /system\n");
            os.flush();

            // Closing stdin lets the shell finish the queue and exit. Nothing waits for it, so
            // isInstalled may still be false right after Install returns.
            os.close();
        } catch (IOException e) {
            Eventlog.Logerror(0, TAG, "Install() IOException", e.getMessage());
        }
    }

    /**
     * Returns false on a failed ping, a timeout, an interrupt or an error. The result is true only
     * when the worker returned true within 5 s.
     */
    public boolean isDNSOnline() {

        ExecutorService e = Executors.newCachedThreadPool();
        Future<Object> future = e.submit(new Callable<Object>() {
            public Object call() {
                return startisDNSOnline();
            }
        });

        boolean result=false;
        try {
            Object ret = future.get(5, TimeUnit.SECONDS);
            if(ret!=null)
                result=(Boolean)ret;
        } catch(TimeoutException toe){
            Eventlog.Logerror(0, TAG, "Connect() TimeoutException",toe.getMessage() );
        } catch(InterruptedException ine){
            Eventlog.Logerror(0, TAG, "Connect() InterruptedException",ine.getMessage() );
        } catch(ExecutionException ioe){
            Eventlog.Logerror(0, TAG, "Connect() ExecutionException",ioe.getMessage() );
        } finally {
            // On timeout, this interrupts the worker in waitFor. Its finally block then destroys
            // the ping process, so it does not linger.
            future.cancel(true);
        }

        e.shutdown();

        return result;
    }

    private boolean startisDNSOnline(){
        Runtime runtime = Runtime.getRuntime();
        int test = -1;
        Process process = null;

        try{
            // Sends one ping to the pinghost option. Exit status 0 means a reply came back. The
            // host is given by name, so a failed name lookup also counts as offline.
            process = runtime.exec(sysroot() + "/system/bin/ping -c 1 " + getSharedPreferences("ee.melvenia.travelmm.options", 0).getString("pinghost", "google.com"));
            test = process.waitFor();
            if(test==0)
                return true;
        }catch(IOException e){
            Eventlog.Logerror(0, TAG, "isDNSOnline() IOException", e.getMessage() );
        } catch (InterruptedException e) {
            Eventlog.Logerror(0, TAG, "isDNSOnline() InterruptedException", e.getMessage() );
        } finally {
            if(process!=null)
                process.destroy();
        }

        return false;
    }

    /**
     * Recursive sysfs walk. With findserial false, it records matching vendor folders. With
     * findserial true, it records ttyUSB names. level caps recursion: folders are entered only
     * while level < 2.
     */
    private void SearchDevpath(String path,int level,boolean findserial,String vendorid){
        File searchdir=new File(path);
        File[] files=searchdir.listFiles();

        // directory missing or unreadable
        if(files==null)
            return;

        for(int i=0;i<files.length;i++){

            //search vendorpath
            if (files[i].getName().equals("idVendor") && !findserial) {
                try {

                    String value = Utilities.getStringFromFile(files[i].getAbsolutePath());

                    // Trimming drops the trailing newline of sysfs files, and both sides are
                    // uppercased. Example: "12d1\n" becomes "12D1", which matches vendid "12d1".
                    if (value.trim().toUpperCase().equals(vendorid.toUpperCase())) {

                        Eventlog.Logerror(null, TAG, "vendorpath: " + files[i].getAbsolutePath());
                        String productpath = files[i].getParent() + "/idProduct";

                        if (new File(productpath).exists()) {
                            // With several matching folders, the last one visited sets prodid.
                            prodid = Utilities.getStringFromFile(productpath);
                        }

                        String managerpath = files[i].getParent() + "/product";
                        // Only folders that also hold a product file become roots for the ttyUSB
                        // pass.
                        if (new File(managerpath).exists()) {
                            devpathdirs.add(files[i].getParent());
                        }
                    }
                }catch(Exception e){

                    Eventlog.Logerror(0, TAG, "SearchDevpath() Exception", e.getMessage());
                }
            }

            if(files[i].getName().startsWith("ttyUSB") && findserial){
                Eventlog.Logerror(null, TAG, "founddevpath:" + files[i].getAbsolutePath());

                String devpath=files[i].getName();
                Eventlog.Logerror(null, TAG, "devpath:" + devpath);
                // Only the name is stored, and the same name found under two folders is added
                // twice. The sort keeps duplicates, but they do not change which name comes first.
                devpaths.add(devpath);
                Eventlog.Logerror(null, TAG, "devcount:" + devpaths.size());
            }

            // isDirectory follows sysfs symbolic links, which is how the entries in the USB device
            // list are entered at all.
            if(files[i].isDirectory() && level<2)
                SearchDevpath(files[i].getAbsolutePath(),level+1,findserial,vendorid);
        }

    }

}
