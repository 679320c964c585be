/*
 * Shows a sync progress bar that a background thread fills over fifteen seconds, then clears the
 * userview option and hands off to Utilities.DefaultModeBroadcast.
 */
package ee.melvenia.travelmm.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ProgressBar;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.yld.Utilities;

public class Syncprogress extends Player_base {    
	private int progress = 0; 
	private Thread progressThread;
  	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncprogress);        
        
        final ProgressBar progressSync  = (ProgressBar)findViewById(R.id.progressSync);
        // Fifteen steps of 6 reach exactly 90, so the bar is full when the loop ends.
        progressSync.setMax(90);
        
        // Advances the bar once a second for 15 seconds, then leaves user view
        progressThread = new Thread(new Runnable() { 

            public void run() { 
              int timeout = 15;	
              while (timeout>0) {
            	  progress = progress+6;

                  try {      
				    	Thread.sleep(1000); 
				  } catch (InterruptedException e) {
					  // An interrupt during the sleep ends the thread at once, so SyncReady is
					  // never reached.
					  return;
				  }
                  
                  runOnUiThread(new Runnable() { 
                      public void run() { 
                	  		progressSync.setProgress(progress); 
                      } 
                  }); 
                  timeout--;
              } 
            	
              // Skips the preference change and broadcast when the interrupt flag was set after
              // the last sleep.
              if (!Thread.currentThread().isInterrupted()) {
                  SyncReady(); 
              }
            } 
        });         	
        
        progressThread.start();
    } 
    
    @Override
    protected void onDestroy() {
        // The worker is interrupted only when the activity is recreated for a configuration
        // change; an ordinary destroy lets it run on and still call SyncReady.
        if (isChangingConfigurations())
            progressThread.interrupt();
        super.onDestroy();
    }
    
    private void SyncReady() {
		// Writes userview as false to the shared options file, applying it asynchronously, before
		// the broadcast is sent.
		SharedPreferences POptions = getSharedPreferences("ee.melvenia.travelmm.options", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = POptions.edit();
		prefsEditor.putBoolean("userview", false);
		prefsEditor.apply();
    	Utilities.DefaultModeBroadcast(this);
    }
}
