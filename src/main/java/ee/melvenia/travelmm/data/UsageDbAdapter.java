/*
 * Inserts, reads and deletes rows of the usage table through a database handle taken from the
 * shared DatabaseManager. open() must run before logUsage, fetchUsage or deleteAll, because they
 * use the db field it sets; close() gives the handle back to the manager. Each operation catches
 * its own exceptions and logs them through Eventlog instead of throwing, so callers never see a
 * failure; fetchUsage signals one by returning null.
 */
package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ee.melvenia.travelmm.lib.Eventlog;
import ee.melvenia.travelmm.yld.AppState;

public class UsageDbAdapter {
	
   public static final String KEY_START = "start";
   public static final String KEY_ROWID = "_id";
   public static final String KEY_ITEMID = "itemid";
   public static final String KEY_SPEED = "speed";
   public static final String KEY_END = "end";
   public static final String KEY_ITEMCHILDID = "itemchildid";
   public static final String KEY_STATUS = "status";
   public static final String KEY_STARTLATITUDE = "startlatitude";
   public static final String KEY_STARTLONGITUDE = "startlongitude";
   public static final String KEY_COURSE = "course";
   public static final String KEY_ALTITUDE = "altitude"; 
   
   private static final String TAG = "UsageDbAdapter";
   private DatabaseHelper dbHelper;
   private SQLiteDatabase db;
   private static final String DB_TABLE = "usage";
   private Context context;
   private AppState ap;   
      
   public UsageDbAdapter(Context ctx) {
	   this.context = ctx;   
       ap = (AppState)ctx.getApplicationContext();             
   }
     
   /**
    * Returns this so construction and opening chain, as in new UsageDbAdapter(ctx).open().
    */
   public UsageDbAdapter open() throws SQLException {
	   	   db = DatabaseManager.getInstance(context).openDatabase();           
		return this;
   	}

   	public void close() {
   		DatabaseManager.getInstance(context).closeDatabase();   		
   	}
   
   /**
    * Fills only six columns; end, startlatitude, startlongitude and altitude stay null, and _id is
    * assigned by SQLite. The tim argument goes into the start column.
    */
   public void logUsage(int itemid, int itemchildid, long tim, int speed, int status, int course) {
       try {    	
    	   ContentValues initialValues = new ContentValues();
           initialValues.put(KEY_ITEMID, itemid);
           initialValues.put(KEY_ITEMCHILDID, itemchildid);
           initialValues.put(KEY_START, tim);
           initialValues.put(KEY_COURSE, course);
           initialValues.put(KEY_SPEED, speed);
           initialValues.put(KEY_STATUS, status);
           // Insert the new row
           db.insert(DB_TABLE, null, initialValues);
       } catch(Exception ex) {    	  
    	   ex.printStackTrace();
    	   Eventlog.Logerror(0, TAG, "logEvent error:" + ex.getMessage());
       }
   }
   
   public Cursor fetchUsage() {
       try { 
    	   // The LIMIT rides inside the orderBy argument, so the result is the newest 5000 rows by
    	   // _id. Cursor column indexes follow the projection: 0 _id, 1 itemid, 2 itemchildid, 3
    	   // start, 4 status, 5 speed, 6 course.
    	   return db.query(DB_TABLE, new String[] {KEY_ROWID,KEY_ITEMID, KEY_ITEMCHILDID, KEY_START, KEY_STATUS, KEY_SPEED, KEY_COURSE},
			null, null, null, null, KEY_ROWID + " DESC LIMIT 5000");                
			
       } catch(Exception ex) {
    	   Eventlog.Logerror(0,TAG,"fetchUsage",ex.getMessage(),ex,0,0); 
       }
       // Reached only when query throws.
       return null;
   }
   
   public void deleteAll() {
	   try {
		   // A null where clause removes every row in the table.
		   db.delete(DB_TABLE,null,null);
	   } catch (Exception ex) {
		   Eventlog.Logerror(this.toString(),TAG,""+ex.getMessage()); 
	   }
   }

}
