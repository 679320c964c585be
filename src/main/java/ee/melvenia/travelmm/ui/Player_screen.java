/*
 * Builds and times one on-screen item as an Android RelativeLayout: the constructor reads the
 * Playeritem's theme and size, PrepareHeaderFooter adds a header, a footer and a background image
 * or looping muted video around a content area, and start() announces the item and arms an end
 * timer. Prepare() runs a watchdog thread and may load a resume position from Usage, which
 * startshowendcountdown later subtracts from the play time. The PREPCOMPLETE, BGPREPCOMPLETE and
 * PREPCANCEL flags are shared by the watchdog thread, the video callbacks and the UI thread.
 * Results reach the owner only through the ScreenEventListener set with setScreenEventListener.
 * Close() stops the video and timer, releases cached bytes and unregisters the receiver that the
 * constructor registered.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.VideoView;

import ee.melvenia.travelmm.lib.DownloadContentItem;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.PlayeritemSlideshow;
import ee.melvenia.travelmm.lib.Usage;
import ee.melvenia.travelmm.obj.UsageEvent;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Layouttype;
import ee.melvenia.travelmm.yld.Utilgfx;

import java.io.File;
import java.util.EventListener;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class Player_screen {
	
	public int status=0;

	private static final String TAG = "Player_screen";
	
	private String bgvideopath;
	/**
	 * Stays -1 until setSlot is called after construction.
	 */
	private int myslot=-1;
	private int switcheffect=0;
	
	public int getSwitcheffect() {
		return switcheffect;
	}

	/**
	 * Must be called after the constructor, because it reads item. The app-wide effect string from
	 * AppState is parsed first and an item value of 0 or more overrides it. If parsing fails, the
	 * error is logged and the earlier value stays, so a failed parse with item.Switcheffect -1
	 * leaves 0.
	 */
	public void setSlot(int slot){
		myslot=slot;
		
		if(ap.switcheffect!=null)
			if(ap.switcheffect.length()>0)
				try{
					switcheffect=Integer.parseInt(ap.switcheffect);
					
				}
				catch(Exception e){Eventlog.Logerror(0,"setSlot error:", e.getMessage());}
		if(item.Switcheffect>=0)switcheffect=item.Switcheffect;
	}
	
	/**
	 * Resume offset in milliseconds, filled by Prepare() from an interrupted usage event;
	 * startshowendcountdown converts it to whole seconds and shortens the timer by that much.
	 */
	private int resumetime=0;
	public int getResumetime() {
		return resumetime;
	}

	public void setResumetime(int resumetime) {
		this.resumetime = resumetime;
	}

	public static final String PLAYINFO="PLAYINFO";
	
	public long ID;
	public boolean FULLSCREEN=false;
	public boolean useonevideoplayer=false;
	private int portrait=0;
	private int extrawidenarrow=0;
	private int small=0;
	protected boolean isPortrait = false;
	public boolean isBackgroundimage=false;
	protected TextView txtHeader;
	protected TextView txtFooter;
	protected final int imgHeaderID=1;
	protected final int imgFooterID=2;
	protected final int txtHeaderID=3;
	protected final int txtFooterID=4;
	protected final int contentID=5;
	protected int ThemeID=1;
	protected int Themecolor=Color.BLACK;
	protected int ThemecolorSecondary=Color.GRAY;
	protected int ThemecolorText=Color.WHITE;
	protected float Headerheight=0;
	protected float Footerheight=0;
	protected boolean COMPLETE=false;
	private boolean started=false;
	/**
	 * Multiplier on the item length in seconds when the end timer is scheduled, so 0.5 halves the
	 * play time.
	 */
	public float timecoef=1;
	private Timer showendtimer=null;


	/**
	 * Receives prepare, error and completion events; it may be null, and every call site checks
	 * for that.
	 */
	protected ScreenEventListener screeneventlistener = null;
	/**
	 * Set outside the shown code when content preparation ends; the watchdog, the background-video
	 * prepared callback and Close() all read it.
	 */
	protected boolean PREPCOMPLETE = false;
	/**
	 * Starts true and is set false only when a background video must be prepared, then back to
	 * true in that video's onPrepared.
	 */
	protected boolean BGPREPCOMPLETE = true;
	/**
	 * Set by cancel() and Close() so the watchdog loop exits without reporting onError.
	 */
	protected boolean PREPCANCEL = false;
	private boolean shutdowntimerdisabled=false;

	/**
	 * Callbacks from a screen to its owner; onComplete comes from the end timer and onError from
	 * the prepare watchdog in this class.
	 */
	public interface ScreenEventListener extends EventListener {
		public void onPrepared();

		public void onError();

		public void onPrepError();

		public void onComplete();

		public void onClosed();
		
		public void onLoop();

		public void onStop();
	}	

	protected int height;
	private VideoView video=null;
	protected GradientDrawable gd_header_footer;
	private Uri videouri;

	protected int width;
	public RelativeLayout.LayoutParams layoutparam;
	public RelativeLayout screen;
	public Playeritem item;
	protected Context mycontext;
	protected RelativeLayout content;
	private AppState ap;
	protected String picture_path;
	private float textSize=10;
	
	public void setAlpha(float alpha){
		
		screen.setAlpha(alpha);
	}
	
	public int getSlot(){return myslot;}
	
	/**
	 * The context must be the Activity itself, because the end timer casts it to Activity to reach
	 * the UI thread. Color.parseColor throws IllegalArgumentException on any theme colour string
	 * it cannot parse, so such an item fails here.
	 */
	public Player_screen(Context mycontext, Playeritem item, int width,
			int height) {

		this.mycontext = mycontext;
		ap=(AppState) mycontext.getApplicationContext();
		this.width = width;
		this.height = height;
		
		Eventlog.Logerror(null, TAG, "dim: "+width+"x"+height);

		
		// Must run before the header heights below, because it sets isPortrait.
		calcDimensions();
		this.item = item;
		ThemeID=item.ThemeID;
		FULLSCREEN=item.Fullscreen;
		
		Eventlog.Logerror("Player_screen","FS set item:" + item.ItemID+" to fullscreen:"+FULLSCREEN+
				" dim: "+width+"x"+height);
		
		Themecolor=Color.parseColor(item.ThemeColor);
		ThemecolorSecondary=Color.parseColor(item.ThemeColorSecondary);
		ThemecolorText=Color.parseColor(item.ThemeColorText);
		
		// A fullscreen item takes the app's full size from AppState and ignores the width and
		// height passed in.
		if (FULLSCREEN)
			layoutparam = new RelativeLayout.LayoutParams(ap.fullwidth,
					ap.fullheight);
		else {
			layoutparam = new RelativeLayout.LayoutParams(width, height);
		}

		screen = new RelativeLayout(this.mycontext);
		if(
			this.item.TypeID==Itemtype.SPLASHLOADING
			
		)
			screen.setBackgroundColor(Color.BLACK);
		else
			if(		
				this.item.TypeID==Itemtype.PLAYERVIDEO ||
				myslot>=100
					
			)
				screen.setBackgroundColor(Color.TRANSPARENT);	
		else
			screen.setBackgroundColor(Themecolor);
		
		// Heights are fractions of the screen height; a landscape 1080 px screen gets a 151.2 px
		// header and a 54 px footer.
		if(isPortrait){
			Headerheight = this.height*0.1f;
			Footerheight = this.height*0.05f;
		}
		else{
			Headerheight = this.height*0.14f;
			Footerheight = this.height*0.05f;
		}

		// The sample letters are measured against the shorter side, so header and footer text
		// scales with the smaller dimension.
		textSize=Utilgfx.getTextSize("ABCDEFGHIJKLMNOPQRSTUVXYZÖÜÕZ",Math.min(this.width, this.height),Math.min(this.width, this.height),Typeface.DEFAULT);

		if(Build.MODEL.contains("BRAVIA 4K GB")) textSize*=0.6f;

		picture_path = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).toString();
		
		
		// The receiver registered here is unregistered in Close(), so every constructed screen
		// should be closed.
		IntentFilter filter = new IntentFilter("ITEMTRIGGER_ANYTOUCH");
		touchreceiver=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
			}
		};
		
		mycontext.registerReceiver(touchreceiver, filter);

	}
	private BroadcastReceiver touchreceiver;

	/**
	 * Starts a background video if one was set up, then broadcasts PLAYINFO with the item UID, the
	 * elapsedRealtime start and a duration in seconds, where a length of 0 is sent as 5.
	 */
	protected void start() {

		if(video!=null)video.start();

		if(item.TypeID!=Itemtype.SLIDESHOW){
			Intent intent = new Intent(PLAYINFO);
			intent.putExtra("ItemUID", item.ItemUID);
			intent.putExtra("Start", SystemClock.elapsedRealtime());
			int len=0;
			if(item.Lenght==0)len=5; else len=item.Lenght;
			intent.putExtra("Duration", item.TypeID == Itemtype.SLIDESHOW ? 30 : len);
			mycontext.getApplicationContext().sendBroadcast(intent);
		}

		// The countdown is armed only once per screen, because started stays true; splash,
		// infinite and slideshow items, and screens with the shutdown timer disabled, get no end
		// timer from here.
		if (item.TypeID!=Itemtype.SPLASH&&
				item.TypeID!=Itemtype.SPLASHLOADING&&
				!started && !item.Infinite && 
				item.TypeID != Itemtype.SLIDESHOW && !shutdowntimerdisabled)
		{
			startshowendcountdown();
		}

		
	}
	
	
	/**
	 * Play time in seconds is the item length, or 5 when the length is 0; a slideshow multiplies
	 * it by the slide length, so 0 and 4 give 20 s. A resume offset of 12000 ms on a 30 s item
	 * leaves 18 s.
	 */
	public void startshowendcountdown(){

		int duration = item.Lenght == 0 ? 5 : item.Lenght;

		if (item.TypeID == Itemtype.SLIDESHOW){
			PlayeritemSlideshow se = (PlayeritemSlideshow) item;
			duration = duration * se.slidelenght;
		}

		int corr=0;
		if(resumetime>0) corr=resumetime/1000;
		duration=duration-corr;

		// A cancelled java.util.Timer cannot be scheduled again, so a new one is always created
		// and any earlier one is cancelled first.
		if(showendtimer!=null){
			showendtimer.cancel();
		}

		started = true;
		Eventlog.Logerror(TAG, "startshowendcountdown() showduration:"+duration);
		showendtimer = new Timer("WS-showend-item-"+
				((item != null) ? item.ItemID : ("splash:"+item.TypeID)));
		// The delay is (int)(duration*timecoef) seconds in milliseconds, with 1500 ms added for
		// PLAYERVIDEO; duration 10 and timecoef 1.5 give 15000 ms, or 16500 ms for a video item.
		showendtimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
						  ((Activity) mycontext).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// The timer thread posts here to the UI thread, where the
									// Handler below gets a Looper and the listener may touch
									// views. COMPLETE keeps onComplete to a single call even if
									// another path has already marked the item complete.
									if(!COMPLETE){
										COMPLETE=true;
										try{
										// stop() runs 500 ms after onComplete, so the listener
										// acts before the background video is stopped.
										new Handler().postDelayed(new Runnable() {
											  @Override
											  public void run() {
												  stop();

											  }
										}, 500);
										}catch(Exception e){}
										Eventlog.Logerror(4,TAG, "showendtimer triggers item" + item.ItemID+" typeid:"+item.TypeID, "", item.ItemID, item.ItemchildID);
										if(item.TypeID == Itemtype.PLAYERVIDEO)
											Eventlog.Logerror(0,TAG, "Videoplayer completed by showendtimer", "item" + item.ItemID);

										if (screeneventlistener != null) {
											screeneventlistener.onComplete();
										}
									}
								}
							});
			}
		}, (int) ((duration) * timecoef)*1000+(item.TypeID == Itemtype.PLAYERVIDEO ? 1500:0));

	}

	/**
	 * Only cancels the timer; because started stays true, start() will not rearm it, and resuming
	 * needs an explicit startshowendcountdown call.
	 */
	protected void pause() {
		if (showendtimer != null)
			showendtimer.cancel();
	}

	/**
	 * Clears the video reference so a later Close() does not stop the same video again.
	 */
	protected void stop() {
		Eventlog.Logerror(4,TAG, "stop()", "");

		if (video != null) {
			Eventlog.Logerror(4,TAG, "stop() bgvideo.stopPlayback()", "");
			video.stopPlayback();
			video=null;
		}

	}

	/**
	 * Unlike Cancel(), which only logs, this cancels the end timer and ends the watchdog without
	 * an error.
	 */
	public void cancel() {
		
		if (showendtimer != null)
			showendtimer.cancel();
		
		PREPCANCEL = true;

	}

	/**
	 * The watchdog waits 1 s on the calling thread's Handler, then a new thread polls every 100 ms
	 * for up to 60 s for WEBVIEW items and 5 s for others. It sends onError only on timeout
	 * without completion or cancel, so a normal item gets about 6 s in total.
	 */
	protected void Prepare() {
		
		// watchdog: reports an error when preparation does not finish in time
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				new Thread(new Runnable() {

					@Override
					public void run() {

						if (item != null) {
								

							float timeout = (item.TypeID==Itemtype.WEBVIEW)? 60 : 5; 
							float i = 0;
							// Each pass adds 0.1 to the counter and sleeps 100 ms, so the counter
							// tracks elapsed seconds; an interrupted sleep just continues the
							// loop.
							while (!PREPCOMPLETE && i < timeout &&  !PREPCANCEL && item!=null) {
								i = i + 0.1f;
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
							}

							if (i >= timeout && !PREPCOMPLETE && !PREPCANCEL) {
								Eventlog.Logerror(null, TAG,
										"Prepare timeout exceeded " + timeout
												+ "seconds");
								if (screeneventlistener != null)
									screeneventlistener.onError();
							}
						}
					}
				}).start();
			}
		}, 1000);
		
		
		// Duration() is in milliseconds and Lenght in seconds; 12000 ms on a 30 s item gives 12 <
		// 30, so playback resumes at 12000 ms and the event is cleared. A position at or past the
		// length is logged and ignored.
		if(item.getResume()){
			
			UsageEvent ue = Usage.getInterruptedEvent(myslot, item);
			if (ue != null) {
				if (ue.Duration() / 1000 < item.Lenght) {
					resumetime = ue.Duration();
					Usage.clearEvent(ue);
				} else {
					Eventlog.Logerror(0,TAG, "item:" + item.ItemID
							+ " resume position(" + ue.Duration()
							+ "ms) is greater than lenght(" + item.Lenght
							+ "s)");
				}
			} else {
				Eventlog.Logerror(0,TAG, "item:" + item.ItemID
						+ " no inpterruptedevent found");
			}
		}
	}

	/**
	 * Does nothing unless both sizes are positive. The fixed view ids 1 to 5 let the content area
	 * be placed below the header and above the footer within the same RelativeLayout.
	 */
	protected void PrepareHeaderFooter() {

		if (width > 0 && height > 0) {

			ImageView img;

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			
			content=new RelativeLayout(mycontext);
			content.setId(contentID);
			
			img = new ImageView(mycontext);
			img.setId(imgHeaderID);

			File imgfile = null;
			int imgpos=0;
			String imgfilename=null;
			// A header image is chosen at random from the list; if it is already in the Downloads
			// directory it is decoded in the background and pinned to the top. Otherwise a
			// download is requested and no header view is added on this pass. Header text is used
			// only when the list is empty or missing.
			if (item.HeaderImages != null && item.HeaderImages.length() > 0) {

				// vali suvaline
				Random rand = new Random();

				imgpos = rand.nextInt(item.HeaderImages.length());
	
				Eventlog.Logerror(null,TAG, "img Generated: " + imgpos
						+ " max lenght:" + item.HeaderImages.length());

				try {
					imgfilename = item.HeaderImages.getString(imgpos);
					Eventlog.Logerror(null,TAG, "img filaname:" + imgfilename);
					
					imgfile = new File(picture_path, imgfilename);
	
				} catch (JSONException e) {
					Eventlog.Logerror(0,"Player_screen", "NewsScreen",e.getMessage());
				}
				if (imgfile.exists()) {

					
					img.setScaleType(ScaleType.CENTER_CROP);
					RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					
					new LoadImage(img).execute(picture_path +"/"+imgfilename,""+width);

					flp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					screen.addView(img, flp);

				} else {
					DownloadContentItem downloader = new DownloadContentItem(
							mycontext, item.HeaderImages);
				}
			}
			else
				if(item.Headertext!=null && !item.Headertext.isEmpty())
					createCustomHeader();

			// Footer image selection mirrors the header: a random existing file is pinned to the
			// bottom, a missing one triggers a download, and text is the fallback.
			ImageView footerimg = new ImageView(mycontext);
			footerimg.setId(imgFooterID);
			if (item.FooterImages != null && item.FooterImages.length() > 0) {

				// vali suvaline
				Random rand = new Random();

				imgpos = rand.nextInt(item.FooterImages.length());
	
				Eventlog.Logerror(null,TAG, "img Generated: " + imgpos
						+ " max lenght:" + item.FooterImages.length());
				imgfile=null;
				try {
					imgfilename = item.FooterImages.getString(imgpos);
					Eventlog.Logerror(null,TAG, "img filaname:" + imgfilename);
					
					imgfile = new File(picture_path, imgfilename);
	
				} catch (JSONException e) {
					Eventlog.Logerror(0,"Player_screen", "NewsScreen",e.getMessage());
				}
				if (imgfile.exists()) {

					RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					

					footerimg.setScaleType(ScaleType.CENTER_CROP);
					
					new LoadImage(footerimg).execute(picture_path +"/"+imgfilename,""+width);
					
					flp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					
					screen.addView(footerimg, flp);

				} else {
					DownloadContentItem downloader = new DownloadContentItem(
							mycontext, item.FooterImages);
				}

			}
			else
				if(item.Footertext!=null&&!item.Footertext.isEmpty()){
					createCustomFooter();
				}

			// Video items get no background. A bitmap already held by the item takes priority over
			// the BackgroundImages list.
			if(item.TypeID!=Itemtype.PLAYERVIDEO)
			if(item.Backgroundimage!=null){
				
				ImageView bgimg=new ImageView(this.mycontext);
				bgimg.setImageBitmap(item.Backgroundimage);
				bgimg.setScaleType(ScaleType.CENTER_CROP);
				RelativeLayout.LayoutParams layoutParamscnt;
				layoutParamscnt=new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				content.addView(bgimg,layoutParamscnt);
				isBackgroundimage=true;
			}
			else if (item.BackgroundImages != null
					&& item.BackgroundImages.length() > 0) {
				Eventlog.Logerror(null,TAG, "item.BackgroundImages:" + item.BackgroundImages);
				// vali suvaline
				Random rand = new Random();
				
				imgpos = rand.nextInt(item.BackgroundImages.length());
				
				Eventlog.Logerror(null,TAG, "img Generated: " + imgpos
						+ " max lenght:" + item.BackgroundImages.length());

				imgfilename=null;
				imgfile=null;
				try {
					imgfilename = item.BackgroundImages.getString(imgpos);
					Eventlog.Logerror(null,TAG, "img filename:" + imgfilename);
					imgfile = new File(picture_path, imgfilename);
					
				} catch (JSONException e) {
					Eventlog.Logerror(0,"Player_screen", "NewsScreen",e.getMessage());
				}
				if (imgfile.exists()) {
					
					Eventlog.Logerror(null,TAG, "imgfile exists");
					
					// Files ending in .mp4 become a full-size background VideoView, and any other
					// file is decoded as an image.
					if(!imgfile.toString().endsWith(".mp4")){

						ImageView bgimg=new ImageView(this.mycontext);
						
						new LoadImage(bgimg).execute(picture_path +"/"+imgfilename,""+width);
						
						bgimg.setScaleType(ScaleType.CENTER_CROP);
						RelativeLayout.LayoutParams layoutParamscnt;
						layoutParamscnt=new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						content.addView(bgimg,layoutParamscnt);
						isBackgroundimage=true;
					}
					else{

						// Cleared until onPrepared so the owner can tell that the background video
						// is not ready yet.
						BGPREPCOMPLETE = false;
						bgvideopath = imgfile.getAbsoluteFile().toString();

						video = new VideoView(mycontext);

						video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					        @Override
					        public boolean onError(MediaPlayer mp, int i, int i1) {
					        	if(mp!=null)
					        	{
					        		Eventlog.Logerror(null,TAG, "mp.reset");
					        		mp.reset();
					        	}
					        	else{
					        		Eventlog.Logerror(null,TAG, "mp==null");
					        	}
					        		
					        	Eventlog.Logerror(null,"Player_screen", "bgvideo return true onError");
					        	
					            return true;
					        }
					    });
						
					
						video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {

								Eventlog.Logerror(4,TAG, "bgvideo prepared()", "");
								// The background video plays muted. onPrepared is sent from here
								// only when the content side has already set PREPCOMPLETE.
								mp.setVolume(0f, 0f);

								BGPREPCOMPLETE = true;

										if (PREPCOMPLETE){
											if (screeneventlistener != null)
												screeneventlistener.onPrepared();
										}
									
						}
						});
						
						// Restarting in the completion callback makes the background video loop.
						video.setOnCompletionListener(new OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								// background video loops
								Eventlog.Logerror(4,TAG, "start bgvideo completed new start", "");
								mp.start();
							}
						});
						
						if(video!=null){
							videouri = Uri.parse(bgvideopath);
							Eventlog.Logerror(4,TAG, "start bgvideo prepare", "");
							video.setVideoURI(videouri);
						} 
						RelativeLayout.LayoutParams layoutParamscnt;
						layoutParamscnt=new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						
						layoutParamscnt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						layoutParamscnt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						layoutParamscnt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						layoutParamscnt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						
						content.addView(video,layoutParamscnt);
						isBackgroundimage=true;
						
					}
				} else {
					Eventlog.Logerror(null,TAG, "imgfile doesnt exists");
					DownloadContentItem downloader = new DownloadContentItem(
							mycontext, item.BackgroundImages);
				}

			}


			// The content area sits above the footer image or footer text when one exists,
			// otherwise it reaches the bottom edge. txtFooter is null when no text footer was
			// made, and a failed createCustomHeader leaves txtHeader null, which selects the
			// parent-edge rule for that side.
			if (item.FooterImages != null && item.FooterImages.length() > 0)
				lp.addRule(RelativeLayout.ABOVE, footerimg.getId());
			else
				if (item.Footertext!=null && txtFooter!=null) 
					lp.addRule(RelativeLayout.ABOVE, txtFooter.getId());
			else
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			Eventlog.Logerror(null,TAG, "footer rules applied");

			if (item.HeaderImages != null && item.HeaderImages.length() > 0)
				lp.addRule(RelativeLayout.BELOW, img.getId());
			else 
				if (item.Headertext!=null && txtHeader!=null)
					lp.addRule(RelativeLayout.BELOW, txtHeader.getId());
			else
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			Eventlog.Logerror(null,TAG, "header rules applied");

			screen.addView(content, lp);
			
			// Replaces the background colour set in the constructor, so the theme colour shows
			// only on screens that never run this method.
			screen.setBackgroundColor(Color.TRANSPARENT);
			
		}
	}

	/**
	 * Builds a centred text header of Headerheight pixels at the top; the gradient drawable, when
	 * set, replaces the plain background colour. Any exception is logged and the header is left
	 * out.
	 */
	protected void createCustomHeader() {

		try{
			Eventlog.Logerror(null,TAG, "create custom header, color:" +item.Headerbgcolor+" text:"+item.Headertext);
			txtHeader = new TextView(mycontext);
			txtHeader.setId(txtHeaderID);
			LayoutParams lp = new LayoutParams(
					LayoutParams.MATCH_PARENT, (int) Headerheight);
			int bgcolor=0;
			if(item.Headerbgcolor<=0) bgcolor=item.Headerbgcolor;
			else bgcolor=Color.BLACK;
			txtHeader.setBackgroundColor(bgcolor);
			if (gd_header_footer != null)
				txtHeader.setBackground(gd_header_footer);
			if (item.Headertext != null) {
				txtHeader.setText(item.Headertext);
				txtHeader.setTextColor(ThemecolorText);
				txtHeader.setGravity(Gravity.CENTER);
				
				Eventlog.Logerror(null,TAG, "header:"+item.Headertext+" dim:"+width+"x"+height+" headerheight:"+Headerheight);
				txtHeader.setTextSize(textSize);
			}
			txtHeader.setGravity(Gravity.CENTER);
			txtHeader.setGravity(Gravity.CENTER);
			
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			screen.addView(txtHeader,lp);
		}
		catch(Exception e){
			Eventlog.Logerror(0,TAG,"createCustomHeader()",e.getMessage());
		}

	}

	/**
	 * The footer wraps its content height and uses 0.8 of the header text size; exceptions are
	 * only printed.
	 */
	protected void createCustomFooter() {

		try{
			txtFooter = new TextView(mycontext);
			txtFooter.setId(txtFooterID);
			
			Eventlog.Logerror(null,TAG, "create custom footer, color:" +item.Footerbgcolor+" text:"+item.Footertext);
			
			LayoutParams lp = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			int bgcolor=0;
			if(item.Footerbgcolor<=0) bgcolor=item.Footerbgcolor;
			else bgcolor=Color.BLACK;
			txtFooter.setBackgroundColor(bgcolor);
			if (gd_header_footer != null)
				txtFooter.setBackground(gd_header_footer);
			if (item.Footertext != null) {
				txtFooter.setText(item.Footertext);
				txtFooter.setTextColor(ThemecolorText);
				txtFooter.setGravity(Gravity.CENTER);
				txtFooter.setTextSize(textSize*0.8f);
			}
			txtFooter.setPadding(0, 0, 0, 0);
			txtFooter.setGravity(Gravity.CENTER);
			
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			screen.addView(txtFooter,lp);
				
		}catch(Exception e){e.printStackTrace();}
		

	}
	

	/**
	 * Sets the 0/1 flags read by Layout(): square counts as portrait, a width/height ratio above 2
	 * or below 0.5 is extra wide or narrow, and small means not both width > 640 and height > 400.
	 */
	private void calcDimensions() {
		portrait=width>height?0:1;
		extrawidenarrow=(((float)width/(float)height)>2||((float)width/(float)height)<.5)?1:0;
		small=(width>640 && height>400) ? 0:1;
		isPortrait = (1 == portrait ? true : false);
		
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The ifs cover every flag combination, so LANDSCAPE is kept only for normal landscape.
	 * 1920x1080 gives LANDSCAPE, 2560x1000 gives LANDSCAPEWIDE (ratio 2.56), and 600x1024 gives
	 * PORTRAITSMALL because 600 is not above 640.
	 */
	public Layouttype Layout() {
		Layouttype lt = Layouttype.LANDSCAPE;

		if (portrait == 1 && extrawidenarrow == 0 && small == 0)
			lt = Layouttype.PORTRAIT;
		if (portrait == 1 && extrawidenarrow == 0 && small == 1)
			lt = Layouttype.PORTRAITSMALL;
		if (portrait == 1 && extrawidenarrow == 1)
			lt = Layouttype.PORTRAITNARROW;
		if (portrait == 0 && extrawidenarrow == 0 && small == 0)
			lt = Layouttype.LANDSCAPE;
		if (portrait == 0 && extrawidenarrow == 0 && small == 1)
			lt = Layouttype.LANDSCAPESMALL;
		if (portrait == 0 && extrawidenarrow == 1)
			lt = Layouttype.LANDSCAPEWIDE;

		return lt;
	}

	public void Cancel() {
		Eventlog.Logerror(4, "Player_screen", "Cancel()", null);

	}

	/**
	 * Can be called more than once: the cached bytes are subtracted from Main.CACHEDSIZE once and
	 * then released, and the video and timer checks skip work already done.
	 */
	public void Close() {
		
		Eventlog.Logerror(4, "Player_screen", "Close()", null);
		
		if(item!=null)
			if(item.getCachedbytes()!=null){
				Main.CACHEDSIZE-=item.getCachedbytes().length;
				item.nullCachedbytes();
			}
		
		if (video != null) {
			Eventlog.Logerror(4,TAG, "Close()", "video.stopPlayback()");
			video.stopPlayback();
		
			video=null;
		}
		else{
			Eventlog.Logerror(4,TAG, "Close()", "video==null");
		}
		
		// Marks an unfinished preparation as cancelled so the watchdog thread ends without
		// reporting onError.
		if(!PREPCOMPLETE){
			PREPCANCEL=true;
		}
		
		if(showendtimer!=null){
			showendtimer.cancel();
		}
		// A second unregister throws IllegalArgumentException, which is ignored here.
		try{
			mycontext.unregisterReceiver(touchreceiver);
		}catch(IllegalArgumentException e){
			//already unregistered
		}catch(Exception e){
			Eventlog.Logerror(0, "Player_screen", "Close()",null,e,item.ItemID,0);
		}
	}
	
	public void setShutdowntimerdisabled(boolean shutdowntimerdisabled) {
		this.shutdowntimerdisabled = shutdowntimerdisabled;
	}
	
	public void setScreenEventListener(ScreenEventListener listener) {
		screeneventlistener = listener;
	}

	/**
	 * Decodes an image file on a background thread and sets it on the given view. args[0] is the
	 * file path, and args[1] is the required width as a decimal string.
	 */
	private class LoadImage extends AsyncTask<String, Void, Bitmap> {



	    private ImageView imgItem;

	    public LoadImage(ImageView imgItem) {
	        this.imgItem = imgItem;
	    }

	    @Override
	    protected Bitmap doInBackground(String... args) {
	        int reqwidth = Integer.parseInt(args[1]);
	        Bitmap bitmap = null;
	        // On OutOfMemoryError the worker sleeps 5 s and returns null, so that view stays
	        // empty.
	        try {
	            bitmap = Utilgfx.decodeSampledBitmapFromFile(args[0],reqwidth);
	        } catch (OutOfMemoryError e) {
	            //not enough memory for bitmap at the moment
	        	Eventlog.Logerror(0,TAG, "OutOfMemory error"+args[0],e.getMessage());
	            try {
	                Thread.sleep(5000);
	            } catch (InterruptedException e1) {

	            }
	        } catch (Exception e){
	        	Eventlog.Logerror(0,TAG, "setImage()"+args[0],e.getMessage());
	        }
	        return bitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        try {
	        	Eventlog.Logerror(null,TAG, "onPostExecute");
	        	// A null bitmap throws here, and the catch logs it, so the ImageView keeps no
	        	// image.
	        	Eventlog.Logerror(null,TAG, "result dim:"+bitmap.getWidth()+"x"+bitmap.getHeight());
	            imgItem.setImageBitmap(bitmap);
	            
	        } catch (Exception e) {
	        	Eventlog.Logerror(0,TAG, "LoadImage.onPostExecute",e.getMessage());
	        }
	    }

	}
	
}
