package ee.melvenia.travelmm.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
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
import ee.melvenia.travelmm.lib.Weather;
import ee.melvenia.travelmm.yld.Utilgfx;
import ee.melvenia.travelmm.yld.Utilsnet;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Poster screen that shows news items in timed frames. Each frame after the first is built off the
 * UI thread's schedule, crossfaded in, and then auto-scrolled.
 */
public class Player_rss_poster_base extends Player_screen {	

	protected Bitmap messagebitmap;
	private int imageheight;	// needed to know old image hight to make new image width at portrait
	private int imagewidth;
    private Handler uiupdate = new Handler();	
	private Thread scrollthread;
	private int message_lm, message_rm, message_tm, message_bm;  // left/right/top/bottom margins
	private int title_lm, title_rm, title_tm, title_bm;
	private int image_lm, image_rm, image_tm, image_bm;
	private int onemessage_lm, onemessage_rm, onemessage_tm, onemessage_bm;
	private int onetitle_lm, onetitle_tm, onetitle_bm;
	private int titlestyle = R.style.RSStitle;
	private int messagestyle = R.style.RSSmessage;	
	private boolean onenews;
	private int delay, PlaysAtRow=1;
	private ScrollView scroll;	
	private LinearLayout ViewPREP;	
	private GradientDrawable gd_message_odd;
	private GradientDrawable gd_message_even;
	private GradientDrawable gd_one_landscape;
	private GradientDrawable gd_one_portrait;
	private GradientDrawable gd_news_background;
	private float one_text_width_landscape;


	private ArrayList<Player_screen> slideshows = new ArrayList<Player_screen>();	
	private Timer clocktimer=null;
	private int image_lp=0, image_tp=0, image_rp=0, image_bp=0;	// left,top,right,bottom paddings
	private View posterlastview;
	private View viewto;
	private int ShowAtOnce=1;	// how many pictures to show at once
	private ArrayList<WSVideoplayer> videos = new ArrayList<WSVideoplayer>();
	private float textSize=10f;
	
		
    private class Weatherdata {
    	private String id;
    	private Weather weather;
    		
    	public Weatherdata(String cityid, Weather weatherdata) {
    		id=cityid;
    		weather=weatherdata;
    	}    	
    }  

