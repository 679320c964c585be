/*
 * Holds the usage table's schema with create and upgrade hooks that take an open SQLiteDatabase.
 * onCreate runs the CREATE statement, and onUpgrade drops the table and calls onCreate, so any
 * version change discards all stored rows whatever the two version numbers are.
 */
package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UsageTable {

/**
 * An integer primary key aliases the SQLite rowid, so inserts that leave out _id get one assigned
 * automatically.
 */
private static final String DATABASE_CREATE = "create table usage "
+ "(_id integer primary key,  "
+ "itemid int not null, "
+ "itemchildid int, "
+ "start int not null, "
+ "end int, "
+ "status int not null, "
+ "startlatitude float, "
+ "startlongitude float, "
+ "speed float, "
+ "course float, "
+ "altitude float);";

public static void onCreate(SQLiteDatabase database) {
	database.execSQL(DATABASE_CREATE);
}

public static void onUpgrade(SQLiteDatabase database, int oldVersion,
      int newVersion) {
    Log.w(ItemTable.class.getName(), "Upgrading database from version " + oldVersion + " to "
        + newVersion + ", which will destroy all old data");
    // IF EXISTS keeps the drop from failing when the table was never created.
    database.execSQL("DROP TABLE IF EXISTS " + "usage");
    onCreate(database);
}

}
