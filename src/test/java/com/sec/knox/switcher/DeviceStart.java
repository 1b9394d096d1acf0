/*
 * Runs one scripted start of the app and prints its effects instead of asserting them. It prints
 * the shortcut broadcasts, the posted notifications, the foreground user after the first
 * container's activity opens, and the running week's usage rows. The output is for a person to
 * read when checking the app's behaviour end to end.
 */
package com.sec.knox.switcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaState;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.sec.knox.switcher.knoxusage.KnoxUsageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host as the device does: two containers of user 0, boot, a minute of
 * waiting, then the "KNOX" shortcut is opened. Prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.addContainer(101, "KNOX II", PersonaState.ACTIVE);
        device.policy().setSwitchNotifEnabled(100, true);
        device.policy().setSwitchNotifEnabled(101, true);

        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.idle();
        // Services started by the boot broadcast run now; the notification service requested after
        // 60 s runs in the second pass.
        device.runStartedServices();
        device.passTime(60);
        device.runStartedServices();

        for (Intent broadcast : shadowOf(device.app).getBroadcastIntents()) {
            // endsWith matches both the install and the uninstall action, so removals are printed
            // too.
            if (broadcast.getAction().endsWith("INSTALL_SHORTCUT")) {
                Intent target = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                System.out.println("shortcut: " + broadcast.getAction() + " \""
                        + broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + "\" -> "
                        + target.getComponent().flattenToShortString());
            }
        }
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // setup takes the activity through create, start and resume, so any switch it makes
        // happens here.
        Robolectric.buildActivity(SwitchB2bActivityI.class, new Intent(Intent.ACTION_MAIN)).setup();
        device.idle();
        System.out.println("launched container: " + device.persona.getForegroundUser());

        // Reads the running week's launch rows through the provider URI, the same way
        // Device.launchCount does.
        Cursor c = device.app.getContentResolver().query(
                Uri.withAppendedPath(KnoxUsageStore.CONTENT_URI, "launch_new"), null, null, null, null);
        while (c.moveToNext()) {
            // Runs of whitespace are collapsed so that each row prints on one line.
            System.out.println("usage row: " + DatabaseUtils.dumpCurrentRowToString(c).replaceAll("\\s+", " "));
        }
        c.close();
    }
}
