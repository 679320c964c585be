/*
 * Holds the schema of the eventlog table. onCreate creates it, and onUpgrade drops it and
 * recreates it empty.
 */
package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class EventlogTable
{

    /**
     * itemid and parentitemid accept null, which the logEvent overload without item ids relies on;
     * status and eventid must always be supplied.
     */
    private static final String DATABASE_CREATE = "create table eventlog ("
			+ "_id integer primary key,  "
    		+ "typeid int not null, "
            + "timestamp int not null, "
            + "tag text null, "
            + "message text null, "
            + "description text, "
            + "status int not null, "
    		+ "eventid int not null, "
    		+ "itemid int null, "
    		+ "parentitemid int null);";


    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // The warning uses the ItemTable class name as its tag.
        Log.w(ItemTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // SQLite table names are case-insensitive, so EVENTLOG drops the eventlog table created
        // below.
        database.execSQL("DROP TABLE IF EXISTS EVENTLOG");
        onCreate(database);
    }
}
