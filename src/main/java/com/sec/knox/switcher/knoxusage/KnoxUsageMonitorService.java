/*
 * Reacts to the intents that the usage receiver forwards, choosing by action between a first
 * upload, adding or removing a user's usage data, a due upload, or just rescheduling. Most of the
 * work goes through the static handler: messages 1 and 2 store the next upload time and tidy the
 * tables, while message 4 moves current data to the upload tables and uploads it. The static
 * handler and helpers read the application context that onCreate stores, so they depend on the
 * service having been created first. Throughout, the saved first-time flag decides between the
 * first-upload path and the regular scheduling path.
 */
package com.sec.knox.switcher.knoxusage;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.UserHandle;
import android.text.format.DateUtils;
import android.util.Log;

import com.sec.knox.switcher.uploadmanager.KnoxLog;
import com.sec.knox.switcher.uploadmanager.UploadKnoxUsageModule;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KnoxUsageMonitorService extends IntentService {

	private static boolean isUpdateInProgress = false;

	public static final String DELIMITER[] = { ",", ":" };
	public static final Long DEFAULT_DELETION_TIME = 0L;

	/**
	 * Shared by the static handler and the static helpers through getContext; it stays null until
	 * onCreate runs.
	 */
	private static Context mContext;

	public KnoxUsageMonitorService(String name) {
		super(name);
	}
	public KnoxUsageMonitorService(){
		super("Default");
	}

	@Override
	public void onCreate() {
		Log.i("KnoxUsageLogPro", "onCreate - KnoxUsageMonitorService");
		super.onCreate();
		// Must be set before onHandleIntent so that getContext returns a usable context to the
		// handler and the scheduling code.
		mContext = getApplicationContext();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("KnoxUsageLogPro",
				"onHandleintent - KnoxUsageMonitorService");

		// Read once per intent; true means no first upload has completed yet, because handling
		// message 1 is what clears it.
		boolean isFirstTime = KnoxUsageSharedPrefUtils
				.loadIsFirstTime(getContext());
		// When the intent is null, action stays empty and userId stays 0, so neither equals check
		// matches and the call falls through to handleServiceRestarted.
		String action = "";
		int userId = 0;

		if (null != intent) {
			action = intent.getAction();
			userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE,
					UserHandle.USER_OWNER);
			// An intent without an action is dropped before any branch runs.
			if (action == null) {
				Log.d("KnoxUsageLogPro",
						"onStartCommand - intent action is null");
				return;
			}
		}
		Log.d("KnoxUsageLogPro", "onStartCommand - userId=" + userId
				+ " Action= " + action);

		// If user just setup his account.
		if (null != intent && action.equals("com.sec.knox.SETUP_COMPLETE")) {
			handleUserAdded(userId, isFirstTime);
		}
		// If device reboot.
		else if (null != intent && action.equals("android.intent.action.BOOT_COMPLETED")) {
			Log.i("usagelog","calling boot handler");
			handleBootCompleted(isFirstTime);
		}
		// If user delete a container or Secure folder.
		else if (action.equals("android.intent.action.USER_REMOVED")) {
			handleUserDeleted(getContext(),"" + userId);
		}
		else if(action.equals("com.samsung.knox.switcher.knoxusage.scheduledupload")){
			Log.i("usagelog","sending message to handler to upload");
			Message moveMsg = new Message();
			moveMsg.what = 4;
			KnoxUsageMonitorService.getHandler().sendMessage(moveMsg);
		}
		else {
			// Every other action lands here, including the power, battery and Wi-Fi events that
			// the receiver forwards.
			handleServiceRestarted(isFirstTime);
		}
	}

	/**
	 * On the first setup the whole first upload runs; after that, only a row for the new user is
	 * added and the alarm is recomputed.
	 */
	private void handleUserAdded(int userId, boolean isFirstTime) {
		Log.d("KnoxUsageLogPro",
				"onStartCommand - null != intent && action = com.sec.knox.SETUP_COMPLETE");

		if (isFirstTime) {
			startFirstUpload();
		} else {
			Log.d("KnoxUsageLogPro",
					"onStartCommand - Second User added Just add an entry to this user.");
			addEntryForSecondUser(userId);
			scheduleNextUpload(getContext());
		}
	}

	/**
	 * Does nothing while no personas exist; otherwise it starts the first upload or, once
	 * registered, reschedules from the saved next upload time.
	 */
	private void handleServiceRestarted(boolean isFirstTime) {
		Log.d("KnoxUsageLogPro", "handleServiceRestarted");
		if (KnoxUsageUtils.personasExistOnDevice(mContext)) {
			if (isFirstTime) {
				startFirstUpload();
			} else
				scheduleNextUpload(mContext);
		}
		else
			Log.d("KnoxUsageLogPro", "handleServiceRestarted : No personas");
	}

	private void handleBootCompleted(boolean isFirstTime) {
		if (isFirstTime) {
			startFirstUpload();
		} else {
			Log.i("KnoxUsageLogPro",
					"handleBootCompleted :  personaList >0 : Not First Time Just schedule timer ");
			Log.i("usagelog","calling schedule upload");
			scheduleNextUpload(getContext());
		}
	}

	private static void startFirstUpload() {
		Log.d("KnoxUsageLogPro", "startFirstUpload");

		UploadKnoxUsageModule uploader = new UploadKnoxUsageModule(true);
		uploader.processUpload();
	}

	/**
	 * Runs on a new thread: moves the removed persona's data, then stops the service when no
	 * containers are left.
	 */
	private void handleUserDeleted(final Context context, final String personaId) {
		new Thread(new Runnable() {
			public void run() {
				// update the information when a persona is getting
				// deleted.
				KnoxUsageUpdateManager.moveDataOfDeletedPersona(personaId, context);
				if (!KnoxUsageUtils.personasExistOnDevice(context))
				{
					KnoxLog.i("stopself if there are no containers left");
					stopSelf();
				}
			}
		}).start();

	}

	private void addEntryForSecondUser(int userId) {
		KnoxUsageUpdateManager.addAnEntryForAnUser("" + userId, getContext());
	}

	@Override
	public void onDestroy() {
		Log.d("KnoxUsageLogPro", "onDestroy - KnoxUsageMonitorService");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("KnoxUsageLogPro", "onBind - KnoxUsageMonitorService");
		super.onBind(intent);
		return null;
	}
	
	/**
	 * Message codes are 1 after the first upload, 2 after a regular upload, 3 (only logged), and 4
	 * to move data and upload. Database work runs on new threads so that handleMessage returns
	 * quickly.
	 */
	public static final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.i("KnoxUsageLogPro", "Received msg MSG_UPLOAD_COMPLETE_FIRST_TIME");

				// Declared final so that the thread below can use the same value.
				final long next_uploadTime = msg.getData().getLong("next_upload");
				Log.i("KnoxUsageLogPro","Upload complete MSG_UPLOAD_COMPLETE_FIRST_TIME +nextUploadTime:" + next_uploadTime);
				KnoxUsageSharedPrefUtils.saveNextUploadTime(next_uploadTime,getContext());
				// Clearing the flag here sends later intents down the regular scheduling paths
				// instead of repeating the first upload.
				KnoxUsageSharedPrefUtils.saveIsFirstTime(false,getContext());
				/*
				 * Since this is the first time update, add entries to current
				 * update table, for the existing users.
				 */
				Thread aThread = new Thread(new Runnable() {
					public void run() {
						Log.i("KnoxUsageLogPro"," Received MSG_UPLOAD_COMPLETE_FIRST_TIME add entries to Current table");
						KnoxUsageUpdateManager.addEntriesForExistingUsers(
								next_uploadTime,getContext());
					}
				});
				aThread.start();
				// Schedule next upload.
				scheduleNextUpload(getContext());
				break;
			case 2:
				Log.i("usagelog","update complete msg received");
				final KnoxUsageDBHelper helper = KnoxUsageDBHelper.getInstance(getContext());
				final long nextUploadTime = msg.getData().getLong("next_upload");
				Log.i("KnoxUsageLogPro","Upload complete MSG_UPLOAD_COMPLETE_REGULAR +nextUploadTime:" + nextUploadTime);
				KnoxUsageSharedPrefUtils.saveNextUploadTime(nextUploadTime,getContext());
				Thread bThread = new Thread(new Runnable() {
					public void run() {
						Log.i("KnoxUsageLogPro", " Received MSG_UPLOAD_COMPLETE_REGULAR");
						helper.clearUploadTables();
					}
				});
				bThread.start();
				
				break;
			case 3:
				Log.i("KnoxUsageLogPro", " Received MSG_UPDATE_USAGE");
				break;

			case 4:
				Log.i("KnoxUsageLogPro", " Received MSG_MOVE_AND_TRIGGER_UPDATE");
				
				Thread cThread = new Thread(new Runnable() {
					public void run() {
						Log.i("KnoxUsageLogPro", "transfering data and trigring upload");
						//Make the transfer as well as trigger the upload here
						KnoxUsageUpdateManager.moveDataFromCurrentToUploadTable(getContext());
						triggerUpload();
						// The next due time is one week after the current time; for example,
						// 1,000,000 plus 604,800,000 gives 605,800,000.
						long nextuploadTime = KnoxUsageTimeManager.getCurrentTime(getContext())+DateUtils.WEEK_IN_MILLIS;
						KnoxUsageSharedPrefUtils.saveNextUploadTime(nextuploadTime, getContext());
					}
				});
				cThread.start();
				
				break;
			}
		}
	};

	private static void triggerUpload() {
		Log.i("KnoxUsageLogPro","triggerUpload: start upload ");
		UploadKnoxUsageModule uploader = new UploadKnoxUsageModule(false);
		uploader.processUpload();
	}

	/**
	 * Cancels the pending alarm and sets the next one from the saved upload time, with 21,600,000
	 * ms as six hours. A time 10 hours away gives a six-hour re-check alarm. A time 2 hours away
	 * gives an alarm after 7,200,000 ms. A past or present time sends message 4 now, plus a
	 * six-hour alarm.
	 */
	@SuppressLint("SimpleDateFormat")
	private static void scheduleNextUpload(final Context context)
	{
		Log.i("KnoxUsageLogPro", "scheduleNextUpload  -KnoxUsageMonitorService");
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd:hh:mm:ss");
		long nextUploadTime = KnoxUsageSharedPrefUtils.loadNextUploadTime(getContext());
		Log.i("KnoxUsageLogPro",
				"next uploadTime loaded from sharedpref: " + nextUploadTime
				+ "eqv: "
				+ dateFormat.format(new Date(nextUploadTime)));

		// A saved value of -1 means no upload time is set, and then nothing is cancelled or
		// scheduled.
		if (-1L == nextUploadTime) {
			Log.i("KnoxUsageLogPro",
					"KnoxUsageUpoadHandlerThread-next Upload time not valid return");
		} else {
			long currTime = KnoxUsageTimeManager
					.getCurrentTime(context);
			long timeDifference = nextUploadTime - currTime;

			Log.i("KnoxUsageLogPro",
					"current time: " + currTime + "eqv: "
							+ dateFormat.format(new Date(currTime)));
			Log.i("KnoxUsageLogPro", "time diff: " + timeDifference);
			KnoxUsageUtils.cancelPreviousAlarm(context);
			if (timeDifference >= 21600000L) {
				// Schedule alarm after 6 hours            	
				Log.i("KnoxUsageLogPro",
						"timedifferenc >= SIX_HOURS - send message again after 6 hrs");
				KnoxUsageUtils
				.scheduleAlarm(context,
						21600000L);
			} else if (0 < timeDifference
					&& timeDifference < 21600000L) {
				Log.i("KnoxUsageLogPro",
						"timedifferenc <= SIX_HOURS- run after :"
								+ timeDifference / 1000 + " seconds");
				KnoxUsageUtils.scheduleAlarm(context, timeDifference);

			} else if (0 >= timeDifference) {
				// Upload is due now; check again after 6 hours
				Log.i("KnoxUsageLogPro",
						"sending upload msg to handler");
				Message moveMsg = new Message();
				moveMsg.what = 4;
				KnoxUsageMonitorService.getHandler().sendMessage(moveMsg);
				Log.i("KnoxUsageLogPro",
						"scheduling alarm after 6 hrs");
				KnoxUsageUtils
				.scheduleAlarm(context,
						21600000L);
			}
		}
	}

	public static Handler getHandler() {
		return mHandler;
	}

	public static Context getContext() {
		return mContext;
	}

}
