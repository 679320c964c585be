/*
 * Keeps the application's current location in AppState and broadcasts LOCATION_CHANGED on each
 * fix, taken either from the platform GPS provider or from a USB GPS through Usbgps. The gpsmode
 * extra picks the source: 0 stops the service, 1 switches to the platform provider and closes any
 * USB device, and 2 stops platform updates and connects the USB device on its own thread. gps and
 * gpsthread are changed under the service's monitor. The connecting thread keeps its device only
 * if it is still the current gpsthread.
 */
package ee.melvenia.travelmm.serv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.usbgps.lib.Usbgps;

public class GpsService extends Service implements LocationListener {
    private static final String TAG = "GpsService";
    public static final String LOCATION_CHANGED = "GPSSERVICE_LOCATION_CHANGED";
    
    private LocationManager locationManager = null;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private AppState ap;
    
	private Usbgps gps = null;
	private Thread gpsthread;
 
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
 
    @Override
    public void onLocationChanged(Location location) {
		// GPSEnabled also calls this directly to push the last known fix.
		ap.location = location;
		sendLocationChangedBroadcast();
    }

	 @Override
	    public void onCreate() {
		    HandlerThread thread = new HandlerThread("GpsThread",
		            Process.THREAD_PRIORITY_BACKGROUND);
		    thread.start();
		    
		    mServiceLooper = thread.getLooper();
		    mServiceHandler = new ServiceHandler(mServiceLooper);
	    }
	    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Eventlog.Logerror(null, TAG, "service starting");
		ap = (AppState)getApplicationContext();
	    
		// A sticky restart delivers a null intent, which falls to mode 0 and stops the service.
		int gpsmode = intent != null ? intent.getIntExtra("gpsmode", 0) : 0;
		
		switch (gpsmode) {
		case 0: // off
			this.stopSelf();
			break;
		case 1: // internal
			GPSEnabled();
			synchronized (this) {
				// Clearing gpsthread makes a USB connect still in progress close its device when
				// it finishes, because the identity check no longer matches.
				gpsthread = null;
				if (gps != null) {
					gps.Close();
					gps = null;
				}
			}
			break;
		case 2: // external
			Eventlog.Logerror(null, TAG, "proovi kasutada välist gpsi");
			if (locationManager != null) locationManager.removeUpdates(this);
			// If a device is already open or a connect is already running, a mode 2 request
			// changes nothing.
			if (gps == null && gpsthread == null) {
				ap.gpsenabled = true;
				try {
					// Usbgps is created and connected on a separate thread, so Connect does not
					// run on the main thread. The gps field stays null until Connect returns.
					gpsthread = new Thread(new Runnable() {
						@Override
						public void run() {
							Eventlog.Logerror(null, TAG, "start usbgps thread");
							final Usbgps g = new Usbgps(ap.getBaseContext());
							g.setLocationChangeListener(new Usbgps.LocationChangeListener() {
							@Override
								public void LocationChanged(Usbgps.LocationEvent event) {
										ap.location = event.getLocation();
										sendLocationChangedBroadcast();
								}
							});
							g.Connect(1659, 8963);
							synchronized (GpsService.this) {
								// If the mode changed or the service was destroyed while Connect
								// ran, gpsthread is no longer this thread, and the device is
								// closed instead of kept.
								if (gpsthread != Thread.currentThread()) {
									g.Close();
									return;
								}
								gps = g;
							}
						}
					});
					gpsthread.start();
				} catch (Exception e) {
					Eventlog.Logerror(0, TAG, "GPSModeChange mode 2 error", e.getMessage());
				}
			} else {
				Eventlog.Logerror(1, TAG, "Main", "väline gps on juba kasutusel");
			}
			break;
		}
	    
		// push to service thread
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);		
	    // We want this service to continue running until it is explicitly
	    // stopped, so return sticky.
	    return START_STICKY;
	}

	
	@Override
	public void onDestroy() {
    	GPSDisabled();
		// This runs after GPSDisabled; nulling gpsthread under the lock makes any connect still
		// running discard its device.
		synchronized (this) {
			if (gps != null) {
				gps.Close();
				gps = null;
			}
			if (gpsthread!=null) {
				gpsthread = null;
			}
		}
		
		mServiceLooper.quit();
		Eventlog.Logerror(null, TAG, "service done");
	}


	private void sendLocationChangedBroadcast() {
		sendBroadcast(new Intent().setAction(LOCATION_CHANGED));
	}
	
    
    private void GPSEnabled() {
		Eventlog.Logerror(null, TAG, "GPSEnabled()");
		// With the provider off, the location settings screen is opened; FLAG_ACTIVITY_NEW_TASK is
		// required to start an activity from a service. Updates are requested anyway.
		if(!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER) ){
			//GPS not found, send for service
			Intent intent =new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
		
	    locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
	    // The last known fix is published right away, so listeners do not have to wait for the
	    // first update.
	    ap.location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    if (ap.location != null) {
	  	    ap.location.getLatitude();
	    }
	    if (ap.location != null) onLocationChanged(ap.location);
	    // Updates come at most every 400 ms and only after moving at least 1 m. They arrive on the
	    // main thread's looper, since this runs from onStartCommand.
	    locationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 400, 1, this);
	    ap.gpsenabled = true;
    }
    
    private void GPSDisabled() {
		Eventlog.Logerror(null, TAG, "GPSDisabled()");
		if (locationManager!=null) locationManager.removeUpdates(this);
		if (gps != null) gps.Close();
		ap.gpsenabled = false;
	}
 
    @Override
    public void onProviderDisabled(String provider) {
    }
 
    @Override
    public void onProviderEnabled(String provider) {
    }
 
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

    // Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
	    public ServiceHandler(Looper looper) {
	        super(looper);
	    }
	    @Override
	    public void handleMessage(Message msg) {
	    }
	}
	
}
