/*
 * Gives other code one static call that forwards a launch event to the usage provider, reached
 * through the content resolver at the provider's content URI.
 */
package com.sec.knox.switcher.knoxusage;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * The contract of KnoxUsageProvider for other callers: its authority and the calls it takes.
 */
public class KnoxUsageStore {

    public static final String AUTHORITY = "com.sec.knox.switcher.knoxusage";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static class CONTAINER_USAGE_API {

        /**
         * Hands the bundle ("persona_id", "type") to the provider, which counts one launch of
         * that type for the container.
         */
        public static void updateLaunchMethod(Context context, Bundle extras) {
            // The method name "update" and the argument "launch_table_insert" select the
            // provider's handling. The extras bundle is passed through as given.
            context.getContentResolver().call(CONTENT_URI, "update", "launch_table_insert", extras);
        }
    }
}
