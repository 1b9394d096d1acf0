/*
 * Handles a launch request for the second work container, using SwitchKnoxUtil.knox2_userid and
 * sending 2 under "KNOXNAME". A move-to request is forwarded as a broadcast to the owner user, and
 * share intents are refused with a toast. Any other intent switches at once in onCreate, with no
 * migration-service check, and then finishes two seconds later or on pause. switchToB2BUser goes
 * through the same order of checks as the first-container activity: urgent update, admin lock or
 * TIMA, then KLMS state. The static dual-screen fields are set in onCreate before the switch reads
 * them.
 */
package com.sec.knox.switcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.dualscreen.SDualScreen;
import com.samsung.android.sdk.dualscreen.SDualScreenActivity;
import com.samsung.android.sdk.dualscreen.SDualScreenActivity.DualScreen;
import com.sec.knox.switcher.knoxusage.KnoxUsageUtils;

public class SwitchB2bActivityII extends Activity {

    static final String TAG = SwitchB2bActivityII.class.getSimpleName();
    private final String ACTION_MOVETOKNOX_CHOOSER = "com.sec.knox.bridge.movetoknox.chooser";
    /**
     * Assigned inside switchToB2BUser. startActivityKnoxAppsUpdate depends on that assignment
     * having happened.
     */
    private static PersonaManager mPersona = null;
    /**
     * Written under "KNOXNAME" on the forwarded broadcast.
     */
    private static int KNOX2  = 2;
    /**
     * Static so the static switch method can read them. Each onCreate resets them, and curScreen
     * remains MAIN when the feature is off.
     */
    private static boolean mIsDualScreenFeatureEnabled = false;
    private static SDualScreenActivity mDualScreenActivity = null;
    private static DualScreen curScreen = DualScreen.MAIN;
    private static Activity mActivity = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        Intent intent = getIntent();
        mActivity = this;
        SDualScreen sdual = new SDualScreen();
        // When true, each intent below is routed through makeIntent for the current screen.
        mIsDualScreenFeatureEnabled  = sdual.isFeatureEnabled(1);
        if (mIsDualScreenFeatureEnabled) {
            mDualScreenActivity = new SDualScreenActivity(mActivity);
            curScreen = mDualScreenActivity.getScreen();
        }
        if (intent != null) {
            if ("com.sec.knox.bridge.MOVE_TO_KNOX".equals(intent.getAction())) {
                Log.d(TAG, "Sending com.sec.knox.bridge.MOVE_TO_KNOX1 braodcast");
                Intent sendintent = new Intent();
                // The incoming extras are copied first and "KNOXNAME" is set afterwards, so any
                // incoming value under that key becomes 2.
                sendintent.putExtras(intent.getExtras());
                sendintent.setAction(ACTION_MOVETOKNOX_CHOOSER);
                sendintent.putExtra("KNOXNAME", KNOX2);
                sendintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendBroadcastAsUser(sendintent, UserHandle.OWNER);
                finish();
                return;
            } else if ((Intent.ACTION_SEND.equals(intent.getAction())) || (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
                Toast.makeText(this, getString(R.string.POLICY_NOT_ALLOWED), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // Resolves container user ids before the switch reads knox2_userid.
        SwitchKnoxUtil.findUser(getApplication());
        // The switch runs directly on the main thread, with no migration-state query.
        switchToB2BUser(this);

        // Calls finish from a background thread after a 2000 ms sleep. An interrupt only shortens
        // the delay.
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                finish();
                return null;
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        // Leaving the activity, for example when the container home comes to the front, ends it
        // before the timed finish.
        finish();
        super.onPause();
    }

    /**
     * Runs its checks in order: missing id, urgent update, admin or TIMA lock, then KLMS state.
     * Exactly one screen or request results from each call, and exceptions are only logged.
     */
    private static void switchToB2BUser(Context ctx) {
        mPersona = (PersonaManager)ctx.getSystemService("persona");

        if (mPersona == null) {
            Log.e(TAG, "----- Unexpected : PersonaManager is null -----");
            return;
        }

        try {
            int userid = SwitchKnoxUtil.knox2_userid;
            // An id of zero or less triggers one findUser retry. If the id is still not positive,
            // the method returns without showing anything.
            if (userid <= 0) {
                SwitchKnoxUtil.findUser(ctx);
                if (SwitchKnoxUtil.knox2_userid <= 0) {
                    Log.d(TAG, "switchToB2BUser() userid not found for knox2");
                    return;
                }
            }
            userid = SwitchKnoxUtil.knox2_userid;
            Log.i(TAG, "switch to b2b container " + userid);
            PersonaInfo personaInfo = mPersona.getPersonaInfo(userid);
            // The urgent update takes priority over the lock checks. The progress screen opens in
            // the parent user, not the container.
            if (mPersona.getStateManager(userid).inState(PersonaState.CONTAINER_APPS_URGENT_UPDATE)) {
                Log.d(TAG, "Persona is in Urgent Update State, So not switching to: " + userid);
                startActivityKnoxAppsUpdate(    personaInfo.getParentId(),
                                                userid,
                                                5,
                                                ctx);
                return;
            }

            int status = PreferenceManager.getStoredKlmsState(ctx, userid);
            Log.i(TAG, "switch to persona "+ userid + "/" + status);

            // check whether persona is locked by admin or TIMA compromised
            if (!SwitchKnoxUtil.isAdminLocked(ctx, userid)
                    && !mPersona.getStateManager(userid).inState(PersonaState.TIMA_COMPROMISED)) {

                /**
                 * If Persona is in locked by android framework, Klms locked
                 * is not showing If Persona is unlocked and klms locked state
                 * will call to send key status
                 */
                boolean launchPersona = false;
                PersonaState personaState = mPersona.getStateManager(userid).getState();
                // With no stored KLMS state but an ACTIVE or LOCKED persona, the container is
                // opened and key status is requested at the same time.
                if (status == PreferenceManager.NOT_INIT
                        && (personaState == PersonaState.ACTIVE || personaState == PersonaState.LOCKED)) {
                    launchPersona = true;
                    KLMSUtils.sendRequestKeyStatus(ctx, userid);
                }

                // Only the flag above or a stored value of 90 opens the container; other values go
                // to lock handling.
                if (launchPersona || status == 90) {
                    /** Persona created and KLMS checking done */
                    PersonaInfo pInfo = mPersona.getPersonaInfo(userid);
                    Log.i(TAG, "PersonaInfo:getType() :" + pInfo.getType());
                    if (!mPersona.getStateManager(userid).inState(PersonaState.CREATING)) {
                        // On the sub screen, the dual-display launcher starts as the container
                        // user. Otherwise the folder activity or the persona home opens, depending
                        // on isLightWeightContainer.
                        if (curScreen == DualScreen.SUB) {
                            Log.d(TAG, "Launch worksuite for V : ");
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setClassName("com.sec.knox.knoxlauncher", "com.sec.knox.knoxlauncher.ui.activity.DualDisplayLaunchActivity");
                                intent.putExtra("userId",userid);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if(mIsDualScreenFeatureEnabled && (mDualScreenActivity != null)) {
                                    Log.d(TAG, "currScreen : " + curScreen);
                                    mDualScreenActivity.makeIntent(mActivity, intent, curScreen, 0);
                                }
                                ctx.startActivityAsUser(intent, new UserHandle(userid));
                        } else {
                            if (pInfo.isLightWeightContainer) {
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.setClassName("com.sec.knox.foldercontainer","com.sec.knox.foldercontainer.FolderContainer");
                                intent.putExtra("userId", userid);
                                intent.putExtra("folderMode", "lwc");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                if (mIsDualScreenFeatureEnabled && (mDualScreenActivity != null)) {
                                    Log.d(TAG, "currScreen : " + curScreen);
                                    mDualScreenActivity.makeIntent(mActivity, intent, curScreen, 0);
                                }
                                ctx.startActivity(intent);
                                Log.i(TAG, "Knox II Light container launched");
                            } else {
                                // Launch the persona home.
                                mPersona.launchPersonaHome(userid);
                                Log.i(TAG, "Knox II container launched");
                            }
                        }
                        // Usage is recorded only after a launch branch, never while the persona is
                        // CREATING.
                        KnoxUsageUtils.processOnContainerLaunchForKnoxUsage(ctx, userid);
                    } else {
                        Log.d(TAG, "KNOX is not yet Created, State is intializing.");
                    }
                } else {
                        // The flag shared through SwitchKnoxUtil makes the first failure send a
                        // key-status request, while later ones show the type 2 lock screen. It is
                        // not reset here.
                        if (!SwitchKnoxUtil.isInLockChecking) {
                        SwitchKnoxUtil.isInLockChecking = true;
                        KLMSUtils.sendRequestKeyStatus(ctx, userid);
                    } else {
                        // klms lock shown
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.ContainerKLMSLockedActivity"));
                        intent.putExtra("userid", userid);
                        intent.putExtra("type",2);
                        if (mIsDualScreenFeatureEnabled && (mDualScreenActivity != null)) {
                            Log.d(TAG, "currScreen : " + curScreen);
                            mDualScreenActivity.makeIntent(mActivity, intent, curScreen, 0);
                        }
                        ctx.startActivity(intent);

                        Log.d(TAG, "KLMS status is not valid");
                    }
                }
            } else {
                // Show Admin lock screen
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.ContainerKLMSLockedActivity"));
                intent.putExtra("userid", userid);
                // Type 1 marks the admin or TIMA lock, as opposed to type 2 for KLMS.
                intent.putExtra("type",1);
                if (mIsDualScreenFeatureEnabled && (mDualScreenActivity != null)) {
                    Log.d(TAG, "currScreen : " + curScreen);
                    mDualScreenActivity.makeIntent(mActivity, intent, curScreen, 0);
                }
                ctx.startActivity(intent);
            }
        } catch(Exception e) {
            Log.e(TAG,"switch error message : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens the update progress activity as the parent user, passing "type" and "userid". The
     * class name is the package name joined with the relative suffix. A failed start is only
     * logged.
     */
    private static void startActivityKnoxAppsUpdate(int parentUserid, int userid, int type, Context ctx) {
        Log.d(TAG, "startActivityKnoxAppsUpdate called from PMS : userd - " +userid + " parent " + parentUserid );
        String packageName = "com.samsung.knox.appsupdateagent";
        String className = ".activity.KnoxAppsUpdateProgressActivity";
        // The kiosk mode check has no effect; the progress screen is always shown.
        if (mPersona.isKioskModeEnabled(userid) && (type == 5)) {
        }
        // Show the apps update progress screen.
        Intent intent = new Intent();
        intent.setClassName(packageName, packageName + className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        intent.putExtra("userid", userid);

        try {
           ctx.startActivityAsUser(intent, new UserHandle(parentUserid));
        } catch(Exception e) {
            Log.d(TAG, "startActivityKnoxAppsUpdate Exception: "+ e.toString());
        }
    }
}
