package ee.melvenia.travelmm.lib;
import android.os.SystemClock;
import android.util.Log;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Itemtype;

import java.io.File;
import java.util.EventListener;
import java.util.EventObject;

/**
 * Holds one slot's playlist and picks the next, previous or indexed item on background threads,
 * reporting the result through ItemReadyListener.
 */
public class Player {

	private Directcommand command = null;
	private final Playeritems playerItems = new Playeritems();
	private Playeritem item = null;
	private int savedplayerindex = 0;
	private ItemReadyListener itemlistener = null;
	/**
	 * Every item search blocks until this turns true or CLOSING is set, so nothing is picked from
	 * a playlist that has not been loaded yet.
	 */
	private volatile boolean FIRSTUPDATEDONE = false;
	/**
	 * Offset added to this device's clock when it is not the wall master.
	 */
	private long Mastertimedelta = 0L;
	/**
	 * Stays -1 until something else sets it; getDelta returns it unchanged to non-masters.
	 */
	private long deltamin = -1L;
	public volatile boolean Wallenabled = false;
	public volatile boolean Wallmaster = false;
	public volatile int NextparentitemID = 0;
	private boolean CLOSING = false;
	private float displayasc = (float) 0;
	private AppState ap;
	private int myslot;
	public String Localdownloadpath;

	/**
	 * Source is the Runnable that raised it, not the Player. Item is null for ItemNotReady.
	 * Backwards is true only when raised by prev().
	 */
	public static class ItemReadyEvent extends EventObject {
		private static final long serialVersionUID = 1L;

		private Playeritem item = null;
		private boolean backwards;
		private int slot;

		public ItemReadyEvent(Object source, Playeritem item, int pslot,
				boolean pbackwards) {
			super(source);
			this.item = item;
			slot = pslot;
			backwards = pbackwards;
		}

		public Playeritem getItem() {

			return item;
		}

		public int getSlot() {

			return slot;
		}

		public boolean getBackwards() {

			return backwards;
		}

	}

	public static interface ItemReadyListener extends EventListener {
		public void Playlistupdated();

		public void ItemReady(ItemReadyEvent event);

		public void ItemNotReady(ItemReadyEvent event);
	}

	public int Itemsvalidcount() {
		int validitems = 0;
		for (int x = 0; x < playerItems.size(); x++) {
			if (playerItems.get(x).ValidToPlay()) {
				validitems++;
			}
		}
		return validitems;
	}

	public void RevBackOne() {
		playerItems.RevBackOne();
	}

	public void setAsc(float pasc) {
		displayasc = pasc;
	}

