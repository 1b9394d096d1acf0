/*
 * Checks what the container lock screen shows, what the overlay service it hands kiosk containers
 * to shows, where the home replacement sends the user, and when each of them closes. Each test
 * starts from a new Device, adds containers in a given PersonaState, drives the activities and
 * services through Robolectric controllers, and changes state through device.persona. Shown text
 * is always read from the textViewConfirmPassword view, whether it sits in the activity's window
 * or in an overlay root recorded by the window manager shadow. The static
 * ContainerKLMSLockedActivity.mUserId outlives any one activity, so tests set it back to -1 before
 * opening a second lock screen in the same test.
 */
package com.sec.knox.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaState;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The lock screen, the kiosk lock overlay and the kiosk home replacement. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * Rebuilt before every test, so containers added in one test are gone in the next.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    /**
     * A null userId leaves the "userid" extra out altogether. setup() runs the activity through
     * create, start and resume, so any decision to finish has already been made when the activity
     * is returned.
     */
    private Activity showLockScreen(Integer userId, int type) {
        Intent intent = new Intent(device.app, ContainerKLMSLockedActivity.class).putExtra("type", type);
        if (userId != null) {
            intent.putExtra("userid", userId);
        }
        return Robolectric.buildActivity(ContainerKLMSLockedActivity.class, intent).setup().get();
    }

    /**
     * Works for both the activity's decor view and an overlay root, as both layouts carry this id;
     * a root without it fails here with a NullPointerException.
     */
    private static String text(View root) {
        return ((TextView) root.findViewById(R.id.textViewConfirmPassword)).getText().toString();
    }

    /**
     * The list holds every window added through the shadow, including the lock screen activity's
     * own, so exact counts hold only in tests that open no activity.
     */
    private List<View> overlayWindows() {
        WindowManager windowManager = (WindowManager) device.app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * Creates the service and delivers one start with flags 0 and start id 1; the controller is
     * returned so a test can destroy the service later.
     */
    private ServiceController<ContainerLockService> startLockService(int userId, int type) {
        return Robolectric.buildService(ContainerLockService.class, new Intent().putExtra("userid", userId)
                .putExtra("type", type)).create().startCommand(0, 1);
    }

    @Test
    public void adminLockTextAndItsTimaVariant() {
        device.addContainer(100, "KNOX", PersonaState.ADMIN_LOCKED);
        device.addContainer(101, "KNOX II", PersonaState.TIMA_COMPROMISED);
        String adminText = device.app.getString(R.string.knox_locked_by_admin_message);

        Activity admin = showLockScreen(100, 1);
        assertEquals(adminText, text(admin.getWindow().getDecorView()));
        // A container that is still admin locked keeps its type 1 lock screen open.
        assertFalse(admin.isFinishing());

        Activity tima = showLockScreen(101, 1);
        // String.replace swaps every occurrence, so each "KNOX" in the admin message must appear
        // as "KNOX(TIMA)" on the TIMA screen.
        assertEquals(adminText.replace("KNOX", "KNOX(TIMA)"), text(tima.getWindow().getDecorView()));
    }

    @Test
    public void textsOfLicenceErrorStoragePolicyAndUpgrade() {
        device.addContainer(100, "KNOX", PersonaState.LICENSE_LOCKED);
        // With licence status 20 stored for container 100, type 2 shows the network-not-available
        // message; status 10 in the overlay test below gives the invalid-key message instead.
        device.reportLicenceStatus(20, 100);

        assertEquals(device.app.getString(R.string.network_not_available_license_key_validation_failed),
                text(showLockScreen(100, 2).getWindow().getDecorView()));
        // Reset before each further open for the same container in this test.
        ContainerKLMSLockedActivity.mUserId = -1;
        assertEquals(device.app.getString(R.string.external_storage_policy_update),
                text(showLockScreen(100, 3).getWindow().getDecorView()));
        ContainerKLMSLockedActivity.mUserId = -1;
        // The type 4 upgrade text is a literal, not a string resource.
        assertEquals("Knox is upgrading, please wait.", text(showLockScreen(100, 4).getWindow().getDecorView()));
    }

    @Test
    public void renamedContainerShowsLinkText() {
        device.addContainer(100, "KNOX", PersonaState.ADMIN_LOCKED);
        // A changed name switches the lock text to the myknox message, which carries a link.
        device.persona.setKnoxNameChanged(null, 100, "Sales");

        TextView view = showLockScreen(100, 1).findViewById(R.id.textViewConfirmPassword);

        Spanned shown = (Spanned) view.getText();
        String message = device.app.getString(R.string.myknox_locked_by_admin_message);
        // Only the part of the template before the first %1$s placeholder is compared, because
        // what follows depends on the substituted value.
        assertTrue(shown.toString().startsWith(message.substring(0, message.indexOf("%1$s"))));
        URLSpan[] links = shown.getSpans(0, shown.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertTrue(links[0].getURL().startsWith("https://"));
    }

    @Test
    public void okButtonClosesLockScreen() {
        device.addContainer(100, "KNOX", PersonaState.ADMIN_LOCKED);
        Activity lock = showLockScreen(100, 1);

        lock.findViewById(R.id.lock_btn_ok).performClick();

        assertTrue(lock.isFinishing());
    }

    @Test
    public void leavingAdminLockForLockedClosesLockScreenButOtherMovesDoNot() {
        device.addContainer(100, "KNOX", PersonaState.ADMIN_LOCKED);
        Activity lock = showLockScreen(100, 1);

        // The moves to ACTIVE and then to LICENSE_LOCKED leave the screen open; only the later
        // move to LOCKED closes it.
        device.persona.setState(100, PersonaState.ACTIVE);
        device.persona.setState(100, PersonaState.LICENSE_LOCKED);
        assertFalse(lock.isFinishing());

        device.persona.setState(100, PersonaState.LOCKED);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void lockScreenOpenedAgainForSameContainerTakesNewTypeAndClosesOnUnlock() {
        device.addContainer(100, "KNOX", PersonaState.ADMIN_LOCKED);
        // A type 3 screen for the same container is created and destroyed first; the new type 1
        // screen must still show the admin text, not the storage text, and must still close on the
        // state change.
        Robolectric.buildActivity(ContainerKLMSLockedActivity.class, new Intent(device.app,
                ContainerKLMSLockedActivity.class).putExtra("userid", 100).putExtra("type", 3)).setup().destroy();

        Activity lock = showLockScreen(100, 1);

        assertEquals(device.app.getString(R.string.knox_locked_by_admin_message), text(lock.getWindow().getDecorView()));
        assertFalse(lock.isFinishing());
        device.persona.setState(100, PersonaState.LOCKED);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void emptyCustomerValueReadsAsNone() throws Exception {
        File customer = File.createTempFile("customer", ".xml");
        Files.writeString(customer.toPath(), "<CustomerData><GeneralInfo><Country/></GeneralInfo></CustomerData>");
        CscParser parser = new CscParser();

        assertTrue(parser.load(customer.getPath()));
        // Keys are dot-separated element paths, and an empty element reads as null rather than as
        // an empty string.
        assertNull(parser.get("GeneralInfo.Country"));
        customer.delete();
    }

    @Test
    public void adminLockScreenOfUnlockedContainerClosesItself() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);

        // An admin lock screen for a container that is already ACTIVE finishes during setup.
        assertTrue(showLockScreen(100, 1).isFinishing());
    }

    @Test
    public void lockScreenWithoutUserIdKeepsLayoutTextAndStays() {
        device.addContainer(100, "KNOX", PersonaState.ADMIN_LOCKED);

        // Without a userid the screen keeps the layout's default text, which matches the admin
        // message, and does not finish.
        Activity lock = showLockScreen(null, 1);

        assertEquals(device.app.getString(R.string.knox_locked_by_admin_message), text(lock.getWindow().getDecorView()));
        assertFalse(lock.isFinishing());
    }

    @Test
    public void kioskContainerHandsLockScreenToOverlayService() {
        // isKioskModeEnabled is set on the PersonaInfo that addContainer returns, so the flag
        // applies to container 100.
        device.addContainer(100, "KNOX", PersonaState.ADMIN_LOCKED).isKioskModeEnabled = true;

        Activity admin = showLockScreen(100, 1);
        // Robolectric only records the start, so the test creates and starts the service itself
        // from the recorded Intent below.
        Intent service = shadowOf(device.app).getNextStartedService();
        assertEquals(ContainerLockService.class.getName(), service.getComponent().getClassName());
        assertEquals(100, service.getIntExtra("userid", -1));
        assertEquals(1, service.getIntExtra("type", -1));
        // For type 1 the activity itself stays open under the overlay.
        assertFalse(admin.isFinishing());
        Robolectric.buildService(ContainerLockService.class, service).create().startCommand(0, 1);
        // The lock screen's own window comes first, the overlay after it.
        View overlay = overlayWindows().get(overlayWindows().size() - 1);
        assertEquals(device.app.getString(R.string.knox_locked_by_admin_message), text(overlay));
        // In kiosk mode the overlay's OK button is relabelled as an emergency call button.
        assertEquals(device.app.getString(R.string.emergency_call),
                ((Button) overlay.findViewById(R.id.lock_btn_ok)).getText().toString());

        ContainerKLMSLockedActivity.mUserId = -1;
        // A type 4 screen for a kiosk container finishes at once but still starts the service with
        // type 4.
        assertTrue(showLockScreen(100, 4).isFinishing());
        assertEquals(4, shadowOf(device.app).getNextStartedService().getIntExtra("type", -1));
    }

    @Test
    public void kioskOverlayShowsLicenceTextWithEmergencyCallAndGoesOnUpgradeComplete() {
        device.addContainer(100, "KNOX", PersonaState.LICENSE_LOCKED).isKioskModeEnabled = true;
        device.reportLicenceStatus(10, 100);

        ServiceController<ContainerLockService> service = startLockService(100, 2);

        // No activity was opened here, so the overlay is the only window.
        assertEquals(1, overlayWindows().size());
        View overlay = overlayWindows().get(0);
        assertEquals(device.app.getString(R.string.samsung_knox_has_been_locked_invalid_license_key), text(overlay));
        assertEquals(device.app.getString(R.string.emergency_call),
                ((Button) overlay.findViewById(R.id.lock_btn_ok)).getText().toString());

        // The upgrade's sender is privileged: it may act across users.
        shadowOf(device.app).grantPermissions(Manifest.permission.INTERACT_ACROSS_USERS_FULL);
        device.app.sendBroadcast(new Intent("com.samsung.knox.action.CONTAINER_UPGRADE_COMPLETE"));
        // Runs the queued broadcast so the service's receiver can remove the overlay.
        device.idle();
        assertTrue(overlayWindows().isEmpty());
        service.destroy();
    }

    @Test
    public void overlayGoesWithItsService() {
        device.addContainer(100, "KNOX", PersonaState.ADMIN_LOCKED).isKioskModeEnabled = true;
        ServiceController<ContainerLockService> service = startLockService(100, 1);
        assertEquals(1, overlayWindows().size());

        // Destroying the service takes its overlay window away with it.
        service.destroy();

        assertTrue(overlayWindows().isEmpty());
    }

    @Test
    public void kioskOverlayGoesFiveSecondsAfterAdminUnlock() {
        device.addContainer(100, "KNOX", PersonaState.ADMIN_LOCKED).isKioskModeEnabled = true;
        startLockService(100, 4);
        View overlay = overlayWindows().get(0);
        assertEquals("Knox is upgrading, please wait.", text(overlay));
        // The type 4 upgrade overlay hides its button.
        assertEquals(View.GONE, overlay.findViewById(R.id.lock_btn_ok).getVisibility());

        device.persona.setState(100, PersonaState.LOCKED);
        // After the move to LOCKED the overlay is still up at 4 seconds and gone at 5 seconds:
        // passTime(4), then passTime(1).
        device.passTime(4);
        assertEquals(1, overlayWindows().size());
        device.passTime(1);
        assertTrue(overlayWindows().isEmpty());
    }

    @Test
    public void overlayWithoutKioskHasOkButtonThatRemovesIt() {
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        // Without kiosk mode the button stays an OK button, and clicking it removes the overlay
        // directly.
        startLockService(100, 3);
        View overlay = overlayWindows().get(0);
        assertEquals(device.app.getString(R.string.external_storage_policy_update), text(overlay));

        overlay.findViewById(R.id.lock_btn_ok).performClick();

        assertTrue(overlayWindows().isEmpty());
    }

    @Test
    public void overlayServiceStartedWithoutIntentAsksForRedeliveryAndShowsNothing() {
        ContainerLockService service = Robolectric.buildService(ContainerLockService.class).create().get();

        // A null start Intent makes the service ask for redelivery, and it adds no window.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(null, 0, 1));
        assertTrue(overlayWindows().isEmpty());
    }

    @Test
    public void homeReplacementOpensLockScreenForSuperLockedKioskContainer() {
        device.addContainer(100, "KNOX", PersonaState.LICENSE_LOCKED).isKioskModeEnabled = true;

        Activity home = Robolectric.buildActivity(UserHomeReplaceCOMActivity.class).setup().get();

        // Container 100 is a kiosk container in LICENSE_LOCKED, so the lock screen is started with
        // type 2 and the home activity finishes.
        Intent lock = shadowOf(device.app).getNextStartedActivity();
        assertEquals(ContainerKLMSLockedActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(100, lock.getIntExtra("userid", -1));
        assertEquals(2, lock.getIntExtra("type", -1));
        assertTrue(home.isFinishing());

        device.persona.setState(100, PersonaState.ADMIN_LOCKED);
        Robolectric.buildActivity(UserHomeReplaceCOMActivity.class).setup();
        // The first start was already taken from the queue, so this reads the second one: type 1
        // for ADMIN_LOCKED.
        assertEquals(1, shadowOf(device.app).getNextStartedActivity().getIntExtra("type", -1));
    }

    @Test
    public void homeReplacementJustFinishesWithoutLockedKioskContainer() {
        device.addContainer(100, "KNOX", PersonaState.ADMIN_LOCKED);
        // Neither container is both kiosk and locked, because 100 is admin locked without kiosk
        // and 101 is kiosk but ACTIVE, so nothing is started.
        device.addContainer(101, "KNOX II", PersonaState.ACTIVE).isKioskModeEnabled = true;

        Activity home = Robolectric.buildActivity(UserHomeReplaceCOMActivity.class).setup().get();

        assertNull(shadowOf(device.app).getNextStartedActivity());
        assertTrue(home.isFinishing());
    }
}
