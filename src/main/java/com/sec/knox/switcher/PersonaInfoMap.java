/*
 * Keeps home-screen switcher shortcuts in step with up to two containers under the owner user,
 * identified by user names matching KNOX and KNOX II with case ignored. initialize is the entry
 * point: it refreshes the two cached user ids through findUser, then, only in the owner user's
 * process, calls updateEnabledState for one or both containers. updateEnabledState enables or
 * disables this package's switcher activity for that container and calls addShortcut or
 * delShortcut, which broadcast launcher install or uninstall requests. The two ids and
 * shortcutPref are static state shared by every call, so findUser must run before the update paths
 * read them; key 3 skips that refresh and uses the ids already cached.
 */
package com.sec.knox.switcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import java.util.List;

public class PersonaInfoMap {

	/**
	 * User id of the container named KNOX, or 0 when none was found; set by findUser and read
	 * through getKnoxUser1 by the shortcut methods.
	 */
	private static int knox1_userid = 0;

	/**
	 * User id of the container named KNOX II, or 0 when none was found; set by findUser and read
	 * through getKnoxUser2.
	 */
	private static int knox2_userid = 0;

	/**
	 * Shortcut-update marker: starts at 1 and is reloaded from the KNOX_SHORTCUT_UPDATE
	 * preferences (default 0) only in the FOTA path of initialize. A value below 1 makes
	 * updateEnabledState enable the activity and re-add the shortcut even when the activity is
	 * already enabled.
	 */
	static int shortcutPref = 1;

	public static int getKnoxUser1() {
		Log.d("PersonaInfoMap", "getKnoxUser1() " + knox1_userid);
		return knox1_userid;
	}

	public static int getKnoxUser2() {
		Log.d("PersonaInfoMap", "getKnoxUser2() " + knox2_userid);
		return knox2_userid;
	}

	/**
	 * Scans the owner user's personas and records the id whose UserInfo name equals KNOX or KNOX
	 * II; if two share a name, the later one in the list wins. Ids are not cleared when a name is
	 * absent, so callers reset both to 0 first, as initialize does; only a missing PersonaManager
	 * zeroes them here.
	 */
	private static void findUser(Context ctx) {
		PersonaManager personaManager = (PersonaManager) ctx.getSystemService("persona");
		if (personaManager != null) {
			List<PersonaInfo> personas = personaManager.getPersonasForUser(UserHandle.USER_OWNER);
			if (personas != null && personas.size() > 0) {
				for (PersonaInfo pi : personas) {
					UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
					UserInfo ui = um.getUserInfo(pi.id);
					// ui is null when the persona id has no user, and such personas are skipped.
					if(ui != null && "KNOX".equalsIgnoreCase(ui.name)) {
						knox1_userid = pi.id;
					} else if(ui != null && "KNOX II".equalsIgnoreCase(ui.name)) {
						knox2_userid = pi.id;
					}
				}
			}

		} else {
			Log.d("PersonaInfoMap", "fail to get PersonaManager");
			knox1_userid = 0;
			knox2_userid = 0;
		}
		Log.d("PersonaInfoMap", "findUser : " + knox1_userid + "/" + knox2_userid);
	}

