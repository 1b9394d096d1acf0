/*
 * Makes every broadcast sent in tests go out as a fresh Intent copy, so each recorded broadcast
 * keeps the state it had when it was sent.
 */
package com.sec.knox.switcher;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host keeps a sent broadcast's Intent object itself; a device sends a copy, so a sender that
 * reuses the Intent does not change what it sent before.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        // Only the copy reaches the base shadow's record.
        super.sendBroadcast(new Intent(intent));
    }
}
