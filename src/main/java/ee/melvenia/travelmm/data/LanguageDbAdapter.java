/*
 * Wraps the language table for a caller that calls open() to get the shared connection from
 * DatabaseManager and close() to return it. Languages are inserted one at a time. They are
 * checked, deleted and summed by languageid. RemoveDuplicates keeps only the earliest row for each
 * languageid. Those three read paths catch their errors and log them through Eventlog.
 */
package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ee.melvenia.travelmm.lib.Eventlog;

public class LanguageDbAdapter {

    private static final String TAG = "LanguageDbAdapter";

    private static final String DB_TABLE = "language";
	
	//language
	public static final String KEY_ROWID = "_id";
	public static final String KEY_LANGUAGEID = "languageid";
	public static final String KEY_NAME = "name";
    
	/**
	 * Null until open() has run, so call open() before any query.
	 */
	private SQLiteDatabase db;
    private Context context;
    private DatabaseHelper dbHelper;
 
    public LanguageDbAdapter(Context context) {
        this.context = context;
    }
    
	public LanguageDbAdapter open() throws SQLException {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		db = dm.openDatabase();
		return this;
	}

	public void close() {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		dm.closeDatabase();
	}

	/**
	 * Inserting an existing languageid creates a second row, since nothing here rejects it.
	 * Returns the row ID, or -1 on failure.
	 */
	public long createLanguage(int languageid, String name) {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LANGUAGEID, languageid);
		initialValues.put(KEY_NAME, name);

		return db.insert(DB_TABLE, null, initialValues);
	}

	/**
	 * Only the languageid column comes back, for all rows; closing the cursor is the caller's job.
	 */
	public Cursor getLanguage() {
		return db.query(DB_TABLE, new String[] { KEY_LANGUAGEID}, null, null, null,
				null, null);
	}

	public boolean deleteLanguage(int id) {

		int rowsInfluenced = 0;
		// Every row with this languageid is removed; the result is true when at least one was.
		rowsInfluenced = db.delete(DB_TABLE, KEY_LANGUAGEID + "=" + id, null);

		return rowsInfluenced > 0;
	}

	public Boolean LanguageExists(int ID) {
		Cursor c = null;

		int count = 0;
		try {
			c = db.query(DB_TABLE, null,
					KEY_LANGUAGEID + "=?",
					new String[] {ID + ""}, null, null, null);
			// If the query throws, count remains 0 and the method returns false after logging.
			count = c.getCount();
		} catch (Exception ex) {
			Eventlog.Logerror(0, TAG, "LanguageExists()", ex.getMessage());
		} finally {
			if (c != null) c.close();
		}


		return count > 0;
	}

	public long syncStatus() {
		Cursor c = null;
		long count = 0;
		try {
			// Sum of all languageid values, for example 1 + 2 = 3 for two languages; any exception
			// is logged and yields 0.
			c = db.rawQuery("SELECT sum("+KEY_LANGUAGEID+") FROM "+ DB_TABLE, null);
			c.moveToFirst();
			count = c.getLong(0);
		} catch (Exception ex) {
			Eventlog.Logerror(0, TAG, "syncStatus()", ex.getMessage());
		} finally {
			if (c != null) c.close();
		}
		return count;
	}

	// Keeps the first row of every languageid and deletes the others
	public void RemoveDuplicates() {
		Cursor c = null;
		try {
			// Returns the rows beyond the first for each languageid, for example rowid 2 when
			// rowids 1 and 2 both hold languageid 1. The delete repeats this condition and runs
			// only when some rows are found.
			c = db.rawQuery("select " + KEY_LANGUAGEID
							+ " from "
							+ DB_TABLE
							+ "    where    rowid not in            ("
							+ "              select  min(rowid) from "
							+ DB_TABLE
							+ " "
							+ "                group by "
							+ KEY_LANGUAGEID
							+ " "
							+ "           )",
					null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				Eventlog.Logerror(0, TAG, "Found item duplicates! ", "count:" + c.getCount());

				db.execSQL("delete from "
								+ DB_TABLE
								+ "    where    rowid not in            ("
								+ "              select  min(rowid) from "
								+ DB_TABLE
								+ " "
								+ "                group by "
								+ KEY_LANGUAGEID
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
