package ee.melvenia.travelmm.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.lib.Player;
import ee.melvenia.travelmm.lib.Player_screens;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.lib.StreamProxy;
import ee.melvenia.travelmm.lib.Usage;
import ee.melvenia.travelmm.obj.Trigger;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Itemtype;

/**
 * Drives one slot of Player2. Its lib.Player picks the items; each item gets its Player_screen,
 * which is prepared under the shown one and switched in by showScene when the shown one ends.
 * Screen status: 1 preparing, 2 prepared, 3 switching in, 4 shown.
 */
public class Player_frame {
	private final static String TAG = "Player_frame";
	private final int animdurationto = 150;
	private final int animdurationtoweb = 2000;

	public Context mycontext;
	public int myslot;
	public Player player;
	public Player_screens playerscreens;
	public AppState ap;
	public RelativeLayout slotframe;
	/** Set when the shown screen has ended (or must give way): the next one shows as soon as it is prepared. */
	public volatile boolean IMMEDIATE = false;
	public volatile long currentitemendtime = 0;
	public volatile int currentitemduration = 0;
	/** A wall client shows its prepared screen not before this time (its own clock): the master's show time. */
	private volatile long wallshowtime = 0;
	public final Handler audioslotfadehandler = new Handler(Looper.getMainLooper());
	/** Fades the audio of the other slots out while this slot's video with sound plays. */
	public final Runnable audioslotfade = new Runnable() {
		@Override
		public void run() {
			audiofaded = true;
			fadeAudioslots("out");
		}
	};

	private final int left, top, width, height;
	private StreamProxy streamProxy = null;
	private volatile boolean CLOSING = false;
	private volatile boolean PAUSED = false;
	private volatile boolean nextrequested = false;
	private boolean audiofaded = false;

