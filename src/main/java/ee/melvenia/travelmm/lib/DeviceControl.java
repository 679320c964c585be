/*
 * Binds an activity's brightness and volume seek bars, hold-to-step buttons and a big-screen
 * toggle either to the local screen and music stream or to a registered listener. The toggle flips
 * directcommand: while it is false, seek bar changes adjust this window's brightness and the music
 * volume; while it is true, they are forwarded as DevicecontrolEvent objects instead, and toggling
 * calls Connect or Disconnect. The step buttons never apply values directly: holding one starts a
 * thread that moves the matching seek bar every 100 ms, and that seek bar's change listener then
 * applies or forwards the new value.
 */
package ee.melvenia.travelmm.lib;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import ee.melvenia.travelmm.R;

import java.util.EventListener;
import java.util.EventObject;

public class DeviceControl {
	
	private final static String TAG = "DeviceControl";
			
	private Context context;
	private AudioManager audio;
	private SeekBar seekBrightness;
	private SeekBar seekVolume;
	private ToggleButton cmdBigscreen;
	private ImageButton cmdBrightnessUp;
	private ImageButton cmdBrightnessDown;
	private ImageButton cmdVolumeUp;
	private ImageButton cmdVolumeDown;
	/**
	 * Brightness is a percentage on the brightness seek bar's 0 to 100 scale; Volume is a music
	 * stream index from 0 to VolumeMax.
	 */
	public int Brightness;
	public int Volume;
	public int VolumeMax;
	/**
	 * Touch handlers write these hold flags and the stepping threads read them in their loops, so
	 * they are volatile to let each loop see the release.
	 */
	private volatile boolean brightnessdown = false;
	private volatile boolean brightnessup = false;
	private volatile boolean volumedown = false;
	private volatile boolean volumeup = false;
	private boolean directcommand = false;
	
	/**
	 * Snapshot of the mode flag, brightness and volume taken when the event is built; the fields
	 * cannot change afterwards.
	 */
	public static class DevicecontrolEvent extends
	EventObject {
    private static final long serialVersionUID = 1L;
    private boolean directcommand;
    private int brightness;
    private int volume;

		public DevicecontrolEvent(Object source, boolean directcommand, int brightness, int volume) {
			super(source);
			this.directcommand = directcommand;
			this.brightness = brightness;
			this.volume = volume;
		}
		
		public boolean getDirectcommand() {
			return directcommand;
		}
		
		public int getVolume() {
			return volume;
		}	
		public int getBrightness() {
			return brightness;
		}
	}

	/**
	 * Connect and Disconnect fire as the toggle switches direct mode on and off, while
	 * setBrightness and setVolume receive seek bar changes only while direct mode is on.
	 */
	public interface DevicecontrolListener extends EventListener {
		void Connect(DevicecontrolEvent evt);
		void Disconnect();
		void setBrightness(DevicecontrolEvent evt);
		void setVolume(DevicecontrolEvent evt);
	}

	private DevicecontrolListener devicecontrollistener;
	
