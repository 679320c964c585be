/*
 * Holds the create statement for the itemchildattribute table and runs it in onCreate. onUpgrade
 * drops the table and builds it again empty, whatever the old and new version numbers are.
 */
package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ItemchildattributeTable {
	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table "
			+ "itemchildattribute"
			+ "("
			+ "_id" + " integer primary key, "
			+ " itemchildattributeid" + " int not null, "
			+ " itemchildid" + " int not null, "
			+ " itemid" + " int not null, "
			+ " attributeid" + " int not null, "
			+ "datatype" + " text, "
			+ "value" + " text not null);";



	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(ItemTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// IF EXISTS keeps the upgrade from failing when the table was never created, and onCreate
		// then builds it fresh.
		database.execSQL("DROP TABLE IF EXISTS " + "itemchildattribute");
		onCreate(database);
	}
}
