/*
 * Acts as a short-lived screen that runs its check each time it resumes. It finds the first
 * persona of user 0 with kiosk mode enabled and checks whether that persona is super-locked. If it
 * is, the activity launches the locked-container screen; in every case it then finishes itself.
 * isAdminLocked must run before startActivityAdminLocked, because it records the persona state in
 * the static LOCK_TYPE, which decides the lock type passed on.
 */
package com.sec.knox.switcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.os.Bundle;
import android.os.PersonaManager;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class UserHomeReplaceCOMActivity extends Activity {

	private PersonaManager mPersona = null;
	/**
	 * Static, so it is shared by every instance; it is reset to INVALID at the start of each
	 * isAdminLocked call.
	 */
	private static PersonaState LOCK_TYPE = null;
	boolean isKioskEnabled = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("UserHomeReplaceCOMActivity", "onCreate()");
	}
	@Override
	public void onResume(){
		super.onResume();

		Log.d("UserHomeReplaceCOMActivity", "onResume()");
		mPersona = (PersonaManager) getSystemService("persona");
		// Gives -1 when the persona service is missing or no kiosk persona exists, and the lock
		// check is then run with that id.
		int userid = getKioskContainerId();
		boolean isAdminLocked = isAdminLocked(userid);
		if(isAdminLocked) {

			startActivityAdminLocked(userid);
		}

		finish();
	}



	private void startActivityAdminLocked(int userId) {
		Intent intent = new Intent();
		// The type is 1 by default and becomes 2 only when the recorded state equals
		// LICENSE_LOCKED; a state left at INVALID after a failed check still gives 1.
		int lockType =1;
		if(LOCK_TYPE != null && LOCK_TYPE.equals(PersonaState.LICENSE_LOCKED))
		{
			lockType =2;
		}

		Log.d("UserHomeReplaceCOMActivity", "startActivityAdminLocked(): lockType="+lockType);
		intent.setComponent(new ComponentName("com.sec.knox.switcher",
				"com.sec.knox.switcher.ContainerKLMSLockedActivity"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("type", lockType);
		intent.putExtra("userid", userId);
		try{
			startActivity(intent);
		}catch(ActivityNotFoundException e){
			e.printStackTrace();
		}
		Log.d("UserHomeReplaceCOMActivity", "startActivityAdminLocked done.");
	}




	// check if the persona is admin locked
	private boolean isAdminLocked(int userid) {
		boolean ret = false;
		// Reset first so that a state recorded by an earlier call never carries into this one.
		LOCK_TYPE = PersonaState.INVALID;
		if (mPersona != null) {
			List<PersonaInfo> personas = mPersona
					.getPersonasForUser(0);
			if (personas != null && personas.size() > 0) {
				Iterator<PersonaInfo> iterator = personas.iterator();
				while (iterator.hasNext()) {
					PersonaInfo pi = iterator.next();
					if (pi.id == userid) {
						boolean isSuperLocked = mPersona.getStateManager(userid).inState(PersonaState.SUPER_LOCKED);
						if(isSuperLocked)
						{
							ret =true;
							// The full current state is kept, not just the super-locked flag, so
							// startActivityAdminLocked can single out LICENSE_LOCKED.
							LOCK_TYPE = mPersona.getStateManager(userid).getState();
						}
						Log.d("UserHomeReplaceCOMActivity", "persona info " + pi.type + "/" + pi.id + "/" + mPersona.getStateManager(userid).inState(PersonaState.SUPER_LOCKED) + "/" + LOCK_TYPE);
						break;
					}
				}
			}
		}
		return ret;
	}

	private int getKioskContainerId() {
		if (mPersona != null) {
			List<PersonaInfo> personas = mPersona.getPersonasForUser(0);
			if (personas != null && personas.size() > 0) {
				Iterator<PersonaInfo> iterator = personas.iterator();
				while (iterator.hasNext()) {
					PersonaInfo pi = iterator.next();
					if(pi != null && pi.isKioskModeEnabled) {
						return pi.id;
					}
				}
			}
		}
		return -1;
	}
	@Override
	public void onBackPressed() {
		if(isKioskEnabled) {
		}
	}

}
