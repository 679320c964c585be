/*
 * Holds the create statement for the language table, with a languageid and an optional name per
 * row. onCreate runs it, and onUpgrade drops the table and recreates it empty.
 */
package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LanguageTable {

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table "
			+ "language"
			+ "("
			+ "_id" + " integer primary key, "
			+ " languageid" + " int not null, "
            + " name" + " text);";




	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(ItemTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + "language");
		onCreate(database);
	}
}
