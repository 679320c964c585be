/*
 * Defines the SQLite schema for the item table and an index on itemid. onCreate builds both, and
 * onUpgrade drops the table and calls onCreate again, so every stored item row is lost on upgrade.
 */
package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ItemTable {
	
	  private static final String DATABASE_CREATE = 
		"create table item (_id integer primary key, " +
		" itemid int not null," +
		" parentitemid int," +
		" typeid int not null," +
		" categoryid int not null," +
		" version int not null," +
		" size int," +
		" length int," +
		" complete int," +
		" filename text," +
		" fileversion int," +
		" deleteflag int," +
		" filehash text," +
		" itemuid text,"+
		" errorcount int); CREATE INDEX ix_i_iid ON item(itemid);";
	    
	  public static void onCreate(SQLiteDatabase database) {
	  		// execSQL runs one statement at a time, so the script is split on semicolons. split
	  		// drops the empty piece after the last semicolon, which leaves the table and the index
	  		// statements.
	  		for (String statement : DATABASE_CREATE.split(";"))
	  			database.execSQL(statement);
	    }

	    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	        int newVersion) {
	      Log.w(ItemTable.class.getName(), "Upgrading database from version "
	          + oldVersion + " to " + newVersion + ", which will destroy all old data");
	      database.execSQL("DROP TABLE IF EXISTS item");
	      onCreate(database);
	    }
}
