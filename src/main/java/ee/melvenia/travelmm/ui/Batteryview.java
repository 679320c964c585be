/*
 * Shows the battery charge as a horizontal bar across the screen, refreshed every five seconds by
 * a background thread while the activity is resumed. onCreate applies the orientation passed in
 * the intent and finds the inner bar and its outer frame. onResume reads the display size and
 * starts the poll thread, and onPause stops it through the CLOSING flag and by clearing the
 * uiupdate field. The thread reads the battery state itself but hands every view change to the UI
 * thread. On pause, an active safety lock pulls the task back to the front.
 */
package ee.melvenia.travelmm.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;
import ee.melvenia.travelmm.yld.UtilsUI;

public class Batteryview extends Player_base {	
	private Context context;	
	private RelativeLayout viewBattery, viewBatteryouter;	
	private final static String TAG	= "Batteryview";
	private Intent batteryStatus = null;	
	private Thread uiupdate 	= null;
	/**
	 * Cleared in onResume and set in onPause; the poll thread reads it as a stop condition.
	 */
	private boolean	CLOSING = false;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		context	= this;
		final Intent intent = getIntent();
		int orientation 	= intent.getIntExtra("orientation", 0);		
		Utilities.OrientationChange(this, orientation);
        setContentView(R.layout.activity_batteryview);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		viewBattery 		= (RelativeLayout) findViewById(R.id.viewBattery);
		viewBatteryouter    = (RelativeLayout) findViewById(R.id.viewBatteryouter);			
	}
	
	@Override
    protected void onPause() {
		CLOSING = true;
		// Nulling the field also ends the loop, since the thread checks that uiupdate still names
		// itself.
		if(uiupdate != null) { uiupdate.interrupt(); uiupdate = null; }
		super.onPause();
        Eventlog.Logerror(null, TAG, "onPause");
		AppState appstate = ((AppState)context.getApplicationContext());
		// The task is pulled back only when no mode change is running, the safety lock is on and
		// it has not been disabled.
		if(!appstate.modechangeactive && appstate.safetylock && !appstate.safetylockdisabled) {
			ActivityManager activitymanager	= (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			activitymanager.moveTaskToFront(getTaskId(), 0);     // Bring back on top immediate
		}
		
	}
	
	@Override
    protected void onResume() {		
		CLOSING = false;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getRealSize gives the full physical display, so the bar can span the whole width.
		display.getRealSize(size); 
		final int height = size.y;
		final int width = size.x;
		// Polls the sticky battery broadcast every 5 seconds until paused
		uiupdate = new Thread(new Runnable() {
            public void run()
            {
                // Runs until onPause sets CLOSING or the field no longer holds this thread. An interrupt during the
                // sleep is caught, so one of those two must stop the loop.
                while( !CLOSING && uiupdate == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {					
					IntentFilter ifilter 	= new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // Registering a null receiver only returns the current sticky battery intent
                    // and subscribes to nothing.
                    batteryStatus = registerReceiver(null, ifilter);
                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    if(status == BatteryManager.BATTERY_STATUS_FULL) {
                    	runOnUiThread(new Runnable() {
                            public void run()
                            {
								// Bar height is 1.25% of screen height, so a 1920 px tall display
								// gives a 24 px bar.
								RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(width, (int) (height * 0.0125f));	                    		
								lay.setMargins(5,5,5,5);			        
								viewBattery.setLayoutParams(lay);
								viewBattery.setVisibility(View.VISIBLE);
								viewBattery.setBackgroundColor(Color.parseColor("#00FF00"));
								RelativeLayout.LayoutParams lay2 = new RelativeLayout.LayoutParams(width, (int) (height * 0.0125f));			        
								viewBatteryouter.setLayoutParams(lay2);
								viewBatteryouter.setBackground(UtilsUI.createBorder(new GradientDrawable(), 1, 3f, Color.parseColor("#444444")));
                            	// Once the battery is full the screen may sleep again, and the
                            	// next onResume sets the flag again.
                            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        });                    	
                    } else {
					    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					    // For example, level 45 on scale 100 gives 0.45.
					    final float batterylevel = (float) level / (float) scale;
                        runOnUiThread(new Runnable() {
                            public void run()
                            {
								// Width follows the charge fraction: on a 1080 px wide display,
								// 0.45 gives a 486 px bar.
								RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams((int)(width * batterylevel), (int) (height * 0.0125f));
								lay.setMargins(5,5,5,5);			        
								viewBattery.setLayoutParams(lay);
								// Charge of 60% or more is green and anything lower is red, so
								// 0.59 shows red.
								if(batterylevel >= 0.6f) {
									viewBattery.setBackgroundColor(Color.parseColor("#00FF00"));
								} else {
									viewBattery.setBackgroundColor(Color.parseColor("#FF0000"));								
								}
								RelativeLayout.LayoutParams lay2 = new RelativeLayout.LayoutParams(width, (int) (height * 0.0125f));			        
								viewBatteryouter.setLayoutParams(lay2);
								viewBatteryouter.setBackground(UtilsUI.createBorder(new GradientDrawable(), 1, 3f, Color.parseColor("#444444")));
								viewBattery.setVisibility(View.VISIBLE);
                            }
                        });
					}
					// The interrupt from onPause is swallowed here, and the loop condition then
					// sees CLOSING or the cleared field.
					try { Thread.sleep(5000); } catch(InterruptedException ie) { }				
                }
            }
        }, "WS-battery");
		super.onResume();
        Eventlog.Logerror(null, TAG, "onResume");
		// Started last, after CLOSING has been reset, so the loop's first check does not stop it
		// at once.
		uiupdate.start();
	}	
}
