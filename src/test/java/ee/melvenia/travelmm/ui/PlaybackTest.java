package ee.melvenia.travelmm.ui;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ee.melvenia.travelmm.Host;
import ee.melvenia.travelmm.HostTestRunner;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.DevicegroupitemDbAdapter;
import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.data.ItemattributeDbAdapter;
import ee.melvenia.travelmm.data.ItemchildDbAdapter;

@RunWith(HostTestRunner.class)
public class PlaybackTest {
	private Application app;
	private Thread.UncaughtExceptionHandler handler;
	private HttpServer web;
	private String base;
	private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		app = RuntimeEnvironment.getApplication();
		handler = Thread.getDefaultUncaughtExceptionHandler();
		app.getSharedPreferences("ee.melvenia.travelmm.options", 0).edit().putInt("mode", 1).putInt("loglevel", 4).putBoolean("cachemode", true).commit();
		ShadowLog.stream = System.out;
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		downloads.mkdirs();
		Bitmap bm = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(downloads, "p.png"))) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", ex -> {
			byte[] b = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title><item><title>Hello</title><description>World</description></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		web.start();
		base = "http://127.0.0.1:" + web.getAddress().getPort();
	}

	@After
	public void tearDown() {
		web.stop(0);
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	private int attr = 0, child = 0;

	private void item(int id, int type, String filename, String... attrs) throws Exception {
		File f = new File(downloads, filename);
		if (!filename.isEmpty() && !f.exists()) TestSupport.write(f, "x");
		ItemDbAdapter items = new ItemDbAdapter(app).open();
		items.createItem(id, 0, type, 0, 1, (int) f.length(), 2, 2, filename, filename.isEmpty() ? 0 : 1, "h" + id, "u" + id);
		items.close();
		ItemattributeDbAdapter a = new ItemattributeDbAdapter(app).open();
		for (int i = 0; i < attrs.length; i += 2) a.createItemattribute(++attr, id, Integer.parseInt(attrs[i]), "string", attrs[i + 1]);
		a.close();
	}

	private void playlist(int slot, int... ids) {
		int pl = 100 + slot;
		ItemDbAdapter items = new ItemDbAdapter(app).open();
		items.createItem(pl, 0, 6, 0, 1, 0, 0, 2, "", 0, "h" + pl, "u" + pl);
		items.close();
		DevicegroupitemDbAdapter dgi = new DevicegroupitemDbAdapter(app).open();
		dgi.createDevicegroupitem(pl, pl, 1, 1, slot, 0);
		dgi.close();
		ItemchildDbAdapter c = new ItemchildDbAdapter(app).open();
		for (int i = 0; i < ids.length; i++) c.createItemchild(++child, pl, ids[i], i + 1, false, 1);
		c.close();
	}

	@SuppressWarnings("unchecked")
	private List<Player_frame> frames(Host host) throws Exception {
		Field f = Player2.class.getDeclaredField("frames");
		f.setAccessible(true);
		return (List<Player_frame>) f.get(host.top());
	}

	private void watch(int seconds) throws Exception {
		Host host = new Host().start();
		List<String> seen = new ArrayList<>();
		for (int t = 0; t < seconds * 10; t++) {
			host.run(100);
			if (!(host.top() instanceof Player2)) continue;
			for (Player_frame fr : frames(host)) {
				Player_screen s = fr.playerscreens.getShowscreen();
				String n = fr.myslot + ":" + (s == null ? "-" : s.getClass().getSimpleName() + ":" + s.item.ItemID);
				if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(n)) seen.add(n);
			}
		}
		System.out.println("@@@ SEEN " + seen);
	}

	private void one(int type, String filename, String... attrs) throws Exception {
		item(1, 11, "p.png");
		item(2, type, filename, attrs);
		playlist(1, 1, 2);
		watch(15);
	}

	@Test public void video() throws Exception { one(7, "v.mp4"); }
	@Test public void videoplayer() throws Exception {
		app.getSharedPreferences("ee.melvenia.travelmm.options", 0).edit().putBoolean("wsvideoplayer", true).commit();
		one(7, "v.mp4"); }
	@Test public void rss() throws Exception { one(13, "", "11", base + "/feed.xml"); }
	@Test public void weather() throws Exception { one(14, "w.xml", "13", "Tallinn"); }
	@Test public void clock() throws Exception { one(15, "", "16", "1,Tallinn,Europe/Tallinn,dd.MM.yyyy,HH:mm"); }
	@Test public void poster() throws Exception { one(19, ""); }
	@Test public void slideshow() throws Exception { one(34, "", "160", "[\"p.png\"]"); }
	@Test public void table() throws Exception { one(23, "", "127", "[[\"a\",\"b\"],[\"c\",\"d\"]]"); }
	@Test public void audio() throws Exception { one(21, "a.mp3"); }
	@Test public void audiostream() throws Exception { one(20, "", "11", base + "/a.mp3"); }
	@Test public void videostream() throws Exception { one(16, "", "11", base + "/v.mp4"); }
	@Test public void youtube() throws Exception { one(22, "", "11", "abc"); }
	@Test public void inputsource() throws Exception { one(24, "", "152", "HDMI1"); }
}
