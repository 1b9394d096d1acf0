/*
 * Reads and writes three kinds of upload state in one private preferences file: a first-time flag,
 * the next upload time, and one deletion time per removed container record. Every write is
 * committed at once. Deletion-time keys are built the same way on write and on read, so a read
 * finds only a time saved for the same container id and creation time.
 */
package com.sec.knox.switcher.knoxusage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The usage tracking state kept in shared preferences: whether the first upload is still to
 * come, the next upload time and the deletion time of each removed container's record.
 */
public class KnoxUsageSharedPrefUtils {

    private static final String PREF_NAME = "KnoxUsagePref";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** True until the first upload completes. */
    public static boolean loadIsFirstTime(Context context) {
        // A fresh install has no key yet, so it reads true until saveIsFirstTime(false) has been
        // called.
        return getPrefs(context).getBoolean("is_first_time", true);
    }

    public static void saveIsFirstTime(boolean isFirstTime, Context context) {
        getPrefs(context).edit().putBoolean("is_first_time", isFirstTime).commit();
    }

    /** -1 while no upload time is known. */
    public static long loadNextUploadTime(Context context) {
        return getPrefs(context).getLong("next_upload_time", -1L);
    }

    public static void saveNextUploadTime(long nextUploadTime, Context context) {
        getPrefs(context).edit().putLong("next_upload_time", nextUploadTime).commit();
    }

    /** A record is named by its container and creation time, as its rows are. */
    public static void saveDeletionTime(Context context, String containerId, long creationTime,
            long deletionTime) {
        // The key joins both parts: container "100" created at 5000 gives
        // "deletion_time_100_5000". A container with two records therefore keeps two separate
        // times.
        getPrefs(context).edit()
                .putLong("deletion_time_" + containerId + "_" + creationTime, deletionTime).commit();
    }

    public static long getDeletionTime(Context context, String containerId, long creationTime) {
        // With no saved time, the service's default constant is returned instead.
        return getPrefs(context).getLong("deletion_time_" + containerId + "_" + creationTime,
                KnoxUsageMonitorService.DEFAULT_DELETION_TIME);
    }
}
