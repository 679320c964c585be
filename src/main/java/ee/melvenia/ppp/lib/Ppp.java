/*
 * Keeps a USB modem's PPP data link running by starting and stopping root shell scripts under
 * /etc/ppp, and installs those scripts from the app's assets. A timer task in MaintainConnection
 * polls the app-wide connected flag every minute and calls Disconnect then Connect when the link
 * is down. Connect runs startConnect on a worker thread with a timeout: it finds the modem on the
 * USB bus, runs the DNS and mode-switch scripts, walks the USB sysfs tree for a ttyUSB node, and
 * starts inet-ON.sh with that node. The fields state, failcounter, devpaths, devpathdirs and
 * prodid are shared by the timer task, the worker threads and SearchDevpath, with no locking apart
 * from startConnect being synchronized.
 */
package ee.melvenia.ppp.lib;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;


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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Ppp {
    private static final String TAG = "Ppp";
    /**
     * Used for shared preferences, the USB service, the files directory and the application
     * object, so the caller must pass a Context that stays valid for the life of the timers.
     */
    private Context context;
    /**
     * Stays true until the first poll that sees the link online, so a first poll that finds it
     * offline forces a reconnect at once without waiting for five failures.
     */
    private boolean firstconnection=true;
    /**
     * Names of ttyUSB device nodes (for example "ttyUSB0") found by SearchDevpath; startConnect
     * clears it before each search.
     */
    ArrayList<String> devpaths = new ArrayList<String>();
    /**
     * Absolute paths of USB device folders whose idVendor matched and that hold a "product" file;
     * each one is then searched for ttyUSB nodes.
     */
    ArrayList<String> devpathdirs = new ArrayList<String>();
    /**
     * Raw contents of the idProduct file of the last matching sysfs folder, used only in a log
     * line.
     */
    String prodid="";
    /**
     * Last reported link state, 0 for offline and 1 for online, so ONLINE3G and OFFLINE3G are each
     * logged once per change rather than on every poll.
     */
    int state=0; 
    /**
     * Counts consecutive offline polls; any online poll resets it to 0.
     */
    private int failcounter=0; //if modem cannot connect
    
    public Ppp(Context ppcontext){
        context=ppcontext;
    }
    
    //---start timer---
    public void MaintainConnection(final Context timercontext){
        Eventlog.Logerror(null,TAG,"MaintainConnection()");
        Timer timer= new Timer();
        timer.schedule(new TimerTask(){

            @Override
            public void run() {
                if (isDNSOnline()){
                    firstconnection=false;
                    failcounter=0;
                    Eventlog.Logerror(null,TAG,"online");
                    if (state == 0){
                        state=1;
                        Eventlog.Logerror(TAG,Event.ONLINE3G);    
                    }
                } else {
                    failcounter++;
                    Eventlog.Logerror(null,TAG,"offline");
                }                
                // On the fifth offline poll in a row failcounter becomes 5 and a reconnect starts;
                // the counter is not reset by the reconnect, so every later offline poll
                // reconnects again until an online poll is seen.
                if (failcounter>4 || firstconnection){
                    if (state==1){
                        state=0; 
                        Eventlog.Logerror(TAG,Event.OFFLINE3G); 
                    }
                    // Disconnect and Connect block this timer thread for up to 10 and 60 seconds,
                    // and later runs of a fixed-delay Timer are pushed back by that time.
                    Disconnect();
                    try {Thread.sleep(3000);} catch (InterruptedException e) {Eventlog.Logerror(0,TAG,e.getMessage(),null);}
                    Connect();
                } 
                // After more than 300 offline polls (over five hours at one poll a minute), a
                // recovery reboot is started on any poll made between 3:00 and 3:59 AM.
                if (failcounter>300){
                    Calendar cal = Calendar.getInstance();
                    int hours = cal.get(Calendar.HOUR);
                    // Calendar.HOUR runs 0 to 11 and AM_PM is 0 before noon, so hours==3 with
                    // am==0 means 3 AM and not 3 PM.
                    int am =cal.get(Calendar.AM_PM);
                    if (hours==3 && am==0){
                        //restart tablet
                        Utilities.RecoveryReboot(timercontext);
                    }
                }
            }}, 5*1000,60*1000);
    }
    
    /**
     * Same polling as MaintainConnection but only logs state changes and never reconnects or
     * reboots; past 300 offline polls it just logs the clock fields on each tick.
     */
    public void MaintainWifiConnection(){
        Eventlog.Logerror(null,TAG,"MaintainWifiConnection()");
        Timer timer= new Timer();
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                if (isDNSOnline()){
                    failcounter=0;
                    Eventlog.Logerror(null,TAG,"online");
                    if (state == 0){
                        state=1;
                        Eventlog.Logerror(TAG,Event.ONLINE3G);    
                    }
                } else {
                    failcounter++;
                    Eventlog.Logerror(null,TAG,"offline");
                }                
                if (failcounter>300){
                    Calendar cal = Calendar.getInstance();
                    int hours = cal.get(Calendar.HOUR);
                    int am =cal.get(Calendar.AM_PM);
                    Eventlog.Logerror(null,TAG,"hours:"+hours+" am:"+am);
                }
            }}, 5*1000,60*1000);
    }
    
    // the folder that holds the device's root for the paths read here directly (option sysroot, "" on a device)
    private String sysroot(){
        return context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE).getString("sysroot", "");
    }

    /**
     * Inet-ON.sh is the file used as the installed marker; startConnect does nothing when it is
     * missing.
     */
    public boolean isInstalled(){
        File f= new File(sysroot() + "/etc/ppp/inet-ON.sh");
        return f.exists();
    }

    public void Connect(){
        Eventlog.Logerror(null,TAG,"Connect()");           
        // A new pool per call is shut down at the end, so no threads are kept between connects.
        ExecutorService executor = Executors.newCachedThreadPool();
        Callable<Object> task = new Callable<Object>() {
           public Object call() {              
              return startConnect();              
           }                      
        };
        Future<Object> future = executor.submit(task);
        try {
           // Waits at most 60 seconds; on timeout the finally block's cancel(true) interrupts the
           // worker, and the script waits it is blocked in can end with InterruptedException,
           // which startConnect only logs.
           future.get(60, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            Eventlog.Logerror(0,TAG,"Connect() TimeoutException", ex.getMessage());
        } catch (InterruptedException e) {
            Eventlog.Logerror(0,TAG,"Connect() InterruptedException", e.getMessage());
        } catch (ExecutionException e) {
            Eventlog.Logerror(0,TAG,"Connect() ExecutionException", e.getMessage());
        } finally {
           future.cancel(true);
        }
        executor.shutdown();
        Eventlog.Logerror(null,TAG,"end Connect()");
    }
    
    /**
     * Synchronized so that a Connect whose worker is still running after a timeout does not
     * overlap with the next one on devpaths and devpathdirs.
     */
    private synchronized Object startConnect(){
        Process p;        
        Runtime rt = Runtime.getRuntime();
        Eventlog.Logerror(null,TAG,"check 3g installed");
        if (isInstalled() == true){
            Eventlog.Logerror(4,TAG,"Connect()","installed start connecting...");
            boolean found=false;
            String prod=null;
            try {
                Eventlog.Logerror(4,TAG,"Connect()","start searching device...");
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);        
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                UsbDevice device=null;
                // Iterates over every attached device without breaking out of the loop, so if
                // several devices have the vendor id, the product id of the last one listed is
                // used.
                while(deviceIterator.hasNext()){
                    device = deviceIterator.next();
                    // getVendorId is printed in lowercase hex without leading zeros, for example
                    // 4817 gives "12d1", so the compare must use that exact lowercase form.
                    if (Integer.toString(device.getVendorId(), 16).equals("12d1"))
                    {
                        found=true;
                        prod=Integer.toString(device.getProductId(), 16);                        
                    }
                }            
            } catch (Exception e){
                Eventlog.Logerror(0,TAG,"Connect() Exception", e.getMessage());
            }
            Eventlog.Logerror(4,TAG,"Connect()","end searching device result:"+found);
            devpaths.clear();
            devpathdirs.clear();
            if (found==true){
                try {
                    Eventlog.Logerror(4,TAG,"Connect()","set dns...");
                    p=rt.exec("su -c /etc/ppp/setdns.sh");
                    BufferedReader input = new BufferedReader( new InputStreamReader(p.getInputStream()) );
                    // Stdout is read to its end before waitFor so the script cannot stall on a
                    // full output pipe.
                    while (input.readLine() != null ) {}
                    p.waitFor();
                    closeStreams(p, input);
                } catch (IOException e) {
                    Eventlog.Logerror(0,TAG,"Connect() IOException", e.getMessage());
                } catch (InterruptedException e) {
                    Eventlog.Logerror(0,TAG,"Connect() InterruptedException", e.getMessage());
                }
                Eventlog.Logerror(4,TAG,"Connect()","finished dns");
                Eventlog.Logerror(TAG,Event.CONNECTING3G);
                try {
                    Eventlog.Logerror(4,TAG,"Connect()","start modeswitch...12d1_"+prod);
                    // The argument is vendor and product in hex joined by an underscore, for
                    // example "12d1_" plus the product id; prod is null only when no device was
                    // found, and this branch is not reached then.
                    p=rt.exec("su -c /etc/ppp/test.sh 12d1_"+prod);
                    BufferedReader input = new BufferedReader( new InputStreamReader(p.getInputStream()) );
                    while (input.readLine() != null ) {}
                    p.waitFor();
                    closeStreams(p, input);
                } catch (IOException e) {
                    Eventlog.Logerror(0,TAG,"Connect() IOException", e.getMessage());
                } catch (InterruptedException e) {
                    Eventlog.Logerror(0,TAG,"Connect() InterruptedException", e.getMessage());
                }                
                Eventlog.Logerror(4,TAG,"Connect()","end modeswitch exit:"+(-1));
                // First pass, level 0 with tty false: collects the device folders whose idVendor
                // matches, searching up to two directory levels below the devices folder.
                SearchDevpath(sysroot() + "/sys/bus/usb/devices/",0,false,"12d1"); //vendor
                for (int j = 0; j<devpathdirs.size();j++){
                    // Second pass, level 1 with tty true: collects ttyUSB names in each matched
                    // folder and in its direct subfolders only, because recursion stops once level
                    // reaches 2.
                    SearchDevpath(devpathdirs.get(j),1,true,"12d1"); // search for tty
                }
                // The sort is on strings, so "ttyUSB0" comes before "ttyUSB1", but "ttyUSB10"
                // would come before "ttyUSB2"; the first entry becomes the port given to
                // inet-ON.sh.
                Collections.sort(devpaths);
                if (devpaths.size()>0){
                    Eventlog.Logerror(4,TAG,"Connect()","devpath:"+devpaths.get(0)+"devid:12d1_"+prodid); 
                    Eventlog.Logerror(4,TAG,"Connect()","start pppd script");
                    try {
                        p=rt.exec("su -c /etc/ppp/inet-ON.sh "+devpaths.get(0));
                        BufferedReader input =  new BufferedReader( new InputStreamReader(p.getInputStream()) );
                        try {
                        while (input.readLine() != null ) {}
                        p.waitFor();
                        } finally {
                            closeStreams(p, input);
                        }
                    } catch (IOException e) {
                        Eventlog.Logerror(0,TAG,"Connect() IOException", e.getMessage());
                    } catch (InterruptedException e){
                        Eventlog.Logerror(0,TAG,"Connect() InterruptedException", e.getMessage());
                    }                
                Eventlog.Logerror(4,TAG,"Connect()","end pppd script");                                                                                       
                } else {
                    // The device was seen on the USB bus but no tty node appeared after the mode
                    // switch, so the tablet is rebooted.
                    Eventlog.Logerror(TAG,Event.RECOVERYBOOT3G);
                    Utilities.Reboot(context);
                } //end of devpaths check
            } else {Eventlog.Logerror(TAG,Event.DEVICENOTFOUND3G);} //end of device found check
        } // end of is installed check        
        // The return value is never checked; it exists only so the method can serve as a Callable
        // result.
        return true;
    }
    
    /**
     * Closes the process's stdout reader, stderr and stdin so each script run frees its pipe
     * descriptors.
     */
    private void closeStreams(Process p, BufferedReader input) throws IOException {
        input.close();
        p.getErrorStream().close();
        p.getOutputStream().close();
    }

    public void Disconnect() {
        Eventlog.Logerror(null,TAG,"Disconnect()");  
        ExecutorService executor = Executors.newCachedThreadPool();
        Callable<Object> task = new Callable<Object>() {
           public Object call() {              
              return startDisconnect();         
           }
        };
        Future<Object> future = executor.submit(task);
        try {
           // Shorter limit than Connect because startDisconnect only hands one command to a shell
           // and does not wait for it.
           future.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            Eventlog.Logerror(0,TAG,"Disconnect() TimeoutException", ex.getMessage());
        } catch (InterruptedException e) {
            Eventlog.Logerror(0,TAG,"Disconnect() InterruptedException", e.getMessage());
        } catch (ExecutionException e) {
            Eventlog.Logerror(0,TAG,"Disconnect() ExecutionException", e.getMessage());
        } finally {
           future.cancel(true);
        }      
        executor.shutdown();
        Eventlog.Logerror(null,TAG,"end Disconnect()");
    }
    
    private Object startDisconnect(){
        Eventlog.Logerror(null,TAG,"disconnect");
        Eventlog.Logerror(TAG,Event.DISCONNECTING3G);
        try {
        // Opens a root shell and feeds the command through its stdin; closing the stream ends the
        // shell's input, so it runs the script and exits, and this method returns without waiting
        // for it.
        Process myProcess = Runtime.getRuntime().exec("su\n");
        DataOutputStream out1 = new DataOutputStream(myProcess.getOutputStream());
        out1.writeBytes("/etc/ppp/inet-OFF.sh\n");
        out1.flush(); 
        out1.close();
        } catch (IOException e) {
            Eventlog.Logerror(0,TAG,"Disconnect() IOException", e.getMessage());
        } 
        return true;
    }
    
    /**
     * Sends commands to one root shell that remount /system writable, create /etc/ppp/peers, copy
     * the scripts and peer configs there, set them to mode 744 and remount read-only; order
     * matters because the copies fail unless the remount runs first.
     */
    public void Install(){ 
        File filesDirectory ;
        Process myProcess;
        try {
            filesDirectory = context.getFilesDir();
            String downloadFilesLocation = filesDirectory.toString();        
            myProcess = Runtime.getRuntime().exec("su\n");
            DataOutputStream out1 = new DataOutputStream(myProcess.getOutputStream());
            out1.writeBytes("mount -o rw,remount /dev/block/mtdblock8 /system\n");
            out1.flush();    
            out1.writeBytes("mkdir /etc/ppp/peers\n");
            out1.flush();  
            out1.writeBytes("chmod 744 /etc/ppp/peers\n");
            out1.flush();  
            // These copies run in this process while the shell may still be running the earlier
            // commands; the cp commands that read these files are written only after all the
            // copies return.
            Utilities.AssetCopyFile("PPP/inet-ON.sh",downloadFilesLocation+"/inet-ON.sh");
            Utilities.AssetCopyFile("PPP/inet-OFF.sh",downloadFilesLocation+"/inet-OFF.sh");
            Utilities.AssetCopyFile("PPP/conf-chat",downloadFilesLocation+"/conf-chat");
            Utilities.AssetCopyFile("PPP/conf-pppd",downloadFilesLocation+"/conf-pppd");
            Utilities.AssetCopyFile("PPP/test.sh",downloadFilesLocation+"/test.sh");
            Utilities.AssetCopyFile("PPP/setdns.sh",downloadFilesLocation+"/setdns.sh");
            out1.writeBytes("cp "+downloadFilesLocation+"/inet-ON.sh /etc/ppp/\n");
            out1.flush();   
            out1.writeBytes("cp "+downloadFilesLocation+"/inet-OFF.sh /etc/ppp/\n");
            out1.flush();
            out1.writeBytes("cp "+downloadFilesLocation+"/test.sh /etc/ppp/\n");
            out1.flush();
            out1.writeBytes("cp "+downloadFilesLocation+"/setdns.sh /etc/ppp/\n");
            out1.flush();
            out1.writeBytes("cp "+downloadFilesLocation+"/conf-chat /etc/ppp/peers/\n");
            out1.flush();
            out1.writeBytes("cp "+downloadFilesLocation+"/conf-pppd /etc/ppp/peers/\n");
            out1.flush();
            out1.writeBytes("chmod 744 /etc/ppp/inet-ON.sh\n");
            out1.flush(); 
            out1.writeBytes("chmod 744 /etc/ppp/inet-OFF.sh\n");
            out1.flush();
            out1.writeBytes("chmod 744 /etc/ppp/test.sh\n");
            out1.flush();
            out1.writeBytes("chmod 744 /etc/ppp/setdns.sh\n");
            out1.flush();
            out1.writeBytes("chmod 744 /etc/ppp/peers/conf-chat\n");
            out1.flush();
            out1.writeBytes("chmod 744 /etc/ppp/peers/conf-pppd\n");
            out1.flush();
            out1.writeBytes("mount -o ro,remount /dev/block/mtdblock8 /system\n");
            out1.flush();    
            // Nothing waits for the shell to finish, so the files may not be in place yet when
            // Install returns.
            out1.close();
        } catch (IOException e) {
            Eventlog.Logerror(0,TAG,"Install() IOException", e.getMessage());
        }
    }  
    
    public boolean isDNSOnline(){
        // Reads the connected flag from the application object, so the application class must be
        // AppState or the cast throws.
        return ((AppState) context.getApplicationContext()).isConnected;
    }   
  
    private void SearchDevpath(String sdir,int level,boolean tty,String vendorid){
        File dir=new File(sdir);
        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a readable directory, which ends this
        // branch of the search.
        if (files == null) return;
        String path;
        for(int i=0;i<files.length;i++)
        {
            if (files[i].getName().equals("idVendor")&& tty==false){
                try{
                    path=Utilities.getStringFromFile(files[i].getAbsolutePath());
                    // The sysfs value is trimmed of its trailing newline and compared
                    // case-insensitively, so "12D1\n" and "12d1" match.
                    if (path.trim().toUpperCase().equals(vendorid.toUpperCase())){
                        Eventlog.Logerror(null,TAG,"vendorpath: "+files[i].getAbsolutePath());                    
                        String prname=files[i].getParent()+"/idProduct";
                        if ((new File(prname)).exists()){
                            prodid=Utilities.getStringFromFile(prname);
                        }
                        prname=files[i].getParent()+"/product";
                        if ((new File(prname)).exists()){
                            // Only folders that also hold a "product" file are kept for the tty
                            // search.
                            devpathdirs.add(files[i].getParent());
                        }
                    }
                } catch (Exception e) {Eventlog.Logerror(0,TAG,"SearchDevpath() Exception", e.getMessage());}
            }
            if (files[i].getName().startsWith("ttyUSB") && tty==true){
                Eventlog.Logerror(null,TAG,"founddevpath:"+files[i].getAbsolutePath());
                String devpath=files[i].getName();
                Eventlog.Logerror(null,TAG,"devpath:"+devpath);
                devpaths.add(devpath);
                Eventlog.Logerror(null,TAG,"devcount:"+devpaths.size());
            }
            // Recursion goes down to level 2 only, which bounds the search depth and stops endless
            // walks through linked sysfs folders.
            if (files[i].isDirectory() && level<2) {
                SearchDevpath(files[i].getAbsolutePath(),level+1,tty,vendorid);
            }
        }  
    }
}
