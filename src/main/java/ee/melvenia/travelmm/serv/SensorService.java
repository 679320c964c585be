package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;

/**
 * Registers an accelerometer listener in onCreate that turns the display on whenever any axis
 * moves by more than sensitivity. Each start request only logs the available sensors and then
 * stops.
 */
public class SensorService extends Service {

    private static final String TAG = "SensorService";

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private AppState ap;

    private Sensor mAccelerometer = null;
    private SensorManager mSensorManager;

    /**
     * This starts at zero, so the first reading nearly always counts as movement because gravity
     * shows on at least one axis.
     */
    private float[] lastreading = new float[]{0,0,0};
    /**
     * The comparison is strict. With a last value of 0.00, a new value of 0.05 is not a change but
     * 0.06 is.
     */
    private float sensitivity = 0.05f;

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            for(Sensor sensor: mSensorManager.getSensorList(Sensor.TYPE_ALL)){
                Eventlog.Logerror(null, TAG, "sensor: type:" + sensor.getType() + " name:" + sensor.getName() + " vendor:" + sensor.getVendor() );
            }
            // stopSelf(startId) stops the service only if no newer start request has arrived since
            // this one.
            stopSelf(msg.arg1);
        }
    }

    @Override
    public void onCreate() {
      // Start up the thread running the service.  Note that we create a
      // separate thread because the service normally runs in the process's
      // main thread, which we don't want to block.  We also make it
      // background priority so CPU-intensive work will not disrupt our UI.
      HandlerThread mTThread = new HandlerThread("SensorThread",Process.THREAD_PRIORITY_BACKGROUND);
      mTThread.start();


        //Check if accelerometrics are supported
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no accelerometer. In that case no
        // listener is registered and the service only logs.
        if(mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!=null){

            Eventlog.Logerror(null, TAG, "on kiirendus sensor");

            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            // No Handler is passed, so callbacks arrive on the main thread, not on the
            // SensorThread.
            mSensorManager.registerListener(new SensorEventListener(){

                public void onSensorChanged(SensorEvent event) {

                    StringBuilder sb = new StringBuilder();
                    for (float x : event.values) {
                        sb.append(x).append(" ");
                    }

                    boolean sensorchange = false;

                    // Each reading is compared with the previous event, not a fixed baseline. A
                    // slow drift of 0.05 or less per event never triggers.
                    if (event.values[0] > lastreading[0] + sensitivity || event.values[0] < lastreading[0] - sensitivity)
                        sensorchange = true;

                    if (event.values[1] > lastreading[1] + sensitivity || event.values[1] < lastreading[1] - sensitivity)
                        sensorchange = true;

                    if (event.values[2] > lastreading[2] + sensitivity || event.values[2] < lastreading[2] - sensitivity)
                        sensorchange = true;


                    Eventlog.Logerror(null, TAG, "sensordata: " + sb);

                    if (sensorchange) {
                        Eventlog.Logerror(null, TAG, "onmove");
                        Utilities.TurnOnDisplay(SensorService.this);
                    }

                    // the event object may be reused, keep a copy
                    lastreading = event.values.clone();

                }


                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            }, mAccelerometer, SensorManager.SENSOR_DELAY_UI);


        }else{
            Eventlog.Logerror(null, TAG, "!!! ei ole kiirendus sensorit");
        }


      // getLooper() blocks until the HandlerThread has started its looper, so the handler is ready
      // before onStartCommand sends its message.
      mServiceLooper = mTThread.getLooper();
      mServiceHandler = new ServiceHandler(mServiceLooper);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Eventlog.Logerror(null, TAG, "service starting");

        ap = (AppState)getApplicationContext();

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
        Eventlog.Logerror(null, TAG, "service done");
    }
}
