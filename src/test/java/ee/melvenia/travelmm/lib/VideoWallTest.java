package ee.melvenia.travelmm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.DatabaseHelper;
import ee.melvenia.travelmm.data.DatabaseManager;
import ee.melvenia.travelmm.ui.Player_frame;
import ee.melvenia.travelmm.ui.Player_screen;
import ee.melvenia.travelmm.yld.Utilsnet;

/**
 * Video-wall sync (lib.Directcommand on port 29110, started by lib.Player when wallslot is set):
 * two devices on loopback in one run. The master is the device whose own address is the wallmaster
 * option; the other device connects to that option's address, here 127.0.0.1. Robolectric's clock
 * stands still, so both devices read the same time unless a test master shifts its own.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoWallTest {
	private Context context;
	private final List<Player> players = new ArrayList<>();
	private final List<Player_frame> frames = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		context = RuntimeEnvironment.getApplication();
		DatabaseManager.initializeInstance(new DatabaseHelper(context));
		// slot 1 plays one picture item (item 5 of folder 500, 10 s long, its file in the download folder)
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "p.png");
		TestSupport.write(picture, "picture");
		SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
		db.execSQL("insert into item(itemid,parentitemid,typeid,categoryid,version,fileversion,itemuid,filename,size) values(?,?,?,?,?,?,?,?,?)",
				new Object[]{5, 500, 11, 0, 1, 0, "uid-5", "p.png", picture.length()});
		db.execSQL("insert into itemattribute(itemattributeid,itemid,attributeid,value) values(?,?,?,?)", new Object[]{1, 5, 10, "10"});
		db.execSQL("insert into devicegroupitem(devicegroupitemid,itemid,sequence,version,slot,deleteflag) values(?,?,?,?,?,?)",
				new Object[]{1, 5, 1, 1, 1, 0});
	}

	@After
	public void tearDown() throws Exception {
		boolean client = false;
		for (Player_frame f : frames) {
			client |= !f.player.Wallmaster;
			f.Close();
		}
		for (Player p : players) {
			p.Close();
			client |= !p.Wallmaster;
		}
		// the master's Close interrupts the calling thread (ServerCommandThread.Close)
		Thread.interrupted();
		// a client whose link broke calls its master once more 1 s later (Directcommand.Reconnect):
		// that call must not reach the next test's master
		if (client) Thread.sleep(2000);
	}

	private void wall(String wallmaster) {
		context.getSharedPreferences("ee.melvenia.travelmm.options", 0).edit()
				.putInt("wallslot", 1).putString("wallmaster", wallmaster).putBoolean("cachemode", true).commit();
	}

	private Player device(String wallmaster) {
		wall(wallmaster);
		Player p = new Player(context, 1);
		players.add(p);
		return p;
	}

	/** A device's slot 1 as Player2 lays it out. */
	private Player_frame frame(Activity screen, String wallmaster) {
		wall(wallmaster);
		Player_frame f = new Player_frame(screen, new RelativeLayout(screen), 1, 0, 0, 160, 90);
		frames.add(f);
		return f;
	}

	/** Runs the main looper with Robolectric's clock kept up with the real one (the screens end on real timers). */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		long offset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(Math.max(0, System.currentTimeMillis() - offset - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	private static Player.ItemReadyListener readyTo(final BlockingQueue<Playeritem> ready) {
		return new Player.ItemReadyListener() {
			public void ItemNotReady(Player.ItemReadyEvent evt) {}
			public void ItemReady(Player.ItemReadyEvent evt) { ready.add(evt.getItem()); }
			public void Playlistupdated() {}
		};
	}

	/** A line from the master that is not its heartbeat "*". */
	private static String reply(BufferedReader in) throws Exception {
		String line;
		while ((line = in.readLine()).equals("*")) {}
		return line;
	}

	@Test
	public void masterAndClientAgreeOnTheClockAndTheClientLearnsTheMastersNextItem() throws Exception {
		Player master = device(Utilsnet.getIPAddress(true));
		Player client = device("127.0.0.1");
		BlockingQueue<Playeritem> ready = new LinkedBlockingQueue<>();
		master.setItemListener(readyTo(ready));
		master.Next();
		assertNotNull(ready.poll(20, TimeUnit.SECONDS));
		// the next item is picked only once the client's playlist holds it
		master.Next();
		Playeritem next = ready.poll(20, TimeUnit.SECONDS);
		assertEquals(500, next.ParentitemID);
		// the client's first time exchange (every 5 s; -1 before it) may come after the item
		TestSupport.waitFor(() -> client.NextparentitemID == 500 && client.getDelta() >= 0);
		assertEquals(500, client.NextparentitemID);
		// the client measured the offset: none, on one clock
		assertEquals(0, client.getDelta());
		assertEquals(master.getMastertime(), client.getMastertime());
	}

	@Test
	public void clientShowsTheMastersNextItemWhenTheMasterDoes() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		Player_frame master = frame(screen, Utilsnet.getIPAddress(true));
		runUntil(() -> master.currentitemendtime > 0);
		// the client starts when the master shows its first item: on its own it would show its item 3.5 s later
		Player_frame client = frame(screen, "127.0.0.1");
		runUntil(() -> client.currentitemendtime > 0 && master.currentitemendtime > client.currentitemendtime - 1000);
		Player_screen shown = client.playerscreens.getStartshowscreen();
		assertEquals(500, (shown != null ? shown : client.playerscreens.getShowscreen()).item.ParentitemID);
		// both switched it in at the show time that the master announced (each end time is its start + 10 s)
		assertEquals(master.currentitemendtime, client.currentitemendtime, 1000);
	}

	@Test
	public void masterAnswersTheTimeAndPlaysOnlyWhatEveryClientHas() throws Exception {
		Player master = device(Utilsnet.getIPAddress(true));
		BlockingQueue<Playeritem> ready = new LinkedBlockingQueue<>();
		master.setItemListener(readyTo(ready));
		master.Next();
		assertNotNull(ready.poll(20, TimeUnit.SECONDS));
		Socket s = null;
		while (s == null) {
			try { s = new Socket("127.0.0.1", 29110); } catch (java.io.IOException e) { Thread.sleep(50); }
		}
		try {
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			long now = SystemClock.elapsedRealtime();
			// MTM: the client's send time, then the master's receive and send times
			out.println("12345#MTM#1000#0");
			assertEquals("12345#MTM#1000#" + now + "#" + now, reply(in));
			// the session counts once its heartbeat runs: its "*" follows
			while (!in.readLine().equals("*")) {}
			out.println("12345#PLAYLIST#7#0");
			master.Next();
			assertNull(ready.poll(2, TimeUnit.SECONDS));
			out.println("12345#PLAYLIST#7,500#0");
			assertEquals(500, ready.poll(20, TimeUnit.SECONDS).ParentitemID);
			// ITM: the master's next folder and its show time (none set)
			out.println("12345#ITM#null#0");
			assertEquals("12345#ITM#500#0", reply(in));
		} finally {
			s.close();
		}
	}

	@Test
	public void clientTurnsTheMastersShowTimeIntoItsOwnClock() throws Exception {
		long ahead = 4000;	// a master whose clock runs 4 s ahead
		try (ServerSocket fake = new ServerSocket(29110)) {
			Player client = device("127.0.0.1");
			fake.setSoTimeout(20000);
			Socket s = fake.accept();
			s.setSoTimeout(20000);
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			out.println("*");
			boolean timed = false, shown = false;
			while (!shown) {
				String[] p = in.readLine().split("#");
				long t = SystemClock.elapsedRealtime() + ahead;
				if (p[1].equals("MTM")) {
					out.println("12345#MTM#" + p[2] + "#" + t + "#" + t);
					timed = true;
				} else if (p[1].equals("ITM") && timed) {
					out.println("12345#ITM#500#" + (t + 3000));
					shown = true;
				}
			}
			TestSupport.waitFor(() -> client.Wallsync);
			assertEquals(SystemClock.elapsedRealtime() + 3000, client.Nextshowtime);
			assertEquals(500, client.NextparentitemID);
			s.close();
		}
	}

	/** A client session that is closed tells its master so before its socket goes (a few rounds: the first runs cold and slow). */
	@Test
	public void closedClientSessionSendsDisconnect() throws Exception {
		try (ServerSocket fake = new ServerSocket(29110)) {
			fake.setSoTimeout(20000);
			for (int i = 0; i < 3; i++) {
				Directcommand dc = new Directcommand(context);
				dc.Connect("127.0.0.1", false);
				try (Socket s = fake.accept()) {
					s.setSoTimeout(20000);
					Thread.sleep(300);	// the client's connect returns after the accept
					dc.Close(context);
					assertEquals("round " + i, "12345#disconnect#null#0", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
				}
			}
		}
	}

	/** The master's k-th item from its start: folders 500, 500, 600, 500, 500, 600, ... */
	private static int folder(long k) {
		return k % 3 == 2 ? 600 : 500;
	}

	/** For as long as the wall runs, each next item of the client is the master's next folder, at the master's show time. */
	@Test
	public void clientFollowsTheMasterItemAfterItem() throws Exception {
		SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
		db.execSQL("insert into item(itemid,parentitemid,typeid,categoryid,version,fileversion,itemuid,filename,size) values(?,?,?,?,?,?,?,?,?)",
				new Object[]{6, 600, 11, 0, 1, 0, "uid-6", "p.png", 7});
		db.execSQL("insert into itemattribute(itemattributeid,itemid,attributeid,value) values(?,?,?,?)", new Object[]{2, 6, 10, "10"});
		db.execSQL("insert into devicegroupitem(devicegroupitemid,itemid,sequence,version,slot,deleteflag) values(?,?,?,?,?,?)",
				new Object[]{2, 6, 2, 1, 1, 0});
		// a master (a peer on the client's clock) that shows its k-th item at start + k * 2 s
		final long start = SystemClock.elapsedRealtime() + 4000;
		try (ServerSocket fake = new ServerSocket(29110)) {
			new Thread(() -> {
				Timer heartbeat = new Timer(true);
				try (Socket s = fake.accept()) {
					PrintWriter out = new PrintWriter(s.getOutputStream(), true);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					heartbeat.schedule(new TimerTask() {
						public void run() { out.println("*"); }
					}, 0, 500);
					for (String line; (line = in.readLine()) != null; ) {
						String[] p = line.split("#");
						long t = SystemClock.elapsedRealtime();
						if (p[1].equals("MTM")) out.println("12345#MTM#" + p[2] + "#" + t + "#" + t);
						long k = Math.max(0, Math.floorDiv(t - start, 2000) + 1);
						if (p[1].equals("ITM")) out.println("12345#ITM#" + folder(k) + "#" + (start + k * 2000));
					}
				} catch (IOException e) {
				} finally {
					heartbeat.cancel();
				}
			}).start();
			Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
			Player_frame client = frame(screen, "127.0.0.1");
			// the client's items as it switches them in: folder, show time
			List<long[]> shown = new ArrayList<>();
			runUntil(() -> {
				if (client.currentitemendtime > 0 && (shown.isEmpty() || shown.get(shown.size() - 1)[1] != client.currentitemendtime - 10000)) {
					Player_screen now = client.playerscreens.getStartshowscreen();
					shown.add(new long[]{(now != null ? now : client.playerscreens.getShowscreen()).item.ParentitemID, client.currentitemendtime - 10000});
				}
				return shown.size() == 4;
			});
			assertEquals(4, shown.size());
			long k0 = Math.round((shown.get(0)[1] - start) / 2000.0);
			for (int i = 0; i < 4; i++) {
				assertEquals("item " + i, folder(k0 + i), shown.get(i)[0]);
				assertEquals("item " + i, start + (k0 + i) * 2000, shown.get(i)[1], 300);
			}
		}
	}
}
