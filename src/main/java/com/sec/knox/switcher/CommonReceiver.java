/*
 * Logs every broadcast it receives and reacts only to the emergency-state-changed action, whose
 * integer "reason" extra defaults to 0. Reason 5 is only logged. Reasons 2 and 3 also cancel this
 * app's notifications, and any other value does nothing further.
 */
package com.sec.knox.switcher;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PersonaManager;
import android.util.Log;

public class CommonReceiver extends BroadcastReceiver {

    private Context mContext = null;
    private PersonaManager mPersonaManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent returns before any field is assigned.
        if (intent == null) {
            /* nothing to do */
            return;
        }
        String action = intent.getAction();

        mContext = context;
        Log.d("CommonReceiver", "onReceive " +action);
        mPersonaManager = (PersonaManager) context.getSystemService("persona");

        if ("com.samsung.intent.action.EMERGENCY_STATE_CHANGED".equals(intent.getAction())) {
           int reason = intent.getIntExtra("reason", 0);
           Log.d("CommonReceiver", " Emergency State Change Received "+ reason);
            if (reason == 5) {
                Log.d("CommonReceiver", " Emergency State Change Disable"+ reason);
            } else if ((reason == 2)
                    || (reason == 3)) {
                Log.d("CommonReceiver", " Emergency State Change Enable"+ reason);
                NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // cancelAll removes only the notifications posted by this application's own
                // package.
                nMgr.cancelAll();
            }
        }
    }
}
