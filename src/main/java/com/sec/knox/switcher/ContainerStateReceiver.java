/*
 * Turns container broadcasts into start requests for NotificationHandler. For removal-started, it
 * resets the container's stored license status to NOT_INIT and forwards the action with the
 * container id. Any other action is forwarded only when at least one persona exists. Boot-complete
 * and add-shortcut also rebuild PersonaInfoMap, reset the current persona, and start the service
 * 60 seconds later with a boot_completed extra. A SecurityException from starting the service is
 * always caught, so the receiver never crashes on a denied start.
 */
package com.sec.knox.switcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.os.Handler;
import android.os.PersonaManager;
import android.util.Log;

import java.util.List;

public class ContainerStateReceiver extends BroadcastReceiver {

    private static final String TAG = ContainerStateReceiver.class.getSimpleName();
    private PersonaManager mPersona = null;
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        // Kept in a field because the delayed runnable uses it after onReceive has returned.
        mContext = context;
        String action = intent.getAction();

        Log.d(TAG, "onReceive " + action);
        final Intent service = new Intent(context, NotificationHandler.class);

        if ("com.sec.knox.container.action.containerremovalstarted".equals(action)) {
            int code = PreferenceManager.NOT_INIT;
            // Defaults to -1 when the observer extra is missing; that id is both stored with
            // NOT_INIT and sent to the service as its user handle.
            int container_id =
                    intent.getIntExtra("com.sec.knox.container.category.observer.containerid", -1);
            PreferenceManager.updateKlmsStatus(context, code, container_id);
            Log.d(TAG,
                    "status " + container_id + ":" + code + "/"
                            + PreferenceManager.getStoredKlmsState(context, container_id));

            service.setAction(action);
            service.putExtra(Intent.EXTRA_USER_HANDLE, container_id);

            try {
                context.startService(service);
            } catch (SecurityException e) {
                // Starting the service may be denied; log it instead of crashing.
                e.printStackTrace();
            }
        } else {
            PersonaManager pm = getPersonaManager(mContext);

            if (pm != null) {
                List<PersonaInfo> personaInfoList = pm.getPersonas(false);
                // With no personas, nothing is forwarded for these actions.
                if (personaInfoList != null && personaInfoList.size() > 0) {
                    Log.d(TAG, " onReceive in ServiceStartREceiver >>>> " + action);

                    service.setAction(action);
                    // Copies the sender's user handle, or -1 when it is absent.
                    service.putExtra(Intent.EXTRA_USER_HANDLE, intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1));

                    if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                            || "com.sec.knox.container.INTENT_KNOX_ADD_SHORTCUT"
                            .equals(action)) {
                        Log.d(TAG, "Shortcut Broadcast Received");
                        // The map and current persona are set up now, before the delayed start, so
                        // the service finds them ready.
                        PersonaInfoMap.initialize(mContext, 1, -1);
                        NotificationUtil.setmCurrentPersona(mContext, 0);

                        // Start the service after a 60 second delay.
                        Handler handler = new Handler();
                        // Handler binds to the looper of the thread running onReceive, so the
                        // start runs there 60 seconds later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // shortcut addition after boot
                                try {
                                    service.putExtra("boot_completed", true);
                                    mContext.startService(service);
                                } catch (SecurityException sec) {
                                    // Permission denial when starting the service is ignored.
                                }
                            }
                        }, 60000);
                    } else {
                        try {
                            mContext.startService(service);
                        } catch (SecurityException sec) {
                            // Permission denial when starting the service is ignored.
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetched once per receiver instance and reused.
     */
    private PersonaManager getPersonaManager(Context context) {
        if (mPersona == null)
            mPersona = (PersonaManager) context.getSystemService("persona");

        return mPersona;
    }
}
