/*
 * Drives one display slot. prepareNextScene builds a screen object for a playlist item according
 * to its type, adds that screen's view to slotframe and stores it as the prepared pair
 * ViewPREP/ScreenPREP. A readiness callback, or a direct call for some types, then runs showScene.
 * showScene promotes the prepared pair to the shown pair, starts video types, tags the view with
 * the item ID and calls crossfade. crossfade brings the new view in, closes and removes the
 * previous screen, and records the new one as lastview/LastScreenSHOW. Slot 1 also swaps the root
 * layout _main between the splash, the multi layout and the loading overlay.
 */
package ee.melvenia.travelmm.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.Usage;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;

public class Bigscreen_frame {
	private final static String TAG = "Bigscreen_frame";
	/**
	 * ViewPREP/ScreenPREP hold the item being prepared, ViewSHOW/ScreenSHOW the item showScene
	 * last started, lastview/LastScreenSHOW the item on screen that crossfade retires next, and
	 * viewto the target of the current crossfade.
	 */
	private View ViewPREP, ViewSHOW, lastview, viewto;
	private Player_screen ScreenPREP, ScreenSHOW, LastScreenSHOW;
	private Context mycontext;
	private final LinearLayout slotframe, _main, _splash;
	private int myslot;
	/**
	 * Fade times in milliseconds: the outgoing view takes 0 ms, the incoming view 150 ms, or 2000
	 * ms when it is a web page.
	 */
	private final int animdurationfrom = 0;
	private final int animdurationto = 150;
	private final int animdurationtoweb = 2000;
	/**
	 * Alpha at which a fade starts the incoming view and to which it drops the outgoing one.
	 */
	private final float anim_low = (float) 0.5;
	private final LinearLayout.LayoutParams _multiparam;
	private LinearLayout loading = null;
	private LinearLayout.LayoutParams loadingparams = null;
	/**
	 * splashactive starts true because _main shows the splash until slot 1 prepares its first
	 * item; loadingactive records that the loading overlay is currently attached.
	 */
	private boolean splashactive = true;
	private boolean loadingactive = false;
	private final LinearLayout _multi;
	private AppState ap;
	
	public Bigscreen_frame(Context context, LinearLayout frame,
			LinearLayout splash, int slotnumber, LinearLayout _multi,
			LinearLayout.LayoutParams params, LinearLayout main) {
		
		super();
		this.slotframe = frame;
		this._main = main;
		this._splash = splash;
		this.mycontext = context;
		this.myslot = slotnumber;
		this._multi = _multi;
		this._multiparam = params;
		Eventlog.Logerror(null, TAG, myslot + " START player_frame");
		// load application context
		ap = (AppState) (context.getApplicationContext());
		// One loading overlay is built per frame and reused for every item; a view can have only
		// one parent, so it must be removed before it is added again.
		Bigscreen_loading l = new Bigscreen_loading(context);
		loading = l.loadingscreen;
		loadingparams = l.loadingparam;
	}

	/**
	 * Reads ViewPREP/ScreenPREP at the moment it runs, so it shows whatever prepareNextScene set
	 * last; calling it before any prepareNextScene leaves ViewPREP null.
	 */
	public void showScene() {
		Usage.createEnd(-1, 0);
		ViewSHOW = ViewPREP;
		ScreenSHOW = ScreenPREP;
		// The item ID becomes the content description so crossfade can tell when the same item
		// follows itself.
		ViewSHOW.setContentDescription(""+ScreenSHOW.item.ItemID);
		Eventlog.Logerror(null, TAG, myslot + " showScene() "+ScreenSHOW.item.ItemID+" "+ ScreenSHOW.item.Path);
		// Only the movie and video types get an explicit start here; other types get no start
		// call.
		switch (ScreenSHOW.item.TypeID) {
		case MOVIE:
			((Bigscreen_movie) ScreenSHOW).start();
			break;
		case PLAYERVIDEO:
			((Bigscreen_video) ScreenSHOW).start();
			break;
		case TVSTREAM:
			((Bigscreen_video) ScreenSHOW).start();
			break;
		default:
			break;
		}
		// Web pages fade in over 2000 ms instead of 150 ms.
		if((ScreenSHOW.item.TypeID != Itemtype.WEBVIEW))
			crossfade(ViewSHOW, animdurationfrom, animdurationto);
		else
			crossfade(ViewSHOW, animdurationfrom, animdurationtoweb);
	}

