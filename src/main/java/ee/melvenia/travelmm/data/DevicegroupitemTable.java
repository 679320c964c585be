/*
 * Holds the schema for devicegroupitem in one string: the table plus three indexes on
 * devicegroupitemid, itemid and slot. onCreate runs it statement by statement, and onUpgrade drops
 * the table and builds it again, losing its rows.
 */
package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DevicegroupitemTable {
	
	//database table	
	private static final String DATABASE_CREATE = "create table devicegroupitem(_id integer primary key,"
	 + "  devicegroupitemid int not null, "
	 + " itemid int not null, "
	 + " sequence int not null, "	
	 + " version int not null, "
	 + " slot int not null, "
	 + " deleteflag int not null);"
	 +" CREATE INDEX ix_dgi_dgiid ON devicegroupitem(devicegroupitemid);"
	 +" CREATE INDEX ix_dgi_iid ON devicegroupitem(itemid);"
	 +" CREATE INDEX ix_dgi_slot ON devicegroupitem(slot);";
	
	
	
	//create a table
	//table name _id(int) devicegroupitemid(int) itemid(int) sequence(int) version(int) slot(int) deleteflag(int)
	public static void onCreate(SQLiteDatabase database) {
		// execSQL runs one statement, so the string is split on semicolons; split drops the
		// trailing empty piece, leaving four statements.
		for (String statement : DATABASE_CREATE.split(";"))
			database.execSQL(statement);
	}
	
	//destroy and recreate a table
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,	int newVersion) {
		Log.w(ItemTable.class.getName(), "Upgrading database from version " + oldVersion + " to "+ newVersion + ", which will destroy all old data");
	    // Dropping the table also drops its indexes, so onCreate can recreate them under the same
	    // names.
	    database.execSQL("DROP TABLE IF EXISTS devicegroupitem");
	    onCreate(database);
	}
	
}
