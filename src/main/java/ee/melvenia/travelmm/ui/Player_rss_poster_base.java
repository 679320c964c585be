package ee.melvenia.travelmm.ui;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.PlayeritemPoster;
import ee.melvenia.travelmm.lib.Weather;
import ee.melvenia.travelmm.obj.ItemState;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Utilgfx;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

/**
 * Poster type data player.
 */
public class Player_rss_poster_base extends Player_screen {

	private class Weatherdata {
		private String id;
		private Weather weather;

		public Weatherdata(String id, Weather weather) {
			this.id = id;
			this.weather = weather;
		}
	}

	protected static final String TAG = "ui.Player Player_rsspos";
	
	private LinearLayout ViewPREP;
	private int imagewidth, imageheight;
	private int image_lm, image_tm, image_rm, image_bm, title_lm, title_tm, title_rm, title_bm;
	private int message_lm, message_tm, message_rm, message_bm;
	private int onetitle_lm, onetitle_tm, onetitle_rm, onetitle_bm ;
	private int onemessage_lm, onemessage_tm, onemessage_rm, onemessage_bm;
	private float text_height_portrait, text_width_landscape;
	private float posterasc = 1;
	private float one_text_width_landscape, onetext_height_portrait;
	private Thread mapthread;
	
	private Handler uiupdate;
	
	private int titlestyle = R.style.RSStitle ;
	private int messagestyle = R.style.RSSmessage;
	private boolean cachemode;

	protected Bitmap messagebitmap;
	private GradientDrawable gd_news_background, gd_one_landscape, gd_one_portrait;
	private GradientDrawable gd_message_odd,gd_message_even,gd_onemessage;
	
	// CLOCKS
	private ArrayList<TextView> clockviews = new ArrayList<TextView>();
	private ArrayList<String> clockformats = new ArrayList<String>();
	private ArrayList<Player_screen> slideshows = new ArrayList<Player_screen>();
	private Timer clocktimer = null;

	private View viewto, posterlastview;
	private int image_lp=0,image_tp=0,image_rp=0,image_bp=0;
	private int ShowAtOnce = 1;
	private int PlaysAtRow = 1;
	private int delay;
	private boolean dataenabled = false;
	private ArrayList<WSVideoplayer> videos = new ArrayList<>();
    private ScrollView scroll;
    private AppState ap;
    private int lastscrolled = 0;
    private Thread scrollthread;
    private boolean onenews;
    private String mapkeyvisible = null;
    private int maplayervisible = -1;
	private boolean mapenabled = false;
	private String lastbcnid = "";

	private volatile boolean CLOSING = false;
	private int oid = 0;
	private String Hostdownload;

	private float textSize = 10;
	private ArrayList<Weatherdata> weatherdata = new ArrayList<>();