	/**
	 * Adds the item's view to slotframe and wires a listener that runs showScene once the view is
	 * prepared. A clock is prepared and shows at once; RSS and weather show at once unprepared. A
	 * web page shows once its page has loaded. Video-stream views get no Prepare() call here, so
	 * they show only if their own listener reports readiness.
	 */
	public void prepareNextScene(final Playeritem item) {
		Eventlog.Logerror(null, TAG, myslot + " PrepareNextScene():"+item.ItemID);
		Eventlog.Logerror(null, TAG, "multi x:"+_multi.getWidth());
		Eventlog.Logerror(null, TAG, "multi y:"+_multi.getHeight());
		Eventlog.Logerror(null, TAG, "splash w:"+_splash.getWidth());
		Eventlog.Logerror(null, TAG, "splash h:"+_splash.getHeight());
		// On slot 1 the first prepared item swaps the splash for the multi layout; clearing
		// splashactive keeps this to once until an error or completion restores the splash.
		if (myslot == 1 && splashactive) {
			Eventlog.Logerror(null, TAG, "add multi");
			_main.removeView(_splash);
			_main.addView(_multi, _multiparam);
			Eventlog.Logerror(null, TAG, "multi x:"+_multi.getWidth());
			Eventlog.Logerror(null, TAG, "multi y:"+_multi.getHeight());
			splashactive = false;
		}
		Eventlog.Logerror(null, TAG, "slot w:"+slotframe.getWidth());
		Eventlog.Logerror(null, TAG, "slot h:"+slotframe.getHeight());
		// Every case that adds a view also sets ViewPREP/ScreenPREP, which showScene relies on; an
		// unknown type adds nothing and leaves the previous prepared pair in place.
		switch (item.TypeID) {
		case MOVIE:
			if (myslot == 1 && splashactive) {
				_main.removeView(_splash);
				_main.addView(loading, loadingparams);
				loadingactive = true;
				splashactive = false;
			}
			final Bigscreen_movie screen = new Bigscreen_movie(mycontext, item, 1, slotframe.getMeasuredWidth(), slotframe.getMeasuredHeight());
			slotframe.addView(screen.screen, screen.layoutparam);
			ViewPREP = screen.screen;
			ScreenPREP = screen;

			// When the item is prepared, slot 1 swaps the loading overlay in _main for the multi
			// layout if the overlay is up. Error or completion on slot 1 restores the splash and
			// removes every view from the slot, including the one showing.
			screen.setMovieEventListener(new Bigscreen_movie.MovieEventListener() {
				@Override
				public void onPrepared() {
					Eventlog.Logerror(null, TAG, myslot + " video prepared item:"+item.ItemID);
					if (myslot == 1 && loadingactive) {
						_main.removeView(loading);
						_main.addView(_multi, _multiparam);
						loadingactive = false;
					}
					showScene();
				}

				@Override
				public void onError() {
					Eventlog.Logerror(null, TAG, myslot + " video on error item:"+item.ItemID);
					if (myslot == 1 && !splashactive) {
						_main.removeView(_multi);
						_main.addView(_splash, _multiparam);
						splashactive = true;
						slotframe.removeAllViews();
					}
				}

				@Override
				public void onComplete() {
					Eventlog.Logerror(null, TAG, myslot + " video on complete item:"+item.ItemID);
					if (myslot == 1 && !splashactive) {
						_main.removeView(_multi);
						_main.addView(_splash, _multiparam);
						splashactive = true;
						slotframe.removeAllViews();
					}
				}
			});
			screen.Prepare();
			break;
		case PLAYERVIDEO:
			Eventlog.Logerror(null, TAG,"add loading screen");
			// The loading overlay goes in before the video view and is taken out when the video
			// receives onPrepared.
			slotframe.removeView(loading);
			// Removing the overlay first lets it be re-added when an earlier item left it in
			// slotframe, since addView throws IllegalStateException for a child that still has a
			// parent.
			slotframe.addView(loading, loadingparams);
			loadingactive = true;
			final Bigscreen_video Movie = new Bigscreen_video(mycontext, item, slotframe.getMeasuredWidth(), slotframe.getMeasuredHeight());
			slotframe.addView(Movie.screen, Movie.layoutparam);
			ViewPREP = Movie.screen;
			ScreenPREP = Movie;
			Eventlog.Logerror(null, TAG,"PLAYERVIDEO item" + item.ItemID);
			Eventlog.Logerror(null, TAG,"ViewPREP width:" + ViewPREP.getWidth());
			Eventlog.Logerror(null, TAG,"ViewPREP height:" + ViewPREP.getHeight());

			Movie.setVideoEventListener(new Bigscreen_video.VideoEventListener() {
				@Override
				public void onPrepared() {
					Eventlog.Logerror(null, TAG, myslot + " video prepared item:"+item.ItemID);
					// Unlike MOVIE, this applies to every slot, because here the overlay lives
					// inside slotframe rather than _main.
					if (loadingactive) {
						slotframe.removeView(loading);
						loadingactive = false;
					}
					showScene();
				}

				@Override
				public void onError() {
					Eventlog.Logerror(null, TAG, myslot + " video on error item:"+item.ItemID);
					if (myslot == 1 && !splashactive) {
						_main.removeView(_multi);
						_main.addView(_splash, _multiparam);
						splashactive = true;
						slotframe.removeAllViews();
					}
				}

				@Override
				public void onComplete() {
					Eventlog.Logerror(null, TAG, myslot + " video on complete item:"+item.ItemID);
					if (myslot == 1 && !splashactive) {
						_main.removeView(_multi);
						_main.addView(_splash, _multiparam);
						splashactive = true;
						slotframe.removeAllViews();
					}
				}
			});
			Movie.Prepare();
			break;
		case TVSTREAM:
			//get stream url
			ItemDbAdapter mDbHelper = new ItemDbAdapter(ap.getApplicationContext());
        	mDbHelper.open();
        	// The first row's "value" column replaces item.Path before the stream screen is built
        	// from item; with a null cursor Path stays unchanged.
        	Cursor cur = mDbHelper.getItemUrl(item.ItemID, 0, 0);
        	if(cur != null) {
        		cur.moveToFirst();
        		Eventlog.Logerror(null, TAG,"url count:"+cur.getCount());
        		Eventlog.Logerror(null, TAG,cur.getColumnName(0)+"|"+cur.getColumnName(1));
        		item.Path=cur.getString(cur.getColumnIndex("value"));
        		cur.close();
        	}
        	// The adapter is closed whether or not a cursor came back.
        	mDbHelper.close();
			final Bigscreen_video moviestream = new Bigscreen_video(mycontext,item, slotframe.getMeasuredWidth(), slotframe.getMeasuredHeight());
			ViewPREP = moviestream.screen;
			ScreenPREP = moviestream;
			// Only readiness, error and completion are handled, and no loading overlay is used for
			// this type.
			moviestream.setVideoEventListener(new Bigscreen_video.VideoEventListener() {
				@Override
				public void onPrepared() {
					showScene();
				}

				@Override
				public void onError() {
					if (myslot == 1 && !splashactive) {
						_main.removeView(_multi);
						_main.addView(_splash, _multiparam);
						splashactive = true;
						slotframe.removeAllViews();
					}
				}

				@Override
				public void onComplete() {
					if (myslot == 1 && !splashactive) {
						_main.removeView(_multi);
						_main.addView(_splash, _multiparam);
						splashactive = true;
						slotframe.removeAllViews();
					}
				}
			});

			slotframe.addView(moviestream.screen, moviestream.layoutparam);
			moviestream.Prepare();
			break;
		case PLAYERPICTURE:
			// FIT_CENTER scales the picture to fit inside the slot's measured size without
			// cropping.
			Bigscreen_picture bigscreen_picture = new Bigscreen_picture(mycontext, item, ImageView.ScaleType.FIT_CENTER, slotframe.getMeasuredWidth(), slotframe.getMeasuredHeight());
			slotframe.addView(bigscreen_picture.screen, bigscreen_picture.layoutparam);
			ViewPREP = bigscreen_picture.screen;
			ScreenPREP = bigscreen_picture;
			bigscreen_picture.setStatusListener(new Bigscreen_picture.StatusListener() {
				@Override
				public void onPrepared(Bigscreen_picture.StatusEvent status) {
					Eventlog.Logerror(null, TAG,myslot + " picture on prepared item:"+item.ItemID);
					showScene();
				}

				@Override
				public void onError(Bigscreen_picture.StatusEvent status) {
					Eventlog.Logerror(null, TAG, myslot + " picture on error item:"+item.ItemID);
					if (myslot == 1 && !splashactive) {
						_main.removeView(_multi);
						_main.addView(_splash, _multiparam);
						splashactive = true;
						slotframe.removeAllViews();
					}
				}

			});
			bigscreen_picture.Prepare();
			break;
		case WEBVIEW:
			Player_web player_web = new Player_web(mycontext, item,
					slotframe.getMeasuredWidth(), slotframe.getMeasuredHeight());
			// Only onPrepared and onError act; the other events are deliberately empty.
			player_web.setScreenEventListener(new Player_screen.ScreenEventListener() {
				@Override
				public void onPrepared() {
					showScene();
				}

				@Override
				public void onPrepError() {

				}

				@Override
				public void onClosed() {

				}

				@Override
				public void onError() {
					if (myslot == 1 && !splashactive) {
						_main.removeView(_multi);
						_main.addView(_splash, _multiparam);
						splashactive = true;
						slotframe.removeAllViews();
					}
				}

				@Override
				public void onComplete() {
				
				}

				@Override
				public void onLoop() {
					
				}

				@Override
				public void onStop() {

				}
			});
			slotframe.addView(player_web.screen, player_web.layoutparam);
			ViewPREP = player_web.screen;
			ScreenPREP = player_web;
			player_web.Prepare();
			break;
		case RSSFEED:
			Player_rss player_rss = new Player_rss(mycontext, item,
					slotframe.getMeasuredWidth(), slotframe.getMeasuredHeight());
			slotframe.addView(player_rss.screen, player_rss.layoutparam);
			ViewPREP = player_rss.screen;
			ScreenPREP = player_rss;
			// showScene runs synchronously here, before prepareNextScene returns.
			showScene();
			break;
		case WEATHER:
			Player_weather player_weather = new Player_weather(mycontext, item,
					slotframe.getMeasuredWidth(), slotframe.getMeasuredHeight());
			slotframe.addView(player_weather.screen, player_weather.layoutparam);
			ViewPREP = player_weather.screen;
			ScreenPREP = player_weather;
			showScene();
			break;
		case CLOCK:
			Player_worldclock player_worldclock = new Player_worldclock(
					mycontext, item, slotframe.getMeasuredWidth(),
					slotframe.getMeasuredHeight());
			slotframe.addView(player_worldclock.screen,
					player_worldclock.layoutparam);
			ViewPREP = player_worldclock.screen;
			ScreenPREP = player_worldclock;
			player_worldclock.Prepare();
			showScene();
			break;
		case PLAYERVIDEOSTREAM:
			Bigscreen_movie movie = new Bigscreen_movie(mycontext, item, 0,
					slotframe.getMeasuredWidth(), slotframe.getMeasuredHeight());
			movie.setMovieEventListener(new Bigscreen_movie.MovieEventListener() {
				@Override
				public void onPrepared() {
					showScene();
				}

				@Override
				public void onError() {
					if (myslot == 1 && !splashactive) {
						_main.removeView(_multi);
						_main.addView(_splash, _multiparam);
						splashactive = true;
						slotframe.removeAllViews();
					}
				}

				@Override
				public void onComplete() {
					if (myslot == 1 && !splashactive) {
						_main.removeView(_multi);
						_main.addView(_splash, _multiparam);
						splashactive = true;
						slotframe.removeAllViews();
					}
				}
			});
			slotframe.addView(movie.screen, movie.layoutparam);
			ViewPREP = movie.screen;
			ScreenPREP = movie;
			break;
		default:
			break;
		}
	}

