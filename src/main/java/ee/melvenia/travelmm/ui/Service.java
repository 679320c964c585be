/*
 * Shows a maintenance screen for the device. It reads the seat number from preferences, hides most
 * buttons, and shows the update, 3G install and reboot buttons only when their checks pass;
 * onClick handles every press. A one-second Timer task builds a GPS status string from the shared
 * AppState and posts to mHandler, which writes that string, the network flag and CPU usage into
 * labels on the UI thread. onPause cancels the timer and onResume rebuilds it. checkUpdate fetches
 * a remote version in the background and compares it on the UI thread.
 */
package ee.melvenia.travelmm.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ee.melvenia.ppp.lib.Ppp;
import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.update.Updater;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Root;
import ee.melvenia.travelmm.yld.Utilities;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

public class Service extends Player_base implements View.OnClickListener {
	private AppState ap;
	private static final String TAG = "Service";
	private Ppp		ppp;
	/**
	 * Request codes for startActivityForResult; onActivityResult reacts to LOGIN and REPLACE and
	 * ignores any other code, OPTIONS included.
	 */
	private static final int OPTIONS = 0;
	private static final int LOGIN = 1;
	private static final int REPLACE = 2;
	private TextView lblNET;
	private TextView lblGPS;
	private boolean  netconnected=false;
	/**
	 * GPS status text written by the timer thread and read by mHandler on the UI thread; each tick
	 * replaces it whole before posting.
	 */
	private String lbl;
	/**
	 * Refresh timer, set to null in onPause so onResume knows to build a new one, because a
	 * cancelled java.util.Timer cannot schedule tasks again.
	 */
	private Timer infoupdate=null;
	private Timer netinfo=null;
	
	private TextView lblNETStatus;
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views; the message
	 * carries no data and only signals that lbl is ready.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			lblGPS.setText(lbl);
			lblNET.setText("NET connected:"+ap.isConnected);
			lblNETStatus.setText("CPU: "+Utilities.CPUusage()+"%");
		}
	}; 

