package ee.melvenia.travelmm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ee.melvenia.travelmm.Host;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.DatabaseHelper;
import ee.melvenia.travelmm.data.DatabaseManager;
import ee.melvenia.travelmm.ui.Main;
import ee.melvenia.travelmm.ui.Player2;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilsnet;

/**
 * Remote-control proxy (lib.StreamProxy): Main's on port 29199 (slot -1) and one per player slot
 * on 29200+slot, each on the device's own address, which is 127.0.0.1 here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControlProxyTest.ShadowUtilsnet.class)
public class RemoteControlProxyTest {
	/** The device's network address: loopback, so that the run stays on this machine. */
	@Implements(Utilsnet.class)
	public static class ShadowUtilsnet {
		@Implementation
		protected static String getIPAddress(boolean useIPv4) {
			return "127.0.0.1";
		}
	}

	private Application app;
	private Host host;
	private Main main;
	private File dir;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		app = RuntimeEnvironment.getApplication();
		// slot 1 plays one picture, uid-5, 10 s long
		dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File picture = TestSupport.png(new File(dir, "p5.png"), 16, 16);
		DatabaseManager.initializeInstance(new DatabaseHelper(app));
		SQLiteDatabase db = DatabaseManager.getInstance(app).openDatabase();
		db.execSQL("insert into item(itemid,parentitemid,typeid,categoryid,version,fileversion,size,filename,itemuid) values(?,?,?,?,?,?,?,?,?)",
				new Object[]{5, 500, 11, 0, 1, 0, picture.length(), "p5.png", "uid-5"});
		db.execSQL("insert into itemattribute(itemattributeid,itemid,attributeid,value) values(?,?,?,?)", new Object[]{1, 5, 10, "10"});
		db.execSQL("insert into devicegroupitem(devicegroupitemid,itemid,sequence,version,slot,deleteflag) values(?,?,?,?,?,?)",
				new Object[]{1, 5, 1, 1, 1, 0});
		// a saved server address keeps Main from writing its default download address
		TestSupport.prefs().edit().putString("host", "http://127.0.0.1:9/Handler.aspx").commit();
		TestSupport.options().edit()
				.putInt("remotecontrol", 1).putInt("mode", 1).putString("hostdownload", dir.getPath()).commit();
	}

	@After
	public void tearDown() throws Exception {
		Field f = Main.class.getDeclaredField("streamProxy"); // it lives as long as the process
		f.setAccessible(true);
		((StreamProxy) f.get(main)).stop();
		host.close();
	}

	/** GET on the proxy of this port; the proxy may still be in its pause between accepts. */
	private static String get(int port, String path) throws Exception {
		while (true) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
			c.setReadTimeout(15000);
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (ConnectException e) {
				Thread.sleep(50);
			}
		}
	}

	/** Starts from Main and opens the player that Main starts. */
	private Player2 startPlayer() {
		host = new Host().start();
		main = (Main) host.top();
		Intent show = shadowOf(main).getNextStartedActivity();
		assertEquals(Player2.class.getName(), show.getComponent().getClassName());
		return host.open(Player2.class, show);
	}

	/** Runs the player until slot 1's proxy reports an item shown that the status doesn't match; gives the new status. */
	private static String shownAfter(String was) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		String status;
		while ((status = get(29201, "status")).contains(was)) {
			assertTrue("timed out: " + status, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return status;
	}

	/** Sends the command, then gives the uid of the item shown next. */
	private static String command(String command, String shown) throws Exception {
		for (int i = 0; i < 20; i++) { // 2 s, in which the next item is prepared under the shown one
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		get(29201, command);
		return shownAfter(shown).split("\"")[3];
	}

	@Test
	public void httpClientReadsThePlaylistAndStatusAndPausesAndResumesThePlayer() throws Exception {
		Player2 player = startPlayer();
		// the loading splash, then the picture
		String status = shownAfter("\"null\"");
		assertEquals("{\"CurrentitemUid\":\"uid-5\",\"Percentplayed\":\"0.0\",\"Duration\":\"10.0\"}", status);
		assertEquals("{\"playlistitems\":[{\"id\":\"uid-5\",\"thumb\":\"" + dir + "/tn2X_p5.png\"}]}", get(29201, "playlist"));
		// the player's heartbeat tells how far the 10 s item has played
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		float played = Float.parseFloat(get(29201, "status").split("\"")[7]);
		assertTrue(played + "%", played >= 25f && played <= 51f);

		// Main's proxy: pause tells every slot, then Main leaves the player mode, which closes the player
		AppState ap = (AppState) app;
		get(29199, "playerpause");
		assertEquals(-100, TestSupport.lastBroadcast("PLAYER_PAUSE").getIntExtra("slot", 0));
		assertFalse(ap.PLAYERACTIVE);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
		// resume tells every slot, and Main opens the player again
		get(29199, "playerresume");
		assertEquals(-100, TestSupport.lastBroadcast("PLAYER_RESUME").getIntExtra("slot", 0));
		assertTrue(ap.PLAYERACTIVE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Player2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** With three pictures in the slot, "next" shows the one after the shown one and "prev" the one before it. */
	@Test
	public void nextAndPrevShowTheNeighboursOfTheShownItem() throws Exception {
		SQLiteDatabase db = DatabaseManager.getInstance(app).openDatabase();
		for (int id = 6; id <= 7; id++) {
			File picture = TestSupport.png(new File(dir, "p" + id + ".png"), 16, 16);
			db.execSQL("insert into item(itemid,parentitemid,typeid,categoryid,version,fileversion,size,filename,itemuid) values(?,?,?,?,?,?,?,?,?)",
					new Object[]{id, 100 * id, 11, 0, 1, 0, picture.length(), "p" + id + ".png", "uid-" + id});
			db.execSQL("insert into itemattribute(itemattributeid,itemid,attributeid,value) values(?,?,?,?)", new Object[]{id, id, 10, "10"});
			db.execSQL("insert into devicegroupitem(devicegroupitemid,itemid,sequence,version,slot,deleteflag) values(?,?,?,?,?,?)",
					new Object[]{id, id, id, 1, 1, 0});
		}
		startPlayer();
		assertTrue(shownAfter("\"null\"").contains("uid-5"));
		assertEquals("uid-6", command("next", "uid-5"));
		assertEquals("uid-7", command("next", "uid-6"));
		assertEquals("uid-6", command("prev", "uid-7"));
		assertEquals("uid-5", command("prev", "uid-6"));
	}
}
