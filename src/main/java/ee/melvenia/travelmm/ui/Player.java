/*
 * Full-screen Android activity that holds two copies of each content panel (video, picture, web
 * page, RSS, weather, clock) plus a label view, all hidden when it starts. onCreate binds every
 * view, attaches media and web listeners that mostly log, and makes the label the current view.
 * crossfade moves the display from the current view to a target view, fading one out and the other
 * in, and then records the target as current. The shared fields lastview and viewto carry that
 * state between crossfade and the animation callback that finishes later; showLogo uses crossfade
 * to go back to the label.
 */
package ee.melvenia.travelmm.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.Utilities;

@SuppressLint("SetJavaScriptEnabled")
public class Player extends Activity {
	private static final String TAG = "Player";
	/**
	 * Each content type has a 0 and a 1 copy; onCreate binds the 0 copies to layout ids ending in
	 * 1 and the 1 copies to ids ending in 2.
	 */
	ImageView picture0;
	ImageView picture1;
	VideoView video0;
	VideoView video1;
	WebView web0;
	WebView web1;
	TextView rsstitle0;
	TextView rsstitle1;
	TextView rssmessage0;
	TextView rssmessage1;	
	ImageView rssimage0;
	ImageView rssimage1;
	TextView weatherlocation0;
	TextView weatherlocation1;
	TextView weathercurrenttemp0;
	TextView weathercurrenttemp1;
	TextView weatherday1temp0;
	TextView weatherday1temp1;
	TextView weatherday2temp0;
	TextView weatherday2temp1;
	TextView weatherday3temp0;
	TextView weatherday3temp1;
	TextView weatherday4temp0;
	TextView weatherday4temp1;
	TextView weatherday1weekday0;
	TextView weatherday1weekday1;
	TextView weatherday2weekday0;
	TextView weatherday2weekday1;
	TextView weatherday3weekday0;
	TextView weatherday3weekday1;
	TextView weatherday4weekday0;
	TextView weatherday4weekday1;
	ImageView weathercurrentimage0;
	ImageView weathercurrentimage1;
	ImageView weatherday1image0;
	ImageView weatherday1image1;
	ImageView weatherday2image0;
	ImageView weatherday2image1;
	ImageView weatherday3image0;
	ImageView weatherday3image1;
	ImageView weatherday4image0;
	ImageView weatherday4image1;
	TextView clock1time0;
	TextView clock1date0;
	TextView clock1city0;
	TextView clock2time0;
	TextView clock2date0;
	TextView clock2city0;
	TextView clock3time0;
	TextView clock3date0;
	TextView clock3city0;
	TextView clock4time0;
	TextView clock4date0;
	TextView clock4city0;

	TextView clock1time1;
	TextView clock1date1;
	TextView clock1city1;
	TextView clock2time1;
	TextView clock2date1;
	TextView clock2city1;
	TextView clock3time1;
	TextView clock3date1;
	TextView clock3city1;
	TextView clock4time1;
	TextView clock4date1;
	TextView clock4city1;

	/**
	 * These container views share ids with the typed fields above, so pictureview0 and picture0
	 * are the same object, as are videoview0 and video0, and webview0 and web0.
	 */
	View pictureview0;
	View pictureview1;
	View videoview0;
	View videoview1;
	View webview0;
	View webview1;
	View rssview0;
	View rssview1;
	View weatherview0;
	View weatherview1;
	View clockview0;
	View clockview1;
	View labelview;
	/**
	 * lastview is the view now on screen; crossfade compares its content description with the
	 * target's to decide whether to animate.
	 */
	View lastview;
	/**
	 * The target is kept in a field rather than only a parameter because the fade-out listener
	 * reads it when the animation ends, which can be after a later crossfade has replaced it.
	 */
	View viewto;

    ee.melvenia.travelmm.lib.Player player;
    private int currentvideoscene = 0;
	private int currentpicturescene = 0;
	private int currentwebscene = 0;
	private int currentrssscene = 0;
	private int currentweatherscene = 0;
	private int currentclockscene = 0;

    private int nextvideoscene = 1;
	private int nextpicturescene = 1;
	private int nextwebscene = 1;
	private int nextrssscene = 1;
	private int nextweatherscene = 1;
	private int nextclockscene = 1;

	private boolean SPLASH = true;
	/**
	 * Durations in milliseconds: animdurationfrom fades the old view out and animdurationto fades
	 * the new one in, both passed to crossfade by showLogo.
	 */
	private int animdurationfrom = 250;
	private int animdurationto = 250;
	private int animdurationtoweb = 2000;

