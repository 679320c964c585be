/*
 * Reads and writes the app's item records in SQLite: the item table plus its titles, attributes,
 * child links, device group items and layouts. The constructor reads the language id and cache
 * mode from shared preferences once. After that, open() must fetch the shared database from
 * DatabaseManager before any query or update runs, and close() hands it back. Listing queries
 * build their SQL by string concatenation, with the language id and an optional cache-mode filter
 * inserted as literals, and return open cursors that the caller must close. Scalar getters open,
 * read and close their own cursor and fall back to 0, false or null. The three-id attribute
 * getters pass a fixed attribute id to the private getAttribute, which picks the child-link,
 * device-group or plain item attribute source by which id is positive.
 */
package ee.melvenia.travelmm.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ee.melvenia.travelmm.lib.Eventlog;

public class ItemDbAdapter {

    /**
     * Column names of the item table. Within this class they are spliced into SQL text and passed
     * to getColumnIndex, so renaming a constant changes both the generated SQL and the cursor
     * lookups that read it.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_ITEMUID = "itemuid";
    public static final String KEY_ITEMID = "itemid";
    public static final String KEY_PARENTITEMID = "parentitemid";
    public static final String KEY_TYPEID = "typeid";
    public static final String KEY_CATEGORYID = "categoryid";
    public static final String KEY_VERSION = "version";
    public static final String KEY_SIZE = "size";
    public static final String KEY_LENGTH = "length";
    public static final String KEY_COMPLETE = "complete";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_FILEVERSION = "fileversion";
    public static final String KEY_FILEHASH = "filehash";
    public static final String KEY_ERRORCOUNT = "errorcount";

    /**
     * updateDeleteFlagAll sets this column to 1 on every row and fetchDeleteFlagItems reads it
     * back. A row keeps the value 1 until updateDeleteFlag writes another value for its item id.
     */
    public static final String KEY_DELETEFLAG = "deleteflag";

    private static final String TAG = "ItemDbAdapter";
    private DatabaseHelper dbHelper;
    /**
     * Stays null until open() assigns it. Every query and update method dereferences it, so
     * calling any of them before open() throws a NullPointerException. close() does not reset it.
     */
    private SQLiteDatabase db;
    private Context context;
    /**
     * Read once in the constructor and inserted as a literal into every title and category join.
     * An adapter created before the preference changes keeps using the old language.
     */
    private int languageid;
    /**
     * When true, the listing queries for types 1, 17, 7, 2 and 11 add the condition complete=2.
     * The device-group and playlist queries instead require complete=2 or fileversion=0, and
     * syncStatus narrows its file-bearing rows to complete=2.
     */
    private Boolean cachemode;

    private static final String DB_TABLE = "item";

    public ItemDbAdapter(Context context) {
        this.context = context;
        // The preference file is opened in private mode. If a key is missing, the defaults apply:
        // language id 2 and cache mode off.
        SharedPreferences pref = context.getSharedPreferences("ee.melvenia.travelmm.options", Context.MODE_PRIVATE);
        languageid = pref.getInt("languageid", 2);
        cachemode = pref.getBoolean("cachemode",false);
    }

    public ItemDbAdapter open() throws SQLException {
        // Returns this so that construction and opening can be chained in one expression. The
        // database handle comes from the DatabaseManager singleton, not from a helper owned by
        // this adapter.
        db = DatabaseManager.getInstance(context).openDatabase();
        return this;
    }

    public void close() {
        // Releases the database through the same singleton that open() used. The db field still
        // holds the old reference afterwards.
        DatabaseManager.getInstance(context).closeDatabase();
    }

