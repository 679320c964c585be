package ee.melvenia.travelmm.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ee.melvenia.travelmm.Host;
import ee.melvenia.travelmm.HostTestRunner;
import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.serv.MaintenanceService;
import ee.melvenia.travelmm.yld.AppState;
import stubserver.ContentServer;

/** The safety lock, the service menu and the status screens, each opened the way the program opens it. */
@RunWith(HostTestRunner.class)
public class MenuScreensTest {
	private Application app;
	private AppState ap;
	private Host host;
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		app = RuntimeEnvironment.getApplication();
		ap = (AppState) app;
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close(); // the screens' timers and threads end with them
		if (server != null) server.stop();
	}

	private static void option(String name, String value) {
		TestSupport.options().edit().putString(name, value).commit();
	}

	private Main startMain(int mode) {
		TestSupport.options().edit().putInt("mode", mode).commit();
		return (Main) host.start().top();
	}

	/** The next screen of the given class that the program started (others started before it are passed). */
	private static Intent started(Class<?> screen) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
		throw new AssertionError(screen.getSimpleName() + " not started");
	}

	private static boolean startedAny(Class<?> screen) {
		try {
			started(screen);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** Waits (real time) for the program's own threads and timers, running the main looper meanwhile. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void type(EditText pin, String digits) {
		for (char c : digits.toCharArray()) {
			int code = KeyEvent.KEYCODE_0 + (c - '0');
			pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(Activity screen, float x, float y) {
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle(300);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// ---- safety lock

	@Test
	public void modeSevenOpensTheLockAndTheRightPinOpensTheServiceMenu() {
		startMain(7);
		Safetylock lock = host.open(Safetylock.class, started(Safetylock.class));
		type((EditText) lock.findViewById(R.id.txtPin), "223322");
		assertTrue(lock.isFinishing());
		started(Service.class);
	}

	@Test
	public void thePinComesFromTheOptionsAndAWrongOneIsRefused() {
		option("safetypin", "4711");
		startMain(7);
		Safetylock lock = host.open(Safetylock.class, started(Safetylock.class));
		EditText pin = (EditText) lock.findViewById(R.id.txtPin);
		type(pin, "223322");
		assertFalse(lock.isFinishing());
		assertFalse(startedAny(Service.class));
		pin.setText("");
		type(pin, "4711");
		assertTrue(lock.isFinishing());
		started(Service.class);
	}

	@Test
	public void theLockGoesBackToThePlayerAfterThirtySeconds() {
		startMain(7);
		Safetylock lock = host.open(Safetylock.class, started(Safetylock.class));
		idle(29000);
		assertFalse(lock.isFinishing());
		idle(1000);
		assertTrue(lock.isFinishing());
		started(Player2.class);
	}

	@Test
	public void aLockClosedWithBackDoesNotUndoALaterUnlock() {
		startMain(7);
		Safetylock first = host.open(Safetylock.class, started(Safetylock.class));
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.dispatch();
		Safetylock lock = host.open(Safetylock.class, new Intent(app, Safetylock.class));
		type((EditText) lock.findViewById(R.id.txtPin), "223322");
		idle(30000);
		assertEquals(3, ap.MODE);
	}

	@Test
	public void fiveTapsOpenTheLockOnlyInTheTopLeftCorner() {
		startMain(2);
		Seatnumber seat = host.open(Seatnumber.class, started(Seatnumber.class));
		for (int i = 0; i < 5; i++) tap(seat, 150, 40);
		assertFalse(startedAny(Safetylock.class));
		for (int i = 0; i < 4; i++) tap(seat, 40, 40);
		assertFalse(startedAny(Safetylock.class));
		tap(seat, 40, 40);
		started(Safetylock.class);
	}

	@Test
	public void homeAndF12OpenTheLock() {
		startMain(2);
		Seatnumber seat = host.open(Seatnumber.class, started(Seatnumber.class));
		for (int key : new int[] {KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_F12}) {
			seat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			started(Safetylock.class);
		}
	}

	// ---- service menu

	@Test
	public void serviceMenuShowsItsStatusLinesAndRefreshesThem() throws Exception {
		option("number", "7A");
		startMain(3);
		Service menu = host.open(Service.class, started(Service.class));
		assertEquals("7A", text(menu, R.id.lblSeatnumber));
		assertEquals("version: 5.205", text(menu, R.id.lblVersion));
		assertEquals(View.GONE, menu.findViewById(R.id.cmdReboot).getVisibility()); // no root, no system service
		await(() -> text(menu, R.id.lblNET).equals("NET connected:false") && text(menu, R.id.lbl3GStatus).startsWith("CPU: "));
		ap.isConnected = true;
		ap.gpsenabled = true;
		await(() -> text(menu, R.id.lblNET).equals("NET connected:true") && text(menu, R.id.lblGPS).startsWith("GPS enabled:true"));
	}

	@Test
	public void serviceMenuButtonsOpenWhatTheySay() {
		TestSupport.install("com.android.settings", "Settings", "com.android.settings.Settings", 1);
		startMain(3);
		Service menu = host.open(Service.class, started(Service.class));
		menu.findViewById(R.id.cmdSettings).performClick();
		assertEquals("com.android.settings", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		menu.findViewById(R.id.cmdLauncher).performClick();
		started(Service_launcer.class);
		menu.findViewById(R.id.cmdServerjoin).performClick();
		started(Service_login.class);
		menu.findViewById(R.id.cmdStartplayer).performClick();
		started(Player2.class);
		assertEquals(1, TestSupport.options().getInt("mode", 0));
	}

	@Test
	public void rebootIsShownWithTheSystemServiceAndAsksItToReboot() {
		TestSupport.install("ee.melvenia.travelmm.update.systemservice", "System service", null, 12);
		startMain(3);
		Service menu = host.open(Service.class, started(Service.class));
		View reboot = menu.findViewById(R.id.cmdReboot);
		assertEquals(View.VISIBLE, reboot.getVisibility());
		reboot.performClick();
		idle(10000); // the event log is saved first; the local reboot would follow 10 s later
		assertNotNull(TestSupport.lastBroadcast("wiscreen.intent.action.REBOOT"));
	}

	@Test
	public void newerVersionOnTheServerShowsUpdateWhichDownloadsAndInstallsIt() throws Exception {
		server = TestSupport.startServer(Files.createTempDirectory("update").toFile(), "appversion.xml",
				"<results><CustomerdeviceAvailableAppversion><VersionCode>5206</VersionCode><ApkName>wiscreen.apk</ApkName>"
				+ "</CustomerdeviceAvailableAppversion></results>", "files/wiscreen.apk", "apk bytes");
		option("hostupdate", "http://127.0.0.1:" + server.getPort() + "/Handler.aspx");
		option("hostupdatedownload", "http://127.0.0.1:" + server.getPort() + "/files/");
		startMain(3);
		Service menu = host.open(Service.class, started(Service.class));
		View update = menu.findViewById(R.id.cmdUpdate);
		await(() -> update.getVisibility() == View.VISIBLE);
		update.performClick();
		Service_update updating = host.open(Service_update.class, started(Service_update.class));
		assertEquals("Downloading...", text(updating, R.id.txtStatus));
		Intent[] install = new Intent[1];
		await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertArrayEquals("apk bytes".getBytes(), Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	@Test
	public void launcherListsTheAppsThatCanBeLaunchedAndStartsTheChosenOne() {
		TestSupport.install("org.example.notes", "Notes", "org.example.notes.NotesActivity", 1);
		TestSupport.install("org.example.daemon", "Daemon", null, 1);
		startMain(3);
		Service menu = host.open(Service.class, started(Service.class));
		menu.findViewById(R.id.cmdLauncher).performClick();
		Service_launcer launcher = host.open(Service_launcer.class, started(Service_launcer.class));
		ListView list = (ListView) launcher.findViewById(R.id.list);
		int notes = -1;
		for (int i = 0; i < list.getCount(); i++) {
			String title = ((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("title").toString();
			assertFalse(title.equals("Daemon"));
			if (title.equals("Notes")) notes = i;
		}
		assertTrue(notes >= 0);
		list.performItemClick(list.getAdapter().getView(notes, null, list), notes, notes);
		assertEquals("org.example.notes.NotesActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- status screens

	@Test
	public void modeTwoShowsTheSeatNumber() {
		option("number", "12B");
		startMain(2);
		Seatnumber seat = host.open(Seatnumber.class, started(Seatnumber.class));
		assertEquals("12B", text(seat, R.id.lblSeatnumber));
	}

	private void battery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
	}

	@Test
	public void modeSixDrawsTheBatteryLevelAndFollowsIt() throws Exception {
		battery(45);
		startMain(6);
		Batteryview view = host.open(Batteryview.class, started(Batteryview.class));
		View bar = view.findViewById(R.id.viewBattery), outer = view.findViewById(R.id.viewBatteryouter);
		await(() -> bar.getLayoutParams().width == (int) (outer.getLayoutParams().width * 0.45f));
		assertEquals(0xFFFF0000, ((ColorDrawable) bar.getBackground()).getColor());
		battery(80);
		await(() -> bar.getLayoutParams().width == (int) (outer.getLayoutParams().width * 0.8f));
		assertEquals(0xFF00FF00, ((ColorDrawable) bar.getBackground()).getColor());
	}

	@Test
	public void blankLetsTheDisplaySleepAndUploadsItsScreenshot() throws Exception {
		File data = Files.createTempDirectory("blank").toFile();
		server = TestSupport.startServer(data, "devices/dev1.properties", "User=a@b.example\n");
		TestSupport.prefs().edit().putString("customerkey", "dev1").commit();
		Main main = startMain(1);
		main.sendBroadcast(new Intent("COMMANDSERVICE_MODE_CHANGED").putExtra("changedmode", -1)); // as CommandService sends it
		idle(0);
		Blank blank = host.open(Blank.class, started(Blank.class));
		assertEquals(0, blank.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent[] shot = new Intent[1];
		await(() -> (shot[0] = shadowOf(app).getNextStartedService()) != null && shot[0].getIntExtra("TAKE_SCREENSHOT", 0) > 0);
		Robolectric.buildService(MaintenanceService.class, shot[0]).create().startCommand(0, 1);
		File uploaded = new File(data, "uploads/screenshots/dev1/sshot_dev1.png");
		await(uploaded::isFile);
	}

	@Test
	public void syncProgressLeadsToThePlayer() throws Exception {
		startMain(3);
		host.open(Syncprogress.class, new Intent(app, Syncprogress.class));
		await(() -> startedAny(Player2.class));
	}

	@Test
	public void signupWelcomeStartsThePlayer() {
		TestSupport.options().edit().putBoolean("userview", true).commit();
		startMain(3);
		Signupwelcome welcome = host.open(Signupwelcome.class, new Intent(app, Signupwelcome.class));
		welcome.findViewById(R.id.cmdStartplayer).performClick();
		idle(0);
		started(Player2.class);
		assertFalse(TestSupport.options().getBoolean("userview", true));
	}
}
