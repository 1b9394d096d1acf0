/*
 * Owns one SQLite database of container usage counters, opened through a single process-wide
 * helper instance. Each kind of record has a pair of tables with identical columns, suffixed _new
 * and _old: one pair holds launch counts, usage time and app usage per persona, and the other
 * holds per-menu settings counts. Callers insert, update and read rows keyed by persona id.
 * clearUploadTables empties only the _old pair, and isOldTablesEmpty reports whether that pair
 * holds any rows. Methods that return a Cursor leave it open for the caller to close, while the
 * scalar lookups close their own cursors.
 */
package com.sec.knox.switcher.knoxusage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class KnoxUsageDBHelper extends SQLiteOpenHelper {

    private static String TAG = "KnoxUsageDB";
    private static final String DATABASE_NAME = "knoxusage.db";
    private static final int DATABASE_VERSION = 3;

    /**
     * Created lazily under the class lock in getInstance; the Context from the first call is the
     * one kept.
     */
    private static KnoxUsageDBHelper mDbHelperInstance;


    public static synchronized KnoxUsageDBHelper getInstance(Context context) {
        Log.d(TAG, "getInstance - KnoxUsageDBHelper");
        if (null == mDbHelperInstance) {
            Log.d(TAG, "null == mDbHelperInstance - KnoxUsageDBHelper");
            mDbHelperInstance = new KnoxUsageDBHelper(context);
        }
        return mDbHelperInstance;
    }

    private KnoxUsageDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate - KnoxUsageDBHelper");
        createTables(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade - KnoxUsageDBHelper: oldVersion = "+ oldVersion +" newVersion = "+ newVersion);
        // When upgrading from version 2, only the tables named uploads and currentlogs are
        // dropped. Because createTables uses IF NOT EXISTS, any existing launch and settings
        // tables keep their rows. Any other old version loses all four tables and starts empty.
        if (oldVersion == 2){
            db.execSQL("DROP TABLE IF EXISTS " + "uploads" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + "currentlogs" + ";");
            createTables(db);
        }
        else {
            dropTables(db);
            createTables(db);
        }
    }


    private void createTables(SQLiteDatabase db) {
        // launch_new and launch_old share this column list. persona_id is a varchar, so ids are
        // matched as text through the bound string arguments used below.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "launch_new" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "persona_id" + " varchar(32),"
                + "creation_time" + " INTEGER,"
                + "track_start_ts" + " INTEGER,"
                + "lockscreen" + " INTEGER,"
                + "knox_icon" + " INTEGER,"
                + "noti_panel" + " INTEGER,"
                + "total_count" + " INTEGER,"
                + "usage_time" + " INTEGER,"
                + "state" + " INTEGER,"
                + "app_usage" + " TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "launch_old" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "persona_id" + " varchar(32),"
                + "creation_time" + " INTEGER,"
                + "track_start_ts" + " INTEGER,"
                + "lockscreen" + " INTEGER,"
                + "knox_icon" + " INTEGER,"
                + "noti_panel" + " INTEGER,"
                + "total_count" + " INTEGER,"
                + "usage_time" + " INTEGER,"
                + "state" + " INTEGER,"
                + "app_usage" + " TEXT);");

        // A settings row is identified by persona id plus menu plus submenu, which are the keys
        // that every settings update, delete and count lookup filters on.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "knoxsettings_new" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "persona_id" + " varchar(32),"
                + "creation_time" + " INTEGER,"
                + "track_start_ts" + " INTEGER,"
                + "setting_menu" + " VARCHAR(128),"
                + "setting_submenu" + " VARCHAR(128),"
                + "count" + " INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + "knoxsettings_old" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "persona_id" + " varchar(32),"
                + "creation_time" + " INTEGER,"
                + "track_start_ts" + " INTEGER,"
                + "setting_menu" + " VARCHAR(128),"
                + "setting_submenu" + " VARCHAR(128),"
                + "count" + " INTEGER);");
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "knoxsettings_old" + ";");
        db.execSQL("DROP TABLE IF EXISTS " + "knoxsettings_new" + ";");
        db.execSQL("DROP TABLE IF EXISTS " + "launch_new" + ";");
        db.execSQL("DROP TABLE IF EXISTS " + "launch_old" + ";");
    }

    /**
     * Rows in the _new tables are left untouched.
     */
    public void clearUploadTables() {
        clearTable("knoxsettings_old");
        clearTable("launch_old");
    }

    public void clearTable(String tableName) {
        SQLiteDatabase sqlitedb = getWritableDatabase();
        // The table name is concatenated into the statement, so it must be one of the four table
        // names created above.
        sqlitedb.execSQL("DELETE FROM " + tableName + ";");
    }

    public Cursor getAllEntries(String tableName) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        // Returns every column and row in no set order; the caller must close the cursor.
        Cursor c = sqlitedb.query(tableName, null, null, null, null, null,
                null);
        return c;
    }

    public void insert(ContentValues values, String tableName) {
        Log.d("KnoxUsageLogPro", "insert: in table " +tableName + " values ="+values.toString());
        SQLiteDatabase sqlitedb = getWritableDatabase();
        // No column carries a unique constraint, so inserting twice for one persona yields two
        // rows.
        sqlitedb.insert(tableName, null, values);
    }

    public void deleteFromNew(String personaId, String tableName) {
        SQLiteDatabase sqlitedb = getWritableDatabase();
        // Removes every row for the persona from whichever table is named.
        String where = "persona_id" + "= ?";
        String[] whereArgs = { personaId };
        sqlitedb.delete(tableName, where,whereArgs);
    }

    public void updateLaunchTable(ContentValues launch_old_values, String personaId) {
        Log.d("KnoxUsageLogPro", "update current launch table with personaId:"+personaId +", contentValues:"+launch_old_values);
        SQLiteDatabase sqlitedb = getWritableDatabase();
        String where = "persona_id" + "= ?";
        String [] whereArgs = {personaId};
        // Updates every launch_new row for the persona; when no row matches, nothing is written
        // and no row is created.
        sqlitedb.update("launch_new", launch_old_values, where, whereArgs);
    }

    public void updateSettingsTable(ContentValues values, String personaId, String settings_menu, String settings_submenu) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        //update target : knoxSettings table
        //search condition : persona id, settings menu, settings submenu
        sqlitedb.update("knoxsettings_new", values,
                "persona_id" + "= ?"
                        + " AND " + "setting_menu" + "=?" + " AND "
                        + "setting_submenu" + " =? ", new String[] {
                        personaId, settings_menu, settings_submenu });
    }

    public void deleteFromSettingTable(int personaId, String settings_menu, String settings_submenu) {
        SQLiteDatabase sqlitedb = getWritableDatabase();
        String where = "persona_id" + " = ?" + " AND "
                + "setting_menu" + "=?" + " AND "
                + "setting_submenu" + "=?";
        // The int id is turned into text, so 7 becomes "7", to match the varchar persona_id column
        // through bound string arguments.
        String[] whereArgs =  new String[] { personaId+"", settings_menu, settings_submenu };
        sqlitedb.delete("knoxsettings_new", where, whereArgs);
    }

    public Cursor queryNewTable(String personaId, String tableName) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String selection = "persona_id" + " = ?";
        Cursor cursor = sqlitedb.query(tableName, null, selection,
                new String[] { personaId }, null, null, null);
        return cursor;
    }

    public Cursor querySettingsOldTable(String personaId, Long creationTime, Long trackTime, String orderBy) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String selection = "persona_id" + " = ?" + " and "
                + "creation_time" + "=?" + " and "
                + "track_start_ts" + "=?";
        // The Long values become text through string concatenation, so 1000L is bound as "1000"
        // and a null Long is bound as the text "null".
        String[] selectionArgs = new String[] { personaId, creationTime+"", trackTime+"" };
        Cursor cursor = sqlitedb.query("knoxsettings_old", null, selection,
                selectionArgs, null, null, orderBy);
        return cursor;
    }

    public long getCreationTime(String personaId) {
        // Stays -1 when the persona has no launch_new row; when several rows exist, only the first
        // one returned is read.
        long creationTime = -1L;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String selection = "persona_id" + " = ?";
        Cursor c = sqlitedb.query("launch_new",
                new String[] { "creation_time" }, selection,
                new String[] { personaId }, null, null, null);
        if (c != null) {
            if(c.getCount() != 0) {
                c.moveToFirst();
                creationTime = c.getLong(c
                        .getColumnIndex("creation_time"));
            }
            c.close();
        }
        return creationTime;
    }

    public boolean isOldTablesEmpty(){
        // True only when both launch_old and knoxsettings_old have no rows, counting a query that
        // returns no cursor as empty.
        boolean result = true;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        Cursor c = sqlitedb.query("launch_old", null,null, null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                result = false;
            }
            c.close();
        }

        c = sqlitedb.query("knoxsettings_old", null,null, null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                result = false;
            }
            c.close();
        }
        return result;
    }
    
    public  int getSettingsCount(String personaId, String menu, String submenu){
        // Returns 0 when no settings row matches; when several rows match, the count from the
        // first one returned is used.
        int count = 0;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        Cursor c = sqlitedb.query("knoxsettings_new", new String[]{"count"},
                "persona_id" + "= ?"
                        + " AND " + "setting_menu" + "=?" + " AND "
                        + "setting_submenu" + " =? ",
                new String[]{personaId, menu,submenu}, null, null, null);
        if (c != null) {
            if(c.getCount() >0) {
                c.moveToFirst();
                count = c.getInt(c
                        .getColumnIndex("count"));
                c.close();
            }
            else{
                c.close();
            }

        }
        return count;

    }

}
