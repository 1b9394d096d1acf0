/*
 * Keeps a usage clock equal to the system time plus a saved difference. The difference is stored
 * together with the system and elapsed times at which it was last saved. A server timestamp sets
 * the difference, a clock-change event takes the jump out of it, and a boot saves the reference
 * pair again. getCurrentTime reads only the difference, so it works from any context without the
 * singleton.
 */
package com.sec.knox.switcher.knoxusage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

/**
 * The clock of the usage records and uploads: the system time plus a difference learned from the
 * server. A change of the system clock by the user is taken back into the difference, so the
 * usage clock keeps running as the elapsed time since boot says.
 */
public class KnoxUsageTimeManager {

    private static final String PREF_NAME = "KnoxUsageTimePref";
    private static KnoxUsageTimeManager mInstance;
    private final Context mContext;

    private KnoxUsageTimeManager(Context context) {
        // The application context is held so that the singleton keeps no shorter-lived caller's
        // context.
        mContext = context.getApplicationContext();
    }

    public static synchronized KnoxUsageTimeManager getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new KnoxUsageTimeManager(context);
        }
        return mInstance;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis() + getPrefs(context).getLong("time_difference", 0L);
    }

    public void updateTimeUsingServerTimestamp(long serverTime) {
        // A server 10,000 ms ahead of the device gives a difference of 10,000, which every later
        // getCurrentTime adds.
        saveTimeDifference(serverTime - System.currentTimeMillis());
    }

    /**
     * The system time should have moved as far as the elapsed time since the last saved pair;
     * whatever it moved beyond that was the user's change.
     */
    public void updateTimeDifferenceOnTimeChange() {
        SharedPreferences prefs = getPrefs(mContext);
        long savedSystemTime = prefs.getLong("system_time", -1L);
        long difference = prefs.getLong("time_difference", 0L);
        if (savedSystemTime != -1L) {
            // Example: the pair was saved at system time 1,000,000 and elapsed time 5,000, so at
            // elapsed 65,000 the expected time is 1,060,000. If the clock now reads 1,360,000, the
            // 300,000 jump is subtracted and the usage clock does not move. With no pair saved
            // (-1), the difference is kept as it is and only the pair is saved.
            long expected = savedSystemTime + SystemClock.elapsedRealtime()
                    - prefs.getLong("elapsed_time", 0L);
            difference -= System.currentTimeMillis() - expected;
        }
        Log.i("KnoxUsageLogPro", "updateTimeDifferenceOnTimeChange: " + difference);
        saveTimeDifference(difference);
    }

    /**
     * The elapsed time restarts at boot, so the pair that time changes are measured from is
     * saved again.
     */
    public void saveSystemTimeOnBoot() {
        saveTimeDifference(getPrefs(mContext).getLong("time_difference", 0L));
    }

    /**
     * All three values go into one commit, so the saved reference pair always belongs to the
     * difference saved with it.
     */
    private void saveTimeDifference(long difference) {
        getPrefs(mContext).edit()
                .putLong("time_difference", difference)
                .putLong("system_time", System.currentTimeMillis())
                .putLong("elapsed_time", SystemClock.elapsedRealtime())
                .commit();
    }
}
