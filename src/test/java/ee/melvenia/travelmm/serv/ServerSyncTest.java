package ee.melvenia.travelmm.serv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ee.melvenia.travelmm.HostTestRunner;
import ee.melvenia.travelmm.TestSupport;
import ee.melvenia.travelmm.data.DatabaseHelper;
import ee.melvenia.travelmm.data.DatabaseManager;
import ee.melvenia.travelmm.data.ItemDbAdapter;
import ee.melvenia.travelmm.yld.AppState;
import stubserver.ContentServer;

/** Content sync and media download against the stand-in content server. */
@RunWith(HostTestRunner.class)
public class ServerSyncTest {
	static final String KEY = "7d1f0a52-9c3e-4b8a-a6f1-2e5d8c9b0a13";
	private static final String[] TABLES = {"item", "itemtitle", "itemattribute", "itemchild", "itemchildattribute",
			"devicegroupitem", "devicegroupitemattribute", "devicelayout", "categoryname", "language"};
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private ContentServer server;
	private File data;

	/** The rows of one sync module: each row "Field=value,Field=value". */
	static String rows(String tag, String... rows) {
		StringBuilder sb = new StringBuilder("<results>");
		for (String row : rows) {
			sb.append('<').append(tag).append('>');
			for (String f : row.split(",")) {
				String[] kv = f.split("=", 2);
				sb.append('<').append(kv[0]).append('>').append(kv[1]).append("</").append(kv[0]).append('>');
			}
			sb.append("</").append(tag).append('>');
		}
		return sb + "</results>";
	}

	/** A registered device with nothing synced yet, the server and the program pointed at each other. */
	static ContentServer registered(File data, String... files) throws Exception {
		TestSupport.resetDatabase();
		Application app = RuntimeEnvironment.getApplication();
		DatabaseManager.initializeInstance(new DatabaseHelper(app));
		((AppState) app).isConnected = true;
		TestSupport.prefs().edit().putString("customerkey", KEY).commit();
		TestSupport.write(new File(data, "devices/" + KEY + ".properties"), "User=ann@example.com\n");
		return TestSupport.startServer(data, files);
	}

	@Before
	public void setUp() throws Exception {
		data = tmp.getRoot();
		server = registered(data,
				"sync/item.xml", rows("CustomerdeviceItem",
						"ItemID=1,Version=1,Fileversion=1,Filename=a.jpg,ItemUID=u-1,TypeID=1,CategoryID=0,Size=6",
						"ItemID=2,Version=1,Fileversion=0,Filename=,ItemUID=u-2,TypeID=5,CategoryID=0"),
				"sync/itemtitle.xml", rows("CustomerdeviceItemtitle", "ItemtitleID=11,ItemID=1,LanguageID=2,Title=Hello,Description=d"),
				"sync/itemattribute.xml", rows("CustomerdeviceItemattribute", "ItemattributeID=21,ItemID=1,AttributeID=3,Datatype=int,Value=10"),
				"sync/itemchild.xml", rows("CustomerdeviceItemchild", "ItemchildID=31,Version=1,ParentitemID=2,ItemID=1,Inheritance=false,Sequence=1"),
				"sync/itemchildattribute.xml", rows("CustomerdeviceItemchildattribute", "ItemchildattributeID=41,ItemchildID=31,ItemID=1,AttributeID=3,Datatype=int,Value=5"),
				"sync/devicegroupitem.xml", rows("CustomerdeviceDevicegroupitem", "CustomerdevicegroupitemID=51,Version=1,ItemID=2,Sequence=1,Slot=1"),
				"sync/devicegroupitemattribute.xml", rows("CustomerdeviceDevicegroupItemattribute", "DevicegroupitemattributeID=61,DevicegroupitemID=51,AttributeID=3,Datatype=int,Value=1"),
				"sync/devicelayout.xml", rows("CustomerdeviceDevicelayout", "DevicelayoutframeID=71,DevicelayoutID=7,Columns=1,Rows=1,Firstwidth=1,Firstheight=1"),
				"sync/categoryname.xml", rows("Categoryname", "CategorynameID=81,CategoryID=1,LanguageID=2,TypeID=1,Name=News"),
				"sync/language.xml", rows("CustomerDeviceLanguage", "LanguageID=2,Name=English", "LanguageID=3,Name=Eesti"),
				"files/a.jpg", "abcdef");
		IntentFilter filter = new IntentFilter(SyncService.SYNC_COMPLETE);
		filter.addAction(SyncService.SYNC_COMPLETENOCHANGES);
		filter.addAction(DownloadService.ITEM_COMPLETE);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** One full sync as the alarm starts it; returns how it ended. */
	private String sync() throws Exception {
		broadcasts.clear();
		TestSupport.runService(SyncService.class, null);
		return broadcasts.isEmpty() ? "none" : broadcasts.get(0);
	}

	@Test
	public void syncFillsAllTenTablesThenFetchesNothingUnchanged() throws Exception {
		assertEquals(SyncService.SYNC_COMPLETE, sync());
		for (String t : TABLES) assertTrue(t, TestSupport.count("select count(*) from " + t) > 0);
		assertEquals(2, TestSupport.count("select count(*) from language"));
		// the server's checksums equal the local ones, so no module is fetched again
		assertEquals(SyncService.SYNC_COMPLETENOCHANGES, sync());
	}

	@Test
	public void resyncDropsWhatTheServerDroppedAndTakesNewVersions() throws Exception {
		sync();
		TestSupport.write(new File(data, "sync/language.xml"), rows("CustomerDeviceLanguage", "LanguageID=2,Name=English"));
		TestSupport.write(new File(data, "sync/devicegroupitem.xml"), rows("CustomerdeviceDevicegroupitem", "CustomerdevicegroupitemID=51,Version=2,ItemID=1,Sequence=1,Slot=1"));
		assertEquals(SyncService.SYNC_COMPLETE, sync());
		assertEquals(0, TestSupport.count("select count(*) from language where languageid=?", "3"));
		assertEquals(1, TestSupport.count("select count(*) from devicegroupitem where devicegroupitemid=? and version=? and itemid=?", "51", "2", "1"));
		assertEquals(SyncService.SYNC_COMPLETENOCHANGES, sync());
	}

	@Test
	public void cachemodeSyncQueuesTheMediaDownload() throws Exception {
		TestSupport.options().edit().putBoolean("cachemode", true).commit();
		sync();
		Intent download = TestSupport.startedService(DownloadService.class);
		assertEquals(1, download.getIntExtra("itemid", 0));
		assertEquals("http://127.0.0.1:" + server.getPort() + "/files/a.jpg", download.getStringExtra("downloadurl"));
	}

	@Test
	public void syncWithoutCachemodeDeletesACompletedFile() throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.jpg");
		TestSupport.write(file, "abcdef");
		ItemDbAdapter db = new ItemDbAdapter(app).open();
		db.createItem(1, 0, 1, 0, 1, 6, 0, 2, "a.jpg", 1, "", "u-1");
		db.close();
		sync();
		assertFalse(file.exists());
		db = new ItemDbAdapter(app).open();
		assertEquals(0, db.getItemFilecomplete(1));
		db.close();
	}

