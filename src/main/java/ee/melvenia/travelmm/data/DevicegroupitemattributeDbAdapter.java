/*
 * Reads and writes rows of the devicegroupitemattribute table through one shared SQLiteDatabase
 * handle. open() fetches that handle from DatabaseManager and stores it in db, and every query
 * method uses db, so open() must run before any of them; close() gives the handle back through the
 * same manager. Each row is keyed by its devicegroupitemattributeid, not by _id. A row can be
 * inserted, listed, deleted, checked for existence, summed into a single checksum, or removed as a
 * duplicate of that id.
 */
package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ee.melvenia.travelmm.lib.Eventlog;

//Database level access on table Devicegroupitemattribute

public class DevicegroupitemattributeDbAdapter {

    // Database fields
	public static final String KEY_DEVICEGROUPITEMATTRIBUTEID = "devicegroupitemattributeid";
    public static final String KEY_DEVICEGROUPITEMID = "devicegroupitemid";
    public static final String KEY_ATTRIBUTEID = "attributeid";
    public static final String KEY_DATATYPE = "datatype";
    public static final String KEY_VALUE = "value";
    public static final String KEY_ROWID = "_id";

    /**
     * Used as the tag argument on every error passed to Eventlog.Logerror.
     */
    private static final String TAG = "DevicegroupitemattributeDbAdapter";
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

  //Other Contexts
    private Context context;

    //SQL syntax
    private static final String DB_TABLE = "devicegroupitemattribute";

    public DevicegroupitemattributeDbAdapter(Context context)
    {
        this.context = context;
    }

    //Database is opened with singleton pattern
    public DevicegroupitemattributeDbAdapter open() throws SQLException {
        // db stays null until this runs, and each other query method dereferences it.
        db = DatabaseManager.getInstance(context).openDatabase();
        return this;
    }

    public void close() {
    	DatabaseManager.getInstance(context).closeDatabase();
    }


    /**
     * The attributeitemid argument goes into the devicegroupitemattributeid column, and _id is
     * assigned by SQLite. Nothing blocks a second row with the same id, so repeated inserts create
     * the duplicates that RemoveDuplicates later clears. The result is the new row id, or -1 when
     * SQLiteDatabase.insert fails.
     */
    public long createDevicegroupitemattribute(int attributeitemid, int groupitemid, int attributeid, String datatype, String value) {


        ContentValues InitialValues = new ContentValues();

        InitialValues.put(KEY_DEVICEGROUPITEMATTRIBUTEID, attributeitemid);	
        InitialValues.put(KEY_DEVICEGROUPITEMID, groupitemid);
        InitialValues.put(KEY_ATTRIBUTEID, attributeid);
        InitialValues.put(KEY_DATATYPE, datatype);
        InitialValues.put(KEY_VALUE, value);
        return db.insert(DB_TABLE, null, InitialValues);
    }
    

    /**
     * Returns every row but only the id column. The caller owns the cursor and must close it.
     */
    public Cursor getAttribute() {
        return db.query(DB_TABLE, new String[] {
    		KEY_DEVICEGROUPITEMATTRIBUTEID,
        }, null, null, null, null, null);
    }

    public boolean deleteAttribute(int attribute)
    {
        // The id is concatenated into the where clause. Every row with that id is removed, and
        // true means at least one row went.
        return db.delete(DB_TABLE, KEY_DEVICEGROUPITEMATTRIBUTEID + "=" + attribute, null) > 0;
    }

    public Boolean DevicegroupitemattributeExists(int devicegroupattributeid)
    {
        Cursor cursor = null;
        try {

            // All columns are fetched although only the row count is read. A false result can mean
            // either no match or a failed query, which is logged.
            cursor = db.query(DB_TABLE, null, KEY_DEVICEGROUPITEMATTRIBUTEID  + "=?", new String[] {devicegroupattributeid + "" },
                    null, null, null);
            int count = cursor.getCount();

            return (count > 0) ? true : false;

        }
        catch (Exception ex)
        {
            Eventlog.Logerror(0,TAG,"DevicegroupitemattributeExists()", ex.getMessage());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Adds up the ids of all rows into one number, and duplicates count again. For example, ids 3,
     * 5 and 5 give 13. A failed query is logged and yields 0.
     */
    public long syncStatus()
    {
        Cursor cursor = null;
        long synsum;

        try
        {
            cursor = db.rawQuery("SELECT sum(devicegroupitemattributeid) FROM devicegroupitemattribute", null);
            cursor.moveToFirst();
            synsum = cursor.getLong(0);
            return synsum;
        }
        catch (Exception ex)
        {
            Eventlog.Logerror(0,TAG,"syncStatus()", ex.getMessage());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return 0;
    }

    public void RemoveDuplicates()
    {
        Cursor cursor = null;

        try
        {
            // For each id the subquery keeps the row with the smallest rowid; the outer query
            // lists all others. Example: rows (rowid 1, id 7), (rowid 2, id 7) and (rowid 3, id 9)
            // keep rowids 1 and 3, so only rowid 2 is listed.
            String sql = "select devicegroupitemattributeid from devicegroupitemattribute " +
                    "   where    rowid not in" +
                    "           (" +
                    "             select  min(rowid) from devicegroupitemattribute" +
                    "                group by devicegroupitemattributeid" +
                    "           )";
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            if(cursor.getCount() > 0)
            {
                // The count logged here is the number of rows about to be deleted.
                Eventlog.Logerror(0,TAG,"Found devicegroupitemattributeid duplicates! ", "count:"+cursor.getCount());

                // Uses the same subquery as the select above, so it deletes exactly the rows that
                // were counted, leaving one row per id.
                String sql2 = "delete from devicegroupitemattribute " +
                        "   where    rowid not in" +
                        "           (" +
                        "             select  min(rowid) from devicegroupitemattribute" +
                        "                group by devicegroupitemattributeid" +
                        "           )";
                db.execSQL(sql2);
            }
        }
        catch (Exception ex)
        {
            Eventlog.Logerror(0,TAG,"RemoveDuplicates()", ex.getMessage());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
    }



}
