package ee.melvenia.travelmm.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ee.melvenia.travelmm.Host;
import ee.melvenia.travelmm.HostTestRunner;
import ee.melvenia.travelmm.R;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.ui.Main;
import ee.melvenia.travelmm.yld.AppState;
import stubserver.ContentServer;

/** Utilities' command timer starts CommandService, whose settings poll switches Main's screen. */
@RunWith(HostTestRunner.class)
public class CommandServiceTest {
	private static final String KEY = "3e9a6c1d-5b7f-4e20-8d4c-1f2a3b4c5d6e";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private int repeat;
	private ContentServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		repeat = Main.COMMAND_REPEAT_MILLIS;
		Main.COMMAND_REPEAT_MILLIS = 1000; // the program's own command timer, ticking every second
	}

	@After
	public void tearDown() throws Exception {
		Main.COMMAND_REPEAT_MILLIS = repeat;
		host.close();
		if (server != null) server.stop();
	}

	/** The device's settings on the server, replaced whole so that a poll never reads half a file. */
	private void device(String settings) throws Exception {
		File f = new File(tmp.getRoot(), "devices/" + KEY + ".properties"), part = new File(f.getPath() + ".part");
		TestSupport.write(part, "User=ann@example.com\n" + settings);
		Files.move(part.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	private String top() {
		return host.top().getClass().getSimpleName();
	}

	@Test
	public void serverSettingsSwitchTheScreenAndDeletedUnregisters() throws Exception {
		device("Mode=2\nNumber=14C\nGPSMode=1\n");
		server = TestSupport.startServer(tmp.getRoot());
		TestSupport.prefs().edit().putString("customerkey", KEY).commit();
		host = new Host().start();
		host.runUntil("seat number", () -> top().equals("Seatnumber"));
		assertEquals("14C", ((TextView) host.top().findViewById(R.id.lblSeatnumber)).getText().toString());
		assertNotNull(host.service(GpsService.class)); // the GPS mode from the settings
		assertTrue(((AppState) app).gpsenabled);

		device("Mode=3\n");
		host.runUntil("service menu", () -> top().equals("Service"));
		device("Mode=1\n");
		host.runUntil("player", () -> top().equals("Player2"));
		device("Mode=1\nDeleted=1\n");
		host.runUntil("blank", () -> top().equals("Blank"));
		assertEquals("", TestSupport.prefs().getString("customerkey", null));
		assertEquals(-1, TestSupport.options().getInt("mode", 0));
	}

	@Test
	public void withoutACustomerKeyNothingIsPolledAndTheScreenStays() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			asked.incrementAndGet();
			ex.sendResponseHeaders(403, -1);
			ex.close();
		});
		http.start();
		try {
			TestSupport.prefs().edit().putString("host", "http://127.0.0.1:" + http.getAddress().getPort() + "/Handler.aspx").commit();
			TestSupport.options().edit().putInt("mode", 2).commit();
			host = new Host().start();
			host.runUntil("command service", () -> host.service(CommandService.class) != null);
			host.run(2500); // more ticks of the timer
			assertEquals(0, asked.get());
			assertEquals("Seatnumber", top());
		} finally {
			http.stop(0);
		}
	}
}
