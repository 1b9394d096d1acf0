/*
 * Drives the usage-tracking app end to end on Robolectric. Counts go in through the content
 * provider's call method, and rows are read back table by table through query. Broadcasts stand in
 * for boot, container setup and removal, system events and the scheduled upload. Each test starts
 * from a device with containers 100 and 101, and from an HTTPS proxy set to a local port where
 * nothing listens, so upload attempts show only as log lines. Uploads run on the app's own
 * threads, so tests that start one poll for those threads to end before they read the logged JSON
 * request, the tables, the saved times and the next alarm.
 */
package com.sec.knox.switcher.knoxusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaState;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;

import com.sec.knox.switcher.Device;
import com.sec.knox.switcher.uploadmanager.UploadKnoxUsageModule;
import com.sec.knox.switcher.uploadmanager.UploadPolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The usage store, usage tracking and the weekly upload. */
@RunWith(RobolectricTestRunner.class)
public class KnoxUsageTest {

    /**
     * One hour in milliseconds, the unit of System.currentTimeMillis, against which saved upload
     * times and alarm offsets are compared.
     */
    private static final long HOUR = 3600000L;

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.addContainer(100, "KNOX", PersonaState.ACTIVE);
        device.addContainer(101, "KNOX II", PersonaState.ACTIVE);
        // The collector is reached through the code's own proxy setting: a closed local port.
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 takes a free port from the system, and the socket closes when the try
            // block ends, so every upload attempt fails at connect and never leaves the machine.
            System.setProperty("https.proxyPort", "" + socket.getLocalPort());
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
    }

    @After
    public void tearDown() {
        // Cleared after each test so that one run's proxy never carries over to another test in
        // the same JVM.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Sends one counting call to the usage provider: arg picks the operation (a launch insert or a
     * settings insert), and the extras carry the container id and what was used.
     */
    private void count(String arg, String personaId, String type, String submenu) {
        Bundle extras = new Bundle();
        extras.putString("persona_id", personaId);
        extras.putString("type", type);
        // The type also serves as the settings menu, so count("knox_settings_insert", "100",
        // "Security", "Lock type") records menu Security with submenu Lock type.
        extras.putString("setting_menu", type);
        extras.putString("setting_submenu", submenu);
        device.app.getContentResolver().call(KnoxUsageStore.CONTENT_URI, "update", arg, extras);
    }

    private void launch(String personaId, String type) {
        // A launch carries no submenu, so the type alone names how the container was opened.
        count("launch_table_insert", personaId, type, null);
    }

    /**
     * Reads a whole table by appending its name to the provider's URI; sorting by _id keeps
     * insertion order, which the tests rely on when they take get(0) as the earliest row.
     */
    private List<ContentValues> rows(String table) {
        Cursor c = device.app.getContentResolver().query(
                Uri.withAppendedPath(KnoxUsageStore.CONTENT_URI, table), null, null, null, "_id");
        List<ContentValues> rows = new ArrayList<>();
        while (c.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            rows.add(row);
        }
        // Closed only after every row has been copied into ContentValues, so the returned list
        // stays readable afterwards.
        c.close();
        return rows;
    }

    /**
     * Sending only queues the broadcast; the two calls after it let the receivers, and any service
     * they start, run before the asserts read their effects.
     */
    private void send(Intent intent) throws Exception {
        device.app.sendBroadcast(intent);
        device.idle();
        device.runStartedServices();
    }

    private void wifiAndBattery(boolean wifi, int level, int plugged) {
        // Reports Wi-Fi as connected or disconnected through the shadowed ConnectivityManager, so
        // the app's availability checks see the state each test sets.
        NetworkInfo info = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi);
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // Sent sticky so that a later registration with a null receiver for ACTION_BATTERY_CHANGED
        // returns this intent with the given level and plug state; plugged 0 means running on
        // battery.
        device.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /**
     * Marks the app as past its first upload and saves the next upload time relative to now; a
     * negative offset, as in registered(-1000), makes the upload already due.
     */
    private void registered(long nextUploadIn) {
        KnoxUsageSharedPrefUtils.saveIsFirstTime(false, device.app);
        KnoxUsageSharedPrefUtils.saveNextUploadTime(System.currentTimeMillis() + nextUploadIn, device.app);
    }

    /** Waits for the work that the app hands to its own threads. */
    private void awaitThreads(String... names) throws Exception {
        // Polls up to 100 times with 100 ms sleeps, about ten seconds, and then returns even if a
        // thread is still running, so a hang shows up as a failed assert afterwards.
        for (int i = 0; i < 100; i++) {
            device.idle();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (String name : names) {
                    // Matching is by name prefix, and "Thread-" is the default name Java gives
                    // unnamed threads, so any unnamed thread alive in the JVM keeps the wait
                    // going.
                    busy |= thread.getName().startsWith(name);
                }
            }
            if (!busy) {
                return;
            }
            Thread.sleep(100);
        }
    }

    private void awaitUpload() throws Exception {
        awaitThreads("Thread-", "processUploadThread");
    }

    /**
     * Takes the first KnoxUsageLogPro log line that carries the request and parses the text after
     * the prefix as JSON; null means no request was built, which
     * laterBootSetsUploadAlarmFromSavedTime asserts.
     */
    private JSONObject uploadRequest() throws Exception {
        String prefix = "createAndUploadJsonRequest jason value: ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KnoxUsageLogPro")) {
            if (item.msg.startsWith(prefix)) {
                return new JSONObject(item.msg.substring(prefix.length()));
            }
        }
        return null;
    }

    /**
     * A log line naming SendNetworkRequestPacket() shows that the post was attempted; with the
     * proxy port closed the post cannot succeed, so this line is the only sign of it.
     */
    private boolean postTried() {
        return ShadowLog.getLogsForTag("KnoxUsageLogPro").stream()
                .anyMatch(item -> item.msg.contains("SendNetworkRequestPacket()"));
    }

    /**
     * Milliseconds from now until the next alarm held by the shadow AlarmManager, so that asserts
     * can compare it with an offset such as 3 * HOUR, within a minute.
     */
    private long alarmIn() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) device.app
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        return alarm.triggerAtTime - System.currentTimeMillis();
    }

    @Test
    public void launchInsertCreatesFirstRowThenCountsEachType() {
        launch("100", "knox_icon");
        ContentValues first = rows("launch_new").get(0);
        // The first launch creates the row with this type at 1, state 1, and track_start_ts equal
        // to creation_time.
        assertEquals(1, (int) first.getAsInteger("knox_icon"));
        assertEquals(1, (int) first.getAsInteger("total_count"));
        assertEquals(1, (int) first.getAsInteger("state"));
        assertEquals(first.getAsLong("creation_time"), first.getAsLong("track_start_ts"));

        launch("100", "lockscreen");
        launch("100", "noti_panel");
        launch("100", "knox_icon");
        launch("100", "widget");

        ContentValues row = rows("launch_new").get(0);
        assertEquals(2, (int) row.getAsInteger("knox_icon"));
        assertEquals(1, (int) row.getAsInteger("lockscreen"));
        assertEquals(1, (int) row.getAsInteger("noti_panel"));
        // Five launches give a total of 4, which is knox_icon 2 + lockscreen 1 + noti_panel 1, so
        // the test expects the widget launch not to raise total_count.
        assertEquals(4, (int) row.getAsInteger("total_count"));
        // All of the launches stay in the container's single row.
        assertEquals(1, rows("launch_new").size());
    }

    @Test
    public void settingsInsertCountsMenuPairsOnlyForLaunchedContainer() {
        // Container 101 has no launch row yet, so its settings count is expected to be dropped
        // rather than stored.
        count("knox_settings_insert", "101", "Security", "Lock type");
        assertTrue(rows("knoxsettings_new").isEmpty());

        launch("100", "knox_icon");
        count("knox_settings_insert", "100", "Security", "Lock type");
        count("knox_settings_insert", "100", "Security", "Lock type");
        count("knox_settings_insert", "100", "Security", "Timeout");

        List<ContentValues> settings = rows("knoxsettings_new");
        // Two Lock type calls and one Timeout call give two rows, with Lock type first by _id at
        // count 2 and Timeout at count 1.
        assertEquals(2, settings.size());
        assertEquals(2, (int) settings.get(0).getAsInteger("count"));
        assertEquals(1, (int) settings.get(1).getAsInteger("count"));
        ContentValues launchRow = rows("launch_new").get(0);
        // Settings rows copy creation_time and track_start_ts from the container's launch row.
        assertEquals(launchRow.getAsLong("creation_time"), settings.get(0).getAsLong("creation_time"));
        assertEquals(launchRow.getAsLong("track_start_ts"), settings.get(0).getAsLong("track_start_ts"));
    }

    @Test
    public void firstBootTriesFirstUploadFromContainerList() throws Exception {
        // Wi-Fi on and the battery at 50% unplugged, which
        // uploadPolicyNeedsWifiBatteryAndProcessibleData shows is enough to allow an upload.
        wifiAndBattery(true, 50, 0);

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitUpload();

        JSONArray containers = uploadRequest().getJSONArray("container");
        assertEquals(2, containers.length());
        assertEquals("100", containers.getJSONObject(0).getString("id"));
        // Nothing was launched, yet the container appears with a zero launch count taken from the
        // device's container list.
        assertEquals(0, containers.getJSONObject(0).getJSONObject("launch").getInt("total_count"));
        assertTrue(postTried());
        // The post cannot reach the closed proxy port, and the first-time flag is expected to stay
        // set.
        assertTrue(KnoxUsageSharedPrefUtils.loadIsFirstTime(device.app));
        // The in-progress flag must be cleared again after the failed attempt.
        assertFalse(UploadKnoxUsageModule.isUploadInProgress());
    }

    @Test
    public void laterBootSetsUploadAlarmFromSavedTime() throws Exception {
        registered(3 * HOUR);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A saved time 3 hours away puts the alarm 3 hours away, within a minute.
        assertEquals(3 * HOUR, alarmIn(), 60000);

        registered(48 * HOUR);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A saved time 48 hours away still gives an alarm 6 hours away, and neither boot builds an
        // upload request.
        assertEquals(6 * HOUR, alarmIn(), 60000);
        assertEquals(null, uploadRequest());
    }

    @Test
    public void setupCompleteAddsRowForNewContainerOnly() throws Exception {
        registered(48 * HOUR);

        // User 5 is not one of the device's containers, so no row is added.
        send(new Intent("com.sec.knox.SETUP_COMPLETE").putExtra("userid", 5));
        assertTrue(rows("launch_new").isEmpty());

        send(new Intent("com.sec.knox.SETUP_COMPLETE").putExtra("userid", 101));
        ContentValues row = rows("launch_new").get(0);
        assertEquals("101", row.getAsString("persona_id"));
        // A new container starts with a zero total and state 1, the same state that a first launch
        // gives.
        assertEquals(0, (int) row.getAsInteger("total_count"));
        assertEquals(1, (int) row.getAsInteger("state"));
    }

    @Test
    public void removedContainerRowsArriveInUploadTablesWithStateTwoAndDeletionTime() throws Exception {
        registered(48 * HOUR);
        launch("100", "knox_icon");
        launch("101", "knox_icon");
        count("knox_settings_insert", "100", "Security", "Lock type");

        send(new Intent(Intent.ACTION_USER_REMOVED).putExtra(Intent.EXTRA_USER_HANDLE, 100));
        // The move of container 100's rows is expected to run on unnamed threads, which this call
        // waits for.
        awaitThreads("Thread-");

        ContentValues removed = rows("launch_old").get(0);
        assertEquals("100", removed.getAsString("persona_id"));
        // Moved rows take state 2, and the deletion time is stored under the container id and the
        // row's creation_time, within a minute of now.
        assertEquals(2, (int) removed.getAsInteger("state"));
        assertEquals(1, rows("knoxsettings_old").size());
        long deletionTime = KnoxUsageSharedPrefUtils.getDeletionTime(device.app, "100",
                removed.getAsLong("creation_time"));
        assertEquals(System.currentTimeMillis(), deletionTime, 60000);
        // Only 101's launch row stays current, and knoxsettings_new empties because only 100 had
        // settings counts.
        assertEquals(1, rows("launch_new").size());
        assertTrue(rows("knoxsettings_new").isEmpty());
    }

    @Test
    public void systemEventsTryUploadOnlyWhenRegisteredWithPendingData() throws Exception {
        registered(48 * HOUR);
        launch("100", "knox_icon");

        wifiAndBattery(false, 50, 0);
        // Pending data is put into the upload tables directly so that only Wi-Fi differs between
        // the first two cases, which both keep the battery at 50% unplugged.
        KnoxUsageUpdateManager.moveDataFromCurrentToUploadTable(device.app);
        device.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        device.idle();
        // Without Wi-Fi, the power-connected event starts no service.
        assertTrue(shadowOf(device.app).getAllStartedServices().isEmpty());

        wifiAndBattery(true, 50, 0);
        device.app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        device.idle();
        // With Wi-Fi on and data pending, the Wi-Fi state change starts KnoxUsageMonitorService.
        assertEquals(KnoxUsageMonitorService.class.getName(),
                shadowOf(device.app).getNextStartedService().getComponent().getClassName());

        // Emptying the upload tables removes the pending data, so the battery-okay event starts
        // nothing even with Wi-Fi on.
        KnoxUsageDBHelper.getInstance(device.app).clearUploadTables();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        device.idle();
        assertTrue(shadowOf(device.app).getAllStartedServices().isEmpty());
    }

    @Test
    public void timeChangeByUserDoesNotMoveUsageClock() throws Exception {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        long before = KnoxUsageTimeManager.getCurrentTime(device.app);

        // An hour passes while the user sets the clock back by an hour.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        send(new Intent(Intent.ACTION_TIME_CHANGED));

        // The usage clock, read before and after the time-change broadcast, must differ by the
        // hour that passed, within 5 seconds.
        assertEquals(HOUR, KnoxUsageTimeManager.getCurrentTime(device.app) - before, 5000);
    }

    @Test
    public void nothingIsRecordedWhileOnPremiseActivationIsOnOrNoEulaShown() throws Exception {
        registered(48 * HOUR);
        // An activation state of 1 blocks recording, so the setup of 101 adds no row.
        Settings.System.putInt(device.app.getContentResolver(), "elm_skey_activation_state", 1);
        send(new Intent("com.sec.knox.SETUP_COMPLETE").putExtra("userid", 101));
        assertTrue(rows("launch_new").isEmpty());

        // State 2 lifts that block, so here only the cleared EULA flags on both containers are
        // left to stop the row.
        Settings.System.putInt(device.app.getContentResolver(), "elm_skey_activation_state", 2);
        device.persona.getPersonaInfo(100).isEulaShown = false;
        device.persona.getPersonaInfo(101).isEulaShown = false;
        send(new Intent("com.sec.knox.SETUP_COMPLETE").putExtra("userid", 101));
        assertTrue(rows("launch_new").isEmpty());
    }

    @Test
    public void dueScheduledUploadMovesWeekWithSettingsUploadsAndKeepsRowsOnFailure() throws Exception {
        wifiAndBattery(true, 50, 0);
        // The next upload lies one second in the past, so the scheduled-upload broadcast finds it
        // due.
        registered(-1000);
        launch("100", "knox_icon");
        count("knox_settings_insert", "100", "Security", "Lock type");
        ContentValues week = rows("launch_new").get(0);

        send(new Intent("com.samsung.knox.switcher.knoxusage.scheduledupload"));
        awaitUpload();

        // The week's counts move to launch_old with their values kept.
        ContentValues sent = rows("launch_old").get(0);
        assertEquals(1, (int) sent.getAsInteger("knox_icon"));
        ContentValues sentSettings = rows("knoxsettings_old").get(0);
        assertEquals(sent.getAsLong("creation_time"), sentSettings.getAsLong("creation_time"));
        assertEquals(sent.getAsLong("track_start_ts"), sentSettings.getAsLong("track_start_ts"));
        ContentValues newWeek = rows("launch_new").get(0);
        assertEquals(0, (int) newWeek.getAsInteger("total_count"));
        // The current row is reset to a zero total but keeps the container's creation_time.
        assertEquals(week.getAsLong("creation_time"), newWeek.getAsLong("creation_time"));
        assertTrue(rows("knoxsettings_new").isEmpty());
        assertTrue(postTried());
        // The next upload is saved one week ahead, 7 × 24 × 3,600,000 = 604,800,000 ms, while the
        // alarm is set 6 hours away; the moved rows stay in the upload tables after the failed
        // post.
        assertEquals(7 * 24 * HOUR, KnoxUsageSharedPrefUtils.loadNextUploadTime(device.app)
                - System.currentTimeMillis(), 60000);
        assertEquals(6 * HOUR, alarmIn(), 60000);
    }

    @Test
    public void scheduledUploadNotYetDueSetsAlarmForTheRest() throws Exception {
        registered(3 * HOUR);

        send(new Intent("com.samsung.knox.switcher.knoxusage.scheduledupload"));

        // The upload is not yet due, so the alarm covers the 3 hours left and no rows are moved.
        assertEquals(3 * HOUR, alarmIn(), 60000);
        assertTrue(rows("launch_old").isEmpty());
    }

    @Test
    public void uploadPolicyNeedsWifiBatteryAndProcessibleData() {
        UploadPolicy policy = UploadPolicy.getInstance();
        // With Wi-Fi off the policy refuses, even at 90% on AC power.
        wifiAndBattery(false, 90, BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse(policy.isAvailable(device.app));
        // At 14% on battery the policy refuses, yet USB power at the same level passes and 15%
        // passes on battery alone, so the bar when unplugged lies between 14 and 15.
        wifiAndBattery(true, 14, 0);
        assertFalse(policy.isAvailable(device.app));
        wifiAndBattery(true, 14, BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(policy.isAvailable(device.app));
        wifiAndBattery(true, 15, 0);
        assertTrue(policy.isAvailable(device.app));
        // An activation state of 1 makes the policy refuse even though Wi-Fi and battery both
        // qualify.
        Settings.System.putInt(device.app.getContentResolver(), "elm_skey_activation_state", 1);
        assertFalse(policy.isAvailable(device.app));
    }

    @Test
    public void uploadRequestGroupsMenusParsesAppUsageAndDatesDeletions() throws Exception {
        wifiAndBattery(true, 50, 0);
        launch("100", "knox_icon");
        launch("101", "lockscreen");
        count("knox_settings_insert", "100", "Security", "Timeout");
        count("knox_settings_insert", "100", "Security", "Lock type");
        count("knox_settings_insert", "100", "Security", "Lock type");
        count("knox_settings_insert", "100", "Accounts", "Add");
        ContentValues appUsage = new ContentValues();
        // App usage is a comma-separated list of package:time pairs, which the request turns into
        // an app_usage array of package and time objects.
        appUsage.put("app_usage", "com.example.mail:120,com.example.web:30");
        KnoxUsageDBHelper.getInstance(device.app).updateLaunchTable(appUsage, "100");
        // Container 101 moves to the upload tables as deleted, and then container 100's current
        // data follows it.
        KnoxUsageUpdateManager.moveDataOfDeletedPersona("101", device.app);
        KnoxUsageUpdateManager.moveDataFromCurrentToUploadTable(device.app);
        Robolectric.buildService(KnoxUsageMonitorService.class).create();

        // Runs the upload directly rather than through a broadcast.
        new UploadKnoxUsageModule(false).processUpload();
        awaitUpload();

        JSONArray containers = uploadRequest().getJSONArray("container");
        // The deleted container 101 comes first, with status 2 and a deletion_time, and the live
        // container has no deletion_time.
        JSONObject deleted = containers.getJSONObject(0);
        assertEquals("101", deleted.getString("id"));
        assertEquals(2, deleted.getInt("status"));
        assertTrue(deleted.has("deletion_time"));
        JSONObject live = containers.getJSONObject(1);
        assertFalse(live.has("deletion_time"));
        JSONArray menus = live.getJSONArray("knox_settings");
        assertEquals("Accounts", menus.getJSONObject(0).getString("menu"));
        JSONObject security = menus.getJSONObject(1);
        // Settings are grouped by menu, and Accounts is listed before Security; Security counts 3
        // (Timeout 1 + Lock type 2), and its first submenu is Lock type with 2.
        assertEquals(3, security.getInt("count"));
        assertEquals("Lock type", security.getJSONArray("submenu_details").getJSONObject(0).getString("submenu"));
        assertEquals(2, security.getJSONArray("submenu_details").getJSONObject(0).getInt("count"));
        JSONArray apps = live.getJSONArray("app_usage");
        assertEquals("com.example.mail", apps.getJSONObject(0).getString("package"));
        assertEquals(120, apps.getJSONObject(0).getLong("time"));
        assertTrue(postTried());
        // Both containers' rows stay in launch_old after the failed post.
        assertEquals(2, rows("launch_old").size());
    }
}
