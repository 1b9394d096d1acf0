/*
 * Loads the native library abcfingr when the class is first used. getTyrfingr passes the service
 * context to the native getMyTyrfingr and returns its string, or null if that call throws an
 * Exception.
 */
package com.sec.knox.switcher.uploadmanager;

import android.content.Context;
import android.util.Log;

import com.sec.knox.switcher.knoxusage.KnoxUsageMonitorService;

public class SecureKeyLoader {
	static {
		try {
			System.loadLibrary("abcfingr");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getTyrfingr(){
		String result = null;
		try {
			result = getMyTyrfingr(KnoxUsageMonitorService.getContext());
			Log.i("KnoxUsageLogPro", "getTyrfingr: result" + (result != null));
		} catch (Exception e) {
			Log.i("KnoxUsageLogPro", "getTyrfingr: Exception:result" + result);
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	/**
	 * Implemented in the native library, which the static block loads before any call can reach
	 * this method.
	 */
	private static native String getMyTyrfingr(Context con);
}