	/**
	 * For knox 1 or 2, picks the switcher activity and cached user id, then chooses disable,
	 * enable or no change from the id, the activity's current enabled state and forceApply. Any
	 * other knox value logs and returns. Nothing happens while kiosk mode is on.
	 */
	private static void updateEnabledState(Context ctx, int knox, boolean forceApply) {
		Log.d("PersonaInfoMap", "updateEnabledState() " + knox);

		if(PersonaManager.isKioskModeEnabled(ctx)) {
			Log.d("PersonaInfoMap", "updateEnabledState -- Do not create shortcut as kiosk container exists on device!!!" );
		} else {
			int userid = 0;
			String packageName = null;
			ComponentName switchActivity = null;
			PackageManager pm = ctx.getPackageManager();
			if (knox == 1) {
				packageName = "com.sec.knox.switcher";
				switchActivity = new ComponentName(packageName, "com.sec.knox.switcher.SwitchB2bActivityI");
				userid = knox1_userid;
			} else if (knox == 2) {
				packageName = "com.sec.knox.switcher";
				switchActivity = new ComponentName(packageName, "com.sec.knox.switcher.SwitchB2bActivityII");
				userid = knox2_userid;
			}

			if (switchActivity == null) {
				Log.d("PersonaInfoMap", "updateEnabledState() activity not found " + userid);
				return;
			}
			int enabled = pm.getApplicationEnabledSetting(packageName);
			int comp_enabled = pm.getComponentEnabledSetting(switchActivity);
			// Disable case: the container is gone (id 0) but the activity is still explicitly
			// enabled, or forceApply is set, as initialize passes for key 3. Example: id 0 with
			// state ENABLED disables the activity and removes the shortcut; id 0 with state
			// DEFAULT changes nothing.
			if ((userid <= 0 && comp_enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) || forceApply) {
				pm.setComponentEnabledSetting(switchActivity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
				delShortcut(ctx, knox);
			} else if (userid > 0 && (comp_enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || comp_enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || shortcutPref < 1)) {
				pm.setComponentEnabledSetting(switchActivity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				// A null result here counts as not being the au launcher, so the shortcut is
				// added.
				ActivityInfo homeInfo = new Intent(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_HOME)
						.resolveActivityInfo(pm, 0);
				boolean isAuLauncher = false;
				if (homeInfo != null) {
					isAuLauncher = homeInfo.packageName.equals("com.kddi.android.auhomelauncher");
				}
				// No shortcut is added when the au home launcher is the default home
				if (!isAuLauncher) {
					addShortcut(ctx, knox);
				}
				// Saved even when the au launcher skipped the add, so later FOTA runs of
				// initialize skip the extra removals while the value stays 1.
				savePreference(ctx, "KNOX_SHORTCUT_UPDATE", "shortcutPref", 1);
			}
			Log.d("PersonaInfoMap", "checkB2B() KNOX" + userid + "/" + enabled);
		}
	}

	/**
	 * key 3 forces the disable path for whichever cached id equals userId, without rescanning; key
	 * 2 rescans and updates only the matching container; any other key rescans, runs FOTA cleanup
	 * when needed, then updates both. Work happens only in the owner user's process, and keys 2
	 * and 3 do nothing when userId matches neither id.
	 */
	public static void initialize(Context ctx, int key, int userId) {
		Log.d("PersonaInfoMap", "initialize()");

		if (key == 3) {
			if (UserHandle.myUserId() == UserHandle.USER_OWNER) {
				if (userId == knox1_userid) {
					updateEnabledState(ctx, 1, true);
				} else if (userId == knox2_userid) {
					updateEnabledState(ctx, 2, true);
				}
			}
		} else {
			try {
				// Cleared before findUser because findUser only overwrites ids it finds, so a
				// removed container would otherwise keep its old id.
				knox1_userid = 0;
				knox2_userid = 0;
				findUser(ctx);
				Log.d("PersonaInfoMap", "found  " + knox1_userid + " " + knox2_userid );
				if (UserHandle.myUserId() == UserHandle.USER_OWNER) {
					if (key == 2) {
						if (userId == knox1_userid) {
							updateEnabledState(ctx, 1, false);
						} else if (userId == knox2_userid) {
							updateEnabledState(ctx, 2, false);
						}
					} else {
						PersonaManager personaManager = (PersonaManager) ctx.getSystemService("persona");
						// After a firmware upgrade, shortcuts that point at the bridge package's
						// switcher activities are removed by label and target before the current
						// ones are added below.
						if (personaManager.isFOTAUpgrade()) {
							Log.d("PersonaInfoMap", "FOTA upgrade case for Knox shortcuts");
							// One intent is reused for every removal; each putExtra replaces the
							// label and target of the previous broadcast before it is sent again.
							Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
							if (knox1_userid > 0) {
								String name = personaManager.getKnoxNameChangedAsUser(knox1_userid);
								ComponentName comp = new ComponentName("com.sec.knox.bridge",
										"com.sec.knox.bridge.activity.SwitchB2BActivity");
								// Falls back to the default container label when no renamed name
								// is returned.
								if(name == null) {
									name = "KNOX";
								}
								shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
								shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
										new Intent(Intent.ACTION_MAIN).setComponent(comp));
								ctx.sendBroadcast(shortcut);
								Log.d("PersonaInfoMap", "FOTA upgrade case removed Knox shortcut");
							}

							if (knox2_userid > 0) {
								String name = personaManager.getKnoxNameChangedAsUser(knox2_userid);
								ComponentName comp = new ComponentName("com.sec.knox.bridge",
										"com.sec.knox.bridge.activity.SwitchB2BActivity2");
								if(name == null) {
									name = "KNOX II";
								}
								shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
								shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
										new Intent(Intent.ACTION_MAIN).setComponent(comp));
								ctx.sendBroadcast(shortcut);
								Log.d("PersonaInfoMap", "FOTA upgrade case removed Knox II shortcut");
							}

							// Default 0 means the marker was never saved, which triggers the
							// removals below and the re-add in updateEnabledState.
							shortcutPref = loadPreference(ctx, "KNOX_SHORTCUT_UPDATE",
									"shortcutPref", 0);
							// Removes the shortcuts of this package's switcher activities and of the
							// separate switchknoxI/switchknoxII packages. updateEnabledState then
							// adds the current ones.
							if (shortcutPref < 1) {
								if (knox1_userid > 0) {
									String name = personaManager.getKnoxNameChangedAsUser(knox1_userid);
									ComponentName comp = new ComponentName(
											"com.sec.knox.switcher", "com.sec.knox.switcher"
											+ ".SwitchB2bActivityI");
									if(name == null) {
										name = "KNOX";
									}
									shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
									shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
											new Intent(Intent.ACTION_MAIN).setComponent(comp));
									ctx.sendBroadcast(shortcut);
									comp = new ComponentName("com.sec.knox.switchknoxI",
											"com.sec.knox.switchknoxI.SwitchB2bActivityI");
									shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
									shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
											new Intent(Intent.ACTION_MAIN).setComponent(comp));
									ctx.sendBroadcast(shortcut);
									Log.d("PersonaInfoMap", "FOTA upgrade case removed Knox shortcut of SwitchKnoxI");
								}

								if (knox2_userid > 0) {
									String name = personaManager.getKnoxNameChangedAsUser(knox2_userid);
									ComponentName comp = new ComponentName(
											"com.sec.knox.switcher", "com.sec.knox.switcher"
											+ ".SwitchB2bActivityII");
									if(name == null) {
										name = "KNOX II";
									}
									shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
									shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
											new Intent(Intent.ACTION_MAIN).setComponent(comp));
									ctx.sendBroadcast(shortcut);
									comp = new ComponentName("com.sec.knox.switchknoxII",
											"com.sec.knox.switchknoxII.SwitchB2bActivityII");
									shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
									shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
											new Intent(Intent.ACTION_MAIN).setComponent(comp));
									ctx.sendBroadcast(shortcut);
									Log.d("PersonaInfoMap", "FOTA upgrade case removed Knox II shortcut of SwitchKnoxII");
								}
							}
						}
						// Runs for every key other than 2 and 3, FOTA or not, so both containers'
						// activity state and shortcuts are reconciled.
						updateEnabledState(ctx, 1, false);
						updateEnabledState(ctx, 2, false);
					}
				}
			} catch (Exception e) {
				// Any exception is printed and swallowed; the ids keep whatever findUser last set.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds an install-shortcut broadcast for the container's switcher activity. The label is
	 * chosen in order: the container's renamed name (only for ids of at least 100), the activity's
	 * launcher label, then a bundled string. The chosen label is saved through PreferenceManager
	 * so delShortcut can later remove the shortcut under the same label.
	 */
	private static void addShortcut(Context ctx, int knox) {
		PersonaManager personaManager = (PersonaManager) ctx.getSystemService("persona");
		PackageManager pm = ctx.getPackageManager();
		String name = null;
		ComponentName comp = null;
		Intent.ShortcutIconResource iconResource = null;

		Log.d("PersonaInfoMap", "addShortcut START");

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		if (knox == 1) {
			int userid1 = getKnoxUser1();
			comp = new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.SwitchB2bActivityI");
			// Ids below 100, including 0 when no container was found, skip the renamed-name
			// lookup.
			if (userid1 >= 100) {
				name = personaManager.getKnoxNameChangedAsUser(userid1);
			}
			if (name == null) {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				mainIntent.setComponent(comp);
				try {
					List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
					if (apps != null && apps.size() > 0) {
						name = apps.get(0).loadLabel(pm).toString();
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			if (name == null) {
				name = ctx.getString(R.string.app_name_switchb2b_1);
			}
			try {
				// The icon comes from the activity's own icon resource name; the bundled drawable
				// is used only when getActivityInfo returns null, and on NameNotFoundException
				// iconResource stays null.
				ActivityInfo ai = pm.getActivityInfo(comp, PackageManager.GET_META_DATA);
				if (ai != null) {
					final Resources resources = ctx.getPackageManager().getResourcesForActivity(comp);
					iconResource = new Intent.ShortcutIconResource();
					iconResource.packageName = "com.sec.knox.switcher";
					iconResource.resourceName = resources.getResourceName(ai.icon);
				} else {
					iconResource = Intent.ShortcutIconResource.fromContext(ctx,
							R.drawable.security_home_icon_security);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			PreferenceManager.setKnoxShortcutName(ctx, "KNOX", name);
		} else if (knox == 2) {
			int userid2 = getKnoxUser2();
			comp = new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.SwitchB2bActivityII");
			if (userid2 >= 100) {
				name = personaManager.getKnoxNameChangedAsUser(userid2);
			}
			if (name == null) {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				mainIntent.setComponent(comp);
				try {
					List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
					if (apps != null && apps.size() > 0) {
						name = apps.get(0).loadLabel(pm).toString();
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			if (name == null) {
				name = ctx.getString(R.string.app_name_switchb2b_2);
			}
			comp = new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.SwitchB2bActivityII");
			try {
				ActivityInfo ai = pm.getActivityInfo(comp, PackageManager.GET_META_DATA);
				if (ai != null) {
					final Resources resources = ctx.getPackageManager().getResourcesForActivity(comp);
					iconResource = new Intent.ShortcutIconResource();
					iconResource.packageName = "com.sec.knox.switcher";
					iconResource.resourceName = resources.getResourceName(ai.icon);
				} else {
					iconResource = Intent.ShortcutIconResource.fromContext(ctx,
							R.drawable.security_home_icon_security_02);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			PreferenceManager.setKnoxShortcutName(ctx, "KNOX2", name);
		}

		// Reached only when knox is neither 1 nor 2.
		if (comp == null) {
			Log.d("PersonaInfoMap", "addShortcut() activity not found " + knox);
			return;
		}

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// Asks the launcher not to add a second shortcut with the same label and target.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		shortcut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.sendBroadcast(shortcut);

		Log.d("PersonaInfoMap", "addShortcut END");
	}

	/**
	 * Sends an uninstall-shortcut broadcast matched by label and target activity, then a
	 * package-changed broadcast naming the switcher activity. The label prefers the one saved by
	 * addShortcut, since the launcher matches the label used at install time, then the renamed
	 * container name, then this package's first launcher activity label, then a bundled string.
	 */
	private static void delShortcut(Context ctx, int knox) {
		PersonaManager personaManager = (PersonaManager) ctx.getSystemService("persona");
		PackageManager pm = ctx.getPackageManager();
		String name = null;
		ComponentName comp = null;
		String extraname = "com.sec.knox.switcher.SwitchB2bActivityI";
		int id = 0;
		String targetPkg = null;
		String packagename = "com.sec.knox.bridge";


		Log.d("PersonaInfoMap", "delShortcut START");

		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		if (knox == 1) {
			int userid1 = getKnoxUser1();
			name = PreferenceManager.getKnoxShortcutName(ctx, "KNOX");
			if (name == null && userid1 >= 100) {
				name = personaManager.getKnoxNameChangedAsUser(userid1);
			}
			if (name == null) {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// Unlike addShortcut, the query is by package, so the label comes from whichever
				// launcher activity is listed first.
				mainIntent.setPackage("com.sec.knox.switcher");
				try {
					List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
					if (apps != null && apps.size() > 0) {
						name = apps.get(0).loadLabel(pm).toString();
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			if (name == null) {
				name = ctx.getString(R.string.app_name_switchb2b_1);
			}
			comp = new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.SwitchB2bActivityI");
		} else if (knox == 2) {
			int userid2 = getKnoxUser2();
			name = PreferenceManager.getKnoxShortcutName(ctx, "KNOX2");
			if (name == null && userid2 >= 100) {
				name = personaManager.getKnoxNameChangedAsUser(userid2);
			}
			if (name == null) {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				mainIntent.setPackage("com.sec.knox.switcher");
				try {
					List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
					if (apps != null && apps.size() > 0) {
						name = apps.get(0).loadLabel(pm).toString();
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			if (name == null) {
				name = ctx.getString(R.string.app_name_switchb2b_2);
			}
			comp = new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.SwitchB2bActivityII");
		}

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp)); 

		ctx.sendBroadcast(shortcut);	

		// Names the activity whose state changed; for any other knox value it keeps the first
		// activity's name.
		if (knox == 1) {
			extraname = "com.sec.knox.switcher.SwitchB2bActivityI";
		} else if (knox == 2) {
			extraname = "com.sec.knox.switcher.SwitchB2bActivityII";
		}

		// Announce the component change so launchers refresh their state
		Bundle extras = new Bundle(5);
		extras.putString("android.intent.extra.changed_component_name", extraname);
		String[] nameList = new String[1];
		nameList[0] = extraname;
		extras.putStringArray("android.intent.extra.changed_component_name_list", nameList);
		extras.putBoolean("android.intent.extra.DONT_KILL_APP", true);
		extras.putBoolean("com.samsung.android.intent.extra.SECRET_APP", false);
		extras.putInt("android.intent.extra.UID", Process.SYSTEM_UID);
		// The data URI names the bridge package, while the changed component names belong to this
		// package.
		Intent intent2 = new Intent("android.intent.action.PACKAGE_CHANGED",Uri.fromParts("package", packagename, null));
		intent2.putExtras(extras);
		intent2.setPackage(targetPkg);
		// Replaces the system UID set in the bundle, because putExtra after putExtras overwrites the
		// same key.
		intent2.putExtra("android.intent.extra.UID", 0);
		intent2.putExtra(Intent.EXTRA_USER_HANDLE, id);
		// Before boot completes, only receivers registered at runtime get this broadcast; no
		// receiver components are launched for it.
		intent2.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
		ctx.sendBroadcast(intent2);

		Log.d("PersonaInfoMap", "delShortcut END");
	}

	/**
	 * Reads an int from the named private preferences file, returning defvalue when the key is
	 * absent.
	 */
	public static int loadPreference(Context context, String prefName, String key, int defvalue) {
		SharedPreferences prefs = getSharedPreferences(context, prefName, Context.MODE_PRIVATE);
		int value = prefs.getInt(key, defvalue);
		return value;
	}

	public static void savePreference(Context context, String prefName, String key, int value) {
		SharedPreferences prefs = getSharedPreferences(context, prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so a later loadPreference sees the value.
		editor.commit();
	}

	public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}

}
