/*
 * Holds the SQLite schema for the itemchild table plus indexes on itemchildid and itemid. Each row
 * places an itemid under a parentitemid, with a sequence, a version, an inheritance value and a
 * delete flag. onUpgrade drops and recreates the table, so all child rows are lost.
 */
package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ItemchildTable {

	  private static final String DATABASE_CREATE = 
		"create table itemchild(_id integer primary key, " +
		" itemchildid int not null, " +
		" parentitemid int not null, " +
		" itemid int not null, " +
		" sequence int not null, " +
		" version int not null, " +
		" inheritance int not null, " +
		" deleteflag int); CREATE INDEX ix_ic_icid ON itemchild(itemchildid); CREATE INDEX ix_ic_iid ON itemchild(itemid);";
	 
	  public static void onCreate(SQLiteDatabase database) {
	  		for (String statement : DATABASE_CREATE.split(";"))
	  			database.execSQL(statement);
	    }

	    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	        int newVersion) {
	      Log.w(ItemTable.class.getName(), "Upgrading database from version "
	          + oldVersion + " to " + newVersion + ", which will destroy all old data");
	      // Dropping the table also drops its two indexes, so the CREATE INDEX statements in
	      // onCreate do not collide with existing names.
	      database.execSQL("DROP TABLE IF EXISTS itemchild");
	      onCreate(database);
	    }
	}
