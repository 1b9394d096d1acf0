/*
 * Handles a launch request for the first work container: a move-to request is forwarded as a
 * broadcast to the owner user, share intents are refused with a toast, and anything else leads to
 * a switch into the user held in SwitchKnoxUtil.knox1_userid. Before switching, the activity binds
 * to a migration-state service, and the connection callback decides whether to switch or to end a
 * pending migration. If binding fails, it switches directly. switchToB2BUser shows the apps-update
 * progress screen, a lock screen, or the container home, or it requests key status. The static
 * fields are set in onCreate and read by the static switch code, so onCreate must run first.
 */
package com.sec.knox.switcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.dualscreen.SDualScreen;
import com.samsung.android.sdk.dualscreen.SDualScreenActivity;
import com.samsung.android.sdk.dualscreen.SDualScreenActivity.DualScreen;
import com.sec.knox.containeragent.migrationstate.IMigrationRemoteService;
import com.sec.knox.switcher.knoxusage.KnoxUsageUtils;

public class SwitchB2bActivityI extends Activity {

    static final String TAG = SwitchB2bActivityI.class.getSimpleName();
    private final String ACTION_MOVETOKNOX_CHOOSER = "com.sec.knox.bridge.movetoknox.chooser";
    /**
     * Fetched again at the start of every switchToB2BUser call. startActivityKnoxAppsUpdate reads
     * it, so that method only works after a switch has begun.
     */
    private static PersonaManager mPersona = null;
    /**
     * Placed under the "KNOXNAME" extra of the forwarded broadcast; the second-container activity
     * sends 2 instead.
     */
    private static int KNOX1  = 1;
    /**
     * These four fields are static so the static switch method can reach them. onCreate overwrites
     * them on every launch, and curScreen stays MAIN whenever the dual-screen feature is off.
     */
    private static boolean mIsDualScreenFeatureEnabled = false;
    private static SDualScreenActivity mDualScreenActivity = null;
    private static DualScreen curScreen = DualScreen.MAIN;
    private static Activity mActivity = null;
    /**
     * Kept so onDestroy can unbind. It is assigned before bindService is called, so it is non-null
     * even when binding reports false.
     */
    private KnoxMigrationServiceConnection mMigrationConn = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Log.d(TAG, "onCreate()");
        SDualScreen sdual = new SDualScreen();
        // Decides whether every later intent is passed through SDualScreenActivity.makeIntent
        // before it is started.
        mIsDualScreenFeatureEnabled  = sdual.isFeatureEnabled(1);
        mActivity = this;
        if (mIsDualScreenFeatureEnabled) {
            mDualScreenActivity = new SDualScreenActivity(mActivity);
            curScreen = mDualScreenActivity.getScreen();
         }
        if(intent != null) {
            if ("com.sec.knox.bridge.MOVE_TO_KNOX".equals(intent.getAction())){
                Log.d(TAG,"Sending com.sec.knox.bridge.MOVE_TO_KNOX1 braodcast");
                Intent sendintent = new Intent();
                Bundle bundle = intent.getExtras();
                sendintent.setAction(ACTION_MOVETOKNOX_CHOOSER);
                // The "KNOXNAME" value is written after the incoming extras, so a caller-supplied
                // "KNOXNAME" is replaced by 1 before the bundle is put on the broadcast.
                bundle.putInt("KNOXNAME", KNOX1);
                sendintent.putExtras(bundle);
                sendintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendBroadcastAsUser(sendintent, UserHandle.OWNER);
                finish();
                return;
            } else if((Intent.ACTION_SEND.equals(intent.getAction())) || (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
                Toast.makeText(this,getString(R.string.POLICY_NOT_ALLOWED), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // Fills the SwitchKnoxUtil user ids now. The switch itself waits for the migration service
        // result or for a bind failure.
        SwitchKnoxUtil.findUser(getApplication());
        connectToMigrationService();
    }

    /**
     * Checks run in a fixed order: a missing user id, then urgent apps update, then admin lock or
     * TIMA compromise, then the stored KLMS state. Each branch starts at most one screen, and any
     * exception only produces a log entry.
     */
    private static void switchToB2BUser(Context ctx) {
        mPersona = (PersonaManager)ctx.getSystemService("persona");

        if (mPersona == null) {
            Log.e(TAG, "----- Unexpected : PersonaManager is null -----");
            return;
        }

        try {
            int userid = SwitchKnoxUtil.knox1_userid;
            // Zero or negative ids count as not found. findUser is retried once, and the method
            // returns quietly if the id is still unset.
            if(userid <= 0) {
                SwitchKnoxUtil.findUser(ctx);
                if (SwitchKnoxUtil.knox1_userid <= 0) {
                    Log.d(TAG, "switchToB2BUser() userid not found for " + "knox1");
                    return;
                }
            }
            userid = SwitchKnoxUtil.knox1_userid;
            Log.i(TAG, "switch to b2b container " + userid);
            PersonaInfo personaInfo = mPersona.getPersonaInfo(userid);
            // The urgent-update check comes before the lock checks, so an updating container gets
            // the progress screen even if it is locked. The progress screen is started in the
            // parent user.
            if (mPersona.getStateManager(userid).inState(PersonaState.CONTAINER_APPS_URGENT_UPDATE)) {
                Log.d(TAG, "Persona is in Urgent Update State, So not switching to: " + userid);
                startActivityKnoxAppsUpdate(  personaInfo.getParentId(),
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
                // No stored state yet, but the persona is usable. For example, NOT_INIT together
                // with LOCKED sets launchPersona, so the container opens while the key status is
                // requested in parallel.
                if (status == PreferenceManager.NOT_INIT
                        && (personaState == PersonaState.ACTIVE || personaState == PersonaState.LOCKED)) {
                    launchPersona = true;
                    KLMSUtils.sendRequestKeyStatus(ctx, userid);
                }

                // The container is launched only when the flag above was set or the stored state
                // equals 90. Any other value falls to the lock-checking branch below.
                if ( launchPersona || status == 90) {
                    /** Persona created and KLMS checking done */
                    PersonaInfo pInfo = mPersona.getPersonaInfo(userid);
                    Log.i(TAG, "PersonaInfo:getType() :" + pInfo.getType());
                    // While the persona is still in CREATING, nothing is launched and usage is not
                    // recorded.
                    if (!mPersona.getStateManager(userid).inState(PersonaState.CREATING)) {
                        // The sub screen gets the dual-display launcher, started as the container
                        // user. Elsewhere, light-weight containers open the folder activity and
                        // other containers open the persona home.
                        if (curScreen == DualScreen.SUB) {
                        Log.d(TAG, "Launch worksuite for V : " );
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
                                intent.setClassName("com.sec.knox.foldercontainer", "com.sec.knox.foldercontainer.FolderContainer");
                                intent.putExtra("userId", userid);
                                intent.putExtra("folderMode", "lwc");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                if(mIsDualScreenFeatureEnabled && (mDualScreenActivity != null)) {
                                    Log.d(TAG, "currScreen : " + curScreen);
                                    mDualScreenActivity.makeIntent(mActivity, intent, curScreen, 0);
                                }
                                ctx.startActivity(intent);
                                Log.i(TAG, "Knox I Light container launched");
                            } else {
                                // Launch the persona home.
                                mPersona.launchPersonaHome(userid);
                                Log.i(TAG, "Knox I container launched");
                            }
                        }

                        KnoxUsageUtils.processOnContainerLaunchForKnoxUsage(ctx, userid);
                    } else {
                        Log.d(TAG, "KNOX is not yet Created, State is intializing.");
                    }
                } else {
                    // isInLockChecking is shared through SwitchKnoxUtil. The first failing attempt
                    // only requests key status and sets the flag. Later attempts show the lock
                    // screen with type 2. Nothing in this method clears the flag.
                    if (!SwitchKnoxUtil.isInLockChecking) {
                        SwitchKnoxUtil.isInLockChecking = true;
                        KLMSUtils.sendRequestKeyStatus(ctx, userid);
                    } else {
                        // klms lock shown
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.ContainerKLMSLockedActivity"));
                        intent.putExtra("userid", userid);
                        intent.putExtra("type",2);
                        if(mIsDualScreenFeatureEnabled && (mDualScreenActivity != null)) {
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
                // Type 1 separates this admin or TIMA case from the type 2 KLMS screen above.
                intent.putExtra("type",1);
                if(mIsDualScreenFeatureEnabled && (mDualScreenActivity != null)) {
                    Log.d(TAG, "currScreen : " + curScreen);
                    mDualScreenActivity.makeIntent(mActivity, intent, curScreen, 0);
                }
                ctx.startActivity(intent);
            }
        } catch (Exception e) {
            // Failures end the switch with only a log entry. Callers such as switchAndFinish still
            // schedule finish afterwards.
            Log.e(TAG,"switch error message : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs the switch on the calling thread, then calls finish from a background thread after a
     * 2000 ms sleep. An interrupt only cuts the wait short.
     */
    private void switchAndFinish() {
        switchToB2BUser(this);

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
        // Calling finish here ends the activity as soon as a launched screen covers it, before the
        // delayed finish in switchAndFinish fires.
        finish();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mMigrationConn != null) {
            unbindService(mMigrationConn);
        }

        super.onDestroy();
    }

    /**
     * Once connected, migration states 0 and 12 lead to a normal switch. Any other state calls
     * finishMigration and closes the activity without switching. A RemoteException falls back to
     * switching. If asInterface returns null, nothing happens and the activity waits for onPause
     * or the user.
     */
    private class KnoxMigrationServiceConnection implements ServiceConnection {
        IMigrationRemoteService mService = null;

        public void onServiceConnected(ComponentName compName, IBinder binder) {
            Log.d(TAG, "KnoxMigrationServiceConnection:onServiceConnected");
            mService = IMigrationRemoteService.Stub.asInterface(binder);

            if (null != mService) {
                try {
                    int migrationState = mService.getMigrationCurrentState();

                    if ((migrationState == 0) || (migrationState == 12)) {
                        switchAndFinish();
                    } else {
                        // Finishing abnormal migration
                        mService.finishMigration();
                        finish();
                    }
                } catch(RemoteException e) {
                    switchAndFinish();
                }
            }
        }

        public void onServiceDisconnected(ComponentName compName) {
            Log.d(TAG, "KnoxMigrationServiceConnection:onServiceDisconnected");
            // A disconnect only drops the stub and starts no switch.
            mService = null;
        }
    }

    /**
     * Binds to the service by explicit class name, and BIND_AUTO_CREATE starts the service if
     * needed. A false return or any exception falls back to switchAndFinish, so an unavailable
     * service does not block the switch.
     */
    private void connectToMigrationService() {
        try {
            mMigrationConn  = new KnoxMigrationServiceConnection();
            boolean status;

            Intent i =  new Intent("com.sec.knox.migrationagent.BIND_MIGRATION_STATE");
            i.setClassName("com.sec.knox.containeragent","com.sec.knox.containeragent.migrationstate.MigrationStateHandler");

            status = bindService(i, mMigrationConn, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "connectToMigrationService:status --- " + status);

            if (!(status)) {
                switchAndFinish();
            }
        } catch (Exception e) {
            Log.d(TAG, "connectToMigrationService:UnableToStart: " + e.toString());
            switchAndFinish();
        }
    }


    /**
     * Starts the progress activity in the parent user with "type" and "userid" extras. The class
     * name is the package name plus the relative suffix, giving
     * com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateProgressActivity. A failed start is
     * only logged.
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
