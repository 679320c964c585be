package ee.melvenia.travelmm.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ee.melvenia.travelmm.HostTestRunner;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.lib.XMLfunctions;
import stubserver.ContentServer;

@RunWith(HostTestRunner.class)
public class ServerUpdaterTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void updaterAsksTheUpdateHostAndLeavesTheContentHostInPlace() throws Exception {
		ContentServer server = TestSupport.startServer(tmp.getRoot(), "appversion.xml",
				"<results><CustomerdeviceAvailableAppversion><VersionCode>42</VersionCode><ApkName>wiscreen.apk</ApkName></CustomerdeviceAvailableAppversion></results>");
		Context app = RuntimeEnvironment.getApplication();
		String host = XMLfunctions.Server_Uri;
		TestSupport.options().edit().putString("hostupdate", "http://127.0.0.1:" + server.getPort() + "/update/handler.aspx").commit();
		try {
			assertEquals(42, new Updater(null, 1, app).CheckVersion());
			// the next content request still goes to the content host
			assertEquals(host, XMLfunctions.Server_Uri);
		} finally {
			server.stop();
		}
	}

	/** The download host has no such apk (404): the updater gives no apk to install. */
	@Test
	public void apkTheDownloadHostLacksIsNotTakenAsDownloaded() throws Exception {
		ContentServer server = TestSupport.startServer(tmp.getRoot(), "appversion.xml",
				"<results><CustomerdeviceAvailableAppversion><VersionCode>42</VersionCode><ApkName>wiscreen.apk</ApkName></CustomerdeviceAvailableAppversion></results>");
		String base = "http://127.0.0.1:" + server.getPort();
		TestSupport.options().edit().putString("hostupdate", base + "/update/handler.aspx").putString("hostupdatedownload", base + "/files/").commit();
		try {
			assertNull(new Updater(null, 1, RuntimeEnvironment.getApplication()).CheckandDownload());
		} finally {
			server.stop();
		}
	}
}
