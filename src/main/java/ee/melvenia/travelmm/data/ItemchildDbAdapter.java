package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ee.melvenia.travelmm.lib.Eventlog;

/**
 * Each open() must be paired with close() on the same context.
 */
public class ItemchildDbAdapter {
	// Database fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ITEMCHILDID = "itemchildid";
	public static final String KEY_PARENTITEMID = "parentitemid";
	public static final String KEY_ITEMID = "itemid";
	public static final String KEY_SEQUENCE = "sequence";
	public static final String KEY_VERSION = "version";
	public static final String KEY_INHERITANCE = "inheritance";
	public static final String KEY_DELETEFLAG = "deleteflag";
	private static final String DB_TABLE = "itemchild";

	private Context context;
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	private static final String TAG="ItemchildDbAdapter";
	
	public ItemchildDbAdapter(Context context) {
		this.context = context;
	}
  
	public ItemchildDbAdapter open() throws SQLException {
		db = DatabaseManager.getInstance(context).openDatabase();
		return this;
	}

	public void close() {
		DatabaseManager.getInstance(context).closeDatabase();
	}

   
	/**
	   * Create a new itemchild using the parameters provided. 
	   */
	  
	public long createItemchild(int childid, int parentid, int itemid, int sequance, boolean inheritance, int version) {
	    ContentValues initialValues = new ContentValues();
	 	    
	    initialValues.put(KEY_ITEMCHILDID, childid);
	    initialValues.put(KEY_PARENTITEMID, parentid);
	    initialValues.put(KEY_ITEMID, itemid);
	    initialValues.put(KEY_SEQUENCE, sequance);
	    initialValues.put(KEY_INHERITANCE, inheritance);
       initialValues.put(KEY_VERSION, version);
      
	return db.insert(DB_TABLE, null, initialValues);
}
	
	/**
	   * Delete the itemchild with the given itemchildid
	   * 
	   *  @param itemchildid id of itemchild to delete
	   */
public boolean deleteChild(int itemchildid) {
		// Removes every row with this itemchildid, duplicates included.
		return db.delete(DB_TABLE, KEY_ITEMCHILDID + "=" + itemchildid, null) > 0;
	}

	/**
	 * Checks if Itemchild exists in DB
	 * @param itemchildid
	 */
public Boolean ItemchildExists(int itemchildid){
				
					boolean doesExist=false;
					int count = 0;
					Cursor cursor = null;
					
					 try{
 							cursor = db.query(DB_TABLE, null, 
									KEY_ITEMCHILDID+"=?", 
									new String[]{""+itemchildid}, null, null, null);	
							count=cursor.getCount();						
						}
						catch(Exception e){
							Eventlog.Logerror(0,TAG,"ItemchildExists()",e.getMessage());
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
	   * Checks itemchild version at table itemchild
	   *
	   * @param id itemchild id
	   *
	   * @return version, or 0 if not found
	   */
public int getItemchildVersion(int id){	 
		  
		  Cursor cursor = null;
		  int version = 0;
		  
		  try{

			  cursor = db.query(DB_TABLE, new String[] {
			  KEY_VERSION }, KEY_ITEMCHILDID+"=?", new String[] { String.valueOf(id) },null, null, null);	 
		  
			  // If itemchildid repeats, only the first row the query returns supplies the version.
			  if(cursor.getCount() > 0){
				  cursor.moveToFirst();
				  version = cursor.getInt(0);
			  }
		  }
		   catch (Exception e) {
			   Eventlog.Logerror(0,TAG,"getDevicegroupitemVersion()",e.getMessage());
		  }
		  finally{
			  if(cursor != null) {
				  cursor.close();
			  }
		  }		
	    return version;		
	  } 


	/**
	   * Marks all Itemchilds for deletion
	   *
	   * @return result
	   */
public boolean updateDeleteFlagAll(){
		ContentValues values = new ContentValues();
	    values.put(KEY_DELETEFLAG, 1);
	    return db.update(DB_TABLE, values, null, null) > 0;
	}
	  
/**
 * Sets the delete flag of the given Itemchild
 * @param id itemchild id
 * @param flag delete flag value
 */
public boolean updateDeleteFlag(int id, int flag){		
		ContentValues args = new ContentValues();
		args.put(KEY_DELETEFLAG, flag);
		return 1 == db.update(DB_TABLE, args, KEY_ITEMCHILDID+"=?", new String[]{String.valueOf(id)});
}

/**
 * deletes all flagged for deletion
 */
public boolean deleteAllFlag(){
	return db.delete(DB_TABLE,KEY_DELETEFLAG+"=?",	new String[]{"1"}) > 0;	
}

/**
   * Get sum of rawquery of Itemchild
   *
   * @return Sum of total sum of itemchild id field & version field total sum
   */
  public long syncStatus() {
	  
	  long sum = 0;
	  Cursor c = null;

	  try
	    {
		  c = db.rawQuery("SELECT sum(itemchildid)+ sum(version) FROM itemchild", null);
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
  * Deletes rows repeating an itemchildid, keeping the first stored row of each
  */
 public void RemoveDuplicates(){
	  
	  Cursor c = null;
	  
	  try
	    {
		  c = db.rawQuery("select itemchildid from itemchild " +
			   "   where    rowid not in "+        
		   "          (              select  min(rowid) from itemchild    "+            
		   "             group by itemchildid            )",null);		  
		  c.moveToFirst();
	  
			  // The count is the number of surplus rows that will go, not the number of ids that
			  // repeat.
			  if(c.getCount() > 0){
				  
				  Eventlog.Logerror(0,TAG,"Found itemchild duplicates! ","count:" + c.getCount());				  
				  db.execSQL("delete from itemchild " +
					   "   where    rowid not in "+        
				   "          (              select  min(rowid) from itemchild    "+            
				   "             group by itemchildid            )");		  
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
