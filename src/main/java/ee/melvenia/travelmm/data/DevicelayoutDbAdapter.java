/*
 * Reads and writes rows of the devicelayout table through the database handle shared via
 * DatabaseManager. Each row describes a frame: its layout id, its parent frame and slot, its grid
 * of columns and rows, and its width and height. open() must be called first because every query
 * method uses the db field it sets. Rows are keyed by devicelayoutframeid, which the table does
 * not keep unique, so RemoveDuplicates trims repeated frames down to the earliest row.
 */
package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ee.melvenia.travelmm.lib.Eventlog;

//Database level access on table Devicelayout

public class DevicelayoutDbAdapter {

    // Database fields
	public static final String KEY_DEVICELAYOUTFRAMEID = "devicelayoutframeid";
    public static final String KEY_DEVICELAYOUTID = "devicelayoutid";
    public static final String KEY_PARENTDEVICELAYOUTFRAMEID = "parentdevicelayoutframeid";
    public static final String KEY_PARENTSLOT = "parentslot";
    public static final String KEY_COLUMNS = "columns";
    public static final String KEY_ROWS = "rows";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_ROWID = "_id";

    /**
     * Used as the tag argument for errors logged through Eventlog.Logerror.
     */
    private static final String TAG = "DevicelayoutDbAdapter";
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

  //Other Contexts
    private Context context;

    //SQL syntax
    private static final String DB_TABLE = "devicelayout";

    public DevicelayoutDbAdapter(Context context)
    {
        this.context = context;
    }

    //Database is opened with singleton pattern
    public DevicelayoutDbAdapter open() throws SQLException {
        // Sets db; until then every query method would dereference null.
        db = DatabaseManager.getInstance(context).openDatabase();
        return this;
    }

    public void close() {
    	DatabaseManager.getInstance(context).closeDatabase();
    }


    /**
     * All eight values are required. The parent frame is an int here, so this method always stores
     * a number, even though the column allows null. Width and height go into real columns. Returns
     * the new row id, or -1 on failure.
     */
    public long createDevicelayout(int devicelayoutframeid, int devicelayoutid, int parentdevicelayoutframeid, int parentslot, int columns, int rows, float width, float height) {


        ContentValues InitialValues = new ContentValues();

        InitialValues.put(KEY_DEVICELAYOUTFRAMEID, devicelayoutframeid);	
        InitialValues.put(KEY_DEVICELAYOUTID, devicelayoutid);
        InitialValues.put(KEY_PARENTDEVICELAYOUTFRAMEID, parentdevicelayoutframeid);
        InitialValues.put(KEY_PARENTSLOT, parentslot);
        InitialValues.put(KEY_COLUMNS, columns);
        InitialValues.put(KEY_ROWS, rows);
        InitialValues.put(KEY_WIDTH, width);
        InitialValues.put(KEY_HEIGHT, height);
        return db.insert(DB_TABLE, null, InitialValues);
    }
    

    public Cursor getDevicelayout() {
        // Only the frame id column comes back, for all rows. The caller must close the cursor.
        return db.query(DB_TABLE, new String[] {
    		KEY_DEVICELAYOUTFRAMEID,
        }, null, null, null, null, null);
    }

    public boolean deleteDevicelayout(int Devicelayout)
    {
        // The frame id is concatenated into the where clause, and all rows with that id are
        // removed. Returns true when any row was deleted.
        return db.delete(DB_TABLE, KEY_DEVICELAYOUTFRAMEID + "=" + Devicelayout, null) > 0;
    }

    public Boolean DevicelayoutExists(int devicelayoutframeid)
    {
        Cursor cursor = null;
        try {

            // Only the number of matching rows matters. An exception is logged and reported as
            // false, the same result as no match.
            cursor = db.query(DB_TABLE, null, KEY_DEVICELAYOUTFRAMEID  + "=?", new String[] {devicelayoutframeid + "" },
                    null, null, null);
            int count = cursor.getCount();

            return (count > 0) ? true : false;

        }
        catch (Exception ex)
        {
            Eventlog.Logerror(0,TAG,"DevicelayoutExists()", ex.getMessage());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * The sum of frame ids over every row, counting duplicates again; for example frames 2, 4 and
     * 4 give 10. Errors are logged and return 0.
     */
    public long syncStatus()
    {
        Cursor cursor = null;
        long synsum;

        try
        {
            cursor = db.rawQuery("SELECT sum(devicelayoutframeid) FROM devicelayout", null);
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
        // Logs each call under the LSY tag as well as the error log below.
        Eventlog.Logerror("LSY","RemoveDuplicates");
        Cursor cursor = null;

        try
        {
            // The subquery keeps the lowest rowid per frame id, and the outer query lists every
            // other row. Example: rowids 5 and 9 both with frame 3 keep rowid 5, so rowid 9 is
            // listed.
            String sql = "select devicelayoutframeid from devicelayout " +
                    "   where    rowid not in" +
                    "           (" +
                    "             select  min(rowid) from devicelayout" +
                    "                group by devicelayoutframeid" +
                    "           )";
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            if(cursor.getCount() > 0)
            {
                Eventlog.Logerror(0,TAG,"Found devicelayoutframeid duplicates! ", "count:"+cursor.getCount());
                // The same count is written a second time under the LSY tag.
                Eventlog.Logerror("LSY","Found devicelayoutframeid duplicates! count:"+cursor.getCount());

                // Repeats the select's condition, so it deletes exactly the listed rows and leaves
                // one row per frame id.
                String sql2 = "delete from devicelayout " +
                        "   where    rowid not in" +
                        "           (" +
                        "             select  min(rowid) from devicelayout" +
                        "                group by devicelayoutframeid" +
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
