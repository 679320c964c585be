/*
 * Stores log entries in the eventlog table and hands them back for reading and deletion, using the
 * database handle that open() takes from DatabaseManager. New rows start with status 0, and
 * fetchEvents returns only status 0 rows, newest first. fetchEvents also trims the table once it
 * grows past 5000 rows. Rows with eventid 10001 are handled separately: fetchWSHttpRequests lists
 * them, and deleteAll never removes them. Failures are passed to Eventlog.Logerror rather than
 * thrown.
 */
package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ee.melvenia.travelmm.lib.Eventlog;

import java.util.Calendar;

//Database level access on table Eventlog

public class EventlogDbAdapter {

    // Database fields
	public static final String KEY_EVENTID = "eventid";
	public static final String KEY_TYPEID = "typeid";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_TAG = "tag";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_STATUS = "status";
    public static final String KEY_ITEMID = "itemid";
    public static final String KEY_PARENTITEMID = "parentitemid";
    public static final String KEY_ROWID = "_id";

    private static final String TAG = "EventlogDbAdapter";
    private SQLiteDatabase db;

  //Other Contexts
    private Context context;

    //SQL syntax
    private static final String DB_TABLE = "eventlog";

    public EventlogDbAdapter(Context context)
    {
        this.context = context;
    }

    //Database is opened with singleton pattern
    public EventlogDbAdapter open() throws SQLException {
        db =DatabaseManager.getInstance(context).openDatabase();
        return this;
    }

    public void close() {
        DatabaseManager.getInstance(context).closeDatabase();
    }


	
	/**
	 * The timestamp is the current time in milliseconds, and itemid and parentitemid are left
	 * null. Errors are logged and swallowed, so the caller cannot tell whether the row was
	 * written.
	 */
	public void logEvent(int typeid, String tag, String message, String description, int eventid)
    {
		try
		{
	        Long tsLong = Calendar.getInstance().getTimeInMillis();
	        ContentValues InitialValues = new ContentValues();
	        InitialValues.put(KEY_TYPEID, typeid);
	        InitialValues.put(KEY_TIMESTAMP, tsLong);
	        InitialValues.put(KEY_TAG, tag);
	        InitialValues.put(KEY_MESSAGE, message);
	        InitialValues.put(KEY_DESCRIPTION, description);
	        InitialValues.put(KEY_STATUS, 0);
	        InitialValues.put(KEY_EVENTID, eventid);
	        db.insert(DB_TABLE, null, InitialValues);
		}
		catch(Exception ex)
		{
            Eventlog.Logerror(null, "EventlogDbAdapter", "logEvent error:" + ex.getMessage());
		}
    }

    /**
     * Same as above, but the caller supplies the timestamp and the item ids. Returns the new
     * row's id, or -1 when the insert failed.
     */
    public long logEvent(long timestamp, int typeid, String tag, String message, String description, int eventid, int itemid, int parentitemid)
    {
        // Status is forced to 0, the value fetchEvents selects on.
        try
        {
            ContentValues InitialValues = new ContentValues();
            InitialValues.put(KEY_TYPEID, typeid);
            InitialValues.put(KEY_TIMESTAMP, timestamp);
            InitialValues.put(KEY_TAG, tag);
            InitialValues.put(KEY_MESSAGE, message);
            InitialValues.put(KEY_DESCRIPTION, description);
            InitialValues.put(KEY_STATUS, 0);
            InitialValues.put(KEY_EVENTID, eventid);
            InitialValues.put(KEY_ITEMID, itemid);
            InitialValues.put(KEY_PARENTITEMID, parentitemid);
            return db.insert(DB_TABLE, null, InitialValues);
        }
        catch(Exception ex)
        {
            Eventlog.Logerror(null, "EventlogDbAdapter", "logEvent error:" + ex.getMessage());
        }
        return -1;
    }


    	
    public Cursor fetchEvents() {

    	Cursor cursor = null;
        Cursor ret = null;

        try
        {
            // Reads every _id only so that the rows can be counted.
            cursor = db.query(DB_TABLE, new String[]{KEY_ROWID}, null,
                    null, null, null, KEY_ROWID);
            cursor.moveToFirst();
            // With more than 5000 rows, all status 0 rows with eventid 0 are deleted before the
            // read. Rows with another eventid, or another status, are kept.
            if(cursor.getCount()>5000)
                db.delete(DB_TABLE, KEY_STATUS + "=" + 0 + " and " + KEY_EVENTID + "=" + 0, null);

            // The LIMIT clause rides inside the orderBy argument, so at most 5000 newest status 0
            // rows are returned. Null means the query failed, and the caller must close a non-null
            // cursor.
            ret = db.query(DB_TABLE, new String[]{KEY_ROWID, KEY_TYPEID,
                            KEY_TIMESTAMP, KEY_TAG, KEY_MESSAGE, KEY_DESCRIPTION, KEY_EVENTID, KEY_ITEMID, KEY_PARENTITEMID}, KEY_STATUS + "=" + 0,
                    null, null, null, KEY_ROWID + " DESC LIMIT 5000");
        } catch (Exception ex) {
            Eventlog.Logerror(this.toString(), TAG, ex.getMessage() + "");
            return null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }



    public void deleteEvent(long rowId)
    {
        try
        {
            // The row id is passed as a bound argument, not concatenated.
            db.delete(DB_TABLE, KEY_ROWID + "=?", new String[]{String.valueOf(rowId)});
        }
        catch (Exception ex)
        {
            Eventlog.Logerror(this.toString(), TAG, ex.getMessage() + "");
        }
    }

    public Cursor fetchWSHttpRequests() {

        Cursor cursor = null;
        Cursor ret = null;

        try
        {
            cursor = db.query(DB_TABLE, new String[]{KEY_ROWID}, null,
                    null, null, null, KEY_ROWID);

            // Returns at most 500 status 0 rows with eventid 10001, newest first, or null on
            // error.
            ret = db.query(DB_TABLE, new String[]{KEY_ROWID, KEY_TYPEID,
                            KEY_TIMESTAMP, KEY_TAG, KEY_MESSAGE, KEY_DESCRIPTION, KEY_EVENTID, KEY_ITEMID, KEY_PARENTITEMID}, KEY_STATUS + "=" + 0 + " and " + KEY_EVENTID + "=" + 10001,
                    null, null, null, KEY_ROWID + " DESC LIMIT 500");
        } catch (Exception ex) {
            Eventlog.Logerror(this.toString(), TAG, ex.getMessage() + "");
            return null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    public void deleteAll()
    {
        try
        {
            // Removes every row whose eventid is not 10001, whatever its status.
            db.delete(DB_TABLE, KEY_EVENTID + "!=" + 10001, null);
        }
        catch (Exception ex)
        {
            Eventlog.Logerror(this.toString(), TAG, ex.getMessage() + "");
        }
    }



}
