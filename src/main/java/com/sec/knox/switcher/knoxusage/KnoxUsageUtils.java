/*
 * Static helpers that gate and feed usage reporting for persona containers. isProcessible combines
 * the on-premise activation setting with the persona EULA flags. The two container-launch handlers
 * check it, together with the owner user, before recording the launch method through
 * SwitchKnoxUtil. scheduleAlarm and cancelPreviousAlarm build the same broadcast PendingIntent, so
 * each can act on the other's alarm. parseAppUsage splits a delimited usage string into parallel
 * lists.
 */
package com.sec.knox.switcher.knoxusage;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.os.Build;
import android.os.PersonaManager;
import android.provider.Settings;
import android.util.Log;

import com.sec.knox.switcher.SwitchKnoxUtil;
import com.sec.knox.switcher.uploadmanager.SystemPropertiesProxy;

import java.util.ArrayList;
import java.util.List;

public class KnoxUsageUtils {

    /**
     * True when getPersonas(true) returns at least one entry; a null or empty list counts as none.
     */
    public static boolean personasExistOnDevice(Context context) {

        PersonaManager personaManager = (PersonaManager) context.getSystemService("persona");
        List<PersonaInfo> personaList = personaManager.getPersonas(true);

        return !(personaList == null || personaList.size() <= 0);
    }

    /**
     * If on-premise activation is on, && short-circuits and the persona query is skipped.
     */
    public static boolean isProcessible(Context context) {

        return !isOnPremActivated(context) && isEulaShown(context);
    }

    public static boolean isOnPremActivated(Context ctx) {

        boolean premActive = false;
        // A missing setting falls back to 2, so only a stored value of exactly 1 counts as
        // activated.
        int premStatus =
                Settings.System
                        .getInt(ctx.getContentResolver(), "elm_skey_activation_state",
                                2);
        Log.i("KnoxUsageLogPro", "premStatus:" + premStatus);
        if (1 == premStatus) {
            premActive = true;
        }
        return premActive;
    }

    /**
     * Returns true at the first persona from getPersonas(true) with isEulaShown set; a null list,
     * an empty list or no flagged persona gives false.
     */
    public static boolean isEulaShown(Context ctx) {

        PersonaManager personaManager = (PersonaManager) ctx.getSystemService("persona");
        List<PersonaInfo> personaList = personaManager.getPersonas(true);
        if (personaList == null || personaList.size() <= 0) {
            Log.i("KnoxUsageLogPro", "isEulaShown : false");
            return false;
        } else {
            for (PersonaInfo personaInfo : personaList) {
                if (personaInfo.isEulaShown) {
                    Log.i("KnoxUsageLogPro", "isEulaShown : True");
                    return true;
                }
            }
        }

        Log.i("KnoxUsageLogPro", "isEulaShown : false");
        return false;
    }

    /**
     * Same search as isEulaShown but over the no-argument getPersonas list, logging the id of the
     * first flagged persona.
     */
    public static boolean isEulaShownIncludeDying(Context ctx) {

        PersonaManager personaManager = (PersonaManager) ctx.getSystemService("persona");
        List<PersonaInfo> personaList = personaManager.getPersonas();
        if (personaList == null || personaList.size() <= 0) {
            Log.i("KnoxUsageLogPro", "isEulaShownIncludedDying : false");
            return false;
        } else {
            for (PersonaInfo personaInfo : personaList) {
                if (personaInfo.isEulaShown) {
                    Log.i("KnoxUsageLogPro", "isEulaShownIncludedDying : True for PersonaID:"
                            + personaInfo.getId());
                    return true;
                }
            }
        }

        Log.i("KnoxUsageLogPro", "isEulaShownIncludedDying : false");
        return false;
    }

    public static boolean isProductShip(Context context) {

        // HttpsManager uses this to choose PROD_SN over QA_SN; an absent property means false.
        return SystemPropertiesProxy.getBoolean(context, "ro.product_ship", false);
    }