	/**
	 * The context must be an Activity whose current layout holds all seven view IDs, because each
	 * found view is cast and used directly.
	 */
	public DeviceControl (Context context) {
		this.context = context;
		cmdBrightnessDown = (ImageButton)((Activity)this.context).findViewById(R.id.cmdBrightnessDown);
		cmdBrightnessUp = (ImageButton)((Activity)this.context).findViewById(R.id.cmdBrightnessUp);
		cmdVolumeDown = (ImageButton)((Activity)this.context).findViewById(R.id.cmdVolumeDown);
		cmdVolumeUp = (ImageButton)((Activity)this.context).findViewById(R.id.cmdVolumeUp);
		seekBrightness = (SeekBar)((Activity)this.context).findViewById(R.id.seekBrightness);
		seekVolume = (SeekBar)((Activity)this.context).findViewById(R.id.seekVolume);
		cmdBigscreen = (ToggleButton)((Activity)this.context).findViewById(R.id.cmdBigscreen);
		Eventlog.Logerror(this.toString(), TAG, "DeviceControl brightness:" + Brightness);
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The volume seek bar spans the stream's own index range, for example 0 to 15 when the
        // music stream reports a maximum of 15, while brightness always spans 0 to 100.
        VolumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        seekBrightness.setMax(100);
        seekVolume.setMax(VolumeMax);
        
        cmdBigscreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The mode flips on every click even with no listener registered, so it still
            	// decides how later seek bar changes are handled.
            	directcommand = !directcommand;
            	if (devicecontrollistener != null){
            		if (directcommand){
            			// Inside these anonymous listeners this refers to the listener object, so
            			// that object, not the DeviceControl, becomes the event source.
            			devicecontrollistener.Connect(new DevicecontrolEvent(this, directcommand, Brightness, Volume));
            		} else {
            			devicecontrollistener.Disconnect();
            		}		
            	}
			}
        });
        
        seekBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Brightness is stored before branching, so both modes and the stepping threads
				// start from the latest value; a settings lookup failure in adjustBrightness is
				// only printed.
				Brightness = progress;
				try {
					if(!directcommand){
						adjustBrightness(Brightness);
					}
					else {
						if (devicecontrollistener != null){
							devicecontrollistener.setBrightness(new DevicecontrolEvent(this, directcommand, Brightness, Volume));
		    			}
					}
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
			}
        });
        
        cmdBrightnessDown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing starts a thread that keeps stepping until ACTION_UP or ACTION_CANCEL clears the flag.
				// Returning false lets the button still handle the touch itself.
				switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                   	brightnessdown = true;
                	new BrightnessDown().start();
                	break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                	brightnessdown = false;
                   	break;
				}
				return false;
			}
        });
        
        cmdBrightnessUp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	brightnessup = true;
                	new BrightnessUp().start();
                	break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                	brightnessup = false;
                   	break;
				}
				return false;
			}
        });
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// As with brightness, Volume is stored first, then either set on the music stream
				// or forwarded, depending on the mode.
				Volume = progress;
				if(!directcommand){
					adjustVolume(Volume);
				}
				else {
					if (devicecontrollistener != null){
						devicecontrollistener.setVolume(new DevicecontrolEvent(this, directcommand, Brightness, Volume));
	    			}
				}
			}
        });
        cmdVolumeDown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	volumedown = true;
                	new VolumeDown().start();
                	break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                	volumedown = false;
                   	break;
				}
				return false;
			}
        });
        
        cmdVolumeUp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	volumeup = true;
                	new VolumeUp().start();
                	break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                	volumeup = false;
                   	break;
				}
				return false;
			}
        });
	}
	
	/**
	 * Moving the seek bar fires its change listener when the value differs from the current
	 * progress, so this also applies or forwards the brightness according to the current mode.
	 */
	public void SetBrightness(int value){
		Brightness = value;
		seekBrightness.setProgress(Brightness);
	}
	
	/**
	 * Converts a percentage to a stream index with truncating integer division, for example 50
	 * percent of a maximum of 15 gives 750 / 100 = 7, which the seek bar listener then applies.
	 */
	public void SetVolume(int percent){
		Volume = (VolumeMax*percent)/100;
		seekVolume.setProgress(Volume);
		Eventlog.Logerror(this.toString(), TAG, "max:" + VolumeMax + " vol:" + percent + " Vol:" + Volume);
	}
	
	private void adjustVolume(int value){
		// Passing 0 as the flags asks the system to show no volume panel and play no sound for
		// this change.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
	}
	
	private void adjustBrightness(int value) throws Settings.SettingNotFoundException{
        // Maps the 0 to 100 percentage onto the window's 0.0 to 1.0 scale with a floor of 0.2, so
        // a value of 10 becomes 0.1 and is then raised to 0.2.
        float fbrightness = value / 100f;
        Eventlog.Logerror(this.toString(), TAG, "bright:" + value + "  fbrightness:" + fbrightness);
        if (fbrightness < 0.2f)
        	fbrightness = 0.2f;
        // check screen brightness mode
        int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        // we must set to manual mode before adjust
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            // This changes the device-wide setting, not just this window, and it stays manual
            // after the method returns.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        // assign adjusted value to current window object
        WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
        // The value overrides the system brightness only for this activity's window while it is
        // shown.
        lp.screenBrightness = fbrightness;
        ((Activity)context).getWindow().setAttributes(lp);
	}
	
	/**
	 * Loops while brightnessdown stays set, lowering Brightness by 5 per 100 ms through the seek
	 * bar, so going from 100 to 0 takes 20 ticks, about two seconds of holding.
	 */
	public class BrightnessDown extends Thread {
		
		public BrightnessDown() {
            super("BrightnessDown");
        }
        public void run() {
            while(brightnessdown){
            	if (Brightness>0)
            		Brightness = Brightness - 5;
            	else
            		Brightness = 0;
            	seekBrightness.setProgress(Brightness);
            	try{
	    	   		Thread.sleep(100);
	    		}
	    		catch(Exception e){}
        	}
		}
	}
	
	/**
	 * Mirrors BrightnessDown, raising the value by 5 per tick and holding it at 100 once reached.
	 */
	public class BrightnessUp extends Thread {
		
		public BrightnessUp() {
            super("BrightnessUp");
        }
        public void run() {
            while(brightnessup){
            	if (Brightness<100)
            		Brightness = Brightness + 5;
            	else
            		Brightness = 100;
            	seekBrightness.setProgress(Brightness);
            	try{
	    	   		Thread.sleep(100);
	    		}
	    		catch(Exception e){}
        	}
		}
	}
	/**
	 * Steps by one hundredth of the maximum rounded up, which is 1 whenever VolumeMax is 100 or
	 * less; for example ceil(15 / 100.0) = 1, so a stream with maximum 15 goes from full to silent
	 * in about 1.5 seconds.
	 */
	public class VolumeDown extends Thread {
		
		public VolumeDown() {
            super("VolumeDown");
        }
        public void run() {
            while(volumedown){
            	if (Volume>0)
            		Volume = Volume -  (int) Math.ceil((double)VolumeMax / (double)100);
            	else
            		Volume = 0;
            	Eventlog.Logerror(this.toString(), TAG, "max:" + VolumeMax + " Vol:" + Volume);
            	seekVolume.setProgress(Volume);
            	try{
	    	   		Thread.sleep(100);
	    		}
	    		catch(Exception e){}
        	}
		}
	}
	
	/**
	 * Uses the same step size as VolumeDown, applied upward and held at VolumeMax once reached.
	 */
	public class VolumeUp extends Thread {
		
		public VolumeUp() {
            super("VolumeUp");
        }
        public void run() {
            while(volumeup){
            	if (Volume<VolumeMax) {
            		Volume = Volume + (int) Math.ceil((double)VolumeMax / (double)100);
            	}
            	else {
            		Volume = VolumeMax;
            	}
            	Eventlog.Logerror(this.toString(), TAG, "max:" + VolumeMax + " Vol:" + Volume);
            	seekVolume.setProgress(Volume);
            	try{
	    	   		Thread.sleep(100);
	    		}
	    		catch(Exception e){}
        	}
		}
	}
	/**
	 * Only one listener is kept, so a later call replaces the earlier one; with null, changes in
	 * direct mode are dropped, but the toggle still flips the mode.
	 */
	public void setDevicecontrolListener(DevicecontrolListener listener) {
		this.devicecontrollistener = listener;
	}
	
}
