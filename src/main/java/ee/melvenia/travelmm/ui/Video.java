/*
 * Plays one video full screen, taken either from a url extra or from a filename joined to a base
 * path chosen by the cachemode option: the public Downloads folder when true, the hostdownload
 * setting otherwise. Playback starts from the prepared listener, and completion or a player error
 * resets the player and closes the activity. onPause saves the position and onResume seeks back to
 * it, while touches and keys are first passed to Utilities.ServiceUnlock.
 */
package ee.melvenia.travelmm.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.Utilities;

public class Video extends Activity {
	private MediaPlayer mediaplayer;
	public boolean prepared = false;
	private TextView lblLoading;
	private VideoView videoview;
	private static final String TAG = "Video";
	private String Download_path;
	private String Video_path;
	private String Hostdownload;
	private Boolean Cachemode;
	private Uri currentvideouri;
	/**
	 * Playback position in milliseconds saved by onPause; zero means nothing to restore.
	 */
	private int currentstopposition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		Intent in = getIntent();
		// Missing extras default to orientation 0 and bigscreen false.
		int screenOrientation = in.getIntExtra("orientation", 0);
		Boolean bigscreen = in.getBooleanExtra("bigscreen",false);
		
		Utilities.OrientationChange(this, screenOrientation);
		setContentView(R.layout.video); 

		lblLoading = (TextView) findViewById(R.id.lblLoading);
		SharedPreferences Options = getSharedPreferences("ee.melvenia.travelmm.options", Activity.MODE_PRIVATE);
		Cachemode = Options.getBoolean("cachemode",false);
		Hostdownload = Options.getString("hostdownload", "");		
		Download_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        if(Cachemode) Video_path = Download_path;
        else Video_path = Hostdownload;
	 	
		videoview = (VideoView) findViewById(R.id.surface_view);

		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		      @Override
		      public void onCompletion(MediaPlayer mp) {
	      	    mp.reset();
		        finish();
		      }
		  });
		
		videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		      @Override
		      public boolean onError(MediaPlayer mp, int what, int extra) {
	      	    mp.reset();
	      	    Eventlog.Logerror(this.toString(), TAG, "player error what:"+what+" extra:"+extra);
		        finish();
		        // Returning true tells VideoView the error is handled, so it shows no error dialog
		        // of its own.
		        return true;
		      }
		  });


		Bundle extras = getIntent().getExtras();

		String filename = extras.getString("filename");
		String url = extras.getString("url");
		
		// On-screen playback controls are attached only when bigscreen is false.
		if (!bigscreen) {
			MediaController vidControl = new MediaController(this);
			vidControl.setAnchorView(videoview);
			videoview.setMediaController(vidControl);
		}
		
		Uri video_uri;
	    // A non-empty url wins over filename; with url absent, filename intro.mp4 and cachemode
	    // on, the path is the Downloads folder plus /intro.mp4.
	    if (url!=null && url.length()>0) {
    	    Eventlog.Logerror(null, TAG, "video uri:"+url);
	    	video_uri = Uri.parse(url);
	    }
	    else {
    	    Eventlog.Logerror(null, TAG, "video uri:"+Video_path+ "/"+ filename);
	    	video_uri = Uri.parse(Video_path+ "/"+ filename);	    	
	    }
		
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				lblLoading.setVisibility(View.GONE);
				// Keeps the prepared player and starts playback right away, so the video plays as
				// soon as loading ends.
				mediaplayer = mp;				
				Play();
			}
		});		
		Eventlog.Logerror(null, TAG, "create videouri:"+video_uri);
		// Setting the URI begins asynchronous preparation, which ends in the prepared listener
		// registered above.
		videoview.setVideoURI(video_uri);
	}
	
	public void Play() {
		videoview.start();
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	Utilities.ServiceUnlock(event, 0, null, this);
      // A touch in the lower left corner acts as the back key
      if(event.getRawX() < 100 && event.getRawY() > 500){
          // A down event followed by an up event forms a complete back press, which by default
          // finishes the activity.
          dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
          dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      }
      return super.onTouchEvent(event);
    }		                
   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Every key goes to ServiceUnlock first; default handling still follows, so back still
    	// closes the screen.
    	Utilities.ServiceUnlock(null, keyCode, event, this);
        return super.onKeyDown(keyCode, event);
    }		                

    @SuppressLint("InlinedApi")
	@Override
    public void onResume() {
	    Eventlog.Logerror(null, TAG, "onResume");
		super.onResume();

		final View decorView = getWindow().getDecorView();
		// Reapplied on each resume because these flags are cleared once the user touches the
		// screen or the window is left.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN );	
		
		Eventlog.Logerror(null, TAG, "onResume pos:"+currentstopposition);
		// Only a saved position above zero causes a seek and restart; on the first resume the
		// video is still loading and the prepared listener starts it.
		if (currentstopposition > 0) {
			videoview.seekTo(currentstopposition);
			videoview.start();
		}
    }    
    @Override
    public void onPause() {
	    Eventlog.Logerror(null, TAG, "onPause");
		super.onPause();
		// The position is read before pausing so onResume can seek back to it.
		currentstopposition = videoview.getCurrentPosition();
		videoview.pause();
	    Eventlog.Logerror(null, TAG, "onPause pos:"+currentstopposition);
    }    
}
