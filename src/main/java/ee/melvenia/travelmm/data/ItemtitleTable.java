/*
 * Defines the itemtitle table with two indexes, one on itemtitleid and one on itemid. onCreate
 * builds them and onUpgrade rebuilds them after dropping everything.
 */
package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ItemtitleTable {

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table "
			+ "itemtitle"
			+ "("
			+ "_id" + " integer primary key, "
			+ " itemtitleid" + " int not null, "
						+ " itemid" + " int not null, "
						+ " languageid" + " int not null, "
			+ " title" + " text not null, "
			+ "description" + " text); "
			+ "CREATE INDEX ix_it_itid ON " + "itemtitle" + "(" + "itemtitleid" + "); "
			+ "CREATE INDEX ix_it_iid ON " + "itemtitle" + "(" + "itemid" + ");";


	public static void onCreate(SQLiteDatabase database) {
		// execSQL runs only one statement, so the table and each index are executed separately
		for (String statement : DATABASE_CREATE.split(";")) {
			// The split yields the table statement and the two CREATE INDEX statements. split
			// drops the empty piece after the final semicolon, and this test skips any piece
			// holding only spaces.
			if (statement.trim().length() > 0) {
				database.execSQL(statement);
			}
		}
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(ItemTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Dropping the table also drops its indexes, so onCreate can create both indexes again
		// without a name clash.
		database.execSQL("DROP TABLE IF EXISTS " + "itemtitle");
		onCreate(database);
	}
}
