/*
 * Shows a full-screen overlay over a container that an admin, a license check or an upgrade has
 * locked, and removes it when that lock ends. onStartCommand reads the container id and lock type
 * from the intent and caches the persona state and the stored license status. It then registers a
 * receiver for the upgrade-complete broadcast and adds the view once. initializeView picks the
 * artwork, the button behavior and the message text. The overlay view and window manager are
 * static, so every removal path (button, link handler, receiver, PersonaObserver, onDestroy)
 * checks and clears the same mMainLayout.
 */
package com.sec.knox.switcher;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PersonaState;
import android.content.pm.UserInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ContainerLockService extends Service
{
    private final String TAG = "ContainerLockService";

    private PersonaManager mPersona;
    /**
     * Static so the overlay outlives a single start command and is reachable from the static
     * KnoxLinkMovementMethod; null means no overlay is attached, which is what stops
     * onStartCommand from adding a second copy.
     */
    private static RelativeLayout mMainLayout = null;
    /**
     * Container state read in onStartCommand; initializeView shows license text when it equals
     * LICENSE_LOCKED.
     */
    private static PersonaState LOCK_TYPE = null;
    private static WindowManager mWindow;
    private PersonaObserver mObserver = null;
    private Handler mHandler = new Handler();
    private boolean isKioskExists = false;
    private int mContainerId = 0;
    /**
     * Set to the application context in onStartCommand, but KnoxLinkMovementMethod overwrites it
     * with the touched text view's context.
     */
    private static Context mContext;
    /**
     * Lock type from the "type" extra, default 1; initializeView shows license text for 2,
     * storage-policy text for 3, and upgrade text with a hidden kiosk button for 4.
     */
    private int mAdminLockType = 1;
    private Button btn_ok = null;
    /**
     * Replaced from stored preferences in onStartCommand and again in initializeView before it is
     * used.
     */
    private int klms_status = 90;
    private String myKNOXName = null;

    public ContainerLockService() {
    }

    // Listen to receive receiver.
    BroadcastReceiver mContainerLockServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Log.i(TAG, "on receive ContainerLockServiceReceiver");
            // Check action just to be on the safe side.
            if (intent != null) {
                // Only the upgrade-complete action ends the lock here; the receiver also
                // unregisters itself, so onDestroy and the observer must tolerate it being gone
                // already.
                if (intent.getAction().equals("com.samsung.knox.action.CONTAINER_UPGRADE_COMPLETE")) {

                    Log.i(TAG, "CONTAINER_UPGRADE_COMPLETE received. Remove ContainerLockService");

                    if (mMainLayout != null) {
                        mWindow.removeView(mMainLayout);
                        mMainLayout = null;
                    }

                    if (mContainerLockServiceReceiver != null)
                        unregisterReceiver(mContainerLockServiceReceiver);
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_REDELIVER_INTENT asks the system to deliver the last intent again, so the fields
        // below are only ever filled from a real intent carrying its extras.
        if (intent == null) {
            Log.d(TAG, "Intent comes as null, restart service");
            return START_REDELIVER_INTENT;
        }

        // Defaults to -1 when the "userid" extra is missing, and every later persona and user
        // lookup uses this id.
        mContainerId = intent.getIntExtra("userid", -1);
        mAdminLockType = intent.getIntExtra("type", 1);
        mPersona = (PersonaManager) getSystemService("persona");
        mWindow = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        isKioskExists = mPersona.isKioskContainerExistOnDevice();
        LOCK_TYPE = mPersona.getStateManager(mContainerId).getState();
        klms_status = PreferenceManager.getStoredKlmsState(this, mContainerId);
        // The observer's onStateChange is what removes the overlay when the container leaves the
        // admin or license lock.
        mObserver = new PersonaObserver(this, mContainerId, 1);
        mContext = getApplicationContext();

        IntentFilter filter = new IntentFilter("com.samsung.knox.action.CONTAINER_UPGRADE_COMPLETE");
        // Only a privileged sender, one that may act across users, ends the lock with this broadcast.
        registerReceiver(mContainerLockServiceReceiver, filter,
                android.Manifest.permission.INTERACT_ACROSS_USERS_FULL, null);

        // A repeated start command refreshes the fields and registers the receiver again, but
        // keeps the view that is already on screen.
        if (mMainLayout == null) {
            Log.d(TAG, "inflate view");
            mMainLayout = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.klmslocked_template, null);
            // Runs after inflation, because it looks up children of mMainLayout, and before
            // addView, so the window appears already filled in.
            initializeView();
            mWindow.addView(mMainLayout, getLayoutParams());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Fills the inflated overlay from the cached fields: art by container name, button behavior by
     * kiosk and voice support, and message text by Knox version, country and lock type.
     */
    private void initializeView() {
        Log.d(TAG, "initializeView");
        btn_ok = mMainLayout.findViewById(R.id.lock_btn_ok);
        ImageView iv = mMainLayout.findViewById(R.id.imageViewIcon);
        ImageView bgiv = mMainLayout.findViewById(R.id.admin_screen_background_img);
        UserManager um = (UserManager)this.getSystemService(Context.USER_SERVICE);
        UserInfo ui = um.getUserInfo(mContainerId);

        // Background art comes from the setup wizard package's resources in the owner user. Only
        // containers named "KNOX" or "KNOX II" get custom art, and if the package is not found the
        // layout's default art stays.
        try {
            Resources packageResources =
                    getApplicationContext().getPackageManager().getResourcesForApplicationAsUser(
                    "com.sec.knox.knoxsetupwizardclient",
                    UserHandle.USER_OWNER);
            if (ui != null && "KNOX".equals(ui.name)) {
                int resid = packageResources.getIdentifier("knox_bg_01", "drawable", "com.sec.knox.knoxsetupwizardclient");
                Drawable drawable = packageResources.getDrawable(resid, null);
                if (drawable != null)
                    bgiv.setImageDrawable(drawable);
                iv.setImageResource(R.drawable.knox_ic_lockscreen_00);
            } else if (ui != null && "KNOX II".equals(ui.name)) {
                int resid = packageResources.getIdentifier("knox_bg_02", "drawable", "com.sec.knox.knoxsetupwizardclient");
                Drawable drawable = packageResources.getDrawable(resid, null);
                if (drawable != null)
                    bgiv.setImageDrawable(drawable);
                iv.setImageResource(R.drawable.knox_ic_lockscreen_01);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // In kiosk mode, a voice-capable device turns the button into an emergency call button,
        // except for type 4, where it is hidden; without voice support it is always hidden.
        if (isKioskExists) {
            if (getResources().getBoolean(
                    Resources.getSystem().getIdentifier("config_voice_capable", "bool", "android"))) {
                if (mAdminLockType == 4) {
                    btn_ok.setVisibility(View.GONE);
                } else {
                    btn_ok.setText(mContext.getResources().getString(R.string.emergency_call));
                }
            } else {
                btn_ok.setVisibility(View.GONE);
            }
        }
        btn_ok.setOnClickListener(new View.OnClickListener() {

            // Blocks repeat taps while the delayed removal is pending; the delayed task clears it
            // again.
            boolean btn_ok_clicked = false;

            @Override
            public void onClick(View v) {
                // In case of KIOSK Container
                if (isKioskExists) {
                    if (!btn_ok_clicked) {
                        if (mMainLayout != null) {
                            btn_ok_clicked = true;
                            try {
                                Log.d(TAG, "EmergencyCall button is clicked.... ");
                                Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                                // The dialer is started for the owner user with its own task, and
                                // the overlay is removed only a second later so the dialer is
                                // already in front.
                                startActivityAsUser(intent, new UserHandle(UserHandle.USER_OWNER));

                                // Remove the lock screen one second after starting the emergency dialer.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mMainLayout != null) {
                                            Log.d(TAG, "Remove admin lock screen.... ");
                                            mWindow.removeView(mMainLayout);
                                            mMainLayout = null;
                                        }
                                        btn_ok_clicked = false;
                                    }
                                }, 1000);
                            } catch (ActivityNotFoundException e) {
                                Log.d(TAG, "ActivityNotFoundException " + e);
                            }
                        }
                    }
                } else {
                    // Outside kiosk mode the button simply dismisses the overlay.
                    mWindow.removeView(mMainLayout);
                    mMainLayout = null;
                }
            }
        });

        TextView textView = mMainLayout.findViewById(R.id.textViewConfirmPassword);
        // The custom link message is built only on container version 2.4.0 or later, and only when
        // a changed Knox name is returned.
        boolean isKnoxVersionPostV24 = (PersonaManager.getKnoxContainerVersion()
                .compareTo(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_4_0) >= 0);

        if (isKnoxVersionPostV24) {
            mPersona = (PersonaManager) getApplicationContext().getSystemService("persona");
            myKNOXName = mPersona.getKnoxNameChangedAsUser(mContainerId);

            if (myKNOXName != null) {
                final SpannableString linkText;
                final SpannableString message;

                // The country code decides which portal address is put into the message; the same
                // address is kept as linkText so its length marks where the link sits.
                if (SystemProperties.get("ro.csc.country_code").equals("CHINA") ||
                          SystemProperties.get("ro.csc.country_code").equals("CHINA") ) {
                    linkText = new SpannableString("https://portal-cn.example ");
                    message =
                            new SpannableString(String.format(getApplicationContext().getString(
                                    R.string.myknox_locked_by_admin_message), "https://portal-cn.example "));
                } else {
                    linkText = new SpannableString("https://portal.example ");
                    message =
                            new SpannableString(String.format(getApplicationContext().getString(
                                    R.string.myknox_locked_by_admin_message), "https://portal.example "));
                }

                // Linkify turns the address into a URLSpan, which KnoxLinkMovementMethod reads
                // back when the link is tapped.
                Linkify.addLinks(message, Linkify.ALL);
                textView.setText(message);

                // Enable link handling only when the touch lands on the trailing link text.
                textView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The link is taken to be the last characters of the message. For a
                        // 100-character message and a 20-character link, a press at offsets 79 to
                        // 99 enables link handling. Returning false lets the text view still
                        // process the touch, so the newly set movement method receives the later
                        // ACTION_UP.
                        if (event.getAction() == MotionEvent.ACTION_DOWN && getOffset(textView, event) >= (message.length()
                                - linkText.length() - 1)
                                && getOffset(textView, event) <= (message.length() - 1)) {
                            textView.setMovementMethod(KnoxLinkMovementMethod.getInstance());
                        }
                        return false;
                    }
                });
            }
        }

        // Each setText replaces the one before, so order sets priority: type 4 beats type 3, which
        // beats license text, which beats the link message.
        if (mAdminLockType == 2
                || (LOCK_TYPE != null && LOCK_TYPE.equals(PersonaState.LICENSE_LOCKED))) {
            klms_status = PreferenceManager.getStoredKlmsState(this, mContainerId);
            // getKLMSErrorText returns null for codes outside its ranges, which leaves the text
            // view empty.
            textView.setText(KLMSUtils.getKLMSErrorText(this, klms_status));
            Log.d(TAG, "KLMS Locked");
        }

        if (mAdminLockType == 3) {
            textView.setText(mContext.getResources().getString(R.string.external_storage_policy_update));
        }

        if (mAdminLockType == 4) {
            Log.d(TAG, "kiosk is being upgraded");
            textView.setText("Knox is upgrading, please wait.");
        }
    }

    /**
     * Converts a touch point to a character offset. It subtracts the total padding to get layout
     * coordinates, finds the line at that height, then finds the nearest character on that line.
     * The text view must already be laid out for getLayout to be usable.
     */
    private int getOffset(TextView text, MotionEvent event) {
        int positionX = (int) event.getX();
        int positionY = (int) event.getY();

        positionX -= text.getTotalPaddingLeft();
        positionY -= text.getTotalPaddingTop();

        Layout layout = text.getLayout();
        int line = layout.getLineForVertical(positionY);

        int off = layout.getOffsetForHorizontal(line, positionX);
        return off;
    }

    private WindowManager.LayoutParams getLayoutParams() {
        // A full-screen window with FLAG_SECURE, so its content cannot be captured in screenshots;
        // the translucent format with FLAG_SHOW_WALLPAPER lets the wallpaper show behind
        // transparent areas.
        int flag =
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_SECURE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flag,
                PixelFormat.TRANSLUCENT);

        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        return lp;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Watches state changes of mContainerId; only onStateChange acts, and the keyguard and session
     * callbacks are left empty.
     */
    private class PersonaObserver extends AbstractPersonaObserver
    {
        public PersonaObserver(Context context, int id, int flag) {
            super(context, id, flag);
        }

        @Override
        public void onKeyGuardStateChanged(boolean isShowing)
        {
        }

        @Override
        public void onStateChange(final PersonaState newState, final PersonaState previousState)
        {
            // The check runs five seconds after the change, using the captured states. The overlay
            // goes away only when the previous state was ADMIN_LOCKED or LICENSE_LOCKED, the new
            // state is LOCKED, and kiosk mode is enabled for the container.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Log.i(TAG, "onStateChange() checking condition ...");
                    if ((previousState.equals(PersonaState.ADMIN_LOCKED) || previousState.equals(PersonaState.LICENSE_LOCKED)) &&
                            newState.equals(PersonaState.LOCKED) &&
                            mPersona.isKioskModeEnabled(containerId)) {

                        Log.i(TAG, "Admin UnLocked. Remove ContainerLockService");
                        if (mMainLayout != null) {
                            mWindow.removeView(mMainLayout);
                            mMainLayout = null;
                        }

                        // The receiver may already be unregistered by the upgrade broadcast, and
                        // unregistering it twice throws IllegalArgumentException.
                        try {
                            if (mContainerLockServiceReceiver != null)
                                unregisterReceiver(mContainerLockServiceReceiver);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 5000);
        }

        @Override
        public void onSessionExpired()
        {
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Removes any overlay still attached so the window does not outlive the service, then
        // tolerates a receiver that is already unregistered.
        if (mMainLayout != null)
            mWindow.removeView(mMainLayout);
        mMainLayout = null;

        // The upgrade-complete broadcast or the unlock may have unregistered it already.
        try {
            if (mContainerLockServiceReceiver != null)
                unregisterReceiver(mContainerLockServiceReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Shared instance, created lazily without locking and used from the text view's touch handling
     * on the UI thread.
     */
    public static class KnoxLinkMovementMethod extends LinkMovementMethod {

        private static KnoxLinkMovementMethod sInstance = null;

        public static KnoxLinkMovementMethod getInstance() {
            if (sInstance == null)
                sInstance = new KnoxLinkMovementMethod();

            return sInstance;
        }

        public boolean onTouchEvent(TextView tv, Spannable sp, MotionEvent motionEvent) {

            mContext = tv.getContext();

            try {
                Log.d("KnoxLinkMovementMethod", "onTouchEvent is activated");
                // On finger lift it opens the first URLSpan in the text, wherever the lift landed,
                // and then removes the overlay so the opened page is visible. It returns false in
                // every case.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    CharSequence text = tv.getText();
                    URLSpan[] link = ((Spannable) text).getSpans(0, text.length(), URLSpan.class);

                    if (link.length != 0) {
                        int start = ((Spannable) text).getSpanStart(link[0]);
                        int end = ((Spannable) text).getSpanEnd(link[0]);
                        String url = text.subSequence(start, end).toString();
                        Log.d("KnoxLinkMovementMethod", "url = " + url);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // NEW_TASK is needed because the text view was inflated with the
                        // application context, not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(url));
                        mContext.startActivity(intent);

                        mWindow.removeView(mMainLayout);
                        mMainLayout = null;
                    }
                }
            } catch (ActivityNotFoundException e) {
                Log.d("KnoxLinkMovementMethod", "ActivityNotFoundException " + e);
            }
            return false;
        }
    }
}
