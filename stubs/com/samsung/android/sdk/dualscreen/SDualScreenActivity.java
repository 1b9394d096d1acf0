/*
 * Stand-in for the dual-screen SDK's activity helper, which is not available here. It reports the
 * screen a run puts the device's activities on, and marks an intent with the screen it targets.
 */
package com.samsung.android.sdk.dualscreen;

import android.app.Activity;
import android.content.Intent;

public class SDualScreenActivity {

    public enum DualScreen {
        MAIN,
        SUB
    }

    private static DualScreen sScreen = DualScreen.MAIN;

    public static void setScreen(DualScreen screen) {
        sScreen = screen;
    }

    public SDualScreenActivity(Activity activity) {
    }

    public DualScreen getScreen() {
        return sScreen;
    }

    public Intent makeIntent(Activity activity, Intent intent, DualScreen screen, int flags) {
        return intent.putExtra("dualscreen.target", screen.name());
    }
}