    /**
     * The alarm fires time milliseconds after now on the wall clock, so 3600000 fires one hour
     * later. From API 19, setExact keeps it from being batched. The intent's component, action and
     * request code 0 match cancelPreviousAlarm, so AlarmManager treats them as one alarm and a new
     * call replaces the pending one.
     */
    @SuppressLint("NewApi")
    public static void scheduleAlarm(Context context, long time) {

        String action = "com.samsung.knox.switcher.knoxusage.scheduledupload";
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, KnoxUsageReceiver.class);
        myIntent.setAction(action);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, myIntent, 0);
        if (Build.VERSION.SDK_INT < 19) {
            manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);
        } else {
            manager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pendingIntent);
        }
    }

    /**
     * Rebuilds the identical PendingIntent so the cancel matches whatever scheduleAlarm
     * registered.
     */
    public static void cancelPreviousAlarm(Context context) {

        String action = "com.samsung.knox.switcher.knoxusage.scheduledupload";
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, KnoxUsageReceiver.class);
        myIntent.setAction(action);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, myIntent, 0);
        manager.cancel(pendingIntent);
    }

    /**
     * Writes the launch only in user 0, with a non-null ctx and while isProcessible holds. The
     * user check runs first, so other users return even with a null ctx.
     */
    public static void processOnContainerLaunchForKnoxUsage(Context ctx,
            final int personaId) {

        if (android.os.UserHandle.myUserId() != 0) {
            Log.i("KnoxUsageLogPro",
                    "SystemPersonaOberver : processOnContainerLaunchForKnoxUsage: "
                            + "UserHandle.USER_OWNER != " + android.os.UserHandle.myUserId()
                            + " just return");
            return;
        }

        if (ctx == null) {
            Log.i("KnoxUsageLogPro",
                    "processOnContainerLaunchForKnoxUsage: ctx is null, just return");
            return;
        } else if (!KnoxUsageUtils.isProcessible(ctx)) {
            Log.i("KnoxUsageLogPro",
                    "processOnContainerLaunchForKnoxUsage : Not Processible, just return");
            return;
        }

        SwitchKnoxUtil.updateLaunchMethodDb(ctx, String.valueOf(personaId),
                "knox_icon");
    }

    /**
     * Same gating as the icon variant but records the notification panel; its log lines reuse the
     * icon method's name.
     */
    public static void processOnContainerNotiLaunchForKnoxUsage(Context ctx,
            final int personaId) {

        if (android.os.UserHandle.myUserId() != 0) {
            Log.i("KnoxUsageLogPro", "SystemPersonaOberver : processOnContainerLaunchForKnoxUsage: "
                    + "UserHandle.USER_OWNER != " + android.os.UserHandle.myUserId()
                    + " just return");
            return;
        }

        if (ctx == null) {
            Log.i("KnoxUsageLogPro",
                    "processOnContainerLaunchForKnoxUsage: ctx is null, just return");
            return;
        } else if (!KnoxUsageUtils.isProcessible(ctx)) {
            Log.i("KnoxUsageLogPro",
                    "processOnContainerLaunchForKnoxUsage : Not Processible, just return");
            return;
        }

        SwitchKnoxUtil.updateLaunchMethodDb(ctx, String.valueOf(personaId),
                "noti_panel");
    }

    /**
     * Empty input or "0" returns null, not an empty list. Otherwise entries are split by
     * DELIMITER[0] and each entry by DELIMITER[1], both as regular expressions. Two entries for
     * pkgA with 30 and pkgB with 5 give [[pkgA, pkgB], [30, 5]]: names at index 0, times at index
     * 1.
     */
    public static ArrayList<ArrayList<String>> parseAppUsage(String appUsage) {

        ArrayList<ArrayList<String>> appUsageList = null;
        if (appUsage.isEmpty() || appUsage.equalsIgnoreCase("0")) {
            Log.d("KnoxUsageLogPro", "appUsage is empty.");
            return appUsageList;
        }

        Log.d("KnoxUsageLogPro", "appUsage- " + appUsage);

        appUsageList = new ArrayList<ArrayList<String>>();

        String appUsageDetails[] = appUsage.trim().split(KnoxUsageMonitorService.DELIMITER[0]);
        ArrayList<String> packageName = new ArrayList<String>();
        ArrayList<String> time = new ArrayList<String>();

        Log.d("KnoxUsageLogPro", "appUsageDetails.length - " + appUsageDetails.length);

        String data[];
        for (String str : appUsageDetails) {
            data = str.split(KnoxUsageMonitorService.DELIMITER[1]);
            if (data.length > 0) {
                packageName.add(data[0].trim());
                time.add(data[1].trim());
            }
        }

        appUsageList.add(packageName);
        appUsageList.add(time);

        return appUsageList;
    }

    /**
     * Returns 2 when container version 2.6.0 is supported and 1 otherwise.
     */
    public static int getJSONSchemeVersion() {

        int schemaVersion;
        if (PersonaManager
                .isKnoxVersionSupported(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_6_0)) {
            schemaVersion = 2;
        } else {
            schemaVersion = 1;
        }
        return schemaVersion;
    }
}
