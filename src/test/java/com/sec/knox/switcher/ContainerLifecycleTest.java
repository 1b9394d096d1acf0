/*
 * Robolectric tests that drive the app through broadcasts and direct calls on a fresh Device. They
 * check what the app broadcasts, which services it starts, which notifications remain and what
 * licence state it stores. setUp builds the Device, which resets the app's statics, so no test
 * sees another's state. Most tests add containers, send a broadcast through send, and then run the
 * started services by hand, because Robolectric only records start requests.
 */
package com.sec.knox.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PersonaState;
import android.os.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** Container lifecycle broadcasts, launcher shortcuts, licence status and small receivers. */
@RunWith(RobolectricTestRunner.class)
public class ContainerLifecycleTest {

    /**
     * The launcher activity of the first container slot; tests check its enabled setting and use
     * it as a shortcut target.
     */
    private static final ComponentName SWITCH_I =
            new ComponentName("com.sec.knox.switcher", "com.sec.knox.switcher.SwitchB2bActivityI");
    /**
     * The actions of the shortcut broadcasts that the app sends to the launcher.
     */
    private static final String INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    private void send(Intent intent) {
        // Idling after each broadcast runs the receivers, and any handler work they queue, before
        // the test asserts.
        device.app.sendBroadcast(intent);
        device.idle();
    }

    private List<Intent> broadcasts(String action) {
        // Robolectric records every broadcast sent since the Device was made, so the counts
        // include earlier sends in the same test.
        return shadowOf(device.app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private static String shortcutTarget(Intent shortcut) {
        // Throws if the broadcast carries no shortcut intent or no component; every intent passed
        // in here is an install or uninstall broadcast.
        return ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName();
    }

    private List<Intent> startedServices(Class<?> service) {
        // Matches on the class name only, so the intent's action and extras may be anything.
        return shadowOf(device.app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(service.getName())).collect(Collectors.toList());
    }

    private NotificationManager notifications() {
        return (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bootSyncsShortcutsAndPostsNotificationsAMinuteLater() throws Exception {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.addContainer(101, "KNOX II", PersonaState.ACTIVE);
        device.policy().setSwitchNotifEnabled(100, true);
        device.policy().setSwitchNotifEnabled(101, true);

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, broadcasts(INSTALL).size());
        device.passTime(59);
        assertTrue(startedServices(NotificationHandler.class).isEmpty());

        device.passTime(1);
        Intent service = startedServices(NotificationHandler.class).get(0);
        assertTrue(service.getBooleanExtra("boot_completed", false));
        device.runStartedServices();
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void removalStartedResetsLicenceStatusAndCancelsNotification() throws Exception {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.policy().setSwitchNotifEnabled(100, true);
        // The status report and showNotification set up a known state for the removal to undo.
        device.reportLicenceStatus(10, 100);
        new NotificationUtil(device.app).showNotification();

        send(new Intent("com.sec.knox.container.action.containerremovalstarted")
                .putExtra("com.sec.knox.container.category.observer.containerid", 100));

        assertEquals(PreferenceManager.NOT_INIT, PreferenceManager.getStoredKlmsState(device.app, 100));
        Intent service = startedServices(NotificationHandler.class).get(0);
        assertEquals(100, service.getIntExtra(Intent.EXTRA_USER_HANDLE, -1));
        device.runStartedServices();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void profileAddedReachesServiceWhichAddsThatShortcut() throws Exception {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.addContainer(101, "KNOX II", PersonaState.ACTIVE);

        send(new Intent(Intent.ACTION_MANAGED_PROFILE_ADDED).putExtra(Intent.EXTRA_USER_HANDLE, 101));
        Intent service = startedServices(NotificationHandler.class).get(0);
        assertEquals(Intent.ACTION_MANAGED_PROFILE_ADDED, service.getAction());
        device.runStartedServices();

        List<Intent> installs = broadcasts(INSTALL);
        assertEquals(1, installs.size());
        assertEquals("com.sec.knox.switcher.SwitchB2bActivityII", shortcutTarget(installs.get(0)));
    }

    @Test
    public void containerBroadcastsWithoutContainersDoNothing() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        send(new Intent("samsung.knox.intent.action.MODE_SWITCH_CHANGED"));
        device.passTime(60);

        assertTrue(broadcasts(INSTALL).isEmpty());
        assertTrue(startedServices(NotificationHandler.class).isEmpty());
    }

    @Test
    public void presentContainersGetEnabledActivitiesAndShortcutsUnderTheirNames() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.addContainer(101, "KNOX II", PersonaState.ACTIVE);
        device.persona.setKnoxNameChanged(null, 100, "Sales");

        PersonaInfoMap.initialize(device.app, 1, -1);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                device.app.getPackageManager().getComponentEnabledSetting(SWITCH_I));
        List<Intent> installs = broadcasts(INSTALL);
        assertEquals("Sales", installs.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(SWITCH_I.getClassName(), shortcutTarget(installs.get(0)));
        Intent.ShortcutIconResource icon = installs.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.sec.knox.switcher:drawable/security_home_icon_security", icon.resourceName);
        assertEquals(device.app.getString(R.string.app_name_switchb2b_2),
                installs.get(1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("Sales", PreferenceManager.getKnoxShortcutName(device.app, "KNOX"));
    }

    @Test
    public void goneContainerLosesActivityAndShortcutUnderRememberedName() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.persona.setKnoxNameChanged(null, 100, "Sales");
        PersonaInfoMap.initialize(device.app, 1, -1);
        device.persona.removePersona(100);

        PersonaInfoMap.initialize(device.app, 1, -1);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                device.app.getPackageManager().getComponentEnabledSetting(SWITCH_I));
        Intent uninstall = broadcasts(UNINSTALL).get(0);
        assertEquals("Sales", uninstall.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(SWITCH_I.getClassName(), shortcutTarget(uninstall));
        assertEquals(1, broadcasts(Intent.ACTION_PACKAGE_CHANGED).size());

        PersonaInfoMap.initialize(device.app, 1, -1);
        assertEquals(1, broadcasts(UNINSTALL).size());
    }

    @Test
    public void firmwareUpgradeRemovesOldShortcutsThenAddsCurrentOne() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.app.getPackageManager().setComponentEnabledSetting(SWITCH_I,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        device.persona.setFOTAUpgrade(true);

        PersonaInfoMap.initialize(device.app, 1, -1);

        List<Intent> uninstalls = broadcasts(UNINSTALL);
        List<String> removed = uninstalls.stream().map(ContainerLifecycleTest::shortcutTarget)
                .collect(Collectors.toList());
        assertEquals(List.of("com.sec.knox.bridge.activity.SwitchB2BActivity",
                "com.sec.knox.switcher.SwitchB2bActivityI", "com.sec.knox.switchknoxI.SwitchB2bActivityI"), removed);
        assertEquals("KNOX", uninstalls.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(SWITCH_I.getClassName(), shortcutTarget(broadcasts(INSTALL).get(0)));
    }

    @Test
    public void explicitBroadcastsWithoutActionAreTakenWithoutCrash() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);

        send(new Intent(device.app, ContainerStateReceiver.class));
        send(new Intent(device.app, KnoxNotificationReceiver.class));

        assertEquals(1, startedServices(NotificationHandler.class).size());
        assertEquals(0, device.persona.getForegroundUser());
    }

    @Test
    public void kioskModeLeavesShortcutsAlone() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE).isKioskModeEnabled = true;

        PersonaInfoMap.initialize(device.app, 1, -1);

        assertTrue(shadowOf(device.app).getBroadcastIntents().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                device.app.getPackageManager().getComponentEnabledSetting(SWITCH_I));
    }

    @Test
    public void licenceStatusIsKeptPerContainerOrShared() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.addContainer(101, "KNOX II", PersonaState.ACTIVE);

        device.reportLicenceStatus(30, -1);
        assertEquals(30, PreferenceManager.getStoredKlmsState(device.app, 101));

        device.reportLicenceStatus(20, 100);
        assertEquals(20, PreferenceManager.getStoredKlmsState(device.app, 100));
        assertEquals(PreferenceManager.NOT_INIT, PreferenceManager.getStoredKlmsState(device.app, 101));
    }