	private File download(int itemid, String filename, boolean noresume) throws Exception {
		Intent i = new Intent(app, DownloadService.class).putExtra("itemid", itemid).putExtra("fileversion", 1)
				.putExtra("filename", filename).putExtra("noresume", noresume)
				.putExtra("downloadurl", "http://127.0.0.1:" + server.getPort() + "/files/" + filename);
		TestSupport.runService(DownloadService.class, i);
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
	}

	@Test
	public void downloadFetchesTheFileAndResumesAPartOne() throws Exception {
		byte[] movie = new byte[5000];
		for (int i = 0; i < movie.length; i++) movie[i] = (byte) (i * 7);
		Files.write(new File(data, "files/b.mp4").toPath(), movie);
		ItemDbAdapter db = new ItemDbAdapter(app).open();
		db.createItem(1, 0, 1, 0, 1, 6, 0, 0, "a.jpg", 1, "", "u-1");
		db.createItem(2, 0, 7, 0, 1, 5000, 0, 0, "b.mp4", 1, "", "u-2");
		db.close();

		assertEquals("abcdef", TestSupport.read(download(1, "a.jpg", true)));
		assertEquals(Arrays.asList(DownloadService.ITEM_COMPLETE), broadcasts);

		File part = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "b.mp4");
		Files.write(part.toPath(), Arrays.copyOf(movie, 1800));
		assertArrayEquals(movie, Files.readAllBytes(download(2, "b.mp4", false).toPath()));
		db = new ItemDbAdapter(app).open();
		assertEquals(2, db.getItemFilecomplete(1));
		assertEquals(2, db.getItemFilecomplete(2));
		db.close();
	}

	@Test
	public void downloadOfAnEmptyFileCompletes() throws Exception {
		Files.write(new File(data, "files/e.jpg").toPath(), new byte[0]);
		ItemDbAdapter db = new ItemDbAdapter(app).open();
		db.createItem(3, 0, 1, 0, 1, 0, 0, 0, "e.jpg", 1, "", "u-3");
		db.close();

		assertEquals(0, download(3, "e.jpg", true).length());
		assertEquals(Arrays.asList(DownloadService.ITEM_COMPLETE), broadcasts);
		db = new ItemDbAdapter(app).open();
		assertEquals(2, db.getItemFilecomplete(3));
		db.close();
	}
}
