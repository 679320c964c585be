package ee.melvenia.travelmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import ee.melvenia.travelmm.Host;
import ee.melvenia.travelmm.HostTestRunner;
import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.comp.RemoteItemView;
import ee.melvenia.travelmm.data.DevicegroupitemDbAdapter;
import ee.melvenia.travelmm.data.DevicelayoutDbAdapter;
import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.data.ItemattributeDbAdapter;
import ee.melvenia.travelmm.data.ItemchildDbAdapter;
import ee.melvenia.travelmm.lib.AudioPlayer;
import ee.melvenia.travelmm.lib.Posterdata;
import ee.melvenia.travelmm.lib.RSS;
import ee.melvenia.travelmm.obj.ErrorEvent;
import ee.melvenia.travelmm.serv.CommandService;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Channelitem;
import ee.melvenia.travelmm.yld.Event;
import ee.melvenia.travelmm.yld.Utilsnet;
import stubserver.ContentServer;

/**
 * Playback: started from Main in mode 1, Player2 lays out the device layout and each slot's
 * Player_frame plays the playlist that the sync stored for the slot (a playlist item with its
 * children), showing each item with the screen of its type and going on to the next item. The
 * type tests put a picture (item 1) and one item of the type (item 2) in slot 1's playlist.
 * Media files are in the download folder (cachemode); the host plays any media for 2 s.
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
	private static final int PICTURE = 11;
	private final Application app = RuntimeEnvironment.getApplication();
	private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	private HttpServer feed;
	private final HttpHandler news = ex -> {
		byte[] b = "<rss version=\"2.0\"><channel><title>News</title><item><title>Hello</title><description>World</description></item></channel></rss>".getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	};
	private Host host;
	private final StringBuilder history = new StringBuilder();
	private final Map<Integer, Object[]> last = new HashMap<>();
	private int rows = 0, length = 2;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		TestSupport.options().edit().putInt("mode", 1).putBoolean("cachemode", true).commit();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		TestSupport.png(new File(downloads, "p.png"), 16, 9);
		feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feed.createContext("/feed.xml", news);
		feed.start();
	}

	@After
	public void tearDown() {
		if (host != null) host.close(); // the player closes its frames and their players
		feed.stop(0);
	}

	/** An item with its file (in the download folder) and its attributes (id, value pairs). */
	private void item(int id, int type, String file, String... attrs) throws Exception {
		File f = new File(downloads, file);
		if (!file.isEmpty() && !f.exists()) TestSupport.write(f, "media");
		ItemDbAdapter items = new ItemDbAdapter(app).open();
		items.createItem(id, 0, type, 0, 1, (int) f.length(), length, 2, file, file.isEmpty() ? 0 : 1, "h" + id, "u" + id);
		items.close();
		ItemattributeDbAdapter a = new ItemattributeDbAdapter(app).open();
		for (int i = 0; i < attrs.length; i += 2) a.createItemattribute(++rows, id, Integer.parseInt(attrs[i]), "string", attrs[i + 1]);
		a.close();
	}

	/** The slot's playlist (item 100 + slot) holding the items in this order. */
	private void playlist(int slot, int... ids) throws Exception {
		item(100 + slot, 6, "");
		DevicegroupitemDbAdapter dgi = new DevicegroupitemDbAdapter(app).open();
		dgi.createDevicegroupitem(slot, 100 + slot, 1, 1, slot, 0);
		dgi.close();
		ItemchildDbAdapter c = new ItemchildDbAdapter(app).open();
		for (int i = 0; i < ids.length; i++) c.createItemchild(++rows, 100 + slot, ids[i], i + 1, false, 1);
		c.close();
	}

	@SuppressWarnings("unchecked")
	private List<Player_frame> frames() throws Exception {
		Field f = Player2.class.getDeclaredField("frames");
		f.setAccessible(true);
		return (List<Player_frame>) f.get(host.top());
	}

	/** Runs the host until the history ("SLOT:prep|show SCREEN:ITEMID ...") matches, for at most the given time. */
	private boolean plays(String regex, int seconds) throws Exception {
		Pattern p = Pattern.compile(regex);
		for (int t = 0; t < seconds * 10 && !p.matcher(history).find(); t++) {
			host.run(100);
			if (!(host.top() instanceof Player2)) continue;
			for (Player_frame f : frames()) {
				Player_screen show = f.playerscreens.getStartshowscreen();
				Player_screen[] now = {f.playerscreens.getPrepscreen(), show != null ? show : f.playerscreens.getShowscreen()};
				Object[] was = last.computeIfAbsent(f.myslot, k -> new Object[2]);
				for (int i = 0; i < 2; i++) {
					if (now[i] != null && now[i] != was[i])
						history.append(f.myslot).append(i == 0 ? ":prep " : ":show ").append(now[i].getClass().getSimpleName()).append(':').append(now[i].item.ItemID).append(' ');
					was[i] = now[i];
				}
			}
		}
		return p.matcher(history).find();
	}

	private void assertPlays(String regex) throws Exception {
		assertTrue(history.toString(), plays(regex, 40));
	}

	/** Slot 1 plays the picture, then item 2 of this type in its screen, then the picture again. */
	private void playsType(int type, String file, String screen, String... attrs) throws Exception {
		item(1, PICTURE, "p.png");
		item(2, type, file, attrs);
		playlist(1, 1, 2);
		host = new Host().start();
		assertPlays("1:show " + screen + ":2 .*1:show Player_picture:1");
	}

	@Test
	public void pictureAfterTheLoadingSplash() throws Exception {
		item(1, PICTURE, "p.png");
		playlist(1, 1);
		host = new Host().start();
		assertPlays("^1:show Player_splash:0 .*1:show Player_picture:1 .*1:show Player_picture:1");
	}

	@Test
	public void video() throws Exception {
		playsType(7, "v.mp4", "Player_video");
	}

	@Test
	public void web() throws Exception {
		playsType(12, "", "Player_web", "11", "http://127.0.0.1/page.html");
	}

	@Test
	public void rssFeed() throws Exception {
		playsType(13, "", "Player_rss", "11", "http://127.0.0.1:" + feed.getAddress().getPort() + "/feed.xml");
	}

	/** A feed not served yet at the first load comes with the next load (the player's retry). */
	@Test
	public void rssFeedLoadsAfterAFailedLoad() throws Exception {
		final int[] ends = new int[2]; // errors, completes
		RSS rss = new RSS(app);
		rss.setFeedCompleteListener(new RSS.FeedCompleteListener() {
			public void FeedComplete() { ends[1]++; }
			public void FeedError() { ends[0]++; }
		});
		String url = "http://127.0.0.1:" + feed.getAddress().getPort() + "/later.xml";
		rss.Load(url);
		TestSupport.waitFor(() -> ends[0] == 1);
		feed.createContext("/later.xml", news);
		rss.Load(url);
		TestSupport.waitFor(() -> ends[1] == 1);
		assertEquals("1 error, 1 complete", ends[0] + " error, " + ends[1] + " complete");
		assertEquals("Hello", rss.getSelectedItem().getTitle());
	}

	/** The weather screen draws its clear-sky icon (yellow placeholder), tomorrow's rain icon (blue) and its texts. */
	@Test
	public void weather() throws Exception {
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		TestSupport.write(new File(downloads, "w.xml"), "<data><request><type>City</type><query>Tallinn</query></request>"
				+ "<current_condition><observation_time>10:00 AM</observation_time><temp_C>5</temp_C><temp_F>41</temp_F>"
				+ "<weatherCode>113</weatherCode><weatherIconUrl>i</weatherIconUrl></current_condition><weather><date>" + tomorrow
				+ "</date><maxtempC>7</maxtempC><mintempC>1</mintempC><maxtempF>45</maxtempF><mintempF>34</mintempF>"
				+ "<weatherCode>296</weatherCode><weatherIconUrl>i</weatherIconUrl></weather></data>");
		item(1, PICTURE, "p.png");
		item(2, 14, "w.xml", "13", "Tallinn");
		playlist(1, 1, 2);
		host = new Host().start();
		assertPlays("1:show Player_weather:2 ");
		Field f = Player_weather.class.getDeclaredField("weatherView");
		f.setAccessible(true);
		View view = (View) f.get(frames().get(0).playerscreens.getShowscreen());
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b)); // the icon first, then the temperature, location and forecast
		int clear = 0, rain = 0, text = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int c = b.getPixel(x, y);
				if (c == 0xFFFFD700 || c == 0xFF8C7600) clear++; // day or night
				else if (c == 0xFF1E6EFF || c == 0xFF103C8C) rain++;
				else if (Color.alpha(c) == 255) text++;
			}
		assertTrue(clear + " " + rain + " " + text, clear > 100 && rain > 100 && text > 0);
		assertPlays("1:show Player_weather:2 .*1:show Player_picture:1");
	}

	@Test
	public void worldClock() throws Exception {
		playsType(15, "", "Player_worldclock", "16", "1,Tallinn,Europe/Tallinn,dd.MM.yyyy,HH:mm");
	}

	@Test
	public void poster() throws Exception {
		playsType(19, "", "Player_poster");
	}

	/** A poster's intranet link without the exclude row still gets its folder list from the server. */
	@Test
	public void posterIntranetLinkWithoutExcludeDownloadsTheFolderList() throws Exception {
		ContentServer server = TestSupport.startServer(new File(downloads, "server"), "files/docs/a.txt", "x");
		try {
			new Posterdata().setData("{\"Datalinks\":[{\"Intranet\":true,\"Uid\":\"u9\",\"Parameetrid\":["
					+ "{\"ParameeterId\":138,\"Vaartus\":\"wsintrafolders\"},{\"ParameeterId\":139,\"Vaartus\":\"http://127.0.0.1:"
					+ server.getPort() + "\"},{\"ParameeterId\":147,\"Vaartus\":\"docs\"}]}]}");
			File list = new File(downloads, "u9.idat");
			TestSupport.waitFor(list::exists);
			assertTrue(TestSupport.read(list).contains("\"Name\":\"a.txt\""));
		} finally {
			server.stop();
		}
	}

	@Test
	public void slideshow() throws Exception {
		playsType(34, "", "Player_slideshow", "160", "[\"p.png\"]");
	}

	@Test
	public void table() throws Exception {
		playsType(23, "", "Player_table", "127", "[[\"Tallinn\",\"10:00\"],[\"Riga\",\"11:00\"]]");
	}

	@Test
	public void audio() throws Exception {
		playsType(21, "a.mp3", "Player_audio");
	}

	@Test
	public void audioStream() throws Exception {
		playsType(20, "", "Player_audiostream", "11", "http://127.0.0.1/radio");
	}

	@Test
	public void videoStream() throws Exception {
		playsType(16, "", "Player_videostream", "11", "http://127.0.0.1/live.mp4");
	}

	@Test
	public void inputSource() throws Exception {
		playsType(24, "", "Player_inputsource", "152", "HDMI1");
	}

	/** The YouTube service is missing (its stand-in reports so): the item fails (event log) and the slot goes on. */
	@Test
	public void youtubeFailsAndTheSlotGoesOn() throws Exception {
		item(1, PICTURE, "p.png");
		item(2, 22, "", "11", "https://www.youtube.com/watch?v=abc");
		playlist(1, 1, 2);
		host = new Host().start();
		assertPlays("1:show Player_picture:1 .*1:show Player_picture:1 ");
		boolean failed = false;
		synchronized (((AppState) app).getLogEvent()) {
			for (ErrorEvent e : ((AppState) app).getLogEvent())
				failed |= e.EventID() == Event.ITEMPLAYINGERROR.get() && e.ItemID() == 2;
		}
		assertTrue(failed);
	}

	/** The host decodes no video onto a TextureView: the screen is built, times out, and the slot goes on. */
	@Test
	public void videoWithWsvideoplayer() throws Exception {
		TestSupport.options().edit().putBoolean("wsvideoplayer", true).commit();
		playsTheScreenThenGoesOn("Player_videoplayer");
	}

	/** The same on a video wall (here the device is the master of a wall of its own). */
	@Test
	public void videoOnAVideoWall() throws Exception {
		TestSupport.options().edit().putInt("wallslot", 1).putString("wallmaster", Utilsnet.getIPAddress(true)).commit();
		playsTheScreenThenGoesOn("Player_videowall");
	}

	private void playsTheScreenThenGoesOn(String screen) throws Exception {
		item(1, PICTURE, "p.png");
		item(2, 7, "v.mp4");
		playlist(1, 1, 2);
		host = new Host().start();
		assertPlays("1:prep " + screen + ":2 .*1:show Player_picture:1 .*1:show Player_picture:1");
	}

	/** A remote tile whose controls are turned on after it has its size draws its play button when tapped (focused). */
	@Test
	public void remoteTileDrawsControlsTurnedOnAfterLayout() {
		RemoteItemView tile = new RemoteItemView(app);
		tile.setDataItem(new Channelitem("Movie"));
		tile.layout(0, 0, 320, 180);
		tile.setShowControls(true);
		tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		tile.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		Bitmap bm = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		tile.draw(new Canvas(bm));
		assertEquals(Color.WHITE, bm.getPixel(150, 90));
	}

	/** The song-list player stops its progress updates when its activity ends after a song has played. */
	@Test
	public void audioPlayerStopsItsProgressUpdatesWithItsActivity() throws Exception {
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		Activity a = screen.get();
		LinearLayout views = new LinearLayout(a);
		int[] ids = {R.id.btnPlay, R.id.btnForward, R.id.btnBackward, R.id.btnRepeat, R.id.btnShuffle, R.id.songProgressBar,
				R.id.songCurrentDurationLabel, R.id.songTotalDurationLabel};
		for (int i = 0; i < ids.length; i++) {
			View v = i < 5 ? new ImageButton(a) : i == 5 ? new SeekBar(a) : new TextView(a);
			v.setId(ids[i]);
			views.addView(v);
		}
		a.setContentView(views);
		AudioPlayer player = new AudioPlayer(a);
		MatrixCursor songs = new MatrixCursor(new String[] {"_id", "itemid", "title", "artist", "filename"});
		songs.addRow(new Object[] {1, 5, "Song", "Artist", "a.mp3"});
		player.setCursor(songs);
		MediaPlayer mp = ((AppState) app).getAudioPlayer();
		TestSupport.waitFor(() -> shadowOf(mp).getState() == ShadowMediaPlayer.State.PREPARED); // the first song, in the background
		player.PlaySong(5);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		screen.pause().stop().destroy();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the update already due
		TextView position = (TextView) a.findViewById(R.id.songCurrentDurationLabel);
		position.setText("");
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("", position.getText().toString());
	}

	private void twoSlots(int devicelayoutid) {
		DevicelayoutDbAdapter layout = new DevicelayoutDbAdapter(app).open();
		layout.createDevicelayout(1, devicelayoutid, 0, 0, 2, 1, 0, 0); // one frame, two columns
		layout.close();
	}

	@Test
	public void twoSlotLayoutShowsTwoFramesSideBySideWithTheirOwnPlaylists() throws Exception {
		twoSlots(5);
		TestSupport.options().edit().putInt("devicelayoutid", 5).commit();
		item(1, PICTURE, "p.png");
		item(2, 23, "", "127", "[[\"a\"]]");
		item(3, 15, "", "16", "1,Riga,Europe/Riga,dd.MM.yyyy,HH:mm");
		playlist(1, 1, 2);
		playlist(2, 3);
		host = new Host().start();
		assertPlays("2:show Player_worldclock:3 ");
		assertPlays("1:show Player_table:2 ");
		assertFalse(history.toString(), Pattern.compile("1:\\S+ Player_worldclock|2:\\S+ Player_(picture|table)").matcher(history).find());
		List<Player_frame> frames = frames();
		assertEquals(2, frames.size());
		RelativeLayout.LayoutParams left = (RelativeLayout.LayoutParams) frames.get(0).slotframe.getLayoutParams();
		RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) frames.get(1).slotframe.getLayoutParams();
		assertEquals(left.topMargin, right.topMargin);
		assertEquals(left.leftMargin + left.width, right.leftMargin);
		assertEquals(host.top().getWindow().getDecorView().getWidth(), left.width + right.width);
	}

	/** A new device layout from the server (CommandService tells the player): the slots are laid out again. */
	@Test
	public void deviceLayoutChangeLaysOutTheSlotsAgain() throws Exception {
		item(1, PICTURE, "p.png");
		item(3, 23, "", "127", "[[\"a\"]]");
		playlist(1, 1);
		playlist(2, 3);
		host = new Host().start();
		assertPlays("1:show Player_picture:1 ");
		assertEquals(1, frames().size());
		twoSlots(7);
		TestSupport.options().edit().putInt("devicelayoutid", 7).commit();
		host.runUntil("command service", () -> host.service(CommandService.class) != null); // started by its alarm
		((CommandService) host.service(CommandService.class)).DevicelayoutChanged(null);
		assertPlays("2:show Player_table:3 ");
		assertEquals(2, frames().size());
	}

	/** A touch starts the any-touch item, a key (COMMANDSERVICE_ITEMSTART) the item it names, a beacon heard strongly enough its item; each at once. */
	@Test
	public void triggersStartTheirItemsAtOnce() throws Exception {
		length = 60;
		item(1, PICTURE, "p.png");
		length = 2;
		item(2, 23, "", "127", "[[\"touched\"]]", "163", "any");
		item(3, 15, "", "16", "1,Riga,Europe/Riga,dd.MM.yyyy,HH:mm", "108", "{\"key\":\"K3\",\"immediate\":1}");
		item(4, 24, "", "152", "HDMI1", "165", "{\"key\":\"AA:BB:CC:DD:EE:04\",\"rssi\":-70,\"immediate\":1}");
		playlist(1, 1, 2, 3, 4);
		host = new Host().start();
		assertPlays("1:show Player_picture:1 ");
		host.top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		host.top().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(history.toString(), plays("1:show Player_table:2 .*1:show Player_picture:1 ", 6)); // then the playlist goes on
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "u2".equals(i.getStringExtra("ItemUID"))).count()); // started once
		app.sendBroadcast(new Intent("COMMANDSERVICE_ITEMSTART").putExtra("Key", "K3"));
		assertTrue(history.toString(), plays("1:show Player_worldclock:3 ", 3));
		Intent beacon = new Intent("COMMANDSERVICE_ITEMSTART").putExtra("Beacon", true).putExtra("Key", "aa:bb:cc:dd:ee:04");
		app.sendBroadcast(beacon.putExtra("Rssi", -80f)); // weaker than the trigger's -70
		assertFalse(history.toString(), plays("Player_inputsource", 2));
		app.sendBroadcast(beacon.putExtra("Rssi", -60f));
		assertTrue(history.toString(), plays("1:show Player_inputsource:4 ", 3));
	}
}
