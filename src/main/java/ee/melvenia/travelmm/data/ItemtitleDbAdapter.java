/*
 * Wraps the itemtitle table for a caller that opens it through the shared DatabaseManager with
 * open() and releases it with close(). Between those calls, titles are inserted one at a time.
 * They can be checked, deleted or summed by itemtitleid. RemoveDuplicates leaves one row, the
 * earliest, per itemtitleid. Failures in the existence check, the sum and the pruning are logged
 * through Eventlog and do not reach the caller.
 */
package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ee.melvenia.travelmm.lib.Eventlog;

public class ItemtitleDbAdapter {

    private static final String TAG = "ItemtitleDbAdapter";

    private static final String DB_TABLE = "itemtitle";
	
	//itemtitle
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ITEMTITLEID = "itemtitleid";
	public static final String KEY_ITEMID = "itemid";
	public static final String KEY_LANGUAGEID = "languageid";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESCRIPTION = "description";
    
	/**
	 * Stays null until open(), which every other method relies on.
	 */
	private SQLiteDatabase db;
    private Context context;
    private DatabaseHelper dbHelper;
 
    public ItemtitleDbAdapter(Context context) {
        this.context = context;
    }
    
	public ItemtitleDbAdapter open() throws SQLException {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		db = dm.openDatabase();
		return this;
	}

	public void close() {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		dm.closeDatabase();
	}

	/**
	 * Nothing here or in the schema stops a second row with the same itemtitleid. The result is
	 * the new row ID, or -1 on failure.
	 */
	public long createItemtitle(int itemtitleid, int itemid,
            int languageid, String title, String description) {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ITEMTITLEID, itemtitleid);
		initialValues.put(KEY_ITEMID, itemid);
		initialValues.put(KEY_LANGUAGEID, languageid);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_DESCRIPTION, description);

		return db.insert(DB_TABLE, null, initialValues);
	}

	/**
	 * Gives back just the itemtitleid of every row; the cursor must be closed by the caller.
	 */
	public Cursor getTitle() {
		return db.query(DB_TABLE, new String[] { KEY_ITEMTITLEID}, null, null, null,
				null, null);
	}

	public boolean deleteTitle(int id) {

		int rowsInfluenced = 0;
		// Matches all rows with this itemtitleid, so duplicates are removed together; true means
		// at least one row was deleted.
		rowsInfluenced = db.delete(DB_TABLE, KEY_ITEMTITLEID + "=" + id, null);

		return rowsInfluenced > 0;
	}

	public Boolean ItemtitleExists(int ID) {
		Cursor c = null;

		int count = 0;
		try {
			c = db.query(DB_TABLE, null,
					KEY_ITEMTITLEID + "=?",
					new String[] {ID + ""}, null, null, null);
			// A query error is logged and leaves count at 0, so the method answers false.
			count = c.getCount();
		} catch (Exception ex) {
			Eventlog.Logerror(0, TAG, "ItemtitleExists()", ex.getMessage());
		} finally {
			if (c != null) c.close();
		}


		return count > 0;
	}

	public long syncStatus() {
		Cursor c = null;
		long count = 0;
		try {
			// Sums itemtitleid over all rows, for example 2 + 4 + 9 = 15; on any exception the log
			// gets the message and 0 comes back.
			c = db.rawQuery("SELECT sum("+KEY_ITEMTITLEID+") FROM "+ DB_TABLE, null);
			c.moveToFirst();
			count = c.getLong(0);
		} catch (Exception ex) {
			Eventlog.Logerror(0, TAG, "syncStatus()", ex.getMessage());
		} finally {
			if (c != null) c.close();
		}
		return count;
	}

	// Keeps the first row of every itemtitleid and deletes the others
	public void RemoveDuplicates() {
		Cursor c = null;
		try {
			// Selects rows that are not the lowest rowid for their itemtitleid; rowids 1, 2 and 3
			// with ids 4, 4 and 4 return rowids 2 and 3. The delete only runs if this count is
			// above 0 and uses the same condition.
			c = db.rawQuery("select " + KEY_ITEMTITLEID
					+ " from "
					+ DB_TABLE
					+ "    where    rowid not in            ("
					+ "              select  min(rowid) from "
					+ DB_TABLE
					+ " "
					+ "                group by "
					+ KEY_ITEMTITLEID
					+ " "
					+ "           )",
					null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				Eventlog.Logerror(0, TAG, "Found itemtitleid duplicates! ", "count:" + c.getCount());

				db.execSQL("delete from "
						+ DB_TABLE
						+ "    where    rowid not in            ("
						+ "              select  min(rowid) from "
						+ DB_TABLE
						+ " "
						+ "                group by "
						+ KEY_ITEMTITLEID
						+ " "
						+ "           )");
			}
		} catch (Exception ex) {
			Eventlog.Logerror(0, TAG, "RemoveDuplicates()", ex.getMessage());
		} finally {
			if (c != null) c.close();
		}
	}

}
