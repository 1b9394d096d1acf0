/*
 * Builds and posts one ongoing, low-priority notification for each container persona of user 0, so
 * the user can switch into or out of a container and, where policy enforces authentication, lock
 * it. showNotification filters the personas with getVisiblePersona, sorts them with comparator,
 * and asks getNotification for each. getNotification reads the persona id stored in shared
 * preferences to decide whether a card means "exit" or "start". Every post and cancel goes through
 * SyncedNotificationManager with id persona id + 5000, which also records that id in the static
 * mTagIdList under a lock.
 */
package com.sec.knox.switcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.PersonaManager;
import android.os.PersonaPolicyManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.ContainerConfigurationPolicy;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationUtil {

	/**
	 * Static, so every NotificationUtil instance records into the same list; access is guarded by
	 * synchronizing on the list itself.
	 */
	private static ArrayList<tagId> mTagIdList = new ArrayList<tagId>();
	private static String CURRENT_USER_ID = "mCurrentPersona";
	/**
	 * Filled lazily by getPersonaManager; code that reads the field directly relies on an earlier
	 * getPersonaManager call.
	 */
	private PersonaManager mPersona = null;
	private PersonaPolicyManager mPersonaPolicy = null;
	private Context mContext = null;
	private SyncedNotificationManager snm = null;

	/**
	 * Orders personas by user name in descending order, because the compareTo result is negated.
	 * For example, "KNOX II" sorts before "KNOX".
	 */
	Comparator<PersonaInfo> comparator = new Comparator<PersonaInfo>() {

		@Override
		public int compare(PersonaInfo pi1, PersonaInfo pi2) {
			UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
			int res = um.getUserInfo(pi1.id).name.compareTo(um.getUserInfo(pi2.id).name);
			return -res;
		}
	};


	public NotificationUtil(Context ctx)
	{
		mContext = ctx;
		snm = new SyncedNotificationManager();
		// This getPersonaManager call also fills mPersona, so later direct uses of the field see
		// the service.
		mPersonaPolicy = (PersonaPolicyManager) getPersonaManager().getPersonaService("persona_policy");
	}


	/**
	 * Returns 0 when no value has been stored yet, so by default the persona with id 0 counts as
	 * the current one.
	 */
	public static int getmCurrentPersona(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences("SwitchKnox_shared_prefs", Context.MODE_PRIVATE);
		return pref.getInt(CURRENT_USER_ID, 0);
	}

	public static void setmCurrentPersona(Context ctx, int currentPersona){
		Log.i("NotificationUtil user", " setmCurrentPersona called "+currentPersona);
		SharedPreferences pref = ctx.getSharedPreferences("SwitchKnox_shared_prefs", Context.MODE_PRIVATE);
		// commit() writes synchronously, so a getmCurrentPersona call made right after this one
		// returns the new value.
		pref.edit().putInt(CURRENT_USER_ID, currentPersona).commit();
	}
	/**
	 * Keeps only personas whose switch notification is enabled by policy and that are neither
	 * lightweight nor BBC containers. A null input gives an empty list, never null.
	 */
	public ArrayList<PersonaInfo> getVisiblePersona(List<PersonaInfo> personas)
	{
		ArrayList<PersonaInfo> personasToShow = new ArrayList<PersonaInfo>();
		if(personas!= null)
		{
			for(PersonaInfo pi : personas)
			{
				if(mPersonaPolicy.getSwitchNotifEnabled(pi.id) && !pi.isLightWeightContainer && !pi.isBBCContainer)
				{
					personasToShow.add(pi);
				}
			}
		}
		return personasToShow;
	}

	private Notification getNotification(Context context, PersonaInfo pi,boolean isLastItem) throws RemoteException {

		PersonaManager pm = getPersonaManager();
	
		int currentUser = getmCurrentPersona(context);

		// A persona equal to the stored current persona gets an "exit" card instead of a "start"
		// card.
		boolean isNotificationForHome = pi.id == currentUser;


		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_go_to_knox_mode);
		RemoteViews big_rv = new RemoteViews(context.getPackageName(), R.layout.big_notification_go_to_knox_mode);

		UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
		UserInfo ui = um.getUserInfo(pi.id);

		String title1 = null;

		if(ui!= null)
		{
			Log.d("NotificationUtil user", "PErsona Name:"+ui.name);
			// The title and icon come from a renamed value looked up first under the switchknox
			// key and then under the bridge activity key, falling back to the user name. If the
			// name is neither "KNOX" nor "KNOX II", title1 stays null and no icon or background is
			// set.
			if("KNOX".equals(ui.name))
			{
				Log.d("NotificationUtil user", "Knox 1 enabled:");
					title1 = pm.getKnoxNameChanged("com.sec.knox.switchknoxI",pi.id);

					if(title1 == null){
						title1 = pm.getKnoxNameChanged("com.sec.knox.bridge/com.sec.knox.bridge.activity.SwitchB2BActivity",pi.id);
					}
					if(title1 == null)
					{
						Log.d("NotificationUtil user", "No new name!");
						title1 = ui.name;
					}

					Bitmap iconBitmap = pm.getKnoxIconChanged("com.sec.knox.switchknoxI",pi.id);
					if(iconBitmap == null)
					{
						iconBitmap = pm.getKnoxIconChanged("com.sec.knox.bridge/com.sec.knox.bridge.activity.SwitchB2BActivity",pi.id);
					}
					if(iconBitmap != null)	{
						rv.setImageViewBitmap(R.id.noti_icon1,iconBitmap);
						big_rv.setImageViewBitmap(R.id.noti_icon1,iconBitmap);
					}
					else	{
						// Used when neither lookup returns a custom bitmap.
						int icon = getIconForKnoxModeSwitcher(pi.id);
						rv.setImageViewResource(R.id.noti_icon1, icon);
						big_rv.setImageViewResource(R.id.noti_icon1, icon);

					}
					rv.setViewVisibility(R.id.bg_1, View.VISIBLE);
					big_rv.setViewVisibility(R.id.bg_1, View.VISIBLE);
				}

				if("KNOX II".equals(ui.name))
				{
					Log.d("NotificationUtil user", "Knox 2 enabled:");
						title1 = pm.getKnoxNameChanged("com.sec.knox.switchknoxII",pi.id);

						if(title1 == null){
							title1 = pm.getKnoxNameChanged("com.sec.knox.bridge/com.sec.knox.bridge.activity.SwitchB2BActivity2",pi.id);
						}

						if(title1 == null)
						{
							Log.d("NotificationUtil user", "No new name!");
							title1 = ui.name;
						}

						Bitmap iconBitmap = pm.getKnoxIconChanged("com.sec.knox.switchknoxII",pi.id);
						if(iconBitmap == null)
						{
							iconBitmap = pm.getKnoxIconChanged("com.sec.knox.bridge/com.sec.knox.bridge.activity.SwitchB2BActivity2",pi.id);
						}
						if(iconBitmap != null)	{
							rv.setImageViewBitmap(R.id.noti_icon1,iconBitmap);
							big_rv.setImageViewBitmap(R.id.noti_icon1,iconBitmap);
						}
						else	{
							int icon = getIconForKnoxModeSwitcher(pi.id);
							rv.setImageViewResource(R.id.noti_icon1, icon);
							big_rv.setImageViewResource(R.id.noti_icon1, icon);
						}

						rv.setViewVisibility(R.id.bg_2, View.VISIBLE);
						big_rv.setViewVisibility(R.id.bg_2, View.VISIBLE);
				}
			}

		rv.setTextViewText(R.id.noti_title1, title1);
		big_rv.setTextViewText(R.id.noti_title1, title1);

		PersonaState personaState1 = mPersona.getStateManager(pi.id).getState();

		boolean isSessionExpired1 = false;


		String content1 = null;

		// Order of checks: a locked or compromised state always shows "tap to start". Otherwise
		// the current persona shows "exit". Any other persona shows "reset" when a password change
		// is requested and "start" when it is not.
		if (personaState1 == PersonaState.ADMIN_LOCKED || personaState1 == PersonaState.TIMA_COMPROMISED) {
			content1 = context.getString(R.string.noti_content_tap_to_start);
		} else {
			if (isNotificationForHome) {
				content1 = context.getString(R.string.noti_content_tap_to_exit);
			} else {
				 if (mPersona.getStateManager(pi.id).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST) ||
				 mPersona.getStateManager(pi.id).isAttribute(PersonaAttribute.PASSWORD_CHANGE_REQUEST_ENFORCED)){
				 content1 = context.getString(R.string.noti_content_tap_to_reset);
				 } else {
					 content1 = context.getString(R.string.noti_content_tap_to_start);
				 }
			}
		}
		
		rv.setTextViewText(R.id.noti_content1, content1);
		big_rv.setTextViewText(R.id.noti_content1, content1);

		Intent intent = new Intent("com.sec.knox.bridge.receiver.INTENT_SWITCH_MODE");
		intent.putExtra("changeMode", true);
		// 0 asks the receiver to switch back to the owner. For example, the card of current
		// persona 100 sends 0, while the card of persona 101 sends 101.
		int idToSwitch = 0;
		if(!isNotificationForHome)	{
			idToSwitch = pi.id;
		}
		intent.putExtra("personaId", idToSwitch);
		Log.d("NotificationUtil user",
				"getNotificationGoToKnox /  personaId = "
						+ idToSwitch);

		// Clearing the calling identity makes the PendingIntent be created under this process's
		// identity rather than an incoming binder caller's. It is restored right after.
		long oldId = Binder.clearCallingIdentity();
		PendingIntent contentIntent1 = PendingIntent.getBroadcast(
				context,  5000 + idToSwitch, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Binder.restoreCallingIdentity(oldId);

		// The lock button appears only when the container enforces authentication and is ACTIVE or
		// CREATING. isSessionExpired1 is false here, so only the state decides.
		if(isKeyGuardEnabledFromMDM( pi.id))
		{
			if(!isNotificationForHome)	{
				Log.d("NotificationUtil user",
						"getPersonaState / 1 / personaId = " + pi.id
								+ " : status = " + personaState1
								+ " / isSessionExpired = "
								+ isSessionExpired1);

				if ((personaState1 == PersonaState.ACTIVE ||
						personaState1 == PersonaState.CREATING) && !isSessionExpired1) {
					// Non-current persona: lock the container at once, with request code 7000 +
					// id.
					Intent intentLock = new Intent("com.sec.knox.bridge.receiver.INTENT_LOCK_IMMEDIATLY");
					intentLock.putExtra("personaId", pi.id);

					oldId = Binder.clearCallingIdentity();
					PendingIntent contentIntentLock1 = PendingIntent
							.getBroadcast(context, 7000 + pi.id, intentLock,
									PendingIntent.FLAG_UPDATE_CURRENT);

					Binder.restoreCallingIdentity(oldId);
					rv.setViewVisibility(R.id.noti_lock_layout1, View.VISIBLE);
					rv.setOnClickPendingIntent(R.id.noti_lock_layout1, contentIntentLock1);

					big_rv.setViewVisibility(R.id.noti_lock_layout1, View.VISIBLE);
					big_rv.setOnClickPendingIntent(R.id.noti_lock_layout1,contentIntentLock1);
				

				} else {
					rv.setViewVisibility(R.id.noti_lock_layout1, View.GONE);
					big_rv.setViewVisibility(R.id.noti_lock_layout1, View.GONE);
				}

			}	else	{
				if ((personaState1 == PersonaState.ACTIVE ||
						personaState1 == PersonaState.CREATING) && !isSessionExpired1) {
					// Current persona: switch out and lock, with request code 6000 + id. Both lock
					// variants target the same button view.
					Intent intentLock = new Intent("com.sec.knox.bridge.receiver.INTENT_SWITCH_LOCK");
					intentLock.putExtra("personaId", pi.id);
					Log.d("NotificationUtil user",
							"getNotificationGoToKnox /  personaId = "
									+ pi.id);

					oldId = Binder.clearCallingIdentity();
					PendingIntent contentIntentSwitchLock1 = PendingIntent
							.getBroadcast(context, 6000 + pi.id, intentLock,
									PendingIntent.FLAG_UPDATE_CURRENT);

					Binder.restoreCallingIdentity(oldId);

					rv.setOnClickPendingIntent(R.id.noti_lock_layout1, contentIntentSwitchLock1);
					big_rv.setOnClickPendingIntent(R.id.noti_lock_layout1, contentIntentSwitchLock1);

					rv.setViewVisibility(R.id.noti_lock_layout1, View.VISIBLE);
					big_rv.setViewVisibility(R.id.noti_lock_layout1, View.VISIBLE);

				} else {
					rv.setViewVisibility(R.id.noti_lock_layout1, View.GONE);
					big_rv.setViewVisibility(R.id.noti_lock_layout1, View.GONE);

				}
			}
			rv.setContentDescription(R.id.noti_lock_layout1,context.getResources().getString(R.string.lock));
			big_rv.setContentDescription(R.id.noti_lock_layout1,context.getResources().getString(R.string.lock));

		} else {
			rv.setViewVisibility(R.id.noti_lock_layout1, View.GONE);
			big_rv.setViewVisibility(R.id.noti_lock_layout1, View.GONE);
		}

		int notiPriority = Notification.PRIORITY_MIN;

		long currTime = System.currentTimeMillis();
		// Every card but the last is timestamped 5 seconds earlier, so the last one posted is the
		// newest. Since the list is sorted in descending name order, that is the alphabetically
		// first name.
		long when =  isLastItem? currTime: currTime - 5000;
		Notification.Builder builder = new Notification.Builder(context);

		builder.setContentTitle(title1).setContentText(content1).setSmallIcon(R.drawable.security_indicator_icon).setOngoing(true).setContent(rv).setWhen(when).setContentIntent(contentIntent1).setPriority(notiPriority);

		Notification notification = builder.build();
		// VISIBILITY_SECRET keeps the card off a secure lock screen.
		notification.visibility = Notification.VISIBILITY_SECRET;
		// commonValue (0 only for the last item while the stored current user is an existing
		// persona) and secPriority are vendor-only Notification fields this framework lacks.
		notification.bigContentView = big_rv;

		return notification;
	}

	public void showNotification()
	{
		try
		{
					// Runs only in user 0; calls from any other user do nothing.
					if (UserHandle.myUserId() == 0)
					{
						PersonaManager pm = getPersonaManager();
						if(pm != null)
						{

							// When a kiosk container exists, nothing is posted and existing cards
							// are left as they are.
							if(pm.isKioskContainerExistOnDevice()) {
								Log.d("NotificationUtil user", "KIOSK mode is enabled for container . Igonoring showing notification..");
							}
							else {
								int parentUser = 0;
								List<PersonaInfo> personas =pm.getPersonasForUser(parentUser);
								personas = getVisiblePersona(personas);
								Collections.sort(personas, comparator);
								Log.d("NotificationUtil user", "<<<<<< received notification >>>>>>>>>>");

								Notification notification=null;
								int count  = personas.size();
								boolean isLastItem;
								for(int i=0;i<count;i++)
								{
									isLastItem = false;
									PersonaInfo pi = personas.get(i);
									if(i == (count-1)) {
										isLastItem = true;
									}
									notification = getNotification(mContext, pi, isLastItem);

									if(notification != null)
									{
										// The id pi.id + 5000 must match the ones used by both
										// cancalNotification methods.
										snm.notify(pi.id+5000, notification);
										Log.d("NotificationUtil user", "NotificationUtil inside receiver showing notification getNotificationGoToKnox");
									}
									else
									{
										Log.d("NotificationUtil user", "getNotificationGoToKnox gets null");
									}
								}
							}
						}
					}
		} catch (RemoteException re) {
			// A RemoteException ends the loop, so personas after the failing one get no card in
			// this call.
			re.printStackTrace();
		}

	}


	public void cancalNotification(int personaId)
	{
		// Uses the same + 5000 offset that showNotification uses to post.
		snm.cancel(personaId+5000);
	}


	public void cancalNotification()
	{
		PersonaManager pm = getPersonaManager();
		// Cancels for all personas of user 0, including the ones getVisiblePersona filtered out,
		// so it also clears cards whose policy was turned off since they were posted.
		List<PersonaInfo> personas = pm.getPersonasForUser(0);

		if(personas!= null)
		{
			for(PersonaInfo pi : personas)
			{
				snm.cancel(pi.id+ 5000);
			}
		}
	}




	/**
	 * Caches the persona service in mPersona on first use; other methods read that field directly.
	 */
	private PersonaManager getPersonaManager()
	{
		if(mPersona == null)
		{
			mPersona = (PersonaManager)mContext.getSystemService("persona");
		}
		return mPersona;
	}

	/**
	 * A case-insensitive "KNOX" name gets the first icon. Any other name, and a persona that can't
	 * be found, gets the second.
	 */
	private int getIconForKnoxModeSwitcher(int userId) {
		int icon;
		String userName = null;

		PersonaManager pm = getPersonaManager();
		PersonaInfo pi = pm.getPersonaInfo(userId);
		if (pi != null) {
			UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
			UserInfo ui = um.getUserInfo(pi.id);
			userName = ui.name;
		}

		if ("KNOX".equalsIgnoreCase(userName)) {
			icon = R.drawable.knox_noti_ic_00;
		} else {
			icon = R.drawable.knox_noti_ic_01;
		}
		return icon;
	}

	/**
	 * Defaults to true, so when the policy query throws SecurityException the lock button is still
	 * considered.
	 */
	private boolean isKeyGuardEnabledFromMDM(int personaId) {
		boolean returnValue = true;

		EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();

		try {
			KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(mContext, personaId);
			ContainerConfigurationPolicy ccp = containerMgr.getContainerConfigurationPolicy();
			returnValue = ccp.getEnforceAuthForContainer();

		} catch (SecurityException se) {
			Log.w("NotificationUtil user","SecurityException:" + Log.getStackTraceString(se));
		}
		Log.d("NotificationUtil user", "isKeyGuardEnabledFromMDM : "+ returnValue);

		return returnValue;
	}



	/**
	 * Key recorded for each posted notification. The tag is always null where it is created here,
	 * so only the id tells entries apart.
	 */
	private class tagId {
		public String tag;
		public int id;

		public tagId(String tag, int id) {
			this.tag = tag;
			this.id = id;
		}

		// Value equality so that cancel() can remove the entry added by notify()
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof tagId)) {
				return false;
			}
			tagId other = (tagId) o;
			return id == other.id && (tag == null ? other.tag == null : tag.equals(other.tag));
		}

		@Override
		public int hashCode() {
			// Hashing on id alone stays consistent with equals, since equal entries share an id.
			return id;
		}
	}

	/**
	 * Wraps NotificationManager so each post and cancel also updates mTagIdList. The list is
	 * changed inside the lock, and the system call is made outside it.
	 */
	private class SyncedNotificationManager {
		NotificationManager nm;

		SyncedNotificationManager() {
			nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		public void cancel(int id) {
			synchronized (NotificationUtil.mTagIdList) {
				 // ArrayList.remove(Object) drops only the first matching entry.
				 NotificationUtil.mTagIdList.remove(new tagId(null, id));
			}
			nm.cancel(id);
		}

		public void notify(int id, Notification n) {
			synchronized (NotificationUtil.mTagIdList) {
				 // Appends on every call, so reposting the same id adds another entry, and each
				 // cancel removes only one of them.
				 NotificationUtil.mTagIdList.add(new tagId(null, id));
			}
			nm.notify(id, n);
		}
	}
}
