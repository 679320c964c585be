/*
 * Stores and queries itemattribute rows, each tying an itemid and an attributeid to a datatype and
 * a text value. open takes the database from the shared DatabaseManager instance and must run
 * before any other method, because every query goes through the db field it sets. close hands the
 * database back through the same manager. itemattributeid has no unique constraint, so inserts can
 * repeat an id. RemoveDuplicates prunes such repeats, and syncStatus folds all ids into one sum.
 */
package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ee.melvenia.travelmm.lib.Eventlog;

public class ItemattributeDbAdapter {

	// Database fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ITEMATTRIBUTEID = "itemattributeid";
	public static final String KEY_ITEMID = "itemid";
	public static final String KEY_ATTRIBUTEID = "attributeid";
	public static final String KEY_DATATYPE = "datatype";
	public static final String KEY_VALUE = "value";	
	private static final String DB_TABLE = "itemattribute";

	private Context context;
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	private static final String TAG="ItemattributeDbAdapter";
	
	public ItemattributeDbAdapter(Context context) {
		this.context = context;
	}
  
	/**
	 * Returns this so a caller can chain open with a query. Until this runs, db is null.
	 */
	public ItemattributeDbAdapter open() throws SQLException {
		db = DatabaseManager.getInstance(context).openDatabase();
		return this;
	}

	public void close() {
		DatabaseManager.getInstance(context).closeDatabase();
	}

   
  /**
   * Create a new item attribute using the parameters provided. 
   */
  
	public long createItemattribute(int itemattributeid,int itemid, int attributeid, String datatype, String value) {
	    ContentValues initialValues = new ContentValues();
	    
	 	    initialValues.put(KEY_ITEMATTRIBUTEID, itemattributeid);
	 	    initialValues.put(KEY_ITEMID, itemid);
		    initialValues.put(KEY_ATTRIBUTEID, attributeid);
		    initialValues.put(KEY_DATATYPE, datatype);
		    initialValues.put(KEY_VALUE, value);
	   
		// Returns the new row's _id, or -1 if the insert fails. An existing itemattributeid is not
		// rejected, so the same id can be stored twice.
		return db.insert(DB_TABLE, null, initialValues);
	}

		
	/**
   * Return a Cursor over the list of all Itemattribute in the database
   */
  	public Cursor getAttribute() {	
  		// Selects only the itemattributeid column, over every row. The caller owns the returned
  		// cursor and must close it.
  		return db.query(DB_TABLE, new String[] { KEY_ITEMATTRIBUTEID}, null, null, null, null, null);
  	}

  /**
   * Delete the item attribute with the given itemattributeid
   * 
   *  @param itemattributeid id of item attribute to delete
   */
	public boolean deleteAttribute(int itemattributeid) {
	    // Removes every row that carries this id, duplicates included, and returns true when at
	    // least one row was deleted.
	    return db.delete(DB_TABLE, KEY_ITEMATTRIBUTEID + "=" + itemattributeid, null) > 0;
	}

	/**
	 * Checks if Itemattribute exists in DB
	 * @param itemattributeid
	 */
public Boolean ItemattributeExists(int itemattributeid){
	
	
	
	boolean doesExist=false;
	int count = 0;
	Cursor cursor = null;
	
	 try{
			cursor = db.query(DB_TABLE, null, 
					KEY_ITEMATTRIBUTEID+"=?", 
						new String[]{""+itemattributeid}, null, null, null);	
			// Any failure, including db not yet opened, is logged and leaves count at 0. The
			// method then answers false instead of throwing.
			count=cursor.getCount();						
		}
		catch(Exception e){
			Eventlog.Logerror(0,TAG,"ItemattributeExists()",e.getMessage());
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		if(count > 0){
			doesExist=true;
		}
			return doesExist;
}

/**
   * Get sum of rawquery of itemattribute
   * 
   * @return Sum of itemattribute id field
   */
  public long syncStatus() {	 
	  
	  long sum = 0;
	  Cursor c = null;
	  try
	    {
		  c = db.rawQuery("SELECT sum(itemattributeid) FROM itemattribute", null);
		  // The cursor starts before the first row, so it must be moved onto the single aggregate
		  // row before column 0 is read. For ids 3, 5 and 5 the result is 13. Any exception is
		  // logged and 0 is returned.
		  c.moveToFirst();
   		  sum = c.getLong(0);
	    }
	    catch (Exception e) {
			Eventlog.Logerror(0,TAG,"syncStatus()",e.getMessage());
		}
	    finally{
	    	if(c != null) {
	    		c.close();
	    	}
	    }		
	    return sum;	    

	} 
 /**
  * Deletes rows repeating an itemattributeid, keeping the first stored row of each
  */
 public void RemoveDuplicates(){
	  
	  Cursor c = null;
	  
	  try
	    {
		  // Lists rows whose rowid is not the smallest in their itemattributeid group; rowid is
		  // the _id column. For rows (1, id 7), (2, id 7) and (3, id 8), the kept set is {1, 3}.
		  // Only row 2 matches, and the delete below removes it.
		  c = db.rawQuery("select itemattributeid from itemattribute " +
			   "   where    rowid not in "+        
		   "          (              select  min(rowid) from itemattribute    "+            
		   "             group by itemattributeid            )",null);		  
		  c.moveToFirst();
	  
			  if(c.getCount() > 0){
				  
				  // The count serves only this log entry and the choice to delete. The delete
				  // repeats the same condition.
				  Eventlog.Logerror(0,TAG,"Found itemattributeid duplicates! ","count:" + c.getCount());				  
				  db.execSQL("delete from itemattribute " +
					   "   where    rowid not in "+        
				   "          (              select  min(rowid) from itemattribute    "+            
				   "             group by itemattributeid            )");		  
			  }
	    }    
	    catch (Exception e) {
			Eventlog.Logerror(0,TAG,"RemoveDuplicates()",e.getMessage());
		}
	    finally{
	    	if(c != null) {
	    		c.close();
	    	}
	    }		

	}
}
