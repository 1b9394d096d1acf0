/*
 * Returns an id for this install: a random UUID made on the first call, kept in private
 * preferences, and handed out only as JSON.getHash of it.
 */
package com.sec.knox.switcher.uploadmanager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Names this device in the upload without giving away a hardware identifier: a random id made
 * once and kept, sent as its hash.
 */
public class DeviceInfoCollector {

    private final Context mContext;

    public DeviceInfoCollector(Context context) {
        mContext = context;
    }

    public String getUUID() {
        SharedPreferences prefs = mContext.getSharedPreferences("KnoxUsageDevice", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        // Only the first call writes. Later calls reuse the stored value, so the id stays the same
        // while the preferences last.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        return JSON.getHash(uuid);
    }
}