    /**
     * Inserts one row with the twelve given columns. _id, deleteflag and errorcount are not set,
     * so they take whatever the schema provides. The return value is the new row id from
     * SQLiteDatabase.insert, or -1 when the insert fails. Nothing checks for an existing row with
     * the same itemid, so a second call for the same item adds another row, which RemoveDuplicates
     * can later collapse.
     */
    public long createItem(int itemid, int parentitemid, int typeid, int categoryid, int version, int size, int length, int complete, String filename, int fileversion, String filehash, String itemuid) {
        Eventlog.Logerror(null, TAG, "createItem itemid:" + itemid);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ITEMID, itemid);
        initialValues.put(KEY_PARENTITEMID, parentitemid);
        initialValues.put(KEY_TYPEID, typeid);
        initialValues.put(KEY_CATEGORYID, categoryid);
        initialValues.put(KEY_VERSION, version);
        initialValues.put(KEY_SIZE, size);
        initialValues.put(KEY_LENGTH, length);
        initialValues.put(KEY_COMPLETE, complete);
        initialValues.put(KEY_FILENAME, filename);
        initialValues.put(KEY_FILEVERSION, fileversion);
        initialValues.put(KEY_FILEHASH, filehash);
        initialValues.put(KEY_ITEMUID, itemuid);
        return db.insert(DB_TABLE, null, initialValues);
    }
    /**
     * Marks every row, because there is no where clause. Returns true when at least one row
     * existed to mark. Together with updateDeleteFlag and fetchDeleteFlagItems, this lets a caller
     * mark all rows, clear the flag on items that should stay, and then read the rows still
     * marked.
     */
    public boolean updateDeleteFlagAll() {
        ContentValues args = new ContentValues();
        args.put(KEY_DELETEFLAG, 1);
        return db.update(DB_TABLE, args, null, null) >0;
    }
    /**
     * Returns true only when exactly one row matched. If two rows share the item id, both are
     * updated but the result is false; if no row matches, the result is also false.
     */
    public boolean updateDeleteFlag(int itemid, int deleteflag) {
        ContentValues args = new ContentValues();
        args.put(KEY_DELETEFLAG, deleteflag);
        return 1 == db.update(DB_TABLE, args, KEY_ITEMID + "=?", new String[]{String.valueOf(itemid)});
    }
    /**
     * Returns the errorcount of the first row with this item id. It returns 0 when no row matches
     * or when the query throws, in which case the error is logged and the cursor is still closed
     * in the finally block.
     */
    public int getErrorCount(int itemid) {
        int count = 0;
        Cursor c = null;
        try {
            // The empty-string prefix turns the int into the text that selectionArgs require.
            c = db.query(DB_TABLE, new String[]{KEY_ERRORCOUNT}, KEY_ITEMID + "=?", new String[]{"" + itemid}, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                count = c.getInt(c.getColumnIndex(KEY_ERRORCOUNT));
            }
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "getErrorCount()", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

    /**
     * Any exception is logged and leaves count at 0, so a failed update and a missing item both
     * return false. Like updateDeleteFlag, this method also returns false when duplicate rows make
     * the update touch more than one row.
     */
    public boolean updateErrorCount(int itemid, int errorcount) {
        int count = 0;
        try  {
            ContentValues args = new ContentValues();
            args.put(KEY_ERRORCOUNT, errorcount);
            count = db.update(DB_TABLE, args, KEY_ITEMID + "=?", new String[]{String.valueOf(itemid)});
        } catch(Exception e) {
            Eventlog.Logerror(0, TAG, "updateErrorCount()", e.getMessage());
        }
        return 1 == count;
    }

    /**
     * Removes the item's rows from itemtitle, itemattribute, itemchild and devicegroupitem first,
     * then removes it from the item table. Only the last delete decides the result: true when at
     * least one item row went away.
     */
    public boolean deleteItem(int itemid) {
        Eventlog.Logerror(null, TAG, "delete itemid:" + itemid);
        // The id is an int concatenated straight into the where clause, so no quoting or selection
        // arguments are needed.
        db.delete("itemtitle", KEY_ITEMID + "=" + itemid, null);
        db.delete("itemattribute", KEY_ITEMID + "=" + itemid, null);
        db.delete("itemchild", KEY_ITEMID + "=" + itemid, null);
        db.delete("devicegroupitem", KEY_ITEMID + "=" + itemid, null);
        // Also deletes every item row whose parentitemid equals this id, so direct children are
        // removed together with the parent. Example: deleting item 40 also drops rows whose
        // parentitemid is 40.
        return db.delete(DB_TABLE, KEY_ITEMID + "=" + itemid + " OR " + KEY_PARENTITEMID + "=" + itemid, null) > 0;
    }

    /**
     * Returns itemid, typeid, filename and fileversion for every row whose flag is still 1. The
     * caller gets an open cursor and must close it.
     */
    public Cursor fetchDeleteFlagItems() {
        return db.rawQuery("SELECT "+KEY_ITEMID+","+KEY_TYPEID+","+KEY_FILENAME+","+KEY_FILEVERSION+" FROM "+ DB_TABLE+" \t\tWHERE "+ KEY_DELETEFLAG+"=1", new String[]{});
    }

    /**
     * Looks up item ids by their itemuid string, passed as a bound argument. More than one row
     * comes back if the uid is stored more than once.
     */
    public Cursor fetchId(String itemuid) {
        return db.rawQuery("SELECT i."+KEY_ITEMID+" FROM "+ DB_TABLE +" i \t\tWHERE i."+KEY_ITEMUID+"=?", new String[]{itemuid});
    }

    /**
     * Lists rows with typeid 1 in one category, sorted by title. The LEFT JOIN keeps items that
     * have no title in the current language; for those, title and description are NULL, and they
     * sort first under ASC in SQLite.
     */
    public Cursor fetchMovies(int categoryid) {
        // With cache mode on, the condition " and i.complete=2" is inserted after typeid=1. With
        // cache mode off, an empty string is inserted and the where clause only checks type and
        // category.
        return db.rawQuery("SELECT i."+KEY_ROWID+",i."+KEY_ITEMID+",t.title,t.description,i."+KEY_FILENAME+" FROM "+DB_TABLE+" i \t\t\t\t\t\tLEFT JOIN itemtitle t \t\t\t\t\t\tON i."+KEY_ITEMID+"=t.itemid and t.languageid="+languageid+" \t\tWHERE i." + KEY_TYPEID + "=1 "+(cachemode?"and i."+KEY_COMPLETE+"=2":"")+" and i." + KEY_CATEGORYID + "="+categoryid+"\t\tORDER BY t.title ASC", new String[]{});
    }

    /**
     * Same shape as fetchMovies but for typeid 17, and without the filename column.
     */
    public Cursor fetchTVstreams(int categoryid) {
        return db.rawQuery("SELECT i."+KEY_ROWID+",i."+KEY_ITEMID+",t.title,t.description FROM "+DB_TABLE+" i \t\t\t\t\t\tLEFT JOIN itemtitle t \t\t\t\t\t\tON i."+KEY_ITEMID+"=t.itemid and t.languageid="+languageid+" \t\tWHERE i." + KEY_TYPEID + "=17 "+(cachemode?"and i."+KEY_COMPLETE+"=2":"")+" and i." + KEY_CATEGORYID + "="+categoryid+"\t\tORDER BY t.title ASC", new String[]{});
    }
    /**
     * Returns typeid 7 items that are linked through itemchild under the parent whose item id is
     * given. The INNER JOIN on itemtitle drops children that have no title in the current
     * language. The second alias c of the item table also requires the parent to exist as an item
     * row.
     */
    public Cursor fetchVideos(int itemid) {
        return db.rawQuery("SELECT i."+KEY_ROWID+",i."+KEY_ITEMID+",t.title,t.description,i."+KEY_FILENAME+" FROM "+DB_TABLE+" i \t\t\t\t\t\tINNER JOIN itemtitle t \t\t\t\t\t\tON i."+KEY_ITEMID+"=t.itemid and t.languageid="+languageid+" \t\t\t\t\t\t\tINNER JOIN itemchild ic\t\t\t\t\t\t\tON ic.itemid=i."+KEY_ITEMID+"\t\t\t\t\t\t\t\tINNER JOIN "+DB_TABLE+" c\t\t\t\t\t\t\t\tON c."+KEY_ITEMID+"=ic."+KEY_PARENTITEMID+" and c."+KEY_ITEMID+"="+itemid+"\t\tWHERE i." + KEY_TYPEID + "=7 "+(cachemode?"and i."+KEY_COMPLETE+"=2":"")+"\t\tORDER BY t.title ASC", new String[]{});
    }

    /**
     * Rows with typeid 2 in one category. Attribute 1 is exposed as artist through a LEFT JOIN, so
     * it is NULL when the attribute is absent. Constant columns uri, imageuri and source (0) are
     * added so the cursor has the same columns as fetchCategoryItems.
     */
    public Cursor fetchAudioItems(int categoryid) {
        return db.rawQuery("SELECT i."+KEY_ROWID+",i."+KEY_ITEMID+",t.title,a.value as artist,i."+KEY_FILENAME+",null as uri,null as imageuri, 0 as source FROM "+DB_TABLE+" i \t\t\t\t\t\tINNER JOIN itemtitle t \t\t\t\t\t\tON i."+KEY_ITEMID+"=t.itemid and t.languageid="+languageid+" \t\t\t\t\t\t\tLEFT JOIN itemattribute a\t\t\t\t\t\t\tON a.itemid=i."+KEY_ITEMID+" AND a.attributeid=1 WHERE i." + KEY_TYPEID + "=2 "+(cachemode?"and i."+KEY_COMPLETE+"=2":"")+" and i." + KEY_CATEGORYID + "="+categoryid+" ORDER BY t.title ASC", new String[]{});
    }
    /**
     * Reads the categoryname table, not items. It returns the categories of one type in the
     * current language, with NULL uri and source 0 added as constant columns.
     */
    public Cursor fetchCategoryItems(int typeid) {
        return db.rawQuery("SELECT c."+KEY_ROWID+",c."+KEY_CATEGORYID+",c.name,null as uri,0 as source FROM categoryname c  WHERE  c.languageid="+languageid+" and c."+KEY_TYPEID+"="+typeid+" ORDER BY c.name ASC", new String[]{});
    }
    /**
     * Lists parent items that have at least one child of the given type, titled in the current
     * language. A parent with three matching children would otherwise appear three times; GROUP BY
     * on the parent id and title collapses it to one row. The parent's itemid is aliased as
     * categoryid so the column names match fetchCategoryItems.
     */
    public Cursor fetchGroupItems(int typeid) {
        Eventlog.Logerror(null, TAG, "typeid:"+typeid);
        Eventlog.Logerror(null, TAG, "languageid:"+languageid);
        return db.rawQuery("SELECT c."+KEY_ROWID+",c."+ KEY_ITEMID +" as "+KEY_CATEGORYID+",ct.title as name FROM "+DB_TABLE+" c \t\t\tINNER JOIN itemchild ic\t\t\tON ic."+ KEY_PARENTITEMID +"=c."+ KEY_ITEMID +"\t\t\t\tINNER JOIN "+DB_TABLE+" i\t\t\t\tON i."+ KEY_ITEMID +"=ic."+ KEY_ITEMID +" and i."+ KEY_TYPEID +"="+typeid+"\t\t\t\t\tINNER JOIN itemtitle ct\t\t\t\t\tON ct."+ KEY_ITEMID +"=c."+ KEY_ITEMID +" and ct.languageid="+languageid+" GROUP BY c."+ KEY_ITEMID +",ct.title ORDER BY ct.title ASC", new String[]{});
    }
    /**
     * Rows with typeid 8, where fileversion is exposed under the alias typeid. They sort by
     * attribute 2's value, then by title. Items that lack attribute 2 get a NULL sort key through
     * the LEFT JOIN, and SQLite places NULL first in ascending order. No cache-mode filter applies
     * here.
     */
    public Cursor fetchMenuItems() {
        return db.rawQuery("SELECT i."+KEY_ROWID+",i."+KEY_ITEMID+",t.title,i." + KEY_FILEVERSION + " as typeid FROM "+DB_TABLE+" i \t\t\t\t\t\tINNER JOIN itemtitle t \t\t\t\t\t\tON i."+KEY_ITEMID+"=t.itemid and t.languageid="+languageid+" \t\t\t\t\t\t\tLEFT JOIN itemattribute s\t\t\t\t\t\t\tON s.itemid=i."+KEY_ITEMID+" AND s.attributeid=2 WHERE i." + KEY_TYPEID + "=8  ORDER BY s.value ASC, t.title ASC", new String[]{});
    }

    /**
     * Rows with typeid 3 in one category. The condition complete=3 applies whether or not cache
     * mode is on. Attribute 3 is exposed as packagename and is NULL when absent.
     */
    public Cursor fetchGameItems(int categoryid) {
        return db.rawQuery("SELECT i."+KEY_ROWID+",i."+KEY_ITEMID+",t.title,t.description,p.value as packagename,i."+KEY_FILENAME+" FROM "+DB_TABLE+" i \t\t\t\t\t\tINNER JOIN itemtitle t \t\t\t\t\t\tON i."+KEY_ITEMID+"=t.itemid and t.languageid="+languageid+" \t\t\t\t\t\t\tLEFT JOIN itemattribute p\t\t\t\t\t\t\tON p.itemid=i."+KEY_ITEMID+" AND p.attributeid=3 WHERE i."+KEY_TYPEID+"=3 and i."+KEY_COMPLETE+"=3 and i."+KEY_CATEGORYID+"="+categoryid+" ORDER BY t.title ASC", new String[]{});
    }

    /**
     * Rows with typeid 4 in one category. The INNER JOIN keeps only items titled in the current
     * language, and no cache-mode filter is applied.
     */
    public Cursor fetchNews(int categoryid) {
        return db.rawQuery("SELECT i."+KEY_ROWID+",i."+KEY_ITEMID+",t.title,t.description,i."+KEY_FILENAME+" FROM "+DB_TABLE+" i \t\t\t\t\t\tINNER JOIN itemtitle t \t\t\t\t\t\tON i."+KEY_ITEMID+"=t.itemid and t.languageid="+languageid+"  WHERE i." + KEY_TYPEID + "=4 and i." + KEY_CATEGORYID + "="+categoryid+" ORDER BY t.title ASC", new String[]{});
    }

    /**
     * Same join pattern as fetchVideos, applied to typeid 11: the children of the given parent
     * that have a title in the current language.
     */
    public Cursor fetchPictures(int itemid) {
        return db.rawQuery("SELECT i."+KEY_ROWID+",i."+KEY_ITEMID+",t.title,t.description,i."+KEY_FILENAME+" FROM "+DB_TABLE+" i \t\t\t\t\t\tINNER JOIN itemtitle t \t\t\t\t\t\tON i."+KEY_ITEMID+"=t.itemid and t.languageid="+languageid+" \t\t\t\t\t\t\tINNER JOIN itemchild ic\t\t\t\t\t\t\tON ic.itemid=i."+KEY_ITEMID+"\t\t\t\t\t\t\t\tINNER JOIN "+DB_TABLE+" c\t\t\t\t\t\t\t\tON c."+KEY_ITEMID+"=ic."+KEY_PARENTITEMID+" and c."+KEY_ITEMID+"="+itemid+"\t\tWHERE i." + KEY_TYPEID + "=11 "+(cachemode?"and i."+KEY_COMPLETE+"=2":"")+"\t\tORDER BY t.title ASC", new String[]{});
    }

    /**
     * Returns every row's identity, version, file state and error count, with no filter or order.
     */
    public Cursor fetchItems() {
        return db.rawQuery("SELECT itemid,version,complete,fileversion,filename,parentitemid,filehash,itemuid,errorcount FROM " + DB_TABLE, new String[]{});
    }

    /**
     * Returns every column of every item row. If the query throws, the stack trace is printed and
     * the method returns null, so callers must check for null before using the cursor.
     */
    public Cursor fetchDump() {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM "+DB_TABLE, new String[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same pattern as fetchDump, applied to the devicegroupitem table.
     */
    public Cursor fetchGroupitemDump() {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM "+"devicegroupitem", new String[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }
    /**
     * Maps a row's _id to its itemid. It returns 0 when no row has that _id or when the query
     * throws.
     */
    public int getItemid(long id) {
        int itemid = 0;
        Cursor c = null;
        try {
            c = db.query(DB_TABLE, new String[]{KEY_ITEMID}, "_id=?", new String[]{id + ""}, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                itemid = c.getInt(c.getColumnIndex(KEY_ITEMID));
            }
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "getPackagename()", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return itemid;
    }

    /**
     * Returns the filename of the first row with this item id. It returns null when there is no
     * row, when the stored value is NULL, or when the query fails.
     */
    public String getFilename(int itemid) {
        String filename = null;
        Cursor c = null;
        try {
            c = db.query(DB_TABLE, new String[]{KEY_FILENAME}, KEY_ITEMID + "=?", new String[]{itemid + ""}, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                filename = c.getString(c.getColumnIndex(KEY_FILENAME));
            }
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "getPackagename()", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return filename;
    }

    /**
     * Looks the hash up by filename, not by item id. The concatenation with "" turns a null
     * filename into the text "null", which is then bound as an ordinary string.
     */
    public String getFilehash(String filename) {
        String filehash = null;
        Cursor c = null;
        try {
            c = db.query(DB_TABLE, new String[]{KEY_FILEHASH}, KEY_FILENAME + "=?", new String[]{filename + ""}, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                filehash = c.getString(c.getColumnIndex(KEY_FILEHASH));
            }
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "getFilehash()", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return filehash;
    }

    /**
     * Returns the item id of the first row with this uid, or 0 when none is found. fetchId runs
     * the same lookup but returns a cursor.
     */
    public int getItemid(String itemuid) {
        int itemid = 0;
        Cursor c = null;
        try {
            c = db.query(DB_TABLE, new String[]{KEY_ITEMID}, KEY_ITEMUID + "=?", new String[]{itemuid + ""}, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                itemid = c.getInt(c.getColumnIndex(KEY_ITEMID));
            }
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "getItemid()", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return itemid;
    }

    /**
     * Joins attribute 3 onto the item and returns its value from column 0. It returns null when
     * the item lacks the attribute or the query fails.
     */
    public String getPackagename(int itemid) {
        String packagename = null;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT p.value FROM " + DB_TABLE + " i \t\t\t\t\t\tINNER JOIN itemattribute p \t\t\t\t\t\tON i." + KEY_ITEMID + "=p.itemid and p.attributeid=3 WHERE i." + KEY_ITEMID + "=?", new String[]{String.valueOf(itemid)});
            if (c.getCount() > 0) {
                c.moveToFirst();
                packagename = c.getString(0);
            }
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "getPackagename()", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return packagename;
    }

    /**
     * Builds the playback rows for one device-group slot, ordered by the group item's Sequence.
     * For each setting, a value stored on the group item takes precedence over the item's
     * attribute for length (attribute 10, then the item's length column), start (8), end (9),
     * repeat (17) and weight (209). For repeatmax (18) and repeatdelay (19), the item-level value
     * is checked first. Dynamic, filler, godmode and fullscreen come only from item attributes,
     * and each setting falls back to 0. lastplayed is the latest start in usage for the item, or
     * NULL if the item has never been played.
     */
    public Cursor fetchDevicegroupitems(int slot) {
        Eventlog.Logerror(null, TAG, "SLOT:" + slot);
        // The checksum adds itemid, version and fileversion to the attribute row ids used for
        // length, start, end, fullscreen, dynamic and the item-level repeat, repeatmax,
        // repeatdelay, filler, godmode and weight. Example: item 5, version 2, fileversion 3, one
        // length attribute row with id 40 and nothing else gives 5+2+3+40 = 50. In cache mode the
        // cachemode condition sits inside the INNER JOIN's ON clause, so items with complete≠2 and
        // fileversion≠0 drop out of the slot entirely.
        return db.rawQuery("SELECT gi.devicegroupitemid,                        i."+KEY_ITEMID+",i."+KEY_PARENTITEMID+",\t\t\t\t\t\ti."+KEY_FILENAME+",\t\t\t\t\t\ti."+KEY_TYPEID+",\t\t\t\t\t\tcoalesce(dgd.value,d.value,i."+KEY_LENGTH+") as lenght,\t\t\t\t\t\tcoalesce(dgstart.value,start.value) as start,\t\t\t\t\t\tcoalesce(dgend.value,end.value) as end,\t\t\t\t\t\tu.start as lastplayed,\t\t\t\t\t\t(i."+KEY_ITEMID+"+i."+KEY_VERSION+"+i."+KEY_FILEVERSION+"+coalesce(dgd.devicegroupitemattributeid,d.itemattributeid,0) + coalesce(dgstart.devicegroupitemattributeid,start.itemattributeid,0) + coalesce(dgend.devicegroupitemattributeid,end.itemattributeid,0) + coalesce(fullscreen.itemattributeid,0) + coalesce(dynamic.itemattributeid,0) + coalesce(repeat.itemattributeid,0) + coalesce(repeatmax.itemattributeid,0) + coalesce(repeatdelay.itemattributeid,0) + coalesce(filler.itemattributeid,0) + coalesce(godmode.itemattributeid,0) + coalesce(weight.itemattributeid,0)) as checksum, \t\t\t\t\t\tcoalesce(repeatic.value, repeat.value, 0) as repeat,\t\t\t\t\t\tcoalesce(weightic.value, weight.value,0) as weight,\t\t\t\t\t\tcoalesce(repeatmax.value,repeatmaxic.value,0) as repeatmax,\t\t\t\t\t\tcoalesce(repeatdelay.value,repeatdelayic.value,0) as repeatdelay,\t\t\t\t\t\tcoalesce(dynamic.value,0) as dynamic,\t\t\t\t\t\tcoalesce(filler.value,0) as filler,\t\t\t\t\t\tcoalesce(godmode.value,0) as godmode,                       i."+KEY_FILEVERSION+",                       i."+KEY_FILEHASH+",                       i."+KEY_ITEMUID+",                       i."+KEY_ERRORCOUNT+",                       i."+KEY_SIZE+",\t\t\t\t\t\tcoalesce(fullscreen.value,0) as fullscreen\t\t\t\tFROM devicegroupitem gi \tINNER JOIN item i \tON i."+KEY_ITEMID+"=gi."+KEY_ITEMID+" " +(cachemode?" and (i." + KEY_COMPLETE + "=2 or i." + KEY_FILEVERSION + "=0) ":"")+"\t\tLEFT JOIN devicegroupitemattribute dgd \t\tON dgd.devicegroupitemid=gi.devicegroupitemid and dgd.attributeid=10 \t\tLEFT JOIN itemattribute d \t\tON d.itemid=i."+KEY_ITEMID+" and d.attributeid=10 \t\t    LEFT JOIN devicegroupitemattribute dgstart \t\t    ON dgstart.devicegroupitemid=gi.devicegroupitemid and dgstart.attributeid=8 \t\t\tLEFT JOIN itemattribute start \t\t\tON start.itemid=i."+KEY_ITEMID+" and start.attributeid=8 \t\t        LEFT JOIN devicegroupitemattribute dgend \t\t        ON dgend.devicegroupitemid=gi.devicegroupitemid and dgend.attributeid=9 \t\t\t\tLEFT JOIN itemattribute end \t\t\t\tON end.itemid=i."+KEY_ITEMID+" and end.attributeid=9 \t\t\t\t\tLEFT JOIN (select itemid,max(start) as start from usage group by itemid) u \t\t\t\t\tON u.itemid=i."+KEY_ITEMID+" \t\t\t\t\t\tLEFT JOIN itemattribute repeat \t\t\t\t\t\tON repeat.itemid=i."+KEY_ITEMID+" and repeat.attributeid=17 \t\t\t    \t\tLEFT JOIN devicegroupitemattribute repeatic \t\t\t\t    \tON repeatic.devicegroupitemid=gi.devicegroupitemid and repeatic.attributeid=17 \t\t\t\t\t\t\tLEFT JOIN itemattribute repeatmax \t\t\t\t\t\t\tON repeatmax.itemid=i."+KEY_ITEMID+" and repeatmax.attributeid=18 \t\t\t\t\t\tLEFT JOIN itemattribute weight \t\t\t\t\t\tON weight.itemid=i."+KEY_ITEMID+" and weight.attributeid=209 \t\t\t    \t\tLEFT JOIN devicegroupitemattribute weightic \t\t\t\t    \tON weightic.devicegroupitemid=gi.devicegroupitemid and weightic.attributeid=209 \t\t\t\t\t\t\t\tLEFT JOIN itemattribute repeatdelay \t\t\t\t\t\t\t\tON repeatdelay.itemid=i."+KEY_ITEMID+" and repeatdelay.attributeid=19 \t\t\t\t\t\t\tLEFT JOIN devicegroupitemattribute repeatmaxic \t\t\t\t\t\t\tON repeatmaxic.devicegroupitemid=gi.devicegroupitemid and repeatmaxic.attributeid=18 \t\t\t\t\t\t\t\tLEFT JOIN devicegroupitemattribute repeatdelayic \t\t\t\t\t\t\t\tON repeatdelayic.devicegroupitemid=gi.devicegroupitemid and repeatdelayic.attributeid=19 \t\t\t\t\t\t\t\tLEFT JOIN itemattribute filler \t\t\t\t\t\t\t\tON filler.itemid=i."+KEY_ITEMID+" and filler.attributeid=20 \t\t\t\t\t\t\t\t\tLEFT JOIN itemattribute dynamic \t\t\t\t\t\t\t\t\tON dynamic.itemid=i."+KEY_ITEMID+" and dynamic.attributeid=30 \t\t\t\t\t\t\t\t\t\tLEFT JOIN itemattribute fullscreen \t\t\t\t\t\t\t\t\t\tON fullscreen.itemid=i."+KEY_ITEMID+" and fullscreen.attributeid=29    \t\t\t\t\t\t\t\t\t\tLEFT JOIN itemattribute godmode \t    \t\t\t\t\t\t\t\t\tON godmode.itemid=i."+KEY_ITEMID+" and godmode.attributeid=133 WHERE gi.slot=? ORDER BY gi.Sequence", new String[]{"" + slot});
    }

    /**
     * Lists the children of one parent item in itemchild sequence order, with the same cache-mode
     * join filter as fetchDevicegroupitems. Length comes from the child link's attribute 10,
     * falling back to the item's length column. Start and end are returned three ways: from the
     * child link, from the item and from the parent item. Repeat and weight prefer the child
     * link's value; repeatmax, repeatdelay and filler prefer the item's value. Fullscreen comes
     * only from the child link.
     */
    public Cursor fetchPlaylistItems(int itemid) {
        // The checksum sums itemid, version and fileversion with the attribute row ids for the
        // child-level length, start, end and fullscreen, the item and parent start and end, and
        // the item-level repeat, repeatmax, repeatdelay, filler, godmode and weight. A change to
        // any of those rows or versions changes the sum.
        return db.rawQuery("SELECT i."+KEY_ITEMID+",i."+KEY_PARENTITEMID+",\t\t\t\t\t\ti."+KEY_FILENAME+",\t\t\t\t\t\ti."+KEY_TYPEID+",\t\t\t\t\t\tcoalesce(d.value,i."+KEY_LENGTH+") as lenght,\t\t\t\t\t\tstart.value as start,\t\t\t\t\t\titemstart.value as itemstart,\t\t\t\t\t\tparentstart.value as parentstart,\t\t\t\t\t\tend.value as end,\t\t\t\t\t\titemend.value as itemend,\t\t\t\t\t\tparentend.value as parentend,\t\t\t\t\t\tu.start as lastplayed,\t\t\t\t\t\tic.itemchildid,\t\t\t\t\t\t(i."+KEY_ITEMID+"+i."+KEY_VERSION+"+i."+KEY_FILEVERSION+"+coalesce(d.itemchildattributeid,0)+coalesce(start.itemchildattributeid,0)+coalesce(end.itemchildattributeid,0)+coalesce(itemend.itemattributeid,0)+coalesce(parentend.itemattributeid,0)+coalesce(itemstart.itemattributeid,0)+coalesce(parentstart.itemattributeid,0) + coalesce(fullscreen.itemchildattributeid,0) + coalesce(repeat.itemattributeid,0) + coalesce(repeatmax.itemattributeid,0) + coalesce(repeatdelay.itemattributeid,0) + coalesce(filler.itemattributeid,0) + coalesce(godmode.itemattributeid,0) + coalesce(weight.itemattributeid,0)) as checksum, \t\t\t\t\t\tcoalesce(repeatic.value, repeat.value, 0) as repeat,\t\t\t\t\t\tcoalesce(weightic.value, weight.value,0) as weight,\t\t\t\t\t\tcoalesce(repeatmax.value,repeatmaxic.value,0) as repeatmax,\t\t\t\t\t\tcoalesce(repeatdelay.value,repeatdelayic.value,0) as repeatdelay,                       i."+KEY_FILEVERSION+",                       i."+KEY_FILEHASH+",                       i."+KEY_ITEMUID+",                       i."+KEY_ERRORCOUNT+",                       i."+KEY_SIZE+",\t\t\t\t\t\tcoalesce(fullscreen.value,0) as fullscreen,\t\t\t\t\t\tcoalesce(filler.value,filleric.value,0) as filler,\t\t\t\t\t\tcoalesce(godmode.value,0) as godmode\t\t\t\tFROM itemchild ic \tINNER JOIN item i \tON ic."+KEY_ITEMID+"=i."+KEY_ITEMID+" " +(cachemode?" and (i." + KEY_COMPLETE + "=2 or i." + KEY_FILEVERSION + "=0) ":"")+"\t\tLEFT JOIN itemchildattribute d \t\tON d."+KEY_ITEMID+"=i."+KEY_ITEMID+" and ic.itemchildid=d.itemchildid and d.attributeid=10 \t\t\tLEFT JOIN itemchildattribute start \t\t\tON start."+KEY_ITEMID+"=i."+KEY_ITEMID+" and ic.itemchildid=start.itemchildid and start.attributeid=8 \t\t\tLEFT JOIN itemattribute itemstart \t\t\tON itemstart."+KEY_ITEMID+"=i."+KEY_ITEMID+" and itemstart.attributeid=8 \t\t\tLEFT JOIN itemattribute parentstart \t\t\tON parentstart.itemid=ic."+KEY_PARENTITEMID+" and parentstart.attributeid=8 \t\t\t\tLEFT JOIN itemchildattribute end \t\t\t\tON end."+KEY_ITEMID+"=i."+KEY_ITEMID+" and ic.itemchildid=end.itemchildid and end.attributeid=9 \t\t\t\tLEFT JOIN itemattribute itemend \t\t\t\tON itemend."+KEY_ITEMID+"=i."+KEY_ITEMID+" and itemend.attributeid=9 \t\t\t\tLEFT JOIN itemattribute parentend \t\t\t\tON parentend.itemid=ic."+KEY_PARENTITEMID+" and parentend.attributeid=9 \t\t\t\t\tLEFT JOIN (select itemid,max(start) as start from usage group by itemid) u \t\t\t\t\tON u.itemid=i."+KEY_ITEMID+" \t\t\t\t\t\tLEFT JOIN itemattribute repeat \t\t\t\t\t\tON repeat.itemid=i."+KEY_ITEMID+" and repeat.attributeid=17 \t\t\t    \t\tLEFT JOIN itemchildattribute repeatic \t\t\t\t    \tON repeatic.itemid=i."+KEY_ITEMID+" and repeatic.itemchildid=ic.itemchildid and repeatic.attributeid=17 \t\t\t\t\t\tLEFT JOIN itemattribute weight \t\t\t\t\t\tON weight.itemid=i."+KEY_ITEMID+" and weight.attributeid=209 \t\t\t    \t\tLEFT JOIN itemchildattribute weightic \t\t\t\t    \tON weightic.itemid=i."+KEY_ITEMID+" and weightic.itemchildid=ic.itemchildid and weightic.attributeid=209 \t\t\t\t\t\t\tLEFT JOIN itemchildattribute repeatmaxic \t\t\t\t\t\t\tON repeatmaxic.itemid=i."+KEY_ITEMID+" and ic.itemchildid=repeatmaxic.itemchildid and repeatmaxic.attributeid=18 \t\t\t\t\t\t\t\tLEFT JOIN itemchildattribute repeatdelayic \t\t\t\t\t\t\t\tON repeatdelayic.itemid=i."+KEY_ITEMID+" and ic.itemchildid=repeatdelayic.itemchildid and repeatdelayic.attributeid=19 \t\t\t\t\t\t\tLEFT JOIN itemattribute repeatmax \t\t\t\t\t\t\tON repeatmax.itemid=i."+KEY_ITEMID+" and repeatmax.attributeid=18 \t\t\t\t\t\t\t\tLEFT JOIN itemattribute repeatdelay \t\t\t\t\t\t\t\tON repeatdelay.itemid=i."+KEY_ITEMID+" and repeatdelay.attributeid=19 \t\t\t\t\t\t\t\t\tLEFT JOIN itemattribute dynamic \t\t\t\t\t\t\t\t\tON dynamic.itemid=i."+KEY_ITEMID+" and dynamic.attributeid=30 \t    \t\t\t\t\t\t\t\tLEFT JOIN itemattribute filler \t\t    \t\t\t\t\t\t\tON filler.itemid=i."+KEY_ITEMID+" and filler.attributeid=20 \t    \t\t\t\t\t\t\t\tLEFT JOIN itemchildattribute filleric \t\t    \t\t\t\t\t\t\tON filleric.itemid=i."+KEY_ITEMID+" and filleric.itemchildid=ic.itemchildid and filleric.attributeid=20 \t\t\t    \t\t\t\t\t\t\tLEFT JOIN itemchildattribute fullscreen \t\t\t\t    \t\t\t\t\t\tON fullscreen.itemchildid=ic.itemchildid and fullscreen.attributeid=29    \t\t\t    \t\t\t\t\t\t\tLEFT JOIN itemattribute godmode \t    \t\t\t    \t\t\t\t\t\tON godmode.itemid=i."+KEY_ITEMID+" and godmode.attributeid=133 WHERE ic."+KEY_PARENTITEMID+"=? ORDER BY ic.sequence", new String[]{String.valueOf(itemid)});
    }

    /**
     * Chooses one attribute source. If itemchildid is positive, it reads child-link attributes
     * together with the item's own attributes. Otherwise, if groupitemid is positive, it reads
     * device-group attributes together with the item's own. Otherwise, if itemid is positive, it
     * reads only the item's attributes. If all three ids are 0 or negative, it logs and returns
     * null. An attributeid of 0 drops the attribute filter, so every attribute comes back.
     */
    private Cursor getAttribute(int attributeid, int itemid, int itemchildid, int groupitemid) {
        Cursor items = null;
        String sql;
        String attrib;
        if (itemchildid > 0) {
            // The attribute id is concatenated as an int literal. The same fragment is appended to
            // both halves of the union so that each source is filtered alike.
            attrib = attributeid > 0 ? " and attributeid=" + attributeid : "";
            // The child-link row id is aliased itemattributeid so both halves share the column
            // names itemattributeid, value and attributeid. UNION drops rows that are identical
            // across all three columns, so the same value stored on both the link and the item
            // still appears twice, because the row ids differ.
            sql = "SELECT itemchildattributeid as itemattributeid, value, attributeid FROM itemchildattribute WHERE itemchildid=?" + attrib + " UNION SELECT itemattributeid,value, attributeid FROM itemattribute WHERE itemid=?" + attrib;
            // Bind order follows the placeholders: the child-link id for the first select, then
            // the item id for the second.
            items = db.rawQuery(sql, new String[]{String.valueOf(itemchildid), String.valueOf(itemid)});
        } else if (groupitemid > 0) {
            attrib = attributeid > 0 ? " and attributeid=" + attributeid : "";
            // Same union as the child-link branch, with the device-group attribute row id renamed
            // to itemattributeid.
            sql = "SELECT devicegroupitemattributeid as itemattributeid,value, attributeid FROM devicegroupitemattribute WHERE devicegroupitemid=?" + attrib + " UNION SELECT itemattributeid,value, attributeid FROM itemattribute WHERE itemid=?" + attrib;
            items = db.rawQuery(sql, new String[]{String.valueOf(groupitemid), String.valueOf(itemid)});
        } else if (itemid > 0) {
            attrib = attributeid > 0 ? " and attributeid=" + attributeid : "";
            sql = "SELECT itemattributeid,value, attributeid FROM itemattribute WHERE itemid=?" + attrib;
            items = db.rawQuery(sql, new String[]{String.valueOf(itemid)});
        }else{
            Eventlog.Logerror(1, TAG, "attribute=" + attributeid, "no data requested");
            return null;
        }
        return items;
    }

    /**
     * The template that most attribute getters below follow: getAttribute with a fixed id (here
     * 4), then the cursor is moved to its first row and returned when it has rows. An empty cursor
     * is closed and null is returned, and null is also returned when getAttribute gave null
     * because all three ids were non-positive. A returned cursor stays open for the caller to
     * close.
     */
    public Cursor fetchItemGPSCoordinates(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(4, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Uses attribute 108 and adds INFO-level logging of all three ids for both the found and the
     * not-found case, which helps trace which source supplied a trigger.
     */
    public Cursor fetchItemManualTrigger(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(108, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemManualTrigger FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemManualTrigger NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }

    /**
     * Attribute 163, with the same found/not-found logging as fetchItemManualTrigger.
     */
    public Cursor fetchItemAnyTouchTrigger(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(163, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemAnyTouchTrigger FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemAnyTouchTrigger NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }

    /**
     * Attribute 164, following the logging template.
     */
    public Cursor fetchItemTouchTrigger(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(164, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemTouchTrigger FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemTouchTrigger NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }

    /**
     * Attribute 165, following the logging template.
     */
    public Cursor fetchItemBeaconTrigger(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(165, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemBeaconTrigger FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemBeaconTrigger NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }

    /**
     * Attribute 189, following the logging template.
     */
    public Cursor fetchItemWSIoTStatus(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(189, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemWSIoTStatus FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemWSIoTStatus NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }

    /**
     * Attribute 109. Unlike the neighbouring trigger getters, it writes no log entry.
     */
    public Cursor fetchItemWebhookTrigger(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(109, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Attribute 153, without logging.
     */
    public Cursor fetchItemNfcTrigger(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(153, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Attribute 150, following the logging template.
     */
    public Cursor fetchItemDatamaster(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(150, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemDatamaster FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemDatamaster NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }

    /**
     * Attribute 161, with found/not-found logging.
     */
    public Cursor fetchItemDontcrop(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(161, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemDontcrop FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemDontcrop NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }

    /**
     * Attribute 162, with found/not-found logging.
     */
    public Cursor fetchItemDispmatch(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(162, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemDispmatch FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemDispmatch NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }

    /**
     * Attribute 167, with found/not-found logging.
     */
    public Cursor fetchItemEffect(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(167, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemEffect FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemEffect NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }

    /**
     * Attribute 205, with found/not-found logging.
     */
    public Cursor fetchItemSwitchEffect(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(205, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemScreenEffect FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemScreenEffect NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }

    /**
     * Attribute 23, with found/not-found logging.
     */
    public Cursor fetchItemPlayorder(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(23, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemPlayorder FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemPlayorder NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }

    /**
     * Attribute 160. The cursor may hold several rows, one per stored value, and it is positioned
     * on the first of them.
     */
    public Cursor fetchItemSlideshowimages(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(160, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemSlideshowimages FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemSlideshowimages NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }
    /**
     * Attribute 168, following the same pattern as fetchItemSlideshowimages.
     */
    public Cursor fetchItemSlideshowimagesWithInfo(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(168, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                Eventlog.Logerror(Log.INFO, TAG, "fetchItemSlideshowimagesWithInfo FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(Log.INFO, TAG, "fetchItemSlideshowimagesWithInfo NOT FOUND itemid:"+itemid+" itemchildid:"+itemchildid+" devicegroupitemid:"+groupitemid);
        return null;
    }
    /**
     * Attribute 156, without logging.
     */
    public Cursor getItemAudioTrackOnly(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(156, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }
    
    /**
     * Attribute 110, without logging.
     */
    public Cursor fetchItemScheduledTrigger(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(110, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Reads attribute 11, the same id as getItemUrl. The difference is that this method positions
     * the cursor on the first row before returning it.
     */
    public Cursor getItemUri(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(11, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Attribute 16.
     */
    public Cursor fetchItemClock(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(16, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Attribute 59.
     */
    public Cursor fetchItemClockAnalog(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(59, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Attribute 152.
     */
    public Cursor getItemInputsource(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(152, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }
    /**
     * Attribute 13.
     */
    public Cursor getItemWeatherLocation(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(13, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Attribute 137.
     */
    public Cursor getItempostertemplate(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(137, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }
    /**
     * Attribute 127.
     */
    public Cursor getItemtabledata(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(127, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Attribute 44.
     */
    public Cursor getItemWeatherIconset(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(44, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Attribute 12.
     */
    public Cursor getItemWeatherTempunit(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(12, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Attribute 11, returned without moveToFirst. The cursor is still before its first row, so the
     * caller must call moveToFirst or moveToNext before reading.
     */
    public Cursor getItemUrl(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(11, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                return c;
            }
            c.close();
        }
        return null;
    }
    /**
     * Attribute 53, left unpositioned like getItemUrl.
     */
    public Cursor getItemUrlBehaviour(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(53, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Attribute 208, left unpositioned.
     */
    public Cursor getItemUrlCustomheader(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(208, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                return c;
            }
            c.close();
        }
        return null;
    }

    /**
     * Attribute 54, left unpositioned. It logs the row count when rows exist, and logs null when
     * none exist or getAttribute returned null.
     */
    public Cursor getItemUrlDesktopmode(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(54, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c != null && c.getCount() > 0) {
                Eventlog.Logerror(null, TAG, "getItemUrlDesktopmode u.getCount():" + c.getCount());
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(null, TAG, "getItemUrlDesktopmode u.getCount(): null");
        return null;
    }

    /**
     * Attribute 55, with the same unpositioned return and count logging as getItemUrlDesktopmode.
     */
    public Cursor getItemUrlAction(int itemid, int itemchildid, int groupitemid) {
        Cursor c = getAttribute(55, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c != null && c.getCount() > 0) {
                Eventlog.Logerror(null, TAG, "getItemUrlAction u.getCount():" + c.getCount());
                return c;
            }
            c.close();
        }
        Eventlog.Logerror(null, TAG, "getItemUrlAction u.getCount():null");
        return null;
    }

    /**
     * Queries the inheritance column of one child link. When no row exists, moveToFirst fails and
     * the read throws; that exception is caught and logged, and the cursor is closed in every
     * path.
     */
    public boolean getItemchildInheritance(int itemchildid) {
        Cursor u = null;
        try {
            String sql = "SELECT inheritance FROM itemchild ic WHERE itemchildid=? ";
            u = db.rawQuery(sql, new String[]{String.valueOf(itemchildid)});
            u.moveToFirst();
            // the value is read but not used; the result is always false
            u.getInt(u.getColumnIndex("inheritance"));
        } catch (Exception e) {
            Eventlog.Logerror(0, TAG, "getItemchildInheritance()", e.getMessage());
        } finally {
            if (u != null) {
                u.close();
            }
        }
        return false;
    }

    /**
     * Returns attribute 22 as an int from the first row, or 0 when no row exists or all ids were
     * non-positive. The cursor is always closed here, so the caller receives only the number.
     */
    public int getDesiredDuration(int itemid, int itemchildid, int groupitemid) {
        int duration = 0;
        Cursor c = getAttribute(22, itemid, itemchildid, groupitemid);
        if (c != null) {
            if (c.getCount() > 0) {
                // A fresh cursor sits before its first row, so moveToNext lands on row 0, the same
                // row moveToFirst would reach.
                c.moveToNext();
                duration = c.getInt(c.getColumnIndex("value"));
            }
            c.close();
        }
        return duration;
    }

    /**
     * Attribute 14, returned positioned on the first row.
     */
    public Cursor getItemRssCounter(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(14, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 27.
     */
    public Cursor getItemPadding(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(27, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 26. The log reads column 1, which is value in every getAttribute query, as an int.
     */
    public Cursor getItemPlaysAtRow(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(26, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                Eventlog.Logerror(null, TAG, "plagetItemPlaysAtRow:" + u.getInt(1));
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 33, logging column 1 in the same way as getItemPlaysAtRow.
     */
    public Cursor getItemShowAtOnce(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(33, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                Eventlog.Logerror(null, TAG, "getItemShowsAtOnce:" + u.getInt(1));
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 25.
     */
    public Cursor getItemFooterImages(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(25, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }
    /**
     * Attribute 136.
     */
    public Cursor getItemSubtitles(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(136, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 154.
     */
    public Cursor getItemAudiotracks(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(154, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 24.
     */
    public Cursor getItemHeaderImages(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(24, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 32.
     */
    public Cursor getItemBackgroundImages(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(32, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 34.
     */
    public Cursor getItemTitleField(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(34, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 35.
     */
    public Cursor getItemMessageField(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(35, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 36.
     */
    public Cursor getItemImageField(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(36, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 37.
     */
    public Cursor getItemBackgroundField(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(37, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 31.
     */
    public Cursor getItemFilterField(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(31, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 105.
     */
    public Cursor getItemAudioVolume(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(105, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 56.
     */
    public Cursor getItemTheme(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(56, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 58.
     */
    public Cursor getItemThemeColor(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(58, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 60.
     */
    public Cursor getItemThemeColorSecondary(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(60, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 61.
     */
    public Cursor getItemThemeColorText(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(61, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 45.
     */
    public Cursor getItemHeadertext(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(45, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 47.
     */
    public Cursor getItemHeaderbgcolor(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(47, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 49.
     */
    public Cursor getItemFootertext(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(49, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 51.
     */
    public Cursor getItemFooterbgcolor(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(51, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 46.
     */
    public Cursor getItemHeadertextField(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(46, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 48.
     */
    public Cursor getItemHeaderbgcolorField(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(48, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 50.
     */
    public Cursor getItemFootertextField(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(50, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 52.
     */
    public Cursor getItemFooterbgcolorField(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(52, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 15.
     */
    public Cursor getItemRefresh(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(15, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 132.
     */
    public Cursor getItemFramerate(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(132, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 135.
     */
    public Cursor getItemInfinite(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(135, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }
    /**
     * Attribute 210.
     */
    public Cursor getItemPlayercontrols(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(210, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 176.
     */
    public Cursor getItemLanguage(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(176, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                u.moveToFirst();
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 7, returned unpositioned, so the caller can iterate every row from the start with
     * moveToNext.
     */
    public Cursor fetchItemTimezones(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(7, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Passing 0 makes getAttribute omit the attribute filter. The cursor therefore holds every
     * attribute of the chosen sources, with attributeid as a column for telling them apart, and is
     * returned unpositioned.
     */
    public Cursor fetchItemAttributes(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(0, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Attribute 38, returned unpositioned.
     */
    public Cursor fetchItemWalldeviceUID(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(38, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                return u;
            }
            u.close();
        }
        return null;
    }
    /**
     * Attribute 39, returned unpositioned.
     */
    public Cursor fetchItemWallslot(int itemid, int itemchildid, int groupitemid) {
        Cursor u = getAttribute(39, itemid, itemchildid, groupitemid);
        if (u != null) {
            if (u.getCount() > 0) {
                return u;
            }
            u.close();
        }
        return null;
    }

    /**
     * Returns the version of the first row with this item id. It returns 0 when there is no row or
     * the query throws, so a caller cannot tell a stored 0 from a missing item.
     */
    public int getItemVersion(int itemid) {
        int version = 0;
        Cursor u = null;
        try {
            u = db.rawQuery("SELECT version FROM "+DB_TABLE+" WHERE itemid=?", new String[]{String.valueOf(itemid)});
            if (u.getCount() > 0) {
                u.moveToFirst();
                version = u.getInt(0);
            }
        } catch(Exception e) {
            Eventlog.Logerror(0, TAG, "getItemVersion()", e.getMessage());
        } finally {
            if (u != null) {
                u.close();
            }
        }
        return version;
    }
    /**
     * Returns typeid in the same way, with 0 meaning a missing item, a stored 0 or a failed query.
     */
    public int getItemType(int itemid) {
        int type = 0;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT typeid FROM "+DB_TABLE+"  WHERE itemid=?", new String[]{String.valueOf(itemid)});
            if (c.getCount() > 0) {
                c.moveToFirst();
                type = c.getInt(0);
            }
        } catch(Exception e) {
            Eventlog.Logerror(0, TAG, "getItemVersion()", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return type;
    }
    /**
     * Counts rows with this item id and reports true when the count is at least one. A query error
     * leaves the count at 0 and is reported as false.
     */
    public boolean ItemExists(int itemid) {
        Cursor c = null;
        int count=0;
        try {
            c = db.query(DB_TABLE, null, KEY_ITEMID + "=?", new String[]{String.valueOf(itemid)}, null, null, null);
            count = c.getCount();
        } catch(Exception e) {
            Eventlog.Logerror(0, TAG, "ItemExists()", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (count > 0) {
            return true;
        }
        return false;
    }
    /**
     * Returns fileversion, or 0 when the item is missing or the query fails.
     */
    public int getItemFileversion(int itemid) {
        int fileversion = 0;
        Cursor c = null;
        try {
            c = db.query(DB_TABLE, new String[]{KEY_FILEVERSION}, KEY_ITEMID + "=?", new String[]{String.valueOf(itemid)}, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                fileversion = c.getInt(0);
            }
        } catch(Exception e) {
            Eventlog.Logerror(0, TAG, "getItemFilecomplete()", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return fileversion;
    }
    /**
     * Returns the complete column, or 0 when the item is missing or the query fails.
     */
    public int getItemFilecomplete(int itemid) {
        int complete = 0;
        Cursor c = null;
        try {
            c = db.query(DB_TABLE, new String[]{KEY_COMPLETE}, KEY_ITEMID + "=?", new String[]{String.valueOf(itemid)}, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                complete = c.getInt(0);
            }
        } catch(Exception e) {
            Eventlog.Logerror(0, TAG, "getItemFilecomplete()", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return complete;
    }

    /**
     * Routes a type id to its listing query. Types 1, 17, 2, 3 and 4 use the second argument as a
     * category id. Any other type returns null, so callers must check for null.
     */
    public Cursor getItems(int typeid, int categoryid) {
        Cursor mCursor;
        switch (typeid) {
            case 1:
                mCursor = fetchMovies(categoryid);
                break;
            case 17:
                mCursor = fetchTVstreams(categoryid);
                break;
            case 7:
                // For types 7 and 11, the second argument is passed on as the parent item id that
                // fetchVideos and fetchPictures match through itemchild.
                mCursor = fetchVideos(categoryid);
                break;
            case 2:
                mCursor = fetchAudioItems(categoryid);
                break;
            case 3:
                mCursor = fetchGameItems(categoryid);
                break;
            case 4:
                mCursor = fetchNews(categoryid);
                break;
            case 11:
                mCursor = fetchPictures(categoryid);
                break;
            default:
                return null;
        }
        return mCursor;
    }
    /**
     * Writes complete and fileversion together and logs the outcome. As with the other single-item
     * updates, it returns true only when exactly one row changed.
     */
    public Boolean updateFilecomplete(int itemid, int fileversion, int complete) {
        ContentValues args = new ContentValues();
        args.put(KEY_COMPLETE, complete);
        args.put(KEY_FILEVERSION, fileversion);
        int rc = db.update(DB_TABLE, args, KEY_ITEMID + "=?", new String[]{String.valueOf(itemid)});
        Eventlog.Logerror(null, TAG, "updateFilecomplete itemid:" + itemid + " fileversion:" + fileversion + " complete:" + complete + " result:" + (1 == rc));
        return 1 == rc;
    }
    /**
     * Updates complete alone and leaves fileversion untouched.
     */
    public Boolean updateFilecomplete(int itemid, int complete) {
        ContentValues args = new ContentValues();
        args.put(KEY_COMPLETE, complete);
        int rc = db.update(DB_TABLE, args, KEY_ITEMID + "=?", new String[]{String.valueOf(itemid)});
        Eventlog.Logerror(null, TAG, "updateFilecomplete itemid:" + itemid+" complete:" + complete + " result:" + (1 == rc));
        return 1 == rc;
    }
    /**
     * Sets complete back to 0 on every row whose complete is exactly 1 and returns how many rows
     * changed. Rows with any other complete value are left alone.
     */
    public int resetFilecomplete() {
        ContentValues args = new ContentValues();
        args.put(KEY_COMPLETE, 0);
        int rc = db.update(DB_TABLE, args, KEY_COMPLETE + "=1", null);
        return rc;
    }

    /**
     * Returns the sum of itemid plus version plus fileversion over the selected rows. The
     * selection is: rows without a file version, rows with typeid 3 and complete=3, and rows with
     * a file version; in cache mode, only the file-version rows with complete=2 count. Example
     * with cache mode off: rows (10,1,0) and (20,2,4) give 10+20 + 1+2 + 0+4 = 37. Any error is
     * logged and 0 is returned.
     */
    public long syncStatus() {
        // Without cache mode, the last condition is fileversion>0. Combined with fileversion=0, it
        // selects every row whose fileversion is non-negative and not NULL.
        String sql = "SELECT sum("+KEY_ITEMID+")+ sum("+KEY_VERSION+")+ sum("+KEY_FILEVERSION+") FROM "+DB_TABLE+" WHERE "+KEY_FILEVERSION+"=0 or (typeid=3 and complete=3) or " + (cachemode ? " (fileversion>0 and complete=2) ":"(fileversion>0)");
        Cursor c = null;
        long status = 0;
        try {
            c = db.rawQuery(sql,null);
            // An aggregate query always yields exactly one row, so moveToFirst succeeds even when
            // no rows match. In that case sum produces NULL.
            c.moveToFirst();
            status = c.getLong(0);
        } catch (Exception e){
            Eventlog.Logerror(0,TAG,"syncStatus()",e.getMessage());
        } finally {
            if (c!=null){
                c.close();
            }
        }
        return status;
    }
    /**
     * Keeps the row with the lowest rowid for each itemid and deletes the rest. Example: rows with
     * rowid 3 and 7 both holding itemid 12 leave only rowid 3.
     */
    public void RemoveDuplicates(){
        Cursor c = null;
        try{
            // Runs the same subquery as the delete first, but only to count the extra rows. When
            // none exist, nothing is deleted and nothing is logged.
            c=db.rawQuery("select "+KEY_ITEMID+" from "+DB_TABLE+"    where    rowid not in            (              select  min(rowid) from item                 group by "+KEY_ITEMID+"            )",null);
            c.moveToFirst();
            if(c.getCount()>0){
                Eventlog.Logerror(0,TAG,"Found item duplicates! ","count:"+c.getCount());
                // execSQL runs the delete directly; it does not report how many rows were removed.
                db.execSQL("delete from "+DB_TABLE+"    where    rowid not in            (              select  min(rowid) from item                 group by "+KEY_ITEMID+"            )");
            }
        }
        catch(Exception err){Eventlog.Logerror(0,TAG,"RemoveDuplicates()",err.getMessage());}
        finally{if(c!=null){c.close();};
        }
    }

    /**
     * Reads one layout's frames, ordered by devicelayoutframeid. A positive parentdgf must match
     * exactly; otherwise the frame id may be NULL or equal to the value passed. A parentslot from
     * 1 to 99 must match exactly; otherwise NULL or the value passed also matches. Example:
     * parentdgf 0 and parentslot 150 select rows whose parent frame is NULL or 0 and whose slot is
     * NULL or 150.
     */
    public Cursor fetchLayout(int devicelayoutid, int parentdgf, int parentslot){
        Eventlog.Logerror(null, TAG, "dl:"+devicelayoutid+" pd fid:"+parentdgf+" pslot:"+parentslot );
        String sql = "SELECT * FROM devicelayout WHERE devicelayoutid=? " + (parentdgf > 0 ? " and parentdevicelayoutframeid=? " : "and (parentdevicelayoutframeid is null or parentdevicelayoutframeid=?) ") + (parentslot > 0 && parentslot < 100 ? " and parentslot=? " : " and (parentslot is null or parentslot=?) ") + "ORDER BY devicelayoutframeid";
        Eventlog.Logerror(null, TAG, sql);
        // Each branch of the SQL has exactly one placeholder per condition, so the three arguments
        // are always bound in the same order whichever branches were chosen.
        return db.rawQuery(sql, new String[]{String.valueOf(devicelayoutid),String.valueOf(parentdgf),String.valueOf(parentslot)});
    }
    /**
     * Returns every layout row ordered by layout id. The query text is written both to the Android
     * log and to Eventlog.
     */
    public Cursor fetchDumpLayoutTable(){
        Log.d(TAG,"QQQ dumpLayout()");
        Eventlog.Logerror(null, TAG, "SELECT * FROM devicelayout ORDER BY devicelayoutid");
        return db.rawQuery("SELECT * FROM devicelayout ORDER BY devicelayoutid",null);
    }
    /**
     * Selects layout rows whose parentslot is above 100, a range that fetchLayout's exact-match
     * branch never covers, since that branch only applies from 1 to 99.
     */
    public Cursor fetchFreeLayout(){
        Eventlog.Logerror(null, TAG, "SELECT * FROM devicelayout WHERE parentslot>100 ORDER BY devicelayoutid");
        return db.rawQuery("SELECT * FROM devicelayout WHERE parentslot>100 ORDER BY devicelayoutid",null);
    }
}
