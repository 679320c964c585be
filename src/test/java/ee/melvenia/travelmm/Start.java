package ee.melvenia.travelmm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import ee.melvenia.travelmm.data.DatabaseHelper;
import ee.melvenia.travelmm.data.DatabaseManager;

/**
 * The start command: runs the program under Robolectric, its host here, as Android starts it from the
 * launcher activity ui.Main, for as long as the settings file asks. Not a test (surefire's default
 * patterns leave it out); start it with
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.settings=start.properties
 * Settings file keys (see start.example.properties):
 *   seconds, every        how long to run, and how often to print the screen and save its PNG
 *   screens               folder for the PNGs
 *   server.data           a data folder: the stand-in content server (stubs/stubserver) is started over it on
 *                         a free port and the "host" and "hostdownload" settings point at it
 *   downloads             files (comma-separated) copied into the device's Download folder before the start,
 *                         as a finished download leaves them
 *   sql                   a file of SQL statements (one per line) run on the program's database before the start
 *   prefs.TYPE.KEY=VALUE  written to the preferences file "ee.melvenia.travelmm" (TYPE: string, int, long, bool)
 *   options.TYPE.KEY=VALUE  written to the options file "ee.melvenia.travelmm.options"
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(System.getProperty("start.settings", "start.properties"))) {
			p.load(in);
		}
		Context app = RuntimeEnvironment.getApplication();
		if (p.getProperty("server.data") != null) TestSupport.startServer(new File(p.getProperty("server.data")));
		write(TestSupport.prefs(), p, "prefs.");
		write(TestSupport.options(), p, "options.");
		if (p.getProperty("sql") != null) {
			DatabaseManager.initializeInstance(new DatabaseHelper(app));
			SQLiteDatabase db = DatabaseManager.getInstance(app).openDatabase();
			for (String line : Files.readAllLines(new File(p.getProperty("sql")).toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty() && !line.trim().startsWith("--")) db.execSQL(line);
		}
		for (String f : p.getProperty("downloads", "").split(",")) {
			if (f.trim().isEmpty()) continue;
			File src = new File(f.trim());
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			dir.mkdirs();
			Files.copy(src.toPath(), new File(dir, src.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		File screens = new File(p.getProperty("screens", "target/screens"));
		long seconds = Long.parseLong(p.getProperty("seconds", "30"));
		long every = Long.parseLong(p.getProperty("every", "5"));
		Host host = new Host().start();
		for (long t = 0; t < seconds; t += every) {
			host.run(every * 1000);
			String name = String.format("screen-%04d.png", t + every);
			File png = host.top() == null ? null : host.screenshot(screens, name);
			System.out.println("[start] " + (t + every) + " s: " + host.describe() + (png == null ? "" : "  -> " + png));
		}
	}

	private static void write(SharedPreferences sp, Properties p, String prefix) {
		SharedPreferences.Editor e = sp.edit();
		for (String k : p.stringPropertyNames()) {
			if (!k.startsWith(prefix)) continue;
			String[] typeKey = k.substring(prefix.length()).split("\\.", 2);
			String v = p.getProperty(k);
			switch (typeKey[0]) {
				case "int": e.putInt(typeKey[1], Integer.parseInt(v)); break;
				case "long": e.putLong(typeKey[1], Long.parseLong(v)); break;
				case "bool": e.putBoolean(typeKey[1], Boolean.parseBoolean(v)); break;
				default: e.putString(typeKey[1], v);
			}
		}
		e.commit();
	}
}
