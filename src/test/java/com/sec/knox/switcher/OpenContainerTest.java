package com.sec.knox.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.os.Bundle;
import android.widget.Toast;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The two switch activities, started as their shortcuts and share targets start them. */
@RunWith(RobolectricTestRunner.class)
public class OpenContainerTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    /**
     * A null action gives a start with no action, as in explicitStartWithoutActionOpensContainer.
     */
    private void open(Class<? extends android.app.Activity> activity, String action) {
        Robolectric.buildActivity(activity, new Intent(action)).setup();
        device.idle();
    }

    /**
     * Each call removes the oldest recorded start and returns null when none is left.
     */
    private Intent nextStartedActivity() {
        return shadowOf(device.app).getNextStartedActivity();
    }

    private void assertLockScreen(int userId, int type) {
        Intent lock = nextStartedActivity();
        assertEquals(ContainerKLMSLockedActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(userId, lock.getIntExtra("userid", -1));
        assertEquals(type, lock.getIntExtra("type", -1));
    }

    @Test
    public void knoxShortcutLaunchesContainerAndRecordsIconLaunch() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);

        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);

        // Opening moves the foreground user to 100 and counts one launch under "knox_icon".
        assertEquals(100, device.persona.getForegroundUser());
        assertEquals(1, device.launchCount(100, "knox_icon"));
    }

    @Test
    public void migrationStateDecidesWhetherKnoxOpens() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);

        // State 12 lets KNOX open and leaves the agent unfinished; state 5 keeps the owner in
        // front, and the agent is finished.
        device.agent.state = 12;
        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);
        assertEquals(100, device.persona.getForegroundUser());
        assertFalse(device.agent.finished);

        // Returns to the owner so the second open shows its own effect.
        device.persona.switchPersona(0);
        device.agent.state = 5;
        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);
        assertEquals(0, device.persona.getForegroundUser());
        assertTrue(device.agent.finished);
    }

    @Test
    public void unbindableMigrationAgentOpensKnoxAtOnce() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.agent.state = 5;
        // When the migration state service can't be bound, KNOX opens at once even with state 5.
        shadowOf(device.app).declareComponentUnbindable(new ComponentName("com.sec.knox.containeragent",
                "com.sec.knox.containeragent.migrationstate.MigrationStateHandler"));

        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);

        assertEquals(100, device.persona.getForegroundUser());
        assertFalse(device.agent.finished);
    }

    @Test
    public void lightweightContainerOpensFolderInLwcMode() {
        PersonaInfo info = device.addContainer(100, "KNOX", PersonaState.LOCKED);
        // A lightweight container is opened as a FolderContainer in "lwc" mode for user 100, even
        // though it is LOCKED, without switching user; the launch is still counted.
        info.isLightWeightContainer = true;

        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);

        Intent folder = nextStartedActivity();
        assertEquals("com.sec.knox.foldercontainer.FolderContainer", folder.getComponent().getClassName());
        assertEquals("lwc", folder.getStringExtra("folderMode"));
        assertEquals(100, folder.getIntExtra("userId", -1));
        assertEquals(0, device.persona.getForegroundUser());
        assertEquals(1, device.launchCount(100, "knox_icon"));
    }

    @Test
    public void adminLockedOrTimaCompromisedContainerShowsLockScreenTypeOne() {
        device.addContainer(100, "KNOX", PersonaState.ADMIN_LOCKED);
        device.addContainer(101, "KNOX II", PersonaState.TIMA_COMPROMISED);

        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);
        assertLockScreen(100, 1);
        open(SwitchB2bActivityII.class, Intent.ACTION_MAIN);
        assertLockScreen(101, 1);
        assertEquals(0, device.persona.getForegroundUser());
        // No launch is counted when a lock screen is shown.
        assertEquals(0, device.launchCount(100, "knox_icon"));
    }

    @Test
    public void storedLicenceErrorFirstAsksForKeyStatusThenShowsLockScreenTypeTwo() {
        device.installLicenceAgent();
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.reportLicenceStatus(10, 100);

        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);
        // The first open only sends a key check naming the container and starts nothing; the
        // second open shows the type 2 lock screen.
        Intent check = shadowOf(device.app).getBroadcastIntents().get(1);
        assertEquals("com.sec.knox.containeragent.klms.licensekey.check", check.getAction());
        assertEquals(100, check.getIntExtra("container_id", -1));
        assertNull(nextStartedActivity());

        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);
        assertLockScreen(100, 2);
        assertEquals(0, device.persona.getForegroundUser());
    }

    @Test
    public void userManagedContainerOpensDespiteStoredLicenceError() {
        // A user-managed container skips the stored licence error and opens.
        device.addContainer(100, "KNOX", PersonaState.ACTIVE).isUserManaged = true;
        device.reportLicenceStatus(10, 100);

        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);

        assertEquals(100, device.persona.getForegroundUser());
    }

    @Test
    public void urgentUpdateShowsAppsUpdateScreenAsParentUser() {
        device.addContainer(100, "KNOX", PersonaState.CONTAINER_APPS_URGENT_UPDATE);

        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);

        Intent update = nextStartedActivity();
        assertEquals("com.samsung.knox.appsupdateagent.activity.KnoxAppsUpdateProgressActivity",
                update.getComponent().getClassName());
        // An urgent apps update opens the update progress activity with type 5 and userid 100,
        // while the owner stays in front.
        assertEquals(5, update.getIntExtra("type", -1));
        assertEquals(100, update.getIntExtra("userid", -1));
        assertEquals(0, device.persona.getForegroundUser());
    }

    @Test
    public void knoxIIShortcutOpensWithoutAskingMigrationAgent() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.addContainer(101, "KNOX II", PersonaState.LOCKED);
        // State 5, which keeps KNOX closed in the migration test above, has no effect here: KNOX
        // II opens without asking the agent.
        device.agent.state = 5;

        open(SwitchB2bActivityII.class, Intent.ACTION_MAIN);

        assertEquals(101, device.persona.getForegroundUser());
        assertEquals(1, device.launchCount(101, "knox_icon"));
        assertFalse(device.agent.finished);
    }

    @Test
    public void explicitStartWithoutActionOpensContainer() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.addContainer(101, "KNOX II", PersonaState.ACTIVE);

        open(SwitchB2bActivityI.class, null);
        open(SwitchB2bActivityII.class, null);

        assertEquals(1, device.launchCount(100, "knox_icon"));
        assertEquals(1, device.launchCount(101, "knox_icon"));
    }

    @Test
    public void missingContainerOpensNothing() {
        // A container named "WORK" is found by neither activity, so nothing opens.
        device.addContainer(100, "WORK", PersonaState.ACTIVE);

        open(SwitchB2bActivityI.class, Intent.ACTION_MAIN);
        open(SwitchB2bActivityII.class, Intent.ACTION_MAIN);

        assertEquals(0, device.persona.getForegroundUser());
        assertNull(nextStartedActivity());
    }

    @Test
    public void moveToKnoxIsForwardedAsChooserBroadcastNamingTheContainer() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        Bundle extras = new Bundle();
        extras.putString("path", "/sdcard/a.txt");
        extras.putInt("KNOXNAME", 7);

        Robolectric.buildActivity(SwitchB2bActivityI.class,
                new Intent("com.sec.knox.bridge.MOVE_TO_KNOX").putExtras(extras)).setup();
        Robolectric.buildActivity(SwitchB2bActivityII.class,
                new Intent("com.sec.knox.bridge.MOVE_TO_KNOX").putExtras(extras)).setup();
        device.idle();

        for (int knoxName = 1; knoxName <= 2; knoxName++) {
            // The two chooser broadcasts are recorded in start order, so index knoxName - 1 holds
            // the one from the matching activity.
            Intent chooser = shadowOf(device.app).getBroadcastIntents().get(knoxName - 1);
            assertEquals("com.sec.knox.bridge.movetoknox.chooser", chooser.getAction());
            assertEquals("/sdcard/a.txt", chooser.getStringExtra("path"));
            assertEquals(knoxName, chooser.getIntExtra("KNOXNAME", -1));
        }
        assertEquals(0, device.persona.getForegroundUser());
    }

    @Test
    public void sendIntoContainerIsRefusedWithPolicyToast() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.addContainer(101, "KNOX II", PersonaState.ACTIVE);

        open(SwitchB2bActivityI.class, Intent.ACTION_SEND);
        open(SwitchB2bActivityII.class, Intent.ACTION_SEND_MULTIPLE);

        // SEND to one activity and SEND_MULTIPLE to the other each give a POLICY_NOT_ALLOWED toast
        // and no switch.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(device.app.getString(R.string.POLICY_NOT_ALLOWED), ShadowToast.getTextOfLatestToast());
        assertEquals(0, device.persona.getForegroundUser());
    }
}
