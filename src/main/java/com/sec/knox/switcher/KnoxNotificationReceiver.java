/*
 * Receives container broadcasts and turns switch, switch-and-lock and lock requests into messages
 * for one background handler thread, so persona manager calls run off the receiver's thread. Only
 * intents whose personaId extra is 0 or equals one of the two tracked container ids are acted on.
 * Each message first collapses the status bar panels. It then either switches through
 * handleSwitchAction, which gates the switch on admin lock and stored license state in
 * switchPersona, or locks through handleLockAction. A mode-switch intent is instead forwarded as a
 * service start to NotificationHandler. mPersona, mSwitchHandler and the lock-check flag are
 * static, so every receiver instance shares them.
 */
package com.sec.knox.switcher;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.content.pm.UserInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PersonaManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.android.internal.statusbar.IStatusBarService;
import com.sec.knox.switcher.knoxusage.KnoxUsageUtils;

public class KnoxNotificationReceiver extends BroadcastReceiver {

    protected static final String TAG = "KnoxNotificationReceiver";

    private static final int MSG_START_PERSONA_SWITCH = 1;

    private static final int MSG_START_PERSONA_SWITCH_LOCK = 2;

    private static final int MSG_START_PERSONA_LOCK = 3;

    /**
     * Set the first time a switch is held back to request key status. While it stays true, later
     * attempts re-read the stored state instead of requesting again.
     */
    public static boolean isInLockChecking = false;

    /**
     * Records the user id of the switch attempt that triggered that key status request.
     */
    static int miUserIdForTrySwitch = 0;

    private static PersonaManager mPersona = null;

    private static KnoxSwitcherHandler mSwitchHandler = null;

    private HandlerThread handlerThread = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // Refreshed on every broadcast, because the static handler methods read it on the
            // background thread.
            mPersona = (PersonaManager) context.getSystemService("persona");
            // One background thread serves every broadcast of the process.
            if (mSwitchHandler == null) {
                handlerThread = new HandlerThread("PersonaManagerService",
                        Process.THREAD_PRIORITY_BACKGROUND);
                handlerThread.start();
                mSwitchHandler = new KnoxSwitcherHandler(handlerThread.getLooper());
            }

