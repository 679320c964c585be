/*
 * Builds one full-size player screen for a Playeritem: a RelativeLayout in the item's theme color,
 * with an optional header and footer (a random image from the item's list, or a text bar) and a
 * content area between them holding a background image or a looping muted video. The constructor
 * sizes everything from the given width and height, PrepareHeaderFooter builds the views, Prepare
 * watches for readiness with a timeout, start schedules the end of display, and stop, cancel and
 * Close release the timer and media. Results reach the caller through ScreenEventListener as
 * onPrepared, onError or onComplete. The flags PREPCOMPLETE, PREPCANCEL, BGPREPCOMPLETE and
 * COMPLETE are shared between the UI thread, the polling thread, media callbacks and the timer
 * thread.
 */
package ee.melvenia.travelmm.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.lib.DownloadContentItem;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.yld.Itemtype;
import ee.melvenia.travelmm.yld.Layouttype;
import ee.melvenia.travelmm.yld.Utilgfx;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class Player_screen_stest {

	private static final String TAG = "Player_screen";

	/**
	 * Root view handed to the caller; its children are positioned by RelativeLayout rules that
	 * refer to the view IDs declared below.
	 */
	public RelativeLayout screen;
	public RelativeLayout.LayoutParams layoutparam;
	/**
	 * Public Downloads directory; header, footer and background file names from the item are
	 * resolved against it.
	 */
	protected String picture_path;
	public Playeritem item;
	protected Context mycontext;
	protected RelativeLayout content;
	public boolean FULLSCREEN = false;

	/**
	 * These three 0/1 flags are set by calcDimensions and combined by Layout.
	 */
	private int portrait = 0;
	private int extrawidenarrow = 0;
	private int small = 0;
	protected boolean isPortrait = false;

	/**
	 * View IDs used as anchors for BELOW/ABOVE rules; they must stay distinct from one another on
	 * the same screen.
	 */
	protected final int imgHeaderID = 1;
	protected final int imgFooterID = 2;

	protected final int txtHeaderID = 3;
	protected final int txtFooterID = 4;
	protected final int contentID = 5;

	protected int ThemeID = 1;
	protected int Themecolor = Color.BLACK;
	protected int ThemecolorSecondary = Color.GRAY;
	protected int ThemecolorText = Color.WHITE;

	/**
	 * Pixel heights set in the constructor; only Headerheight sizes a view, the text header.
	 */
	protected float Headerheight = 0;
	protected float Footerheight = 0;

	/**
	 * When set, it replaces the plain background color of both text bars.
	 */
	protected GradientDrawable gd_header_footer;
	private Bitmap bgbitmap;

	public boolean isBackgroundimage;

	protected int width;
	protected int height;

	/**
	 * Set when the display time runs out, so completion is handled only once.
	 */
	protected boolean COMPLETE = false;
	private Timer showendtimer = null;
	protected ScreenEventListener screeneventlistener = null;
	/**
	 * Ready flag; the Prepare polling thread stops waiting as soon as it is true.
	 */
	protected boolean PREPCOMPLETE = false;
	/**
	 * Starts true and drops to false only while a background video is being prepared.
	 */
	protected boolean BGPREPCOMPLETE = true;

	/**
	 * Ends the Prepare polling thread without raising an error.
	 */
	protected boolean PREPCANCEL = false;
	private MediaPlayer video = null;
	private SurfaceView videoview = null;
	protected TextView txtHeader;
	protected TextView txtFooter;
	/**
	 * Written by the surface callbacks as the video surface is created or destroyed.
	 */
	private Boolean hasActiveHolder = false;
	/**
	 * Header text size; the footer uses 80% of it.
	 */
	private float textSize = 10;

	/**
	 * calcDimensions must run after width and height are stored and before the header heights,
	 * because it sets isPortrait. Color.parseColor throws IllegalArgumentException on an
	 * unparsable string, so all three theme color strings on the item must be valid.
	 */
	public Player_screen_stest(Context _mycontext, Playeritem _item, int w, int h) {
		mycontext = _mycontext;
		width = w;
		height = h;

		Eventlog.Logerror(null, TAG, "dim: " + w + "x" + h);
		calcDimensions();

		item = _item;
		ThemeID = item.ThemeID;
		FULLSCREEN = item.Fullscreen;
		Themecolor = Color.parseColor(item.ThemeColor);
		ThemecolorSecondary = Color.parseColor(item.ThemeColorSecondary);
		ThemecolorText = Color.parseColor(item.ThemeColorText);

		layoutparam = new LayoutParams(w, h);
		screen = new RelativeLayout(mycontext);
		screen.setBackgroundColor(Themecolor);

		// init header, footer to percent
		if (isPortrait) {
			// Example: 1080x1920 portrait gives a 192 px header and a 96 px footer; 1920x1080
			// landscape gives 151.2 px and 54 px.
			Headerheight = height * 0.1F;
			Footerheight = height * 0.05F;
		} else {
			Headerheight = height * 0.14f;
			Footerheight = height * 0.05F;
		}

		// The shorter side is passed as both size arguments, so the text size is the same in
		// either orientation.
		int minwidth = Math.min(width, height);
		String str = "ABCDEFGHIJKLMNOPQRSTUVXYZÖÜÕZ";
		this.textSize = Utilgfx.getTextSize(str, minwidth, minwidth, Typeface.DEFAULT);
		
		// Text is scaled to 65% on one device model, matched by substring on Build.MODEL.
		if (android.os.Build.MODEL.contains("BRAVIA 4K GB"))
			textSize = textSize * 0.65f;

		picture_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
	}

	/**
	 * Starts any background video, then for non-splash items arms a one-shot timer that ends the
	 * screen. Splash items return before the timer, so they never complete from here.
	 */
	protected void start() {
		Eventlog.Logerror("start()", TAG, "itemid: " + item.ItemID + " duration: " + item.Lenght + "s");
		if (video != null)
			video.start();

		if (item.TypeID == Itemtype.SPLASH || item.TypeID == Itemtype.SPLASHLOADING)
			return;

		// A length of zero means 5 seconds; a length of 12 schedules the end after 12000 ms.
		int duration = item.Lenght == 0 ? 5 : item.Lenght;

		showendtimer = new Timer("WS-showend-item-" + ((item!=null)?item.ItemID: ("splash:"+item.TypeID)));

		showendtimer.schedule(new TimerTask() {
			@Override
			public void run() {
				((Activity)mycontext).runOnUiThread(new Runnable() {
					public void run() {
						if (!COMPLETE) {
							COMPLETE = true;
							// Failures in stop are swallowed so that the listener is still told
							// the screen is complete.
							try {
								stop();
							} catch (Exception e) {
							}
							
							if (null != screeneventlistener) {
								screeneventlistener.onComplete();
							}
						}
					}
				});
			}
		}, duration * 1000);
	}

	/**
	 * Releases the MediaPlayer and nulls it, so a second call does nothing. The end timer is left
	 * running.
	 */
	protected void stop() {
		Eventlog.Logerror(Log.INFO, TAG, "stop()", "");

		if (video != null) {
			Eventlog.Logerror(4, TAG, "stop()", "video.stopPlayback()");
			if (video.isPlaying())
				video.stop();
			video.reset();
			video.release();
			video = null;
		}
	}

	/**
	 * Stops the pending end timer, so onComplete will not fire, and ends the Prepare polling
	 * thread.
	 */
	public void cancel() {
		if (showendtimer != null)
			showendtimer.cancel();
		PREPCANCEL = true;
	}

	/**
	 * Splash items are ready at once. For other items a background thread polls every 100 ms until
	 * PREPCOMPLETE, PREPCANCEL or the timeout. It raises onError only on timeout and never raises
	 * onPrepared itself.
	 */
	protected void Prepare() {

		if (item.TypeID == Itemtype.SPLASH || item.TypeID == Itemtype.SPLASHLOADING) {
			PREPCOMPLETE = true;
			if (null != screeneventlistener) {
				screeneventlistener.onPrepared();
			}
			return;
		}
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				float timer = 0;
				// WEBVIEW items get 60 seconds and others 5. At 0.1 per 100 ms sleep, 5 seconds is
				// about 50 polls.
				float maxwait = item.TypeID == Itemtype.WEBVIEW ? 60 : 5;
				while (PREPCOMPLETE == false && timer < maxwait && !PREPCANCEL) {
					timer += 0.1f;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// onError is called from this worker thread, not the UI thread.
				if (timer >= maxwait && !PREPCOMPLETE) {
					Eventlog.Logerror(null, TAG, "Prepare timeout exceeded " + maxwait + "seconds");
					if (null != screeneventlistener) {
						screeneventlistener.onError();
					}
				}
			}

		}).start();

	}

	/**
	 * Returns without adding any view when either dimension is not positive. Otherwise it adds
	 * header and footer views straight to screen, fills content with the background, and then
	 * places content between them.
	 */
	protected void PrepareHeaderFooter() {
		ImageView header;
		ImageView footer;

		File imgfile;

		if (width <= 0 || height <= 0) {
			return;
		}

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		content = new RelativeLayout(mycontext);
		content.setId(contentID);

		// header images
		header = new ImageView(mycontext);
		header.setId(imgHeaderID);
		if (item.HeaderImages != null && item.HeaderImages.length() > 0) {
			Random randomGenerator = new Random();
			// One name is chosen at random on each call; a list of 3 names gives an index from 0
			// to 2.
			int nextint = randomGenerator.nextInt(item.HeaderImages.length());
			String imgfname = null;
			Eventlog.Logerror(null, TAG, "img Generated: " + nextint + " max lenght:" + item.HeaderImages.length());
			try {
				imgfname = item.HeaderImages.getString(nextint);
				Eventlog.Logerror(null, TAG, "img filaname:" + imgfname);
				imgfile = new File(picture_path, imgfname);
			} catch (JSONException e) {
				Eventlog.Logerror(0, TAG, "NewsScreen", e.getMessage());
				imgfile = null;
			}
			
			if (imgfile.exists()) {
				header.setScaleType(ScaleType.CENTER_CROP);
				// The bitmap is decoded off the UI thread, sampled to the screen width. The view
				// is added now and receives its image later.
				new LoadImage(header).execute(picture_path + "/" + imgfname, "" + width);
				RelativeLayout.LayoutParams header_header_param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				header_header_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				screen.addView(header, header_header_param);
			} else {
				// When the chosen file is not in Downloads yet, a download of the whole list is
				// started and no header image is added this time.
				new DownloadContentItem(mycontext, item.HeaderImages);
			}
		} else {
			// The text header is used only when the item has no header image list.
			if (item.Headertext != null && !item.Headertext.isEmpty()) {
				createCustomHeader();
			}
		}

		// footer images
		footer = new ImageView(mycontext);
		footer.setId(imgFooterID);
		if (item.FooterImages != null && item.FooterImages.length() > 0) {
			String imgfname = null;
			Random randomGenerator = new Random();

			int nextint = randomGenerator.nextInt(item.FooterImages.length());
			Eventlog.Logerror(null, TAG, "img Generated: " + nextint + " max lenght:" + item.FooterImages.length());
			try {
				imgfname = item.FooterImages.getString(nextint);
				Eventlog.Logerror(null, TAG, "img filaname:" + imgfname);
				imgfile = new File(picture_path, imgfname);
			} catch (JSONException e) {
				Eventlog.Logerror(0, TAG, "NewsScreen", e.getMessage());
				imgfile = null;
			}
			if (imgfile.exists()) {
				
				RelativeLayout.LayoutParams footer_footer_param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				footer.setScaleType(ScaleType.CENTER_CROP);

				new LoadImage(footer).execute(picture_path + "/" + imgfname, "" + width);
				footer_footer_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				screen.addView(footer, footer_footer_param);
			} else {
				new DownloadContentItem(mycontext, item.FooterImages);
			}
		} else if (item.Footertext != null && !item.Footertext.isEmpty()){
			createCustomFooter();
		}

		// Add BG image to screens
		Eventlog.Logerror(null, TAG, "item.BackgroundImages:" + item.BackgroundImages);
		// A ready bitmap on the item takes precedence over the background file list.
		if (item.Backgroundimage != null) {
			ImageView backgroundimage = new ImageView(mycontext);
			backgroundimage.setImageBitmap(item.Backgroundimage);
			backgroundimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			content.addView(backgroundimage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			isBackgroundimage = true;
		} else if (item.BackgroundImages != null && item.BackgroundImages.length() > 0) {
			String imgfname = null; 
			ImageView bgimageview = new ImageView(mycontext);
			
				Eventlog.Logerror(null, TAG, "item.BackgroundImages:" + item.BackgroundImages);
				Random randomGenerator = new Random();
				int nextint = randomGenerator.nextInt(item.BackgroundImages.length());
				Eventlog.Logerror(null, TAG, "img Generated: " + nextint + " max lenght:" + item.BackgroundImages.length());
				try {
					imgfname = item.BackgroundImages.getString(nextint);
					Eventlog.Logerror(null, TAG, "img filename:" + imgfname);
					imgfile = new File(picture_path, imgfname);
				} catch (JSONException e) {
					Eventlog.Logerror(0, TAG, "NewsScreen", e.getMessage());
					imgfile = null;
				}

				if (imgfile.exists()) {
					Eventlog.Logerror(null, TAG, "imgfile exists");
					// Names ending in .mp4 are played as video; any other name is decoded as an
					// image.
					if (!(imgfile.toString()).endsWith(".mp4")) {
						new LoadImage(bgimageview).execute(picture_path + "/" + imgfname, "" + width);
	
						bgimageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
						content.addView(bgimageview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
						LinearLayout filler;

							filler = new LinearLayout(mycontext);
						// This layer is drawn over the image across the whole content area.
						filler.setBackgroundResource(R.drawable.reader_news_background_multi);
						content.addView(filler, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

						isBackgroundimage = true;

					} else {
						// Holds background readiness until the video's onPrepared callback runs.
						BGPREPCOMPLETE = false;
						Uri video_uri = Uri.parse(imgfile.getAbsoluteFile().toString());
						try {
							video = MediaPlayer.create(mycontext, video_uri);
						} catch (Exception e) {
							Eventlog.Logerror(0, TAG, "Mediaplayer.create", "", e, item.ItemID, item.ItemchildID);
						}
						videoview = new SurfaceView(mycontext);

						if (video != null) {
						video.setOnErrorListener(new OnErrorListener() {

							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								if (mp != null) {
									Eventlog.Logerror(null, TAG, "mp.reset");
									mp.reset();
								} else
									Eventlog.Logerror(null, TAG, "mp==null");

								Eventlog.Logerror(null, TAG, "return true onError");
								// Returning true marks the error as handled after the reset.
								return true;
							}
						});

						video.setOnPreparedListener(new OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp2) {
								// The background video loops with the sound muted.
								video.setLooping(true);
								video.setVolume(0f, 0f);
								BGPREPCOMPLETE = true;
								// onPrepared is raised here only if the screen was already marked
								// prepared before the video finished. Otherwise, whoever sets
								// PREPCOMPLETE later can check BGPREPCOMPLETE.
								if (PREPCOMPLETE && screeneventlistener != null)
									screeneventlistener.onPrepared();
							}
						});
						video.setOnCompletionListener(new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp2) {

								/** Do nothing since looping is true. */
							}
						});
						}

						try {
							if (video != null) {
								SurfaceHolder holder = videoview.getHolder();
								holder.addCallback(new SurfaceHolder.Callback() {

									@Override
									public void surfaceDestroyed(SurfaceHolder holder) {
										synchronized (this) {
											hasActiveHolder = false;
											synchronized (this) {
												notifyAll();
											}
										}
									}

									@Override
									public void surfaceCreated(SurfaceHolder holder) {
										synchronized (this) {
											hasActiveHolder = true;
											notifyAll();
										}
									}

									@Override
									public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
										// Empty
									}
								});

								synchronized (this) {
									// The display surface is attached before prepare is called.
									video.setDisplay(holder);
									video.prepare();
								}
							}

						} catch (IOException e) {
							Eventlog.Logerror(0, TAG, "video.prepare()", "", e, item.ItemID, item.ItemchildID);
						} catch (IllegalStateException e) {
							Eventlog.Logerror(0, TAG, "video.prepare()", "", e, item.ItemID, item.ItemchildID);
						}

						// Stretches the video over all four sides of content.
						RelativeLayout.LayoutParams vidparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						vidparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						vidparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						vidparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						vidparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

						content.addView(videoview, vidparam);

						LinearLayout filler;

						filler = new LinearLayout(mycontext);
						filler.setBackgroundResource(R.drawable.reader_news_background_multi);
						content.addView(filler, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

						isBackgroundimage = true;
					}

				} else {
					Eventlog.Logerror(null, TAG, "imgfile doesnt exists");

					new DownloadContentItem(mycontext, item.BackgroundImages);
				}
		}

		// Content goes above the footer image, else above the text footer, else down to the bottom
		// edge. The checks mirror the footer choice made above.
		if (item.FooterImages != null && item.FooterImages.length() > 0)
			param.addRule(RelativeLayout.ABOVE, footer.getId());
		else if (item.Footertext != null && !item.Footertext.isEmpty())
			param.addRule(RelativeLayout.ABOVE, txtFooter.getId());
		else
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		Eventlog.Logerror(null, TAG, "footer rules applied");

		// The same order applies at the top: below the header image, else below the text header,
		// else up to the top edge.
		if (item.HeaderImages != null && item.HeaderImages.length() > 0)
			param.addRule(RelativeLayout.BELOW, header.getId());
		else if (item.Headertext != null && !item.Headertext.isEmpty())
			param.addRule(RelativeLayout.BELOW, txtHeader.getId());
		else
			param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		Eventlog.Logerror(null, TAG, "header rules applied");

		screen.addView(content, param);
	}

	/**
	 * Adds a top-aligned text bar of height Headerheight. Any exception is printed and swallowed,
	 * so a failure leaves the screen without a text header.
	 */
	protected void createCustomHeader() {
		try {
			Eventlog.Logerror(null, TAG, "create custom header, color:" + item.Headerbgcolor + " text:" + item.Headertext);

			txtHeader = new TextView(mycontext);
			txtHeader.setId(txtHeaderID);

			RelativeLayout.LayoutParams header_header_param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) Headerheight);

			// background color, black unless a color is given
			int headercolor = item.Headerbgcolor <= 0 ? item.Headerbgcolor : 0xFF000000;
			txtHeader.setBackgroundColor(headercolor);

			// The gradient, when present, replaces the solid color set just before it.
			if (gd_header_footer != null)
				txtHeader.setBackground(gd_header_footer);
			
			//text size
			if (item.Headertext != null) {
				txtHeader.setText(item.Headertext);
				txtHeader.setTextColor(ThemecolorText);
				txtHeader.setGravity(Gravity.CENTER);
				Eventlog.Logerror(null, TAG, "header:" + item.Headertext + " dim:" + width + "x" + height+" headerheight:"+Headerheight);
				txtHeader.setTextSize(textSize);
			}
			txtHeader.setGravity(Gravity.CENTER);
			txtHeader.setGravity(Gravity.CENTER);
			header_header_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			screen.addView(txtHeader, header_header_param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the header but wrap-content height, bottom-aligned, and with text at 80% of
	 * textSize.
	 */
	protected void createCustomFooter() {
		try {
			txtFooter = new TextView(mycontext);
			txtFooter.setId(txtFooterID);
		
			int footercolor = 0;
			Eventlog.Logerror(null, TAG, "create custom footer, color:" + item.Footerbgcolor + " text:" + item.Footertext);
			RelativeLayout.LayoutParams footer_header_param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Values of zero or below are used as the color; any positive value falls back to
			// opaque black.
			if (item.Footerbgcolor <= 0) {
				footercolor = item.Footerbgcolor;
				txtFooter.setBackgroundColor(footercolor);
				if (gd_header_footer != null)
					txtFooter.setBackground(gd_header_footer);
			} else {
				txtFooter.setBackgroundColor(0xFF000000);
				if (gd_header_footer != null)
					txtFooter.setBackground(gd_header_footer);
			}
			
			if (item.Footertext != null) {
				txtFooter.setText(item.Footertext);
				txtFooter.setTextColor(ThemecolorText);
				txtFooter.setGravity(Gravity.CENTER);
				txtFooter.setTextSize(textSize * 0.8f);
			}
			txtFooter.setPadding(0, 0, 0, 0);
			txtFooter.setGravity(Gravity.CENTER);
			footer_header_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			screen.addView(txtFooter, footer_header_param);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: 1920x1080 has ratio 1.78, so it is landscape, not extra wide, and not small.
	 * 2560x1080 has ratio 2.37 and is extra wide. A screen is small unless width is above 640 and
	 * height above 400, so 640x480 counts as small. A square screen counts as portrait.
	 */
	private void calcDimensions() {
		portrait = width > height ? 0 : 1;

		if (((float) width / (float) height > 2f) || ((float) width / (float) height < 0.5f))
			extrawidenarrow = 1;
		else
			extrawidenarrow = 0;

		if (width > 640 && height > 400)
			small = 0;
		else
			small = 1;

		isPortrait = (1 == portrait) ? true : false;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Extra wide or narrow wins over small. For example, 2560x1080 gives LANDSCAPEWIDE, 800x480
	 * gives LANDSCAPE, and 480x800 gives PORTRAITSMALL, since its ratio of 0.6 is not narrow and
	 * its width of 480 makes it small.
	 */
	public Layouttype Layout() {
		Layouttype layout = Layouttype.LANDSCAPE;

		if (portrait == 1 && extrawidenarrow == 0 && small == 0)
			layout = Layouttype.PORTRAIT;
		if (portrait == 1 && extrawidenarrow == 0 && small == 1)
			layout = Layouttype.PORTRAITSMALL;
		if (portrait == 1 && extrawidenarrow == 1)
			layout = Layouttype.PORTRAITNARROW;

		if (portrait == 0 && extrawidenarrow == 0 && small == 0)
			layout = Layouttype.LANDSCAPE;
		if (portrait == 0 && extrawidenarrow == 0 && small == 1)
			layout = Layouttype.LANDSCAPESMALL;
		if (portrait == 0 && extrawidenarrow == 1)
			layout = Layouttype.LANDSCAPEWIDE;

		return layout;
	}

	/**
	 * Cancels prep polling only if the screen is not yet prepared, cancels the end timer, and
	 * recycles bgbitmap once. It does not release the video, which is done in stop.
	 */
	protected void Close() {
		Eventlog.Logerror(Log.INFO, TAG, "Close()", null);
		if (!PREPCOMPLETE)
			PREPCANCEL = true;
		if (showendtimer != null)
			showendtimer.cancel();

		if (bgbitmap != null && bgbitmap.isRecycled() == false)
		{
			bgbitmap.recycle();
		}
	}

	/**
	 * Only one listener is held, and a new one replaces the old. Every call site checks for null,
	 * so clearing it is allowed.
	 */
	public void setScreenEventListener(final ScreenEventListener _screeneventlistener) {
		screeneventlistener = _screeneventlistener;
	}

	/**
	 * Callbacks may arrive on the UI thread, the prep polling thread or a media callback,
	 * depending on the event.
	 */
	public interface ScreenEventListener extends EventListener {
		void onComplete();

		void onError();

		void onPrepared();

	}

	/**
	 * Parameters are the full file path and the target width as a decimal string. The bitmap is
	 * decoded in the background and set on the view on the UI thread.
	 */
	private class LoadImage extends AsyncTask<String, Void, Bitmap> {
		private ImageView imgItem;

		public LoadImage(ImageView _imgItem) {
			imgItem = _imgItem;
		}

		@Override
		protected Bitmap doInBackground(String... path) {
			String filename = path[0];
			Bitmap Result = null;
			// This parse happens outside the try block, so the width argument must be an integer
			// string.
			int dim = Integer.parseInt(path[1]);
			try {
				Result = Utilgfx.decodeSampledBitmapFromFile(filename, dim);
			} catch (OutOfMemoryError ooe) {
				Eventlog.Logerror(0, TAG, "OutOfMemory error" + filename, ooe.getMessage());

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				Eventlog.Logerror(0, TAG, "setImage()" + filename, e.getMessage());
			}
			return Result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result makes getWidth throw; the catch logs it and the view keeps no image.
			try {
				Eventlog.Logerror(null, TAG, "onPostExecute");
				Eventlog.Logerror(null, TAG, "result dim:" + result.getWidth() + "x" + result.getHeight());
				imgItem.setImageBitmap(result);
			} catch (Exception e) {
				Eventlog.Logerror(0, TAG, "LoadImage.onPostExecute", e.getMessage());
			}
		}
	}

}
