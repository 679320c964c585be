/*
 * Holds the schema of the devicelayout table; parentdevicelayoutframeid is its only nullable
 * column. onCreate runs the single create statement, and onUpgrade drops the table and recreates
 * it empty.
 */
package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DevicelayoutTable
{

    private static final String DATABASE_CREATE = "create table devicelayout("
            + "_id integer primary key,  "
    		+ "devicelayoutframeid int not null,  "
            + "devicelayoutid int not null,  "
            + "parentdevicelayoutframeid int null,  "
            + "parentslot int not null,  "
            + "columns int not null,  "
            + "rows int not null,  "
            + "width real not null,  "
            + "height real not null);";


    public static void onCreate(SQLiteDatabase database)
    {
        // The script holds one statement, so it can be passed to execSQL whole without splitting.
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // The warning uses the ItemTable class name as its tag.
        Log.w(ItemTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // All layout rows are discarded before the table is rebuilt.
        database.execSQL("DROP TABLE IF EXISTS devicelayout");
        onCreate(database);
    }
}
