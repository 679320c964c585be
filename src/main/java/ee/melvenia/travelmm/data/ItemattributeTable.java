/*
 * Holds the SQLite schema for the itemattribute table plus indexes on itemattributeid and itemid,
 * all created in onCreate. onUpgrade drops the table and recreates it empty, discarding every
 * stored attribute.
 */
package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ItemattributeTable {

		
		  private static final String DATABASE_CREATE = 
			"create table itemattribute(_id integer primary key, " +
			" itemattributeid int not null, " +
			" itemid int not null, " +
			" attributeid int not null," +
			" datatype text," +
			" value text not null); CREATE INDEX ix_ia_iaid ON itemattribute(itemattributeid); CREATE INDEX ix_ia_iid ON itemattribute(itemid);";
		    
		  public static void onCreate(SQLiteDatabase database) {
		  		// The script holds three statements and execSQL takes one at a time, so it is
		  		// split on semicolons. This works because no literal in the script contains one.
		  		for (String statement : DATABASE_CREATE.split(";")) {
		  			database.execSQL(statement);
		  		}
		    }

		    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
		        int newVersion) {
		      Log.w(ItemTable.class.getName(), "Upgrading database from version "
		          + oldVersion + " to " + newVersion + ", which will destroy all old data");
		      database.execSQL("DROP TABLE IF EXISTS itemattribute");
		      onCreate(database);
		    }
	}
