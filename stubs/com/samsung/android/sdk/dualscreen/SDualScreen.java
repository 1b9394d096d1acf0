/*
 * Stand-in for the dual-screen SDK of some devices, which is not available here. The feature is
 * off unless a run turns it on.
 */
package com.samsung.android.sdk.dualscreen;

public class SDualScreen {

    private static boolean sFeatureEnabled = false;

    public static void setFeatureEnabled(boolean enabled) {
        sFeatureEnabled = enabled;
    }

    public boolean isFeatureEnabled(int feature) {
        return sFeatureEnabled;
    }
}
