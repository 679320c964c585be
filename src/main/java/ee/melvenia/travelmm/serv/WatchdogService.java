/*
 * Watches for heartbeat broadcasts and acts when they stop. A receiver stamps the time of each
 * SYSTEMSERVICEHEARTBEAT broadcast and arms the check on the first one. A thread, started only
 * when a supported system service is installed, checks every 5 seconds whether that stamp is over
 * 10 seconds old, starting the system service and later a recovery reboot after enough late checks
 * in a row. onDestroy interrupts the thread to end it.
 */
package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.Utilities;

import java.util.Calendar;

public class WatchdogService extends Service {

    private static final String TAG = "WatchdogService";
    private Context context=null;
    /**
     * Written by the receiver on the main thread and read by the watchdog thread; ACTIVE stays
     * false until the first heartbeat, so no check counts before then.
     */
    private volatile long lastwatchdogheartbeat;
    private int watchdogfailcount=0;
    private volatile boolean ACTIVE=false;

    private Thread watchdogthread=null;
    @Override
    public void onStart(Intent intent, int startId) {
    }

    private BroadcastReceiver watchdogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lastwatchdogheartbeat=Calendar.getInstance().getTimeInMillis();
            if (!ACTIVE) {
                ACTIVE = true;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Eventlog.Logerror(4, TAG, "onStart");

        context = getApplicationContext();

        final IntentFilter intentFilter = new IntentFilter("wiscreen.intent.action.SYSTEMSERVICEHEARTBEAT");
        registerReceiver(watchdogReceiver, intentFilter);

        if (Utilities.SystemServiceInstalled(context) && (Utilities.getSystemServiceVersion(context)>1404)) {

            // The interrupt ends the previous thread's loop at its sleep, so a repeated start
            // leaves one watchdog running.
            if (watchdogthread!=null) {
                watchdogthread.interrupt();
            }
            watchdogthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // A late check adds one and an on-time check resets to 0: the third late
                        // check in a row (about 15 s) starts the system service, the 72nd (about 6
                        // minutes) calls RecoveryReboot and counts again from 0.
                        if ((Calendar.getInstance().getTimeInMillis() > (lastwatchdogheartbeat + 10000))  && ACTIVE) {
                            watchdogfailcount++;

                            if (watchdogfailcount==3) {
                                Eventlog.Logerror(0, "TAG", "Start System service after failing automatically");
                                Utilities.startSystemService(context);
                            } else if (watchdogfailcount>=72) {
                                watchdogfailcount=0;
                                Eventlog.Logerror(0, TAG, "Watchdog failcount exceeded", "");

                                Utilities.RecoveryReboot(context);
                            }
                        } else {
                            watchdogfailcount=0;
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            // interrupted from onDestroy: stop watching
                            return;
                        }
                    }
                }
            }, "WS-watchdog");

            watchdogthread.start();
        } else {
            Eventlog.Logerror(4, TAG, "no supported system wiscreen service installed");
        }
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        try {
            if (watchdogthread!=null) {
                watchdogthread.interrupt();
                watchdogthread=null;
            }
            unregisterReceiver(watchdogReceiver);
        } catch (Exception e) {
            Eventlog.Logerror(4, TAG, "onDestroy " + e.getMessage());
        }
        Eventlog.Logerror(4, TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
