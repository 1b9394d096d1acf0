/*
 * Decides whether the current device state permits an upload: Wi-Fi must be available, the battery
 * must be OK, and the usage data must be processible, all at once. The battery check reads the
 * sticky battery-changed broadcast twice, once for the level and once for the plug state. It
 * accepts a low battery only while AC or USB power is connected. A lazily created singleton
 * exposes isAvailable, while the battery helpers are static.
 */
package com.sec.knox.switcher.uploadmanager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.sec.knox.switcher.knoxusage.KnoxUsageUtils;

/**
 * This class will check all conditions necessary for transfer of knox usage data
 */
public class UploadPolicy {

    /**
     * Created on the first getInstance call. The object has no fields of its own, so every check
     * reads fresh state.
     */
    private static UploadPolicy instance = null;

    private UploadPolicy() {
    }

    public static UploadPolicy getInstance() {
        if (instance == null) {
            instance = new UploadPolicy();
        }
        return instance;
    }

    /**
     * This method will calculate whether current state satisfies the policy for upload. This method will
     * ensure below 3 conditions related to upload:
     * 1. WifiAvailability.
     * 2. Battery sufficiency.
     * 3. Usage data is processible.
     *
     * @return True if all policy conditions are satisfied otherwise false.
     */
    public boolean isAvailable(Context context) {

        boolean isAvailable = false;

        // Because && short-circuits, the battery and processible checks run only when Wi-Fi is
        // available.
        if (NetworkManager.isWifiAvailable(context) && isBatteryOk(context)
                && KnoxUsageUtils.isProcessible(context)) {
            isAvailable = true;
        }
        return isAvailable;
    }

    public static boolean isBatteryOk(Context context) {
        boolean b_IsBatteryOK = true;

        boolean isBatteryLow = false;
        // Below 15 percent counts as low. For example, 10 percent unplugged gives false, 10
        // percent on USB gives true, and 50 percent gives true either way.
        if (getBatteryLevel(context) < 15) {
            isBatteryLow = true;
        }
        boolean isChargerConnected = isTAConnected(context);

        if (!isChargerConnected) {
            if (isBatteryLow) {
                b_IsBatteryOK = false;
            }
        }

        return b_IsBatteryOK;
    }

    private static int getBatteryLevel(Context context) {
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing. A null context or a missing intent leaves 0, and a missing level extra
        // gives -1; both count as low.
        int batteryLevel = 0;
        if (context != null) {
            if (context.getApplicationContext() != null) {
                Intent batteryIntent = context.getApplicationContext()
                        .registerReceiver(
                                null,
                                new IntentFilter(
                                        Intent.ACTION_BATTERY_CHANGED));
                if (batteryIntent != null) {
                    batteryLevel = batteryIntent.getIntExtra(
                            BatteryManager.EXTRA_LEVEL, -1);
                }
            }
        }
        return batteryLevel;
    }

    public static boolean isTAConnected(Context context) {
        boolean isInFilter = true;
        int state = -1;

        if (context != null) {
            if (context.getApplicationContext() != null) {
                Intent batteryIntent = context.getApplicationContext()
                        .registerReceiver(
                                null,
                                new IntentFilter(
                                        Intent.ACTION_BATTERY_CHANGED));
                if (batteryIntent != null) {
                    state = batteryIntent.getIntExtra(
                            BatteryManager.EXTRA_PLUGGED,
                            state);
                }
            }
        }

        // Only AC and USB count as connected. The default -1 and any other plug type, such as
        // wireless, give false.
        if (state != BatteryManager.BATTERY_PLUGGED_AC
                && state != BatteryManager.BATTERY_PLUGGED_USB) {
            isInFilter = false;
        }
        return isInFilter;
    }

}
