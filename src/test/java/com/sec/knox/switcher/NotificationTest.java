/*
 * Checks the ongoing per-container switch notifications that NotificationHandler posts and the
 * broadcast actions behind them. setUp gives every test two ACTIVE containers, 100 "KNOX" and 101
 * "KNOX II", with switch notifications enabled and authentication not enforced; tests then change
 * states, policy or names before starting the handler. A null action to startHandler stands for
 * boot, while a named action stands for a mode switch or a removal. Each start and each action is
 * followed by device.idle(), so queued work finishes before notifications are read by id or
 * effects are checked through foreground user, container state, toasts and recorded broadcasts.
 */
package com.sec.knox.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaState;
import android.os.SystemProperties;
import android.view.View;
import android.widget.FrameLayout;

import com.sec.enterprise.knox.EnterpriseKnoxManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The switch notifications and the actions behind them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.addContainer(101, "KNOX II", PersonaState.ACTIVE);
        device.policy().setSwitchNotifEnabled(100, true);
        device.policy().setSwitchNotifEnabled(101, true);
        enforceAuth(100, false);
        enforceAuth(101, false);
    }

    /**
     * Sets the per-container enforce-auth policy, which decides whether the lock button shows.
     */
    private void enforceAuth(int id, boolean enforce) {
        EnterpriseKnoxManager.getInstance().getKnoxContainerManager(device.app, id)
                .getContainerConfigurationPolicy().setEnforceAuthForContainer(enforce);
    }

    /**
     * boot_completed is true exactly when the action is null, so startHandler(null, -1) plays a
     * boot start; idle() lets the handler's queued work post before the test reads notifications.
     */
    private ServiceController<NotificationHandler> startHandler(String action, int userId) {
        Intent intent = new Intent(action).putExtra(Intent.EXTRA_USER_HANDLE, userId)
                .putExtra("boot_completed", action == null);
        ServiceController<NotificationHandler> handler =
                Robolectric.buildService(NotificationHandler.class, intent).create().startCommand(0, 1);
        device.idle();
        return handler;
    }

    /**
     * Notifications are posted with id container id plus 5000, for example 5100 for container 100;
     * null means none is posted.
     */
    private Notification posted(int containerId) {
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(containerId + 5000);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * The RemoteViews are applied into a throwaway FrameLayout so the button's visibility can be
     * read.
     */
    private View lockButton(Notification n) {
        return n.contentView.apply(device.app, new FrameLayout(device.app)).findViewById(R.id.noti_lock_layout1);
    }

    /**
     * With FLAG_NO_CREATE the lookup returns null unless the code under test already registered a
     * matching PendingIntent with that request code and action, so this check never creates one.
     */
    private boolean pendingBroadcast(int requestCode, String action) {
        return PendingIntent.getBroadcast(device.app, requestCode, new Intent(action), PendingIntent.FLAG_NO_CREATE) != null;
    }

    private void sendAction(String action, int personaId) {
        device.app.sendBroadcast(new Intent(action).putExtra("personaId", personaId));
        device.idle();
    }

    @Test
    public void bootPostsOneOngoingNotificationPerVisibleContainer() {
        // Of the five containers only 100 and 101 should show: 102 is lightweight, 103 is BBC, and
        // 104 never had switch notifications enabled.
        device.addContainer(102, "KNOX", PersonaState.ACTIVE).isLightWeightContainer = true;
        device.addContainer(103, "KNOX", PersonaState.ACTIVE).isBBCContainer = true;
        device.addContainer(104, "KNOX", PersonaState.ACTIVE);
        device.policy().setSwitchNotifEnabled(102, true);
        device.policy().setSwitchNotifEnabled(103, true);

        startHandler(null, -1);

        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        Notification knox = posted(100);
        assertEquals("KNOX", knox.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(device.app.getString(R.string.noti_content_tap_to_start), text(knox));
        assertTrue((knox.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification opens the container itself, so the content intent carries the
        // container's own id.
        assertEquals(100, shadowOf(knox.contentIntent).getSavedIntent().getIntExtra("personaId", -1));
        // Auth is not enforced after setUp, so there is no lock button.
        assertEquals(View.GONE, lockButton(knox).getVisibility());
        assertEquals("KNOX II", posted(101).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void textLockButtonAndTitleFollowStatePolicyAndName() {
        // The rename, given with the first switch activity's package-style name, changes the
        // notification title.
        device.persona.setKnoxNameChanged("com.sec.knox.switchknoxI", 100, "Sales");
        device.persona.setState(101, PersonaState.LOCKED);
        // A LOCKED container with a password change request asks for a reset and shows no lock
        // button, even with auth enforced.
        device.persona.setAttribute(101, PersonaAttribute.PASSWORD_CHANGE_REQUEST);
        enforceAuth(100, true);
        enforceAuth(101, true);

        startHandler(null, -1);

        Notification knox = posted(100);
        assertEquals("Sales", knox.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(View.VISIBLE, lockButton(knox).getVisibility());
        // Container 100's lock button is backed by a lock-immediately broadcast with request code
        // 7100.
        assertTrue(pendingBroadcast(7100, "com.sec.knox.bridge.receiver.INTENT_LOCK_IMMEDIATLY"));
        Notification knox2 = posted(101);
        assertEquals(device.app.getString(R.string.noti_content_tap_to_reset), text(knox2));
        assertEquals(View.GONE, lockButton(knox2).getVisibility());
    }

    @Test
    public void modeSwitchRepostsNotificationsForNewCurrentContainer() {
        enforceAuth(100, true);
        startHandler(null, -1);

        // After a mode switch into 100, its notification offers exit: tapping sends personaId 0 to
        // return to the owner, and the lock button now uses the switch-lock broadcast with request
        // code 6100.
        startHandler("samsung.knox.intent.action.MODE_SWITCH_CHANGED", 100);

        Notification current = posted(100);
        assertEquals(device.app.getString(R.string.noti_content_tap_to_exit), text(current));
        assertEquals(0, shadowOf(current.contentIntent).getSavedIntent().getIntExtra("personaId", -1));
        assertEquals(View.VISIBLE, lockButton(current).getVisibility());
        assertTrue(pendingBroadcast(6100, "com.sec.knox.bridge.receiver.INTENT_SWITCH_LOCK"));
        assertEquals(device.app.getString(R.string.noti_content_tap_to_start), text(posted(101)));
    }

    @Test
    public void kioskContainerOnDeviceSuppressesNotifications() {
        // One kiosk container on the device stops the notifications of all the other containers
        // too.
        device.addContainer(102, "KIOSK", PersonaState.ACTIVE).isKioskModeEnabled = true;

        startHandler(null, -1);

        assertNull(posted(100));
        assertNull(posted(101));
    }

    @Test
    public void migrationStateDecidesForMigratedContainer() {
        device.persona.getPersonaInfo(100).isMigrated = true;

        // For a migrated container the migration agent's state decides: state 3 posts nothing,
        // while state 12 posts the notification.
        device.agent.state = 3;
        startHandler("samsung.knox.intent.action.MODE_SWITCH_CHANGED", 100);
        assertNull(posted(100));

        device.agent.state = 12;
        startHandler("samsung.knox.intent.action.MODE_SWITCH_CHANGED", 100);
        assertNotNull(posted(100));
    }

    @Test
    public void startsForMigratedContainerShareOneBindingThatIsUnboundOnce() {
        device.persona.getPersonaInfo(100).isMigrated = true;
        Intent migrated = new Intent("samsung.knox.intent.action.MODE_SWITCH_CHANGED")
                .putExtra(Intent.EXTRA_USER_HANDLE, 100);

        // One service instance gets two starts for the migrated container and then one for user 0,
        // so the binding made for the first start must be shared by the second and released once.
        NotificationHandler handler = Robolectric.buildService(NotificationHandler.class).create().get();
        handler.onStartCommand(migrated, 0, 1);
        handler.onStartCommand(migrated, 0, 2);
        device.idle();
        assertNotNull(posted(100));
        handler.onStartCommand(new Intent(migrated).putExtra(Intent.EXTRA_USER_HANDLE, 0), 0, 3);

        assertTrue(shadowOf(device.app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(device.app).getUnboundServiceConnections().size());
    }

    @Test
    public void removalCancelsThatContainersNotificationAndShortcut() {
        PersonaInfoMap.initialize(device.app, 1, -1);
        startHandler(null, -1);
        // Cleared after boot so that index 0 below is the broadcast sent by the removal.
        shadowOf(device.app).clearBroadcastIntents();

        ServiceController<NotificationHandler> handler =
                startHandler("com.sec.knox.container.action.containerremovalstarted", 100);

        assertNull(posted(100));
        assertNotNull(posted(101));
        // Removing container 100 also removes the launcher shortcut for SwitchB2bActivityI, the
        // activity that opens container 100.
        Intent uninstall = shadowOf(device.app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", uninstall.getAction());
        assertEquals("com.sec.knox.switcher.SwitchB2bActivityI", ((Intent) uninstall.getParcelableExtra(
                Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
        // Once the removal is handled, the service stops itself.
        assertTrue(shadowOf(handler.get()).isStoppedBySelf());
    }

    @Test
    public void noVisibleContainerPostsNothingAndStops() {
        device.policy().setSwitchNotifEnabled(100, false);
        device.policy().setSwitchNotifEnabled(101, false);

        ServiceController<NotificationHandler> handler = startHandler(null, -1);

        assertNull(posted(100));
        // With nothing to show, the service posts nothing and stops itself.
        assertTrue(shadowOf(handler.get()).isStoppedBySelf());
    }

    @Test
    public void switchModeOpensContainerAndRecordsNotificationPanelLaunch() {
        sendAction("com.sec.knox.bridge.receiver.INTENT_SWITCH_MODE", 100);
        assertEquals(100, device.persona.getForegroundUser());
        // A switch from the notification panel is counted under "noti_panel"; switching back to 0
        // sets dev.knoxapp.running to "false".
        assertEquals(1, device.launchCount(100, "noti_panel"));
        assertEquals("true", SystemProperties.get("dev.knoxapp.running"));

        sendAction("com.sec.knox.bridge.receiver.INTENT_SWITCH_MODE", 0);
        assertEquals(0, device.persona.getForegroundUser());
        assertEquals("false", SystemProperties.get("dev.knoxapp.running"));
    }

    @Test
    public void switchModeKeepsAdminLockAndLicenceChecks() {
        device.installLicenceAgent();
        device.persona.setState(100, PersonaState.ADMIN_LOCKED);
        // Container 101 gets stored licence status 40 while container 100 is admin locked.
        device.reportLicenceStatus(40, 101);

        sendAction("com.sec.knox.bridge.receiver.INTENT_SWITCH_MODE", 100);
        Intent adminLock = shadowOf(device.app).getNextStartedActivity();
        // Admin lock wins: the lock screen opens with type 1 instead of a switch.
        assertEquals(1, adminLock.getIntExtra("type", -1));
        assertEquals(100, adminLock.getIntExtra("userid", -1));

        sendAction("com.sec.knox.bridge.receiver.INTENT_SWITCH_MODE", 101);
        // The first switch to 101 only asks the licence agent for a key check and opens nothing;
        // the second switch opens the type 2 lock screen and the owner stays in front.
        assertNull(shadowOf(device.app).getNextStartedActivity());
        Intent check = shadowOf(device.app).getBroadcastIntents().get(shadowOf(device.app).getBroadcastIntents().size() - 1);
        assertEquals("com.sec.knox.containeragent.klms.licensekey.check", check.getAction());

        sendAction("com.sec.knox.bridge.receiver.INTENT_SWITCH_MODE", 101);
        Intent licenceLock = shadowOf(device.app).getNextStartedActivity();
        assertEquals(2, licenceLock.getIntExtra("type", -1));
        assertEquals(0, device.persona.getForegroundUser());
    }

    @Test
    public void switchAndLockLocksContainerThenReturnsToOwner() {
        device.persona.switchPersona(100);

        sendAction("com.sec.knox.bridge.receiver.INTENT_SWITCH_LOCK", 100);

        assertEquals(PersonaState.LOCKED, device.persona.getStateManager(100).getState());
        assertEquals(0, device.persona.getForegroundUser());
        // The toast is locked_toast formatted with the container's name.
        assertEquals(device.app.getString(R.string.locked_toast, "KNOX"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockNowGoesHomeShowsToastSendsManualLockAndLocks() {
        device.persona.switchPersona(101);

        sendAction("com.sec.knox.bridge.receiver.INTENT_LOCK_IMMEDIATLY", 101);

        assertTrue(shadowOf(device.app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(device.app.getString(R.string.locked_toast, "KNOX II"), ShadowToast.getTextOfLatestToast());
        // Index 0 is the lock-immediately broadcast the test sent itself, so the handler's manual
        // lock broadcast is at index 1 and carries the container's id.
        Intent manualLock = shadowOf(device.app).getBroadcastIntents().get(1);
        assertEquals("samsung.knox.trust.action.CONTAINER_MANUAL_LOCK_INTERNAL", manualLock.getAction());
        assertEquals(101, manualLock.getIntExtra("personaId", -1));
        assertEquals(PersonaState.LOCKED, device.persona.getStateManager(101).getState());
        // Only the container named in the broadcast is locked.
        assertEquals(PersonaState.ACTIVE, device.persona.getStateManager(100).getState());
    }

    @Test
    public void notificationActionsShareOneBackgroundThread() {
        // Counted before and after, because live threads of that name left by earlier tests in the
        // same JVM would skew an absolute count.
        long before = switcherThreads();

        sendAction("com.sec.knox.bridge.receiver.INTENT_SWITCH_MODE", 100);
        sendAction("com.sec.knox.bridge.receiver.INTENT_SWITCH_MODE", 0);

        // Two actions add only one thread, so the second action runs on the thread the first one
        // started.
        assertEquals(1, switcherThreads() - before);
    }

    /**
     * Only live threads whose name is exactly "PersonaManagerService" are counted.
     */
    private static long switcherThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("PersonaManagerService")).count();
    }

    @Test
    public void restrictionActionShowsPolicyToast() {
        sendAction("com.sec.android.knox.restrics", 0);

        // The restriction toast is a literal message, not a resource.
        assertEquals("KNOX policy restrics the use of this action.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void knoxModeSwitchIsHandedToNotificationService() {
        // The "switch_action" extra becomes the started service's action, and the user handle is
        // passed through unchanged.
        device.app.sendBroadcast(new Intent("com.sec.knox.bridge.receiver.HANDLE_KNOXMODE_SWITCH")
                .putExtra("switch_action", "samsung.knox.intent.action.MODE_SWITCH_CHANGED")
                .putExtra(Intent.EXTRA_USER_HANDLE, 101));
        device.idle();

        Intent service = shadowOf(device.app).getNextStartedService();
        assertEquals(NotificationHandler.class.getName(), service.getComponent().getClassName());
        assertEquals("samsung.knox.intent.action.MODE_SWITCH_CHANGED", service.getAction());
        assertEquals(101, service.getIntExtra(Intent.EXTRA_USER_HANDLE, -1));
    }

    @Test
    public void actionForUnknownContainerDoesNothing() {
        // Container 150 does not exist, so neither a switch nor a lock-now may change the
        // foreground user, show a toast or send a manual lock.
        sendAction("com.sec.knox.bridge.receiver.INTENT_SWITCH_MODE", 150);
        sendAction("com.sec.knox.bridge.receiver.INTENT_LOCK_IMMEDIATLY", 150);

        assertEquals(0, device.persona.getForegroundUser());
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(shadowOf(device.app).getBroadcastIntents().stream().anyMatch(
                i -> i.getAction().equals("samsung.knox.trust.action.CONTAINER_MANUAL_LOCK_INTERNAL")));
    }
}
