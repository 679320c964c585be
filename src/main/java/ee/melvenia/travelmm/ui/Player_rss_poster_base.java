/*
 * Builds and plays one poster or news-feed screen: the constructor reads item counts and options,
 * Prepare builds the first frame and reports onPrepared or onPrepError, start runs the timed
 * frames, and Close tears down, so they must be called in that order. Poster items flow from
 * NewsScreen through loadLayers and the add*object methods into setObjectValues and the
 * background, border and transform helpers; other items go through NewsScreen_orig with the list
 * from getDataItems. The map, frame and scroll threads read CLOSING, uiupdate, ViewPREP and
 * scroll, and like the clock Timer they post view changes to the UI thread.
 */
package ee.melvenia.travelmm.ui;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.comp.TopCropImageView;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.PlayeritemPoster;
import ee.melvenia.travelmm.lib.PlayeritemSlideshow;
import ee.melvenia.travelmm.lib.Weather;
import ee.melvenia.travelmm.obj.ItemState;
import ee.melvenia.travelmm.obj.WSHttpParam;
import ee.melvenia.travelmm.obj.WSHttpRequest;
import ee.melvenia.travelmm.serv.DownloadService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilgfx;
import ee.melvenia.travelmm.yld.Utilities;
import ee.melvenia.travelmm.yld.Utilsnet;
import ee.melvenia.travelmm.yld.WSVideoplayerscale;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Poster type data player.
 *
 * Poster player screen. It builds layered slot views from the current item's poster template, and
 * for each slot picks the dim config nearest the poster's aspect ratio.
 *
 * Poster screen that shows news items in timed frames. Each frame after the first is built off the
 * UI thread's schedule, crossfaded in, and then auto-scrolled.
 *
 * Helpers that turn JSON style settings (border, background, gradient, shadow, rotation) into
 * drawables and view properties. A border JSON needs top, right, bottom and left objects, each
 * with radius and thickness; the stroke color is read from top only.
 */
public class Player_rss_poster_base extends Player_screen {

	/**
	 * Pairs a weather object's id with the Weather built from its data file. setObjectValues
	 * appends one entry for each weather object whose id.xml file exists under picture_path, and
	 * since every new frame rebuilds the template, the same id can be appended once per frame.
	 */
	private class Weatherdata {
		private String id;
		private Weather weather;

		public Weatherdata(String id, Weather weather) {
			this.id = id;
			this.weather = weather;
		}
	}

	protected static final String TAG = "ui.Player Player_rsspos";
	
	/**
	 * Root view of the frame most recently built. Prepare sets it before starting the map thread,
	 * which reads it on every poll to find layer and pointer views by tag, and each new frame in
	 * start() replaces it, so after a frame change the map thread searches the new frame's views.
	 */
	private LinearLayout ViewPREP;
	/**
	 * Image box size for the news list, set by Prepare from the theme as a fraction of screen
	 * width; NewsScreen_orig may raise imageheight for tall pictures, and the raised value stays
	 * for later items.
	 */
	private int imagewidth, imageheight;
	/**
	 * Margins in pixels for the news list, filled by Prepare from ThemeID; for example theme 1 on
	 * a 1920 px wide screen gives title_lm = (int)(1920 * 0.03) = 57 and title_tm = 38.
	 * NewsScreen_orig later rewrites title_bm and message_tm per item depending on an empty title
	 * or message.
	 */
	private int image_lm, image_tm, image_rm, image_bm, title_lm, title_tm, title_rm, title_bm;
	private int message_lm, message_tm, message_rm, message_bm;
	private int onetitle_lm, onetitle_tm, onetitle_rm, onetitle_bm ;
	private int onemessage_lm, onemessage_tm, onemessage_rm, onemessage_bm;
	private float text_height_portrait, text_width_landscape;
	/**
	 * Screen width divided by height, set in the constructor and handed to getDimClosest so each
	 * slot uses the dim config made for the nearest aspect ratio; 1920x1080 gives about 1.78,
	 * 1080x1920 about 0.56.
	 */
	private float posterasc = 1;
	private float one_text_width_landscape, onetext_height_portrait;
	/**
	 * Beacon polling thread, started by Prepare only when the map is enabled and a view was built;
	 * stop() interrupts it and clears this reference.
	 */
	private Thread mapthread;
	
	/**
	 * Handler bound to the looper of the thread that ran the constructor; frame and scroll threads
	 * post UI work through it. Close sets it to null, and those threads copy it to a local and
	 * test for null before posting, so they stop posting after Close.
	 */
	private Handler uiupdate;
	
	/**
	 * Text styles for the news list; NewsScreen_orig assigns both again for every item from the
	 * layout and from whether any item has a picture, before either is used.
	 */
	private int titlestyle = R.style.RSStitle ;
	private int messagestyle = R.style.RSSmessage;
	/**
	 * Read from the stored options in the constructor, default false.
	 */
	private boolean cachemode;

	/**
	 * Bitmap of the last news picture decoded in NewsScreen_orig; each item with a picture on disk
	 * overwrites it.
	 */
	protected Bitmap messagebitmap;
	/**
	 * Theme backgrounds built in Prepare. Theme 1 sets only the three on this line, so with theme
	 * 1 the three on the next line stay null, and setBackground(null) leaves list rows without a
	 * background.
	 */
	private GradientDrawable gd_news_background, gd_one_landscape, gd_one_portrait;
	private GradientDrawable gd_message_odd,gd_message_even,gd_onemessage;
	
	// CLOCKS
	private ArrayList<TextView> clockviews = new ArrayList<TextView>();
	/**
	 * clockformats runs parallel to clockviews: entry i is the SimpleDateFormat pattern for clock
	 * view i, and the clock timer reads both lists with the same index, so both must be appended
	 * together as addClockobject does.
	 */
	private ArrayList<String> clockformats = new ArrayList<String>();
	private ArrayList<Player_screen> slideshows = new ArrayList<Player_screen>();
	/**
	 * Shared one-second timer for all clock views, created by the first clock object and cancelled
	 * in Close.
	 */
	private Timer clocktimer = null;

	/**
	 * viewto is the frame being faded in by crossfade; posterlastview is the frame currently on
	 * screen, which crossfade fades out, removes from content and then replaces with viewto.
	 */
	private View viewto, posterlastview;
	private int image_lp=0,image_tp=0,image_rp=0,image_bp=0;
	/**
	 * Number of template columns built side by side per frame by NewsScreen; 1 also sets onenews.
	 * Both counts stay 1 unless the item is of POSTER type.
	 */
	protected int ShowAtOnce = 1;
	/**
	 * Number of data items played in one run; start() derives frames = PlaysAtRow / ShowAtOnce
	 * with integer division, so PlaysAtRow 7 and ShowAtOnce 2 give 3 frames, and PlaysAtRow below
	 * ShowAtOnce gives 0 frames and an onError.
	 */
	protected int PlaysAtRow = 1;
	/**
	 * Milliseconds each frame stays on screen, computed in start() as (item.Lenght / frames) *
	 * 1000; the division is integer, so Lenght 10 with 3 frames gives 3000, not 3333.
	 */
	private int delay;
	private boolean dataenabled = false;
	/**
	 * Every video player created by addVideoobject; start() starts them all and Close stops them.
	 */
	private ArrayList<WSVideoplayer> videos = new ArrayList<>();
    /**
     * ScrollView that Scroll() animates. NewsScreen makes a new one for each column and
     * NewsScreen_orig makes one per build, so only the last one made is kept here. In NewsScreen
     * with onenews it is never given a child, and Scroll() then does nothing.
     */
    private ScrollView scroll;
    private AppState ap;
    private int lastscrolled = 0;
    /**
     * Thread created by each Scroll() call to wait before starting the scroll animation; Close
     * only drops the reference.
     */
    private Thread scrollthread;
    /**
     * True when ShowAtOnce is 1: one item fills the screen, NewsScreen adds columns without a
     * ScrollView around them, and NewsScreen_orig uses the one-news margins, styles and text
     * placement.
     */
    private boolean onenews;
    private String mapkeyvisible = null;
    /**
     * Index of the map layer the map thread last made visible; -1 until the first poll, 0 once a
     * poll found no beacon and layer0 was shown.
     */
    private int maplayervisible = -1;
	private boolean mapenabled = false;
	/**
	 * Object id of the pointer last shown by the map thread. It starts as an empty string so the
	 * first matched beacon counts as a change, and it is set to null after a poll with no match
	 * hides the pointer.
	 */
	private String lastbcnid = "";

	/**
	 * Set by stop(); the map thread checks it in its loop condition and the frame thread after
	 * each sleep. Volatile so those threads see the write without other synchronisation.
	 */
	private volatile boolean CLOSING = false;
	/**
	 * Random number from 0 to 99999 that only goes into the map thread name, so threads of
	 * different instances can be told apart.
	 */
	private int oid = 0;
	/**
	 * Base of download URLs handed to DownloadService; each request appends a slash and the file
	 * name.
	 */
	private String Hostdownload;

	/**
	 * Title text size for the news list; Prepare recalculates it before any view is built, and
	 * messages use 66% of it.
	 */
	private float textSize = 10;
	/**
	 * Weather data loaded for the weather objects of this screen, one Weatherdata entry per loaded
	 * file.
	 */
	private ArrayList<Weatherdata> weatherdata = new ArrayList<>();

	/**
	 * Reads everything the later steps need before Prepare: the aspect ratio for dim selection,
	 * the item's ShowAtOnce and PlaysAtRow counts after a data refresh, the application state, and
	 * two stored options. It builds no views.
	 */
	public Player_rss_poster_base(Context context, Playeritem item, int width, int height) {
		super(context, item, width, height);
		oid = new Random().nextInt(100000);
		uiupdate = new Handler();
		// Float division is needed here; with ints, 1080 / 1920 would be 0. Example: a 1080x1920
		// screen gives 0.5625.
		posterasc = (float) width / (float) height ;
		this.item =item;

		// Only a PlayeritemPoster has data to refresh; it is refreshed before ShowAtOnce and
		// PlaysAtRow are read. An RSS item (PlayeritemRss) has none.
		PlayeritemPoster playdata = (item instanceof PlayeritemPoster) ? (PlayeritemPoster) item : null;
		if (playdata != null) playdata.Refreshdata();
		Eventlog.Logerror(4,TAG, "POSTERASC:"+posterasc + " isPortrait:"+isPortrait);
		ap = (AppState) context.getApplicationContext();
		// Counts are copied only for POSTER type items; any other type keeps 1 and 1, which
		// start() turns into a single frame.
		if (item.TypeID == Itemtype.POSTER) {
			ShowAtOnce = playdata.ShowAtOnce;
			PlaysAtRow = playdata.PlaysAtRow;
		}
		// Private options file of the app; cachemode defaults to false, and hostdownload gives the
		// base URL used for every download request this screen makes.
		SharedPreferences preferences = context.getSharedPreferences("ee.melvenia.travelmm.options",
				Context.MODE_PRIVATE);
		cachemode = preferences.getBoolean("cachemode", false);
		Hostdownload = preferences.getString("hostdownload","");
	}


