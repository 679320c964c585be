package ee.melvenia.travelmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ee.melvenia.travelmm.Host;
import ee.melvenia.travelmm.HostTestRunner;
import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.CategorynameDbAdapter;
import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.data.ItemattributeDbAdapter;
import ee.melvenia.travelmm.data.ItemtitleDbAdapter;
import ee.melvenia.travelmm.serv.BigscreenLoadService;
import ee.melvenia.travelmm.serv.DirectcommandClientService;
import ee.melvenia.travelmm.serv.DirectcommandServerService;
import stubserver.ContentServer;

/** Bigscreen mode (4) and remote mode (5) as Main opens them; both devices share this process and
 *  talk over 127.0.0.1:29100 like two devices on a network. */
@RunWith(HostTestRunner.class)
public class BigscreenRemoteTest {
	private static final int MOVIE = 41, CLOCK = 53, WEB = 54;
	private Application app;
	private Host host;
	private DirectcommandClientService client;
	/** A started service lives as long as the process, and this one keeps its socket on 29100 as long:
	 *  the first start serves every test here. */
	private static DirectcommandServerService server;
	private ContentServer contentServer;
	private ServiceController<BigscreenLoadService> bigscreenLoad;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		app = RuntimeEnvironment.getApplication();
		host = new Host();
	}

	@After
	public void tearDown() {
		if (client != null) client.onDestroy();
		if (bigscreenLoad != null) bigscreenLoad.destroy();
		if (contentServer != null) contentServer.stop();
		host.close();
	}

	@Test
	public void bigscreenShowsTheCommandedItem() {
		startMain(4);
		Bigscreen bigscreen = open(Bigscreen.class);
		command("movie", MOVIE);
		assertTrue(shown(bigscreen, MOVIE));
		// a world clock and a web page, with their attributes in the synced tables
		item(CLOCK, 15, 16, "1,Tallinn,Europe/Tallinn,dd.MM.yyyy,HH:mm");
		command("clock", CLOCK);
		assertTrue(shown(bigscreen, CLOCK) && host.describe().contains("DigitalClockView"));
		item(WEB, 12, 11, "http://127.0.0.1/page.html");
		command("web", WEB);
		for (int i = 0; i < 50 && !shown(bigscreen, WEB); i++)
			idle();
		assertTrue(host.describe(), shown(bigscreen, WEB) && host.describe().contains("web http://127.0.0.1/page.html"));
	}

	private void item(int itemid, int type, int attribute, String value) {
		new ItemDbAdapter(app).open().createItem(itemid, 0, type, 7, 1, 0, 60, 3, "", 0, "h", "u" + itemid);
		new ItemattributeDbAdapter(app).open().createItemattribute(itemid, itemid, attribute, "string", value);
	}

	private void command(String command, int itemid) {
		app.sendBroadcast(new Intent(DirectcommandServerService.DIRECTCOMMANDSERVERCOMMAND)
				.putExtra(DirectcommandServerService.COMMAND, command).putExtra(DirectcommandServerService.ITEMID, itemid));
		idle();
	}

	@Test
	public void remoteSendsTheChosenItemToAConnectedBigscreenOverLoopback() throws Exception {
		startMain(4);
		Bigscreen bigscreen = open(Bigscreen.class);
		server(TestSupport.startedService(DirectcommandServerService.class));
		// the same process turns remote: Main gets mode 5 as CommandService sends it
		app.sendBroadcast(new Intent("COMMANDSERVICE_MODE_CHANGED").putExtra("changedmode", 5));
		Remote remote = openRemote();
		// the remote asks for the customer's bigscreens; the list comes as BigscreenLoadService sends it
		// (not run here: its own cases are below); the rest the host does
		while (!shadowOf(app).getNextStartedService().getComponent().getClassName().equals(BigscreenLoadService.class.getName()))
			;
		host.dispatch();
		app.sendBroadcast(new Intent(BigscreenLoadService.BIGSCREENNEW)
				.putExtra(BigscreenLoadService.NUMBER, "1").putExtra(BigscreenLoadService.IP, "127.0.0.1"));
		idle();
		remote.findViewById(R.id.cmdBigscreen).performClick();
		host.dispatch();
		TestSupport.waitFor(client::getConnected);
		assertTrue("the remote connects to the bigscreen", client.getConnected());

		playFirstItem(remote);
		TestSupport.waitFor(() -> shown(bigscreen, MOVIE));
		assertTrue("the bigscreen shows the item chosen on the remote", shown(bigscreen, MOVIE));
		assertNull("nothing plays on the remote", shadowOf(app).getNextStartedActivity());

		// toggled off, the remote tells the bigscreen and plays on the device again
		remote.findViewById(R.id.cmdBigscreen).performClick();
		TestSupport.waitFor(() -> "disconnect".equals(TestSupport.lastBroadcast(DirectcommandServerService.DIRECTCOMMANDSERVERCOMMAND).getStringExtra(DirectcommandServerService.COMMAND)));
		assertEquals("disconnect", TestSupport.lastBroadcast(DirectcommandServerService.DIRECTCOMMANDSERVERCOMMAND).getStringExtra(DirectcommandServerService.COMMAND));
		playFirstItem(remote);
		assertEquals(Video.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("crashes in the event log", 0, TestSupport.count("select count(*) from eventlog where tag=?", "MyExceptionHandler"));
	}

	@Test
	public void remoteWithoutBigscreenPlaysTheItemLocally() {
		startMain(5);
		Remote remote = openRemote();
		playFirstItem(remote);
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals(Video.class.getName(), video.getComponent().getClassName());
		assertEquals("m41.mp4", video.getStringExtra("filename"));
	}

	/** The client splits every line into four '#' fields: a PING reply with three stopped its reader. */
	@Test
	public void serverAnswersPingWithTheFourFieldsTheClientReads() throws Exception {
		server(new Intent(app, DirectcommandServerService.class));
		try (Socket s = new Socket("127.0.0.1", DirectcommandServerService.PORT)) {
			s.setSoTimeout(10000);
			new PrintWriter(s.getOutputStream(), true).println("12345#PING#7#0");
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			while ((line = in.readLine()).equals("*"))
				;
			assertEquals(4, line.split("#").length);
			assertEquals("PING", line.split("#")[1]);
		}
	}

	@Test
	public void destroyedBigscreenLoadServiceStopsPolling() throws Exception {
		loadBigscreens(screens("1"), screens());
		assertTrue(reported(BigscreenLoadService.BIGSCREENNEW, "1"));
		Field f = BigscreenLoadService.class.getDeclaredField("mServiceLooper");
		f.setAccessible(true);
		Thread polling = ((Looper) f.get(bigscreenLoad.get())).getThread();
		bigscreenLoad.destroy();
		polling.join(5000);
		assertFalse("the polling thread ends", polling.isAlive());
	}

	@Test
	public void laterVideowallRequestIsTakenAndAScreenMissingFromItsListIsReportedDeleted() throws Exception {
		loadBigscreens(screens("1", "2"), screens("1"));
		assertTrue(reported(BigscreenLoadService.BIGSCREENNEW, "2"));
		bigscreenLoad.get().onStartCommand(new Intent().putExtra(BigscreenLoadService.LOADVIDEOWALL, 1), 0, 2);
		assertTrue("the video wall's list leaves screen 2 out", reported(BigscreenLoadService.BIGSCREENDELETED, "2"));
	}

	/** BigscreenLoadService started once, polling a content server with these bigscreen and video wall lists. */
	private void loadBigscreens(String bigscreens, String videowall) throws Exception {
		File data = Files.createTempDirectory("bigscreens").toFile();
		contentServer = TestSupport.startServer(data, "bigscreens.xml", bigscreens, "videowall.xml", videowall);
		bigscreenLoad = Robolectric.buildService(BigscreenLoadService.class, new Intent()).create().startCommand(0, 1);
	}

	/** The content server's list of these screens. */
	private static String screens(String... numbers) {
		StringBuilder sb = new StringBuilder("<results>");
		for (String n : numbers)
			sb.append("<Customerdevicebigscreen><Number>").append(n).append("</Number><IPv4>10.0.0.").append(n).append("</IPv4></Customerdevicebigscreen>");
		return sb + "</results>";
	}

	/** Whether the last broadcast of this action, within 40 s (the service polls every 30 s), is of this screen. */
	private static boolean reported(String action, String number) throws InterruptedException {
		BooleanSupplier sent = () -> TestSupport.lastBroadcast(action) != null
				&& number.equals(TestSupport.lastBroadcast(action).getStringExtra(BigscreenLoadService.NUMBER));
		TestSupport.waitFor(sent);
		TestSupport.waitFor(sent);
		return sent.getAsBoolean();
	}

	/** Main from launch with the saved mode. */
	private void startMain(int mode) {
		TestSupport.options().edit().putInt("mode", mode).commit();
		host.start();
		addMovie();
		// the movie plays from the media host
		String media = TestSupport.options().getString("hostdownload", "");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media + "/m41.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The screen Main opened last. */
	private <T extends Activity> T open(Class<T> screen) {
		idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		return host.open(screen, opened);
	}

	private Remote openRemote() {
		client = (DirectcommandClientService) host.service(DirectcommandClientService.class);
		Remote remote = open(Remote.class);
		idle();
		return remote;
	}

	/** The synced tables hold one movie category with one movie. */
	private void addMovie() {
		CategorynameDbAdapter c = new CategorynameDbAdapter(app).open();
		c.createCategoryname(1, 7, 2, "Films", 1);
		c.close();
		ItemDbAdapter i = new ItemDbAdapter(app).open();
		i.createItem(MOVIE, 0, 1, 7, 1, 100, 60, 3, "m41.mp4", 1, "h", "u41");
		i.close();
		ItemtitleDbAdapter t = new ItemtitleDbAdapter(app).open();
		t.createItemtitle(1, MOVIE, 2, "The movie", null);
		t.close();
	}

	/** Taps the PLAY button of the first tile twice: the first tap focuses the tile. */
	private void playFirstItem(Remote remote) {
		GridView grid = null;
		ArrayList<View> all = remote.getWindow().getDecorView().getTouchables();
		for (View v : all)
			if (v.getParent() instanceof GridView)
				grid = (GridView) v.getParent();
		assertNotNull("the remote lists the movie", grid);
		View tile = grid.getChildAt(0);
		for (int n = 0; n < 2; n++) {
			long t = SystemClock.uptimeMillis();
			float x = tile.getWidth() / 2f, y = tile.getHeight() / 2f;
			tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}

	private static boolean shown(Bigscreen bigscreen, int itemid) {
		ArrayList<View> found = new ArrayList<View>();
		bigscreen.getWindow().getDecorView().findViewsWithText(found, "" + itemid, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.size() == 1 && found.get(0).isShown() && found.get(0).getWidth() > 0;
	}

	/** The bigscreen's server, listening. */
	private static void server(Intent start) throws Exception {
		if (server == null)
			server = Robolectric.buildService(DirectcommandServerService.class, start).create().startCommand(0, 1).get();
		Field f = DirectcommandServerService.class.getDeclaredField("serverSocket");
		f.setAccessible(true);
		for (int n = 0; f.get(server) == null && n < 200; n++)
			Thread.sleep(50);
		assertNotNull("port " + DirectcommandServerService.PORT + " is free (not held by another process)", f.get(server));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
