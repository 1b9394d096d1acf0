package com.sec.knox.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.sec.knox.switcher.knoxusage.KnoxUsageStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J1–J3: the two switch activities, started as their shortcuts and share targets start them. */
@RunWith(RobolectricTestRunner.class)
public class OpenContainerTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    private void open(Class<? extends android.app.Activity> activity, String action) {
        Robolectric.buildActivity(activity, new Intent(action)).setup();
        device.idle();
    }

    private int knoxIconCount(int id) {
        Cursor c = device.app.getContentResolver().query(Uri.withAppendedPath(KnoxUsageStore.CONTENT_URI,
                "launch_new"), null, "persona_id = ?", new String[] {"" + id}, null);
        int count = c.moveToFirst() ? c.getInt(c.getColumnIndex("knox_icon")) : 0;
        c.close();
        return count;
    }

    private Intent nextStartedActivity() {
        return shadowOf(device.app).getNextStartedActivity();
    }

    @Test
    public void knoxShortcutLaunchesContainerAndRecordsIconLaunch() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);

        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);

        assertEquals(100, device.persona.getForegroundUser());
        assertEquals(1, knoxIconCount(100));
    }
}