	/* (non-Javadoc)
     * @see ee.melvenia.travelmm.ui.Player_screen#Prepare()
     */
    @Override
    public void Prepare() {
    	// Prepare runs its steps in a fixed order: theme values first, since NewsScreen_orig reads
    	// them; then the view build; then the map thread, which needs the built view; and last the
    	// attach, scroll restore and onPrepared. A failure in theme setup or in the build leaves
    	// view null and ends in onPrepError.
    	super.Prepare();
		Eventlog.Logerror(4,TAG, "poster prepare"); 
	    // The map needs a poster item whose map flag is on; when true, loadLayers hides every
	    // layer and the map thread decides which one to show.
	    mapenabled = (item instanceof PlayeritemPoster) && ((PlayeritemPoster) item).getMapEnabled();
		// Passes the shorter screen side as both bounds to Utilgfx.getTextSize with a fixed sample
		// string, then keeps 70% of the result, so the size follows the smaller dimension in both
		// orientations.
		int mbs = Math.min(width, height);
		textSize =  Utilgfx.getTextSize("ABCDEFGHIJKLMNOPQRSTUVXYZÖÜÕÄ",mbs,mbs,Typeface.DEFAULT) * 0.7f;
		if(Build.MODEL.contains("BRAVIA 4K GB")) textSize*= 0.58f; //decrease textsize for BRAVIA TV

	    // One column per frame means the single item fills the screen; this flag switches layout
	    // code in NewsScreen and NewsScreen_orig.
	    if(ShowAtOnce==1){
			onenews = true; 
		}else { 
			onenews = false;
		}

		// layout is built only when theme setup succeeded
		boolean themeready = false;
		// Only ThemeID 1 and 2 set sizes and gradients; any other value falls through with all
		// margins 0 and all gradients null, and themeready is still set. Sizes are fractions of
		// width, e.g. width 1920 gives imagewidth = imageheight = (int)(1920 * 0.35) = 672.
		try{
			switch(ThemeID){
			case 1:
				imagewidth = (int)((double)width  * 0.35);  
	        	imageheight =(int) ((double)width  * 0.35);
	        	image_lm = 0 ;
	        	image_tm = 0;
	        	image_rm = 0;
	        	image_bm = 0;
	        	title_lm = (int)((double)width * 0.03);
	        	title_tm = (int)((double)width * 0.02);
	        	title_rm = (int)((double)width * 0.02);
	        	title_bm = 0;
	        	message_lm = (int)((double)width * 0.03);
	        	message_tm = (int)(width*0.01f);
	        	message_rm = (int)((double)width * 0.02);
	        	message_bm = (int)((double)width * 0.03);
	        	onetitle_lm = (int)((double)width * 0.03);
	        	onetitle_tm = (int)((double)width * 0.04);
	        	onetitle_rm = (int)((double)width * 0.03);
	        	onetitle_bm = 0;
	        	onemessage_lm = (int)((double)width * 0.03);
	        	onemessage_tm = (int)(width*0.01f);
	        	onemessage_rm = (int)((double)width * 0.03);
	        	onemessage_bm = (int)((double)width * 0.03);
	        	onetext_height_portrait = 0.4f;
	        	text_height_portrait = 0.4f;
	        	text_width_landscape = 0.75f;
	        	one_text_width_landscape = 0.40f;
	        	// Dither is turned on for each gradient built here to reduce banding in the
	        	// translucent dark fades.
	        	gd_news_background = new GradientDrawable(Orientation.BL_TR, new int[] {Color.parseColor("#C0000000"),Color.parseColor("#11000000")});
	    		gd_news_background.setDither(true);
	    		gd_one_landscape = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] {Color.parseColor("#88000000"),Color.parseColor("#FF000000")});
	    		gd_one_landscape.setDither(true);
	    		gd_one_portrait = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#88000000"),Color.parseColor("#FF000000")});
	    		gd_one_portrait.setDither(true);
	        	break;
	        // Theme 2 uses wider text margins and also builds the alternating row backgrounds and
	        // the one-news fade that theme 1 leaves unset.
	        case 2:
	        	imagewidth = (int)((double)width  * 0.35);
	        	imageheight =(int) ((double)width  * 0.35);
	        	image_lm = 0 ;
	        	image_tm = 0;
	        	image_rm = 0;
	        	image_bm = 0;
	        	title_lm = (int)((double)width * 0.04);
	        	title_tm = (int)((double)width * 0.03);
	        	title_rm = (int)((double)width * 0.03);
	        	title_bm = 0;
	        	message_lm = (int)((double)width * 0.04);
	        	message_tm = (int)(width*0.01f);
	        	message_rm = (int)((double)width * 0.03);
	        	message_bm = (int)((double)width * 0.04);
	        	onetitle_lm = (int)((double)width * 0.04);
	        	onetitle_tm = (int)((double)width * 0.06);
	        	onetitle_rm = (int)((double)width * 0.03);
	        	onetitle_bm = 0;
	        	onemessage_lm = (int)((double)width * 0.04);
	        	onemessage_tm = (int)(width*0.01f);
	        	onemessage_rm = (int)((double)width * 0.03);
	        	onemessage_bm = (int)((double)width * 0.04);
	        	onetext_height_portrait = 0.4f;
	        	text_height_portrait = 0.4f;
	        	text_width_landscape = 0.825f;
				one_text_width_landscape = 0.40f;
				gd_news_background = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] {Color.parseColor("#C009071D"),Color.parseColor("#C0072131")});
	    		gd_news_background.setDither(true);
	    		gd_one_landscape = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] {Color.parseColor("#C0000000"),Color.parseColor("#C0000000")});
	    		gd_one_landscape.setDither(true);
	    		gd_one_portrait = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#C0000000"),Color.parseColor("#C0000000")});
	    		gd_one_portrait.setDither(true);
	    	   
	        	// With a background image the odd-row gradient is built more transparent, so the
	        	// image stays visible behind the list.
	        	if(isBackgroundimage) gd_message_odd = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] {Color.parseColor("#8509071D"),Color.parseColor("#85072131")});
	    		else gd_message_odd = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] {Color.parseColor("#C009071D"),Color.parseColor("#C0072131")});
	    		gd_message_odd.setDither(true);
	    		gd_message_even = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] {Color.parseColor("#FF402282"),Color.parseColor("#FF5E97D1")});
	    		gd_message_even.setDither(true);
	    		// Header and footer get the same even-row gradient object when they already exist
	    		// at this point.
	    		if(txtFooter!=null) txtFooter.setBackground(gd_message_even);
		    	if(txtHeader!=null) txtHeader.setBackground(gd_message_even);
	    		gd_onemessage = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#00000000"),Color.parseColor("#FF000000")});
	    		gd_onemessage.setDither(true);
	        	break;
	        default:
	        	break;
	        }
			// Reached only when nothing above threw, and it gates the view build below.
			themeready = true;
		}catch(Exception ex){
			// onPrepError is reported here; view then stays null, so the final else branch reports
			// it again.
			Eventlog.Logerror(0, TAG, "Prepare" ,ex.getMessage());
			ex.printStackTrace();
			if(screeneventlistener!=null) screeneventlistener.onPrepError();
        }
		// Stays null if theme setup or the build step fails, which selects the onPrepError path at
		// the end.
		LinearLayout view = null;
		if(themeready){
        // NewsScreen ignores its list argument and reads the template from the item;
        // NewsScreen_orig walks the list it is given, and with the getDataItems shown here, which
        // returns null, it throws and the catch below leaves view null.
        try {
			// A failure here is logged and leaves view null, which ends in onPrepError below.
			// A poster builds its template; any other item (RSS) shows the items getDataItems gives.
			view = (item instanceof PlayeritemPoster) ? NewsScreen(null,isPortrait) : NewsScreen_orig(getDataItems(item),isPortrait);
		}catch(Exception ex){
			Eventlog.Logerror(0, TAG, "Poster prepare", null, ex, item.ItemID, item.ItemchildID);
		}
		try{
		// The map thread is started only for a built view; if starting it throws, onPrepError is
		// reported here while the view is still attached and reported prepared below.
		if(view!= null){
			if(mapenabled){
				ViewPREP = view;
				// Poll loop: once a second it asks the item which beacon object matches the last
				// beacon MAC and time stored in AppState, then shows the matching layer and
				// pointer and hides the previous ones. Lookups by tag run on this thread; each
				// visibility change is posted with runOnUiThread, which requires mycontext to be
				// an Activity.
				mapthread = new Thread(new Runnable() {
					@Override
					public void run() {
						// stop() interrupts the thread, but an interrupt during sleep is caught
						// below, which clears the interrupt flag; the loop then ends on CLOSING,
						// which stop() sets before interrupting.
						while ( !Thread.interrupted()&&!CLOSING ) {
							PlayeritemPoster.Beaconitem bcon = ((PlayeritemPoster) item).getBeaconobject(ap.lastbeaconmac, ap.lastbeacontime);
							if (bcon != null) {
								// Layers are only touched when the beacon's layer differs from the
								// one shown, so a beacon staying in place costs one lookup per
								// second.
								if (maplayervisible != bcon.getLayerid()) {
									// change layer status
									if (maplayervisible >= 0) {
										//hide old layer
										final View layerview = ViewPREP.findViewWithTag("layer" + maplayervisible);
										if (layerview != null) {
											((Activity) mycontext).runOnUiThread(new Runnable() {
												public void run() {
													layerview.setVisibility(View.INVISIBLE);
												}
											});
										}
									}
									// Layer views carry the tag layer plus their index, set in
									// loadLayers; if no view matches, nothing is shown, but
									// maplayervisible still records the new id, so the next poll
									// does not retry.
									final View layerview = ViewPREP.findViewWithTag("layer" + bcon.getLayerid());
									if (layerview != null) {
										((Activity) mycontext).runOnUiThread(new Runnable() {
											public void run() {
												layerview.setVisibility(View.VISIBLE);
											}
										});
									}
									maplayervisible = bcon.getLayerid();
								}
								// Pointer views are beacon ImageViews tagged with their object id
								// in addBeaconobject. The new pointer is shown before the old one
								// is hidden; after a poll without a match lastbcnid is null and
								// there is nothing to hide.
								if(lastbcnid==null || !lastbcnid.equals(bcon.getObjectid())) {
									//change pointer status
									final View mappointer = ViewPREP.findViewWithTag(bcon.getObjectid());
									if (mappointer != null) {
										((Activity) mycontext).runOnUiThread(new Runnable() {
											public void run() {
												mappointer.setVisibility(View.VISIBLE);
											}
										});
									}
									if(lastbcnid!=null) {
										final View lastmappointer = ViewPREP.findViewWithTag(lastbcnid);
										if (lastmappointer != null) {
											((Activity) mycontext).runOnUiThread(new Runnable() {
												public void run() {
													lastmappointer.setVisibility(View.INVISIBLE);
												}
											});
										}
									}
									lastbcnid = bcon.getObjectid();
								}
							}else {
									// No matching beacon: fall back to layer 0. The test against 0
									// makes this run once per change, so repeated polls without a
									// beacon do nothing; from the start value -1 it shows layer0
									// without hiding anything, since only layers above 0 are
									// hidden here.
									if(maplayervisible!=0) {
										// change layer status
										if (maplayervisible > 0) {
											//hide old layer
											final View layerview = ViewPREP.findViewWithTag("layer" + maplayervisible);
											if (layerview != null) {
												((Activity) mycontext).runOnUiThread(new Runnable() {
													public void run() {
														layerview.setVisibility(View.INVISIBLE);
													}
												});
											}
										}
										final View layerview = ViewPREP.findViewWithTag("layer0");
										if (layerview != null) {
											((Activity) mycontext).runOnUiThread(new Runnable() {
												public void run() {
													layerview.setVisibility(View.VISIBLE);
												}
											});
										}
										// Recorded before the pointer step so the next poll
										// without a beacon skips this whole block.
										maplayervisible = 0;
										// Hides the last pointer and clears lastbcnid, so the next
										// matching beacon takes the null branch above and only
										// shows its own pointer.
										if(lastbcnid !=null) {
											final View lastmappointer = ViewPREP.findViewWithTag(lastbcnid);
											if (lastmappointer != null) {
												((Activity) mycontext).runOnUiThread(new Runnable() {
													public void run() {
														lastmappointer.setVisibility(View.INVISIBLE);
													}
												});
											}
											lastbcnid = null;
										}
									}
							}
							try {
								// One-second poll interval; the InterruptedException from stop()
								// ends the sleep early.
								Thread.sleep(1000);
							} catch (InterruptedException ev) {}
						} //while
					}
				}, "WS-poster-map-"+oid);
				// Started only after ViewPREP holds the built view, since the loop dereferences it
				// on its first pass.
				mapthread.start();
			}


		}
		}catch(Exception ex){
			Eventlog.Logerror(0, TAG, "Prepare" ,ex.getMessage());
			ex.printStackTrace();
			if(screeneventlistener!=null) screeneventlistener.onPrepError();
		}
		}
		// ViewPREP is assigned here; with a map enabled it was already set before the map thread started.
		if(view!=null){
	        // Set for every item type; for map screens this is the same view the map thread
	        // already uses.
	        ViewPREP = view;
	        // Header and footer are prepared before the frame is attached to content.
	        PrepareHeaderFooter();
	        content.addView(ViewPREP);
	    	// The first frame becomes the one crossfade fades out when start() shows the second
	    	// frame.
	    	posterlastview = ViewPREP;
	    	//restore scrollview position
			ItemState item_state = ap.getItemstate(item.ItemID);
			Eventlog.Logerror(4,TAG, "get scroll view.getScrollY():"+item_state.ScrolledY);
			// Restores the scroll offset that a scrollable slot's touch listener saved per ItemID.
			// getScrollableView returns the ScrollView described as scrollable, or null;
			// smoothScrollBy moves relative to the current offset, which is 0 in a fresh view, so
			// the saved values act as an absolute position.
			ViewGroup scrollableView = getScrollableView(content, null);
			if(scrollableView!=null){
				Eventlog.Logerror(4,TAG, "get scroll smooth view.getScrollY():"+item_state.ScrolledY);
				((ScrollView)scrollableView).smoothScrollBy( item_state.ScrolledX, item_state.ScrolledY);
			}else{
				Eventlog.Logerror(4,TAG, "get scroll smooth no view");
			}
	    	
	    	
	    	// Set before onPrepared so a check of PREPCOMPLETE inside the callback sees true; a
	    	// web object's page load sets it again later.
	    	PREPCOMPLETE = true;
	    	if(screeneventlistener!=null) screeneventlistener.onPrepared();
		}else{
			if(screeneventlistener!=null) screeneventlistener.onPrepError();
		}	
    }
	

    /**
     * Ends background loops: CLOSING stops the map loop and makes the frame thread break after its
     * current sleep, and the interrupt cuts the map thread's sleep short. Scroll threads and the
     * clock timer are left alone here; Close cancels the timer.
     */
    @Override
    public void stop() {
        CLOSING = true;
        if ( mapthread != null ) {
            mapthread.interrupt();

            mapthread = null;
        }
    }

    /* This method finds and returns the dimension config closest to the aspect ratio asc.
       If reading the configs fails, the first one is returned.
    */
    public static  JSONObject getDimClosest(JSONArray dim, final float asc) {
        // lowest starts at 100, so a config whose asc differs from the target by 100 or more is
        // never chosen, and if none is closer, index 0 is returned because closest starts at 0.
        // The comparison is strict, so on a tie the earlier config wins. An empty array throws at
        // index 0 and the method returns null.
        JSONObject closestdim = null;
        float lowest = 100 ;
        int closest = 0;

        Eventlog.Logerror(4, "ui.Player Player_rsspos","XXX2 getDimClosest");
        try {

            closestdim = dim.getJSONObject(0);

            // Every entry is read, so one entry missing objects or asc makes the whole call fall
            // back to the first entry. Example: asc values 0.56, 1.77 and 1.33 with target 1.78
            // give differences 1.22, 0.01 and 0.45 and select index 1.
            for (int i = 0; i < dim.length(); i++) {
                // every dim config must carry an objects array
                dim.getJSONObject(i).getJSONArray("objects").length();
                double h = dim.getJSONObject(i).getDouble("asc");
                final double as = (double) asc;
                if ( Math.abs(h-as) < lowest ) {
                    h = dim.getJSONObject(i).getDouble("asc");
                    lowest = (float) Math.abs(h-as);
                    closest = i;
                    Eventlog.Logerror(4, "ui.Player Player_rsspos","dim i:" + i + " SELECTED");

                }
            }
            return dim.getJSONObject(closest);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return closestdim;
    }

    /* Checks whether the object has no top, right, bottom or left anchoring and no x/y position,
       so that it flows in the slot's linear layout.
    */
    private boolean isRelative(JSONObject object) {
        // Starts true, so a pos object missing any key read below makes the lookup throw and the
        // object is treated as relative, that is, flowing in the slot's LinearLayout.
        boolean isrelative = true;
        try {
             // x and y do not block the relative case when their string form is null (a JSON null
             // or the text null) or the number is -111111; the string test runs first so getDouble
             // is not reached for null. Example: all four flags false and x = 12 gives false, so
             // the object is placed absolutely.
             if(!(object.getJSONObject("pos").getBoolean("top") == false
                     && object.getJSONObject("pos").getBoolean("right") == false
                     && object.getJSONObject("pos").getBoolean("bottom") == false
                     && object.getJSONObject("pos").getBoolean("left") == false
                     && (object.getJSONObject("pos").getString("x").equals("null")
                         || object.getJSONObject("pos").getDouble("x") == -111111)
                     && (object.getJSONObject("pos").getString("y").equals("null")
                         || object.getJSONObject("pos").getDouble("y") == -111111)))
                isrelative = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return isrelative;
    }

    /* Builds the poster screen and loads the poster template layers into it.
    */
    private LinearLayout NewsScreen(ArrayList<NewsReaderItem> items, boolean playnews) {
        // Builds ShowAtOnce columns from the same template, each showing the next data item,
        // because nextDataitem advances the item after each column is built.
        LinearLayout main_ll = new LinearLayout(mycontext);
        LinearLayout lin = null;

        // Slots numbered below 100 get a white backdrop, others a transparent one.
        if (getSlot() < 100) {
            main_ll.setBackgroundColor(Color.WHITE);
        } else {
            main_ll.setBackgroundColor(Color.TRANSPARENT);
        }
        // Each pass adds one column to main_ll, whose default LinearLayout orientation is
        // horizontal.
        for (int i = 0; i < ShowAtOnce; i++) {
            lin = new LinearLayout(mycontext);
            lin.setOrientation(LinearLayout.VERTICAL);
            // A new ScrollView per column overwrites the scroll field, so Scroll() later animates
            // only the last column.
            scroll = new ScrollView(mycontext);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setHorizontalScrollBarEnabled(false);

            // With one news item the column is added directly and the ScrollView gets no child;
            // otherwise the column is wrapped in a viewport-filling ScrollView at least the screen
            // height, and its contents are centred vertically.
            if (onenews) {
                main_ll.addView(lin, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            } else {
                scroll.setFillViewport(true);
                scroll.setMinimumHeight(height);

                scroll.addView(lin, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                main_ll.addView(scroll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lin.setGravity(Gravity.CENTER_VERTICAL);
            }

            // Content descriptions are how other methods find views: a layer prefix stops
            // getSlotTextViewvalue, scrollable marks scroll containers for getScrollableView, and
            // object ids name the text sources of touch events.
            lin.setContentDescription("newsscreen");

            RelativeLayout newsView = new RelativeLayout(mycontext);
            lin.addView(newsView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            Eventlog.Logerror(4, "ui.Player Player_rsspos", "NewsScreen create start");

            // create layers
            JSONArray layers = null;
            // Only POSTER type items supply a template; otherwise layers stays null and loadLayers
            // only logs.
            if (item.TypeID == Itemtype.POSTER) {
                layers = ((PlayeritemPoster) item).getPosterTemplate();
            }
            // Every column gets the full screen width and height as the base for slot percentages.
            loadLayers(newsView, layers, width, height);

            ((PlayeritemPoster)item).nextDataitem();
        }

        return main_ll;
    }

    /**
     Loads the layer configuration of the poster template.
     Stops at the first layer whose configuration cannot be read.
     @param newsView View where the content is to be added.
     @param layers JSONArray containing the layer configuration.
     @param lwidth width in pixels that the slot percentages refer to
     @param lheigth height in pixels that the slot percentages refer to

    */
    private void loadLayers(RelativeLayout newsView, JSONArray layers, int lwidth, int lheigth) {

        // Layers are built in array order and each is added to newsView only after all its slots
        // are in, so later layers draw above earlier ones. A JSONException abandons the current
        // layer and all following ones; other exceptions, such as a bad number in a dim string,
        // leave this method and reach the caller.
        JSONObject object;
        if (layers != null) {


            Eventlog.Logerror(4, "ui.Player Player_rsspos", "layer count:" + layers.length());
            for (int i = 0; i < layers.length(); i++) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "layer:" + i);
                try {
                    // Tagged and described as layer plus the index; the map thread finds layers by
                    // that tag and getSlotTextViewvalue stops at that prefix.
                    RelativeLayout layer_rl = new RelativeLayout(mycontext);
                    layer_rl.setContentDescription("layer" + i);
                    layer_rl.setTag("layer" + i);


                    JSONArray slots = layers.getJSONObject(i).getJSONArray("slots");
                    int slotscount = slots.length();
                    // if mapenabled hide layers
                    if (mapenabled) layer_rl.setVisibility(View.INVISIBLE);

                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "slots count on layer:" + i + " = " + slots.length());
                    // Slots are built in array order, so a slot naming a parent must come after
                    // that parent in the same layer for the parent lookup below to find it.
                    for (int j = 0; j < slotscount; j++) {
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "create layout");
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "create layout data layer:" + i + " slot[" + j + "]");


                        JSONObject slot = layers.getJSONObject(i).getJSONArray("slots").getJSONObject(j);
                        // Picks the dim config nearest the screen's aspect ratio; width and height
                        // are percentage strings of the base size, with any % sign removed before
                        // parsing. The same config is looked up again below for its objects.
                        String dimstrw = getDimClosest(slot.getJSONArray("dim"), posterasc).getString("width");
                        dimstrw = dimstrw.replace("%", "");
                        String dimstrh = getDimClosest(slot.getJSONArray("dim"), posterasc).getString("height");
                        dimstrh = dimstrh.replace("%", "");
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "strw:" + dimstrw + " strh:" + dimstrh);
                        float w = Float.parseFloat(dimstrw);
                        float h = Float.parseFloat(dimstrh);
                        float layerwp = w;
                        float layerhp = h;
                        // Passed to LinearLayout.setOrientation in createLayout, where 0 is
                        // horizontal and 1 vertical.
                        int orientation = slot.getInt("orientation");
                        String parentid = slot.getString("parentid");

                        RelativeLayout layer = createLayout(layerwp, layerhp, orientation, slot);


                        ScrollView scrollview = null;
                        // Scrollable slots are wrapped in a ScrollView described as scrollable,
                        // which getScrollableView in Prepare looks for.
                        if (slot.has("scrollable") && slot.getBoolean("scrollable") == true) {
                            scrollview = new ScrollView(mycontext);
                            scrollview.setContentDescription("scrollable");
                            scrollview.addView(layer);
                            // Every touch saves the current scroll offset for this item in
                            // AppState, which Prepare reads back on the next build; returning
                            // false lets the ScrollView still handle the touch.
                            scrollview.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    Utilities.ServiceUnlock(motionEvent, 0, null, mycontext);
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos","scrollview set on touch view.getScrollY():" + view.getScrollY() + " item!=null:" + (item!=null));

                                    if(item!=null) ap.setItemstate(new ItemState(item.ItemID,
                                            view.getScrollX(), view.getScrollY()));

                                    return false;
                                }
                            });
                        }

                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "layout for adding layer");
                        float dp = mycontext.getResources().getDisplayMetrics().density;
                        // Slot size in pixels from the percentages: width 50 on a 1920 px base
                        // gives Math.round(50 * 1920 / 100) = 960. Every object in the slot is
                        // measured against these pixel sizes.
                        int pixelsx = Math.round(w * lwidth / 100);
                        int pixelsy = Math.round(h * lheigth / 100);

                        Eventlog.Logerror(4, "ui.Player Player_rsspos", lwidth + "x" + lheigth +" slot calced dim:" + pixelsx + "x"+ pixelsy + " DP:" + dp);

                        Eventlog.Logerror(4, "ui.Player Player_rsspos", lwidth + "x" + lheigth +" slot calced dim:" + pixelsx + "x"+ pixelsy);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pixelsx, pixelsy);
                        // A slot without parentid goes straight into the layer. Otherwise the part
                        // of parentid after its first four characters is parsed as the parent
                        // slot's number, and the slot goes into that parent's inner LinearLayout,
                        // whose id createLayout set to 210000 plus the number; a tail of 7
                        // resolves to id 210007.
                        if(parentid.length() == 0)
                            layer_rl.addView((scrollview != null)?scrollview:layer, params);
                        else {
                            String idpart = parentid.substring(4, parentid.length());
                            int source = Integer.parseInt(idpart);
                            ((LinearLayout) layer_rl.findViewById(210000 + source)).addView(scrollview == null ? layer : scrollview, params);
                        }


                        // Objects come from the same nearest dim config as the slot size, so one
                        // template can lay out different objects per aspect ratio.
                        JSONArray objects = getDimClosest(layers.getJSONObject(i).getJSONArray("slots").getJSONObject(
                                j).getJSONArray("dim"), posterasc).getJSONArray("objects");
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "layer:" + i + " slot:" + j +
                                " objects count:" + objects.length());

                        // objects with a positive z-index are added after all the others
                        int[] invispos = new int[objects.length()];
                        int[] invispos2 = new int[objects.length()];
                        int invispoint = 0;

                        // The first pass adds objects whose zi is 0, negative or absent, in array
                        // order; objects with positive zi are only recorded and added in the
                        // second pass, so they draw above the rest. Within each pass array order
                        // holds, not zi order.
                        for (int ll = 0; ll < objects.length(); ll++) {
                            int k = 0;


                            // A missing zi or the string null leaves k at 0; a non-numeric zi
                            // throws and abandons this layer.
                            if (objects.getJSONObject(ll).getJSONObject("pos").has("zi") && objects.getJSONObject(ll).
                                    getJSONObject("pos").getString("zi").equals("null") == false) {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos",
                                        "zi: " + objects.getJSONObject(ll).
                                                getJSONObject("pos").getString("zi"));

                                k = objects.getJSONObject(ll).
                                        getJSONObject("pos").getInt("zi");
                            }
                            if (k > 0) {
                                invispos[invispoint] = ll;
                                invispos2[invispoint] = k;
                                invispoint++;
                            } else {
                                object = objects.getJSONObject(ll);
                                // Each type has its own builder; qrcode reuses the image builder,
                                // and unknown types are skipped without error.
                                switch (object.getString("type")) {


                                    case "textbox":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add text object i:" + j
                                                + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                        addTextobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "textarea":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add textarea object i:" + j);
                                        addTextareaobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "textboxinput":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add textboxinput object i:" + j);
                                        addTextboxinputobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "button":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add button object i:" + j
                                                + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                        addButtonobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "rectangle":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add rectangle object i:" + j);
                                        addRectangleobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "oval":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add oval object i:" + j);
                                        addOvalobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "image":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add image object i:" + j);
                                        addImageobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    // beacon appears only in this pass; the deferred pass below
                                    // has no beacon case, so a beacon with positive zi is not
                                    // added.
                                    case "beacon":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add image object i:" + j);
                                        addBeaconobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "video":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add video object i:" + j);
                                        addVideoobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "qrcode":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add video object i:" + j);
                                        addImageobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "table":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add table object i:" + j);
                                        addTableobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "web":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add table object i:" + j);
                                        addWebobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "clock":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add clock object i:" + j
                                                + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                        addClockobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "weather":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add weather object i:" + j
                                                + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                        addWeatherobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    case "slideshow":
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "add slideshow object i:" + j
                                                + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                        addSlideshowobject(0, object, layer, pixelsx, pixelsy);
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                        // Deferred objects in the order they were recorded; invispos holds their
                        // indices in objects.
                        for (int m = 0; m < invispoint; m++) {
                            object = objects.getJSONObject(invispos[m]);
                            switch (object.getString("type")) {


                                case "textbox":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add text object i:" + j
                                            + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                    addTextobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "textarea":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add textarea object i:" + j);
                                    addTextareaobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "textboxinput":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add textboxinput object i:" + j);
                                    addTextboxinputobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "button":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add button object i:" + j
                                            + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                    addButtonobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "rectangle":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add rectangle object i:" + j);
                                    addRectangleobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "oval":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add oval object i:" + j);
                                    addOvalobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "image":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add image object i:" + j);
                                    addImageobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "video":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add video object i:" + j);
                                    addVideoobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "qrcode":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add video object i:" + j);
                                    addImageobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "table":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add table object i:" + j);
                                    addTableobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "web":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add table object i:" + j);
                                    addWebobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "clock":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add clock object i:" + j
                                            + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                    addClockobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "weather":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add weather object i:" + j
                                            + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                    addWeatherobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                case "slideshow":
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "add slideshow object i:" + j
                                            + " lwidth:" + pixelsx + " lheigth:" + pixelsy);
                                    addSlideshowobject(0, object, layer, pixelsx, pixelsy);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Each layer is pinned to all four sides of newsView, so every layer shares
                    // the same coordinate space.
                    RelativeLayout.LayoutParams paramsx= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    paramsx.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    paramsx.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    paramsx.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    paramsx.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    newsView.addView(layer_rl,paramsx);
                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "pstz ADD LAYER SUCCESS");
                }
                catch (JSONException e){
                    // Layers built so far stay in newsView; the failing layer and all later ones
                    // are dropped.
                    e.printStackTrace();
                    return;
                }
            }
        } else {
            Eventlog.Logerror(4, "ui.Player Player_rsspos", "layers==null");
        }
    }

    /**
     Create a relative layout for a slot defined in the poster template.
     @param width relative width of slot (not used).
     @param height relative height of slot.
     @param orientation orientation of a slot
     @param objdata JSONObject containing the slot data.
     @return the newly created layout.
     */
    private RelativeLayout createLayout(float width, float height, int orientation, JSONObject objdata) {
        // The returned RelativeLayout receives absolutely placed objects, and its LinearLayout
        // child receives flowing ones; the add*object methods find that child by the
        // RelativeLayout id plus 10000.
        Eventlog.Logerror(4, "ui.Player Player_rsspos", "createLayout()");
        Eventlog.Logerror(4, "ui.Player Player_rsspos", "createLayout() orientation:" + orientation + " data");
        Eventlog.Logerror(4, "ui.Player Player_rsspos", objdata.toString());
        JSONObject addonobject = objdata;
        RelativeLayout layout = new RelativeLayout(mycontext);
        LinearLayout ll = new LinearLayout(mycontext);
        ll.setOrientation(orientation);
        layout.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Multiplier for border thickness; stays 1 if the lookups below fail before it is set.
        double scale = 1;

        int id;
        try {
            // Slot height percentage divided by the item's reference height; e.g. 50 and a getRh
            // of 100 give 0.5, halving border widths passed to setObjectBgValues.
            scale = (double) (height / ((PlayeritemPoster) item).getRh());
            // The slot id's text after its fourth character must be an integer N: the layout gets
            // id 200000 + N and the inner LinearLayout 210000 + N, keeping the +10000 gap that
            // object builders and child slots rely on. A JSONException leaves both without ids; a
            // non-numeric tail throws NumberFormatException out of this method.
            id = Integer.parseInt(objdata.getString("id").substring(4, objdata.getString("id").length()));
            layout.setId(200000+id);
            ll.setId(210000+id);
            Eventlog.Logerror(4, "ui.Player Player_rsspos", "layout.id:" + layout.getId());
            layout.setContentDescription(objdata.getString("id"));
            ll.setContentDescription("lin - " + objdata.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Border settings are read from the slot data but only drawn when a bg entry also exists.
        JSONObject border = null;
        try {
            if (addonobject.has("border")) border = addonobject.getJSONObject("border");
            if (objdata.has("bg"))
                setObjectBgValues(layout, objdata.getJSONObject("bg"), border, scale, 1.0, null, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return layout;
    }

    /**
     * Takes the JSONObject and adds a text object to the layout. The data is
     * read directly from the JSON and stored in the TextView
     * Position and dimensions are calculated with the reference dimensions of w and h
     */

    private void addTextobject(int i, JSONObject addonobject, RelativeLayout layout,int w, int h) {
        // Absolute text views go directly into the slot's RelativeLayout, relative ones into its
        // LinearLayout; setObjectValues then sizes them against the slot's pixel size w x h.
        TextView o = new TextView(mycontext);
        try {
            // The object id becomes the content description, which getSlotTextViewvalue matches to
            // read this text for touch-event parameters.
            o.setContentDescription(addonobject.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(isRelative(addonobject) == false){
            Eventlog.Logerror(4, "ui.Player Player_rsspos","absolute textview to relative layout");
            int zindex = 0;
            try {
                zindex = addonobject.getJSONObject("pos").getInt("zi");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A negative zi inserts at index 0, behind the children already added; a missing zi
            // counts as 0 and appends.
            if (zindex < 0)
                layout.addView(o, 0);
            else
                layout.addView(o);
        } else {
            Eventlog.Logerror(4, "ui.Player Player_rsspos","relative textview to linear layout");
            // The slot's LinearLayout id is the RelativeLayout id plus 10000, as createLayout
            // assigns.
            int llid = 10000+layout.getId();
            Eventlog.Logerror(4, "ui.Player Player_rsspos","linearlayoutid:" + llid);
            LinearLayout ll = (LinearLayout) layout.findViewById(llid);
            ll.addView(o);
        }
        // The view is added first, so setObjectValues replaces the default layout params that
        // addView gave it.
        setObjectValues(o, addonobject, w, h, null, null, null);
    }

    /**
     * Takes the JSONObject and adds a text input field to the layout. The data is
     * read directly from the JSON object to get content and location.
     */

    private void addTextboxinputobject(int i, JSONObject addonobject, RelativeLayout layout,int w, int h) {
        // Unlike addTextobject, a missing zi here throws, and the catch then leaves the field
        // unattached with no values applied.
        try {
            EditText o = new EditText(mycontext);
            Eventlog.Logerror(4, "ui.Player Player_rsspos", "add edittext text:" + addonobject.getString("text") +
                    "data:" + addonobject.toString());
            // The fixed description textboxinput is what setKeypress looks for when a keypress
            // button appends its text.
            o.setContentDescription("textboxinput");

            if(isRelative(addonobject) == false){
                Eventlog.Logerror(4, "ui.Player Player_rsspos","absolute edittext to relative layout");
                int zindex = addonobject.getJSONObject("pos").getInt("zi");
                if (zindex < 0)
                    layout.addView(o, 0);
                else
                    layout.addView(o);
            } else {
                Eventlog.Logerror(4, "ui.Player Player_rsspos","relative edittext to linear layout");
                int llid = 10000+layout.getId();
                Eventlog.Logerror(4, "ui.Player Player_rsspos","linearlayoutid:" + llid);
                LinearLayout ll = (LinearLayout) layout.findViewById(llid);
                ll.addView(o);
            }
            setObjectValues(o, addonobject, w, h, null, null, null);
        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTextboxinputobject",  e.getMessage());
        }  catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTextboxinputobject",  e.getMessage());
        }

    }

    /**
     * Buttons are a TextView inside two RelativeLayouts: the outer one is placed and sized, the
     * middle one carries the border. downpageid and downid receive the slot's pixel width and
     * height from loadLayers and are passed on as setObjectValues' lwidth and lheight.
     */
    private void addButtonobject(int bgimageid, JSONObject wo, RelativeLayout rl, int downpageid, int downid) {
        try {
            TextView tv = new TextView(mycontext);
            RelativeLayout trl = new RelativeLayout(mycontext);
            RelativeLayout trlo = new RelativeLayout(mycontext);
            trl.addView(trlo);
            trlo.addView(tv);
            Eventlog.Logerror(4, "ui.Player Player_rsspos", "add button text:" + wo.getString("text") + "data:" + wo.toString());
            if (!isRelative(wo)) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute button to relative layout");
                if (wo.getJSONObject("pos").getInt("zi") < 0) {
                    rl.addView(trl, 0);

                } else
                    rl.addView(trl);
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative textview to linear layout");
                int llid=rl.getId()+10000;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","linearlayoutid:"+llid);
                LinearLayout ll =(LinearLayout) rl.findViewById(llid);
                ll.addView(trl);
            }
            // Passing trl and trlo makes setObjectValues put layout params, padding and transform
            // on trl, and the border on trlo.
            setObjectValues(tv, wo, downpageid, downid, null, trl, trlo);
        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addButtonobject", e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addButtonobject", e.getMessage());
        }
    }

    /**
     * Renders rich text in a WebView: the text is URL-decoded and placed in an HTML page whose
     * inline style comes from the font entry. downpageid and downid carry the slot's pixel size,
     * as in addButtonobject.
     */
    private void addTextareaobject(int bgimageid, JSONObject wo, RelativeLayout rl, int downpageid, int downid) {
        try {
            final RelativeLayout trlo = new RelativeLayout(mycontext);
            WebView tv = new WebView(mycontext);
            tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            tv.setWebViewClient(new WebViewClient()
            {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Returning false lets the WebView load clicked links itself.
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                }



            });
            tv.setFocusable(false);
            tv.setClickable(false);
            WebSettings webSetting = tv.getSettings();
            webSetting.setSaveFormData(false);
            webSetting.setDomStorageEnabled(true);
            webSetting.setAppCacheEnabled(true);
            webSetting.setJavaScriptEnabled(true);
            webSetting.setJavaScriptCanOpenWindowsAutomatically(false);
            webSetting.setLoadsImagesAutomatically(true);
            webSetting.setGeolocationEnabled(false);
            webSetting.setNeedInitialFocus(false);
            // Cached content is used when present, otherwise the network; app cache and DOM
            // storage are on for the page.
            webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSetting.setMediaPlaybackRequiresUserGesture(false);
            webSetting.setDefaultTextEncodingName("utf-8");
            // Clicks report the view's screen position to Utilities.ServiceUnlock and log the view
            // id.
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int[] loc=new int[2];
                    v.getLocationOnScreen(loc);
                    Utilities.ServiceUnlock(loc,mycontext);
                    Eventlog.Logerror(4,"ui.Player Player_rsspos","view clicked v id:"+v.getId());

                }
            });

            // Same placement rule as the other builders, but the wrapper trlo is placed rather
            // than the WebView.
            if (!isRelative(wo)) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute web to relative layout");
                final int zi = wo.getJSONObject("pos").getInt("zi");
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute web to relative layout zi:" + zi);
                if (zi < 0) {
                    rl.addView(trlo, 0);
                } else
                    rl.addView(trlo);
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative textarea to linear layout");
                int llid=rl.getId()+10000;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","linearlayoutid:"+llid);
                LinearLayout ll =(LinearLayout) rl.findViewById(llid);
                ll.addView(trlo);
            }
            JSONObject jfont;
            jfont = wo.getJSONObject("font");
            // android size & editor size
            float sd = mycontext.getResources().getDisplayMetrics().density;
            float si = (float) 1 / sd;
            float sdif = width / ((PlayeritemPoster) item).getRw();
            double realfontsize = jfont.getDouble("size") * 0.75 * sdif * si;
            float weight = (float) jfont.getDouble("weight");


            // The color string goes through HexToRgba, so a 6-digit value becomes rgba with alpha
            // 1; weight is written as a float, such as 700.0.
            String fontjson = "style=\"font-size:"+(int)realfontsize+"px;color:"+HexToRgba(jfont.getString("color"))+";font-family:"+jfont.getString("face")+";font-weight:"+weight+";\"";
            webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);

            String fonturl="";
            // A font-face rule is added only when the font has both id and face; the font file is
            // named by id.
            if(jfont.has("id") && jfont.has("face"))
            {
                fonturl="<style>@font-face {\n" +
                        "  font-family: "+jfont.get("face")+";\n" +
                        "  src: url(https://fonts.example/fonts/"+jfont.get("id")+".ttf);\n" +
                        "}</style>";
            }
            StringBuilder sbWebData=new StringBuilder();
            sbWebData.append("<html><head><meta charset=\"utf-8\" /><link href=\"https://styles.example/css/cma/wseditorx.css\" rel=\"stylesheet\">");
            sbWebData.append(fonturl);
            sbWebData.append("</head><body><div class=\"viewerdiv\"><div class=\"textarea\" ");
            sbWebData.append(fontjson);
            sbWebData.append(">");
            boolean found=false;
            // Every texts entry whose id equals the current language is appended, so two entries
            // for one language both appear. Only when none matches is the plain text field used.
            if(wo.has("texts"))
            {
                JSONArray textdata = wo.getJSONArray("texts");
                int tl=textdata.length();
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "XXX2 setObjectValues: ap.currentlanguageid: " + ap.currentlanguageid + " tl:" + tl);
                for (int j = 0; j < tl; j++) {
                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "id:" + textdata.getJSONObject(j).getInt("id") + " text:" + textdata.getJSONObject(j).getString("text"));
                    if (textdata.getJSONObject(j).getInt("id") == ap.currentlanguageid) {

                        String text;
                        try
                        {
                            text = textdata.getJSONObject(j).getString("text");
                        } catch (JSONException e) {
                            sbWebData.append("json error");
                            text = null;
                        } catch (Exception e) {
                            sbWebData.append("json error");
                            text = null;
                        }
                        try
                        {
                            if(text!=null)
                            {
                                // URLDecoder turns %XX sequences into characters and + into a
                                // space, so a%20b decodes to a b; a malformed sequence such as a
                                // lone % throws IllegalArgumentException, and encoding error is
                                // shown in its place.
                                sbWebData.append(URLDecoder.decode(textdata.getJSONObject(j).getString("text").toString(), "UTF-8"));
                            }
                            else
                            {
                                sbWebData.append("json error or no data");
                            }
                        } catch (UnsupportedEncodingException e)
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                            sbWebData.append("encoding error");
                        } catch (IllegalArgumentException e)
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                            sbWebData.append("encoding error");
                        }catch (Exception e)
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                            sbWebData.append("encoding error");
                        }

                        found=true;
                    }
                }
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "XXX2 setObjectValues: has no texts array");
            }

            // Fallback to the plain text field, decoded the same way; a missing field shows an
            // error text in the area.
            if(!found)
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "XXX2 setObjectValues: not found from texts array");
                String text;
                try
                {
                    text = wo.getString("text");
                }
                catch (JSONException e) {
                    sbWebData.append("json error");
                    text = null;
                }
                catch (Exception e) {
                    sbWebData.append("json error");
                    text = null;
                }
                try
                {
                    if(text!=null)
                    {
                        sbWebData.append(URLDecoder.decode(text, "utf-8"));
                    }
                    else
                        sbWebData.append("json error or no data");
                }
                catch (UnsupportedEncodingException e)
                {
                    Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                    sbWebData.append("encoding error");
                }catch (IllegalArgumentException e)
                {
                    Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                    sbWebData.append("encoding error");
                }catch (Exception e)
                {
                    Eventlog.Logerror(4,"ui.Player Player_rsspos",e.getMessage());
                    sbWebData.append("encoding error");
                }
            }


            sbWebData.append("</div></div></body></html>");
            Eventlog.Logerror(4,"ui.Player Player_rsspos","WCONTENT:"+sbWebData);
            Eventlog.Logerror(4, "ui.Player Player_rsspos", "XXX2 setObjectValues: final url: " + sbWebData);
            // No base URL is given, so the page has no base for relative references; it is loaded
            // as UTF-8 HTML.
            tv.loadDataWithBaseURL(null,sbWebData.toString(), "text/html", "utf-8", null);
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            trlo.addView(tv);
            // trlo is passed as the container, so layout and padding go to trlo; with no child
            // container given, setObjectBgValues draws no border for this type, and a bg color is
            // not set on a WebView.
            setObjectValues(tv, wo, downpageid, downid, null, trlo, null);
        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTextareaobject", e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTextareaobject", e.getMessage());
        }
    }

    /**
     * Builds the nested wrappers for a web page object; the page URL and most WebView settings are
     * applied by setObjectValues.
     */
    private void addWebobject(int bgimageid, JSONObject wo, RelativeLayout rl, int downpageid, int downid) {
        try {
            //like buttons
            WebView tv = new WebView(mycontext);
            RelativeLayout trl = new RelativeLayout(mycontext);
            RelativeLayout trlo = new RelativeLayout(mycontext);
            // setObjectValues installs another WebViewClient later, and that one replaces this
            // client, so link and error handling for web objects are defined there.
            tv.setWebViewClient(new WebViewClient()
            {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    Eventlog.Logerror(null,"ui.Player Player_rsspos","start load:"+url);
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                }


            });
            tv.setFocusable(false);
            tv.setClickable(false);
            WebSettings webSetting = tv.getSettings();
            webSetting.setSaveFormData(false);
            webSetting.setDomStorageEnabled(true);
            webSetting.setAppCacheEnabled(false);
            // Caching is off here and again in setObjectValues, so each load goes to the network.
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            if (!isRelative(wo)) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute web to relative layout");
                final int zi = wo.getJSONObject("pos").getInt("zi");
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute web to relative layout zi:" + zi);
                if (zi < 0) {
                    rl.addView(trl, 0);
                } else
                    rl.addView(trl);
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative web to linear layout");
                int llid=rl.getId()+10000;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","linearlayoutid:"+llid);
                LinearLayout ll =(LinearLayout) rl.findViewById(llid);
                ll.addView(trl);
            }
            trl.addView(trlo);
            trlo.addView(tv);
            // trl receives layout and transform, trlo the border background.
            setObjectValues(tv, wo, downpageid, downid, null, trl, trlo);
        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addWebobject", e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addWebobject", e.getMessage());
        }
    }

    /**
     * A rectangle is three nested RelativeLayouts: trl is placed and sized, trlo draws the border,
     * and ml fills trlo and carries the fill color. ml starts white, so a rectangle without a bg
     * color shows white.
     */
    private void addRectangleobject(int bgimageid, JSONObject wo, RelativeLayout rl, int downpageid, int downid) {
        try {
            RelativeLayout trl = new RelativeLayout(mycontext);
            RelativeLayout trlo = new RelativeLayout(mycontext);
            RelativeLayout ml = new RelativeLayout(mycontext); //main layout
            trl.addView(trlo, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            trlo.addView(ml, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            ml.setBackgroundColor((Color.WHITE));
            if (!isRelative(wo)) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute rectangle to relative layout");
                final int zi = wo.getJSONObject("pos").getInt("zi");
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute rectangle to relative layout zi:" + zi);
                if (zi < 0) {
                    rl.addView(trl, 0);
                } else
                    rl.addView(trl);
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative rectangle to linear layout");
                int llid=rl.getId()+10000;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","linearlayoutid:"+llid);
                LinearLayout ll =(LinearLayout) rl.findViewById(llid);
                ll.addView(trl);
            }
            setObjectValues(ml, wo, downpageid, downid, null, trl, trlo);
        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addRectangleobject", e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addRectangleobject", e.getMessage());
        }
    }

    /**
     * Same nesting as addRectangleobject, but ml starts without a background, so with no bg entry
     * nothing is drawn.
     */
    private void addOvalobject(int bgimageid, JSONObject wo, RelativeLayout rl, int downpageid, int downid) {
        try {
            RelativeLayout trl = new RelativeLayout(mycontext);
            RelativeLayout trlo = new RelativeLayout(mycontext);
            RelativeLayout ml = new RelativeLayout(mycontext); //main layout
            trl.addView(trlo, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            trlo.addView(ml, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if (!isRelative(wo)) {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute rectangle to relative layout");
                final int zi = wo.getJSONObject("pos").getInt("zi");
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute rectangle to relative layout zi:" + zi);
                if (zi < 0) {
                    rl.addView(trl, 0);
                } else
                    rl.addView(trl);
            }
            else
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative rectangle to linear layout");
                int llid=rl.getId()+10000;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","linearlayoutid:"+llid);
                LinearLayout ll =(LinearLayout) rl.findViewById(llid);
                ll.addView(trl);
            }
            setObjectValues(ml, wo, downpageid, downid, null, trl, trlo);

        } catch (JSONException e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addOvalobject", e.getMessage());
        } catch (Exception e) {
            Eventlog.Logerror(0, "ui.Player Player_rsspos", "addOvalobject", e.getMessage());
        }
    }

	/**
	 * Result of a data-template lookup: r and c locate the template cell whose layers a table cell
	 * copies, and i is the data item index that copy shows.
	 */
	private class CellAddress {
		private int r = 0;
		private int c = 0;
		private int i = 0;
		public CellAddress(int ar,int ac,int ai) {
			r = ar;
			c = ac;
			i = ai;
		}
		public int getR() {
			return r;
		}
		public int getC() {
			return c;
		}
		public int getI() {
			return i;
		}
	}

	/**
	 * Registers a TextView that the shared clock timer fills with the current time once a second,
	 * formatted by the object's text field as a SimpleDateFormat pattern in the default locale,
	 * e.g. HH:mm:ss gives 14:05:09.
	 */
	private void addClockobject(int zi, final JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			final TextView tv = new TextView(mycontext);
			// View and pattern are appended together so their indices stay paired for the timer.
			clockviews.add(tv);
			String format = obj.getString("text");
			clockformats.add(format);
			// one shared timer refreshes all clock views every second
			if(clocktimer==null) {
				// The timer is created by the first clock object only and runs at once with a 1000
				// ms period; later clock objects just join the lists.
				clocktimer = new Timer("WS-poster-clock-" + ((this.item != null) ? Integer.valueOf(this.item.ItemID) : "splash:" + this.item.TypeID));
				clocktimer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						try {
							// The count is taken at the start of each tick; each text is formatted
							// on the timer thread and only setText is posted to the UI thread. An
							// invalid pattern throws, is logged, and ends that tick for all clocks
							// after it.
							int count = clockviews.size();
							for(int i = 0;i < count;i++) {
								final String s = new SimpleDateFormat(clockformats.get(i), Locale.getDefault()).format(new Date());
								final int i2 = i;
								((Activity) mycontext).runOnUiThread((new Runnable() {
									public void run() {
										clockviews.get(i2).setText(s);
									}
								}));
							}
						} catch (Exception e) {
							Eventlog.Logerror(0, "ui.Player Player_rsspos", "addClockObject new timertask run()", e.getMessage(), e, Player_rss_poster_base.this.item.ItemID, 0);
						}
					}
				}, 0, 1000);
			}
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "add clockview text");
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute clockview to relative layout");
				if(obj.getJSONObject("pos").getInt("zi") < 0) {
					parent.addView(tv, 0);
				} else {
					parent.addView(tv);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative clockview to linear layout");
				int layoutid = parent.getId() + 10000;
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "linearlayoutid:" + layoutid);
				LinearLayout lLay = parent.findViewById(layoutid);
				lLay.addView(tv);
			}
			// The text stays empty from setObjectValues until the next tick fills it.
			setObjectValues(tv, obj, pw, ph, null, null, null);
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "END clockview text");
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addClockobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addClockobject", e.getMessage());
		}
	}

	/**
	 * A weather object shows either an icon (type weathercode, ImageView) or text (any other type,
	 * TextView); with no type set no view is made and nothing is added.
	 */
	private void addWeatherobject(int zi, JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			View v = null;
			if(obj.has("weather")) {
				JSONObject ojw = obj.getJSONObject("weather");
				if(ojw.has("type")) {
					if(ojw.getString("type").equals("weathercode")) {
						v = new ImageView(mycontext);
					} else {
						v = new TextView(mycontext);
					}
				}
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "add weatherview text");
				// Without a weather entry the object is only logged.
				if(v != null) {
					if(!isRelative(obj)) {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute weatherview to relative layout");
						if(obj.getJSONObject("pos").getInt("zi") < 0) {
							parent.addView(v, 0);
						} else {
							parent.addView(v);
						}
					} else {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative clockview to linear layout");
						int layoutid = parent.getId() + 10000;
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "linearlayoutid:" + layoutid);
						LinearLayout lLay = parent.findViewById(layoutid);
						lLay.addView(v);
					}
					setObjectValues(v, obj, pw, ph, null, null, null);
				}
			} else {
				Eventlog.Logerror(0, "ui.Player Player_rsspos", "addWeatherobjectno weather data");
			}
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "addWeatherobject END weatherview text");
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addWeatherobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addWeatherobject", e.getMessage());
		}
	}

	/**
	 * Images sit in two wrappers: parenta is placed and sized by setObjectValues, imgw carries the
	 * border, and the ImageView fills imgw.
	 */
	private void addImageobject(int zi, JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			final ImageView img = new ImageView(mycontext);
			RelativeLayout imgw = new RelativeLayout(mycontext);
			RelativeLayout parenta = new RelativeLayout(mycontext);
			// -1 is MATCH_PARENT, so each inner view fills its wrapper.
			parenta.addView(imgw, new RelativeLayout.LayoutParams(-1, -1));
			imgw.addView(img, new RelativeLayout.LayoutParams(-1, -1));
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "add imageview");
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute imageview to relative layout");
				int zi2 = 0;
				// Unlike the text builders, a missing zi or the string null is tolerated here and
				// treated as 0.
				if(obj.getJSONObject("pos").has("zi") && !obj.getJSONObject("pos").getString("zi").equals("null")) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "zi: " + obj.getJSONObject("pos").getString("zi"));
					zi2 = obj.getJSONObject("pos").getInt("zi");
				} else {
					if(obj.getJSONObject("pos").has("zi")) {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "imageview has zi:" + obj.getJSONObject("pos").getString("zi"));
					} else {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "imageview dont have zi");
					}
				}
				if(zi2 < 0) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "imageview parent.addView(img, 0)");
					parent.addView(parenta, 0);
				} else {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "imageview parent.addView(img)");
					parent.addView(parenta);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative imageview to linear layout");
				LinearLayout lLay = parent.findViewById(parent.getId() + 10000);
				lLay.addView(parenta);
			}
			setObjectValues(img, obj, pw, ph, null, parenta, imgw);
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addImageobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addImageobject", e.getMessage());
		}
	}

	/**
	 * A beacon marker is an image that starts hidden; the map thread in Prepare shows and hides it
	 * by its tag.
	 */
	private void addBeaconobject(int zi, JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			ImageView img = new ImageView(mycontext);
			RelativeLayout imgw = new RelativeLayout(mycontext);
			RelativeLayout parenta = new RelativeLayout(mycontext);
			imgw.addView(img);
			parenta.addView(imgw);
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "add beaconview");
			// Tagged with the object id; the map thread looks the marker up with findViewWithTag
			// using the beacon's object id, so the two must be equal.
			img.setTag(obj.get("id"));
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute beaconview to relative layout");
				int zi2 = 0;
				if(obj.getJSONObject("pos").has("zi") && !obj.getJSONObject("pos").getString("zi").equals("null")) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "zi: " + obj.getJSONObject("pos").getString("zi"));
					zi2 = obj.getJSONObject("pos").getInt("zi");
				} else {
					if(obj.getJSONObject("pos").has("zi")) {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "beaconview has zi:" + obj.getJSONObject("pos").getString("zi"));
					} else {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "beaconview dont have zi");
					}
				}
				if(zi2 < 0) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "beaconview parent.addView(img, 0)");
					parent.addView(parenta, 0);
				} else {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "beaconview parent.addView(img)");
					parent.addView(parenta);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative beaconview to linear layout");
				LinearLayout lLay = parent.findViewById(parent.getId() + 10000);
				lLay.addView(parenta);
			}
			// Hidden before setObjectValues, which does not change visibility for beacons.
			img.setVisibility(View.INVISIBLE);
			setObjectValues(img, obj, pw, ph, null, parenta, imgw);
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addBeaconobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addBeaconobject", e.getMessage());
		}
	}

	/**
	 * Embeds a looping Player_slideshow sized to the object's slot. It is prepared right away,
	 * collected in slideshows, started by start() and stopped by Close.
	 */
	private void addSlideshowobject(int zi, JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			PlayeritemSlideshow s = new PlayeritemSlideshow(null,null,null,0,0,0, Itemtype.SLIDESHOW,0,null, mycontext);
			// Frame aspect ratio from the slot's pixel size, e.g. 960 / 540 = 1.78.
			float car = (pw/(float)ph);
			s.setframeAspectratio(car/1.0f);
			RelativeLayout slw = new RelativeLayout(mycontext);
			JSONObject sl = obj.getJSONObject("slideshow");
			String images = sl.getString("images");
			// Flag mapping: dispmatch true passes 1; crop true passes 0 to setDontcrop, the
			// inverse; the images string is handed over as is.
			s.setDispmatch(sl.getBoolean("dispmatch")?1:0,0);
			s.setDontcrop(sl.getBoolean("crop")?0:1,0);
			s.setEffect(sl.getInt("effect"),0);
			s.setImageswithinfo(images,0);

			Player_slideshow p = new Player_slideshow(mycontext, s, pw, ph);
			slw.addView(p.screen,new RelativeLayout.LayoutParams(-1,-1));
			p.setLoop(true);
			p.Prepare();
			this.slideshows.add(p);

			Eventlog.Logerror(4, "ui.Player Player_rsspos", "add slideshowview");
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute slideshowview to relative layout");
				int zi2 = 0;
				if(obj.getJSONObject("pos").has("zi") && !obj.getJSONObject("pos").getString("zi").equals("null")) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "zi: " + obj.getJSONObject("pos").getString("zi"));
					zi2 = obj.getJSONObject("pos").getInt("zi");
				} else {
					if(obj.getJSONObject("pos").has("zi")) {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "slideshowview has zi:" + obj.getJSONObject("pos").getString("zi"));
					} else {
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "slideshowview dont have zi");
					}
				}
				if(zi2 < 0) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "slideshowview parent.addView(img, 0)");
					parent.addView(slw, 0);
				} else {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "slideshowview parent.addView(img)");
					parent.addView(slw);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative slideshowview to linear layout");
				LinearLayout lLay = parent.findViewById(parent.getId() + 10000);
				lLay.addView(slw);
			}
			// Layout goes on slw; setObjectValues has no slideshow-specific content step.
			setObjectValues(slw, obj, pw, ph, null, null, null);
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addSlideshowobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addSlideshowobject", e.getMessage());
		}
	}

	/**
	 * The file name comes from the item's data field when it has a value, otherwise from the
	 * object's filename; the player is built for the slot's pixel size and kept in videos for
	 * start and Close.
	 */
	private void addVideoobject(int zi, final JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			PlayeritemPoster p = (PlayeritemPoster) this.item;
			String dataval = p.getDataitemvalue(obj.getString("datafield"));
			if(dataval == null) {
				dataval = obj.getString("filename");
			}
			String url = (new File(this.picture_path,dataval)).getAbsolutePath();
			final WSVideoplayer video = new WSVideoplayer(this.mycontext, url, pw, ph, false, 0);
			RelativeLayout videov = new RelativeLayout(this.mycontext);
			RelativeLayout parenta = new RelativeLayout(this.mycontext);
			videov.addView(video);
			parenta.addView(videov,new RelativeLayout.LayoutParams(-1,-1));
			this.videos.add(video);
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "add videoview");
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute videoview to relative layout");
				if(obj.getJSONObject("pos").getInt("zi") < 0) {
					parent.addView(parenta,0);
				} else {
					parent.addView(parenta);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative videoview to linear layout");
				int layoutid = parent.getId() + 10000;
				LinearLayout lLay = parent.findViewById(layoutid);
				lLay.addView(parenta);
			}
			// Passing parenta and videov puts layout on parenta and the border on videov;
			// setObjectValues also prepares the file or asks DownloadService for it.
			setObjectValues(video, obj, pw, ph, null, parenta, videov);
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addVideoobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addVideoobject", e.getMessage());
		}
	}

	/**
	 * Builds a GridLayout whose cells each hold their own layer tree, loaded recursively by
	 * loadLayers at the cell's pixel size. The table grows to one row per data item, and cells
	 * inside a data-template copy show the data item that copy maps to.
	 */
	private void addTableobject(int zi, final JSONObject obj, RelativeLayout parent, int pw, int ph) {
		try {
			GridLayout table = new GridLayout(this.mycontext);
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "BBB addTableobject lheight:" + ph);
			// Table size in pixels from its dim percentages of the slot size: pw 960 and width 50
			// give 480.
			double lw4 = pw;
			double cwi = obj.getJSONObject("dim").getDouble("width");
			int lwidth = (int) (lw4 * cwi / 100.00D);
			double lh4 = ph;
			double chi = obj.getJSONObject("dim").getDouble("height");
			int lheight = (int) (lh4 * chi / 100.00D);
			int crowcount = obj.getJSONObject("table").getInt("rowcount");
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "BBB orig lheight:" + lheight + " crowcount:" + crowcount);
			// The template height is split by the template's row count and multiplied by the data
			// item count. Example: 500 px and rowcount 5 give 100 per row; 8 data items then give
			// 800 px and 8 rows. A rowcount of 0 throws here and the table is not added.
			lheight = lheight / crowcount;
			lheight = lheight * ((PlayeritemPoster) this.item).getPosterdataCount();

			// With no data items lheight becomes 0 but the template's row count is kept.
			if(((PlayeritemPoster) this.item).getPosterdataCount() > 0) {
				crowcount = ((PlayeritemPoster) this.item).getPosterdataCount();
			}
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "BBB after lheight:" + lheight + " datacount:" + ((PlayeritemPoster) this.item).getPosterdataCount());
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNNN add tableview lwidth:" + lwidth + " lheight:" + lheight);
			// Only logged; the data item cursor is reset to 0 before cells are built.
			int oldcellcopyi = 0;
			((PlayeritemPoster) this.item).setDatacurrentitem(0);
			if(!isRelative(obj)) {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "absolute tableview to relative layout");
				if(obj.getJSONObject("pos").getInt("zi") < 0) {
					parent.addView(table,0);
				} else {
					parent.addView(table);
				}
			} else {
				Eventlog.Logerror(4, "ui.Player Player_rsspos", "relative tableview to linear layout");
				LinearLayout lLay = parent.findViewById(parent.getId() + 10000);
				lLay.addView(table);
			}
			int columncount = obj.getJSONObject("table").getInt("columncount");
			table.setColumnCount(columncount);
			table.setRowCount(crowcount);
			Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNNNNNNNN rowcount:" + crowcount + "  columncount:" + columncount);
			for(int r = 0; r < crowcount; r++) {
				float rh = lheight;
				// Row height is lheight / crowcount, written as 100 / crowcount / 100 * rh, e.g.
				// 800 px over 8 rows gives 100. It is set once per row, so a height override or
				// rowspan in one cell also carries into the cells after it in the same row.
				int rhi = Math.round(100.0F / crowcount / 100.0F * rh);
				for(int c = 0; c < columncount; c++) {
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNNNN r:" + r + " c:" + c);
					int rC = r;
					int cC = c;
					// a cell may take its template from another cell, with its own data item
					CellAddress cc = getCelldatademplatesource(r, c, obj);
					// A cell inside a data-template copy takes its layers from the template cell
					// and switches the item to the copy's data item; other cells read data item 0.
					if(cc != null) {
						rC = cc.getR();
						cC = cc.getC();
						Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNNNN cc.getI():" + cc.getI() + " rC:" + rC + " cC:" + cC + " oldcellcopyi:" + oldcellcopyi);
						oldcellcopyi = cc.getI();
						((PlayeritemPoster) this.item).setDatacurrentitem(cc.getI());
					} else {
						((PlayeritemPoster) this.item).setDatacurrentitem(0);
					}

					// cl is the template cell at the source position, while the new view is placed
					// at r, c.
					JSONObject cl = getCell(rC, cC, obj);
					float cw = lwidth;
					int cwi2 = Math.round(100.0F / columncount / 100.0F * cw);
					// A missing cell ends the whole table build: later cells are skipped and
					// setObjectValues is not applied, but cells added so far remain.
					if(cl == null) {
						return;
					}
					// Width and height overrides are percentages of the table width or the row
					// height; 0 and 100 keep the default.
					if(cl.has("width")) {
						float nw = ((float) cl.getDouble("width"));
						if(nw != 0.0F && nw != 100.0F) {
							Eventlog.Logerror(4, "ui.Player Player_rsspos", "pstz cw was:" + cwi2 + "nw:" + nw);
							cwi2 = Math.round(nw / 100.0F * cw);
						}
					}
					if(cl.has("height")) {
						float nh = ((float) cl.getDouble("height"));

						Eventlog.Logerror(4, "ui.Player Player_rsspos", "pstz rh was:" + rhi + "nh:" + nh);
						if(nh != 0.0F && nh != 100.0F) {
							rhi = Math.round(nh / 100.0F * rh);
							Eventlog.Logerror(4, "ui.Player Player_rsspos", "pstz rh is:" + rhi);
						}
					}
					RelativeLayout cll = new RelativeLayout(this.mycontext);
					GridLayout.Spec cols = GridLayout.spec(c);
					GridLayout.Spec rows = GridLayout.spec(r);
					// Spans widen the GridLayout spec and multiply the cell's pixel size, e.g.
					// colspan 2 on a 240 px column gives 480.
					if(cl.has("colspan")) {
						int colspan = cl.getInt("colspan");
						cols = GridLayout.spec(c, colspan);
						cwi2 *= colspan;
					}
					if(cl.has("rowspan")) {
						int rowspan = cl.getInt("rowspan");
						rows = GridLayout.spec(r, rowspan);
						rhi *= rowspan;
					}
					// Size is set on the GridLayout.LayoutParams just given, after addView.
					table.addView(cll, new GridLayout.LayoutParams(rows, cols));
					cll.getLayoutParams().width = cwi2;
					cll.getLayoutParams().height = rhi;
					Eventlog.Logerror(4, "ui.Player Player_rsspos", "pstz load cell [" + r + " x " + c + "] " + cwi2 + " x " + rhi);
					// Cell content is a nested template; its percentages refer to this cell's
					// pixel size.
					loadLayers(cll, cl.getJSONArray("layers"), cwi2, rhi);
				}
			}

			// Placement uses the table's own pixel size as the base.
			setObjectValues(table, obj, lwidth, lheight, null, null, null);
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTableobject", e.getMessage());
		} catch (Exception e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "addTableobject", e.getMessage());
		}
	}

	// finds the source cell of a repeated template copy (r, c); null if that copy overlaps another template
	private CellAddress getCellsource(int r, int c, JSONArray templates, JSONObject templateobj, int tpl_height, int tpl_width, int templateindex, JSONObject pheader, int cellrow, int cellcolumn) {
		// Works in template units: copy (r, c) is the template area shifted right by c widths and
		// down by r heights. The copy is rejected when a shifted edge lands inside another
		// template's area; the first test compares only the shifted left column, whatever the
		// rows.
		boolean inuse = false;
		CellAddress ca = null;
		try {
			int len = templates.length();
			JSONObject ctarea = templateobj.getJSONObject("area");
			// the template's own first position is not a copy
			if( c==0 && r==0) {
				return ca;
			}
			for(int i=0; i<len; i++) {
				if(i==templateindex) continue;
				JSONObject itemarea = templates.getJSONObject(i).getJSONObject("area");
				if( (((ctarea.getInt("left")+(c*tpl_width)) >= itemarea.getInt("left")) &&
						(ctarea.getInt("left")+(c*tpl_width) <= itemarea.getInt("right")))
						) {

					inuse = true;
					break;
				}
				else if( (((ctarea.getInt("top")+(r*tpl_height)) >= itemarea.getInt("top")) &&
						(ctarea.getInt("top")+(r*tpl_height) <= itemarea.getInt("bottom")))
						||
						(((ctarea.getInt("right")+(c*tpl_width)) >= itemarea.getInt("left")) &&
								(ctarea.getInt("right")+(c*tpl_width) <= itemarea.getInt("right")))
						||
						(((ctarea.getInt("bottom")+(r*tpl_height)) >= itemarea.getInt("top")) &&
								(ctarea.getInt("bottom")+(r*tpl_height) <= itemarea.getInt("bottom")))
						)
				{
					inuse = true;
					break;
				}
			}
			// For an accepted copy, scan its cells for the asked position; on a hit the source is
			// the template cell at the same offset and the data index is r * tpl_height + c.
			// Example: a template at row 0, columns 0 to 1 (width 2, height 1) has copy r=2, c=1
			// at row 2, columns 2 to 3; cell (2, 3) maps to source (0, 1) with index 3.
			if(!inuse) 
			{
			for(int ir = 0; ir<tpl_height; ir++) {
				for(int ic = 0; ic < tpl_width; ic++) {
					if(ctarea.getInt("left")+(c*tpl_width)+ic==cellcolumn && ctarea.getInt("top")+(r*tpl_height)+ir==cellrow) {					
						ca = new CellAddress(
							ctarea.getInt("top")+ir, 
							ctarea.getInt("left")+ic,
							(r*tpl_height) + c
							);				
						// The break leaves only the column loop; the row loop keeps scanning, and
						// a cell can match only once.
						break;
					}
				}
			}
		}
			
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "CellAddress", e.getMessage());
		}

		return ca;
	}

	
	/**
	 * Finds which data-template copy, if any, covers table cell (row, column). Each template
	 * repeats across the table as many whole times as fit; every copy is tried and the last
	 * non-null match over all templates wins. Returns null when there are no datatemplates or no
	 * copy covers the cell.
	 */
	private CellAddress getCelldatademplatesource(int row, int column, JSONObject pmypageheader) {
		CellAddress ca = null;
		Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNNN getCelldatademplatesource: r:"+ row +" c:"+ column);
		try {
			if(pmypageheader.has("datatemplates")) {
				int j = pmypageheader.getJSONArray("datatemplates").length();
				for(int i=0; i<j; i++) {
					JSONObject tmpjo = pmypageheader.getJSONArray("datatemplates").getJSONObject(i);
					// Template size in cells, both ends inclusive: left 0 and right 1 give width
					// 2.
					int tpl_width = tmpjo.getJSONObject("area").getInt("right") - tmpjo.getJSONObject("area").getInt("left") + 1;
					int tpl_height = tmpjo.getJSONObject("area").getInt("bottom") - tmpjo.getJSONObject("area").getInt("top") + 1;
					// Whole copies that fit: columncount 5 and width 2 give (5 - 1) / 2 = 2. The
					// table's template rowcount from JSON is used here, not the data-driven row
					// count.
					int colcount = (pmypageheader.getJSONObject("table").getInt("columncount")-(pmypageheader.getJSONObject("table").getInt("columncount") % tpl_width))/tpl_width ;
					int rowcount = (pmypageheader.getJSONObject("table").getInt("rowcount")-(pmypageheader.getJSONObject("table").getInt("rowcount") % tpl_height))/tpl_height ;

					Eventlog.Logerror(4, "ui.Player Player_rsspos", "NNNN direction:" + tmpjo.getInt("direction"));

					// direction 0 walks copies row by row, 1 column by column; other values add no
					// copies. Since the last match is kept, the walk order decides between
					// overlapping copies.
					if(tmpjo.getInt("direction")==0) {
						for(int il=0; il<rowcount; il++)
							for(int ak=0; ak<colcount; ak++) {
								// point source rowist esimest templatei ei võta, aga ca .. r c (source NULL)
								CellAddress tmpca = getCellsource(il, ak, pmypageheader.getJSONArray("datatemplates"), tmpjo, tpl_height, tpl_width, i, pmypageheader, row, column);
								if( tmpca!=null) {
									ca = tmpca;									
								}
							}
					}
					else if(tmpjo.getInt("direction")==1) {
						for(int ik=0; ik<colcount; ik++)
							for(int al=0; al<rowcount; al++) {
								CellAddress tmpca = getCellsource(al, ik, pmypageheader.getJSONArray("datatemplates"), tmpjo, tpl_height, tpl_width, i, pmypageheader, row, column);
								if( tmpca!=null) {
									ca = tmpca;
								}
							}
					}
				}
			}
			
		} catch (JSONException e) {
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "CellAddress", e.getMessage());
		}
		return ca;
	}

	
	/**
	 * Linear search of the table's cells for the first one at (row, column); null when absent or
	 * when the JSON is malformed.
	 */
	private JSONObject getCell(int row, int column, JSONObject pmypageheader) {
		try {
			int j = pmypageheader.getJSONObject("table").getJSONArray("cells").length();
			for(int i=0; i<j; i++) {
				if(pmypageheader.getJSONObject("table").getJSONArray("cells").getJSONObject(i).getInt("row")==row
					&& pmypageheader.getJSONObject("table").getJSONArray("cells").getJSONObject(i).getInt("column")==column) {
					return pmypageheader.getJSONObject("table").getJSONArray("cells").getJSONObject(i);
				}
			}
		}
		catch(JSONException e)
		{
			Eventlog.Logerror(0, "ui.Player Player_rsspos", "getCell", e.getMessage());
		}
		return null;
		
	}

	/**
	 * Rewrites color strings for Color.parseColor, which reads #AARRGGBB. A 9-character value has
	 * its last two hex digits moved to the front: #11223344 becomes #44112233. An 8-character
	 * value keeps its first six digits and gets 00 in front, fully transparent, dropping the last
	 * digit. Other lengths, such as #RRGGBB, pass through unchanged.
	 */
	private String convColor(String colorcode) {
		 	if(colorcode.length()==9)
			{
				colorcode = "#"+ colorcode.substring(7, 9) + colorcode.substring(1, 7)  ; 
			}
		 	else if(colorcode.length()==8)
		 		colorcode = "#"+ "00" + colorcode.substring(1, 7)  ;
		 	
		 	return colorcode;
	}

	
	/**
	 * Builds a CSS rgba() string from hex after removing every #. Six digits give alpha 1: FF8000
	 * becomes rgba(255,128,0,1). Eight digits put the last pair's 0 to 255 value in the alpha
	 * slot: FF800080 becomes rgba(255,128,0,128). Any other length returns an empty string;
	 * non-hex digits throw NumberFormatException.
	 */
	private String HexToRgba(String p_hexString) {
		//remove the # in the string
		String rgbaString = "";
		p_hexString= p_hexString.replace("#", "");
	   
		if (p_hexString.length() == 6) {
		String rgbString = "rgba(" + Integer.valueOf(p_hexString.substring(0, 2), 16) + "," + Integer.valueOf(p_hexString.substring(2, 4), 16) + "," + Integer.valueOf(p_hexString.substring(4, 6), 16) + ",1)";
		rgbaString = rgbString;
		}
		else if (p_hexString.length() == 8) {
 		String rgbString = "rgba(" + Integer.valueOf(p_hexString.substring(0, 2), 16) + "," + Integer.valueOf(p_hexString.substring(2, 4), 16) + "," + Integer.valueOf(p_hexString.substring(4, 6), 16) + "," + Integer.valueOf(p_hexString.substring(6, 8), 16) + ")";
 		rgbaString = rgbString;
		}
	
		return rgbaString;
	}

		
	/**
	 * Depth-first search for a view described as scrollable. Each subtree's result replaces the
	 * running one, and a child that is itself scrollable ends the loop at that level, so the
	 * returned view is the latest one found before such a stop. Returns prevViewGr unchanged when
	 * nothing matches.
	 */
	public ViewGroup getScrollableView (ViewGroup viewGr, ViewGroup prevViewGr) //recursively find and return a scrollable view
	{
		int childCount = viewGr.getChildCount();
		Eventlog.Logerror(4, "ui.Player Player_rsspos","getScrollableView()");

		for (int i = 0; i < childCount; i++)
		{
			View childView = viewGr.getChildAt (i);//if childView is a viewgroup or viewgrouplayout, search it
			if (childView instanceof ViewGroup)
			{
				ViewGroup childViewGr = (ViewGroup) childView;
				prevViewGr = getScrollableView (childViewGr, prevViewGr);
				if (childView.getContentDescription() != null) {
						if (childView.getContentDescription().toString().equals("scrollable")) //found scrollable view
						{
							 Eventlog.Logerror(4, "ui.Player Player_rsspos","getScrollableView() FOUND");					
							prevViewGr = childViewGr;
							break;
						}
				}
			}
			else if(childView!=null) 
			{	
				if (childView.getContentDescription() != null) {
					if (childView.getContentDescription().toString().equals("scrollable")) //found scrollable view
					{
						 Eventlog.Logerror(4, "ui.Player Player_rsspos","getScrollableView() FOUND");					
						prevViewGr = (ViewGroup) childView;
						break;
					}
				}
			}
		}
		 Eventlog.Logerror(4, "ui.Player Player_rsspos","getScrollableView() res:" + prevViewGr);
		return prevViewGr; //return whatever has been found till now
	}

	
	/**
	 * Appends insert to the text of every EditText described as textboxinput anywhere under
	 * viewGr, so one key button types into all input fields on the screen.
	 */
	public void setKeypress (ViewGroup viewGr, String insert) //recursively find and set keypress
		{
	        Eventlog.Logerror(4, "ui.Player Player_rsspos","setKeypress() key:"+insert + " search textview");
			int childCount = viewGr.getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				
				View childView = viewGr.getChildAt (i);//if childView is a viewgroup or viewgrouplayout, search it
				if (childView instanceof ViewGroup)
				{
					ViewGroup childViewGr = (ViewGroup) childView;
					
					setKeypress (childViewGr, insert);
				}
				else if(childView!=null) {
					// Compares by reference; it matches because addTextboxinputobject sets this
					// same string literal and Java interns string literals, while a description
					// built at runtime would not match.
					if(childView.getContentDescription()=="textboxinput")
					{
						Eventlog.Logerror(4, "ui.Player Player_rsspos","setKeypress() edittext FOUND");
						EditText tmp = (EditText) childView;
						// Example: existing text AB and insert C give ABC.
						String tmptext = tmp.getText().toString() + insert;
						 Eventlog.Logerror(4, "ui.Player Player_rsspos","setKeypress() edittext FOUND typedtext:"+tmptext);
						tmp.setText(tmptext);
					}
				}
			}
		}

	/**
	 * Looks for a leaf view whose content description equals tag and returns its text, or null. On
	 * meeting a child ViewGroup it stops at a layer boundary or at the root, and otherwise
	 * searches viewGr's parent instead, climbing toward the enclosing layer; scanning goes on, so
	 * a later match overwrites an earlier one. Callers pass the parent of a clicked view and an
	 * object id.
	 */
	public String getSlotTextViewvalue (ViewGroup viewGr, String tag) //find the text of the view tagged with tag, stopping at the next layer
	{
		String slottext = null;
		int childCount = viewGr.getChildCount();
		Eventlog.Logerror(4, "ui.Player Player_rsspos","getSlotTextViewvalue() key:"+tag + " search textview");

		for (int i = 0; i < childCount; i++)
		{

			View childView = viewGr.getChildAt (i);
			Eventlog.Logerror(4, "ui.Player Player_rsspos","child.getContentDescription().toString():"+String.valueOf(childView.getContentDescription()));

			if (childView instanceof ViewGroup)
			{
				
				if(String.valueOf(((ViewGroup) childView).getContentDescription()).startsWith("layer"))
				{	
					break;
				}
				else if(viewGr.getParent()==null)
				{	
					break;
				}
				
				slottext = getSlotTextViewvalue ((ViewGroup)viewGr.getParent(), tag);

			}

			else if(childView!=null) {

				// A matching leaf is read as a TextView; addTextobject sets object ids as
				// descriptions.
				if(String.valueOf(childView.getContentDescription()).equals(tag))
				{
					Eventlog.Logerror(4, "ui.Player Player_rsspos","getSlotTextViewvalue() text FOUND");
					slottext = ((TextView) childView).getText().toString();
				}
				else {

					// A leaf whose description starts with layer and is longer than five
					// characters also ends the scan.
					if(String.valueOf(childView.getContentDescription()).length()>5 && String.valueOf(childView.getContentDescription()).substring(0,5).equals("layer"))
					{
						break;
					}
				}
			}
		}
		Eventlog.Logerror(4, "ui.Player Player_rsspos","getSlotTextViewvalue() return:" + slottext); 
		return slottext;		
	}

	/**
	 * Hands the request to CameraActivity as a serialized extra and starts it for a result with
	 * request code 0; mycontext must be an Activity.
	 */
	public void takePhoto(WSHttpRequest wshttpcl) {
		Eventlog.Logerror(4, "ui.Player Player_rsspos","KKK takePhoto() Queryparams:"+wshttpcl.Queryparams.toString());

		Intent intent = new Intent(mycontext, CameraActivity.class);

		Eventlog.Logerror(4, "ui.Player Player_rsspos","KKK serialize:"+Utilities.Serialize(wshttpcl));
	    intent.putExtra("wshttprequest", Utilities.Serialize(wshttpcl));

		((Activity) mycontext).startActivityForResult(intent, 0);

	}

    // Applies the JSON description of a poster object to its view: position, size, margins,
    // padding, effects, touch handling, background, transform and the per-type content.
    @SuppressLint("ClickableViewAccessibility")
    private void setObjectValues(Object o, JSONObject itemdata, int lwidth, int lheight, View bg, View pobjcont, View pobjcontchild) {
        // Order of work: touch handling, then size, margins and padding against lwidth x lheight,
        // then effects, then background and border, then transform, then per-type content. A
        // JSONException in the size part skips the effects, but background, transform and content
        // still run. When pobjcont is given, layout, padding and transform go to that wrapper
        // instead of the view.
        RelativeLayout.LayoutParams lparams_rel;
        LinearLayout.LayoutParams lparams_lin;
        double ow=1;
        JSONObject jdim = null;
        String type = null;
        try {
            // only the height ratio is kept; it scales the horizontal margins, padding and fonts
            ow = this.width / ((PlayeritemPoster)item).getRw();
            ow = this.height / ((PlayeritemPoster)item).getRh();
            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "setObjectValues");
            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "parent dimensions: "+lwidth+" x "+lheight);
            type = itemdata.getString("type");
            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "set POBJECT Values type:"+type);
            if(itemdata.has("text")) Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC text:" + itemdata.getString("text"));
            // Touch handling is attached only when touchevent has a non-empty link; the language
            // id defaults to the current one unless touchevent has its own id, which also marks
            // the language as manual on click.
            if(itemdata.has("touchevent")){
                final String link=itemdata.getJSONObject("touchevent").getString("link").toString();
                final JSONObject touchevent=itemdata.getJSONObject("touchevent");
                final int languageid = itemdata.getJSONObject("touchevent").has("id") ? itemdata.getJSONObject("touchevent").getInt("id") : this.ap.currentlanguageid;
                final boolean manuallanguage= itemdata.getJSONObject("touchevent").has("id");
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "set touchevent link: "+link+" id:"+languageid);
                if(link.length()>0) {
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "touchevent link: "+link);
                    ((View) o).setOnTouchListener(new View.OnTouchListener() {
                        // Reports each touch to Utilities.ServiceUnlock and returns false, so the
                        // click listener below still fires.
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            Utilities.ServiceUnlock(event, 0, null, mycontext);
                            return false;
                        }
                    });
                    ((View) o).setOnClickListener(new View.OnClickListener() {
                        // Dispatch on link: close, submit, takephoto, keypress, anything starting
                        // with local, and otherwise a plain HTTP GET to the link. Every click
                        // first reports its screen position and starts a one-second fade from 0.2
                        // to full opacity on the clicked view.
                        @Override
                        public void onClick(View v) {
                            final View vv = v;
                            int[] vpos = new int[2];
                            v.getLocationOnScreen(vpos);
                            Utilities.ServiceUnlock(vpos, mycontext);
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "CLICK toucheventlink: " + link);
                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "WSBLE touch event start ap.currentlanguageid:" + ap.currentlanguageid);
                            if (manuallanguage) ap.manuallanguage = true;

                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "SCR SAVE laststate:" + lastscrolled);
                            // Posted to a Handler on the UI thread, so the fade starts after the
                            // click handler returns.
                            new Handler().post(new Runnable() {
                                public void run() {

                                    AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 1.0f);
                                    fadeIn.setDuration(1000);
                                    fadeIn.setStartOffset(0);
                                    fadeIn.setFillAfter(true);
                                    vv.startAnimation(fadeIn);
                                }
                            });
                            // Sets the chosen language before asking the listener to stop this
                            // screen.
                            if (link.equals("close")) {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "close trigger event");
                                ap.currentlanguageid = languageid;
                                if(screeneventlistener!=null)screeneventlistener.onStop();
                            } else if (link.equals("submit")) {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "sumbit trigger event");

                            } else if (link.equals("takephoto")) {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "takephoto trigger event");
                                // Builds a request from touchevent's method, url, type, savepath
                                // and key entries; a missing entry stays unset, and fields read
                                // before a JSON error keep their values.
                                WSHttpRequest wshttprequest = new WSHttpRequest();
                                ArrayList<WSHttpParam> wshttpparams = new ArrayList<>();
                                ArrayList<WSHttpParam> wshttpparamsbody = new ArrayList<>();
                                JSONObject params=null;
                                JSONObject bodyparams=null;
                                try {
                                    if(touchevent.has("params"))params = touchevent.getJSONObject("params");
                                    if(touchevent.has("method")) wshttprequest.Method=touchevent.getString("method");
                                    if(touchevent.has("url")) wshttprequest.Url=touchevent.getString("url");
                                    if(touchevent.has("type")) wshttprequest.Type=touchevent.getString("type");
                                    if(touchevent.has("savepath")) wshttprequest.Savepath=touchevent.getString("savepath");
                                    if(touchevent.has("key")) wshttprequest.Key=touchevent.getString("key");
                                } catch (JSONException e) {
                                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                                } catch (Exception e) {
                                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues 010", e.getMessage());
                                }

                                try {
                                    // For type erpphotographersend, the text of the view whose id
                                    // equals key is URL-encoded and sent as the key query
                                    // parameter; the same type also gets a fixed handler path with
                                    // that key and savepath appended to the URL.
                                    if (wshttprequest.Type!=null && wshttprequest.Type.equals("erpphotographersend")) {
                                        if(wshttprequest.Key!=null) {
                                            wshttprequest.Keyval = URLEncoder.encode(getSlotTextViewvalue((ViewGroup) vv.getParent(), wshttprequest.Key), "UTF-8");
                                            wshttpparams.add(new WSHttpParam("key", wshttprequest.Keyval));
                                        }
                                    }
                                    if(wshttprequest.Url != null) {

                                        if("erpphotographersend".equals(wshttprequest.Type)) {
                                           wshttprequest.Url +="/Handler.aspx?tegevus=fotoupload&param1=" + wshttprequest.Keyval + "&param2=" + wshttprequest.Savepath;
                                        }
                                        // Each params entry maps a query parameter name to the id
                                        // of a text view on this slot; the value sent is that
                                        // view's current text, found from the clicked view's
                                        // parent.
                                        if(params!=null){
                                            for (Iterator<String> iterator = params.keys(); iterator.hasNext(); ) {
                                                String jkey = iterator.next();
                                                try {
                                                    String key = params.getString(jkey);
                                                    String rvalue = getSlotTextViewvalue((ViewGroup) vv.getParent(), key);
                                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "key:" + key + " rvalue:" + rvalue);
                                                    wshttpparams.add(new WSHttpParam(jkey, rvalue));
                                                } catch (JSONException e) {
                                                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                                                }
                                            }
                                        }

                                        try {
                                            // bodyparams entries are sent as given: each JSON
                                            // value itself becomes the body value.
                                            if(touchevent.has("bodyparams"))bodyparams = new JSONObject(touchevent.getJSONObject("bodyparams").toString());
                                        } catch (JSONException e) {
                                            Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                                        }
                                        if(bodyparams!=null){
                                            for (Iterator<String> iterator = bodyparams.keys(); iterator.hasNext(); ) {
                                                String jkey = iterator.next();
                                                try {
                                                    String key = bodyparams.getString(jkey);
                                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "key:" + key);
                                                    if(key!=null && !key.equals("11111111-1111-1111-1111-111111111111")){
                                                        String rvalue = getSlotTextViewvalue((ViewGroup) vv.getParent(), key);
                                                    }
                                                    wshttpparamsbody.add(new WSHttpParam(jkey, key));
                                                } catch (JSONException e) {
                                                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                                                }
                                            }
                                        }
                                        // The request reaches CameraActivity only when a url was
                                        // present.
                                        wshttprequest.Queryparams = wshttpparams;
                                        wshttprequest.Bodyparams=wshttpparamsbody;
                                        takePhoto(wshttprequest);
                                    } else {
                                        Eventlog.Logerror( 0, "ui.Player Player_rsspos", "poster take photo", "no url");
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", "UnsupportedEncodingException:"+e.getMessage());
                                }
                            } else if (link.equals("keypress")) {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "keypress trigger event");
                                // The clicked view's own text is appended to every input field
                                // under content, see setKeypress.
                                TextView t = (TextView) vv;
                                setKeypress(content, t.getText().toString());
                            } else if (link.startsWith("local")) {
                                    // Broadcasts an item start with the text after the first key=
                                    // as Key and the chosen language; e.g. local?key=42 sends 42.
                                    // A link without key= throws ArrayIndexOutOfBoundsException
                                    // here.
                                    Intent intent = new Intent("COMMANDSERVICE_ITEMSTART");
                                    String key = link.split("key=")[1];
                                    intent.putExtra("Key", key);
                                    intent.putExtra("LanguageID", languageid);
                                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "key: "+key+" languageid: "+languageid);
                                    mycontext.sendBroadcast(intent);
                            }
                            else
                            {
                                // The GET runs on its own thread, the response is ignored, and the
                                // connection manager is shut down afterwards whether or not the
                                // request failed.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HttpClient httpClient = new DefaultHttpClient();
                                        try {
                                            httpClient.execute(new HttpGet(link));
                                        } catch (IOException e) {
                                            Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                                        } finally {
                                            httpClient.getConnectionManager().shutdown();
                                        }
                                    }
                                });
                                thread.start();
                            }
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "WSBLE touch event end ap.currentlanguageid:"+ap.currentlanguageid);
                        }
                    });
                }
            }
            if(type=="textbox") Eventlog.Logerror( 4, "ui.Player Player_rsspos", itemdata.getString("text"));

            // dim and pos are required; if either is missing the layout part is skipped.
            jdim = itemdata.getJSONObject("dim");
            JSONObject jpos = itemdata.getJSONObject("pos");
            double ox = 0;
            double oy=0;
            // Missing or non-numeric x or y leave the offset at 0.
            try {
                ox = jpos.getDouble("x");
                oy = jpos.getDouble("y");
            }catch (Exception e){
                Eventlog.Logerror( 4, "ui.Player Player_rsspos", "setObjectValues "+e.getMessage());
            }

            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC lwidth:" + lwidth + " lheight:" + lheight);
            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC type:" + type + " ox:" + ox + " oy:" + oy);
            // x and y are percentages of the parent size, added to the left and top margins; 0, -1
            // and -111111 give no offset. Example: lwidth 960 and x 25 add 240 px.
            final double dox = (ox != -1 && ox!=-111111 && ox != 0) ? ((lwidth * ox / 100)) : 0;
            final double doy = (oy != -1 && oy!=-111111 && oy != 0) ? ((lheight *  oy / 100)) : 0;
            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC dox:" + dox +" doy:" + doy);

            // padding and margin inside dim are required as well.
            final JSONObject jpadding = jdim.getJSONObject("padding");
            final JSONObject jmargin = jdim.getJSONObject("margin");
            // Relative objects flow in the slot's LinearLayout; -2 is WRAP_CONTENT, the start
            // value for both sizes.
            if (isRelative(itemdata)){
            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC LINEAR");
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "LINEAR");
                int objwidth=-2;
                int objheight=-2;
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "linear layout,  start type:"+type+" objwidth:"+objwidth+" objheight:"+objheight);
                // Width: a value other than 0 and 100 is a percentage of lwidth, e.g. 30 of 960
                // gives 288; 100 fills the parent; 0 or a missing width wraps.
                if (jdim.has("width")) {
                    if (jdim.getDouble("width")!=0 && jdim.getDouble("width")!=100){
                        objwidth = (int) ((double) lwidth * jdim.getDouble("width") / 100.00);
            }
                    else if (jdim.getDouble("width")==100){
                        objwidth=LinearLayout.LayoutParams.MATCH_PARENT;
        }
                    else if (type.equals("textbox")){
                        objwidth=LinearLayout.LayoutParams.WRAP_CONTENT;
                    }

                }
                // Height follows the same rule against lheight; 0 or a missing height wraps for
                // every type.
                if (jdim.has("height")) {
                    if (jdim.getDouble("height")!=0 && jdim.getDouble("height")!=100){
                        objheight = (int) ((double) lheight * jdim.getDouble("height") / 100.00);
                    }
                    else if (jdim.getDouble("height")==100){
                        objheight=LinearLayout.LayoutParams.MATCH_PARENT;
                    }
                    else {
                        objheight=LinearLayout.LayoutParams.WRAP_CONTENT;
                    }
                }
                else if (type.equals("textbox") && type.equals("image")) {
                    objheight = (int) (objwidth/1.777f);
                }
                lparams_lin = new LinearLayout.LayoutParams(objwidth, objheight);
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "SET POBJECT PARAMS objwidth: "+objwidth+" objheight: "+objheight);
                // Left and right margins and paddings are multiplied by ow, while top and bottom
                // use the raw template values.
                lparams_lin.leftMargin = (int) (dox + (double) jmargin.getInt("left") * ow);
                lparams_lin.topMargin = (int) (doy + (double) jmargin.getInt("top") * 1.0f);
                lparams_lin.bottomMargin = (int) ((double) jmargin.getInt("bottom") * 1.0f);
                lparams_lin.rightMargin = (int) ((double) jmargin.getInt("right") * ow);
                Eventlog.Logerror( 4, "ui.Player Player_rsspos", "setObject margins: " + lparams_lin.leftMargin + ":" + lparams_lin.topMargin + ":" + lparams_lin.rightMargin + ":" + lparams_lin.bottomMargin);
                // The wrapper gets the params when one is given, so the inner view keeps the
                // params its builder gave it.
                if (pobjcont!=null)
                    pobjcont.setLayoutParams(lparams_lin);
                else
                ((View) o).setLayoutParams(lparams_lin);
                // Video players get the computed size, which can be one of the negative
                // MATCH_PARENT or WRAP_CONTENT values.
                if (o instanceof WSVideoplayer) ((WSVideoplayer)o).setRefDim(objwidth,objheight);

                Eventlog.Logerror( 4, "ui.Player Player_rsspos", "setObject padding: " + (int) ((double) jpadding.getInt("left") * ow) + ":" + (int) ((double) jpadding.getInt("top") * 1.0f) + ":" + (int) ((double) jpadding.getInt("right") * ow) + ":" + (int) ((double) jpadding.getInt("bottom") * 1.0f));
                if (pobjcont!=null)
                    pobjcont.setPadding(
                            (int) ((double) jpadding.getInt("left") * ow),
                            (int) ((double) jpadding.getInt("top") * 1.0f),
                            (int) ((double) jpadding.getInt("right") * ow),
                            (int) ((double) jpadding.getInt("bottom") * 1.0f));
                else
                    ((View)o).setPadding(
                            (int) ((double) jpadding.getInt("left") * ow),
                            (int) ((double) jpadding.getInt("top") * 1.0f),
                            (int) ((double) jpadding.getInt("right") * ow),
                            (int) ((double) jpadding.getInt("bottom") * 1.0f));
            }
            else {
                Eventlog.Logerror( 4, "ui.Player Player_rsspos", "CCC RELATIVE");
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "RELATIVE");
                // Absolute objects sit in the slot's RelativeLayout; sizes start as WRAP_CONTENT.
                int objwidth = -2;
                int objheight = -2;
                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "start type:" + type + " objwidth:" + objwidth + " objheight:" + objheight);
                // Width 100 here becomes the full pixel width lwidth rather than MATCH_PARENT; 0
                // or a missing width wraps.
                if (jdim.has("width")) {
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "width:"+jdim.getDouble("width"));
                    if (jdim.getDouble("width") != 0 && jdim.getDouble("width") != 100) {
                        objwidth = (int) ((double) lwidth * jdim.getDouble("width") / 100.00);
                    } else {
                        if (jdim.getDouble("width") == 100) {
                            objwidth = (int) ((double) lwidth * jdim.getDouble("width") / 100.00);
                        }
                        else {
                            objwidth = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }
                    }

                }
                else {
                    if (!type.equals("textbox")) {
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos", "no width, WRAP");
                    }
                    objwidth = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                if (jdim.has("height")) {
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "height:"+jdim.getDouble("height"));
                    if (jdim.getDouble("height") != 0 && jdim.getDouble("height") != 100) {
                        objheight = (int) ((double) lheight * jdim.getDouble("height") / 100.00);
                    } else {
                        // Height 100 becomes MATCH_PARENT; 0 or a missing height wraps.
                        if (jdim.getDouble("height") == 100) {
                            objheight = LinearLayout.LayoutParams.MATCH_PARENT;
                        }
                        else {
                            objheight = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }
                    }
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "set image MATCH_PARENT type:"+type+" objwidth:"+objwidth+" objheight:"+objheight);
                }
                else {
                    if (!type.equals("textbox")) {
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos", "no height, WRAP");
                    }
                    objheight = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                lparams_rel = new RelativeLayout.LayoutParams(objwidth, objheight);
                // Margins carry the x and y offsets, measured from the parent's top-left corner
                // unless alignment rules below pin other edges.
                lparams_rel.leftMargin = (int) (dox + (double) jmargin.getInt("left") * ow);
                lparams_rel.topMargin = (int) (doy + (double) jmargin.getInt("top") * 1.0f);
                lparams_rel.bottomMargin = (int) ((double) jmargin.getInt("bottom") * 1.0f);
                lparams_rel.rightMargin = (int) ((double) jmargin.getInt("right") * ow);

                if(objheight==LinearLayout.LayoutParams.MATCH_PARENT && objwidth==LinearLayout.LayoutParams.MATCH_PARENT)
                {
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos", "FULL MATCH PARENT");
                    lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }

                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "relative layout,  type:"+type+" objwidth:"+objwidth+" objheight:"+objheight);

                Eventlog.Logerror(4 , "ui.Player Player_rsspos", "CCC relative layout,  type:" + type + " objwidth:" + objwidth + " objheight:" + objheight);
                // Each set pos flag aligns that edge to the parent; top with bottom, or left with
                // right, stretches the object between the two edges.
                if (jpos.getBoolean("bottom")){ Eventlog.Logerror(4 , "ui.Player Player_rsspos", "textview align bottom"); lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);}
                if (jpos.getBoolean("top")){ Eventlog.Logerror(4 , "ui.Player Player_rsspos", "textview align top"); lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_TOP);}
                if (jpos.getBoolean("right")){ Eventlog.Logerror( 4, "ui.Player Player_rsspos", "textview align right"); lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);}
                if (jpos.getBoolean("left")){ Eventlog.Logerror( 4, "ui.Player Player_rsspos", "textview align left"); lparams_rel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);}
                // no rule is added here; the lookups only fail when the keys are missing
                if (!jpos.getBoolean("left") && !jpos.getBoolean("right")) ;
                if (!jpos.getBoolean("top") && !jpos.getBoolean("bottom")) ;
                if (!jpos.getBoolean("left") && !jpos.getBoolean("right")) ;
                if (pobjcont==null)
                    ((View) o).setLayoutParams(lparams_rel);
                else
                    pobjcont.setLayoutParams(lparams_rel);
                if (o instanceof WSVideoplayer) ((WSVideoplayer)o).setRefDim(objwidth,objheight);

                Eventlog.Logerror( 4, "ui.Player Player_rsspos", "setObject padding: " + (int) ((double) jpadding.getInt("left") * ow) + ":" + (int) ((double) jpadding.getInt("top") * 1.0f) + ":" + (int) ((double) jpadding.getInt("right") * ow) + ":" + (int) ((double) jpadding.getInt("bottom") * 1.0f));
                if (pobjcont!=null)
                    pobjcont.setPadding(
                            (int) ((double) jpadding.getInt("left") * ow),
                            (int) ((double) jpadding.getInt("top") * 1.0f),
                            (int) ((double) jpadding.getInt("right") * ow),
                            (int) ((double) jpadding.getInt("bottom") * 1.0f));
                else
                    ((View)o).setPadding(
                            (int) ((double) jpadding.getInt("left") * ow),
                            (int) ((double) jpadding.getInt("top") * 1.0f),
                            (int) ((double) jpadding.getInt("right") * ow),
                            (int) ((double) jpadding.getInt("bottom") * 1.0f));
            }

            // opacity from 0 to 1 goes straight to setAlpha; for video objects the player's alpha
            // is then set back to 1.0.
            float alpha=-1;
            if(itemdata.has("effects")) {
                if(itemdata.getJSONObject("effects").has("opacity")){
                    alpha = (float)itemdata.getJSONObject("effects").getDouble("opacity");
                    Eventlog.Logerror(4 , "ui.Player Player_rsspos"," type:" + type +" opacity:" + itemdata.getJSONObject("effects").getString("opacity") +" alpha:" + alpha);
                    ((View)o).setAlpha(alpha);
                    if(type.equals("video"))
                    {
                        ((WSVideoplayer)o).setAlpha((float)1.0);
                    }
               }
                try {
                    // Grayscale sets saturation 0 through a color filter and, for images only,
                    // halves image alpha to 128 of 255.
                    if (itemdata.getJSONObject("effects").has("grayscale") && itemdata.getJSONObject("effects").getBoolean("grayscale")) {
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                        if (type.equals("image")) {
                            ((ImageView) o).setColorFilter(cf);
                            ((ImageView) o).setImageAlpha(128);   // 128 = 0.5
                        }
                    }
                }catch (JSONException e){
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                }

            }
        } catch (JSONException e) {
            Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
        }
        // Background and border are applied only when a bg entry exists, so a border without bg is
        // not drawn. ow is passed as the horizontal border multiplier and 1.0 as the vertical one.
        try {
            JSONObject jborder = itemdata.has("border") ? itemdata.getJSONObject("border") : null;
            if(itemdata.has("bg")){
                setObjectBgValues((View)o,itemdata.getJSONObject("bg"),jborder,ow,1.0,bg,pobjcont,pobjcontchild);
            }
        } catch (JSONException e) {
            Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
        }
        try {
            // Transform goes to the wrapper when there is one, so the wrapper rotates together
            // with its border.
            if(itemdata.has("transform")){
                JSONObject jtransform = itemdata.getJSONObject("transform");
                if(pobjcont==null)  setObjectTransformValues((View)o,jtransform);
                else
                setObjectTransformValues(pobjcont,jtransform);
            }
        } catch (JSONException e) {
            Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
        }
        // Per-type content; types not listed, such as rectangle, oval and table, get no content
        // step.
        switch (type) {
            case "video":
                try {
                    // Same file choice as addVideoobject: the data field's value, else the
                    // object's filename.
                    String datavalue = ((PlayeritemPoster) item).getDataitemvalue(itemdata.getString("datafield"));
                    File file = new File(picture_path,datavalue == null ? itemdata.getString("filename") : datavalue);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", " check video file:" + file.getName());

                    // A file is played only when it exists and is non-empty; otherwise
                    // DownloadService is asked to fetch it from Hostdownload, and this build shows
                    // no video for it.
                    if (file.length() > 0 && file.exists()){
                        try {
                            ((WSVideoplayer) o).setWSVideoplayerEventListener(new WSVideoplayer.WSVideoplayerEventListener() {
                                @Override
                                public void onPrepared() {

                                }

                                @Override
                                public void onError() {
                                    if (item != null)
                                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "Postervideo onError", null, item.ItemID, item.ItemchildID);
                                    else
                                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "Postervideo onError", null);
                                }

                                @Override
                                public void onPrepError() {
                                    if (item != null)
                                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "Postervideo onPrepError", null, item.ItemID, item.ItemchildID);
                                    else
                                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "Postervideo onPrepError", null);
                                }

                                @Override
                                public void onCalcwalllooptime(WSVideoplayer.Loopcalc loopcalc)  {
                                }

                                @Override
                                public void onLoop() {
                                }

                                @Override
                                public void onComplete() {

                                }

                                @Override
                                public void onClosed() {

                                }
                            });
                            // Looped playback is prepared from picture_path and the file name; a
                            // SecurityException is logged with the item ids.
                            try {
                                ((WSVideoplayer) o).setLoop(true);
                                ((WSVideoplayer) o).Prepare(picture_path + "/" + file.getName());
                            } catch (SecurityException e) {
                                if (item != null)
                                    Eventlog.Logerror(1, "ui.Player Player_rsspos", "NewsScreen Video setVideoPath", "", e, item.ItemID, item.ItemchildID);
                                else
                                    Eventlog.Logerror(1, "ui.Player Player_rsspos", "NewsScreen Video setVideoPath", null, e, 0, 0);
                            }
                        }
                        catch (Exception e) {
                            Eventlog.Logerror( 1, "ui.Player Player_rsspos", "NewsScreen Video error:"+picture_path + "/" + file.getName(), e.getMessage());
                        }
                    }
                    else {
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "REQUEST DOWNLOAD check video file:" + file.getName());
                        Intent intent = new Intent(this.mycontext, DownloadService.class);
                        intent.putExtra("filename", file.getName());
                        intent.putExtra("downloadurl", Hostdownload+"/" + file.getName());
                        this.mycontext.startService(intent);
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "addVideoobject", e.getMessage());
                }
                try {
                    // scale maps to WSVideoplayerscale; unknown values fall back to FITXY, and
                    // without a scale entry the player keeps its own mode.
                    if(itemdata.has("scale")) {
                        String scale = itemdata.getString("scale");
                        switch(scale){
                            case "topcrop": ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.TOPCROP); break;
                            case "bottomcrop": ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.BOTTOMCROP); break;
                            case "centercrop": ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.CENTERCROP); break;
                            case "noscale": ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.NOSCALE); break;
                            case "fitxy": ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.FITXY); break;
                            default: ((WSVideoplayer) o).setScalemode(WSVideoplayerscale.FITXY); break;
                        }
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "addVideoobject", e.getMessage());
                }
                break;
            case "textbox":
                TextView mtv=(TextView)o;
                JSONObject jfont=null;
                try {
                    jfont = itemdata.getJSONObject("font");
                    // Text precedence: the data field's value if it has one, else the texts entry
                    // for the current language (the last matching one), else the plain text field.
                    String stext = ((PlayeritemPoster)item).getDataitemvalue(itemdata.getString("datafield"));
                    // A font id names a .ttf file in picture_path; if it is absent it is requested
                    // from Hostdownload with noresume set, and the default typeface stays for this
                    // build.
                    if (jfont.has("id")){


                        String imagepath =picture_path + "/" + jfont.get("id") + ".ttf";
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath);
                        File image = new File(imagepath);
                        if (image.exists()) {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath+" exists");
                            try {
                                mtv.setTypeface(Typeface.createFromFile(image.getPath()));
                            } catch (Exception e) {
                                Eventlog.Logerror(0, "ui.Player Player_rsspos", "Typeface.createFromFile:"+imagepath, null, e,item.ItemID,item.ItemchildID);
                            }
                        } else {
                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "XFON REQUEST DOWNLOAD check font file:" + image.getName());
                            Intent intent = new Intent(this.mycontext, DownloadService.class);
                            intent.putExtra("filename", image.getName());
                            intent.putExtra("downloadurl", Hostdownload + "/" + image.getName());
                            intent.putExtra("noresume", true);
                            this.mycontext.startService(intent);
                        }
                    }
                    String text = stext!=null ? stext : itemdata.getString("text");
                    if (itemdata.has("texts") && stext==null) {
                        JSONArray jtexts = itemdata.getJSONArray("texts");
                        int tl = jtexts.length();
                        for (int k = 0; k < tl; k++) {
                            if (jtexts.getJSONObject(k).getInt("id") == ap.currentlanguageid) {
                                text = jtexts.getJSONObject(k).getString("text");
                            }
                        }
                    }
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XFON XXX2 set stext:"+text);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "add scrolling to textbox");
                    ((TextView) o).setMovementMethod(new ScrollingMovementMethod());
                    ((TextView) o).setText(text);

                    // Size is 0.75 * font size * ow / density: font size 48, ow 1 and density 2
                    // give 18.
                    float scaleDP = mycontext.getResources().getDisplayMetrics().density;
                    float calcedscaleDP = 1/(scaleDP);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "FONTSIZE: DP:"+scaleDP+" calcedDP:"+calcedscaleDP);
                    mtv.setTextSize((float) (0.75*jfont.getDouble("size")*ow*(double)calcedscaleDP));

                    Eventlog.Logerror(4 , "ui.Player Player_rsspos",jfont.getJSONObject("align").toString(4));
                    // Alignment flags are ORed, so horizontal and vertical flags combine, e.g.
                    // right and bottom give RIGHT | BOTTOM.
                    int gravity = 0;
                    if(jfont.getJSONObject("align").getBoolean("right")) gravity |= Gravity.RIGHT;
                    if(jfont.getJSONObject("align").getBoolean("center")) gravity |= Gravity.CENTER_HORIZONTAL;
                    if(jfont.getJSONObject("align").getBoolean("left")) gravity |= Gravity.LEFT;
                    if(jfont.getJSONObject("align").getBoolean("top")) gravity |= Gravity.TOP;
                    if(jfont.getJSONObject("align").getBoolean("middle")) {
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos","set gravity middle");
                        gravity |= Gravity.CENTER_VERTICAL;
                    }
                    if(jfont.getJSONObject("align").getBoolean("bottom")) gravity |= Gravity.BOTTOM;
                    if(jfont.getJSONObject("align").getBoolean("center")) gravity |= Gravity.CENTER_HORIZONTAL;
                    mtv.setGravity(gravity);
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues", e.getMessage());
                }
                try {
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "type:" + type + " color:" + jfont.getString("color") + " convColor:" + convColor(jfont.getString("color")));
                    // Colors go through convColor before Color.parseColor; a text shadow uses its
                    // blur, x and y offsets and its own color.
                    mtv.setTextColor(Color.parseColor(convColor(jfont.getString("color"))));

                    if (jfont.has("shadow")){
                        JSONObject jshadow = jfont.getJSONObject("shadow");
                        mtv.setShadowLayer((float)jshadow.getDouble("blur"),(float)jshadow.getDouble("x"),(float)jshadow.getDouble("y"),Color.parseColor(convColor(jshadow.getString("color"))));
                    }
                    // A blend mode applies a fully transparent color filter to the view's
                    // background with the named PorterDuff mode; an effects entry is required, and
                    // without it the JSONException is logged after the color is already set.
                    if (itemdata.getJSONObject("effects").has("blend")) {
                        switch (itemdata.getJSONObject("effects").getString("blend")){
                            case "overlay": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.OVERLAY);break;
                            case "screen": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SCREEN);break;
                            case "darken": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.DARKEN);break;
                            case "lighten": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);break;
                            case "multiply": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.MULTIPLY);break;
                        }
                    }

                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues textbox", e.getMessage());
                }
                break;
            // Weather objects record data from id.xml under picture_path, or request that file,
            // and then show either a fixed icon from assets or a text view styled like a clock.
            case "weather":
                try {
                    if (itemdata.has("weather")) {
                        JSONObject jweather = itemdata.getJSONObject("weather");
                        String id = null;
                        try {
                            id = itemdata.getString("id");
                        } catch (Exception e) {
                            Log.e("ui.Player Player_rsspos", "weather error:" + e.getMessage());
                            e.printStackTrace();
                        }
                        String weatherdatapath = picture_path + "/" + id + ".xml";
                        if (weatherdatapath != null && weatherdatapath.length() > 0) {
                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "weather file weatherdatapath:" + weatherdatapath);
                            File weatherdatafile = new File(weatherdatapath);
                            if (weatherdatafile.exists()) {
                                try {
                                    // Weather gets only the file name, not the full path, plus the
                                    // current language.
                                    Weather weatherdata = new Weather(weatherdatafile.getName(), ap.currentlanguageid);
                                    this.weatherdata.add(new Weatherdata(id, weatherdata));
                                } catch (Exception e) {
                                    Eventlog.Logerror(1, "ui.Player Player_rsspos", "load weather data:" + picture_path + "/" + weatherdatafile.getName(), e.getMessage());
                                }
                            } else {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "REQUEST DOWNLOAD check weather data file:" + weatherdatafile.getName());
                                Intent intent = new Intent(this.mycontext, DownloadService.class);
                                intent.putExtra("filename", weatherdatafile.getName());
                                intent.putExtra("downloadurl", Hostdownload + "/" + weatherdatafile.getName());
                                this.mycontext.startService(intent);
                            }
                        }
                        // Icons come from the app's assets under weather/ and the style number;
                        // style 1 uses the 256 px set, any other style the 512 px set.
                        if (jweather.getString("type").equals("weathercode")) {
                            String size = "PNGs_256x256";
                            if (jweather.getInt("style") != 1) {
                                size = "PNGs_512x512";
                            }
                            Bitmap image = Utilities.getAssetImage("weather/" + jweather.getInt("style") + "/" + size + "/day/296.png");
                            if (image != null) {
                                ((ImageView) o).setScaleType(ImageView.ScaleType.FIT_CENTER);
                                double asc = ((double) image.getWidth() / (double) image.getHeight());
                                int width = jdim.has("width") ? jdim.getInt("width") : 0;
                                int height = jdim.has("height") ? jdim.getInt("height") : 0;
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "iweather mage asc:" + asc + " " + image.getWidth() + "x" + image.getHeight() + " -> " + width + "x" + height);
                                // With no height in dim, height is derived from the current layout
                                // width and the bitmap's aspect ratio.
                                if (height <= 0) {
                                    ((View) o).getLayoutParams().height = (int) ((double) ((View) o).getLayoutParams().width / asc);
                                }
                                ((ImageView) o).setImageBitmap(image);
                            }
                        } else {
                            // Text mode sets no text here. Alignment calls replace each other, so
                            // the last true flag wins, and center with middle together gives
                            // CENTER.
                            TextView v = (TextView) o;
                            JSONObject font = itemdata.getJSONObject("font");
                            if (font != null) {
                                if (font.has("id")) {
                                    String imagepath = picture_path + "/" + font.get("id") + ".ttf";
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "XFON check font file path:" + imagepath);
                                    File image = new File(imagepath);
                                    if (image.exists()) {
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "XFON check font file path:" + imagepath + " exists");
                                        v.setTypeface(Typeface.createFromFile(image.getPath()));
                                    } else {
                                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "XFON REQUEST DOWNLOAD check font file:" + image.getName());
                                        Intent intent = new Intent(this.mycontext, DownloadService.class);
                                        intent.putExtra("filename", image.getName());
                                        intent.putExtra("downloadurl", Hostdownload + "/" + image.getName());
                                        intent.putExtra("noresume", true);
                                        this.mycontext.startService(intent);
                                    }
                                }
                                float scaleDP = mycontext.getResources().getDisplayMetrics().density;
                                float calcedscaleDP = 1 / (scaleDP);
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "FONTSIZE: DP:" + scaleDP + " calcedDP:" + calcedscaleDP);
                                v.setText(null);
                                // Same size formula as the textbox: 0.75 * size * ow / density.
                                v.setTextSize((float) (0.75 * font.getDouble("size") * ow * (double) calcedscaleDP));

                                if (font.getJSONObject("align").getBoolean("right")) v.setGravity(Gravity.RIGHT);
                                if (font.getJSONObject("align").getBoolean("center"))
                                    v.setGravity(Gravity.CENTER_HORIZONTAL);
                                if (font.getJSONObject("align").getBoolean("left")) v.setGravity(Gravity.LEFT);

                                if (font.getJSONObject("align").getBoolean("top")) v.setGravity(Gravity.TOP);
                                if (font.getJSONObject("align").getBoolean("middle"))
                                    v.setGravity(Gravity.CENTER_VERTICAL);
                                if (font.getJSONObject("align").getBoolean("bottom"))
                                    v.setGravity(Gravity.BOTTOM);

                                if (font.getJSONObject("align").getBoolean("center") && font.getJSONObject("align").getBoolean("middle"))
                                    v.setGravity(Gravity.CENTER);

                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "type:" + type + " color:" + font.getString("color") + " convColor:" + convColor(font.getString("color")));
                                v.setTextColor(Color.parseColor(convColor(font.getString("color"))));


                                if (font.has("shadow")) {
                                    JSONObject jshadow = font.getJSONObject("shadow");
                                    v.setShadowLayer((float) jshadow.getDouble("blur"), (float) jshadow.getDouble("x"), (float) jshadow.getDouble("y"), Color.parseColor(convColor(jshadow.getString("color"))));
                                }

                                if (itemdata.getJSONObject("effects").has("blend")) {
                                    switch (itemdata.getJSONObject("effects").getString("blend")) {
                                        case "overlay":
                                            ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.OVERLAY);
                                            break;
                                        case "screen":
                                            ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SCREEN);
                                            break;
                                        case "darken":
                                            ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.DARKEN);
                                            break;
                                        case "lighten":
                                            ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);
                                            break;
                                        case "multiply":
                                            ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.MULTIPLY);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    }catch (JSONException e) {
                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectValues weather JSONException", e.getMessage());
                    }catch (Exception e) {
                        Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectValues weather", e.getMessage());
                    }
                    break;
            // Image, qrcode and beacon share this loader. getRssfilename maps the data field's
            // value to a file name; without one, the object's filename is used.
            case "image":
            case "qrcode":
            case "beacon":
                try {
                    String datavalue = ((PlayeritemPoster)item).getDataitemvalue(itemdata.getString("datafield"));
                    String imagename = ((PlayeritemPoster)item).getRssfilename(datavalue);
                    String imagepath =picture_path +
                            "/" + (imagename!=null ? imagename :  (itemdata.has("filename") ? itemdata.getString("filename") : null));
                    if (imagepath != null && imagepath.length() > 0) {
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "image file path  imagepath:" + imagepath);
                        File image = new File(imagepath);
                        if (image.exists()) {
                            try {
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "NewsScreen width:" + this.width);
                                Eventlog.Logerror(4, "ui.Player Player_rsspos", "NewsScreen image width:" + lwidth);
                                // Decoded with the slot width as the target, so large files are
                                // sampled down.
                                Bitmap messageimage = Utilgfx.decodeSampledBitmapFromFile(picture_path + "/" + image.getName(), lwidth);
                                if (messageimage == null) {
                                    Eventlog.Logerror(1, "ui.Player Player_rsspos", "NewsScreen()", picture_path + "/" + image.getName() + " messagebitmap==null");
                                } else {
                                    // topcrop, centercrop and bottomcrop all map to CENTER_CROP;
                                    // fitxy, other values and no scale entry give FIT_XY.
                                    if (itemdata.has("scale")) {
                                        switch (itemdata.getString("scale")) {
                                            case "topcrop":
                                                ((ImageView) o).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                break;
                                            case "centercrop":
                                                ((ImageView) o).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                break;
                                            case "bottomcrop":
                                                ((ImageView) o).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                break;
                                            case "fitxy":
                                                ((ImageView) o).setScaleType(ImageView.ScaleType.FIT_XY);
                                                break;
                                            default:
                                                ((ImageView) o).setScaleType(ImageView.ScaleType.FIT_XY);
                                                break;
                                        }
                                    } else {
                                        ((ImageView) o).setScaleType(ImageView.ScaleType.FIT_XY);
                                    }
                                    // With no height or height 0 in dim, the layout height becomes
                                    // the current layout width divided by the aspect ratio, e.g.
                                    // width 400 and a 1600x900 image give 225.
                                    double asc = ((double) messageimage.getWidth() / (double) messageimage.getHeight());
                                    int width = jdim.has("width") ? jdim.getInt("width") : 0;
                                    int height = jdim.has("height") ? jdim.getInt("height") : 0;
                                    Eventlog.Logerror(4, "ui.Player Player_rsspos", "image asc:" + asc + " " + messageimage.getWidth() + "x" + messageimage.getHeight() + " -> " + width + "x" + height);
                                    if (height <= 0) {
                                        ((View) o).getLayoutParams().height = (int) ((double) ((View) o).getLayoutParams().width / asc);
                                    }
                                    ((ImageView) o).setImageBitmap(messageimage);
                                }
                            } catch (Exception e) {
                                Eventlog.Logerror(1, "ui.Player Player_rsspos", "NewsScreen Utilgfx.decodeSampledBitmapFromFile:" + picture_path + "/" + image.getName(), e.getMessage());
                            }
                        } else {
                            // Missing file: a name that came from the data value is downloaded
                            // from that value as the URL; a template file comes from Hostdownload.
                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "REQUEST DOWNLOAD check image file:" + image.getName());
                            Intent intent = new Intent(this.mycontext, DownloadService.class);
                            intent.putExtra("filename", image.getName());
                            if (imagename != null) intent.putExtra("downloadurl", datavalue);
                            else
                                intent.putExtra("downloadurl", Hostdownload + "/" + image.getName());
                            this.mycontext.startService(intent);
                        }
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues image", e.getMessage());
                }
                break;
            // Input fields take the data field value or text, with no per-language texts lookup,
            // and their font size lacks the 0.75 factor used by textbox and clock; alignment calls
            // replace each other as in the weather text case.
            case "textboxinput":
                EditText et = (EditText)o;
                JSONObject font=null;
                try {
                    font = itemdata.getJSONObject("font");
                    String datavalue = ((PlayeritemPoster) item).getDataitemvalue(itemdata.getString("datafield"));
                    if (font.has("id")){
                        String imagepath =picture_path + "/" + font.get("id") + ".ttf";
                        Eventlog.Logerror(4, "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath);
                        File image = new File(imagepath);
                        if (image.exists()) {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath+" exists");
                            et.setTypeface(Typeface.createFromFile(image.getPath()));
                        } else {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON REQUEST DOWNLOAD check font file:" + image.getName());
                            Intent intent = new Intent(this.mycontext, DownloadService.class);
                            intent.putExtra("filename", image.getName());
                            intent.putExtra("downloadurl", Hostdownload + "/" + image.getName());
                            intent.putExtra("noresume", true);
                            this.mycontext.startService(intent);
                        }
                    }
                    String text = datavalue==null ? itemdata.getString("text"):datavalue;
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XFON set text:"+text);
                    float scaleDP = mycontext.getResources().getDisplayMetrics().density;
                    float calcedscaleDP = 1/(scaleDP);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "FONTSIZE: DP:"+scaleDP+" calcedDP:"+calcedscaleDP);
                    et.setText(text);
                    et.setTextSize((float) (font.getDouble("size") * ow * ((double) calcedscaleDP)));

                    if(font.getJSONObject("align").getBoolean("right"))  et.setGravity(Gravity.RIGHT);
                    if(font.getJSONObject("align").getBoolean("center")) et.setGravity(Gravity.CENTER_HORIZONTAL);
                    if(font.getJSONObject("align").getBoolean("left")) et.setGravity(Gravity.LEFT);

                    if(font.getJSONObject("align").getBoolean("top")) et.setGravity(Gravity.TOP);
                    if(font.getJSONObject("align").getBoolean("middle")) et.setGravity(Gravity.CENTER_VERTICAL);
                    if(font.getJSONObject("align").getBoolean("bottom")) et.setGravity(Gravity.BOTTOM);

                    if(font.getJSONObject("align").getBoolean("center") && font.getJSONObject("align").getBoolean("middle"))
                        et.setGravity(Gravity.CENTER);
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues textinput", e.getMessage());
                }
                try {
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "type:" + type + " color:" + font.getString("color") + " convColor:" + convColor(font.getString("color")));
                    et.setTextColor(Color.parseColor(convColor(font.getString("color"))));

                    if (font.has("shadow")){
                        JSONObject jshadow = font.getJSONObject("shadow");
                        et.setShadowLayer((float)jshadow.getDouble("blur"),(float)jshadow.getDouble("x"),(float)jshadow.getDouble("y"),Color.parseColor(convColor(jshadow.getString("color"))));
                    }
                    if (itemdata.getJSONObject("effects").has("blend")) {
                        switch (itemdata.getJSONObject("effects").getString("blend")){
                            case "overlay": ((EditText) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.OVERLAY);break;
                            case "screen": ((EditText) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SCREEN);break;
                            case "darken": ((EditText) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.DARKEN);break;
                            case "lighten": ((EditText) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);break;
                            case "multiply": ((EditText) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.MULTIPLY);break;
                        }
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues textinput", e.getMessage());
                }
                break;
            // Slideshows were fully set up in addSlideshowobject.
            case "slideshow":
                break;
            // Buttons pick text like the textbox (data value, else language entry, else text) but
            // size it like textboxinput, without the 0.75 factor; the last true alignment flag
            // wins.
            case "button":
                TextView bt = (TextView)o;
                JSONObject bfont=null;
                try {
                    bfont = itemdata.getJSONObject("font");
                    String datavalue = ((PlayeritemPoster) item).getDataitemvalue(itemdata.getString("datafield"));
                    if (bfont.has("id")){
                        String imagepath =picture_path + "/" + bfont.get("id") + ".ttf";
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath);
                        File image = new File(imagepath);
                        if (image.exists()) {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath+" exists");
                            bt.setTypeface(Typeface.createFromFile(image.getPath()));
                        } else {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON REQUEST DOWNLOAD check font file:" + image.getName());
                            Intent intent = new Intent(this.mycontext, DownloadService.class);
                            intent.putExtra("filename", image.getName());
                            intent.putExtra("downloadurl", Hostdownload + "/" + image.getName());
                            intent.putExtra("noresume", true);
                            this.mycontext.startService(intent);
                        }
                    }
                    String text = datavalue==null ? itemdata.getString("text"):datavalue;
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: stext: "+text);
                        if (itemdata.has("texts") && datavalue==null) {
                            JSONArray jtexts = itemdata.getJSONArray("texts");
                            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: ap.currentlanguageid: "+ap.currentlanguageid);

                            int tl=jtexts.length();
                            for(int k=0;k<tl;k++){
                                if(jtexts.getJSONObject(k).getInt("id")==ap.currentlanguageid){
                                    text = jtexts.getJSONObject(k).getString("text");
                                }
                            }
                        }
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XFON XXX2 set text:"+text);
                    float scaleDP = mycontext.getResources().getDisplayMetrics().density;
                    float calcedscaleDP = 1/(scaleDP);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "FONTSIZE: DP:"+scaleDP+" calcedDP:"+calcedscaleDP);
                    bt.setText(text);
                    bt.setTextSize((float) (bfont.getDouble("size") * ow * ((double) calcedscaleDP)));

                    if(bfont.getJSONObject("align").getBoolean("right"))  bt.setGravity(Gravity.RIGHT);
                    if(bfont.getJSONObject("align").getBoolean("center")) bt.setGravity(Gravity.CENTER_HORIZONTAL);
                    if(bfont.getJSONObject("align").getBoolean("left")) bt.setGravity(Gravity.LEFT);

                    if(bfont.getJSONObject("align").getBoolean("top")) bt.setGravity(Gravity.TOP);
                    if(bfont.getJSONObject("align").getBoolean("middle")) bt.setGravity(Gravity.CENTER_VERTICAL);
                    if(bfont.getJSONObject("align").getBoolean("bottom")) bt.setGravity(Gravity.BOTTOM);

                    if(bfont.getJSONObject("align").getBoolean("center") && bfont.getJSONObject("align").getBoolean("middle"))
                        bt.setGravity(Gravity.CENTER);
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues button", e.getMessage());
                }
                try {
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "type:" + type + " color:" + bfont.getString("color") + " convColor:" + convColor(bfont.getString("color")));
                    bt.setTextColor(Color.parseColor(convColor(bfont.getString("color"))));

                    if (bfont.has("shadow")){
                        JSONObject jshadow = bfont.getJSONObject("shadow");
                        bt.setShadowLayer((float)jshadow.getDouble("blur"),(float)jshadow.getDouble("x"),(float)jshadow.getDouble("y"),Color.parseColor(convColor(jshadow.getString("color"))));
                    }
                    if (itemdata.getJSONObject("effects").has("blend")) {
                        switch (itemdata.getJSONObject("effects").getString("blend")){
                            case "overlay": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.OVERLAY);break;
                            case "screen": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SCREEN);break;
                            case "darken": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.DARKEN);break;
                            case "lighten": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);break;
                            case "multiply": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.MULTIPLY);break;
                        }
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues button", e.getMessage());
                }
                break;
            // Web objects load a URL chosen like button text: the data value, else the texts entry
            // for the current language, else text.
            case "web":
                try{
                    String datavalue = ((PlayeritemPoster)item).getDataitemvalue(itemdata.getString("datafield"));
                    String url = datavalue!=null ? datavalue : itemdata.getString("text");
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: url: "+ url);
                    if(itemdata.has("texts") && datavalue==null){
                        JSONArray jtexts = itemdata.getJSONArray("texts");
                        int tl=jtexts.length();
                        Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: ap.currentlanguageid: "+ap.currentlanguageid+" tl:"+tl);
                        for(int k=0;k<tl;k++){
                            Eventlog.Logerror( 4, "ui.Player Player_rsspos", "id:"+jtexts.getJSONObject(k).getInt("id")+" text:"+jtexts.getJSONObject(k).getString("text"));
                            if(jtexts.getJSONObject(k).getInt("id")==ap.currentlanguageid){
                                url = jtexts.getJSONObject(k).getString("text");
                            }
                        }
                    }
                    else Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: no texts"+ " dval:"+datavalue);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "XXX2 setObjectValues: final url: "+ url);

                    // JavaScript and window opening are enabled, pages are laid out at overview
                    // width, and caching is off; file URLs may not read other files or origins.
                    WebSettings webSettings = ((WebView)o).getSettings();

                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setUseWideViewPort(true);

                    if (Build.VERSION.SDK_INT < 18) {
                        webSettings.setSavePassword(false);
                    }
                    webSettings.setSaveFormData(false);
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setAppCacheEnabled(false);
                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webSettings.setAllowFileAccess(true);
                    webSettings.setAllowUniversalAccessFromFileURLs(false);
                    webSettings.setAllowFileAccessFromFileURLs(false);
                    webSettings.setAllowContentAccess(true);
                    webSettings.setBlockNetworkLoads(false);
                    webSettings.setBuiltInZoomControls(false);
                    ((WebView) o).setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            Eventlog.Logerror(null, "ui.Player Player_rsspos", "webBrowser onPageFinished:" + url);
                            Eventlog.Logerror(null, "ui.Player Player_rsspos", "webBrowser dim w x h:" + view.getWidth() + "x" + view.getHeight());
                            // Each finished page sets PREPCOMPLETE and calls onPrepared, so the
                            // listener hears onPrepared again after Prepare did, once per loaded
                            // page.
                            PREPCOMPLETE = true;
                            if (screeneventlistener != null) screeneventlistener.onPrepared();
                        }

                        @TargetApi(23)
                        @Override
                        public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
                            // API 23 and later deliver errors here; the older callback below
                            // returns early on those versions, so each error is handled once.
                            Eventlog.Logerror(4, "ui.Player Player_rsspos", "onReceivedError 1");
                            super.onReceivedError(view, req, rerr);
                            Uri REQUEST = req.getUrl();
                            handleError(view, rerr.getErrorCode(), rerr.getDescription().toString(), REQUEST);
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                            Eventlog.Logerror("ui.Player Player_rsspos", "onReceivedError 1");
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            if (Build.VERSION.SDK_INT >= 23) return;
                            Uri REQUEST = Uri.parse(failingUrl);
                            handleError(view, errorCode, description, REQUEST);
                        }

                        // Translates the WebViewClient error code into a message and logs it;
                        // codes without a message are only logged with the description.
                        private void handleError(final WebView view, final int errorCode, final String description, Uri REQUEST) {
                            final String host = REQUEST.getHost(), scheme = REQUEST.getScheme();
                            String err = null;

                            Eventlog.Logerror("WEB", "errro:" + description);

                            if (errorCode == WebViewClient.ERROR_AUTHENTICATION)
                                err = "User authentication failed on server"; // -4
                            else if (errorCode == WebViewClient.ERROR_TIMEOUT)
                                err = "The server is taking too much time to communicate. Try again later."; // -8
                            else if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS)
                                err = "Too many requests during this load"; // -15
                            else if (errorCode == WebViewClient.ERROR_UNKNOWN)
                                err = "Generic error"; // -1
                            else if (errorCode == WebViewClient.ERROR_BAD_URL)
                                err = "Check entered URL.."; // -12
                            else if (errorCode == WebViewClient.ERROR_CONNECT)
                                err = "Failed to connect to the server"; // -6
                            else if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE)
                                err = "Failed to perform SSL handshake"; // -11
                            else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
                                err = "Server or proxy hostname lookup failed"; // -2
                            else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION)
                                err = "User authentication failed on proxy"; // -5
                            else if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP)
                                err = "Too many redirects"; // -9
                            else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME)
                                err = "Unsupported authentication scheme (not basic or digest)"; // -3
                            else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME)
                                err = "unsupported scheme"; // -10
                            else if (errorCode == WebViewClient.ERROR_FILE)
                                err = "Generic file error"; // -13
                            else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND)
                                err = "File not found"; // -14
                            else if (errorCode == WebViewClient.ERROR_IO)
                                err = "The server failed to communicate. Try again later."; // -7

                            if (err != null) {
                                Eventlog.Logerror("WEB", "" + err);
                                Eventlog.Logerror(1, "ui.Player Player_rsspos", err, null);
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Eventlog.Logerror(null, "ui.Player Player_rsspos", "start load:" + url);
                            // Links open inside the same WebView.
                            view.loadUrl(url);
                            return true;
                        }

                    });
                    ((WebView)o).setFocusable(false);
                    ((WebView)o).setClickable(false);
                    ((WebView)o).loadUrl(url);
                    ((WebView)o).setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "poster setObjectValues web", e.getMessage());
                }
                break;
            // Clock text is cleared here and filled by the clock timer; the last true alignment
            // flag wins, and center with middle gives CENTER.
            case "clock":
                TextView tv=(TextView)o;
                JSONObject cfont=null;
                try {
                    cfont = itemdata.getJSONObject("font");
                    if(cfont.has("id")){
                        String imagepath=picture_path + "/" + cfont.get("id") + ".ttf";
                        Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath);
                        File image = new File(imagepath);
                        if(image.exists()){
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON check font file path:"+ imagepath+" exists");
                            tv.setTypeface(Typeface.createFromFile(image.getPath()));
                        }
                        else {
                            Eventlog.Logerror(4 , "ui.Player Player_rsspos", "XFON REQUEST DOWNLOAD check font file:"+image.getName());
                            Intent intent = new Intent(this.mycontext, DownloadService.class);
                            intent.putExtra("filename",image.getName());
                            intent.putExtra("downloadurl",Hostdownload+"/"+image.getName());
                            intent.putExtra("noresume", true);
                            this.mycontext.startService(intent);
                        }
                    }
                    float scaleDP = mycontext.getResources().getDisplayMetrics().density;
                    float calcedscaleDP = 1/(scaleDP);
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "FONTSIZE: DP:"+scaleDP+" calcedDP:"+calcedscaleDP);
                    tv.setText("");
                    tv.setTextSize((float) (0.75*cfont.getDouble("size")*ow*(double)calcedscaleDP));

                    if(cfont.getJSONObject("align").getBoolean("right")) tv.setGravity(Gravity.RIGHT);
                    if(cfont.getJSONObject("align").getBoolean("center")) tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    if(cfont.getJSONObject("align").getBoolean("left")) tv.setGravity(Gravity.LEFT);

                    if(cfont.getJSONObject("align").getBoolean("top")) tv.setGravity(Gravity.TOP);
                    if(cfont.getJSONObject("align").getBoolean("middle")) tv.setGravity(Gravity.CENTER_VERTICAL);
                    if(cfont.getJSONObject("align").getBoolean("bottom")) tv.setGravity(Gravity.BOTTOM);

                    if(cfont.getJSONObject("align").getBoolean("center") && cfont.getJSONObject("align").getBoolean("middle"))
                        tv.setGravity(Gravity.CENTER);
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues clock", e.getMessage());
                }
                try {
                    Eventlog.Logerror( 4, "ui.Player Player_rsspos", "type:" + type + " color:" + cfont.getString("color") + " convColor:" + convColor(cfont.getString("color")));
                    tv.setTextColor(Color.parseColor(convColor(cfont.getString("color"))));
                    if (cfont.has("shadow")){
                        JSONObject jshadow = cfont.getJSONObject("shadow");
                        tv.setShadowLayer((float)jshadow.getDouble("blur"),(float)jshadow.getDouble("x"),(float)jshadow.getDouble("y"),Color.parseColor(convColor(jshadow.getString("color"))));
                    }

                    if (itemdata.getJSONObject("effects").has("blend")) {
                        switch (itemdata.getJSONObject("effects").getString("blend")){
                            case "overlay": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.OVERLAY);break;
                            case "screen": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SCREEN);break;
                            case "darken": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.DARKEN);break;
                            case "lighten": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.LIGHTEN);break;
                            case "multiply": ((TextView) o).getBackground().setColorFilter(0x00000000, PorterDuff.Mode.MULTIPLY);break;
                        }
                    }
                } catch (JSONException e) {
                    Eventlog.Logerror( 0, "ui.Player Player_rsspos", "setObjectValues clock", e.getMessage());
                }
                break;
            // textarea content was already built in addTextareaobject.
            case "textarea":
                break;
        }
    }

    /**
     * Builds a stroke-only rounded-rectangle background for a new RelativeLayout from the border
     * JSON; every objecttype takes the same path.
     */
    private void createBorder(View imgview, JSONObject jborders, String objecttype)
    {
        if (jborders != null)
        {
            RelativeLayout bglayout = new RelativeLayout(mycontext);
            RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            rlLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            switch (objecttype)
            {
                case "textbox":
                case "image":
                case "video":
                default:
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(Color.TRANSPARENT);
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    try
                    {
                        float tradius=(float)jborders.getJSONObject("top").getDouble("radius");
                        float rradius=(float)jborders.getJSONObject("right").getDouble("radius");
                        float bradius=(float)jborders.getJSONObject("bottom").getDouble("radius");
                        float lradius=(float)jborders.getJSONObject("left").getDouble("radius");
                        // setCornerRadii takes x,y pairs clockwise from top-left, so the top
                        // radius rounds the top-left corner, right the top-right, bottom the
                        // bottom-right and left the bottom-left.
                        gradientDrawable.setCornerRadii(new float[]{tradius, tradius, rradius, rradius, bradius, bradius, lradius, lradius});
                        int ldtickness=(int)jborders.getJSONObject("left").getDouble("thickness");
                        // The four variables hold left, top, right and bottom thickness in that
                        // order, matching the left, top, right, bottom order of setLayerInset
                        // below.
                        int rdtickness=(int)jborders.getJSONObject("top").getDouble("thickness");
                        int tdtickness=(int)jborders.getJSONObject("right").getDouble("thickness");
                        int bdtickness=(int)jborders.getJSONObject("bottom").getDouble("thickness");
                        // One stroke width for all sides, the largest thickness. Example: left 0
                        // and the others 4 give max 4 and insets -4, 0, 0, 0, so the left stroke
                        // lies outside the bounds.
                        int max=Math.max(Math.max(Math.max(ldtickness, rdtickness), tdtickness), bdtickness);
                        gradientDrawable.setStroke(max, Color.parseColor(convColor(jborders.getJSONObject("top").getString("color"))));
                        LayerDrawable inset = new LayerDrawable(new Drawable[] { gradientDrawable });

                        // sides without thickness are pushed out of view
                        inset.setLayerInset(0, ldtickness>0?0:-max, rdtickness>0?0:-max, tdtickness>0?0:-max, bdtickness>0?0:-max);
                        bglayout.setBackground(inset);
                    }
                    catch(JSONException e)
                    {
                        Eventlog.Logerror(0,"ui.Player Player_rsspos", "createBorder()", e.getMessage());
                    }
                    break;
            }
        }
    }

    /**
     * Like createBorder, but fills with bgcolor, scales left and right thickness by xmultiplier
     * and top and bottom by ymultiplier, and returns the drawable. Returns null when jborders is
     * null, a lookup fails before the widths are set, or every scaled width is 0.
     */
    private Drawable createBorder2(GradientDrawable gradientDrawable, JSONObject jborders, double xmultiplier, double ymultiplier, int bgcolor)
    {
        LayerDrawable inset;
        int max=0;
        inset=null;
        if (jborders != null)
        {
            if (gradientDrawable==null)
            {
                gradientDrawable = new GradientDrawable();
            }
            gradientDrawable.setColor(bgcolor);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            try
            {
                float tradius=(float)jborders.getJSONObject("top").getDouble("radius");
                float rradius=(float)jborders.getJSONObject("right").getDouble("radius");
                float bradius=(float)jborders.getJSONObject("bottom").getDouble("radius");
                float lradius=(float)jborders.getJSONObject("left").getDouble("radius");
                gradientDrawable.setCornerRadii(new float[]{tradius, tradius, rradius, rradius, bradius, bradius, lradius, lradius});
                // Scaled widths are truncated: thickness 3 with multiplier 1.5 gives 4.
                int ldtickness=(int)(jborders.getJSONObject("left").getDouble("thickness")*xmultiplier);
                int rdtickness=(int)(jborders.getJSONObject("top").getDouble("thickness")*ymultiplier);
                int tdtickness=(int)(jborders.getJSONObject("right").getDouble("thickness")*xmultiplier);
                int bdtickness=(int)(jborders.getJSONObject("bottom").getDouble("thickness")*ymultiplier);
                max=Math.max(Math.max(Math.max(ldtickness, rdtickness), tdtickness), bdtickness);
                String strcolor=jborders.getJSONObject("top").getString("color");
                // An 8-character top color gets a 0 appended, so convColor treats it as 9
                // characters and moves its last pair to the front.
                if (strcolor.length()==8)strcolor=strcolor+"0";
                Eventlog.Logerror(4, "ui.Player Player_rsspos"," colstr:"+strcolor);
                String convstrcolor=convColor(strcolor);
                Eventlog.Logerror(4, "ui.Player Player_rsspos"," convcolstr:"+convstrcolor);
                gradientDrawable.setStroke(max, Color.parseColor(convstrcolor));
                inset = new LayerDrawable(new Drawable[] { gradientDrawable });

                // sides without thickness are pushed out of view
                inset.setLayerInset(0, ldtickness>0?0:-max, rdtickness>0?0:-max, tdtickness>0?0:-max, bdtickness>0?0:-max);
            }
            catch(JSONException e)
            {
                Eventlog.Logerror(0,"ui.Player Player_rsspos", "createBorder2()", e.getMessage());
            }
        }
        return (max>0)?inset:null;
    }

    /**
     * Two color layers: colora fills the whole bounds and colorb is inset by the given amounts, so
     * colora shows as bands of those widths. Example: leff 2 and the rest 0 give a 2 px colora
     * band on the left.
     */
    protected LayerDrawable getBorders(int colorb,int colora,int leff,int top,int right,int bottom){
        Drawable[] layers = new Drawable[2];

        ColorDrawable SectionA = new ColorDrawable(colora);
        layers[0] = SectionA;

        ColorDrawable SectionB = new ColorDrawable(colorb);
        layers[1] = SectionB;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, leff, top, right, bottom);
        return layerDrawable;
    }

    /**
     * Applies rotate in degrees around the view's pivot; a non-numeric value resets rotation to 0.
     */
    private void setObjectTransformValues(View view1, JSONObject object_coords)
    {
        Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectTransformValues()"+view1.getContentDescription()+view1.getLayerType());
        if (object_coords.has("rotate"))
        {
            try
            {
                float ang=(float)object_coords.getDouble("rotate");
                view1.setRotation(ang);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                view1.setRotation(0);
            }
        }
    }

    /**
     * Applies gradient or color fill, then border, then elevation. logoview and contview choose
     * where the border goes: on view1 itself when logoview is null, or on contview with view1
     * inset by margins when both are given; with logoview set and contview null no border is
     * drawn.
     */
    private void setObjectBgValues(View view1, JSONObject object_style, JSONObject jsonobbordline, double xmultiplier, double ymultiplier, View vshadow, View logoview, View contview)
    {
        int bgcol;
        Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues()"+view1.getContentDescription()+view1.getLayerType());
        // bgcol stays 0 on the gradient path, so a border drawable built later gets fill color 0.
        bgcol=0;
        if (object_style.has("gradient"))
        {
            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() has gradient");
            try
            {
                GradientDrawable.Orientation goi;
                Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() gradient data:"+object_style.getJSONObject("gradient").toString());
                // Only linear gradients are drawn; other types set nothing.
                if(object_style.getJSONObject("gradient").getString("type").equals("linear"))
                {
                    Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() has LINEAR gradient");
                    JSONObject gradient_direction=object_style.getJSONObject("gradient").getJSONObject("direction");
                    // No direction flag gives LEFT_RIGHT. Flags are tested top, right, bottom,
                    // left in that order, and the first one set decides the branch; a second flag
                    // inside that branch turns the direction diagonal.
                    goi=GradientDrawable.Orientation.LEFT_RIGHT;
                    // A set top flag makes the gradient start at the bottom: BOTTOM_TOP, or BR_TL
                    // with left, BL_TR with right.
                    if(gradient_direction.getBoolean("top"))
                    {
                        goi=GradientDrawable.Orientation.BOTTOM_TOP;
                        if(gradient_direction.getBoolean("left"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() top left");
                            goi=GradientDrawable.Orientation.BR_TL;
                        }
                        else
                        if(gradient_direction.getBoolean("right"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() top right");
                            goi=GradientDrawable.Orientation.BL_TR;
                        }
                    }
                    else
                    if(gradient_direction.getBoolean("right"))
                    {
                        goi=GradientDrawable.Orientation.LEFT_RIGHT;
                        if(gradient_direction.getBoolean("top"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() top right");
                            goi=GradientDrawable.Orientation.TR_BL;
                        }
                        else
                        if(gradient_direction.getBoolean("bottom"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() bottom right 1");
                            goi=GradientDrawable.Orientation.TL_BR;

                        }
                    }
                    else
                    if(gradient_direction.getBoolean("bottom"))
                    {
                        goi=GradientDrawable.Orientation.TOP_BOTTOM;
                        if(gradient_direction.getBoolean("left"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() bottom left 1");
                            goi=GradientDrawable.Orientation.TR_BL;
                        }
                        else
                        if(gradient_direction.getBoolean("right"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() bottom right 2");
                            goi=GradientDrawable.Orientation.TL_BR;
                        }
                   }
                    else
                    if(gradient_direction.getBoolean("left"))
                    {
                        goi=GradientDrawable.Orientation.RIGHT_LEFT;
                        if(gradient_direction.getBoolean("top"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() top left");
                            goi=GradientDrawable.Orientation.BR_TL;
                        }
                        else
                        if(gradient_direction.getBoolean("bottom"))
                        {
                            Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() bottom left 2");
                            goi=GradientDrawable.Orientation.TR_BL;
                        }
                    }
                    try
                    {
                        // color is the start color and secondcolor the end, both through
                        // convColor.
                        GradientDrawable gd = new GradientDrawable(goi,new int[]{Color.parseColor(convColor(object_style.getJSONObject("gradient").getString("color"))), Color.parseColor(convColor(object_style.getJSONObject("gradient").getString("secondcolor")))});
                        Eventlog.Logerror(4,"ui.Player Player_rsspos","setObjectBgValues() SET gradient");
                        view1.setBackground(gd);
                    }
                    catch(Exception e)
                    {
                        Eventlog.Logerror(0, "ui.Player Player_rsspos", e.getMessage(), null, e, item.ItemID, 0);
                    }
                }
            } catch (JSONException e) {
                Eventlog.Logerror(0,"ui.Player Player_rsspos","setObjectBgValues()",e.getMessage());
            }
        }
        else
        if (object_style.has("color"))
        {
            String tmpcolor="";
            try
            {
                tmpcolor = object_style.getString("color");
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "setObjectBgValues() color:" + tmpcolor);
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "setObjectBgValues() convColor:" + convColor(tmpcolor));
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "setObjectBgValues() Color:" + Color.parseColor(convColor(tmpcolor)));
                bgcol = Color.parseColor(convColor(tmpcolor));
                // WebView and TextureView skip the background color, but bgcol is still kept for
                // the border fill.
                if (!(view1 instanceof WebView) && !(view1 instanceof TextureView))
                {
                    view1.setBackgroundColor(bgcol);
                }
            }
            catch (JSONException e)
            {
                Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectBgValues()",e.getMessage());
                Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectBgValues()",e.getMessage(),item.ItemID,0);
            }
            catch(Exception e)
            {
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "unknown color:"+tmpcolor);
                Eventlog.Logerror(4, "ui.Player Player_rsspos", "convColor(color):"+convColor(tmpcolor));
                Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectBgValues()", e.getMessage(), e, item.ItemID, 0);
            }
        }

        if (jsonobbordline != null)
        {
            GradientDrawable tmpborder=null;

            // This first call only tests whether any side has width; each branch below builds its
            // own drawable.
            Drawable borderLayer = createBorder2(tmpborder, jsonobbordline, xmultiplier, ymultiplier, bgcol);
            if (borderLayer != null)
            {
                try
                {
                    int ldtickness = (int) (jsonobbordline.getJSONObject("left").getDouble("thickness") * xmultiplier);
                    int rdtickness = (int) (jsonobbordline.getJSONObject("top").getDouble("thickness") * ymultiplier);
                    int tdtickness = (int) (jsonobbordline.getJSONObject("right").getDouble("thickness") * xmultiplier);
                    int bdtickness = (int) (jsonobbordline.getJSONObject("bottom").getDouble("thickness") * ymultiplier);
                    // view1 gets the border drawable and padding equal to the side widths so its
                    // content stays inside the stroke; this replaces the padding setObjectValues
                    // set.
                    if (logoview == null)
                    {
                        view1.setBackground(createBorder2(tmpborder, jsonobbordline, xmultiplier, ymultiplier, bgcol));
                        view1.setPadding(ldtickness, rdtickness, tdtickness, bdtickness);
                    }
                    else
                    if (contview!=null)
                    {
                        // contview draws the border; view1 copies contview's size and takes
                        // margins equal to the side widths, e.g. 4 px each, so the stroke shows
                        // around it.
                        contview.setBackground(createBorder2(tmpborder, jsonobbordline, xmultiplier, ymultiplier, bgcol));
                        RelativeLayout.LayoutParams relativeParams=new RelativeLayout.LayoutParams(contview.getLayoutParams());
                        relativeParams.leftMargin=ldtickness;
                        relativeParams.rightMargin=tdtickness;
                        relativeParams.topMargin=rdtickness;
                        relativeParams.bottomMargin=bdtickness;
                        view1.setLayoutParams(relativeParams);
                    }
                }
                catch (JSONException e)
                {
                    Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectBgValues()",e.getMessage());
                }
            }
        }

        // Elevation is the larger of the shadow's x and y, set only when vshadow is given and on
        // API 21 and later; the calls shown pass null for vshadow.
        if (object_style.has("shadow"))
        {
            if (vshadow!=null)
            {
                try
                {
                    JSONObject shadow = object_style.getJSONObject("shadow");
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        view1.setElevation(Math.max((float) shadow.getDouble("x"), (float) shadow.getDouble("y")));
                    }
                }
                catch (JSONException e)
                {
                    Eventlog.Logerror(0, "ui.Player Player_rsspos", "setObjectBgValues()",e.getMessage());
                }
            }
        }
    }

  

	/**
	 * Lays out a list of news items: each item is a RelativeLayout with an optional picture and a
	 * title/message block, stacked in wrapnews, which scrolls unless onenews. Styles, picture
	 * placement and text width depend on whether any item has a picture, on onenews and on
	 * orientation. Pictures not yet on disk are downloaded in the background into their ImageView.
	 */
	private LinearLayout NewsScreen_orig(ArrayList<NewsReaderItem> newsitems, boolean isPortrait)
	{
		LinearLayout screen = new LinearLayout(mycontext);		
		LinearLayout wrapnews = new LinearLayout(mycontext);
		wrapnews.setOrientation(LinearLayout.VERTICAL);
		
		// scroll is replaced here; with onenews it is not attached to screen at this point and is
		// used per item to hold the message text.
		scroll = new ScrollView(mycontext);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setHorizontalScrollBarEnabled(false);
		
		if (onenews) {
			screen.addView(wrapnews,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);			
		} else {
			scroll.setFillViewport(true);
			scroll.setMinimumHeight(height);
			scroll.addView(wrapnews,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			screen.addView(scroll,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			wrapnews.setGravity(Gravity.CENTER_VERTICAL);
		}

		wrapnews.setBackground(gd_news_background);
		
		
		// check if any news item has an image
		boolean imagesfound=false;
		// One pass decides for the whole list whether pictures are shown and which text styles
		// apply.
		for (int i=0; i<newsitems.size(); i++) {
			if (newsitems.get(i).getImagefilename()!=null && !newsitems.get(i).getImagefilename().isEmpty()) {
				imagesfound=true;
				break;
			}			
		}

		// Create view
		for (int ni=0; ni<newsitems.size(); ni++) {
			File imagefile=null;	
			// Target decode width: the full screen width for one news, a seventh of it in list
			// mode, e.g. 1920 / 7 = 274.
			int imagewidth_tmp=width;	// width for image		
		    
			// Wrap this message style item to one component		
			RelativeLayout layoutmessage = new RelativeLayout(mycontext);;
		
			ImageView imgMessage =new 	TopCropImageView(mycontext);
			// Id ni + 100 lets the text block be placed RIGHT_OF this picture.
			imgMessage.setId(ni+100);
	
			// Background
			if (!onenews) {
				imagewidth_tmp=width/7;	
				// Rows alternate: index 0, 2 and so on get gd_message_odd, index 1, 3 and so on
				// gd_message_even, since the test uses ni + 1.
				if ((ni+1)%2==0)	layoutmessage.setBackground(gd_message_even);	//even index
				else 				layoutmessage.setBackground(gd_message_odd);//odd index								
			}
			

			if (newsitems.get(ni).getImagefilename()!=null && !newsitems.get(ni).getImagefilename().isEmpty()) {		
					// If filename is array s["neywspic1.jpg","neywspic2.jpg"] then
					// choose one randomly
					String filename=newsitems.get(ni).getImagefilename();
					try {
						// A filename that parses as a JSON array picks one entry at random per
						// build; anything else is used as a plain file name.
						JSONArray s = new JSONArray(newsitems.get(ni).getImagefilename());	
						if (s.length()>0) {
							Random rn = new Random();
							int answer = rn.nextInt(s.length());
							imagefile = new File(picture_path,s.getString(answer));
							filename=s.getString(answer);	
						}
					} catch (JSONException e) {
						// not array
						imagefile = new File(picture_path,newsitems.get(ni).getImagefilename());				
					}										
					// Names resolving outside picture_path are not loaded; the item then goes to
					// the download branch, whose task refuses the same name.
					if (!isInsidePicturePath(filename)) imagefile=null;
					if (imagefile!=null && imagefile.exists()) {
						try {
							messagebitmap = Utilgfx.decodeSampledBitmapFromFile(picture_path+"/"+filename,imagewidth_tmp);
							if (messagebitmap!=null) {
								imgMessage.setImageBitmap(messagebitmap);
							} else {
								Eventlog.Logerror(1, "ui.Player Player_rsspos", "NewsScreen()","" + picture_path + "/"+filename+" messagebitmap==null");								
							}
						} catch (Exception e) {
							Eventlog.Logerror(1, "ui.Player Player_rsspos", "NewsScreen Utilgfx.decodeSampledBitmapFromFile:"+picture_path + "/"+filename,e.getMessage());							
						}
						
						if (imagesfound) {
							RelativeLayout.LayoutParams layoutpicture = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
							
							// One news: the picture fills the item from the top-left corner, with
							// the text block laid over it.
							if (onenews) {
								layoutpicture.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								layoutpicture.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							} else {
								// Check if image is big enough - 
								//if it is little - then just set it Aspect fill fashion
								BitmapFactory.Options bounds = Utilgfx.getImagebounds(picture_path + "/"+filename);
								boolean fillimg=false;
								// A picture narrower than its target is shown in a square of
								// imageheight / 1.75 with 12.5% of imageheight as padding on each
								// side, e.g. imageheight 672 gives a 384 px box with 84 px
								// padding.
								if (bounds.outWidth<imagewidth_tmp) {																				
									float filldifference = (float) (imagewidth_tmp-bounds.outWidth)/2f;
									int imgdim = Math.min(imagewidth, bounds.outWidth);	// Use the smalles picture size
									layoutpicture = new RelativeLayout.LayoutParams((int) ((float) imageheight / 1.75f),(int) ( (float) imageheight / 1.75f));
									imgMessage.setPadding(
										(int)(((float) imageheight * 0.25f) / 2f),
										(int)(((float) imageheight * 0.25f) / 2f),
										(int)(((float) imageheight * 0.25f) / 2f),
										(int)(((float) imageheight * 0.25f) / 2f));									
								} else {
									// Image
									float imagerate = (float)bounds.outWidth / (float)bounds.outHeight;
									// Tall pictures, width/height below 0.8, raise imageheight to
									// imagewidth / ratio, e.g. 672 and 0.6 give 1120; the field
									// keeps this value for later items.
									if (imagerate<0.8f) imageheight=(int) (imagewidth/imagerate);
									layoutpicture = new RelativeLayout.LayoutParams(imagewidth,imageheight);									
									layoutpicture.setMargins(image_lm, image_tm, image_rm, image_bm);
									imgMessage.setPadding(image_lp, image_tp, image_rp, image_bp);
								}
							}	
							layoutmessage.addView(imgMessage, layoutpicture);				
						}
					} else {
						// Missing file: download it in the background into this ImageView, decoded
						// at the same target width.
						if (!newsitems.get(ni).getImagefilename().isEmpty()) { 						
		    				new DownloadNewsImage(newsitems.get(ni).getImagecontenturl(),newsitems.get(ni).getImagefilename(),imgMessage,imagewidth_tmp).execute();
						}
					}
			}			
		    // ********* STYLES ************			
			titlestyle= R.style.RSStitlesmall;
			messagestyle= R.style.RSSmessagesmall;
			
			// Portrait and landscape use the regular styles; other layouts keep the small ones
			// assigned just above.
			switch(Layout()) {
			case PORTRAIT:
				titlestyle= R.style.RSStitle;
				messagestyle= R.style.RSSmessage;
				break;
			case LANDSCAPE:
				titlestyle= R.style.RSStitle;
				messagestyle= R.style.RSSmessage;
				break;			
			default:
                break;			
			}			
			
			// Without any pictures the text is enlarged: extra big for one news, big for a list.
			if (onenews && !imagesfound) {
				titlestyle=R.style.RSStitlexbig;
				messagestyle=R.style.RSSmessagexbig;
			} else if (!onenews && !imagesfound) {
				titlestyle=R.style.RSStitlebig;
				messagestyle=R.style.RSSmessagebig;
			}
			
			// Newstextstyle tyle
			if (newsitems.get(ni).getTitle().isEmpty()) {
				// With an empty title the message takes the title's top margin; with an empty
				// message the title takes the message's bottom margin. These fields are reset for
				// each item.
				onemessage_tm=onetitle_tm;
				message_tm=title_tm;
			} else {
				onemessage_tm=(int) (width*0.01f);
				message_tm=(int) (width*0.01f);
			}			
			
			if (newsitems.get(ni).getMessage().isEmpty()) {
				onetitle_bm=onemessage_bm;
				title_bm=message_bm;
			} else {
				onetitle_bm=0;
				title_bm=0;
			}   

		    // ---------------------------------
			LinearLayout wrapmessage = new LinearLayout(mycontext);
			if (onenews) {				
				if (isPortrait) {
					
				} else {
					
				}
			}
			wrapmessage.setOrientation(LinearLayout.VERTICAL);							
			wrapmessage.setGravity(Gravity.CENTER);
			    

			// Title size and color are set after the style, so textSize and the theme text color
			// override the style's values.
			TextView title = new TextView(mycontext);
			title.setText(newsitems.get(ni).getTitle());	
			title.setTextAppearance(mycontext, titlestyle);
			title.setTextSize(textSize);
			title.setTextColor(ThemecolorText);
			
			LinearLayout.LayoutParams lpTitle= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			// Images onenews
			if (onenews) {
				lpTitle.setMargins(onetitle_lm, onetitle_tm, onemessage_rm, onetitle_bm);
			} else {
				lpTitle.setMargins(title_lm, title_tm, title_rm, title_bm);
			}			
					
			wrapmessage.addView(title,lpTitle);
			
			TextView message = new TextView(mycontext);
			message.setText(newsitems.get(ni).getMessage());
			message.setTextAppearance(mycontext, messagestyle);
			message.setTextColor(ThemecolorText);
			// Message text is 66% of the title size, e.g. 40 gives 26.4.
			message.setTextSize(textSize*0.66f);
			
			LinearLayout.LayoutParams lpMessage= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			
			// One news
			if (onenews) {
				// In one-news mode the message sits inside scroll, which Scroll() later animates
				// to reveal long text.
				scroll.addView(message,lpMessage);				
				lpMessage.setMargins(onemessage_lm, onemessage_tm, onemessage_rm, onemessage_bm);
				wrapmessage.addView(scroll,lpMessage);				
			} else {
				lpMessage.setMargins(message_lm, message_tm, message_rm, message_bm);				
				wrapmessage.addView(message,lpMessage);
			} 
			
	
			RelativeLayout.LayoutParams lptext=null;
			// Text block size: one news in portrait docks at the bottom, a third of the height
			// when pictures exist; one news in landscape docks right, one_text_width_landscape of
			// the width when pictures exist; lists use full width and wrap.
			if (isPortrait) {
				if (onenews) {
					if (imagesfound) {
						lptext= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(height*0.33f));					
					} else {
						lptext= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					}
					lptext.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	
					if (imagesfound) wrapmessage.setBackground(gd_one_portrait);
				} else {
					lptext= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);										
				}				
			} else {					
				if (onenews) {
					if (imagesfound) {
						lptext= new RelativeLayout.LayoutParams((int)(this.width*one_text_width_landscape),RelativeLayout.LayoutParams.MATCH_PARENT);					
						wrapmessage.setBackground(gd_one_landscape);
					} else {
						lptext= new RelativeLayout.LayoutParams(this.width,RelativeLayout.LayoutParams.MATCH_PARENT);
					}
					lptext.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
				} else {
					lptext= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				} 
			}
			// In a list the text sits right of the picture id.
			if (!onenews) lptext.addRule(RelativeLayout.RIGHT_OF,imgMessage.getId());

			// *** check if there are header/footer
			if (newsitems.get(ni).getHeadertext()!=null || newsitems.get(ni).getHeaderbgcolor()<=0) {
				// A header is created when the item has header text or its header color is <= 0;
				// the default 1 is positive, while colors with the top bit set, e.g. opaque
				// 0xFF000000, are negative ints and pass the test.
				if (txtHeader==null) createCustomHeader();
			}
			// Header text is the item's base header and the news header joined by a space; the
			// footer below works the same way.
			if (newsitems.get(ni).getHeadertext()!=null) txtHeader.setText(item.Headertext + " " + newsitems.get(ni).getHeadertext());				
			if (newsitems.get(ni).getHeaderbgcolor()<=0) txtHeader.setBackgroundColor(newsitems.get(ni).getHeaderbgcolor());
			
			if (newsitems.get(ni).getFootertext()!=null || newsitems.get(ni).getFooterbgcolor()<=0) {
				if (txtFooter==null) createCustomFooter();
			}
			if (newsitems.get(ni).getFootertext()!=null) txtFooter.setText(item.Footertext + " " + newsitems.get(ni).getFootertext());				
			if (newsitems.get(ni).getFooterbgcolor()<=0) txtFooter.setBackgroundColor(newsitems.get(ni).getFooterbgcolor());			
			
			//---------------		
			layoutmessage.addView(wrapmessage, lptext);
			
			// Each item stacks under the previous one in wrapnews.
			wrapnews.addView(layoutmessage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			
		
			
		}	
		

		return screen;
	}

	
   
	
	/**
	 * Starts media and schedules frames: frames = PlaysAtRow / ShowAtOnce, each shown for delay
	 * ms. The first frame is already on screen from Prepare; for more frames a worker thread waits
	 * delay ms between builds, and each new frame is built on the UI thread and crossfaded in. A
	 * single frame only gets its scroll, and 0 frames report onError.
	 */
	@Override
	public void start() {
		super.start();
		
		try {
			int itemssize = videos.size();
			for (int i = 0; i < itemssize; i++) {
				videos.get(i).start();
			}	
			
			// Slideshows
			itemssize = slideshows.size();
			for (int i = 0; i < itemssize; i++) {
				// Slideshows inside the poster run with their shutdown timer off so they keep
				// going while the poster plays.
				slideshows.get(i).setShutdowntimerdisabled(true);
				slideshows.get(i).start();
			}	
		
		} catch (final Exception e) {
			// Errors starting media are logged and reported only when a listener is set.
			if (screeneventlistener!=null) {
				Eventlog.Logerror(0,"ui.Player Player_rsspos", "Poster start", null, e,item.ItemID,item.ItemchildID);
				screeneventlistener.onError();
			}
		}		

		
		
		// Main thread creates view and holds delay time
		// Other thread scrolls, slepps and creates new  view 
		final int frames = PlaysAtRow/ShowAtOnce;
		Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart frames:" + frames);
		if (frames >0) {
			
			// Example: Lenght 30 and 3 frames give 10000 ms.
			delay = (item.Lenght / frames) *1000;
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart delay:" + delay);
			
			if (frames>1) {	// More than 1 frame needed	
				new Thread(new Runnable() {
					public void run() {
						// Timeline for 3 frames of 10000 ms: the scroll of frame 1 is scheduled at
						// about 0.5 s, frame 2 is posted at about 10.5 s and frame 3 at about 20.5
						// s.
						for (int i = 1; i <=frames-1; i++) {	// frames -1 because we already show first
							Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart START FOR " + i + "===============================");
							
							
							// We start scrolling a bit later after frame shows up
							if (i==1) {									
								try {
									Thread.sleep(500);																
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
								// Frame 1's scroll gets the time left after the 500 ms wait.
								Scroll(delay-500);
							}							
							
							// An interrupted sleep is logged and the loop goes on.
							try {
								Thread.sleep(delay);							
							} catch (InterruptedException e) {
								Eventlog.Logerror(0,"ui.Player Player_rsspos", "posterstart start() InterruptedException", e.getMessage());				
							}
							final Handler h = uiupdate;
							// Checked after each sleep, so stop or Close ends the loop before the
							// next frame is built.
							if (CLOSING || h == null) break;
							h.post(new Runnable() {
								public void run()
								{
									Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart UIUPDATE");
									try {
							    		// NewsScreen already advances the data item after each column.
							    		ViewPREP=NewsScreen(null,isPortrait);
										// The new frame is added over the old one; crossfade fades
										// it in over 800 ms, removes the old one, and starts its
										// scroll.
										content.addView(ViewPREP);
										crossfade(ViewPREP,800,800);																		
									} catch (Exception e) {
										Eventlog.Logerror(0,"ui.Player Player_rsspos", "Poster frame swap", null, e,item.ItemID,item.ItemchildID);				

									}
								}
							});	
							Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart END FOR#################################");

						}}
				},"WS-pst-ns").start();
			} else {
				// Only one frame to play
				if (uiupdate!=null) uiupdate.postDelayed(new Runnable() {
					public void run(){
						Scroll(delay);
					}	
				},500);	
			} 			
		} else {
			// 0 frames happens when PlaysAtRow is below ShowAtOnce.
			Eventlog.Logerror(0,"ui.Player Player_rsspos", "posterstart start()", "frames==0");				
			if (screeneventlistener!=null) {
				screeneventlistener.onError();
			}				
		}
		
		
	}

	/**
	 * Scrolls the kept ScrollView from its current offset to the end after a wait, so the frame's
	 * content is fully shown within delay ms. Does nothing when there is no scroll, it has no
	 * child, or the child fits.
	 */
	private void Scroll(int delay) {
		Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart Scroll scroll==null:" + (scroll==null));
		
		if (scroll!=null && scroll.getChildAt(0)!=null) {
			
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart scroll child height:" + scroll.getChildAt(0).getHeight() + " height:"+height);
			int ChildHeight = scroll.getChildAt(0).getHeight();
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart scroll getBottom:" + scroll.getBottom() + " height:"+height);
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart scroll scroll.getHeight():" + scroll.getHeight() + " height:"+height);
			// The visible height is the ScrollView's own height for one news, otherwise the screen
			// height.
			int scrollwindowheight = (onenews) ? scroll.getHeight()  : height; 
			
			// scrollMax is how far the content can scroll: a 2000 px child in a 1080 px view gives
			// 920.
			int scrollMax = ChildHeight - scroll.getHeight();
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart scroll child height:" + scroll.getChildAt(0).getHeight() + " scrollwindowheight:"+scrollwindowheight);
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart scroll scrollMax:" + scrollMax);
			
			if (ChildHeight>scrollwindowheight) {
					  				
				if (scrollwindowheight+scrollMax>0) {//fixes completely empty view scroll	
					
					scrollthread = new Thread(new Runnable() {						
						public void run()
						{
							int time1=0;
							if (onenews) {
								time1=(int)(delay*0.2f);
							} else {
								// List mode waits half the share of time the first screenful gets,
								// with integer arithmetic until the /2f. Example: delay 10000,
								// window 1080, scrollMax 920: 10000 / 2000 = 5, times 1080 = 5400,
								// halved to a 2700 ms wait. A sum above delay makes the quotient 0
								// and there is no wait. One news waits 20% of delay.
								float f = delay / (scrollwindowheight+scrollMax) * scrollwindowheight;
								time1=(int) ((f)/2f);
							}
							try {
								Thread.sleep(time1);
							} catch (InterruptedException e) {
								Eventlog.Logerror(0, "ui.Player Player_rsspos", "posterstart start() InterruptedException", e.getMessage());
							}
							// The scroll itself takes the rest of delay, 7300 ms in the example
							// above.
							final int scrolltime=delay-time1;
							final Handler h = uiupdate;
							if (h != null) h.post(new Runnable() {
								public void run()
								{
									// Animates scrollY to the end of the scroll range.
									ObjectAnimator o = ObjectAnimator.ofInt(scroll, "scrollY", new int[] {scrollMax});
									// ObjectAnimator with one value animates scrollY from its
									// current value to scrollMax, run on the UI thread.
									o.setDuration(scrolltime);								  			
									o.start();																		
								}
							});										
						}
					},"WS-rss-scroll");
					scrollthread.start();
				}
			}			
		}			
	}

	
	
	/**
	 * True only when name, resolved against picture_path with .. and links followed, stays under
	 * picture_path. Example: base /data/pics and ../a.jpg resolve to /data/a.jpg and give false.
	 */
	private boolean isInsidePicturePath(String name) {
		try {
			File base = new File(String.valueOf(picture_path)).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			String basepath = base.getPath();
			// The trailing separator stops a sibling such as /data/pics2 from passing as a prefix
			// match of /data/pics.
			if (!basepath.endsWith(File.separator)) basepath = basepath + File.separator;
			return target.getPath().startsWith(basepath);
		} catch (IOException e) {
			// Any resolution error counts as outside.
			return false;
		}
	}

	/**
	 * Fades viewto in and the current frame out over their own durations; when the old frame's
	 * fade ends it is hidden, removed from content and replaced by viewto as posterlastview, and
	 * only then does the new frame's scroll start.
	 */
	private void crossfade(View viewto,int fadeout,int fadein) {
		
		this.viewto=viewto;
		
		viewto.setAlpha(0f);
		viewto.setVisibility(View.VISIBLE);		
		viewto.animate().alpha(1f).setDuration(fadein).setListener(null);;
				
		if (posterlastview!=null) {
			posterlastview.animate().alpha(0.0f).setDuration(fadeout).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					posterlastview.setVisibility(View.GONE);
					content.removeView(posterlastview);
					// Reads the field rather than the parameter, so the view from the latest
					// crossfade call is recorded.
					posterlastview=Player_rss_poster_base.this.viewto;
					Scroll(delay);
				}
			});		
		} else {
			// With no earlier frame the new one becomes current at once and starts scrolling.
			posterlastview=this.viewto;
			Scroll(delay);
		}				
	}

	

	// Goes through all webviews in player and removes them from there
	public void removeWebviews(ViewGroup vg) {
	    // Depth-first over the tree; each WebView found is detached from its parent, emptied and
	    // destroyed.
	    for (int i=0; i<vg.getChildCount(); i++) {
	        View child = vg.getChildAt(i);
	        if (child instanceof ViewGroup) {
	            removeWebviews((ViewGroup) child);
	        } else {
	            if (child != null) {
	                if (child instanceof WebView) {
	                    ((ViewGroup)child.getParent()).removeView(child);
	                    ((WebView)child).removeAllViews();
	                    ((WebView)child).destroy();
	                }
	            }
	        }
	    }
	}

	/**
	 * Teardown order: base close, then item cleared, WebViews destroyed before all content views
	 * go, then stop() to end the map and frame loops, uiupdate cleared so pending frame and scroll
	 * threads skip posting, then slideshows, videos and the clock timer stopped.
	 */
	@Override
	public void Close()
	{
		super.Close();
		Eventlog.Logerror(4, "ui.Player Player_rsspos", "poster Close() after screen close");
		
		item=null;
		
		// WebViews are destroyed while they can still be reached from content; after
		// removeAllViews they could not be found this way.
		removeWebviews(content);
		
		content.removeAllViews();

		scrollthread=null;
		scroll=null;
		stop();
		// Cleared after stop(); background threads test their local copy for null before posting.
		uiupdate=null;
		
		// Slideshows and videos are stopped after uiupdate is cleared; the lists stay filled.
		int itemssize = slideshows.size();
		for (int i = 0; i < itemssize; i++) {
			slideshows.get(i).stop();
		}
		
		itemssize = videos.size();
		for (int i = 0; i < itemssize; i++) {
			videos.get(i).stop();
		}
		
		// The clock timer is cancelled last; Timer.cancel does not interrupt a tick already
		// running, which may still post one update.
		if (clocktimer!=null) {
			try {
				clocktimer.cancel();				
			} catch (Exception e) {
				Eventlog.Logerror(0, "ui.Player Player_rsspos", "Close()", e.getMessage(), e, 0, 0);				
			}
		}
	}

	
	/**
	 * Downloads a news picture into picture_path and shows it in its ImageView. widthincm carries
	 * the pixel decode width from NewsScreen_orig.
	 */
	private class DownloadNewsImage extends AsyncTask<String, String, String>{
    	private String url,filename;
		private ImageView imgMessage;
		private int picwidth;
		private Bitmap bitmap;
    	
		public DownloadNewsImage(String url, String filename, ImageView imgMessage,int widthincm) {
			this.url=url;
			this.filename=filename;
			this.imgMessage=imgMessage;
			this.picwidth=widthincm;
		}
		
		@Override
		protected String doInBackground(String... f_url) {  	   
	    	try {
				// The same path check as NewsScreen_orig; a name resolving outside picture_path is
				// refused before any download.
				if (!isInsidePicturePath(filename)) {
					Eventlog.Logerror(1, "ui.Player Player_rsspos", "DownloadNewsImage", "filename:" + filename);
					return "error";
				}
				Utilsnet.DownloadFile(new URL(url), picture_path + "/"+filename);	    			
    			// Decoding also runs off the UI thread; onPostExecute only sets the result.
    			bitmap = Utilgfx.decodeSampledBitmapFromFile(picture_path + "/"+filename,this.picwidth);
			} catch (MalformedURLException e) {
	    		Eventlog.Logerror(1, "ui.Player Player_rsspos", "MalformedURLException", "url:" + url);
				return "error";	    	    
			}			
        return null;
		}    
		
		@Override
		protected void onPostExecute(String file_url) {	    	
	    	// Runs on the UI thread. It uses this task's own bitmap, not the result
	    	// string.
	    	if (bitmap!=null) imgMessage.setImageBitmap(bitmap);
		}
	}

    
	/**
	 * Supplies the news list for NewsScreen_orig; this implementation returns null, so Prepare
	 * ends in onPrepError for items that are not posters.
	 */
	protected ArrayList<NewsReaderItem> getDataItems(Playeritem item) {
		return null;
	}

	// Currently does no work: produces no layout and does nothing afterwards.
	private class PrepareAsync extends AsyncTask<String, Void, LinearLayout> {
		@Override
		protected LinearLayout doInBackground(String... params) {
			return null;
		}
	
		@Override
		protected void onPostExecute(LinearLayout result) {
		}
	}

	/**
	 * Decodes an image file off the UI thread and sets it on imgItem. value[0] is the file path
	 * and value[1] the decode width as a decimal string.
	 */
	private class LoadImage extends AsyncTask<String, Void, Bitmap> {
	    private ImageView imgItem;

	    public LoadImage(ImageView imageView) {
	        imgItem = imageView;
	    }

	    @Override
	    protected Bitmap doInBackground(String... value) {
	    	String fn = value[0];
	    	int inessize = Integer.parseInt(value[1]) ;
	        Bitmap result = null;
	        try {
				result = Utilgfx.decodeSampledBitmapFromFile(fn, inessize);
			} catch (OutOfMemoryError e) {
				// After OutOfMemoryError the worker pauses 5 s and returns null; onPostExecute
				// then fails on the null result inside its try, logs it, and leaves the image
				// unchanged.
				Eventlog.Logerror(0, "ui.Player Player_rsspos", "OutOfMemory error" + fn, e.getMessage());
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				Eventlog.Logerror(0, "ui.Player Player_rsspos", "setImage()" + fn, e.getMessage());
			}
	        return result;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	Eventlog.Logerror(null, "ui.Player Player_rsspos", "onPostExecute");
			try {
				Eventlog.Logerror(null, "ui.Player Player_rsspos", "result dim:" + result.getWidth() + "x" + result.getHeight());
				imgItem.setImageBitmap(result);
			} catch (Exception e) {
				Eventlog.Logerror(0, "ui.Player Player_rsspos", "LoadImage.onPostExecute", e.getMessage());
			}
	    }
	}

	/**
	 * One news entry for NewsScreen_orig. Title and message are cleaned on construction; header
	 * and footer fields are optional.
	 */
	public class NewsReaderItem {
		private String title;
		private String message;
		private String imagefilename;
		private String imagecontenturl;
		private String headertext;
		private String footertext;
		/**
		 * 1 is the start value: NewsScreen_orig applies a header or footer color only when it is
		 * <= 0.
		 */
		private int headercolor = 1;
		private int footercolor = 1;
		
		public NewsReaderItem(String pTitle, String pMessage, String pImage) {
			// &nbsp; is replaced before &nbsp so no stray semicolon is left: A&nbsp;B becomes A B.
			// A null title or message throws here.
			title = pTitle.replace("&nbsp;", " ").replace("&nbsp", " ");
			message = pMessage.replace("&nbsp;", " ").replace("&nbsp", " ");
			imagefilename = pImage;
			if (title.endsWith("\n\r"))
				title = title.substring(0, title.length()-2);
			if (message.endsWith("\n\r"))
				message = message.substring(0, message.length()-2);
			title = title.trim();
			message = message.trim();
		}
		
		public void setHeadertext(String pHeadertext) { headertext = pHeadertext; }
		
		public void setFootertext(String pFootertext) { footertext = pFootertext; }
	
		public void setHeaderbgcolor(int pHeadercolor) { headercolor = pHeadercolor; }
		
		public void setFooterbgcolor(int pFootercolor) { footercolor = pFootercolor; }
		
		public String getTitle() { return title; }
		public String getMessage() { return message; }
		public String getImagefilename() { return imagefilename; }
		public String getHeadertext() { return headertext; }
		public String getFootertext() { return footertext; }
		public int getHeaderbgcolor() { return headercolor; }
		public int getFooterbgcolor() { return footercolor; }
		
		public void setImagecontenturl(String pImagecontenturl) { imagecontenturl = pImagecontenturl; } 
		public String getImagecontenturl() { return imagecontenturl; } 
	}

}
