package ee.melvenia.travelmm.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;

import com.felhr.usbserial.UsbSerialDevice;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import ee.melvenia.travelmm.Host;
import ee.melvenia.travelmm.HostTestRunner;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.DatabaseManager;
import ee.melvenia.travelmm.lib.Player;
import ee.melvenia.travelmm.lib.Playeritem;
import ee.melvenia.travelmm.toolbox.ToolboxSony;
import ee.melvenia.travelmm.toolbox.WebClientSony;
import ee.melvenia.travelmm.ui.Batteryview;
import ee.melvenia.travelmm.yld.AppState;
import ee.melvenia.travelmm.yld.Utilities;
import ee.melvenia.travelmm.yld.Utilsplatform;
import ee.melvenia.usbgps.lib.UsbWSIoT;
import ee.melvenia.usbgps.lib.Usbgps;
import stubserver.ContentServer;
import stubsony.SonyDisplay;

/** The device links: each device's stand-in (stubs/) driven through the program's own code. */
@RunWith(HostTestRunner.class)
public class DeviceLinksTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppState ap = (AppState) app;
	private final File shell = new File(System.getenv().getOrDefault("STUBSHELL_DIR", "/tmp/stubshell"));
	private Host host;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		shell.mkdirs();
		new File(shell, "offline").delete();
		new File(shell, "su.log").delete();
	}

	@After
	public void tearDown() {
		if (host != null) host.close(); // the readers of the shared serial feed end too
	}

	/** Starts the services the program runs, as Utilities' command timer does. */
	private void startCommandService() {
		host = new Host();
		app.startService(new Intent(app, CommandService.class));
		host.dispatch();
	}

	private List<Intent> receive(String action) {
		final List<Intent> got = Collections.synchronizedList(new ArrayList<Intent>());
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(action));
		return got;
	}

	/** Waits in real time (serial and timer threads) while the host runs the main looper and the services. */
	private void waitFor(String what, long millis, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
			ShadowLooper.idleMainLooper();
			if (host != null) host.dispatch();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	private void attachUsb(int vendor, int product) throws Exception {
		for (Constructor<?> c : UsbDevice.class.getDeclaredConstructors()) {
			if (c.getParameterCount() != 16) continue;
			c.setAccessible(true);
			Class<?> reader = Class.forName("android.hardware.usb.IUsbSerialReader", false, UsbDevice.class.getClassLoader());
			Object serial = Proxy.newProxyInstance(reader.getClassLoader(), new Class<?>[] {reader}, (proxy, m, args) -> "1");
			UsbDevice d = (UsbDevice) c.newInstance("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, "maker", "stick", "1.0",
					new UsbConfiguration[0], serial, false, false, false, false, false);
			shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(d, true);
		}
	}

	private Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** An item of slot 1 with its attributes {attributeid, value}. */
	private void item(int itemid, int typeid, String filename, int sequence, Object[]... attributes) {
		SQLiteDatabase db = DatabaseManager.getInstance(app).openDatabase();
		db.execSQL("insert into item(itemid,parentitemid,typeid,categoryid,version,size,length,complete,filename,fileversion,deleteflag,filehash,itemuid,errorcount)"
				+ " values(?,0,?,0,1,0,10,2,?,0,0,'','',0)", new Object[] {itemid, typeid, filename});
		db.execSQL("insert into devicegroupitem(devicegroupitemid,itemid,sequence,version,slot,deleteflag) values(?,?,?,1,1,0)",
				new Object[] {100 + itemid, itemid, sequence});
		for (Object[] a : attributes)
			db.execSQL("insert into itemattribute(itemattributeid,itemid,attributeid,datatype,value) values(?,?,?,'',?)",
					new Object[] {1000 * itemid + (Integer) a[0], itemid, a[0], a[1]});
	}

	@Test
	public void internalGpsFixReachesLocationAndBroadcast() {
		TestSupport.options().edit().putInt("gpsmode", 1).commit();
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		List<Intent> changed = receive(GpsService.LOCATION_CHANGED);
		startCommandService();
		host.run(300);

		shadowOf(lm).simulateLocation(fix(59.437, 24.7536));
		ShadowLooper.idleMainLooper();

		assertEquals(59.437, ap.location.getLatitude(), 1e-9);
		assertEquals(1, changed.size());
	}

	/** GPS mode 0 (from the server's settings) stops the service and turns nothing on. */
	@Test
	public void gpsModeZeroOnlyStops() {
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Robolectric.buildService(GpsService.class, new Intent().putExtra("gpsmode", 0)).create().startCommand(0, 1);
		assertFalse(ap.gpsenabled);
		assertNull(shadowOf(app).getNextStartedActivity()); // no location settings screen
	}

	/** Android restarts a sticky service with no intent: as with mode 0, each stops itself. */
	@Test
	public void stickyRestartWithoutIntentStops() {
		GpsService gps = Robolectric.buildService(GpsService.class).create().get();
		gps.onStartCommand(null, Service.START_FLAG_RETRY, 1);
		assertTrue(shadowOf(gps).isStoppedBySelf());
		WSIoTService wsiot = Robolectric.buildService(WSIoTService.class).create().get();
		wsiot.onStartCommand(null, Service.START_FLAG_RETRY, 1);
		assertTrue(shadowOf(wsiot).isStoppedBySelf());
	}

	@Test
	public void usbGpsGgaSentenceReachesLocationAndBroadcast() throws Exception {
		attachUsb(1659, 8963);
		TestSupport.options().edit().putInt("gpsmode", 2).commit();
		List<Intent> changed = receive(GpsService.LOCATION_CHANGED);
		startCommandService();
		waitFor("the receiver open", 15000, () -> ap.gpsconnected);

		UsbSerialPort.feed("$GPGGA,092750.00,5925.6210,N,02445.1234,E,1,08,1.0,45.0,M,18.0,M,,*47\r\n".getBytes());
		waitFor("USB GPS fix", 5000, () -> !changed.isEmpty());

		assertEquals(59 + 25.621 / 60, ap.location.getLatitude(), 1e-9);
		assertEquals(24 + 45.1234 / 60, ap.location.getLongitude(), 1e-9);
		assertEquals(45.0, ap.location.getAltitude(), 1e-9);
		assertTrue(ap.gpsconnected);
	}

	/** A sentence may come in pieces; other sentences, broken ones and GGA without a fix give no position; S and W are negative. */
	@Test
	public void nmeaParsingKeepsOnlyFixedGgaPositionsWithTheirHemisphere() throws Exception {
		attachUsb(1659, 8963);
		final List<Location> got = Collections.synchronizedList(new ArrayList<Location>());
		Usbgps gps = new Usbgps(app);
		gps.setLocationChangeListener(event -> got.add(event.getLocation()));
		gps.Connect(1659, 8963);
		try {
			waitFor("the receiver open", 15000, () -> ap.gpsconnected);
			UsbSerialPort.feed(("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n"
					+ "$GP\r\n"
					+ "$GPGGA,123519.00,,,,,0,00,99.99,,,,,,*48\r\n"
					+ "$GPGGA,123520.00,3351.000").getBytes());
			UsbSerialPort.feed("0,S,15112.0000,W,1,08,0.9,10.0,M,20.0,M,,*44\r\n".getBytes());
			waitFor("the split sentence", 5000, () -> !got.isEmpty());
			Thread.sleep(300);
		} finally {
			gps.Close();
		}
		assertEquals(1, got.size());
		assertEquals(-33.85, got.get(0).getLatitude(), 1e-9);
		assertEquals(-151.2, got.get(0).getLongitude(), 1e-9);
	}

	@Test
	public void gpsFixInsideAnItemsZoneStartsThatItemNext() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		new File(downloads, "a.jpg").createNewFile();
		new File(downloads, "zone.jpg").createNewFile();
		item(1, 11, "a.jpg", 1, new Object[] {10, "10"});
		item(2, 11, "zone.jpg", 2, new Object[] {4, "{\"mode\":0,\"coords\":[{\"Tyyp\":\"C\",\"lat\":59.437,\"lng\":24.7536,\"rad\":0.5,\"exclude\":false}]}"});
		final List<Playeritem> ready = Collections.synchronizedList(new ArrayList<Playeritem>());
		Player player = new Player(app, 1);
		player.setItemListener(new Player.ItemReadyListener() {
			public void ItemReady(Player.ItemReadyEvent evt) { ready.add(evt.getItem()); }
			public void ItemNotReady(Player.ItemReadyEvent evt) { }
			public void Playlistupdated() { }
		});
		player.Next();
		waitFor("first item", 10000, () -> ready.size() == 1);
		assertEquals(1, ready.get(0).ItemID);

		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.buildService(GpsService.class, new Intent().putExtra("gpsmode", 1)).create().startCommand(0, 1);
		shadowOf(lm).simulateLocation(fix(59.4372, 24.7536));
		ShadowLooper.idleMainLooper();
		player.Next();
		waitFor("zone item", 10000, () -> ready.size() == 2);
		player.Close();

		assertEquals(2, ready.get(1).ItemID);
	}

	/** Started from Main in mode 1 with an IoT item in the playlist: the item's status reaches the box. */
	@Test
	public void iotBoxStatusGoesToServerAndItemStatusToBox() throws Exception {
		File data = Files.createTempDirectory("server").toFile();
		ContentServer server = TestSupport.startServer(data, "devices/KEY1.properties", "User=a@b.c\n");
		File uploads = new File(data, "uploads/wsiot/KEY1.log");
		TestSupport.prefs().edit().putString("customerkey", "KEY1").commit();
		attachUsb(9025, 32822);
		TestSupport.options().edit().putInt("wsiotmode", 1).putInt("mode", 1).commit();
		item(5, 38, "", 1, new Object[] {189, "{\"Port\":5,\"StatusID\":12,\"Pin\":\"0042\"}"});
		UsbSerialDevice.takeWritten();
		final StringBuilder written = new StringBuilder();
		try {
			host = new Host().start();
			waitFor("the status query", 15000, () -> written.append(new String(UsbSerialDevice.takeWritten())).length() > 0);
			UsbSerialDevice.feed("Q:SN=A1:PIN=4711:PORT=2:STATUS=1:SWSTATE=0\r\n".getBytes());
			waitFor("the status report", 10000, () -> uploads.exists());
			waitFor("the item status on the box", 10000, () -> written.append(new String(UsbSerialDevice.takeWritten())).length() > 1);
		} finally {
			server.stop();
		}
		assertEquals("{\"SN\":\"A1\",\"Pin\":\"4711\",\"Port\":2,\"StatusID\":1,\"SWState\":0}\n", TestSupport.read(uploads));
		assertEquals("QW0120042", written.toString());
	}

	/** Text before the reply still counts, missing fields keep their defaults, a bad number drops the reply. */
	@Test
	public void iotStatusLineParsing() throws Exception {
		List<UsbWSIoT.WSIoTEvent> got = iotEvents("D4", "OK Q:SN=B2:PORT=4\r\n", "Q:SN=C3:PORT=x:STATUS=1\r\n", "Q:SN=D4:STATUS=2\r\n");
		UsbWSIoT.WSIoTEvent first = got.get(0);
		assertEquals("B2", first.getSN());
		assertEquals(4, first.getPort());
		assertEquals(-1, first.getStatusid());
		assertEquals(-1, first.getSWState());
		assertEquals("000000", first.getPin());
		assertEquals("D4", got.get(1).getSN());
	}

	/** A reply that arrives in two reads counts once it is complete. */
	@Test
	public void iotStatusSplitAcrossReads() throws Exception {
		List<UsbWSIoT.WSIoTEvent> got = iotEvents("F6", "Q:SN=E5:PO", "RT=3:STATUS=1\r\n", "Q:SN=F6\r\n");
		assertEquals(2, got.size());
		assertEquals("E5", got.get(0).getSN());
		assertEquals(3, got.get(0).getPort());
		assertEquals(1, got.get(0).getStatusid());
	}

	/** The status events of a USB-attached box that gets these reads after its query, up to the one of SN last. */
	private List<UsbWSIoT.WSIoTEvent> iotEvents(String last, String... reads) throws Exception {
		attachUsb(9025, 32822);
		final List<UsbWSIoT.WSIoTEvent> got = Collections.synchronizedList(new ArrayList<UsbWSIoT.WSIoTEvent>());
		UsbWSIoT box = new UsbWSIoT(app);
		box.setWsIoTEventListener(got::add);
		UsbSerialDevice.takeWritten();
		box.Connect(9025, 32822);
		try {
			waitFor("the status query", 15000, () -> new String(UsbSerialDevice.takeWritten()).equals("Q"));
			for (String read : reads)
				UsbSerialDevice.feed(read.getBytes());
			waitFor("the last reply", 5000, () -> got.size() > 0 && got.get(got.size() - 1).getSN().equals(last));
		} finally {
			box.Close();
		}
		return got;
	}

	@Test
	public void netMonitorSeesTheLinkAndStartsSync() throws Exception {
		TestSupport.sysroot(Files.createTempDirectory("sysroot").toFile());
		startCommandService();
		waitFor("online", 10000, () -> ap.isConnected);
		Intent started;
		boolean sync = false;
		while ((started = shadowOf(app).getNextStartedService()) != null)
			sync |= started.getComponent().getClassName().equals(SyncService.class.getName()) && started.getIntExtra("wshttprequestsend", 0) == 1;
		assertTrue(sync);
	}

	@Test
	public void modemReconnectRunsItsScriptsThroughTheRootShell() throws Exception {
		File root = TestSupport.sysroot(Files.createTempDirectory("sysroot").toFile());
		new File(root, "etc/ppp").mkdirs();
		new File(root, "etc/ppp/inet-ON.sh").createNewFile();
		File dev = new File(root, "sys/bus/usb/devices/1-1");
		new File(dev, "1-1:1.0/ttyUSB0").mkdirs();
		for (String[] f : new String[][] {{"idVendor", "12d1"}, {"idProduct", "1506"}, {"product", "Mobile Broadband"}})
			try (FileWriter w = new FileWriter(new File(dev, f[0]))) { w.write(f[1] + "\n"); }
		attachUsb(0x12d1, 0x1506);
		NetconnectionService svc = Robolectric.buildService(NetconnectionService.class).create().get();
		assertTrue(svc.isInstalled());
		final File log = new File(shell, "su.log");

		svc.Disconnect();
		waitFor("hang-up", 5000, () -> log.exists() && Files.readString(log.toPath()).contains("inet-OFF"));
		assertFalse(svc.isDNSOnline());
		svc.Connect();

		assertEquals(List.of("/etc/ppp/inet-OFF.sh", "/etc/ppp/setdns.sh", "/etc/ppp/test.sh 12d1_1506", "/etc/ppp/inet-ON.sh ttyUSB0"),
				Files.readAllLines(log.toPath()).stream().filter(l -> l.contains("/etc/ppp/")).collect(Collectors.toList()));
		assertTrue(svc.isDNSOnline());
	}

	@Test
	public void accelerometerMoveWakesDisplayStillnessDoesNot() {
		SensorManager sm = app.getSystemService(SensorManager.class);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		startCommandService();
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setTimestamp(1).setValues(new float[] {0f, 0f, 9.81f}).build());
		Utilities.TurnOffDisplay(app, 0);

		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setTimestamp(2).setValues(new float[] {0.05f, 0f, 9.81f}).build());
		assertTrue(ap.STANDBY);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setTimestamp(3).setValues(new float[] {0.5f, 0f, 9.81f}).build());

		assertFalse(ap.STANDBY);
		assertTrue(ap.screen_wakelock_on.isHeld());
		assertFalse(ap.screen_wakelock_off.isHeld());
	}

	@Test
	public void sonyPowerVolumeLedAndRebootReachTheDisplay() throws Exception {
		SonyDisplay display = new SonyDisplay(0, "2468");
		TestSupport.options().edit().putString("sonyhost", "http://127.0.0.1:" + display.getPort()).commit();
		ShadowBuild.setManufacturer("Sony");
		ap.safetypin = "2468";
		ap.headsetaudioonly = false;
		try {
			Utilities.TurnOffDisplay(app, 0);
			assertTrue(Utilities.getStandbyState(app));
			Utilities.TurnOnDisplay(app);
			Utilities.setAudiovolume(app, 35);
			ToolboxSony.setLEDStatus(app, 0);
			Utilsplatform.SonyReboot(app);
		} finally {
			display.stop();
		}
		assertEquals("active", display.powerStatus);
		assertEquals("35", display.volume);
		assertEquals("False", display.led.get("Demo"));
		assertEquals(1, display.reboots);
		assertEquals(6, display.getCalls().size());
	}

	@Test
	public void sonySend2PostsItsParamsToTheAddress() throws Exception {
		SonyDisplay display = new SonyDisplay(0, null);
		try {
			String reply = new WebClientSony().Send2("http://127.0.0.1:" + display.getPort() + "/sony/system",
					"{\"id\":50,\"method\":\"getPowerStatus\",\"params\":[],\"version\":\"1.0\"}", "1");
			assertTrue(reply, reply.contains("\"status\":\"active\""));
		} finally {
			display.stop();
		}
	}

	@Test
	public void powerConnectShowsBatteryViewDisconnectWithoutHeadsetMutes() {
		TestSupport.options().edit().putBoolean("batteryview", true).putBoolean("headsetaudioonly", false).putInt("audiovolume", 60).commit();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		host = new Host().start();
		host.run(2000);
		AudioManager am = app.getSystemService(AudioManager.class);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		host.run(500);
		assertEquals(Batteryview.class, host.top().getClass());
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		ap.headsetaudioonly = true;
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		ShadowLooper.idleMainLooper();
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
