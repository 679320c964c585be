package ee.melvenia.travelmm.serv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.util.Objects;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ee.melvenia.travelmm.Host;
import ee.melvenia.travelmm.HostTestRunner;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.DatabaseManager;
import ee.melvenia.travelmm.data.ItemDbAdapter;

/** What the alarms that Main schedules start, MaintenanceService and UpdateService. */
@RunWith(HostTestRunner.class)
public class MaintenanceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	private stubserver.ContentServer server;
	private Host host;

	@After
	public void tearDown() {
		host.close();
		server.stop();
	}

	/** A registered device whose net monitor finds the net (its ping is the stand-in). */
	private void registered(String... files) throws Exception {
		server = ServerSyncTest.registered(tmp.getRoot(), files);
		TestSupport.sysroot(tmp.newFolder("sysroot"));
	}

	private void item(int itemid, int complete, String filename) {
		ItemDbAdapter db = new ItemDbAdapter(app).open();
		db.createItem(itemid, 0, 1, 0, 1, 10, 0, complete, filename, 1, "", "u-" + itemid);
		db.close();
	}

	/** The alarm the program set for the service (and data), as the alarm manager holds it. */
	private PendingIntent alarm(Class<?> service, String data) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent().getClassName().equals(service.getName()) && Objects.equals(data, i.getDataString())) return a.operation;
		}
		throw new AssertionError("no alarm for " + service.getSimpleName());
	}

	@Test
	public void resetDownloadsFetchesTheItemsLeftHalfDone() throws Exception {
		registered("files/clip.mp4", "0123456789");
		item(11, 1, "clip.mp4"); // its download was cut off
		item(12, 2, "done.jpg");
		host = new Host().start();
		host.run(200);
		alarm(MaintenanceService.class, "myalarms://sshot").send(); // set to go off 3 s after the start
		host.runUntil("clip downloaded", () -> TestSupport.count("select complete from item where itemid=?", "11") == 2);
		assertEquals("0123456789", TestSupport.read(new File(downloads, "clip.mp4")));
		assertEquals(2, TestSupport.count("select complete from item where itemid=?", "12"));
	}

	@Test
	public void periodicMaintenancePrunesTheEventLogDuplicateItemsAndCacheFiles() throws Exception {
		registered();
		SQLiteDatabase db = DatabaseManager.getInstance(app).openDatabase();
		db.beginTransaction();
		for (int i = 0; i <= 5001; i++) {
			ContentValues v = new ContentValues();
			v.put("typeid", 1);
			v.put("timestamp", i);
			v.put("tag", "old");
			v.put("status", 0);
			v.put("eventid", i == 0 ? 7 : 0); // an event with an id is kept
			db.insert("eventlog", null, v);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		DatabaseManager.getInstance(app).closeDatabase();
		item(21, 2, "a.jpg");
		item(21, 2, "a.jpg");
		File shot = new File(app.getCacheDir(), "sshot_old.png");
		TestSupport.write(shot, "png");
		host = new Host().start();
		host.run(200);
		alarm(MaintenanceService.class, "myalarms://maintenance").send();
		host.runUntil("cache emptied", () -> !shot.exists());
		assertEquals(1, TestSupport.count("select count(*) from eventlog where tag=?", "old"));
		assertEquals(1, TestSupport.count("select count(*) from eventlog where eventid=?", "7"));
		assertEquals(1, TestSupport.count("select count(*) from item where itemid=?", "21"));
	}

	@Test
	public void updateAlarmDownloadsTheNewerApkAndInstallsItThroughTheRootShell() throws Exception {
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		registered("appversion.xml", "<results><CustomerdeviceAvailableAppversion><VersionCode>" + (version + 1)
				+ "</VersionCode><ApkName>wiscreen.apk</ApkName></CustomerdeviceAvailableAppversion></results>",
				"files/wiscreen.apk", "apk bytes");
		String base = "http://127.0.0.1:" + server.getPort();
		TestSupport.options().edit().putString("hostupdate", base + "/Handler.aspx")
				.putString("hostupdatedownload", base + "/files/").commit();
		File su = new File(System.getenv().getOrDefault("STUBSHELL_DIR", "/tmp/stubshell"), "su.log");
		su.delete();
		File apk = new File(downloads, "wiscreen.apk");
		host = new Host().start();
		host.run(200);
		alarm(UpdateService.class, null).send();
		host.runUntil("installed", () -> {
			try {
				return TestSupport.read(su).contains("pm install -r '" + apk.getPath() + "'");
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("apk bytes", TestSupport.read(apk));
	}
}
