/*
 * Service, started with an action, that decides whether to show the container notification. Only
 * the owner user does any work; other users stop at once. Profile-added and removal-started
 * actions reset kiosk settings and update PersonaInfoMap, and a mode-switch action records the
 * current persona and cancels notifications. If any visible persona remains and the action is not
 * a removal, showKnoxNotifications either shows the notification directly or binds the
 * migration-state service and lets its callback decide. Every path ends in stopService, which
 * unbinds any pending connection and stops the service.
 */
package com.sec.knox.switcher;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.telephony.SmsApplication;
import com.sec.knox.containeragent.migrationstate.IMigrationRemoteService;

import java.util.List;

public class NotificationHandler extends Service {

    private Context mContext = null;

    private PersonaManager mPersona = null;

    private IMigrationRemoteService mService = null;

    private NotificationUtil mNm = null;

    /**
     * -1 means no user handle was supplied.
     */
    private static int DEFAULT_USER_ID = -1;

    /**
     * Filled in onCreate and used for persona queries. mPersona is a separate lazily fetched
     * instance used by resetKiosk.
     */
    private PersonaManager pm = null;

    private PersonaInfo personaInfo = null;

    private static final String TAG = "NotificationHandler";

	/**
	 * Non-null only while a bind to the migration service is outstanding.
	 */
	private KnoxMigrationServiceConnection mMigrationConn=null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Log.d(TAG, "onCreate called for NotificationHandler");
        mNm = new NotificationUtil(mContext);
        pm = this.getPersonaManager(getApplicationContext());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called for NotificationHandler");
        int userId = DEFAULT_USER_ID;
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            stopService();
        } else {
            if (intent != null) {
                String action = intent.getAction();
                Log.d(TAG, "NotificationHandler action "
                        + action);
                userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, DEFAULT_USER_ID);
                Log.d(TAG, "NotificationHandler userId "
                        + userId);
                // On boot, the current foreground user is stored as the current persona before any
                // action is handled.
                boolean isBootComplete = intent.getBooleanExtra("boot_completed", false);
                if(isBootComplete){
                	NotificationUtil.setmCurrentPersona(mContext, pm.getForegroundUser());
                	Log.d(TAG, "NotificationHandler boot complete case settings user id "+NotificationUtil.getmCurrentPersona(mContext));
                }

                if (Intent.ACTION_MANAGED_PROFILE_ADDED.equals(action)){
                    resetKiosk(userId);
                    PersonaInfoMap.initialize(getApplicationContext(), 2, userId);
                } else if ("com.sec.knox.container.action.containerremovalstarted".equals(action)) {
                    resetKiosk(userId);
                    mNm.cancalNotification(userId);
                    PersonaInfoMap.initialize(getApplicationContext(), 3, userId);
                } else if ("samsung.knox.intent.action.MODE_SWITCH_CHANGED".equals(action)) {
                    // The persona is stored only when a user handle was given, but notifications
                    // are cancelled either way.
                    if (userId != DEFAULT_USER_ID) {
                        NotificationUtil.setmCurrentPersona(mContext, userId);
                    }
                    mNm.cancalNotification();
                }
                List<PersonaInfo> personas = pm.getPersonasForUser(0);
                // A removal action never shows the notification and falls through to stopService.
                // The early return leaves stopping to showKnoxNotifications, which may finish
                // asynchronously after a bind.
                if (mNm.getVisiblePersona(personas).size() > 0) {
                    if (!"com.sec.knox.container.action.containerremovalstarted"
                            .equals(action))
                    {
                        showKnoxNotifications(userId);
                        return START_NOT_STICKY;
                    }
                }
            }
            stopService();
        }

        return START_NOT_STICKY;
    }

    private void showKnoxNotifications(int userId) {
        // With no user handle, the stored current persona is used instead.
        if (userId == DEFAULT_USER_ID) {
            userId = NotificationUtil.getmCurrentPersona(mContext);
        }
        if(pm!=null){
        	personaInfo = pm.getPersonaInfo(userId);
        }
        // The owner side (0) and known non-migrated personas show the notification at once. A
        // migrated persona, or one with no info, asks the migration service.
        if (userId == 0 || (personaInfo != null && !personaInfo.isMigratedPersona())) {
        	Log.d(TAG, "Not persona show notification:userId "+userId);
            mNm.showNotification();
            stopService();
        } else {
			/*
			 * Migrated or unknown persona: ask the migration service whether
			 * the notification should be shown
			 */
            connecttoMigrationService();
        }
    }

    private PersonaManager getPersonaManager(Context context) {
        if (pm == null) {
            pm = (PersonaManager) context.getSystemService("persona");
        }
        return pm;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PersonaManager getService() {
        if (mPersona == null) {
            mPersona = (PersonaManager) mContext.getSystemService("persona");
        }
        return mPersona;
    }

    /**
     * True only if the package named in the call is installed; any exception, including a
     * not-found lookup, yields false.
     */
    public boolean hasTPhone() {
        boolean result = false;
        try {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                ApplicationInfo info = pm.getApplicationInfo("com.skt.prod.phone", 0);
                if (info != null) {
                    result = true; // TPhone Existed on this device
                }
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    private void resetKiosk(int userId) {
        boolean kioskmode = getService().isKioskContainerExistOnDevice();
        // Acts only when a kiosk container exists, userId is at least 100 and the calling user is
        // the owner. It then force-stops contacts, resets the dialer setting where that package
        // exists, and restores the default SMS app.
        if (kioskmode && userId >= 100 && (UserHandle.getCallingUserId() == UserHandle.USER_OWNER)) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            am.forceStopPackage("com.android.contacts");

            if (hasTPhone()) {
                android.provider.Settings.System.putIntForUser(mContext.getContentResolver(),
                        "skt_phone20_settings", 0, UserHandle.USER_OWNER);
                Intent skt = new Intent("com.skt.prod.dialer.CHANGE_TPHONE_MODE_SETTING");
                sendBroadcast(skt);
            }
            SmsApplication.setDefaultApplication("com.android.mms", mContext);
        }
    }
    private void connecttoMigrationService() {
        try {
        	// A connection still being made answers for this start too.
        	if (mMigrationConn != null)
        		return;
        	mMigrationConn = new KnoxMigrationServiceConnection();
            final Intent i = new Intent("com.sec.knox.migrationagent.BIND_MIGRATION_STATE");
            i.setClassName("com.sec.knox.containeragent", "com.sec.knox.containeragent.migrationstate.MigrationStateHandler");
            // A failed bind, or any exception here, shows the notification directly, so an
            // unreachable migration service never hides it.
            boolean status = bindService(i, mMigrationConn, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "connectToMigrationService:status --- " + status);
            if (status == false) {
                mNm.showNotification();
                stopService();
            }
        } catch (Exception e) {
            Log.d(TAG, "connectToMigrationService:UnableToStart");
            mNm.showNotification();
            stopService();
        }

    }

    private class KnoxMigrationServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName compName, IBinder binder) {
            Log.d(TAG, "KnoxMigrationServiceConnection:onServiceConnected");
            // A RemoteException while querying the state still shows the notification. Either way
            // the service then unbinds and stops.
            mService = IMigrationRemoteService.Stub
                    .asInterface(binder);
            try {
				int migrationState = mService
						.getMigrationCurrentState();
				Log.d(TAG, "migrationState: "+ migrationState);
				// Only migration states 0 and 12 allow the notification
				if (migrationState == 0
						|| (migrationState == 12)) {
					mNm.showNotification();
				} else {
					Log.d(TAG, "Do not Show notification");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				mNm.showNotification();
			}
            stopService();

        }

        @Override
        public void onServiceDisconnected(ComponentName compName) {
            // A lost connection clears the binder and stops the service without showing anything.
            Log.d(TAG, "KnoxMigrationServiceConnection:onServiceDisconnected");
			mService=null;
			stopService();
        }
    }

	/**
	 * Unbinds only when a connection exists. Clearing the field lets a later start bind again.
	 */
	private void stopService() {
		if(mMigrationConn!=null)
			unbindService(mMigrationConn);
		mMigrationConn = null;
         stopSelf();
	}

}
