/*
 * Passes boolean system property reads through to SystemProperties with the caller's default.
 */
package com.sec.knox.switcher.uploadmanager;

import android.content.Context;
import android.os.SystemProperties;

/**
 * Reads system properties for the upload code.
 */
public class SystemPropertiesProxy {

    /** An unset or unreadable property gives def. */
    public static boolean getBoolean(Context context, String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
