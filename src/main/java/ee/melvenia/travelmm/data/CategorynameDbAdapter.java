/*
 * Reads and writes rows of the categoryname table through the one connection held by
 * DatabaseManager. A caller builds the adapter with a Context, calls open() to load that
 * connection into db, uses the insert, query, delete and check methods, then calls close(). Read
 * helpers catch any exception, log it through Eventlog and fall back to 0 or false, so a failed
 * query looks like an empty result.
 */
package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ee.melvenia.travelmm.lib.Eventlog;

public class CategorynameDbAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CATEGORYNAMEID = "categorynameid";
	public static final String KEY_CATEGORYID = "categoryid";
	public static final String KEY_LANGUAGEID = "languageid";
	public static final String KEY_NAME = "name";
	public static final String KEY_TYPEID = "typeid";


	private static final String TAG = "CategorynameDbAdapter";

	private DatabaseHelper dbHelper;
	private Context context;
	private SQLiteDatabase db;

	private static final String DB_TABLE = "categoryname";	

	// constructor
	public CategorynameDbAdapter(Context context){
		this.context = context;
	}

	//opens a database
	public CategorynameDbAdapter open() throws SQLException{
		// Must run before any other method, since db stays null until here; returning this allows
		// new CategorynameDbAdapter(ctx).open().
		db = DatabaseManager.getInstance(context).openDatabase();
	    return this;
	}
	
	//close a database
	public void close(){    
		DatabaseManager.getInstance(context).closeDatabase();
	}
	
	//--insert a categoryname into the database---
	public long createCategoryname(int categorynameid, int categoryid,int languageid, String name, int typeid){
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_CATEGORYNAMEID, categorynameid);
		initialValues.put(KEY_CATEGORYID, categoryid);
		initialValues.put(KEY_LANGUAGEID, languageid);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_TYPEID, typeid);
		
		// SQLite assigns the row's _id; insert returns that id, or -1 if the insert fails.
		return db.insert(DB_TABLE, null, initialValues);
	}
  
	//--retrive all categornames---
	public Cursor getCategoryname() {
		// Returns every row but only the categorynameid and typeid columns; the caller owns the
		// cursor and must close it.
		return db.query(DB_TABLE, new String[] {KEY_CATEGORYNAMEID, KEY_TYPEID}, null, null, null, null, null);
	}

	//---deletes a particular categoryname---
	public boolean deleteCategoryname(int categorynameid) {
		// Removes every row with this categorynameid, so true means at least one was deleted.
		return db.delete(DB_TABLE, KEY_CATEGORYNAMEID + "=" + categorynameid, null)>0;
	}
	
	//--test, if an categoryname exists---
	public Boolean CategorynameExists(int categorynameid, int typeid) {
		Cursor cursor = null;
		int count = 0;
		try{
			// Both columns must match, so a row with the same categorynameid but another typeid
			// counts as absent.
			cursor = db.query(DB_TABLE, null, KEY_CATEGORYNAMEID + "=? and " + KEY_TYPEID + "=?", new String[] {categorynameid + "", typeid + ""}, null, null, null);
			count = cursor.getCount();	
		} catch (Exception ex){
			Eventlog.Logerror(0,TAG,"CategorynameExists()",ex.getMessage());				
		}finally{
			if (cursor != null) cursor.close();
		}
		return count > 0;
	}	
	
	//--retrieve categoryid where _id==rowId---
	public int getCategoryID(long rowId) {
		Cursor cursor = null;
		int categoryid=0;
		try {
			cursor = db.query(DB_TABLE, new String[] {KEY_CATEGORYID}, KEY_ROWID + "=?", new String[] {rowId + ""}, null, null, null);
			cursor.moveToFirst();
			// Looks up by _id, not categorynameid; if no row matches, moveToFirst fails, getInt
			// throws, the catch logs it and 0 is returned.
			categoryid = cursor.getInt(cursor.getColumnIndex(KEY_CATEGORYID));		
		} catch (Exception ex){
			Eventlog.Logerror(0,TAG,"getCategoryID()",ex.getMessage());				
		}finally{
			if (cursor != null) cursor.close();
		}
		return categoryid;
	}
	
	//---sync- categorynameid sum---
	public long syncStatus(){
		Cursor cursor = null;
		long sum = 0;
		try {
			// With ids 3, 5 and 5 the result is 13, so a duplicated row raises the sum; an empty
			// table makes sum() return SQL NULL.
			cursor = db.rawQuery("SELECT sum(categorynameid) FROM "+DB_TABLE,null);
			cursor.moveToFirst();
			sum = cursor.getLong(0);
		} catch (Exception ex){
			Eventlog.Logerror(0,TAG,"syncStatus()",ex.getMessage());				
		}finally{
			if (cursor != null) cursor.close();
		}
		return sum;
	}
	
	//--remove duplcates from db
	public void RemoveDuplicates() {
		Cursor cursor = null;
		Eventlog.Logerror("LSY", "RemoveDuplicates");
		try {
			// Lists rows whose rowid (the same as _id) is not the smallest in their categorynameid
			// group; with rowids 1, 2, 3 holding ids 7, 7, 9, only row 2 is listed. typeid plays
			// no part.
			cursor = db.rawQuery("select categorynameid from " + DB_TABLE + "    where    rowid not in            (              select  min(rowid) from " + DB_TABLE + "                 group by categorynameid            )", null);
			cursor.moveToFirst();
			if (cursor.getCount()>0) {
				Eventlog.Logerror(0,TAG, "Found categoryameid duplicates! ", "count:"+cursor.getCount());
				Eventlog.Logerror("LSY", "Found categoryameid duplicates! count:"+cursor.getCount());
				// Runs the same subquery as a delete and keeps the earliest row of each
				// categorynameid; it is skipped when the count finds nothing.
				db.execSQL("delete from " + DB_TABLE + "    where    rowid not in            (              select  min(rowid) from " + DB_TABLE + "                 group by categorynameid            )");
			}
		} catch (Exception ex){
			Eventlog.Logerror(0,TAG,"RemoveDuplicates()",ex.getMessage());
		}finally{
			if (cursor != null) cursor.close();
		}
	}

}
