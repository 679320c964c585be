/*
 * Wraps the itemchildattribute table for a caller that must call open() first, which takes the
 * connection from the shared DatabaseManager, and close() afterwards, which hands it back. In
 * between, rows are inserted one at a time. They can be checked, deleted or summed by their
 * itemchildattributeid. RemoveDuplicates prunes the table so that each itemchildattributeid keeps
 * only its earliest row. The existence check, the sum and the pruning log query failures through
 * Eventlog instead of throwing.
 */
package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ee.melvenia.travelmm.lib.Eventlog;

public class ItemchildattributeDbAdapter {

	private static final String TAG = "ItemchildattributeDbAdapter";

	private static final String DB_TABLE = "itemchildattribute";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_ITEMCHILDATTRIBUTEID = "itemchildattributeid";
	public static final String KEY_ITEMCHILDID = "itemchildid";
	public static final String KEY_ITEMID = "itemid";
	public static final String KEY_ATTRIBUTEID = "attributeid";
	public static final String KEY_DATATYPE = "datatype";
	public static final String KEY_VALUE = "value";

	/**
	 * Null until open() runs, so every query method depends on open() having been called.
	 */
	private SQLiteDatabase db;
	private Context context;
	private DatabaseHelper dbHelper;

	public ItemchildattributeDbAdapter(Context context) {
		this.context = context;
	}

	public ItemchildattributeDbAdapter open() throws SQLException {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		db = dm.openDatabase();
		return this;
	}

	public void close() {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		dm.closeDatabase();
	}

	/**
	 * The schema has no unique constraint on itemchildattributeid, so inserting an id that is
	 * already stored adds a second row. Returns the new row ID, or -1 when SQLiteDatabase.insert
	 * fails.
	 */
	public long createItemchildattribute(int itemchildattributeid,
										 int itemchildid, int itemid, int attributeid, String datatype,
										 String value) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ITEMCHILDATTRIBUTEID, itemchildattributeid);
		initialValues.put(KEY_ITEMCHILDID, itemchildid);
		initialValues.put(KEY_ITEMID, itemid);
		initialValues.put(KEY_ATTRIBUTEID, attributeid);
		initialValues.put(KEY_DATATYPE, datatype);
		initialValues.put(KEY_VALUE, value);

		return db.insert(DB_TABLE, null, initialValues);
	}

	/**
	 * Returns only the itemchildattributeid column of every row, unfiltered; the caller owns the
	 * cursor and has to close it.
	 */
	public Cursor getAttribute() {
		return db.query(DB_TABLE, new String[] { KEY_ITEMCHILDATTRIBUTEID},
				null, null, null, null, null);
	}

	/**
	 * Removes every row carrying this id, duplicates included, and reports true if at least one
	 * row went.
	 */
	public boolean deleteAttribute(int id) {

		int rowsInfluenced = 0;
		rowsInfluenced = db.delete(DB_TABLE,
				KEY_ITEMCHILDATTRIBUTEID + "=" + id, null);

		return rowsInfluenced > 0;
	}

	/**
	 * If the query throws, the error is logged, count stays 0 and the answer is false.
	 */
	public Boolean ItemchildattributeExists(int ID) {
		Cursor c = null;
		int count = 0;
		try {
			c = db.query(DB_TABLE, null,
					KEY_ITEMCHILDATTRIBUTEID + "=?",
					new String[]{ID + ""}, null, null, null);
			count = c.getCount();
		} catch (Exception ex) {
			Eventlog.Logerror(0, TAG, "ItemchildattributeExists()", ex.getMessage());
		} finally {
			if (c != null) c.close();
		}
		return count > 0;
	}

	public long syncStatus() {
		Cursor c = null;
		long count = 0;
		try {
			// Adds up itemchildattributeid across the whole table, so stored ids 3, 5 and 5 give
			// 13; a failure is logged and 0 is returned.
			c = db.rawQuery("SELECT sum(" + KEY_ITEMCHILDATTRIBUTEID+ ") FROM " + DB_TABLE, null);
			c.moveToFirst();
			count = c.getLong(0);
		} catch (Exception ex) {
			Eventlog.Logerror(0, TAG, "syncStatus()", ex.getMessage());
		} finally {
			if (c != null) c.close();
		}
		return count;
	}

	// Keeps the first row of every itemchildattributeid and deletes the others
	public void RemoveDuplicates() {
		Cursor c = null;
		try {
			// Finds rows whose rowid is not the smallest in their id group: for rowids 1, 2 and 3
			// holding ids 7, 7 and 8, only rowid 2 is returned. The delete reuses the same
			// condition and runs only when something was found.
			c = db.rawQuery(
					"select " + KEY_ITEMCHILDATTRIBUTEID + " from " + DB_TABLE + "    where    rowid not in            ("
							+ "              select  min(rowid) from " + DB_TABLE + " " + "                group by " + KEY_ITEMCHILDATTRIBUTEID + " " + "           )", null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				Eventlog.Logerror(0, TAG, "Found itemchildattributeid duplicates! ", "count:" + c.getCount());

				db.execSQL(
						"delete from " + DB_TABLE + "    where    rowid not in            ("
								+ "              select  min(rowid) from " + DB_TABLE + " " + "                group by " + KEY_ITEMCHILDATTRIBUTEID + " " + "           )");
			}
		} catch (Exception ex) {
			Eventlog.Logerror(0, TAG, "RemoveDuplicates()", ex.getMessage());
		} finally {
			if (c != null) c.close();
		}
	}
}
