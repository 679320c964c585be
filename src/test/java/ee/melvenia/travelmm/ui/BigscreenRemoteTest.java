package ee.melvenia.travelmm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.CategorynameDbAdapter;
import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.data.ItemtitleDbAdapter;
import ee.melvenia.travelmm.serv.BigscreenLoadService;
import ee.melvenia.travelmm.serv.DirectcommandClientService;
import ee.melvenia.travelmm.serv.DirectcommandServerService;

/** Bigscreen mode (4) and remote mode (5) as Main opens them; both devices share this process and
 *  talk over 127.0.0.1:29100 like two devices on a network. */
@RunWith(RobolectricTestRunner.class)
public class BigscreenRemoteTest {
	private static final int MOVIE = 41;
	private Application app;
	private Thread.UncaughtExceptionHandler handler;
	private DirectcommandClientService client;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		handler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	@Test
	public void bigscreenShowsTheCommandedItem() {
		startMain(4);
		Bigscreen bigscreen = open(Bigscreen.class);
		app.sendBroadcast(new Intent(DirectcommandServerService.DIRECTCOMMANDSERVERCOMMAND)
				.putExtra(DirectcommandServerService.COMMAND, "movie").putExtra(DirectcommandServerService.ITEMID, MOVIE));
		idle();
		assertTrue(shown(bigscreen, MOVIE));
	}

	@Test
	public void remoteSendsTheChosenItemToAConnectedBigscreenOverLoopback() throws Exception {
		startMain(4);
		Bigscreen bigscreen = open(Bigscreen.class);
		DirectcommandServerService server = start(DirectcommandServerService.class);
		try {
			// the same process turns remote: Main gets mode 5 as CommandService sends it
			app.sendBroadcast(new Intent("COMMANDSERVICE_MODE_CHANGED").putExtra("changedmode", 5));
			Remote remote = openRemote();
			// the remote asks for the customer's bigscreens; the list comes as BigscreenLoadService sends it
			// (not run here: its thread polls on for the life of the process)
			startedService(BigscreenLoadService.class);
			app.sendBroadcast(new Intent(BigscreenLoadService.BIGSCREENNEW)
					.putExtra(BigscreenLoadService.NUMBER, "1").putExtra(BigscreenLoadService.IP, "127.0.0.1"));
			idle();
			listener(server);
			remote.findViewById(R.id.cmdBigscreen).performClick();
			client.onStartCommand(startedService(DirectcommandClientService.class), 0, 1);
			TestSupport.waitFor(client::getConnected);
			assertTrue("the remote connects to the bigscreen", client.getConnected());

			playFirstItem(remote);
			TestSupport.waitFor(() -> shown(bigscreen, MOVIE));
			assertTrue("the bigscreen shows the item chosen on the remote", shown(bigscreen, MOVIE));
			assertNull("nothing plays on the remote", shadowOf(app).getNextStartedActivity());
		} finally {
			closeListener(server);
		}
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
		DirectcommandServerService server = Robolectric.buildService(DirectcommandServerService.class).create().startCommand(0, 1).get();
		listener(server);
		try (Socket s = new Socket("127.0.0.1", DirectcommandServerService.PORT)) {
			s.setSoTimeout(10000);
			new PrintWriter(s.getOutputStream(), true).println("12345#PING#7#0");
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line;
			while ((line = in.readLine()).equals("*"))
				;
			assertEquals(4, line.split("#").length);
			assertEquals("PING", line.split("#")[1]);
		} finally {
			closeListener(server);
		}
	}

	/** Main from launch with the saved mode. */
	private void startMain(int mode) {
		app.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE).edit().putInt("mode", mode).commit();
		Robolectric.buildActivity(Main.class).setup();
		// Main makes any uncaught exception end the process; the socket threads run on after a test
		Thread.setDefaultUncaughtExceptionHandler(handler);
		addMovie();
		// the movie plays from the media host
		String host = app.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE).getString("hostdownload", "");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host + "/m41.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The screen Main opened last. */
	private <T extends Activity> T open(Class<T> screen) {
		idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		return Robolectric.buildActivity(screen, opened).setup().get();
	}

	private Remote openRemote() {
		client = Robolectric.buildService(DirectcommandClientService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DirectcommandClientService.class), client.onBind(null));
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

	/** The last start of this service since the previous look. */
	private Intent startedService(Class<?> service) {
		Intent last = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(service.getName()))
				last = i;
		assertNotNull(service.getSimpleName() + " started", last);
		return last;
	}

	/** Starts the service as Android does on the program's last start of it. */
	private <S extends Service> S start(Class<S> service) {
		return Robolectric.buildService(service, startedService(service)).create().startCommand(0, 1).get();
	}

	/** The socket the service listens on, once its thread has opened it. */
	private static ServerSocket listener(DirectcommandServerService server) throws Exception {
		Field f = DirectcommandServerService.class.getDeclaredField("serverSocket");
		f.setAccessible(true);
		for (int n = 0; f.get(server) == null && n < 200; n++)
			Thread.sleep(50);
		return (ServerSocket) f.get(server);
	}

	/** The service keeps its listening socket for the life of the process: free the port for the next test. */
	private static void closeListener(DirectcommandServerService server) throws Exception {
		listener(server).close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
