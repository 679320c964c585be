package ee.melvenia.travelmm.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ee.melvenia.travelmm.Host;
import ee.melvenia.travelmm.HostTestRunner;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.DatabaseManager;
import ee.melvenia.travelmm.ui.Main;
import ee.melvenia.travelmm.ui.Player2;

/** The watchdogs and restarts. Their timers are the program's own (5 s polls in real time). */
@RunWith(HostTestRunner.class)
public class WatchdogTest {
	private static final String SYSTEMSERVICE = "ee.melvenia.travelmm.update";
	private final Application app = RuntimeEnvironment.getApplication();
	private final int[] mains = {0};
	private Host host;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {
				if (a instanceof Main) mains[0]++;
			}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** The system-service app, with its launcher screen. */
	private static void installSystemService(int version) {
		TestSupport.install(SYSTEMSERVICE, null, SYSTEMSERVICE + ".Start", version);
	}

	@Test
	public void playerWatchdogStartsThePlayerAgainWhenItsHeartbeatStops() throws Exception {
		installSystemService(1);
		TestSupport.options().edit().putInt("mode", 1).commit();
		host = new Host().start();
		host.run(500);
		Player2 player = (Player2) host.top();
		Intent first = player.getIntent();
		Field beat = Player2.class.getDeclaredField("heartbeathandler"); // the player hangs: no more heartbeats
		beat.setAccessible(true);
		((Handler) beat.get(player)).removeCallbacksAndMessages(null);
		host.runUntil("player started again", () -> player.getIntent() != first);
	}

	@Test
	public void aCrashIsLoggedAndMainStartedAgain() throws Exception {
		host = new Host().start();
		host.run(500);
		assertEquals(1, mains[0]);
		new Thread(() -> {
			throw new IllegalStateException("crash");
		}, "crashing").start();
		host.runUntil("Main started again", () -> mains[0] == 2);
		Cursor c = DatabaseManager.getInstance(app).openDatabase().rawQuery("select description from eventlog where tag=?", new String[] {"MyExceptionHandler"});
		c.moveToFirst();
		assertEquals(true, c.getString(0).contains("IllegalStateException: crash"));
		c.close();
		DatabaseManager.getInstance(app).closeDatabase();
	}

	@Test
	public void bootCompletedStartsMain() {
		host = new Host();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.run(500);
		assertEquals(1, mains[0]);
		assertEquals("Player2", host.top().getClass().getSimpleName()); // a fresh start shows the player
	}

	@Test
	public void watchdogServiceStartsTheSystemServiceWhenItsHeartbeatStops() throws Exception {
		installSystemService(1405);
		host = new Host();
		app.startService(new Intent(app, WatchdogService.class));
		host.dispatch();
		app.sendBroadcast(new Intent("wiscreen.intent.action.SYSTEMSERVICEHEARTBEAT")); // the first one arms it
		Intent started = null;
		for (int i = 0; i < 400 && started == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
			started = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("system service not started", started);
		assertEquals(SYSTEMSERVICE, started.getComponent().getPackageName());
	}
}
