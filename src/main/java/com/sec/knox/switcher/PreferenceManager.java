/*
 * Stores license status and saved shortcut labels in one private SharedPreferences file, opened
 * lazily and cached in a static field. Status is kept under status_ plus the id for container ids
 * of at least 100 and under a plain status key otherwise; reads try the per-container key, then
 * the plain one. User-managed containers skip storage and read as 90, and repeated non-90 reads
 * trigger a key-status request.
 */
package com.sec.knox.switcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PersonaInfo;
import android.os.PersonaManager;
import android.util.Log;

public class PreferenceManager {

	private static SharedPreferences mSwitchKnoxPrefs = null;
	static Context mContext;
	/**
	 * Counts non-90 status reads across all users; the 16th resets it and requests a fresh status.
	 */
	private static int m_FailureCnt = 0;
	/**
	 * Sentinel returned when no status is stored under either key.
	 */
	public static int NOT_INIT = -999;

	private static void initPreference(Context ctx) {
		if (mSwitchKnoxPrefs == null)
			mSwitchKnoxPrefs = ctx.getSharedPreferences("SwitchKnox_shared_prefs", Context.MODE_PRIVATE);
		mContext = ctx;
	}

	/**
	 * True only for a non-negative id whose PersonaInfo exists and reports isUserManaged.
	 */
	public static boolean isUserManagedContainer(Context ctx, int userid) {
		PersonaManager personaManager = (PersonaManager) ctx.getSystemService("persona");
		PersonaInfo pInfo = personaManager.getPersonaInfo(userid);
		boolean ret = false;

		if(userid < 0) {
			ret = false;
		} else {
			if(pInfo != null && pInfo.isUserManaged)
				ret = true;

			Log.d("PreferenceManager", "isUserManagedContainer() " + ret);
		}

		return ret;
	}

	/**
	 * Example: with no status_150 but status 3 stored, user 150 reads 3 and the failure count goes
	 * up by one.
	 */
	public static int getStoredKlmsState(Context ctx, int userid) {
		int state = 90;
		if(!isUserManagedContainer(ctx, userid)) {
			if (mSwitchKnoxPrefs == null) {
				initPreference(ctx);
			}

			state = mSwitchKnoxPrefs.getInt("status_" + userid, NOT_INIT);

			if(state == NOT_INIT) { // Fall back to the status not bound to a container
				state = mSwitchKnoxPrefs.getInt("status", NOT_INIT);
				Log.d("PreferenceManager", "no container based license, status : "+ state);
			}

			// Ask for a fresh key status after repeated unexpected states
			if (state != 90) {
				m_FailureCnt++;
				if (m_FailureCnt > 15) {
					m_FailureCnt = 0;
					KLMSUtils.sendRequestKeyStatus(ctx, userid);
					Log.d("PreferenceManager", "requestUpdateStatus");
				}
			}
		}

		return state;
	}

	public static void updateKlmsStatus(Context ctx, int state, int user_id) {
		if (mSwitchKnoxPrefs == null) {
			initPreference(ctx);
		}
		SharedPreferences.Editor editor = mSwitchKnoxPrefs.edit();
		if (user_id >= 100) { // Update status per container
			editor.putInt("status_" + user_id, state);
			if (mSwitchKnoxPrefs.contains("status")) { // Remove the status not bound to a container
				editor.remove("status");
			}
		} else {
			editor.putInt("status", state);
		}
		editor.commit();
	}

	public static void setKnoxShortcutName(Context ctx, String knoxName, String shortcutName) {
        if (mSwitchKnoxPrefs == null) {
            initPreference(ctx);
        }
		SharedPreferences.Editor editor = mSwitchKnoxPrefs.edit();
		editor.putString(("KnoxShortCutName_" + knoxName), shortcutName);
		editor.commit();
	}

	public static String getKnoxShortcutName(Context ctx, String knoxName) {
        if (mSwitchKnoxPrefs == null) {
            initPreference(ctx);
        }
		// Null when addShortcut has not yet saved a label for this container.
		String shortcutName = mSwitchKnoxPrefs.getString(("KnoxShortCutName_" + knoxName), null);
		return shortcutName;
	}
}
