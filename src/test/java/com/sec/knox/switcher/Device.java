/*
 * Plays the device's side around the app in Robolectric tests. It provides a persona manager
 * holding containers, a migration agent bound under the agent's intent, and helpers to move time
 * forward, drain loopers and run the services the app asked to start. The constructor must run
 * first in each test, since it resets the app's static state and registers the persona service.
 * Tests then add containers before sending broadcasts.
 */
package com.sec.knox.switcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PersonaManager;
import android.os.PersonaPolicyManager;
import android.os.UserManager;

import com.sec.knox.containeragent.migrationstate.IMigrationRemoteService;
import com.sec.knox.switcher.knoxusage.KnoxUsageStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Does the device's part for a run on the host: the persona service with its containers, the
 * migration agent's binder, and the services that the app starts.
 */
public class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    public final PersonaManager persona = new PersonaManager();
    public final MigrationAgent agent = new MigrationAgent();

    /** The migration agent: answers its state and remembers whether it was told to finish. */
    public static class MigrationAgent extends IMigrationRemoteService.Stub {
        /**
         * Tests set state to choose the answer; finished records whether the app called
         * finishMigration.
         */
        public int state = 0;
        public boolean finished = false;

        @Override
        public int getMigrationCurrentState() {
            return state;
        }

        @Override
        public void finishMigration() {
            finished = true;
        }
    }

    /** A fresh device: the app's process starts anew and the persona service is registered. */
    public Device() throws Exception {
        resetStatics();
        PersonaManager.registerService(persona);
        // Binding this intent returns agent itself, so the app's binder calls land on the
        // MigrationAgent fields.
        Intent bind = new Intent("com.sec.knox.migrationagent.BIND_MIGRATION_STATE").setClassName(
                "com.sec.knox.containeragent", "com.sec.knox.containeragent.migrationstate.MigrationStateHandler");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), agent);
        // As on a device, unbinding does not report a disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** A container of user 0 with the given user name and state, its EULA shown. */
    public PersonaInfo addContainer(int id, String name, PersonaState state) {
        // The user manager and the persona service both learn the same id, and the user manager
        // also learns the name.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addUser(id, name, 0);
        PersonaInfo info = new PersonaInfo(id, 0);
        info.isEulaShown = true;
        persona.addPersona(info, state);
        // Returned so that tests can set further flags, such as kiosk mode.
        return info;
    }

    /** The licence agent is installed: the app's key status requests go out. */
    public void installLicenceAgent() {
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.samsung.klmsagent";
        shadowOf(app.getPackageManager()).installPackage(agent);
    }

    /** The licence agent reports a status code for a container (-1: for none). */
    public void reportLicenceStatus(int code, int containerId) {
        // idle runs the app's receiver before the caller reads the stored state.
        app.sendBroadcast(new Intent("com.sec.knox.containeragent.klms.licensekey.status")
                .putExtra("code", code).putExtra("container_id", containerId));
        idle();
    }

    /** How many launches of a type the usage store counts for a container this week. */
    public int launchCount(int id, String type) {
        Cursor c = app.getContentResolver().query(Uri.withAppendedPath(KnoxUsageStore.CONTENT_URI,
                "launch_new"), null, "persona_id = ?", new String[] {"" + id}, null);
        // A container with no row this week reads as 0, and only the first matching row is read.
        int count = c.moveToFirst() ? c.getInt(c.getColumnIndex(type)) : 0;
        c.close();
        return count;
    }

    public PersonaPolicyManager policy() {
        // Tests use this policy manager to turn switch notifications on for each container.
        return (PersonaPolicyManager) persona.getPersonaService("persona_policy");
    }

    /** Runs what is queued on the main looper and on the app's handler threads. */
    public void idle() {
        // Three passes are made because work run on one looper can post to another, or back to the
        // main one. Loopers whose threads have ended are skipped.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    public void passTime(long seconds) {
        // Advances the main looper's clock so that delayed posts, such as the notification start
        // at 60 s, come due, then drains every looper.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        idle();
    }

    /** Starts each service that the app asked for, as the device does, until none is left. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws Exception {
        Intent intent;
        int startId = 1;
        // A service's own start requests join the same queue, so the loop runs until the queue is
        // empty. Each service gets its own start id, counting from 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
            // Only create and onStartCommand run; no service is bound or destroyed here.
            Robolectric.buildService(cls, intent).create().startCommand(0, startId++);
            idle();
        }
    }

    /** The app's static fields live as long as its process: each run starts with a new one. */
    private static void resetStatics() throws Exception {
        // Each field is set back to the value every test expects at its start, so results do not
        // depend on the order in which tests run.
        SwitchKnoxUtil.knox1_userid = 0;
        SwitchKnoxUtil.knox2_userid = 0;
        SwitchKnoxUtil.isInLockChecking = false;
        KnoxNotificationReceiver.isInLockChecking = false;
        set(KnoxNotificationReceiver.class, "mSwitchHandler", null);
        ContainerKLMSLockedActivity.mType = 2;
        ContainerKLMSLockedActivity.mUserId = -1;
        PersonaInfoMap.shortcutPref = 1;
        set(PreferenceManager.class, "mSwitchKnoxPrefs", null);
        set(PreferenceManager.class, "m_FailureCnt", 0);
        set(PersonaInfoMap.class, "knox1_userid", 0);
        set(PersonaInfoMap.class, "knox2_userid", 0);
        set(ContainerLockService.class, "mMainLayout", null);
        set(ContainerKLMSLockedActivity.class, "LOCK_TYPE", null);
        set(com.sec.knox.switcher.knoxusage.KnoxUsageDBHelper.class, "mDbHelperInstance", null);
        set(com.sec.knox.switcher.knoxusage.KnoxUsageTimeManager.class, "mInstance", null);
        set(com.sec.knox.switcher.uploadmanager.UploadKnoxUsageModule.class, "uploadInProgress", false);
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        // setAccessible allows private static fields to be written, and the null receiver makes
        // the write go to the static field.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