	@SuppressLint("CutPasteId")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placed right after super.onCreate so the fadein and fadeout resources are used for the
        // transition into this activity.
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);

        // The orientation comes from the launching intent's "orientation" extra, 0 if absent; the
        // call comes before setContentView, so the layout is inflated after it runs.
        Utilities.OrientationChange(this, this.getIntent().getIntExtra("orientation", 0));
        setContentView(R.layout.player);
        // Keeps the display from sleeping while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Eventlog.Logerror(null, TAG, "onCreate");


        videoview0 = findViewById(R.id.surface_view1);
        videoview1 = findViewById(R.id.surface_view2);
        pictureview0 = findViewById(R.id.picture_view1);
        pictureview1 = findViewById(R.id.picture_view2);
        webview0 = findViewById(R.id.web_view1);
        webview1 = findViewById(R.id.web_view2);
        rssview0 = findViewById(R.id.rss_view1);
        rssview1 = findViewById(R.id.rss_view2);
        weatherview0 = findViewById(R.id.weather_view1);
        weatherview1 = findViewById(R.id.weather_view2);
        clockview0 = findViewById(R.id.clock_view1);
        clockview1 = findViewById(R.id.clock_view2);
        labelview = findViewById(R.id.lblPlayerlabel);

        // Every panel starts GONE, so nothing but the label shows until crossfade makes a target
        // visible.
        videoview0.setVisibility(View.GONE); videoview1.setVisibility(View.GONE);
        pictureview0.setVisibility(View.GONE); pictureview1.setVisibility(View.GONE);
        webview0.setVisibility(View.GONE); webview1.setVisibility(View.GONE);
        rssview0.setVisibility(View.GONE); rssview1.setVisibility(View.GONE);
        weatherview0.setVisibility(View.GONE); weatherview1.setVisibility(View.GONE);
        clockview0.setVisibility(View.GONE); clockview1.setVisibility(View.GONE);

        // Same id as videoview0, cast to VideoView to reach the media listeners.
        video0 = (VideoView) findViewById(R.id.surface_view1);
        video0.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// reset returns the MediaPlayer to its idle state after playback ends, so it must
				// be given a source and prepared again before it can play.
				mp.reset();
			}
        });
        video0.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true from onError marks the error as handled, so the completion
				// listener is not called for this error.
				Eventlog.Logerror(1,TAG,"MediaPlayer error what:"+what+" extra:"+extra,null);
				// A zero-delay post runs the logging after this callback returns, on the looper of
				// the thread that created the Handler.
				new Handler().postDelayed(new Runnable() {
					   	@Override
						public void run() {
					   		Eventlog.Logerror(null, TAG, "=========video0 error");
					   	}
					}, 0);
    	        Eventlog.Logerror(null, TAG, "return true onError scene 0");
				return true;
			}
        });
        video0.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
		         Eventlog.Logerror(null, TAG, "video0 onPrepared()");

			}
        });

        video1 = (VideoView) findViewById(R.id.surface_view2);
        video1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Same reset-on-completion handling as video0.
				mp.reset();
			}
        });
        video1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Same handling as video0's error listener: log, post a follow-up log and return
				// true.
				Eventlog.Logerror(1,TAG,"MediaPlayer error what:"+what+" extra:"+extra,null);
				new Handler().postDelayed(new Runnable() {
				   	@Override
					public void run() {
				   		Eventlog.Logerror(null, TAG, "=========video1 error");
				   	}
				}, 0);
    	        Eventlog.Logerror(null, TAG, "return true onError scene 1");
				return true;
			}
        });
        video1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
		         Eventlog.Logerror(null, TAG, "video1 onPrepared()");

			}
        });

        // Same ids as pictureview0 and pictureview1, cast to ImageView.
        picture0 = (ImageView) findViewById(R.id.picture_view1); //picture
        picture1 = (ImageView) findViewById(R.id.picture_view2); //picture

        web0 = (WebView) findViewById(R.id.web_view1); //webview
        web1 = (WebView) findViewById(R.id.web_view2); //webview

        web0.setWebViewClient(new WebViewClient() {
		   @Override
		   public void onPageFinished(WebView view, String url) {
			Eventlog.Logerror(null, TAG, "onPageFinished:"+url);
				if (SPLASH) {
					new Handler().postDelayed(new Runnable() {
					   	@Override
						public void run() {}
					},3000);
				}
		   }
		   @Override

		   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The error is logged with its code and URL, the description going as the separate
				// last argument.
				Eventlog.Logerror(1,TAG,"Webview errorcode:"+errorCode+" failingurl:"+failingUrl,description);

				new Handler().postDelayed(new Runnable() {
				   	@Override
					public void run() {
				   		Eventlog.Logerror(null, TAG, "=========web0 error");
				   	}
				}, 0);

		   }
		   @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Loading the URL into the same view and returning true keeps link navigation
		        // inside this WebView instead of handing the URL to another app.
		        view.loadUrl(url);
		        return true;
		    }

		});

        // web1 gets the same error and navigation handling as web0, but its onPageFinished only
        // logs.
        web1.setWebViewClient(new WebViewClient() {
		   @Override
		   public void onPageFinished(WebView view, String url) {
			Eventlog.Logerror(null, TAG, "onPageFinished:"+url);
		   }
		   @Override

		   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Eventlog.Logerror(1,TAG,"Webview errorcode:"+errorCode+" failingurl:"+failingUrl,description);

				new Handler().postDelayed(new Runnable() {
				   	@Override
					public void run() {
				   		Eventlog.Logerror(null, TAG, "=========web1 error");
				   	}
				}, 0);

		   }
		   @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        view.loadUrl(url);
		        return true;
		    }
		});


		// JavaScript is switched on for both pages, which is why the class suppresses the
		// SetJavaScriptEnabled lint warning.
		web0.getSettings().setJavaScriptEnabled(true);
        web1.getSettings().setJavaScriptEnabled(true);

        // Both web views are marked neither focusable nor clickable.
        web0.setFocusable(false);
        web0.setClickable(false);
        web1.setFocusable(false);
        web1.setClickable(false);

		rsstitle0 = (TextView) findViewById(R.id.rsstitle1);
		rsstitle1 = (TextView) findViewById(R.id.rsstitle2);
		rssmessage0 = (TextView) findViewById(R.id.rssmessage1);
		rssmessage1 = (TextView) findViewById(R.id.rssmessage2);
		rssimage0 = (ImageView) findViewById(R.id.rssimage1);
		rssimage1 = (ImageView) findViewById(R.id.rssimage2);

		weatherlocation0 = (TextView) findViewById(R.id.weatherlocation1);
		weatherlocation1 = (TextView) findViewById(R.id.weatherlocation2);
		weathercurrenttemp0 = (TextView) findViewById(R.id.weathercurrenttemp1);
		weathercurrenttemp1 = (TextView) findViewById(R.id.weathercurrenttemp2);
		weatherday1temp0 = (TextView) findViewById(R.id.weather1daytemp1);
		weatherday1temp1 = (TextView) findViewById(R.id.weather1daytemp2);
		weatherday2temp0 = (TextView) findViewById(R.id.weather2daytemp1);
		weatherday2temp1 = (TextView) findViewById(R.id.weather2daytemp2);
		weatherday3temp0 = (TextView) findViewById(R.id.weather3daytemp1);
		weatherday3temp1 = (TextView) findViewById(R.id.weather3daytemp2);
		weatherday4temp0 = (TextView) findViewById(R.id.weather4daytemp1);
		weatherday4temp1 = (TextView) findViewById(R.id.weather4daytemp2);

		weatherday1weekday0 = (TextView) findViewById(R.id.weather1dayweekday1);
		weatherday1weekday1 = (TextView) findViewById(R.id.weather1dayweekday2);
		weatherday2weekday0 = (TextView) findViewById(R.id.weather2dayweekday1);
		weatherday2weekday1 = (TextView) findViewById(R.id.weather2dayweekday2);
		weatherday3weekday0 = (TextView) findViewById(R.id.weather3dayweekday1);
		weatherday3weekday1 = (TextView) findViewById(R.id.weather3dayweekday2);
		weatherday4weekday0 = (TextView) findViewById(R.id.weather4dayweekday1);
		weatherday4weekday1 = (TextView) findViewById(R.id.weather4dayweekday2);

		weathercurrentimage0 = (ImageView) findViewById(R.id.weathercurrentimage1);
		weathercurrentimage1 = (ImageView) findViewById(R.id.weathercurrentimage2);
		weatherday1image0 = (ImageView) findViewById(R.id.weatherday1image1);
		weatherday1image1 = (ImageView) findViewById(R.id.weatherday1image2);
		weatherday2image0 = (ImageView) findViewById(R.id.weatherday2image1);
		weatherday2image1 = (ImageView) findViewById(R.id.weatherday2image2);
		weatherday3image0 = (ImageView) findViewById(R.id.weatherday3image1);
		weatherday3image1 = (ImageView) findViewById(R.id.weatherday3image2);
		weatherday4image0 = (ImageView) findViewById(R.id.weatherday4image1);
		weatherday4image1 = (ImageView) findViewById(R.id.weatherday4image2);

		clock1time0 = (TextView) findViewById(R.id.clock1time1);
		clock1date0 = (TextView) findViewById(R.id.clock1date1);
		clock1city0 = (TextView) findViewById(R.id.clock1city1);
		clock2time0 = (TextView) findViewById(R.id.clock2time1);
		clock2date0 = (TextView) findViewById(R.id.clock2date1);
		clock2city0 = (TextView) findViewById(R.id.clock2city1);
		clock3time0 = (TextView) findViewById(R.id.clock3time1);
		clock3date0 = (TextView) findViewById(R.id.clock3date1);
		clock3city0 = (TextView) findViewById(R.id.clock3city1);
		clock4time0 = (TextView) findViewById(R.id.clock4time1);
		clock4date0 = (TextView) findViewById(R.id.clock4date1);
		clock4city0 = (TextView) findViewById(R.id.clock4city1);

		clock1time1 = (TextView) findViewById(R.id.clock1time2);
		clock1date1 = (TextView) findViewById(R.id.clock1date2);
		clock1city1 = (TextView) findViewById(R.id.clock1city2);
		clock2time1 = (TextView) findViewById(R.id.clock2time2);
		clock2date1 = (TextView) findViewById(R.id.clock2date2);
		clock2city1 = (TextView) findViewById(R.id.clock2city2);
		clock3time1 = (TextView) findViewById(R.id.clock3time2);
		clock3date1 = (TextView) findViewById(R.id.clock3date2);
		clock3city1 = (TextView) findViewById(R.id.clock3city2);
		clock4time1 = (TextView) findViewById(R.id.clock4time2);
		clock4date1 = (TextView) findViewById(R.id.clock4date2);
		clock4city1 = (TextView) findViewById(R.id.clock4city2);

	    // The label is the first current view; giving it the description "none" means the first
	    // crossfade to a view with any other description animates.
	    lastview = labelview;
		lastview.setContentDescription("none");
    }

	@Override
	protected void onPause() {
		super.onPause();
		Eventlog.Logerror(null, TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Eventlog.Logerror(null, TAG, "onDestory");
	}
	/**
	 * Shows viewto and retires lastview; if their content descriptions differ it runs two alpha
	 * animations, otherwise it swaps them at once. Example: lastview "none" and target "video"
	 * give anim true, so the target fades in over _animdurationto ms while the label fades out
	 * over _animdurationfrom ms.
	 */
	private void crossfade(View viewto, int _animdurationfrom, int _animdurationto) {
		this.viewto = viewto;
		boolean anim = true;
		try {
    	    Eventlog.Logerror(null, TAG, "last:"+lastview.getContentDescription()+" new:"+this.viewto.getContentDescription());
    	    // getContentDescription can return null, in which case toString throws; the catch
    	    // below logs it and anim stays at its default true, so the fade still runs.
    	    anim = !this.viewto.getContentDescription().toString().equals(lastview.getContentDescription().toString());
    		Eventlog.Logerror(null, TAG, "anim:"+anim);
		} catch (Exception e) {
			Eventlog.Logerror(null, TAG, e.getMessage()+"|"+e.getMessage());
		}
        if( anim ) {
        	 // Set on view to be start state, ie invisible
        	 viewto.setAlpha(0f);
        	 // Alpha is set to 0 before the view becomes visible, so it never appears at full
        	 // opacity before the fade begins.
        	 viewto.setVisibility(View.VISIBLE);
        	 viewto.animate()
        	 .alpha(1f)
        	 .setDuration(_animdurationto)
        	 .setListener(null);
        	 // The old view is only hidden and replaced as current once its fade-out ends, so
        	 // lastview still points at it while both views are on screen.
        	 lastview.animate()
        	 .alpha(0f)
        	 .setDuration(_animdurationfrom).setListener(new AnimatorListenerAdapter() {
        		 @Override
        		 public void onAnimationEnd(Animator animation) {
        			 lastview.setVisibility(View.GONE);
        			 // Reads the field rather than the parameter, so if another crossfade began
        			 // during this fade, the newest target becomes current.
        			 lastview = Player.this.viewto;
        		 }
        	 } );
        } else {
       	 // Equal descriptions mean no fade: alpha is restored to 1 in case an earlier fade left it
       	 // lower, and the views are swapped at once.
       	 viewto.setAlpha(1f);
       	 viewto.setVisibility(View.VISIBLE);
    	  		lastview.setVisibility(View.GONE);
    	  		lastview = viewto;
        }

    }

	@Override
	@SuppressLint("InlinedApi")
	public void onResume() {
		super.onResume();
		Eventlog.Logerror(null, TAG, "onResume");
	    // Hides the navigation and status bars each time the activity resumes, because the system
	    // clears the hide-navigation flag when the user interacts with the screen.
	    this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}


	/**
	 * Returns the display to the label view with the default fade durations.
	 */
	private void showLogo() {
		crossfade(labelview,animdurationfrom,animdurationto);
  	}
}
