package ee.melvenia.travelmm.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ee.melvenia.travelmm.HostTestRunner;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.obj.UsageEvent;
import ee.melvenia.travelmm.yld.AppState;
import stubserver.ContentServer;

/** Event log, usage and device info uploads to the stand-in content server. */
@RunWith(HostTestRunner.class)
public class ServerUploadTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final AppState ap = (AppState) RuntimeEnvironment.getApplication();
	private ContentServer server;
	private File data;

	@Before
	public void setUp() throws Exception {
		data = tmp.getRoot();
		server = ServerSyncTest.registered(data);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs SyncService with the extra the program's own trigger puts on it. */
	private void send(String extra) throws Exception {
		Intent i = new Intent(ap, SyncService.class).putExtra(extra, 1);
		TestSupport.runService(SyncService.class, i);
	}

	private String uploaded(String name) throws Exception {
		return TestSupport.read(new File(data, "uploads/" + name));
	}

	@Test
	public void eventlogReachesTheServerAndIsCleared() throws Exception {
		Eventlog.Logerror(0, "Test", "disk full");
		assertEquals(1, ap.getLogeventCount());
		send("eventlogsend");
		assertTrue(uploaded("eventlog/" + ServerSyncTest.KEY + ".log"), uploaded("eventlog/" + ServerSyncTest.KEY + ".log").contains("<message>disk full</message>"));
		assertEquals(0, ap.getLogeventCount());
	}

	@Test
	public void usageReachesTheServerAndIsSubtracted() throws Exception {
		ap.addLogusage(new UsageEvent(5, 0, 1000L, 2000L, 3, 1, 30));
		ap.addLogusage(new UsageEvent(6, 0, 1000L, 2000L, 1, 1, 10));
		send("usagelogsend");
		String usage = uploaded("usage/" + ServerSyncTest.KEY + ".log");
		assertTrue(usage, usage.contains("<itemid>5</itemid>") && usage.contains("<counter>3</counter>"));
		assertEquals(0, ap.getLogusageCount());
	}

	@Test
	public void deviceInfoReachesTheServer() throws Exception {
		send("deviceinfoupdate");
		assertTrue(uploaded("deviceinfo/" + ServerSyncTest.KEY + ".xml").contains("<flavor>wiscreen</flavor>"));
	}
}
