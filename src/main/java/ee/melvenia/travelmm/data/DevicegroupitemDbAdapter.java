/*
 * Reads and writes devicegroupitem rows through the connection shared by DatabaseManager, once
 * open() has set db. Besides insert and delete by devicegroupitemid, it keeps a deleteflag column:
 * updateDeleteFlagAll sets it to 1 on every row, updateDeleteFlag sets it for one id, and
 * deleteAllFlag removes rows still at 1. A caller can therefore mark all rows, clear the flag on
 * those to keep, then drop the rest. Read helpers log any exception and return 0 or false.
 */
package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ee.melvenia.travelmm.lib.Eventlog;

public class DevicegroupitemDbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_DEVICEGROUPITEMID = "devicegroupitemid";
	public static final String KEY_ITEMID = "itemid";
	public static final String KEY_SEQUENCE = "sequence";
	public static final String KEY_VERSION = "version";	
	public static final String KEY_SLOT = "slot";
	public static final String KEY_DELETEFLAG = "deleteflag";
	
	private static final String TAG = "DevicegroupitemDbAdapter";

	private DatabaseHelper dbHelper;
	private Context context;
	private SQLiteDatabase db;

	private static final String DB_TABLE = "devicegroupitem";	

	// constructor
	public DevicegroupitemDbAdapter(Context context){
		this.context = context;
	}

	//opens a database
	public DevicegroupitemDbAdapter open() throws SQLException{
		db = DatabaseManager.getInstance(context).openDatabase();
	    return this;
	}
	
	//close a database
	public void close(){    
		DatabaseManager.getInstance(context).closeDatabase();
	}
	
	//------------------------C R U D-----------------------------------------
	//----------------------Insert, Read, Update, Delete----------------------
	
	//--insert a devicegroupitem into the database---
	public long createDevicegroupitem(int devicegroupitemid, int itemid, int sequence, int version, int slot, int deleteflag){
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DEVICEGROUPITEMID, devicegroupitemid);
		initialValues.put(KEY_ITEMID, itemid);
		initialValues.put(KEY_SEQUENCE, sequence);
		initialValues.put(KEY_VERSION, version);
		initialValues.put(KEY_SLOT, slot);
		initialValues.put(KEY_DELETEFLAG, deleteflag);
		// Returns the new _id assigned by SQLite, or -1 if the insert fails.
		return db.insert(DB_TABLE, null, initialValues);
	}
	
	//---deletes a particular devicegrouitem---
	public boolean deleteDevicegroupitem(int devicegroupitemid) {
		return db.delete(DB_TABLE, KEY_DEVICEGROUPITEMID + "=" + devicegroupitemid, null)>0;
	}
	
	//---update deleteflag to all data in the table---
	public boolean updateDeleteFlagAll(){
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DELETEFLAG, 1);
		// True when the table had at least one row; an empty table gives false.
		return db.update(DB_TABLE, initialValues, null, null)>0;
	}
	
	//---update deleteflag to one particular devicegroupitem---
	public boolean updateDeleteFlag(int devicegroupitemid, int flag) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DELETEFLAG, flag);		  
		// True only when exactly one row changes: a missing id gives 0, and an id stored on two
		// rows updates both but still returns false.
		return 1==db.update(DB_TABLE, initialValues, KEY_DEVICEGROUPITEMID + "=?", new String[] {String.valueOf(devicegroupitemid)});
	}
	
	//---deleteAllFlag flag = 1
	public boolean deleteAllFlag(){
		// Only rows whose deleteflag is exactly 1 are removed; other values such as 0 or 2 remain.
		return db.delete(DB_TABLE, KEY_DELETEFLAG + "=?", new String[] {"1"})>0;
	}
	
	//---test, if an devicegroupitem exists by devicegroupitemID---- 
	public Boolean DevicegroupitemExists(int devicegroupitemid) {
		Cursor cursor = null;
		int count = 0;
		try{
			// Matches on devicegroupitemid only; any number of matches counts as present.
			cursor = db.query(DB_TABLE, null, KEY_DEVICEGROUPITEMID + "=?", new String[] {devicegroupitemid + ""}, null, null, null);
			count = cursor.getCount();	
		} catch (Exception ex){
			Eventlog.Logerror(0,TAG,"DevicegroupitemExists()",ex.getMessage());				
		}finally{
			if (cursor != null) cursor.close();
		}
		return count > 0;
	}	
	
	//--retrieve devicegroupitem version where devicegroupitemid = devicegroupitemid value---
	public int getDevicegroupitemVersion(int devicegroupitemid) {
		Cursor cursor = null;
		int version=0;
		try {
			cursor = db.query(DB_TABLE, new String[] {KEY_VERSION}, KEY_DEVICEGROUPITEMID + "=?", new String[] {String.valueOf(devicegroupitemid)}, null, null, null);
			// With no match the version stays 0; with several, the first row the cursor returns is
			// used.
			if(cursor.getCount()>0) {
				cursor.moveToFirst();
				version=cursor.getInt(0);
			}
		} catch (Exception ex){
			Eventlog.Logerror(0,TAG,"getDevicegroupitemVersion()",ex.getMessage());				
		}finally{
			if (cursor != null) cursor.close();
		}
		return version;
	}	
	
	//---sync- devicegroupitemid and version sum---
	public long syncStatus(){
		Cursor cursor = null;
		long sum = 0;
		try {
			// Adds both sums: rows (id 4, version 2) and (id 10, version 1) give 14 + 3 = 17, so a
			// changed version alters the result. An empty table makes the sums SQL NULL.
			cursor = db.rawQuery("SELECT sum(devicegroupitemid)+sum(version) FROM "+DB_TABLE,null);
			cursor.moveToFirst();
			sum = cursor.getLong(0);
		} catch (Exception ex){
			Eventlog.Logerror(0,TAG,"syncStatus()",ex.getMessage());				
		}finally{
			if (cursor != null) cursor.close();
		}
		return sum;
	}
}
