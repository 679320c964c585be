/*
 * Holds the schema of the devicegroupitemattribute table, with indexes on
 * devicegroupitemattributeid and devicegroupitemid. onCreate builds it, and onUpgrade drops it and
 * builds it again empty.
 */
package ee.melvenia.travelmm.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DevicegroupitemattributeTable
{

    private static final String DATABASE_CREATE = "create table devicegroupitemattribute("
            + "_id integer primary key,  "
            + "devicegroupitemattributeid int not null,  "
            + "devicegroupitemid int not null,  "
            + "attributeid int not null, "
            + "datatype text, "
            + "value text not null);  "
            + "CREATE INDEX ix_dgia_dgiaid ON devicegroupitemattribute(devicegroupitemattributeid); "
            + "CREATE INDEX ix_dgia_dgiid ON devicegroupitemattribute(devicegroupitemid);";


    public static void onCreate(SQLiteDatabase database)
    {
        // execSQL runs one statement per call, so the script is split on semicolons. Java's split
        // drops the empty piece after the last semicolon, leaving three statements: the table and
        // its two indexes.
        for (String statement : DATABASE_CREATE.split(";"))
            database.execSQL(statement);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // The warning is tagged with the ItemTable class name.
        Log.w(ItemTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Every stored attribute row is lost; nothing is migrated.
        database.execSQL("DROP TABLE IF EXISTS devicegroupitemattribute");
        onCreate(database);
    }
}