            // A missing extra gives 0, which the switch path treats as the owner side.
            int personaId = intent.getIntExtra("personaId", 0);
            // If either tracked id is still 0, findUser is asked to look them up before the
            // comparisons below use them.
            if ((SwitchKnoxUtil.knox1_userid == 0) || (SwitchKnoxUtil.knox2_userid == 0)) {
                SwitchKnoxUtil.findUser(context);
            }
            // Intents for any other persona id fall through and are ignored.
            if (personaId == 0 || isIntentForKnox1(personaId) || isIntentForKnox2(personaId)) {
                if ("com.sec.knox.bridge.receiver.INTENT_SWITCH_MODE".equals(intent
                        .getAction())) {
                    Log.i(TAG, "calling MSG_START_PERSONA_SWITCH handler");
                    Message msg = mSwitchHandler.obtainMessage(MSG_START_PERSONA_SWITCH);
                    msg.arg1 = personaId;
                    // The context travels in obj so the handler can later start activities and
                    // send broadcasts with it.
                    msg.obj = context;
                    mSwitchHandler.sendMessage(msg);
                } else if ("com.sec.knox.bridge.receiver.INTENT_SWITCH_LOCK".equals(intent
                        .getAction()))
                {
                    Log.d(TAG, "INTENT_SWITCH_LOCK is called");

                    Log.i(TAG, "calling MSG_START_PERSONA_SWITCH_LOCK handler");
                    Message msg = mSwitchHandler.obtainMessage(MSG_START_PERSONA_SWITCH_LOCK);
                    msg.arg1 = personaId;
                    msg.obj = context;
                    mSwitchHandler.sendMessage(msg);
                } else if ("com.sec.android.knox.restrics".equals(intent.getAction())) {
                    // Shown directly on the receiver's thread; nothing is queued for this action.
                    Toast.makeText(context, "KNOX policy restrics the use of this action.",
                            Toast.LENGTH_SHORT).show();
                } else if ("com.sec.knox.bridge.receiver.INTENT_LOCK_IMMEDIATLY".equals(intent
                        .getAction()))
                {
                    Log.d(TAG, "ACTION_LOCK_IMMEDIATLY is called");

                    Log.i(TAG, "calling MSG_START_PERSONA_LOCK handler");
                    PersonaManager pm = (PersonaManager) context
                            .getSystemService("persona");
                    int id = pm.getForegroundUser();
                    Log.d(TAG, "tj test compare " + personaId + " " + SwitchKnoxUtil.knox1_userid
                            + " " + id);
                    Log.d(TAG, "tj test compare " + personaId + " " + SwitchKnoxUtil.knox2_userid
                            + " " + id);
                    // && binds tighter than ||, so home is launched only when the target is the
                    // foreground user and is a tracked container. For example, personaId 100,
                    // knox1_userid 100 and foreground 100 send the user home before the lock is
                    // queued. With foreground 0, only the lock is queued.
                    if ((id == personaId) && (id == SwitchKnoxUtil.knox1_userid)
                            || (id == personaId) && (id == SwitchKnoxUtil.knox2_userid))
                    {
                        Log.d(TAG, "tj test check true ");
                        Intent in = new Intent();
                        in.setAction(Intent.ACTION_MAIN);
                        in.addCategory(Intent.CATEGORY_HOME);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(in);
                    }

                    Message msg = mSwitchHandler.obtainMessage(MSG_START_PERSONA_LOCK);
                    msg.arg1 = personaId;
                    msg.obj = context;
                    mSwitchHandler.sendMessage(msg);
                } else if ("com.sec.knox.bridge.receiver.HANDLE_KNOXMODE_SWITCH".equals(intent.getAction())) {
                    Intent service = new Intent();
                    // The switch_action extra becomes the service's action, and the user handle
                    // defaults to 0 when absent.
                    service.setAction(intent.getStringExtra("switch_action"));
                    service.putExtra(Intent.EXTRA_USER_HANDLE,
                            intent.getIntExtra(Intent.EXTRA_USER_HANDLE, 0));
                    service.setClass(context, NotificationHandler.class);
                    // A SecurityException from the start is swallowed, so the broadcast ends
                    // quietly.
                    try {
                        context.startService(service);
                    } catch (SecurityException ex) {
                    }
                }
            }

        }
    }

    /**
     * Runs on handlerThread's looper, so queued requests are handled one at a time in arrival
     * order.
     */
    private class KnoxSwitcherHandler extends Handler {
        public KnoxSwitcherHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int personaId = msg.arg1;
            Context context = (Context) msg.obj;
            Log.e(TAG, "MSG_START_PERSONA_SWITCH collapse....");

            try {
                // Panels collapse for every message type. Because the RemoteException catch sits
                // outside the switch, a failure here skips the requested action entirely.
                IStatusBarService statusbar = IStatusBarService.Stub.asInterface(ServiceManager
                        .getService(Context.STATUS_BAR_SERVICE));
                if (statusbar != null) {
                    statusbar.collapsePanels();
                }

                switch (msg.what) {
                    case MSG_START_PERSONA_SWITCH:
                    {
                        Log.e(TAG, "MSG_START_PERSONA_SWITCH called :" + personaId);
                        handleSwitchAction(context, personaId);
                        break;
                    }

                    case MSG_START_PERSONA_SWITCH_LOCK:
                    {
                        try {
                            // Waits 300 ms before locking and switching. An interrupt only prints
                            // the trace and carries on.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "MSG_START_PERSONA_SWITCH_LOCK called :" + personaId);
                        handleSwitchLockAction(context, personaId);
                        break;
                    }

                    case MSG_START_PERSONA_LOCK:
                    {
                        Log.e(TAG, "MSG_START_PERSONA_LOCK called :" + personaId);
                        handleLockAction(context, personaId);
                        break;
                    }
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }

    }

    private boolean isIntentForKnox1(int userId) {
        return (SwitchKnoxUtil.knox1_userid == userId);
    }

    private boolean isIntentForKnox2(int userId) {
        return (SwitchKnoxUtil.knox2_userid == userId);
    }

    /**
     * personaId 0 skips switchPersona and always proceeds to launch owner home and set the
     * property to false. Any other id needs switchPersona to return true, and then sets the
     * property to true.
     */
    private static void handleSwitchAction(Context context, int personaId) {
        if (personaId == 0 || switchPersona(context, personaId)) {
            // Home launch and usage reporting are skipped when mPersona is null, but the property
            // is still set.
            if (mPersona != null) {
                mPersona.launchPersonaHome(personaId);
                KnoxUsageUtils.processOnContainerNotiLaunchForKnoxUsage(context, personaId);
            }
            if (personaId == 0) {
                SystemProperties.set("dev.knoxapp.running", "false");
            } else {
                SystemProperties.set("dev.knoxapp.running", "true");
            }
        }
    }

    /**
     * Returns whether the switch may go ahead, checking in this order. An admin-locked container
     * shows the locked screen with type 1 and returns false. A process not running as user 0 is
     * allowed at once. Otherwise the stored state and live container state decide. NOT_INIT with
     * an ACTIVE or LOCKED container requests key status and allows the switch, and stored state 90
     * allows it. On the first try in any other state, key status is requested and false returned.
     * A later try re-checks the stored state and shows the locked screen with type 2 unless it is
     * now 90.
     */
    private static boolean switchPersona(Context ctx, int userid) {
        int status = PreferenceManager.getStoredKlmsState(ctx, userid);
        Log.i(TAG, "switch to persona " + userid + "/" + status);
        boolean switchOK = false;
        if (SwitchKnoxUtil.isAdminLocked(ctx, userid)) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.sec.knox.switcher",
                    "com.sec.knox.switcher.ContainerKLMSLockedActivity"));
            intent.putExtra("userid", userid);
            intent.putExtra("type", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (UserHandle.myUserId() != 0) {
            switchOK = true;
        } else {
            // mPersona is only ever assigned in onReceive, which runs before any handler message.
            final PersonaState personaState = mPersona.getStateManager(userid).getState();
            if (status == PreferenceManager.NOT_INIT
                    && (personaState == PersonaState.ACTIVE || personaState == PersonaState.LOCKED)) {
                KLMSUtils.sendRequestKeyStatus(ctx, userid);
                switchOK = true;
            } else {
                if (status == 90) {
                    switchOK = true;
                } else {
                    if (isInLockChecking == false) {
                        isInLockChecking = true;
                        miUserIdForTrySwitch = userid;
                        KLMSUtils.sendRequestKeyStatus(ctx, userid);
                        // Returns false, so this attempt does not switch; the user has to try
                        // again after the request is sent.
                        return switchOK;
                    }

                    // check status again
                    if (PreferenceManager.getStoredKlmsState(ctx, userid) == 90) {
                        switchOK = true;
                    } else {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.sec.knox.switcher",
                                "com.sec.knox.switcher.ContainerKLMSLockedActivity"));
                        intent.putExtra("userid", userid);
                        intent.putExtra("type", 2);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        Log.d(TAG, "KLMS status is not valid");
                    }
                }
            }
        }
        return switchOK;
    }

    /**
     * Locks the container first, then switches with id 0, which always succeeds because id 0
     * bypasses switchPersona.
     */
    private void handleSwitchLockAction(Context context, int personaId) {
        handleLockAction(context, personaId);
        handleSwitchAction(context, 0);
    }

    private void handleLockAction(Context context, int personaId) {
        // The toast needs both persona and user info. The broadcast and lockPersona below run even
        // when either is missing.
        PersonaInfo pi = mPersona.getPersonaInfo(personaId);
        if (pi != null) {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            UserInfo ui = um.getUserInfo(pi.id);

            if (ui != null) {
                String message = context.getString(R.string.locked_toast,
                        ui.name);
                // Wraps the context in the device default theme so the toast is styled with it.
                Context wrapperContext = new ContextThemeWrapper(context,
                        android.R.style.Theme_DeviceDefault);
                Toast.makeText(wrapperContext, message, Toast.LENGTH_SHORT).show();
            }
        }
        Log.i(TAG, "Switch KNOX I manually locked on PersonaId: " + personaId);
        Intent lockIntent = new Intent("samsung.knox.trust.action.CONTAINER_MANUAL_LOCK_INTERNAL");
        lockIntent.putExtra("personaId", personaId);
        // Broadcast to all users before the persona manager is asked to lock.
        context.sendBroadcastAsUser(lockIntent, UserHandle.ALL);

        mPersona.lockPersona(personaId);
    }

}
