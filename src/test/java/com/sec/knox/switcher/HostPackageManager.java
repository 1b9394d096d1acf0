/*
 * Lets tests read another user's package resources through the same lookup used for the current
 * user, instead of getting null.
 */
package com.sec.knox.switcher;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's package manager answers null for another user's package resources; a device gives
 * them or throws NameNotFoundException, as it does for one user.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected Resources getResourcesForApplicationAsUser(String packageName, int userId)
            throws NameNotFoundException {
        // userId is ignored, so every user's request resolves against the one set of packages the
        // shadow knows, and any exception from that lookup passes straight through.
        return getResourcesForApplication(packageName);
    }
}
