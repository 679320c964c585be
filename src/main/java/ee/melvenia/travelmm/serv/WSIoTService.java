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
import ee.melvenia.usbgps.lib.UsbWSIoT;

/**
 * Opens a USB WSIoT connection for start mode 1 and closes it in onDestroy.
 */
public class WSIoTService extends Service {

    private static final String TAG = "WSIoTService";

    private UsbWSIoT wsiot = null;
    private Thread wsiotthread = null;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private AppState ap;

    @Override
    public void onCreate() {

        HandlerThread thread = new HandlerThread("WSIoTThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Eventlog.Logerror(null,TAG, "service starting");
        ap = (AppState) getApplicationContext();

        // A missing extra gives 0, which stops the service. Values other than 0 and 1 do nothing
        // beyond posting the stop message.
        int wsiotmode= intent.getIntExtra("wsiotmode", 0);

        switch (wsiotmode) {
            case 0:
                stopSelf();
                break;
            case 1:
                Eventlog.Logerror(null,TAG, "use usb wsiot ");
                // One connection per instance. A second mode-1 start keeps the existing
                // connection.
                if (wsiot==null) {
                    // Set before connecting, so it stays true even if Connect throws, until
                    // onDestroy clears it.
                    ap.wsiotenabled=true;

                    try {
                        Eventlog.Logerror(null,TAG, "start usbwsiot thread");
                        wsiot = new UsbWSIoT(ap.getBaseContext());
                        wsiot.Connect(9025, 32822);

                    } catch (Exception e) {
                        Eventlog.Logerror(0, TAG, "WSIoTModeChange mode 1 error", e.getMessage());
                    }
                } else {
                    Eventlog.Logerror(1,TAG,"väline WSIoT on juba kasutusel");
                }
                break;
        }

        // The handler calls stopSelf(startId), which stops the service once this is the latest
        // start. onDestroy then closes the connection.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        WSIoTDisabled();

        if (wsiot!=null) {
            wsiot.Close();
            wsiot=null;
        }
        if (wsiotthread!=null) {
            wsiotthread=null;
        }

        mServiceLooper.quit();

        Eventlog.Logerror(null,TAG, "service done");
    }

    /**
     * ap is assigned only in onStartCommand, so this relies on a start having run before destroy.
     */
    private void WSIoTDisabled() {
        Eventlog.Logerror(null,TAG, "WSIoTDisabled()");
        if (wsiot!=null) {
            wsiot.Close();
        }
        ap.wsiotenabled=false;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper Looper) {
            super(Looper);
        }

        @Override
        public void handleMessage(Message msg) {
            stopSelf(msg.arg1);
        }
    }

}