	public Player_frame(Context context, RelativeLayout frame, int slotnumber, int left, int top, int width, int height) {
		this.mycontext = context;
		this.slotframe = frame;
		this.myslot = slotnumber;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		ap = (AppState) (context.getApplicationContext());
		playerscreens = new Player_screens();
		Eventlog.Logerror(null, TAG, myslot + " START player_frame dim:" + width + "x" + height);

		player = new Player(context, myslot);
		if (height > 0) player.setAsc((float) width / (float) height);
		player.setItemListener(new Player.ItemReadyListener() {
			@Override
			public void ItemReady(final Player.ItemReadyEvent evt) {
				final boolean requested = nextrequested;
				nextrequested = false;
				Playeritem item = evt.getItem();
				long showat = 0;
				Player p = player;
				if (p != null && p.Wallmaster) {
					// this item shows when the shown one ends: the wall clients ask for both (ITM)
					p.setNextshowtime(currentitemendtime);
				} else if (p != null && p.Wallenabled) {
					// a wall client, once its start thread has synced, asks the master for its next folder
					// and show time (ITM) until a show time to come arrives, then shows that folder's item
					// at that time
					try {
						while (!p.Wallsync && !CLOSING) Thread.sleep(100);
						p.Nextshowtime = 0;
						while (p.Nextshowtime <= SystemClock.elapsedRealtime() && !CLOSING) {
							p.getMasterdata();
							Thread.sleep(200);
						}
					} catch (InterruptedException e) {
						return;
					}
					Playeritem wallitem = p.getItembyparentitemID(p.NextparentitemID);
					if (wallitem != null && p.Nextshowtime > SystemClock.elapsedRealtime()) {
						item = wallitem;
						showat = wallshowtime = p.Nextshowtime;
					}
				}
				final Playeritem next = item;
				final long at = showat;
				((Activity) mycontext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (CLOSING) return;
						Player_screen waiting = playerscreens.getPrepscreen();
						if (!requested && !evt.getBackwards() && waiting != null && waiting.status == 2) {
							// a "next" from outside (the remote control's) while the following item is
							// prepared: that item shows now, and the player steps back to it
							player.RevBackOne();
							showScene(false, null);
							return;
						}
						prepareNextScene(next);
						if (at > 0) new Handler(Looper.getMainLooper()).postDelayed(() -> showScene(false, null), at - SystemClock.elapsedRealtime());
					}
				});
			}

			@Override
			public void ItemNotReady(Player.ItemReadyEvent evt) {
				Eventlog.Logerror(null, TAG, myslot + " ItemNotReady");
				((Activity) mycontext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// the shown item has ended and nothing can follow it: the slot shows the splash
						Player_screen show = playerscreens.getShowscreen();
						if (!CLOSING && IMMEDIATE && (show == null || (show.item.TypeID != Itemtype.SPLASH && show.item.TypeID != Itemtype.SPLASHLOADING)))
							showSplash(Itemtype.SPLASH);
					}
				});
			}

			@Override
			public void Playlistupdated() {
				Eventlog.Logerror(null, TAG, myslot + " Playlistupdated");
				if (streamProxy != null && player != null) streamProxy.sendPlaylist(player.getPlaylist());
			}
		});

		if (ap.remotecontrol == 1) {
			streamProxy = new StreamProxy(context, myslot, 29200);
			streamProxy.setStreamProxyListener(new PlayerProxyListener(this));
			streamProxy.start();
			// the player's first playlist update may have ended before this proxy was there
			streamProxy.sendPlaylist(player.getPlaylist());
		}

		// the loading splash shows first; its listener asks the player for the first item
		showSplash(Itemtype.SPLASHLOADING);
	}

	/**
	 * Builds the screen of the item under the shown one and prepares it. A screen still waiting to
	 * be shown is dropped for it.
	 */
	private void prepareNextScene(Playeritem item) {
		if (item == null) return;
		Eventlog.Logerror(null, TAG, myslot + " prepareNextScene() item:" + item.ItemID + " type:" + item.TypeID);
		Player_screen oldprep = playerscreens.getPrepscreen();
		if (oldprep != null) {
			audioslotfadehandler.removeCallbacks(audioslotfade);
			removeScreen(oldprep);
		}

		Player_screen screen;
		try {
			switch (item.TypeID == null ? Itemtype.NULL : item.TypeID) {
				case PLAYERPICTURE:
					screen = new Player_picture(mycontext, item, ImageView.ScaleType.FIT_CENTER, width, height);
					break;
				case PLAYERVIDEO:
					if (ap.wsvideoplayer) {
						Player_videoplayer videoplayer = new Player_videoplayer(mycontext, item, width, height);
						if (ap.onevideoplayer) videoplayer.setOnevideoplayer();
						if (player.Wallenabled) videoplayer.enableWall();
						screen = videoplayer;
					} else if (player.Wallenabled) {
						screen = new Player_videowall(mycontext, item, width, height);
					} else {
						screen = new Player_video(mycontext, item, width, height);
					}
					screen.useonevideoplayer = ap.onevideoplayer;
					break;
				case WEBVIEW:
					screen = new Player_web(mycontext, item, width, height);
					break;
				case RSSFEED:
					screen = new Player_rss(mycontext, item, width, height);
					break;
				case WEATHER:
					screen = new Player_weather(mycontext, item, width, height);
					break;
				case CLOCK:
					screen = new Player_worldclock(mycontext, item, width, height);
					break;
				case POSTER:
					screen = new Player_poster(mycontext, item, width, height);
					break;
				case SLIDESHOW:
					screen = new Player_slideshow(mycontext, item, width, height);
					break;
				case TABLE:
					screen = new Player_table(mycontext, item, width, height);
					break;
				case AUDIO:
					screen = new Player_audio(mycontext, item, width, height);
					break;
				case AUDIOSTREAM:
					screen = new Player_audiostream(mycontext, item, width, height);
					break;
				case PLAYERVIDEOSTREAM:
					screen = new Player_videostream(mycontext, item, width, height);
					break;
				case YOUTUBE:
					screen = new Player_youtube(mycontext, item, width, height);
					break;
				case INPUTSOURCE:
					screen = new Player_inputsource(mycontext, item, width, height);
					break;
				case SPLASH:
				case SPLASHLOADING:
					screen = new Player_splash(mycontext, item, width, height);
					break;
				default:
					Eventlog.Logerror(1, TAG, myslot + " no screen for item:" + item.ItemID + " type:" + item.TypeID);
					requestNext();
					return;
			}
		} catch (Exception e) {
			Eventlog.Logerror(0, TAG, myslot + " prepareNextScene()", e.getMessage(), e, item.ItemID, item.ItemchildID);
			Eventlog.Logerror(TAG, Event.ITEMLOADINGERROR, "preparing", item.ItemID, item.ItemchildID);
			requestNext();
			return;
		}

		long id = playerscreens.add(screen);
		screen.setSlot(myslot);
		screen.setScreenEventListener(getListener(screen, item, id));
		screen.status = 1;
		// prepared under the shown screen and invisible until showScene fades it in
		screen.setAlpha(0f);
		slotframe.addView(screen.screen, 0, screen.layoutparam);

		if (item.TypeID == Itemtype.PLAYERVIDEO && item.AudioVolume > 0) {
			// the fade-out of the other slots' audio ends when this video is due to start
			audioslotfadehandler.removeCallbacks(audioslotfade);
			audioslotfadehandler.postDelayed(audioslotfade, Math.max(0L, currentitemendtime - SystemClock.elapsedRealtime() - 2000L));
		}

		screen.Prepare();
		// with one video player the video is prepared only by start(), so it counts as prepared now
		if (screen.useonevideoplayer && screen instanceof Player_video) CheckImmediateShowAfterPrepare();
	}

	private Player_screen.ScreenEventListener getListener(Player_screen screen, Playeritem item, long id) {
		switch (item.TypeID) {
			case PLAYERVIDEO:
				if (screen instanceof Player_videoplayer)
					return new VideoPlayerListener(this, item, id, (Player_videoplayer) screen);
				return new VideoListener(this, item, id, screen);
			case WEBVIEW:
				return new WebListener(this, item, id);
			case RSSFEED:
				return new RssListener(this, item, id);
			case CLOCK:
				return new ClockListener(this, item, id);
			case POSTER:
				return new PosterListener(this, item, id);
			case SLIDESHOW:
				return new SlideshowListener(this, item, id);
			case TABLE:
				return new TableListener(this, item, id);
			case AUDIO:
				return new AudioListener(this, item, id);
			case AUDIOSTREAM:
				return new AudioStreamListener(this, item, id);
			case PLAYERVIDEOSTREAM:
				return new VideoStreamListener(this, item, id);
			case YOUTUBE:
				return new YoutubeListener(this, item, id);
			case SPLASH:
			case SPLASHLOADING:
				return new SplashListener(this);
			default:
				return new ItemListener(item, id);
		}
	}

	/**
	 * Listener of the types without their own class (picture, weather, input source), on the model
	 * of ClockListener.
	 */
	private class ItemListener implements Player_screen.ScreenEventListener {
		final Playeritem nextItem;
		final long screenId;

		ItemListener(Playeritem nextItem, long screenId) {
			this.nextItem = nextItem;
			this.screenId = screenId;
		}

		@Override
		public void onError() {
			((Activity) mycontext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Eventlog.Logerror(TAG, Event.ITEMPLAYINGERROR, "playing", nextItem.ItemID, nextItem.ItemchildID);
					RemoveShowView(screenId);
					if (playerscreens.getPrepscreen() != null) {
						showScene(false, nextItem.TypeID);
					} else {
						IMMEDIATE = true;
					}
				}
			});
		}

		@Override
		public void onPrepError() {
			Eventlog.Logerror(TAG, Event.ITEMLOADINGERROR, "preparing", nextItem.ItemID, nextItem.ItemchildID);
			if (player != null) {
				player.Next();
			}
		}

		@Override
		public void onPrepared() {
			Eventlog.Logerror(null, TAG, myslot + " prepared item:" + nextItem.ItemID + " type:" + nextItem.TypeID);
			CheckImmediateShowAfterPrepare();
		}

		@Override
		public void onComplete() {
			Eventlog.Logerror(null, TAG, myslot + " on complete item:" + nextItem.ItemID + " type:" + nextItem.TypeID);
			showScene(false, nextItem.TypeID);
		}

		@Override
		public void onClosed() {
		}

		@Override
		public void onLoop() {
		}

		@Override
		public void onStop() {
		}
	}

	/**
	 * Called by the listeners when their screen is prepared: marks the waiting screen prepared and
	 * shows it at once if the shown one has already ended.
	 */
	public void CheckImmediateShowAfterPrepare() {
		((Activity) mycontext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Player_screen prep = playerscreens.getPrepscreen();
				if (prep == null || CLOSING) return;
				prep.status = 2;
				Eventlog.Logerror(null, TAG, myslot + " CheckImmediateShowAfterPrepare item:" + prep.item.ItemID + " IMMEDIATE:" + IMMEDIATE);
				if (IMMEDIATE) showScene(false, prep.item.TypeID);
			}
		});
	}

	/**
	 * Called when the shown screen ends (or must give way). Shows the prepared screen, or, while
	 * none is prepared, sets IMMEDIATE so that it shows as soon as it is. skipeffect switches
	 * without the switch effect.
	 */
	public void showScene(final boolean skipeffect, final Itemtype itemtype) {
		((Activity) mycontext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (CLOSING) return;
				Player_screen next = playerscreens.getPrepscreen();
				Eventlog.Logerror(null, TAG, myslot + " showScene() from:" + itemtype + " next:" + (next != null ? next.item.ItemID + " status:" + next.status : "null"));
				if (PAUSED || next == null || next.status < 2 || SystemClock.elapsedRealtime() < wallshowtime) {
					IMMEDIATE = true;
					return;
				}
				IMMEDIATE = false;
				switchScene(next, skipeffect);
			}
		});
	}

	private void switchScene(final Player_screen next, boolean skipeffect) {
		final Player_screen last = playerscreens.getShowscreen();
		final Player_screen lastswitching = playerscreens.getStartshowscreen();
		next.status = 3;
		Usage.createEnd(myslot, 0);
		Eventlog.Logerror(null, TAG, myslot + " switch to item:" + next.item.ItemID + " " + next.item.Path);

		if (audiofaded && !(next.item.TypeID == Itemtype.PLAYERVIDEO && next.item.AudioVolume > 0)) {
			audiofaded = false;
			fadeAudioslots("in");
		}

		if (next.FULLSCREEN) {
			// a fullscreen screen covers the whole display from the slot's corner
			next.screen.setTranslationX(-left);
			next.screen.setTranslationY(-top);
			slotframe.bringToFront();
		}
		next.screen.bringToFront();
		next.start();
		if (next.item.ItemID > 0) {
			Usage.createStart(myslot, next.item.ItemID, next.item.ItemchildID, next.item);
			if (player != null) player.setLastplayed(next.item);
		}
		currentitemduration = next.item.Lenght > 0 ? next.item.Lenght : 5;
		currentitemendtime = SystemClock.elapsedRealtime() + 1000L * currentitemduration;
		sendStatus();

		Runnable end = new Runnable() {
			@Override
			public void run() {
				if (lastswitching != null && lastswitching != next) removeScreen(lastswitching);
				if (last != null && last != next) removeScreen(last);
				if (next.status == 3) next.status = 4;
			}
		};
		int effect = skipeffect ? 1 : next.getSwitcheffect();
		switch (effect) {
			case 1: // cut
				next.setAlpha(1f);
				end.run();
				break;
			case 2: // slide in from the right
				next.setAlpha(1f);
				next.screen.setTranslationX(next.screen.getTranslationX() + width);
				next.screen.animate().translationXBy(-width).setDuration(animdurationto * 3).withEndAction(end);
				break;
			case 3: // slide in from the bottom
				next.setAlpha(1f);
				next.screen.setTranslationY(next.screen.getTranslationY() + height);
				next.screen.animate().translationYBy(-height).setDuration(animdurationto * 3).withEndAction(end);
				break;
			default: // fade in over the old screen
				next.screen.animate().alpha(1f).setDuration(next.item.TypeID == Itemtype.WEBVIEW ? animdurationtoweb : animdurationto).withEndAction(end);
				break;
		}

		requestNext();
	}

	/**
	 * Shows a splash screen at once in place of the shown screen. The loading splash asks for the
	 * first item through its SplashListener.
	 */
	private void showSplash(Itemtype type) {
		Player_screen last = playerscreens.getShowscreen();
		Playeritem item = new Playeritem("splash", null, null, 0, 0, 0, type, 0, null, mycontext);
		Player_splash splash = new Player_splash(mycontext, item, width, height);
		playerscreens.add(splash);
		splash.setSlot(myslot);
		if (type == Itemtype.SPLASHLOADING) splash.setScreenEventListener(new SplashListener(this));
		splash.status = 4;
		slotframe.addView(splash.screen, splash.layoutparam);
		Usage.createEnd(myslot, 0);
		splash.Prepare();
		splash.start();
		if (last != null) removeScreen(last);
	}

	/**
	 * Removes the screen with this id (a failed one). If no screen is left waiting, the next item
	 * is asked for.
	 */
	public void RemoveShowView(long id) {
		Player_screen screen = playerscreens.getbyID(id);
		Eventlog.Logerror(null, TAG, myslot + " RemoveShowView id:" + id + " found:" + (screen != null));
		if (screen != null) removeScreen(screen);
		if (playerscreens.getPrepscreen() == null && !nextrequested && !CLOSING) requestNext();
	}

	private void removeScreen(Player_screen screen) {
		// a dropped screen's loader may still report: the frame no longer listens to it
		screen.setScreenEventListener(null);
		try {
			screen.screen.animate().cancel();
			screen.Close();
		} catch (Exception e) {
			Eventlog.Logerror(0, TAG, "removeScreen Close()", e.getMessage());
		}
		slotframe.removeView(screen.screen);
		playerscreens.removeScreen(screen.ID);
	}

	private void requestNext() {
		if (player == null || CLOSING) return;
		nextrequested = true;
		player.Next();
	}

	/**
	 * A trigger (touch, key, beacon, remote) named this item: it is prepared now and shown as soon
	 * as it is prepared.
	 */
	public void startItem(Playeritem item) {
		if (item == null || CLOSING) return;
		Eventlog.Logerror(null, TAG, myslot + " startItem item:" + item.ItemID);
		IMMEDIATE = true;
		prepareNextScene(item);
	}

	/**
	 * COMMANDSERVICE_ITEMSTART: an item id starts that item, a key the item whose trigger has it.
	 * A beacon starts nothing when heard weaker than its trigger's rssi.
	 */
	public void Itemstart(int itemid, String key, boolean beacon, float rssi) {
		if (player == null) return;
		Playeritem item = null;
		if (itemid > 0) {
			item = player.Itemstart(itemid, 0);
		} else if (key != null) {
			if (beacon) for (Trigger t : player.beaconTriggers)
				if (t.Key != null && t.Key.replace(":", "").equalsIgnoreCase(key.replace(":", "")) && rssi < t.Rssi) return;
			Player_screen show = playerscreens.getShowscreen();
			Trigger oldtrigger = show != null ? show.item.StartTrigger : null;
			item = player.Itemstart(key, oldtrigger);
		}
		if (item != null) startItem(item);
	}

	/**
	 * ITEMTRIGGER_ANYTOUCH: the item with the any-touch trigger starts, unless it is already shown
	 * or switching in (a tap's down and up both send it).
	 */
	public void AnyTouch() {
		if (player == null) return;
		Playeritem item = player.getAnyTouchItem();
		if (item == null) return;
		Player_screen show = playerscreens.getStartshowscreen();
		if (show == null) show = playerscreens.getShowscreen();
		if (show != null && show.item.ItemID == item.ItemID) return;
		startItem(item);
	}

	public void pause() {
		Eventlog.Logerror(null, TAG, myslot + " pause()");
		PAUSED = true;
		Player_screen show = playerscreens.getShowscreen();
		if (show != null) show.pause();
	}

	/**
	 * Goes on with the next scene, or with noshowscene keeps the shown one and restarts its
	 * countdown.
	 */
	public void resume(boolean noshowscene) {
		Eventlog.Logerror(null, TAG, myslot + " resume() noshowscene:" + noshowscene + " paused:" + PAUSED);
		if (!PAUSED) return;
		PAUSED = false;
		if (noshowscene) {
			Player_screen show = playerscreens.getShowscreen();
			if (show == null) return;
			if (show instanceof Player_audio) ((Player_audio) show).resume();
			if (show instanceof Player_audiostream) ((Player_audiostream) show).resume();
			if (show instanceof Player_video) ((Player_video) show).resume();
			if (!show.item.Infinite && show.item.TypeID != Itemtype.SPLASH && show.item.TypeID != Itemtype.SPLASHLOADING)
				show.startshowendcountdown();
		} else {
			showScene(true, null);
		}
	}

	/**
	 * Fades the audio of the shown audio or audio stream screen ("in" or "out").
	 */
	public void fadeAudio(String fadetype) {
		Player_screen show = playerscreens.getShowscreen();
		if (show instanceof Player_audio) ((Player_audio) show).Fade(fadetype, false, false);
		if (show instanceof Player_audiostream) ((Player_audiostream) show).Fade(fadetype, false);
	}

	private void fadeAudioslots(String fadetype) {
		if (mycontext instanceof Player2) ((Player2) mycontext).fadeAudioslots(this, fadetype);
	}

	/**
	 * Tells the remote-control proxy which item shows and how much of it has played.
	 */
	public void sendStatus() {
		if (streamProxy == null) return;
		Player_screen show = playerscreens.getStartshowscreen();
		if (show == null) show = playerscreens.getShowscreen();
		if (show == null || currentitemduration <= 0) return;
		float percent = 100f * (1f - (currentitemendtime - SystemClock.elapsedRealtime()) / (currentitemduration * 1000f));
		streamProxy.sendStatus(show.item.ItemUID, Math.max(0f, Math.min(100f, percent)), currentitemduration);
	}

	public void Close() {
		Eventlog.Logerror(null, TAG, myslot + " Close()");
		CLOSING = true;
		audioslotfadehandler.removeCallbacks(audioslotfade);
		if (streamProxy != null) {
			streamProxy.stop();
			streamProxy = null;
		}
		if (player != null) {
			player.Close();
			player = null;
		}
		playerscreens.CloseandRemoveAll();
		slotframe.removeAllViews();
		Usage.createEnd(myslot, 0);
	}
}