	private void next() {
		Thread preparenextTask = new Thread(new Runnable() {
			@Override
			public void run() {
				Eventlog.Logerror(null, "Player", myslot + " next ");
				Eventlog.Logerror(4, "Player", myslot
						+ "WSX next ");
				while (!FIRSTUPDATEDONE && !CLOSING
						&& !Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				boolean commandOK = false;
				Playeritem pitem = null;
				boolean notrdy = false;
				// Keeps retrying until an item survives every filter and, on an enabled wall
				// master, the command accepts it. Ends early only on CLOSING or interrupt, leaving
				// pitem null.
				while ((pitem == null || (Wallenabled && Wallmaster && !commandOK))
						&& !CLOSING && !Thread.currentThread().isInterrupted()) {
					synchronized (playerItems) {
						pitem = playerItems.Nextitem();
					}
					// Check item is already downloaded fully. If not get next
					if (pitem != null
							&& pitem.Filename != null
							&& pitem.Filename.length() > 0
							&& (!new File(Localdownloadpath + "/"
									+ pitem.Filename).exists() || (new File(
									Localdownloadpath + "/" + pitem.Filename)
									.length() != pitem.Filesize && pitem.Filesize > 0))) {
						pitem = null;
					}
					if (Wallmaster) {
						commandOK = command.validToPlay(pitem);
					}
					// Per-item trace is written for slot 101 only.
					if (myslot == 101 && pitem != null) {
						Log.d("Player",
								"slot:" + myslot + " next itemid:"
										+ pitem.ItemID + " ");
					} else if (myslot == 101) {
						Log.d("Player", "slot:" + myslot + " next pitem==null");
					}
					// Non-picture and non-video items enter this branch even with zero sizes.
					// Float division by zero does not throw; the resulting NaN or Infinity fails
					// both ratio tests, and the type test accepts the item.
					if ((ap.matchdisplay && pitem != null && displayasc > 0
							&& pitem.Height > 0 && pitem.Width > 0)
							|| (pitem != null && pitem.TypeID != Itemtype.PLAYERPICTURE && pitem.TypeID != Itemtype.PLAYERVIDEO)) {
						float pasc = ((float) pitem.Width / (float) pitem.Height);

						// Accepts a width/height ratio within a factor of 1.34 of the display's,
						// or between 0.8 and 1.2. For a 1.78 display, 1.33 to 2.38 passes, so 4:3
						// (1.333) fits and 9:16 (0.56) is rejected.
						if ((pasc > displayasc / 1.34f)
								&& (pasc < displayasc * 1.34f)
								|| (((pasc <= 1.2f) && (pasc >= .8f)))
								|| (pitem.TypeID != Itemtype.PLAYERPICTURE && pitem.TypeID != Itemtype.PLAYERVIDEO)) {
							// ratio is close to the display's, roughly square,
							// or not a picture or video
						} else {
							Log.d("Player",
									"mysqlot:" + myslot + " MDP item no match ("
											+ pitem.Width + "x" + pitem.Height
											+ ")");
							pitem = null;
							commandOK = false;
						}
					} else if (ap.matchdisplay) {
						if (ap.matchdisplay == false) {
							Log.d("Player", "MDP ap.matchdisplay==false");
						}
						if (pitem != null && pitem.Height == 0) {
							Eventlog.Logerror(1, "Player",
									"MDP pitem.Height==0 itemid:" + pitem.ItemID);
						}
						if (pitem != null && pitem.Width == 0) {
							Eventlog.Logerror(1, "Player",
									"MDP pitem.Width==0 itemid:" + pitem.ItemID);
						}
						if (displayasc == 0) {
							Eventlog.Logerror(1, "Player",
									"MDP displayasc==0");
						}

					}
					if (pitem == null || (Wallmaster && !commandOK)) {
						Log.d("Player", "MDP pitem==NULL");
						// ItemNotReady is sent at most once per search. If no listener is set, the
						// flag stays false and the log line repeats on every retry.
						if (!notrdy) {
							Eventlog.Logerror(null, "Player", myslot
									+ "nextTask item not ready");
							if (itemlistener != null) {
								itemlistener.ItemNotReady(new ItemReadyEvent(
										this, null, myslot, false));
								notrdy = true;
							}
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
				}

				// Null here means the search was abandoned, and no ItemReady is sent.
				item = pitem;
				try {
					if (item != null) {
						setNextparentitemID(item.ParentitemID);
					}
				} catch (Exception ee) {
					Eventlog.Logerror(0, "Player",
							"next()", "setNextparentitemID(item.ParentitemID);",
							ee, 0, 0);
				}

				if (itemlistener != null && item != null) {
					itemlistener.ItemReady(new ItemReadyEvent(this, item,
							myslot, false));
					Eventlog.Logerror(4, "Player", myslot
							+ " next COMPLETE item:" + item.ItemID);
				}

			}
		}, "WS-playlist-next");

		preparenextTask.start();
		// Runs on the calling thread while the search thread walks the same list. Any exception is
		// only logged.
		if (playerItems != null) {
			try {
				Eventlog.Logerror(null, "Player", "playlist dump START");
				for (int x = 0; x < playerItems.size(); x++) {
					Eventlog.Logerror(null, "Player", "playlist dump:"
							+ playerItems.get(x).ItemID + " isLoaded:"
							+ playerItems.get(x).isLoaded);
					Eventlog.Logerror(4, "Player",
							"WSX playlist dump:" + playerItems.get(x).ItemID
									+ " isLoaded:" + playerItems.get(x).isLoaded);
				}
				Eventlog.Logerror(null, "Player", "playlist dump END");
			} catch (Exception eee) {
				Eventlog.Logerror(0, "Player",
						"next() items dump error:" + eee.getMessage());
			}
		}
	}

	private void prev() {
		Thread preparenextTask = new Thread(new Runnable() {
			@Override
			public void run() {
				Eventlog.Logerror(null, "Player", myslot + " next ");
				Eventlog.Logerror(4, "Player", myslot
						+ "WSX prev ");
				while (!FIRSTUPDATEDONE && !CLOSING
						&& !Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {

						e1.printStackTrace();
					}
				}
				boolean commandOK = false;
				Playeritem pitem = null;
				boolean notrdy = false;
				while ((pitem == null || (Wallenabled && Wallmaster && !commandOK))
						&& !CLOSING && !Thread.currentThread().isInterrupted()) {
					// Unlike next(), the previous item gets no local file check and no
					// aspect-ratio check, and retries wait one second instead of 50 ms.
					pitem = playerItems.Previtem();
					if (Wallmaster) {
						commandOK = command.validToPlay(pitem);
					}
					if (pitem == null || (Wallmaster && !commandOK)) {
						if (!notrdy) {
							Eventlog.Logerror(null, "Player", myslot
									+ "nextTask item not ready");
							if (itemlistener != null) {
								itemlistener.ItemNotReady(new ItemReadyEvent(
										this, null, myslot, false));
								notrdy = true;
							}
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				item = pitem;
				try {
					setNextparentitemID(item.ParentitemID);
				} catch (Exception ee) {
					Eventlog.Logerror(0, "Player",
							"next()", "setNextparentitemID(item.ParentitemID);",
							ee, 0, 0);
				}
				itemlistener.ItemReady(new ItemReadyEvent(this, item, myslot,
						true));
				Eventlog.Logerror(4, "Player", myslot
						+ " prev COMPLETE item:" + item.ItemID);
				Eventlog.Logerror(null, "Player", myslot
						+ " prev COMPLETE item:" + item.ItemID);
			}
		}, "WS-playlist-prev");
		preparenextTask.start();
	}

	public long getMastertime() {

		// The master's own uptime clock is the shared timeline. Other devices shift theirs by
		// Mastertimedelta.
		if (Wallmaster) {
			return SystemClock.elapsedRealtime();
		} else {
			return SystemClock.elapsedRealtime() + Mastertimedelta;
		}
	}

	public long getDelta() {
		if (Wallmaster) {
			return 0L;
		} else {
			return deltamin;
		}
	}

	/**
	 * Also copied into the command object so both hold the same value.
	 */
	public void setNextparentitemID(int pitemID) {
		NextparentitemID = pitemID;
		if (command != null) {
			command.NextparentitemID = NextparentitemID;
			Eventlog.Logerror(null, "Player",
					"prep next command.NextparentitemID:"
							+ command.NextparentitemID);
		}
	}

	/**
	 * Returns the first item with this parent ID, or null if none matches.
	 */
	public Playeritem getItembyparentitemID(int pitemID) {
		Playeritem pitem = null;
		try {
			Eventlog.Logerror(4, "Player",
					"getItembyparentitemID : " + pitemID);
			Eventlog.Logerror(4, "Player",
					"playerItems.size():" + playerItems.size());

			for (int x = 0; x < playerItems.size(); x++) {
				if (playerItems.get(x).ParentitemID == pitemID) {
					pitem = playerItems.get(x);
					if (pitem != null) {
						Eventlog.Logerror(4, "Player",
								"getItembyparentitemID:" + pitem.ItemID);
					} else {
						Eventlog.Logerror(4, "Player",
								"getItembyparentitemID found:" + pitem);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return pitem;
		}

		return pitem;
	}

	private void setPlaylistIndex() {

		Thread setPlaylistIndexTask = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!FIRSTUPDATEDONE && !CLOSING
						&& !Thread.currentThread().isInterrupted()) {
					try {
						// Polls every 500 ms here, against 1000 ms in next() and prev().
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				Eventlog.Logerror(null, "Player", myslot + " setPlaylistIndexTask " + savedplayerindex);
				Log.d("Player", "myslot:"+myslot + " setPlaylistIndexTask " + savedplayerindex);

				Playeritem pitem = null;
				boolean notrdy = false;
				while (pitem == null && !CLOSING
						&& !Thread.currentThread().isInterrupted()) {
					synchronized (playerItems) {
						pitem = playerItems.getItemByIndex(savedplayerindex);
						Log.d("Player", myslot + " getItemByIndex("+savedplayerindex+ ") pitem!=null:"+(pitem!=null ));
					}
					if (pitem == null) {
						if (!notrdy) {
							Eventlog.Logerror(null, "Player", myslot
									+ " setPlaylistIndexTask item not ready");
							if (itemlistener != null) {
								itemlistener.ItemNotReady(new ItemReadyEvent(
										this, null, myslot, false));
								notrdy = true;
							}
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						// If no item is found at the index, the next one is tried, wrapping back
						// to 0 at the end of the list. With 3 items, index 2 moves to 0.
						savedplayerindex++;
						if (savedplayerindex >= playerItems.size()) {
							savedplayerindex = 0;
						}
					}
				}
				item = pitem;
				itemlistener.ItemReady(new ItemReadyEvent(this, item, myslot,
						false));

				Eventlog.Logerror(null, "Player", myslot
						+ " setPlaylistindex COMPLETE");
				Log.d("Player", myslot
						+ " setPlaylistindex COMPLETE");

			}
		}, "WS-playlistindex");
		setPlaylistIndexTask.start();
	}

	public void setItemListener(ItemReadyListener p) {
		itemlistener = p;
	}

}
