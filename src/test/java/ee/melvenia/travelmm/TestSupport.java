package ee.melvenia.travelmm;

import java.lang.reflect.Field;

import ee.melvenia.travelmm.data.DatabaseManager;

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
}
