package ee.melvenia.travelmm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import ee.melvenia.travelmm.data.DatabaseManager;
import ee.melvenia.travelmm.lib.XMLfunctions;
import stubserver.ContentServer;

/** Shared test helpers: each Robolectric test gets a fresh application, so the process-wide
 *  database singleton that the program keeps is dropped before a test opens it again. */
public final class TestSupport {
	private TestSupport() {}

	public static void resetDatabase() throws Exception {
		for (String name : new String[] {"instance", "mDatabaseHelper"}) {
			Field f = DatabaseManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Writes the files (name, text pairs) into the data folder, starts the stand-in content server
	 *  over it on a free port and points the "host" and "hostdownload" settings at it, as a user does
	 *  (and XMLfunctions.Server_Uri, as Main does at start). */
	public static ContentServer startServer(File data, String... files) throws IOException {
		for (int i = 0; i < files.length; i += 2) write(new File(data, files[i]), files[i + 1]);
		ContentServer server = new ContentServer(0, data).start();
		String base = "http://127.0.0.1:" + server.getPort();
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("ee.melvenia.travelmm", 0).edit().putString("host", base + "/Handler.aspx").commit();
		c.getSharedPreferences("ee.melvenia.travelmm.options", 0).edit().putString("hostdownload", base + "/files").commit();
		XMLfunctions.Server_Uri = base + "/Handler.aspx";
		return server;
	}

	public static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File f) throws IOException {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Runs the main looper until done holds while background threads work; gives up after 20 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
