/*
 * Builds the JSON body for a usage-log upload from a list of KnoxUsageInfo records, and computes a
 * Base64 SHA-256 digest of a string. Each record becomes one entry in the "container" array,
 * holding its launch counts, the counts for its settings menus and submenus, and the foreground
 * time for each of its packages. The top level adds the device id from DeviceInfoCollector, the
 * schema version and an upload time kept no earlier than the newest week start. Any exception
 * while building returns null instead of a partial object, so callers must check for null.
 */
package com.sec.knox.switcher.uploadmanager;

import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import com.sec.knox.switcher.knoxusage.KnoxUsageInfo;
import com.sec.knox.switcher.knoxusage.KnoxUsageMonitorService;
import com.sec.knox.switcher.knoxusage.KnoxUsageTimeManager;
import com.sec.knox.switcher.knoxusage.KnoxUsageUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {
	
	/**
	 * A null list also ends in null, because size() is called inside the try and the
	 * NullPointerException is caught below.
	 */
	public static JSONObject compriseKnoxUsageLogUploadRequestJSON(List<KnoxUsageInfo> knoxUploadRequests) {
		JSONObject uploadRequestJSON = new JSONObject();
		JSONArray uploadJSONArray = new JSONArray();
		try {
			DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(KnoxUsageMonitorService.getContext());
			String device = deviceInfoCollector.getUUID();
		
			JSONObject dataJSON;
			// Holds the latest start-of-week seen across all records; the upload_time check after
			// the loop uses it.
			long maxStartOfWeek = 0;
			Log.d("KnoxUsageLogPro", "knoxUploadRequests.size() = " + knoxUploadRequests.size());
			for (KnoxUsageInfo info : knoxUploadRequests) {
				dataJSON = new JSONObject();
				dataJSON.put("id", info.getContainerId());
				dataJSON.put("status", info.getContainerStatus());
				dataJSON.put("track_start_ts", info.getStartOfWeek());
				dataJSON.put("creation_time", info.getCreationTime());
				dataJSON.put("usage_time", info.getUsageTime());

				// deletion_time is omitted whenever it equals
				// KnoxUsageMonitorService.DEFAULT_DELETION_TIME.
				if (KnoxUsageMonitorService.DEFAULT_DELETION_TIME != info.getDeletionTime()) {
					dataJSON.put("deletion_time", info.getDeletionTime());
				}
				JSONObject launchJSON = new JSONObject();
				launchJSON.put("lockscreen", info.getLockscreenCount());
				launchJSON.put("knox_icon", info.getKnoxIconCount());
				launchJSON.put("notification_panel", info.getNotifPanelCount());
				launchJSON.put("total_count", info.getTotalEntranceCount());
				dataJSON.put("launch", launchJSON);
				Log.d("KnoxUsageLogPro", "launchJSON - " + launchJSON.toString());	
				
				JSONArray settingsArray = new JSONArray();
				if (info.getMenu() != null && info.getMenu().size() > 0) {
					// The menu, submenu and count lists are parallel, so the shortest one bounds
					// the loop and trailing extras are dropped. For example, 3 menus, 2 submenu
					// lists and 3 count lists give 2 knox_settings entries.
					int iterations = Math.min(Math.min(info.getSubmenu().size(), info.getCount().size()), info.getMenu().size());
					// knox_settings
					for (int i = 0; i < iterations; i++) {
						JSONObject menuJSON = new JSONObject(); // menu, count, submenu_details
						JSONArray submenuArray = new JSONArray();
						ArrayList<String> tempSubmenuList = info.getSubmenu().get(i);
						ArrayList<Integer> tempCountList = info.getCount().get(i);
						// submenu_details
						for (int j = 0; j < Math.min(tempSubmenuList.size(), tempCountList.size()); j++) {
							if (tempSubmenuList.get(j) != null && !tempSubmenuList.get(j).isEmpty()) {
								JSONObject submenuJSON = new JSONObject(); // submenu, count

								submenuJSON.put("submenu", tempSubmenuList.get(j));
								submenuJSON.put("count", tempCountList.get(j));
							
								submenuArray.put(submenuJSON);
							}
						}
						menuJSON.put("menu", info.getMenu().get(i));
						menuJSON.put("count", info.getMenuCount().get(i));
						menuJSON.put("submenu_details", submenuArray);
						// Because i counts up from 0, placing at index i has the same effect as
						// appending.
						settingsArray.put(i,  menuJSON);
					}
				}
				dataJSON.put("knox_settings", settingsArray);
				Log.d("KnoxUsageLogPro", "settingsArray - " + settingsArray.toString());
				
				JSONArray appUsageArray = new JSONArray();
				if (info.getPackageName() != null && info.getPackageName().size() > 0) {
					for (int i = 0; i < info.getPackageName().size(); i++) {
						JSONObject appUsageJSON = new JSONObject();
						appUsageJSON.put("package", info.getPackageName().get(i));
						// Foreground times are stored as strings and parsed here. A non-numeric
						// value, or a foreground list shorter than the package list, throws and
						// makes the whole request null.
						appUsageJSON.put("time", Long.parseLong(info.getForegroundTime().get(i)));
						appUsageArray.put(appUsageJSON);
					}
				}
				dataJSON.put("app_usage", appUsageArray);
				Log.d("KnoxUsageLogPro", "appUsageArray - " + appUsageArray.toString());
				uploadJSONArray.put(dataJSON);
				if (info.getStartOfWeek() > maxStartOfWeek) {
					maxStartOfWeek = info.getStartOfWeek();
				}
			}
			
			long uploadTime = KnoxUsageTimeManager.getCurrentTime(KnoxUsageMonitorService.getContext());

			// If the clock reads earlier than the newest week start, the upload time is set one
			// week after that start. With an empty list
			// the maximum is 0, so the current time is always kept.
			if (uploadTime < maxStartOfWeek) {
				// For example, a newest week start of 1,000,000 ms and a clock reading of 400,000
				// ms give 1,000,000 + 604,800,000 = 605,800,000.
				uploadTime = maxStartOfWeek + DateUtils.WEEK_IN_MILLIS;
			}
			uploadRequestJSON.put("schema_version", KnoxUsageUtils.getJSONSchemeVersion());
			uploadRequestJSON.put("device_id", device);
			uploadRequestJSON.put("upload_time", uploadTime);
			uploadRequestJSON.put("container", uploadJSONArray);

			Log.d("KnoxUsageLogPro", "uploadRequestJSON - " + uploadRequestJSON.toString());
		} catch (JSONException e) {
			KnoxLog.e("compriseUploadTIMADataRequestJSON : JSONException was occurred : " + e);
			e.printStackTrace();
			// Drops the half-built object so that callers see null rather than an incomplete
			// request.
			uploadRequestJSON = null;
		} catch (Exception e) {
			KnoxLog.e("compriseUploadTIMADataRequestJSON : Exception was occurred : " + e);
			e.printStackTrace();
			uploadRequestJSON = null;
		}
		return uploadRequestJSON;
	}

	/**
	 * Hashes text.getBytes() in the platform default charset and returns the 32-byte digest as 44
	 * Base64 characters with no line breaks. Any failure, including null text, returns null.
	 */
	public static String getHash(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.reset();
			digest.update(text.getBytes());
			String strBase64Hash = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
			return strBase64Hash;
		} catch (NoSuchAlgorithmException e) {
			KnoxLog.d("error - NoSuchAlgorithmException");
		} catch (Exception e) {
			KnoxLog.d("getApkHash() failed");
		}
		return null;
	}
}
