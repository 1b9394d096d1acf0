/*
 * Handles broadcasts: when the action is the cover-open one and the persona service reports that
 * the current user exists, it switches to the persona named by the intent's personaId extra.
 */
package com.sec.knox.switcher;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PersonaManager;
import android.util.Log;

public class SCoverModeSwitcher extends BroadcastReceiver {

    private static PersonaManager mPersona = null;

    public SCoverModeSwitcher() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.i("SCoverModeSwitcher", "onReceive : " + action);

        // The static field is looked up again on every broadcast.
        mPersona = (PersonaManager) context.getSystemService("persona");

        // If the extra is missing, the default of 0 is used, so the switch goes to persona 0.
        int personaId = intent.getIntExtra("personaId", 0);

        if ("com.samsung.cover.OPEN".equals(intent.getAction()) && mPersona.exists(ActivityManager.getCurrentUser())) {
            Log.i("SCoverModeSwitcher", "switchPersona : " + personaId);
            mPersona.switchPersona(personaId);
        }
    }

}
