/*
 * Looks up the container personas that belong to user 0 and reports on them through static helpers
 * that keep no instance state. findUser scans those personas and stores, in the two shared static
 * fields, the ids whose user names match KNOX or KNOX II, ignoring case. isAdminLocked scans the
 * same list for one id and asks that persona's state manager whether it is super-locked.
 * updateLaunchMethodDb packs a persona id and a launch type into a Bundle and passes it to the
 * usage store.
 */
package com.sec.knox.switcher;

import android.content.Context;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserManager;
import android.util.Log;

import com.sec.knox.switcher.knoxusage.KnoxUsageStore;

import java.util.Iterator;
import java.util.List;

public class SwitchKnoxUtil {
	/**
	 * Set only by findUser; it stays 0 until a matching persona is found, and is reset to 0 when
	 * the persona service is unavailable.
	 */
	public static int knox1_userid = 0;
	public static int knox2_userid = 0;
	public static boolean isInLockChecking = false;

	// check if the persona is admin locked
	public static boolean isAdminLocked(Context ctx, int userid) {
		boolean ret = false;
		// Id 0 is the user whose personas are listed, so it is answered false without a service
		// lookup.
		if (userid == 0) {
			return ret;
		}

		PersonaManager personaManager = (PersonaManager) ctx
				.getSystemService("persona");
		if (personaManager != null) {
			List<PersonaInfo> personas = personaManager
					.getPersonasForUser(0);
			if (personas != null && personas.size() > 0) {
				Iterator<PersonaInfo> iterator = personas.iterator();
				while (iterator.hasNext()) {
					PersonaInfo pi = iterator.next();
					// Only the first persona with a matching id is examined; an id that is not in
					// the list leaves the result false.
					if (pi.id == userid) {
						boolean isSuperLocked = personaManager.getStateManager(userid).inState(PersonaState.SUPER_LOCKED);
						Log.d("SwitchKnoxUtil", "persona info " + pi.type + "/" + pi.id + "/" + isSuperLocked + "/" + personaManager.getStateManager(userid).getState() + "/" + pi.isUserManaged);
						if (isSuperLocked) {
							ret = true;
						}
						break;
					}
				}
			}
		}
		return ret;
	}

	public static void findUser(Context ctx) {
		PersonaManager personaManager = (PersonaManager) ctx
				.getSystemService("persona");
		if (personaManager != null) {
			List<PersonaInfo> personas = personaManager
					.getPersonasForUser(0);
			if (personas != null && personas.size() > 0) {
				Iterator<PersonaInfo> iterator = personas.iterator();
				while (iterator.hasNext()) {
					PersonaInfo pi = iterator.next();
					UserManager um = (UserManager) ctx
							.getSystemService(Context.USER_SERVICE);
					UserInfo ui = um.getUserInfo(pi.id);
					// When the service exists these fields are only overwritten, never cleared, so
					// an id that is no longer found keeps its previous value; if two personas
					// share a name, the later one in the list wins.
					if (ui != null && "KNOX".equalsIgnoreCase(ui.name)) {
						knox1_userid = pi.id;
					} else if (ui != null
							&& "KNOX II".equalsIgnoreCase(ui.name)) {
						knox2_userid = pi.id;
					}
				}
			}
		} else {
			Log.d("SwitchKnoxUtil", "fail to get PersonaManager");
			knox1_userid = 0;
			knox2_userid = 0;
		}
		Log.d("SwitchKnoxUtil", "findUser of knoxI: " + knox1_userid);
		Log.d("SwitchKnoxUtil", "findUser of knoxII: " + knox2_userid);
	}

	public static void updateLaunchMethodDb(Context context, String personaId, String type){
		Log.d(SwitchKnoxUtil.class.getSimpleName(), "updateLaunchMethodDb:: personaId- "+personaId +" ; type- "+type);
		Bundle containersettings = new Bundle();
		containersettings.putString("persona_id", personaId);
		containersettings.putString("type", type);
		KnoxUsageStore.CONTAINER_USAGE_API.updateLaunchMethod(context, containersettings);
	}
}
