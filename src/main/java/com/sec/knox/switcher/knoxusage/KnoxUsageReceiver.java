/*
 * Filters broadcasts and forwards the relevant ones to KnoxUsageMonitorService under the same
 * action. Only the owner user gets past the first checks, and every action except user removal
 * must also pass isProcessible. Boot and clock-change events adjust the saved time base through
 * KnoxUsageTimeManager. The upload alarm is evaluated here, so the service starts only when an
 * upload is due. The saved first-time flag and whether personas exist decide which setup, removal
 * and system events reach the service.
 */
package com.sec.knox.switcher.knoxusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

import com.sec.knox.switcher.uploadmanager.NetworkManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KnoxUsageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("usagelog","received in receiver");
		if (null == intent) {
			Log.i("KnoxUsageLogPro",
					"KnoxUsageReceiver onReceive :intent == null just return");
			return;
		}

		String action = intent.getAction();
		if (action == null) {
			Log.i("KnoxUsageLogPro",
					"KnoxUsageReceiver onReceive :action == null just return");
			return;
		}
		// Broadcasts received in any other user's process are ignored.
		int myUserId = UserHandle.myUserId();
		Log.i("KnoxUsageLogPro", "KnoxUsageReceiver onReceive :"
				+ intent.getAction() + " myUserId=" + myUserId);
		if (myUserId != UserHandle.USER_OWNER) {
			Log.i("KnoxUsageLogPro",
					"KnoxUsageReceiver onReceive : UserHandle.USER_OWNER != "
							+ myUserId + " just return");
			return;
		}

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.i("usagelog", "Boot receiver received");
			// Runs before the checks below, so the boot time is saved even when the rest of the
			// handling returns early.
			KnoxUsageTimeManager.getInstance(context).saveSystemTimeOnBoot();
		}

		// A removed persona is checked with isEulaShownIncludeDying instead of isProcessible.
		if (action.equals(Intent.ACTION_USER_REMOVED)) {
			if (!KnoxUsageUtils
					.isEulaShownIncludeDying(context)) {
				Log.i("KnoxUsageLogPro",
						"KnoxUsageReceiver onReceive : Eula not shown for removed persona, just return");
				return;
			}
		} else if (!KnoxUsageUtils.isProcessible(context)) {
			Log.i("KnoxUsageLogPro",
					"KnoxUsageReceiver onReceive : not Processible, just return");
			return;
		}

		// One explicit intent is built here; the process methods give it its action and extras.
		Intent serviceIntent = new Intent(context.getApplicationContext(),
				KnoxUsageMonitorService.class);
		boolean isFirstTime = KnoxUsageSharedPrefUtils
				.loadIsFirstTime(context);

		int userId = intent.getIntExtra(
				Intent.EXTRA_USER_HANDLE, UserHandle.USER_OWNER);
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {			
			Log.i("usagelog", "Boot receiver called service");
			processBootCompletedIntent(context, serviceIntent, action);
		} else if (action.equals("com.sec.knox.SETUP_COMPLETE")) {
			// The persona comes from the userid extra, not from EXTRA_USER_HANDLE as it does for
			// removal.
			int personaId = intent.getIntExtra("userid",
					UserHandle.USER_OWNER);
			processUserAddedIntent(context, serviceIntent, personaId, action);
		} else if (action.equals(Intent.ACTION_USER_REMOVED)) {
			processUserRemovedIntent(context, serviceIntent, isFirstTime,
					userId, action);
		} else if (action.equals(Intent.ACTION_POWER_CONNECTED)
				|| action.equals("android.net.wifi.STATE_CHANGE")
				|| action.equals(Intent.ACTION_POWER_DISCONNECTED)
				|| action.equals(Intent.ACTION_BATTERY_OKAY)) {
			processSystemEvents(context, serviceIntent, isFirstTime, action);
		} else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
			// Only the stored time difference is updated; the service is not started.
			KnoxUsageTimeManager.getInstance(context).updateTimeDifferenceOnTimeChange();
		}
		else if(action.equals("com.samsung.knox.switcher.knoxusage.scheduledupload"))
		{
			//Schedule next upload
			Log.i("usagelog", "Alarm processing");
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd:hh:mm:ss");
			Log.i("KnoxUsageLogPro", "KnoxUsageUpoadTimerThread run");

			// Uses the same three cases as the service's scheduleNextUpload, but a due upload
			// starts the service with the alarm action, which the service turns into message 4.
			// For example, a saved time 3 hours ahead gives an alarm after 10,800,000 ms.
			long nextUploadTime = KnoxUsageSharedPrefUtils.loadNextUploadTime(context);
			Log.i("KnoxUsageLogPro", "next uploadTime loaded from sharedpref: "+ nextUploadTime + "eqv: "+ dateFormat.format(new Date(nextUploadTime)));

			if(-1L == nextUploadTime)
			{
				Log.i("KnoxUsageLogPro","KnoxUsageUpoadHandlerThread-next Upload time not valid return");
			}
			else
			{						
				long currTime = KnoxUsageTimeManager.getCurrentTime(context);
				long timeDifference = nextUploadTime - currTime;

				Log.i("KnoxUsageLogPro", "current time: " + currTime + "eqv: "+ dateFormat.format(new Date(currTime)));
				Log.i("KnoxUsageLogPro", "time diff: " + timeDifference);

				// 21,600,000 ms is six hours; anything further out only gets a re-check alarm
				// after six hours.
				if(timeDifference >= 21600000L)
				{	//Schedule alarm after 6 hours
					Log.i("KnoxUsageLogPro","timedifferenc >= SIX_HOURS - send message again after 6 hrs");
					KnoxUsageUtils.scheduleAlarm(context,21600000L);

				}
				else if (0 >= timeDifference)
				{
					//Upload is due now; check again after 6 hours
					Log.i("KnoxUsageLogPro","Starting KnoxUsageMonitorService");
					startUsageMonitorService(serviceIntent,"com.samsung.knox.switcher.knoxusage.scheduledupload",context);
					Log.i("KnoxUsageLogPro","scheduling alarm after 6 hrs");
					KnoxUsageUtils.scheduleAlarm(context, 21600000L);
				}
				else
				{
					Log.i("KnoxUsageLogPro", "timedifferenc <= SIX_HOURS- run after :" + timeDifference/1000 + " seconds");
					KnoxUsageUtils.scheduleAlarm(context,timeDifference);

				}
			}
		}
	}

	private void processBootCompletedIntent(Context context,
			Intent serviceIntent, String action) {
		Log.i("usagelog", "Boot receiver called service 2");
		Log.d("KnoxUsageLogPro","KnoxUsageReceiver -processBootCompletedIntent");
		if(KnoxUsageUtils.personasExistOnDevice(context)) {
			startUsageMonitorService(serviceIntent, action, context);
		}
	}

	private void processUserRemovedIntent(Context context,
			Intent serviceIntent, boolean isFirstTime, int userId, String action) {
		Log.d("KnoxUsageLogPro","KnoxUsageReceiver -processUserRemovedIntent");
		// IDs below 100 are not treated as personas and are ignored.
		if (userId < 100) {
			Log.i("KnoxUsageLogPro",
					"KnoxUsageReceiver personaId < PersonaManager.MIN_PERSONA_ID. Just return. PersonaId="
							+ userId);
		} else if (!isFirstTime) {
			serviceIntent.putExtra(Intent.EXTRA_USER_HANDLE,
					userId);
			startUsageMonitorService(serviceIntent, action, context);
		} else{
			Log.i("KnoxUsageLogPro", "Not registered, No need to process remove intent");
		}
	}

	private void processUserAddedIntent(Context context, Intent serviceIntent, int userId, String action) {
		Log.d("KnoxUsageLogPro","KnoxUsageReceiver -processUserAddedIntent");
		// Only persona IDs of 100 or more reach the service.
		if (userId >= 100) {
			serviceIntent.putExtra(Intent.EXTRA_USER_HANDLE, userId);
			startUsageMonitorService(serviceIntent, action, context);
		}
	}

	private void startUsageMonitorService(Intent serviceIntent, String action,
			Context context) {
		Log.d("KnoxUsageLogPro","KnoxUsageReceiver -startUsageMonitorService:action: "+  action);
		Log.i("usagelog","Service intent sent");
		// Sets the action that the service's onHandleIntent dispatches on.
		serviceIntent.setAction(action);
		context.startService(serviceIntent);
	}

	/**
	 * Requires Wi-Fi. Before registration it starts the service when personas exist, and the
	 * service then runs the first upload through handleServiceRestarted. After registration it
	 * starts the service only when isOldTablesEmpty reports data left; the service then
	 * reschedules, and that uploads only if the saved time is due.
	 */
	private void processSystemEvents(Context context, Intent serviceIntent, boolean isFirstTime, String action) {
		Log.d("KnoxUsageLogPro","KnoxUsageReceiver -processSystemEvents");

		if(!NetworkManager.isWifiAvailable(context)){
			Log.i("KnoxUsageLogPro","processSystemEvents: Wifi not connected just return" );

		}else if(KnoxUsageUtils.personasExistOnDevice(context) && isFirstTime) {
			startUsageMonitorService(serviceIntent, action,context);
		}
		else if(!isFirstTime){
			Log.i("KnoxUsageLogPro","processSystemEvents :Registered already, Check upload table");
			if(!KnoxUsageDBHelper.getInstance(context).isOldTablesEmpty()){
				Log.i("KnoxUsageLogPro","processSystemEvents :Registered already. Upload table not empty, start service to trigger upload");
				startUsageMonitorService(serviceIntent, action,context);			
			}
		}
		else{
			Log.i("KnoxUsageLogPro","processSystemEvents: - No personas,Not registered, No need to process System intent");
		}
	}
}
