/*
 * Saves the license status reported by a status broadcast into preferences for that container,
 * where the lock screen later reads it. A missing code is stored as -1000, and a missing container
 * id as -1.
 */
package com.sec.knox.switcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class KLMSStateReceiver extends BroadcastReceiver {

    private static final String TAG = KLMSStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();

        Log.d(TAG, "onReceive " + action);

        if ("com.sec.knox.containeragent.klms.licensekey.status".equals(action)) {
            int code = intent.getIntExtra("code", -1000);
            int container_id = intent.getIntExtra("container_id", -1);

            PreferenceManager.updateKlmsStatus(context, code, container_id);
            Log.d(TAG,
                    "status " + container_id + ":" + code + "/"
                            + PreferenceManager.getStoredKlmsState(context, container_id));
        }
    }
}