	/**
	 * Builds one frame from the news items. In one-news mode the item fills the screen. Otherwise
	 * items are stacked in a vertically scrolling list with a thumbnail column.
	 */
	private LinearLayout NewsScreen_orig(ArrayList<NewsReaderItem> newsitems, boolean isPortrait)
	{
		LinearLayout screen = new LinearLayout(mycontext);		
		LinearLayout wrapnews = new LinearLayout(mycontext);
		wrapnews.setOrientation(LinearLayout.VERTICAL);
		
		scroll = new ScrollView(mycontext);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setHorizontalScrollBarEnabled(false);
		
		// One news gets no outer scroll. The shared ScrollView is used later to hold the message
		// text instead.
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
		// The result applies to every item. It decides whether image views are added at all and
		// which text styles are used.
		for (int i=0; i<newsitems.size(); i++) {
			if (newsitems.get(i).getImagefilename()!=null && !newsitems.get(i).getImagefilename().isEmpty()) {
				imagesfound=true;
				break;
			}			
		}

		// Create view
		for (int ni=0; ni<newsitems.size(); ni++) {
			File imagefile=null;	
			int imagewidth_tmp=width;	// width for image		
		    
			// Wrap this message style item to one component		
			RelativeLayout layoutmessage = new RelativeLayout(mycontext);;
		
			ImageView imgMessage =new 	TopCropImageView(mycontext);
			imgMessage.setId(ni+100);
	
			// Background
			if (!onenews) {
				// In list mode images get a seventh of the width.
				imagewidth_tmp=width/7;	
				// The second, fourth, etc. items (odd ni) get the even background.
				if ((ni+1)%2==0)	layoutmessage.setBackground(gd_message_even);	//even index
				else 				layoutmessage.setBackground(gd_message_odd);//odd index								
			}
			

			if (newsitems.get(ni).getImagefilename()!=null && !newsitems.get(ni).getImagefilename().isEmpty()) {		
					// If filename is array s["neywspic1.jpg","neywspic2.jpg"] then
					// choose one randomly
					String filename=newsitems.get(ni).getImagefilename();
					try {
						// The filename may be a JSON array of names, and one is picked at random.
						// A JSONException means it is a plain name. An empty array leaves
						// imagefile null, so the download branch runs.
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
					// Blocks loading a name that resolves outside picture_path. For an array, this
					// checks the randomly chosen entry. Otherwise it checks the raw string.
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
							
							if (onenews) {
								layoutpicture.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								layoutpicture.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							} else {
								// Check if image is big enough - 
								//if it is little - then just set it Aspect fill fashion
								BitmapFactory.Options bounds = Utilgfx.getImagebounds(picture_path + "/"+filename);
								boolean fillimg=false;
								// A source narrower than the target is shown in a square box of
								// imageheight/1.75, with 12.5% padding per side. For example,
								// imageheight 400 gives a 228 px box and 50 px padding.
								if (bounds.outWidth<imagewidth_tmp) {																				
									float filldifference = (float) ((float) (imagewidth_tmp-bounds.outWidth)/2f);
									int imgdim = Math.min(imagewidth, bounds.outWidth);	// Use the smalles picture size
									layoutpicture = new RelativeLayout.LayoutParams((int) ((float) imageheight / 1.75f),(int) ( (float) imageheight / 1.75f));
									imgMessage.setPadding(
										(int)(((float) imageheight * 0.25f) / 2f),
										(int)(((float) imageheight * 0.25f) / 2f),
										(int)(((float) imageheight * 0.25f) / 2f),
										(int)(((float) imageheight * 0.25f) / 2f));									
								} else {
									// Image
									float imagerate = (float) ((float)bounds.outWidth / (float)bounds.outHeight);
									// Tall images (width/height under 0.8) raise imageheight to
									// fit the width. For example, 300 px wide at ratio 0.5 gives
									// 600. The field keeps this value for later items.
									if (imagerate<0.8f) imageheight=(int) (imagewidth/imagerate);
									layoutpicture = new RelativeLayout.LayoutParams(imagewidth,imageheight);									
									layoutpicture.setMargins(image_lm, image_tm, image_rm, image_bm);
									imgMessage.setPadding(image_lp, image_tp, image_rp, image_bp);
								}
							}	
							layoutmessage.addView(imgMessage, layoutpicture);				
						}
					} else {
						if (!newsitems.get(ni).getImagefilename().isEmpty()) { 						
		    				new DownloadNewsImage(newsitems.get(ni).getImagecontenturl(),newsitems.get(ni).getImagefilename(),imgMessage,imagewidth_tmp).execute();
						}
					}
			}			
		    // ********* STYLES ************			
			titlestyle= R.style.RSStitlesmall;
			messagestyle= R.style.RSSmessagesmall;
			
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
			
			if (onenews && !imagesfound) {
				titlestyle=R.style.RSStitlexbig;
				messagestyle=R.style.RSSmessagexbig;
			} else if (!onenews && !imagesfound) {
				titlestyle=R.style.RSStitlebig;
				messagestyle=R.style.RSSmessagebig;
			}
			
			// Newstextstyle tyle
			if (newsitems.get(ni).getTitle().isEmpty()) {
				onemessage_tm=onetitle_tm;
				message_tm=title_tm;
			} else {
				onemessage_tm=(int) (width*0.01f);
				message_tm=(int) (width*0.01f);
			}			
			
			// An empty message lets the title take the message's bottom margin.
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
			message.setTextSize(textSize*0.66f);
			
			LinearLayout.LayoutParams lpMessage= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			
			// One news
			if (onenews) {
				scroll.addView(message,lpMessage);				
				lpMessage.setMargins(onemessage_lm, onemessage_tm, onemessage_rm, onemessage_bm);
				wrapmessage.addView(scroll,lpMessage);				
			} else {
				lpMessage.setMargins(message_lm, message_tm, message_rm, message_bm);				
				wrapmessage.addView(message,lpMessage);
			} 
			
	
			RelativeLayout.LayoutParams lptext=null;
			if (isPortrait) {
				if (onenews) {
					if (imagesfound) {
						// Portrait one-news text over an image takes the bottom third of the
						// height.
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
						// Landscape one-news text takes a fraction of the width, aligned right
						// over the image.
						lptext= new RelativeLayout.LayoutParams((int)(this.width*one_text_width_landscape),RelativeLayout.LayoutParams.MATCH_PARENT);					
						wrapmessage.setBackground(gd_one_landscape);
					} else {
						lptext= new RelativeLayout.LayoutParams((int)(this.width),RelativeLayout.LayoutParams.MATCH_PARENT);
					}
					lptext.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
				} else {
					lptext= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				} 
			}
			if (!onenews) lptext.addRule(RelativeLayout.RIGHT_OF,imgMessage.getId());

			// *** check if there are header/footer
			if (newsitems.get(ni).getHeadertext()!=null || newsitems.get(ni).getHeaderbgcolor()<=0) {
				if (txtHeader==null) createCustomHeader();
			}
			if (newsitems.get(ni).getHeadertext()!=null) txtHeader.setText(item.Headertext + " " + newsitems.get(ni).getHeadertext());				
			if (newsitems.get(ni).getHeaderbgcolor()<=0) txtHeader.setBackgroundColor(newsitems.get(ni).getHeaderbgcolor());
			
			if (newsitems.get(ni).getFootertext()!=null || newsitems.get(ni).getFooterbgcolor()<=0) {
				if (txtFooter==null) createCustomFooter();
			}
			if (newsitems.get(ni).getFootertext()!=null) txtFooter.setText(item.Footertext + " " + newsitems.get(ni).getFootertext());				
			if (newsitems.get(ni).getFooterbgcolor()<=0) txtFooter.setBackgroundColor(newsitems.get(ni).getFooterbgcolor());			
			
			//---------------		
			layoutmessage.addView(wrapmessage, lptext);
			
			wrapnews.addView(layoutmessage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			
		
			
		}	
		

		return screen;
	}
	
   
	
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
				slideshows.get(i).setShutdowntimerdisabled(true);
				slideshows.get(i).start();
			}	
		
		} catch (final Exception e) {
			// Errors are logged and reported only when a listener is set.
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
			
			// Milliseconds per frame. The division happens before the multiplication, so Lenght 10
			// over 3 frames gives 3000, not 3333.
			delay = (item.Lenght / frames) *1000;
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart delay:" + delay);
			
			if (frames>1) {	// More than 1 frame needed	
				new Thread(new Runnable() {
					public void run() {
						// Runs frames-1 times because the first frame is already on screen when
						// start() runs.
						for (int i = 1; i <=frames-1; i++) {	// frames -1 because we already show first
							Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart START FOR " + i + "===============================");
							
							
							// We start scrolling a bit later after frame shows up
							if (i==1) {									
								try {
									Thread.sleep(500);																
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
								Scroll(delay-500);
							}							
							
							try {
								Thread.sleep(delay);							
							} catch (InterruptedException e) {
								Eventlog.Logerror(0,"ui.Player Player_rsspos", "posterstart start() InterruptedException", e.getMessage());				
							}
							// View changes must happen on the thread whose Looper uiupdate was
							// created with, not on this worker thread.
							uiupdate.post(new Runnable() {
								public void run()
								{
									Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart UIUPDATE");
									try {
							    		((PlayeritemPoster) item).nextDataitem();
							    		ViewPREP=NewsScreen(null,isPortrait);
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
			Eventlog.Logerror(0,"ui.Player Player_rsspos", "posterstart start()", "frames==0");				
			if (screeneventlistener!=null) {
				screeneventlistener.onError();
			}				
		}
		
		
	}

	private void Scroll(int delay) {
		Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart Scroll scroll==null:" + (scroll==null));
		
		if (scroll!=null && scroll.getChildAt(0)!=null) {
			
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart scroll child height:" + scroll.getChildAt(0).getHeight() + " height:"+height);
			int ChildHeight = scroll.getChildAt(0).getHeight();
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart scroll getBottom:" + scroll.getBottom() + " height:"+height);
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart scroll scroll.getHeight():" + scroll.getHeight() + " height:"+height);
			// In one-news mode only the message's own ScrollView moves, so its height is the
			// window. A list scrolls against the full screen height.
			int scrollwindowheight = (onenews) ? scroll.getHeight()  : height; 
			
			int scrollMax = scroll.getBottom();	
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart scroll child height:" + scroll.getChildAt(0).getHeight() + " scrollwindowheight:"+scrollwindowheight);
			Eventlog.Logerror(4,"ui.Player Player_rsspos", "posterstart scroll scrollMax:" + scrollMax);
			
			if (ChildHeight>scrollwindowheight) {
					  				
				if (scrollwindowheight+scrollMax>0) {//fixes completely empty view scroll	
					
					scrollthread = new Thread(new Runnable() {						
						public void run()
						{
							int time1=0;
							if (onenews) {
								// One news waits 20% of the delay before scrolling.
								time1=(int)(delay*0.2f);
							} else {
								// The division is done in integers before converting to float. For
								// example, delay 10000 with 1080+1080 gives 10000/2160=4, then
								// 4*1080=4320, then halved to a 2160 ms wait.
								float f = delay / (scrollwindowheight+scrollMax) * scrollwindowheight;
								time1=(int)(float) ((f)/2f);
							}
							try {
								Thread.sleep(time1);
							} catch (InterruptedException e) {
								Eventlog.Logerror(0, "ui.Player Player_rsspos", "posterstart start() InterruptedException", e.getMessage());
							}
							// The animation takes the remaining time, so scrolling ends when the
							// delay ends.
							final int scrolltime=delay-time1;
							uiupdate.post(new Runnable() {
								public void run()
								{
									// Animates scrollY to the scroll view's bottom coordinate in
									// its parent.
									ObjectAnimator o = ObjectAnimator.ofInt(scroll, "scrollY", new int[] {scrollMax});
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
	 * Accepts a name only if its canonical form stays under picture_path. Canonical form resolves
	 * ".." and symbolic links. Any IOException counts as outside.
	 */
	private boolean isInsidePicturePath(String name) {
		try {
			File base = new File(String.valueOf(picture_path)).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			String basepath = base.getPath();
			// The trailing separator stops siblings from matching. For example,
			// "/data/pics2/a.jpg" starts with "/data/pics" but not with "/data/pics/".
			if (!basepath.endsWith(File.separator)) basepath = basepath + File.separator;
			return target.getPath().startsWith(basepath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fades the new view in while the previous one fades out. Only after the fade-out does the new
	 * view become posterlastview, and its scroll starts. viewto is kept in a field so the listener
	 * reads the latest target.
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
					posterlastview=Player_rss_poster_base.this.viewto;
					Scroll(delay);
				}
			});		
		} else {
			// First frame: there is nothing to fade out, so scrolling starts at once.
			posterlastview=this.viewto;
			Scroll(delay);
		}				
	}	

	// Goes through all webviews in player and removes them from there
	public void removeWebviews(ViewGroup vg) {
	    for (int i=0; i<vg.getChildCount(); i++) {
	        View child = vg.getChildAt(i);
	        // Recurses into nested groups. A WebView is detached from its own parent before being
	        // destroyed.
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


	@Override
	public void Close()
	{
		super.Close();
		Eventlog.Logerror(4, "ui.Player Player_rsspos", "poster Close() after screen close");
		
		item=null;
		
		// WebViews are destroyed before removeAllViews. After that, content has no children left
		// to search.
		removeWebviews(content);
		
		content.removeAllViews();

		scrollthread=null;
		scroll=null;
		stop();
		// uiupdate is cleared after stop(). The single-frame path checks it for null before
		// posting.
		uiupdate=null;
		
		int itemssize = slideshows.size();
		for (int i = 0; i < itemssize; i++) {
			slideshows.get(i).stop();
		}
		
		itemssize = videos.size();
		for (int i = 0; i < itemssize; i++) {
			videos.get(i).stop();
		}
		
		if (clocktimer!=null) {
			try {
				clocktimer.cancel();				
			} catch (Exception e) {
				Eventlog.Logerror(0, "ui.Player Player_rsspos", "Close()", e.getMessage(), e, 0, 0);				
			}
		}
	}
	
	private class DownloadNewsImage extends AsyncTask<String, String, String>{
    	private String url,filename;
		private ImageView imgMessage;
		private int picwidth;
    	
		public DownloadNewsImage(String url, String filename, ImageView imgMessage,int widthincm) {
			this.url=url;
			this.filename=filename;
			this.imgMessage=imgMessage;
			this.picwidth=widthincm;
		}
		
		@Override
		protected String doInBackground(String... f_url) {  	   
	    	try {
				// The same path check runs before the download writes to disk.
				if (!isInsidePicturePath(filename)) {
					Eventlog.Logerror(1, "ui.Player Player_rsspos", "DownloadNewsImage", "filename:" + filename);
					return "error";
				}
				Utilsnet.DownloadFile(new URL(url), picture_path + "/"+filename);	    			
    			messagebitmap = Utilgfx.decodeSampledBitmapFromFile(picture_path + "/"+filename,this.picwidth);    			    			
			} catch (MalformedURLException e) {
	    		Eventlog.Logerror(1, "ui.Player Player_rsspos", "MalformedURLException", "url:" + url);
				return "error";	    	    
			}			
        // null means the file was downloaded. "error" means a bad name or URL.
        return null;
		}    
		
		@Override
		protected void onPostExecute(String file_url) {	    	
	    	// Runs on the UI thread. It uses the shared messagebitmap field, not the result
	    	// string.
	    	if (messagebitmap!=null) imgMessage.setImageBitmap(messagebitmap);	    	    
		}
	}
    
	protected ArrayList<NewsReaderItem> getDataItems(Playeritem item) {
		return null;
	}

}
