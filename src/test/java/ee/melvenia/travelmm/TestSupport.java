package ee.melvenia.travelmm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
		prefs().edit().putString("host", base + "/Handler.aspx").commit();
		options().edit().putString("hostdownload", base + "/files").commit();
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

	/** Runs the service for one start as Android does: it works until it stops itself, then it is destroyed. */
	public static void runService(Class<? extends Service> service, Intent intent) throws InterruptedException {
		ServiceController<? extends Service> c = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
	}

	/** Runs the main looper until done holds while background threads work; gives up after 20 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The program's settings ("host", "customerkey", ...). */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ee.melvenia.travelmm", Context.MODE_PRIVATE);
	}

	/** The program's options ("mode", "hostdownload", ...). */
	public static SharedPreferences options() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
	}

	/** A device root (the "sysroot" option) whose ping is the stand-in, so the net monitor finds the net. */
	public static File sysroot(File root) throws IOException {
		new File(root, "system/bin").mkdirs();
		Files.createSymbolicLink(new File(root, "system/bin/ping").toPath(), new File("stubs/shell/ping").getAbsoluteFile().toPath());
		options().edit().putString("sysroot", root.getPath()).commit();
		return root;
	}

	/** Installs another app on the device, with its launcher screen if one is named. */
	public static void install(String pkg, String label, String launcherActivity, int versionCode) {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = versionCode;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(pi);
		if (launcherActivity == null) return;
		ComponentName c = new ComponentName(pkg, launcherActivity);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
	}

	/** The number the query (a count or one value) gives on the program's database. */
	public static int count(String sql, String... args) {
		Context app = RuntimeEnvironment.getApplication();
		Cursor c = DatabaseManager.getInstance(app).openDatabase().rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		DatabaseManager.getInstance(app).closeDatabase();
		return n;
	}

	/** Writes a PNG picture of the given size. */
	public static File png(File f, int width, int height) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The last start of this service since the previous look (the starts of other components are passed). */
	public static Intent startedService(Class<?> service) {
		Intent last = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(service.getName())) last = i;
		Assert.assertNotNull(service.getSimpleName() + " started", last);
		return last;
	}

	/** The last broadcast the program sent with this action, or null. */
	public static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction())) return sent.get(i);
		return null;
	}

	/** The first view in the tree that matches. */
	public static View find(View v, Predicate<View> match) {
		if (match.test(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), match);
				if (f != null) return f;
			}
		return null;
	}
}