	/**
	 * Three outcomes: with no lastview, as on the first scene, the new view appears at full alpha
	 * at once; when both views carry the same description the swap is also instant; otherwise the
	 * views fade. Example: item 42 on screen, then item 42 again, gives descriptions "42" and
	 * "42", so animate becomes false and the old view is removed immediately.
	 */
	private void crossfade(View view, int durationlast, int durationview) {
		boolean animate = true;
		Eventlog.Logerror(null, TAG,"crossfade");
		
		if (lastview != null) {
			Eventlog.Logerror(null, TAG,"lastview:"+lastview.getContentDescription().toString());
		} else {
			Eventlog.Logerror(null, TAG,"lastview==null");
		}
		Eventlog.Logerror(null, TAG,"viewto:"+view.getContentDescription().toString());
		
		viewto = view;
			try {
		// A null description on lastview makes toString throw; the exception is logged, and
		// animate stays true so the fade path runs.
		if ((lastview != null)
				&& viewto.getContentDescription().toString()
						.equals(lastview.getContentDescription().toString())) {
			animate = false;
		}
		} catch (Exception e) {
			Eventlog.Logerror(0, TAG,"getContentDescription()",e.getMessage());
		}

		if (!animate || lastview == null) {
			viewto.setAlpha(1);
			viewto.setVisibility(View.VISIBLE);
			if (lastview != null) {
				lastview.setVisibility(View.GONE);
				// Screens are closed by their runtime type: only picture, movie and video screens
				// get Close, and other screens are just removed. An exception from Close is
				// printed and does not stop the removal.
				try {
					if (LastScreenSHOW instanceof Bigscreen_picture) {
						((Bigscreen_picture) LastScreenSHOW).Close();
					}
					if (LastScreenSHOW instanceof Bigscreen_movie) {
						((Bigscreen_movie) LastScreenSHOW).Close();
					}
					if (LastScreenSHOW instanceof Bigscreen_video) {
						((Bigscreen_video) LastScreenSHOW).Close();
					}
				} catch (Exception e) {
				e.printStackTrace();
				}
				Eventlog.Logerror(null, TAG,"remove lastview" + lastview.getContentDescription().toString());
				slotframe.removeView(lastview);
			}
			// The new view becomes the one the next crossfade will retire.
			lastview = viewto;
			LastScreenSHOW = ScreenSHOW;
			
		} else {
			// Incoming view goes from 0.5 to 1 over durationview, while the outgoing one drops to
			// 0.5 over durationlast (0 ms as called from showScene).
			viewto.setAlpha(anim_low);
			viewto.setVisibility(View.VISIBLE);
			viewto.animate().alpha(1).setDuration(durationview)
					.setListener(null);
			lastview.animate().alpha(anim_low).setDuration(durationlast)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							lastview.setVisibility(View.GONE);
							try{
							if (LastScreenSHOW instanceof Bigscreen_picture) {
								((Bigscreen_picture) LastScreenSHOW).Close();
							}
							if (LastScreenSHOW instanceof Bigscreen_movie) {
								((Bigscreen_movie) LastScreenSHOW).Close();
							}
							if (LastScreenSHOW instanceof Bigscreen_video) {
								((Bigscreen_video) LastScreenSHOW).Close();
							}
							} catch(Exception e){
								e.printStackTrace();
							}
							Eventlog.Logerror(null, TAG,"remove lastview" + lastview.getContentDescription().toString());
							slotframe.removeView(lastview);
							lastview = viewto;
							LastScreenSHOW = ScreenSHOW;
						}
					});
		}
	}
}
