/*
 * Builds and migrates the SQLite database named applicationdata by calling each table class's
 * onCreate or onUpgrade in turn. An upgrade also writes an empty string to the lastsync
 * preference, so that value is blank once the new schema is in place.
 */
package ee.melvenia.travelmm.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "applicationdata";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next getWritableDatabase
	 * for a database built with a lower version.
	 */
	private static final int DATABASE_VERSION = 64;
	
	private SharedPreferences prefMgr;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Kept so onUpgrade can reach the default preferences.
		prefMgr = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ItemTable.onCreate(db);
		ItemtitleTable.onCreate(db);
		ItemattributeTable.onCreate(db);	
		ItemchildTable.onCreate(db);
		ItemchildattributeTable.onCreate(db);
		DevicegroupitemTable.onCreate(db);
		DevicegroupitemattributeTable.onCreate(db);
		CategorynameTable.onCreate(db);
		LanguageTable.onCreate(db);
		UsageTable.onCreate(db);
		EventlogTable.onCreate(db);
		DevicelayoutTable.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables are upgraded in the same order they are created in onCreate.
		ItemTable.onUpgrade(db, oldVersion, newVersion);
		ItemtitleTable.onUpgrade(db, oldVersion, newVersion);
		ItemattributeTable.onUpgrade(db, oldVersion, newVersion);	
		ItemchildTable.onUpgrade(db, oldVersion, newVersion);
		ItemchildattributeTable.onUpgrade(db, oldVersion, newVersion);
		DevicegroupitemTable.onUpgrade(db, oldVersion, newVersion);
		DevicegroupitemattributeTable.onUpgrade(db, oldVersion, newVersion);
		CategorynameTable.onUpgrade(db, oldVersion, newVersion);
		LanguageTable.onUpgrade(db, oldVersion, newVersion);
		UsageTable.onUpgrade(db, oldVersion, newVersion);
		EventlogTable.onUpgrade(db, oldVersion, newVersion);
		DevicelayoutTable.onUpgrade(db, oldVersion, newVersion);
		SharedPreferences.Editor spEditor = prefMgr.edit();
		spEditor.putString("lastsync", "");
		// commit writes the change synchronously before onUpgrade returns.
		spEditor.commit();
		
		
	}
}