	public Player_rss_poster_base(Context context, Playeritem item, int width, int height) {
		super(context, item, width, height);
		// Random suffix for the map thread name, so threads from several poster instances can be
		// told apart.
		oid = new Random().nextInt(100000);
		uiupdate = new Handler();
		// Aspect ratio as a float, e.g. 1920x1080 gives about 1.78. A zero height gives Infinity,
		// not an exception.
		posterasc = (float) width / (float) height ;
		this.item =item;

		// The item must be a PlayeritemPoster. Its data is refreshed before ShowAtOnce and
		// PlaysAtRow are read.
		PlayeritemPoster playdata = (PlayeritemPoster) item;
		playdata.Refreshdata();
		Eventlog.Logerror(4,TAG, "POSTERASC:"+posterasc + " isPortrait:"+isPortrait);
		ap = (AppState) context.getApplicationContext();
		// Only POSTER items override the counts; other types keep one item at once and one per
		// row.
		if (item.TypeID == Itemtype.POSTER) {
			ShowAtOnce = playdata.ShowAtOnce;
			PlaysAtRow = playdata.PlaysAtRow;
		}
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
    	super.Prepare();
		Eventlog.Logerror(4,TAG, "poster prepare"); 
	    PlayeritemPoster playdata = (PlayeritemPoster) item;
	    mapenabled = playdata.getMapEnabled();
		// Text size is based on the shorter side, so it stays the same in portrait and landscape.
		int mbs = Math.min(width, height);
		textSize =  Utilgfx.getTextSize("ABCDEFGHIJKLMNOPQRSTUVXYZÖÜÕÄ",mbs,mbs,Typeface.DEFAULT) * 0.7f;
		if(Build.MODEL.contains("BRAVIA 4K GB")) textSize*= 0.58f; //decrease textsize for BRAVIA TV

	    // Exactly one item uses the single-news layout; any other count, including 0, uses the
	    // list layout.
	    if(ShowAtOnce==1){
			onenews = true; 
		}else { 
			onenews = false;
		}

		// layout is built only when theme setup succeeded
		boolean themeready = false;
		// All margins are truncated fractions of the width. For example, width 1080 in theme 1
		// gives a 378x378 image and a title left margin of 32.
		try{
			switch(ThemeID){
			case 1:
				// The height is also taken from the width, so the image box is always square.
				imagewidth = (int)((double)width  * ((double)0.35));  
	        	imageheight =(int) ((double)width  * ((double)0.35));
	        	image_lm = 0 ;
	        	image_tm = 0;
	        	image_rm = 0;
	        	image_bm = 0;
	        	title_lm = (int)((double)width * ((double)0.03));
	        	title_tm = (int)((double)width * ((double)0.02));
	        	title_rm = (int)((double)width * ((double)0.02));
	        	title_bm = 0;
	        	message_lm = (int)((double)width * ((double)0.03));
	        	message_tm = (int)(width*0.01f);
	        	message_rm = (int)((double)width * ((double)0.02));
	        	message_bm = (int)((double)width * ((double)0.03));
	        	onetitle_lm = (int)((double)width * ((double)0.03));
	        	onetitle_tm = (int)((double)width * ((double)0.04));
	        	onetitle_rm = (int)((double)width * ((double)0.03));
	        	onetitle_bm = 0;
	        	onemessage_lm = (int)((double)width * ((double)0.03));
	        	onemessage_tm = (int)(width*0.01f);
	        	onemessage_rm = (int)((double)width * ((double)0.03));
	        	onemessage_bm = (int)((double)width * ((double)0.03));
	        	// These four are fractions of the screen, not pixels.
	        	onetext_height_portrait = 0.4f;
	        	text_height_portrait = 0.4f;
	        	text_width_landscape = 0.75f;
	        	one_text_width_landscape = 0.40f;
	        	gd_news_background = new GradientDrawable(Orientation.BL_TR, new int[] {Color.parseColor("#C0000000"),Color.parseColor("#11000000")});
	    		gd_news_background.setDither(true);
	    		gd_one_landscape = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] {Color.parseColor("#88000000"),Color.parseColor("#FF000000")});
	    		gd_one_landscape.setDither(true);
	    		gd_one_portrait = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#88000000"),Color.parseColor("#FF000000")});
	    		gd_one_portrait.setDither(true);
	        	break;
	        case 2:
	        	imagewidth = (int)((double)width  * ((double)0.35));
	        	imageheight =(int) ((double)width  * ((double)0.35));
	        	image_lm = 0 ;
	        	image_tm = 0;
	        	image_rm = 0;
	        	image_bm = 0;
	        	title_lm = (int)((double)width * ((double)0.04));
	        	title_tm = (int)((double)width * ((double)0.03));
	        	title_rm = (int)((double)width * ((double)0.03));
	        	title_bm = 0;
	        	message_lm = (int)((double)width * ((double)0.04));
	        	message_tm = (int)(width*0.01f);
	        	message_rm = (int)((double)width * ((double)0.03));
	        	message_bm = (int)((double)width * ((double)0.04));
	        	onetitle_lm = (int)((double)width * ((double)0.04));
	        	onetitle_tm = (int)((double)width * ((double)0.06));
	        	onetitle_rm = (int)((double)width * ((double)0.03));
	        	onetitle_bm = 0;
	        	onemessage_lm = (int)((double)width * ((double)0.04));
	        	onemessage_tm = (int)(width*0.01f);
	        	onemessage_rm = (int)((double)width * ((double)0.03));
	        	onemessage_bm = (int)((double)width * ((double)0.04));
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
	    	   
	        	// With a background image the odd rows get a more transparent gradient.
	        	if(isBackgroundimage) gd_message_odd = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] {Color.parseColor("#8509071D"),Color.parseColor("#85072131")});
	    		else gd_message_odd = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] {Color.parseColor("#C009071D"),Color.parseColor("#C0072131")});
	    		gd_message_odd.setDither(true);
	    		gd_message_even = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] {Color.parseColor("#FF402282"),Color.parseColor("#FF5E97D1")});
	    		gd_message_even.setDither(true);
	    		// Header and footer share the even-row gradient; either may not exist.
	    		if(txtFooter!=null) txtFooter.setBackground(gd_message_even);
		    	if(txtHeader!=null) txtHeader.setBackground(gd_message_even);
	    		gd_onemessage = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#00000000"),Color.parseColor("#FF000000")});
	    		gd_onemessage.setDither(true);
	        	break;
	        // Any other theme keeps the current margins and drawables, but setup still counts as
	        // ready.
	        default:
	        	break;
	        }
			// Reached only if no exception was thrown above; otherwise no layout is built.
			themeready = true;
		}catch(Exception ex){
			Eventlog.Logerror(0, TAG, "Prepare" ,ex.getMessage());
			ex.printStackTrace();
			if(screeneventlistener!=null) screeneventlistener.onPrepError();
        }
		LinearLayout view = null;
		if(themeready){
        try {
			// A failure here is logged and leaves view null, which ends in onPrepError below.
			view = NewsScreen(null,isPortrait);
		}catch(Exception ex){
			Eventlog.Logerror(0, TAG, "Poster prepare", null, ex, item.ItemID, item.ItemchildID);
		}
		try{
		if(view!= null){
			if(mapenabled){
				mapthread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Polls once per second until the thread is interrupted or CLOSING is set;
						// CLOSING is volatile so a value set on another thread is seen here.
						while ( !Thread.interrupted()&&!CLOSING ) {
							PlayeritemPoster.Beaconitem bcon = ((PlayeritemPoster) item).getBeaconobject(ap.lastbeaconmac, ap.lastbeacontime);
							if (bcon != null) {
								// The layer is switched only when the beacon's layer differs from
								// the shown one, hiding the old layer before showing the new.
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
									// Map layers are looked up by the tag "layer" plus the layer
									// id.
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
								// Pointers are tagged with the beacon object id; the new pointer
								// is shown before the previous one is hidden.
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
									// With no beacon the map falls back to layer 0.
									// maplayervisible starts at -1, so the first pass without a
									// beacon also shows layer 0.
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
										maplayervisible = 0;
										if(lastbcnid !=null) {
											final View lastmappointer = ViewPREP.findViewWithTag(lastbcnid);
											if (lastmappointer != null) {
												((Activity) mycontext).runOnUiThread(new Runnable() {
													public void run() {
														lastmappointer.setVisibility(View.INVISIBLE);
													}
												});
											}
											// A null lastbcnid means no pointer is shown, so the
											// next beacon only shows its own pointer.
											lastbcnid = null;
										}
									}
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ev) {}
						} //while
					}
				}, "WS-poster-map-"+oid);
				mapthread.start();
			}


		}
		}catch(Exception ex){
			Eventlog.Logerror(0, TAG, "Prepare" ,ex.getMessage());
			ex.printStackTrace();
			if(screeneventlistener!=null) screeneventlistener.onPrepError();
		}
		}
		// The map thread above may already be running before ViewPREP is assigned here.
		if(view!=null){
	        ViewPREP = view;
	        PrepareHeaderFooter();
	        content.addView(ViewPREP);
	    	posterlastview = ViewPREP;
	    	//restore scrollview position
			ItemState item_state = ap.getItemstate(item.ItemID);
			Eventlog.Logerror(4,TAG, "get scroll view.getScrollY():"+item_state.ScrolledY);
			ViewGroup scrollableView = getScrollableView(content, null);
			if(scrollableView!=null){
				Eventlog.Logerror(4,TAG, "get scroll smooth view.getScrollY():"+item_state.ScrolledY);
				((ScrollView)scrollableView).smoothScrollBy( item_state.ScrolledX, item_state.ScrolledY);
			}else{
				Eventlog.Logerror(4,TAG, "get scroll smooth no view");
			}
	    	
	    	
	    	// PREPCOMPLETE is set before listeners are told the screen is prepared.
	    	PREPCOMPLETE = true;
	    	if(screeneventlistener!=null) screeneventlistener.onPrepared();
		}else{
			if(screeneventlistener!=null) screeneventlistener.onPrepError();
		}	
    }
	

}
