/*
 * Runs a counting loop on a background HandlerThread and restarts itself after enough starts. Each
 * start with startId up to 10 queues a message whose handler runs testrun, which blocks that
 * thread, so later messages wait behind it. A start with startId above 10 sets RESTARTSERVICE,
 * which ends the loop, and stops the service; onDestroy then starts a fresh instance.
 */
package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.AppState;

public class TestService extends Service {

    private static final String TAG = "TestService";
    /**
     * Volatile because onStartCommand writes it on the main thread while testrun reads it on the
     * handler thread.
     */
    private volatile boolean RESTARTSERVICE=false;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private HandlerThread thread;
    private AppState ap;

    private void testrun(){

        int x=0;
        // Logs x as 0, 1, 2, ... about once a second; an interrupt is only logged and the loop
        // goes on, so only the flag ends it.
        while (!RESTARTSERVICE) {
            Eventlog.Logerror(null,TAG, "x:"+x);
            x=x+1;
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException el) {
                Eventlog.Logerror(null,TAG, "interrupted "+ el.getMessage());
            }
        }

    }
    @Override
    public void onCreate() {
        Eventlog.Logerror(null,TAG, "onCreate");
        thread=new HandlerThread("TestThread",android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Eventlog.Logerror(null,TAG, "service starting...");

        // From startId 11 on, the flag ends the running loop and every queued message's testrun
        // then returns at once.
        if (startId>10) {
            RESTARTSERVICE=true;
            stopService(new Intent(this,TestService.class));
        } else {
            Eventlog.Logerror(null,TAG, "uus intent:" + startId);
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            mServiceHandler.sendMessage(msg);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        mServiceLooper.quit();

        Eventlog.Logerror(null,TAG, "service done");

        if (RESTARTSERVICE){
            Eventlog.Logerror(null,TAG, "restart...");
            startService(new Intent(this,TestService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }


    private final class ServiceHandler extends Handler{
        public ServiceHandler(Looper Looper){
            super(Looper);
        }
        @Override
        public void handleMessage(Message msg) {
            Eventlog.Logerror(null,TAG,"start msg:"+msg.arg1);
            testrun();

            Eventlog.Logerror(null,TAG,"stop msg:"+msg.arg1);
            stopSelf(msg.arg1);
        }
    }

}
