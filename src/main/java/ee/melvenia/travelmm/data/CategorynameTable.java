package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CategorynameTable {
	
	//database table

	private static final String DATABASE_CREATE = "create table categoryname(_id integer primary key," 
	 + "  categorynameid int not null, "
	 + " categoryid int not null, "
	 + " languageid int not null, "	
	 + " typeid int not null, "		 
	 + " name text);";
	
	//create a table
	//table name _id(int) categorynameid(int) categoryid(int) languageid(int) typeid(int) name(text)
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	
	//destroy and recreate a table
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,	int newVersion) {
		Log.w(ItemTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
	    // All categoryname rows are lost on every version change, whatever the old version was.
	    database.execSQL("DROP TABLE IF EXISTS categoryname");
	    onCreate(database);
	}
	
	
}
