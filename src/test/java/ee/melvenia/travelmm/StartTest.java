package ee.melvenia.travelmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.Set;

import stubserver.ContentServer;

/** The start from the launcher activity. */
@RunWith(HostTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	private ContentServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
		host.close();
	}

	@Test
	public void freshStartWritesDefaultsAndShowsTheSavedModeThenFollowsModeChanges() {
		TestSupport.options().edit().putInt("mode", 2).commit();
		host = new Host().start();
		host.run(500);
		assertEquals("https://server.example/Handler.aspx", TestSupport.prefs().getString("host", ""));
		assertTrue(app.getDatabasePath("applicationdata").isFile());
		assertEquals("Seatnumber", host.top().getClass().getSimpleName());

		app.sendBroadcast(new Intent("COMMANDSERVICE_MODE_CHANGED").putExtra("changedmode", 3));
		host.run(500);
		assertEquals("Service", host.top().getClass().getSimpleName());
	}

	@Test
	public void registeredStartSchedulesTheServices() throws Exception {
		server = TestSupport.startServer(tmp.getRoot());
		TestSupport.prefs().edit().putString("customerkey", "k1").commit();
		host = new Host().start();
		host.run(200);
		Set<String> scheduled = new HashSet<>();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			scheduled.add(shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		for (String s : new String[] {".serv.SyncService", ".serv.MaintenanceService", ".serv.UpdateService", ".serv.WatchdogService"})
			assertTrue(s + " not in " + scheduled, scheduled.contains("ee.melvenia.travelmm" + s));
	}
}
