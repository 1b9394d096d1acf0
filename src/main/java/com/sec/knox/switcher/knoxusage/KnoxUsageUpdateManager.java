/*
 * Keeps usage rows for each container across two sets of tables. Launches and settings are counted
 * in the running tables and copied to the upload tables when a week ends or a container is
 * deleted. Rows are copied with their _id dropped, and the running rows are then deleted or reset
 * in place; this copy-then-clear order matters, because clearing first would lose the week.
 * Deletion times go to shared preferences, keyed by each copied row's container and creation time.
 */
package com.sec.knox.switcher.knoxusage;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PersonaInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.PersonaManager;
import android.util.Log;

import java.util.List;

/**
 * Moves usage rows between the "_new" tables, where the running week is counted, and the "_old"
 * tables, which the next upload sends. State 1 marks a live container, 2 a deleted one.
 */
public class KnoxUsageUpdateManager {

    /**
     * Writes the first launch_new row of a container, as the provider does on its first launch
     * but with no launch counted. A container that has a row keeps it.
     */
    public static void addAnEntryForAnUser(String personaId, Context ctx) {
        KnoxUsageDBHelper dbHelper = KnoxUsageDBHelper.getInstance(ctx);
        // A creation time of -1 means the container has no launch_new row. Any other value leaves
        // the existing row and its counts untouched.
        if (dbHelper.getCreationTime(personaId) != -1L) {
            Log.d("KnoxUsageLogPro", "addAnEntryForAnUser: entry exists for " + personaId);
            return;
        }
        long time = KnoxUsageTimeManager.getCurrentTime(ctx);
        ContentValues values = getNewWeekValues(time);
        values.put("persona_id", personaId);
        // creation_time and track_start_ts get the same value, so the first week starts when the
        // row is made.
        values.put("creation_time", time);
        values.put("state", 1);
        dbHelper.insert(values, "launch_new");
    }

    public static void addEntriesForExistingUsers(long nextUploadTime, Context ctx) {
        Log.d("KnoxUsageLogPro", "addEntriesForExistingUsers: next upload " + nextUploadTime);
        // nextUploadTime is only logged. A null list from the persona service adds nothing.
        PersonaManager pm = (PersonaManager) ctx.getSystemService("persona");
        List<PersonaInfo> personas = pm.getPersonas(true);
        if (personas != null) {
            for (PersonaInfo pi : personas) {
                addAnEntryForAnUser(String.valueOf(pi.id), ctx);
            }
        }
    }

    /**
     * The container's rows go to the upload tables with state 2, its deletion time is saved for
     * the upload, and its running rows are removed.
     */
    public static void moveDataOfDeletedPersona(String personaId, Context ctx) {
        KnoxUsageDBHelper dbHelper = KnoxUsageDBHelper.getInstance(ctx);
        // One deletion time, read from the usage clock rather than the system clock, is used for
        // every row of the container.
        long deletionTime = KnoxUsageTimeManager.getCurrentTime(ctx);
        Cursor c = dbHelper.queryNewTable(personaId, "launch_new");
        while (c.moveToNext()) {
            ContentValues values = getRowValues(c);
            values.put("state", 2);
            dbHelper.insert(values, "launch_old");
            // The time is saved once per copied row, keyed by that row's creation time, so each
            // record moved to launch_old has its own entry.
            KnoxUsageSharedPrefUtils.saveDeletionTime(ctx, personaId,
                    values.getAsLong("creation_time"), deletionTime);
        }
        c.close();
        copySettingsToUploadTable(dbHelper, dbHelper.queryNewTable(personaId, "knoxsettings_new"));
        // The running rows are deleted only after both copies are done, so an exception while
        // copying leaves them in place.
        dbHelper.deleteFromNew(personaId, "launch_new");
        dbHelper.deleteFromNew(personaId, "knoxsettings_new");
    }

    /**
     * The week's rows go to the upload tables. Each container then starts a new week in
     * launch_new with no counts, and its settings are counted afresh.
     */
    public static void moveDataFromCurrentToUploadTable(Context ctx) {
        KnoxUsageDBHelper dbHelper = KnoxUsageDBHelper.getInstance(ctx);
        // Every container's new week starts at this same time.
        long weekStart = KnoxUsageTimeManager.getCurrentTime(ctx);
        copySettingsToUploadTable(dbHelper, dbHelper.getAllEntries("knoxsettings_new"));
        dbHelper.clearTable("knoxsettings_new");

        Cursor c = dbHelper.getAllEntries("launch_new");
        while (c.moveToNext()) {
            ContentValues values = getRowValues(c);
            dbHelper.insert(values, "launch_old");
            // The update sets only the week and count columns, so persona_id, creation_time and
            // state keep their values.
            dbHelper.updateLaunchTable(getNewWeekValues(weekStart), values.getAsString("persona_id"));
        }
        c.close();
    }

    /** Copies the settings rows of the cursor, unchanged, into knoxsettings_old. */
    private static void copySettingsToUploadTable(KnoxUsageDBHelper dbHelper, Cursor c) {
        // The cursor is used up and closed here, so callers must not use it again.
        while (c.moveToNext()) {
            dbHelper.insert(getRowValues(c), "knoxsettings_old");
        }
        c.close();
    }

    /** A launch row's week that starts at weekStart with nothing counted. */
    private static ContentValues getNewWeekValues(long weekStart) {
        ContentValues values = new ContentValues();
        values.put("track_start_ts", weekStart);
        values.put("knox_icon", 0);
        values.put("lockscreen", 0);
        values.put("noti_panel", 0);
        values.put("total_count", 0);
        values.put("usage_time", 0);
        values.put("app_usage", "");
        return values;
    }

    private static ContentValues getRowValues(Cursor c) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, values);
        // With _id removed, the inserted row carries no key over from the source table.
        values.remove("_id");
        return values;
    }
}