@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation comes from the launching intent, 0 when the extra is absent, and is applied
		// before the layout is inflated.
		int orientation=getIntent().getIntExtra("orientation", 0);
		Utilities.OrientationChange(this, orientation);

		setContentView(R.layout.activity_service);
		
		this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Button b;
		TextView t;
		getActionBar();
		// The seat number shows "-" when no "number" preference has been saved.
		SharedPreferences settings = getSharedPreferences("ee.melvenia.travelmm.options", 0);
		t = (TextView) findViewById(R.id.lblSeatnumber);
		t.setText(settings.getString("number", "-"));

		b = (Button) findViewById(R.id.cmdOptions);
		b.setOnClickListener(this);
		b.setVisibility(View.GONE);

		b = (Button) findViewById(R.id.cmdSettings);
		b.setOnClickListener(this);

		Button cmdReboot = (Button) findViewById(R.id.cmdReboot);
		cmdReboot.setOnClickListener(this);

		b = (Button) findViewById(R.id.cmdStartplayer);

		// findViewById returns null when the inflated layout has no such id, so this button is
		// wired only if present.
		if (b != null)
			b.setOnClickListener(this);

		b = (Button) findViewById(R.id.cmdLauncher);
		b.setOnClickListener(this);

		Button cmdTest = (Button) findViewById(R.id.cmdTest);
		cmdTest.setVisibility(View.GONE);
		cmdTest.setOnClickListener(this);

		Button cmdInstall3G = (Button) findViewById(R.id.cmdInstall3G);
		cmdInstall3G.setOnClickListener(this);

		Button cmdMakedefault = (Button) findViewById(R.id.cmdMakedefault);
		cmdMakedefault.setOnClickListener(this);

		Button cmdConnect3G = (Button) findViewById(R.id.cmdConnect3G);
		cmdConnect3G.setOnClickListener(this);

		Button cmdDisconnect3G = (Button) findViewById(R.id.cmdDisconnect3G);
		cmdDisconnect3G.setOnClickListener(this);

		Button cmdConnectGPS = (Button) findViewById(R.id.cmdConnectGPS);
		cmdConnectGPS.setOnClickListener(this);

		b = (Button) findViewById(R.id.cmdServerjoin);
		b.setOnClickListener(this);

		Button cmdWifi = (Button) findViewById(R.id.cmdWifi);
		cmdWifi.setOnClickListener(this);
		
		cmdUpdate = (Button) findViewById(R.id.cmdUpdate);
		cmdUpdate.setOnClickListener(this);
		
		// The Application object is cast to AppState; the timer and handler read GPS, location and
		// connection state from it.
		ap=(AppState) getApplicationContext();
		
		lblGPS = (TextView) findViewById(R.id.lblGPS);
		lblNET=(TextView)findViewById(R.id.lblNET);
		
		lblNETStatus=(TextView)findViewById(R.id.lbl3GStatus);

		cmdReboot.setVisibility(View.GONE);
		cmdConnect3G.setVisibility(View.GONE);
		cmdConnectGPS.setVisibility(View.GONE);
		cmdDisconnect3G.setVisibility(View.GONE);
		cmdTest.setVisibility(View.GONE);
		// The 3G install button stays visible only on devices whose model string contains this
		// text.
		if(!Build.MODEL.contains("NEO-X5-mini")){
			cmdInstall3G.setVisibility(View.GONE);
		}
		
		cmdMakedefault.setVisibility(View.GONE);
		cmdWifi.setVisibility(View.GONE);
		cmdUpdate.setVisibility(View.GONE);
		
		TextView lblVersion= (TextView)findViewById(R.id.lblVersion);
		
        try {
			// versionCode is divided by 1000 as a float, so a versionCode of 2150 shows as
			// "version: 2.15".
			lblVersion.setText("version: "+this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode /1000f);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		ppp=new Ppp(this);
		// The timer starts here; onResume, which follows onCreate, finds infoupdate already set
		// and does not start a second one.
		SetUpRefreshTimers();
		
		//check for a newer version
		if(Utilities.getSystemServiceVersion(this)==0){
			// The update check runs only when getSystemServiceVersion reports 0; its result may
			// later reveal cmdUpdate.
			new checkUpdate().execute();
		}
		
		// Reboot is offered when the device is rooted or a system service version above 0 is
		// reported.
		if(Root.isDeviceRooted()||Utilities.getSystemServiceVersion(this)>0){
			cmdReboot.setVisibility(View.VISIBLE);
		}
	}
	
	
	private void SetUpRefreshTimers(){
		infoupdate=new Timer("WS-info");
    	
		TimerTask mLibraryRefreshTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Each tick rebuilds the text from AppState; location details are appended only
				// when a fix exists.
				lbl="GPS enabled:"+ ap.gpsenabled + " connected:" +ap.gpsconnected;
				
				if(ap.location!=null) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(ap.location.getTime());
					 SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					 // The fix time is printed in GMT regardless of the device time zone, as
					 // day.month.year hours:minutes:seconds.
					 formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				
					lbl+=" lat:"+ap.location.getLatitude()+" long:"+ ap.location.getLongitude()+" accuracy:"+ ap.location.getAccuracy()+" GMT:"+formatter.format(cal.getTime());
				 
				}
				
				// The TimerTask runs on the Timer's own thread, so label updates are handed to
				// mHandler instead of touching views here.
				mHandler.obtainMessage(1).sendToTarget();
			}

	};
	// The first run is immediate, then one every 1000 ms.
	infoupdate.schedule(mLibraryRefreshTimerTask, 0, 1000);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.cmdOptions:
			
			startActivityForResult(new Intent(this, Options.class), OPTIONS);

			break;
		 case R.id.cmdServerjoin:

		  startActivityForResult(new Intent(this, Service_login.class), LOGIN); 
		  break;
		  
		case R.id.cmdLauncher:
			Eventlog.Logerror(null, TAG, "start launcer");
			Utilities.ShowLauncher(this);
			break;
			
		case R.id.cmdReboot:
			Utilities.Reboot(getApplicationContext());
			break;
			
		case R.id.cmdSettings:
			Utilities.ShowSettings(this);
			break;
			
		case R.id.cmdTest:
			 // Diagnostic path: logs each USB device the UsbManager reports, then scans sysfs for
			 // matching vendor ids and ttyUSB nodes.
			 UsbManager mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

		        HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();

		        Iterator<UsbDevice> deviceIterator = devices.values().iterator();
		        UsbDevice dev;

		        while (deviceIterator.hasNext()) {
		            dev = deviceIterator.next();
		            Eventlog.Logerror(null, TAG, "USB devices");
		            Eventlog.Logerror(null, TAG, "------------");
		          Eventlog.Logerror(null, TAG, ""+dev.getDeviceName() + " devid:" + dev.getDeviceId() + " vendid:" + dev.getVendorId() + " prodid:" + dev.getProductId());
		            Eventlog.Logerror(null, TAG, "------------");
		        }
			SearchUSB("/sys/bus/usb/devices/",0,false);
			break;
		case R.id.cmdInstall3G:
			ppp.Install();
			
            break;

		case R.id.cmdConnect3G:
			ppp.Connect();
			
            break;

		case R.id.cmdDisconnect3G:
			ppp.Disconnect();
            break;
			
		case R.id.cmdConnectGPS:
			ppp.Disconnect();
            break;

		case R.id.cmdMakedefault:
			// Removes system launcher packages through a root shell, then reboots so the change
			// takes effect.
			MakedefaultLauncer() ;
			Utilities.Reboot(this.getApplicationContext());
			break;
			
		case R.id.cmdWifi:
			Utilities.ShowWifi(this);
			break;

			case R.id.cmdStartplayer:
				
				   // Writes mode 1 to options before starting Player2; commit writes
				   // synchronously, so the value is stored before the player starts.
				   Intent service = new Intent(this, Player2.class);
	   		     	
		   		    SharedPreferences settings = getSharedPreferences("ee.melvenia.travelmm.options", 0);
		   		    
		   		    // Here the orientation comes from saved preferences, not from the intent as in
		   		    // onCreate.
		   		    int orientation=settings.getInt("orientation", 0);
		   		    
			        SharedPreferences.Editor editor = settings.edit();
			        editor.putInt("mode", 1);
			        editor.commit();
			        
		   		   service.putExtra("orientation", orientation);
			       startActivity(service);
			       
			       break;
		case R.id.cmdUpdate:
			Utilities.ShowUpdate(this);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful returns are logged; other result codes and request codes are ignored.
		switch (requestCode) {
		
		case LOGIN:
			if (resultCode == RESULT_OK) {
				Eventlog.Logerror(null, TAG, "tagasi LOGIN");
			}
			break;
		case REPLACE:
			if (resultCode == RESULT_OK) {
				Eventlog.Logerror(null, TAG, "tagasi REPLACE");
			}
			break;

		}
	}
	
	/**
	 * Walks a sysfs tree and logs what it finds. A subfolder is entered only while level is below
	 * 2, so a call at level 0 covers the start folder, its subfolders at level 1 and theirs at
	 * level 2. A missing or unreadable folder makes listFiles return null and ends that branch.
	 */
	private void SearchUSB(String path,int level,boolean contents) {
		File folder = new File(path);
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles == null) return;
		for (int i = 0; i < listOfFiles.length; i++) {

			// An idVendor file whose trimmed, upper-cased content equals the fixed id has its path
			// logged, along with the sibling idProduct and product files when they exist.
			if (listOfFiles[i].getName().equals("idVendor")) {
				try {
					if (Utilities.getStringFromFile(
							listOfFiles[i].getAbsolutePath()).trim()
							.toUpperCase().equals("12D1")) {
						Eventlog.Logerror(null, TAG,Utilities.getStringFromFile(
								listOfFiles[i].getAbsolutePath()).trim() + " | " + listOfFiles[i].getAbsolutePath());

						if ((new File(listOfFiles[i].getParent() + "/idProduct")).exists()) {
  							Eventlog.Logerror(null, TAG, "prodid: " + Utilities.getStringFromFile(listOfFiles[i].getParent() + "/idProduct"));
						}

						if ((new File(listOfFiles[i].getParent() + "/product")).exists()) {
							Eventlog.Logerror(null, TAG, "product: " + Utilities.getStringFromFile(listOfFiles[i].getParent() + "/product"));
						}
					}
				} catch (Exception e) {
					// A read failure is printed and the scan continues with the next entry.
					e.printStackTrace();
				}

			}

			if (listOfFiles[i].getName().startsWith("ttyUSB")) {
				Eventlog.Logerror(null, TAG,listOfFiles[i].getAbsolutePath());
			}

			// When contents is true, every entry's path and text are dumped; recursive calls
			// always pass false, so only the top call can enable this.
			if(contents){
				try {
					
					Eventlog.Logerror(null, TAG,listOfFiles[i].getAbsolutePath());
					Eventlog.Logerror(null, TAG,"cont: "+ Utilities.getStringFromFile(listOfFiles[i].getAbsolutePath()));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			if (listOfFiles[i].isDirectory()&& level<2) {
				SearchUSB(listOfFiles[i].getAbsolutePath(),level+1,false);
			}
		}
	}

	/**
	 * Opens a su process and feeds shell commands to its stdin: remount the system partition
	 * read-write, delete three launcher APKs, then remount it read-only. The method returns after
	 * closing the stream without waiting for the process to finish.
	 */
	public void MakedefaultLauncer() {
		try {
			Process suProcess;

			suProcess = Runtime.getRuntime().exec("su\n");

			DataOutputStream os = new DataOutputStream(suProcess
					.getOutputStream());

			// Execute commands that require root access

			os.writeBytes("mount -o rw,remount /dev/block/mtdblock8 /system\n");
			// Each command is flushed so the shell receives it before the next one is written.
			os.flush();

			os.writeBytes("rm /system/app/GridShow.apk\n");
			os.flush();

			os.writeBytes("rm /system/app/Launcher2.apk\n");
			os.flush();

			os.writeBytes("rm /system/app/Launcher.apk\n");
			os.flush();

			os.writeBytes("mount -o ro,remount /dev/block/mtdblock8 /system\n");
			os.flush();

			os.close();

		} catch (IOException e) {

			// Only stream failures are caught here; the shell's exit status is never read.
			Eventlog.Logerror(0, TAG, "MakedefaultLauncer() IOException",
					e.getMessage());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Eventlog.Logerror( null, TAG,"onPause");
		try{
			// Cancelling stops the timer thread while paused; nulling the field lets onResume
			// build a replacement.
			if (infoupdate!= null) {
				infoupdate.cancel();
			}
			infoupdate = null;
		}
		catch (Exception E) {
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Eventlog.Logerror( null, TAG,"onResume");
		// Rebuilds the timer only after onPause has cleared it.
		if(infoupdate == null && netinfo==null){
			SetUpRefreshTimers();
		}
	}
	
	/**
	 * doInBackground fetches the remote version and returns 0 on any exception; onPostExecute runs
	 * on the UI thread, so it can show cmdUpdate directly.
	 */
	private class checkUpdate extends AsyncTask<String, Void, Integer> {
		protected Integer doInBackground(String... s) {
			try {
				Updater u = new Updater(null, 0, getBaseContext());
				int v = u.CheckVersion();
				return v;
			} catch (Exception ex) {
				try {
					Eventlog.Logerror(4, TAG,
							""+ex.getMessage());

				} catch (Exception e) {
					Eventlog.Logerror(0, TAG,
							"checkUpdate()", e.getMessage());
				}
			}
			// A returned 0 is not greater than any positive installed versionCode, so a failed
			// check leaves the button hidden.
			return 0;
		}

		protected void onPostExecute(Integer version){
			try {
				Eventlog.Logerror(null, TAG,"onPostExecute");
				// The version is compared against the installed package
				// "ee.melvenia.travelmm.wiscreen", not this package. If that package is missing, the
				// exception is logged and the update button stays hidden.
				int currentversion=getPackageManager().getPackageInfo("ee.melvenia.travelmm.wiscreen", 0).versionCode;
				// The button appears only when the remote version is strictly greater; an equal
				// version keeps it hidden.
				if(currentversion < version)
				{
					cmdUpdate.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Eventlog.Logerror(0, TAG,"checkUpdate.onPostExecute",e.getMessage());
			}
		}
	}
	
	/**
	 * Declared last but assigned in onCreate before checkUpdate is started, so onPostExecute finds
	 * it set.
	 */
	private Button cmdUpdate;
}
