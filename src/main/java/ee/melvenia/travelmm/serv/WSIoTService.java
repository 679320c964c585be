package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.XMLfunctions;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.usbgps.lib.UsbWSIoT;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a USB WSIoT connection for start mode 1 and closes it in onDestroy. The box's status reply
 * goes to the server; the status the player broadcasts for an IoT item goes to the box.
 */
public class WSIoTService extends Service {

    private static final String TAG = "WSIoTService";

    private UsbWSIoT wsiot = null;
    private Thread wsiotthread = null;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private AppState ap;
    private volatile Intent pending = null; // an item status that came before the box was connected

    /**
     * The status line the box answers (Q:SN=..:PIN=..:PORT=..:STATUS=..:SWSTATE=..) is reported to
     * the server as JSON with the keys of the item status. Runs on the serial reader thread. The first
     * reply follows the connection: an item status that came before it is written to the box then.
     */
    private final UsbWSIoT.WSIoTEventListener statusListener = new UsbWSIoT.WSIoTEventListener() {
        @Override
        public void StatusChanged(UsbWSIoT.WSIoTEvent event) {
            JSONObject status = new JSONObject();
            try {
                status.put("SN", event.getSN());
                status.put("Pin", event.getPin());
                status.put("Port", event.getPort());
                status.put("StatusID", event.getStatusid());
                status.put("SWState", event.getSWState());
            } catch (JSONException e) {
                Eventlog.Logerror(0, TAG, e.getMessage());
            }
            Eventlog.Logerror(4, TAG, "status:" + status);
            String customerkey = getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE).getString("customerkey", "");
            XMLfunctions.SendWSIoTStatus(customerkey, status.toString());
            if (pending != null) statusReceiver.onReceive(WSIoTService.this, pending);
        }
    };

    /**
     * The player's WSIOTSTATUSCHANGE (status id, port and pin of an IoT item) is written to the box,
     * or kept while the box is not connected yet.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wsiot != null)
                pending = wsiot.SendStatus(intent.getIntExtra("statusid", -1), intent.getIntExtra("port", -1), intent.getStringExtra("pin")) ? null : intent;
        }
    };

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

        // A missing intent or extra gives 0, which stops the service. Values other than 0 and 1 do nothing
        // beyond posting the stop message.
        int wsiotmode= intent != null ? intent.getIntExtra("wsiotmode", 0) : 0;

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
                        wsiot.setWsIoTEventListener(statusListener);
                        registerReceiver(statusReceiver, new IntentFilter("wiscreen.intent.action.WSIOTSTATUSCHANGE"));
                        wsiot.Connect(9025, 32822);

                    } catch (Exception e) {
                        Eventlog.Logerror(0, TAG, "WSIoTModeChange mode 1 error", e.getMessage());
                    }
                } else {
                    Eventlog.Logerror(1,TAG,"väline WSIoT on juba kasutusel");
                }
                break;
        }

        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        WSIoTDisabled();

        if (wsiot!=null) {
            unregisterReceiver(statusReceiver);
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
        }
    }

}