    @Test
    public void sixteenthBadLicenceReadAsksForFreshStatus() {
        // The licence agent must be installed for the check broadcast to go out. The loop counter
        // runs from 2 to 15 without any check being sent; the single call after it is the one the
        // test calls the sixteenth, and it sends one check naming container 100.
        device.installLicenceAgent();
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.reportLicenceStatus(10, 100);

        for (int read = 2; read <= 15; read++) {
            PreferenceManager.getStoredKlmsState(device.app, 100);
        }
        assertTrue(broadcasts("com.sec.knox.containeragent.klms.licensekey.check").isEmpty());

        PreferenceManager.getStoredKlmsState(device.app, 100);
        Intent check = broadcasts("com.sec.knox.containeragent.klms.licensekey.check").get(0);
        assertEquals(100, check.getIntExtra("container_id", -1));
    }

    @Test
    public void licenceErrorTextByCodeRange() {
        Context c = device.app;
        assertEquals(c.getString(R.string.samsung_knox_has_been_locked_invalid_license_key), KLMSUtils.getKLMSErrorText(c, 19));
        assertEquals(c.getString(R.string.network_not_available_license_key_validation_failed), KLMSUtils.getKLMSErrorText(c, 20));
        assertEquals(c.getString(R.string.license_key_validation_failed), KLMSUtils.getKLMSErrorText(c, 39));
        assertEquals(c.getString(R.string.user_disagreed_eula), KLMSUtils.getKLMSErrorText(c, 40));
        assertEquals(c.getString(R.string.knox_locked_by_admin_message), KLMSUtils.getKLMSErrorText(c, 89));
        assertEquals(c.getString(R.string.validating_license_key), KLMSUtils.getKLMSErrorText(c, -1));
        assertNull(KLMSUtils.getKLMSErrorText(c, 90));
        assertNull(KLMSUtils.getKLMSErrorText(c, 9));
    }

    @Test
    public void emergencyModeReasonsTwoAndThreeCancelEveryNotification() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.policy().setSwitchNotifEnabled(100, true);
        new NotificationUtil(device.app).showNotification();

        send(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 5));
        send(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED"));
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());

        send(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 3));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void coverOpenSwitchesOnlyWhileAContainerIsCurrentUser() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.addContainer(101, "KNOX II", PersonaState.ACTIVE);

        send(new Intent("com.samsung.cover.OPEN").putExtra("personaId", 101));
        assertEquals(0, device.persona.getForegroundUser());

        shadowOf((UserManager) device.app.getSystemService(Context.USER_SERVICE)).switchUser(100);
        send(new Intent("com.samsung.cover.OPEN").putExtra("personaId", 101));
        assertEquals(101, device.persona.getForegroundUser());
    }
}
