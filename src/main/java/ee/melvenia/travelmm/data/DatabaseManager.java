/*
 * Holds one process-wide DatabaseManager with a single SQLiteOpenHelper and one lazily opened
 * SQLiteDatabase, which every adapter's open() shares. All methods are synchronized, so threads
 * get the same instance and connection.
 */
package ee.melvenia.travelmm.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ee.melvenia.travelmm.lib.Eventlog;

public class DatabaseManager {
	private static final String TAG = "DatabaseManager";
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        // Only the first helper passed in is kept; later calls change nothing.
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance(Context context) {
    	if (instance==null){
    		// A missing instance is logged, then built from a new DatabaseHelper on this context.
    		Eventlog.Logerror(0,TAG,"getInstance==null");
    		initializeInstance(new DatabaseHelper(context));
    	}

        return instance;
    }

    private static DatabaseManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;

    private int mOpenCounter=0;

    private SQLiteDatabase mDatabase = null;

    public synchronized SQLiteDatabase openDatabase() {
    	// Counts callers; the connection itself is opened once and then reused.
    	mOpenCounter++;
    	if(mDatabase == null) {
            
        	mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    // the shared database stays open; only the counter is decremented
    public synchronized void closeDatabase() {
    	mOpenCounter--;
    }
}
