/*
 * Shows a full-screen locked-container screen for one container user, driven by the "userid" and
 * "type" extras of the current intent. onCreate builds a secure translucent window and the layout
 * only when no kiosk container exists on the device. onResume then takes one of two paths: with a
 * kiosk container it forwards the user and type to ContainerLockService, and without one it fills
 * the views with images and a message chosen from the persona state and the type. A
 * PersonaObserver registered for that user finishes the screen on certain state changes. The
 * static mActivity lets outside code, including the link movement method, finish the showing
 * instance.
 */
package com.sec.knox.switcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.PackageManager;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.content.pm.UserInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersonaManager;
import android.os.UserManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

public class ContainerKLMSLockedActivity extends Activity {


    private Context mContext = null;
    private Resources mResources = null;
    private Button btn_ok;
    private PersonaManager mPersona = null;
    /**
     * Created in onResume for the current user, replaced when the user changes, and unregistered
     * in onDestroy.
     */
    PersonaObserver mObserver = null;
    /**
     * mType and mUserId are static, so their values carry over to later instances. onResume
     * rewrites them only when the user id changes or this instance has no observer yet. The
     * default type 2 selects the stored license-state message.
     */
    static int mType = 2;
    static int mUserId = -1;
    Handler mHandler = null;
    boolean isKioskEnabled = false;
    /**
     * Static and null until isAdminLocked first runs. That is why onResume checks it for null on
     * the path where isAdminLocked was skipped for user id -1.
     */
    private static PersonaState LOCK_TYPE = null;
    /**
     * Set only on the non-kiosk path of onCreate and cleared in onDestroy.
     */
    public static Activity mActivity = null;
    private String myKNOXName = null;

    /**
     * Scans the containers listed for user 0 and stops at the first one whose id equals userid.
     * Returns true only when that container is SUPER_LOCKED or TIMA_COMPROMISED, and then leaves
     * its current state in LOCK_TYPE; otherwise LOCK_TYPE ends as INVALID. mPersona is set only on
     * the non-kiosk path of onCreate; when it is null the method returns false.
     */
    private boolean isAdminLocked(Context ctx, int userid) {
        boolean ret = false;
        LOCK_TYPE = PersonaState.INVALID;
        if (mPersona != null) {
            List<PersonaInfo> personas = mPersona.getPersonasForUser(0);
            if (personas != null && personas.size() > 0) {
                Iterator<PersonaInfo> iterator = personas.iterator();
                while (iterator.hasNext()) {
                    PersonaInfo pi = iterator.next();
                    if (pi.id == userid) {
                        if (mPersona.getStateManager(userid).inState(PersonaState.SUPER_LOCKED)
                                || mPersona.getStateManager(userid).inState(PersonaState.TIMA_COMPROMISED)) {
                            ret = true;
                            LOCK_TYPE = mPersona.getStateManager(userid).getState();
                        }
                        Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "persona info "+ pi.type + "/" + pi.id + "/"+
                                mPersona.getStateManager(userid).inState(PersonaState.SUPER_LOCKED) +"/" + LOCK_TYPE);
                        break;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mContext = getApplicationContext();
        mResources = mContext.getResources();

        PersonaManager personaManager = (PersonaManager) this.getSystemService("persona");

        // With a kiosk container present, the window, layout, mPersona and mActivity stay unset.
        // onResume checks the same condition and then never touches the views.
        if (!personaManager.isKioskContainerExistOnDevice()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // The flags are collected again for lp because setAttributes replaces the window's
            // flags with those in lp, so a flag set only through addFlags would be dropped.
            int flags = WindowManager.LayoutParams.FLAG_SECURE;
            if (PersonaManager.isKioskModeEnabled(this)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            }
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION, flags, PixelFormat.TRANSLUCENT);
            getWindow().setAttributes(lp);

            mPersona = (PersonaManager) this.getSystemService("persona");
            setContentView(R.layout.klmslocked_template);
            mActivity = this;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "onNewIntent : ");
        // Storing the new intent makes the next onResume read its userid and type instead of those
        // of the launching intent.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("ContainerKLMSLockedActivity_overlay_post_zero", "onResume");
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which later skips the lock-state check and leaves the
            // message to the type-based branches.
            int userId = intent.getIntExtra("userid", -1);
            Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "getting UserId : " + userId);
            // The type is re-read and the observer replaced only when the user changes or this
            // instance has no observer yet. A repeat intent for the same user keeps the previous
            // mType. A missing or non-positive type becomes -1.
            if (userId != mUserId || mObserver == null) {
                int type_in =intent.getIntExtra("type", -1);
                mUserId = userId;
                if (type_in > 0) {
                    mType = type_in;
                } else {
                    mType = -1;
                }
                if (mObserver != null) {
                    mObserver.unregisterPersonaObserver();
                }
                mObserver = new PersonaObserver(this, mUserId, 1);
            }
        }
        Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "onResume " + mUserId+ "/"+ mType);
        PersonaManager personaManager = (PersonaManager)this.getSystemService("persona");
        // Kiosk path: the service receives the current user and type, and type 4 also closes this
        // screen at once. If the intent was null, the static values from an earlier run are sent.
        if (personaManager.isKioskContainerExistOnDevice()) {
            Intent serviceIntent = new Intent();
            serviceIntent.putExtra("userid", mUserId);
            serviceIntent.putExtra("type", mType);
            serviceIntent.setClass(this, ContainerLockService.class);
            startService(serviceIntent);
            if (mType == 4) {
                finish();
            }
        } else {

            ImageView iv = findViewById(R.id.imageViewIcon);
            ImageView bgiv = findViewById(R.id.admin_screen_background_img);
            ImageView knoxLogo = findViewById(R.id.imageViewIcon1);

            UserManager um = (UserManager) this.getSystemService(Context.USER_SERVICE);
            UserInfo ui = um.getUserInfo(mUserId);
            try {
                Resources packageResources = getPackageManager().getResourcesForApplicationAsUser(
                        "com.sec.knox.knoxsetupwizardclient", 0);
                // Only the two recognized user names replace the background and icon; any other
                // name keeps the images the layout defines. The background drawable is looked up
                // by name in the other package's resources.
                if (ui != null && "KNOX".equals(ui.name)) {
                    int resid = packageResources
                            .getIdentifier("knox_bg_01", "drawable", "com.sec.knox.knoxsetupwizardclient");
                    Drawable drawable = packageResources.getDrawable(resid, null);
                    if (drawable != null) {
                        bgiv.setImageDrawable(drawable);
                    }
                    iv.setImageResource(R.drawable.knox_ic_lockscreen_00);
                } else if (ui != null && "KNOX II".equals(ui.name)) {
                    int resid = packageResources
                            .getIdentifier("knox_bg_02", "drawable", "com.sec.knox.knoxsetupwizardclient");
                    Drawable drawable = packageResources.getDrawable(resid, null);
                    if (drawable != null) {
                        bgiv.setImageDrawable(drawable);
                    }
                    iv.setImageResource(R.drawable.knox_ic_lockscreen_01);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            TextView textView = findViewById(R.id.textViewConfirmPassword);
            btn_ok = findViewById(R.id.lock_btn_ok);

            // ADMIN_LOCKED shows the admin message. TIMA_COMPROMISED shows the same message with
            // the name tagged "(TIMA)". LICENSE_LOCKED sets no text here and instead asks
            // KLMSUtils for the key status.
            if (mUserId != -1) {
                if (isAdminLocked(this, mUserId)) {
                    if (LOCK_TYPE.equals(PersonaState.ADMIN_LOCKED)) {
                        textView.setText(mResources.getString(R.string.knox_locked_by_admin_message));
                    } else if (LOCK_TYPE.equals(PersonaState.TIMA_COMPROMISED)) {
                        String msg = mResources.getString(R.string.knox_locked_by_admin_message);
                        if (msg != null) {
                            msg = msg.replace("KNOX", "KNOX(TIMA)");
                        }
                        textView.setText(msg);
                    }  else if (LOCK_TYPE.equals(PersonaState.LICENSE_LOCKED)) {
                       KLMSUtils.sendRequestKeyStatus(this, mUserId);
                    }
                }
            }  else {
                Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "Container Locked, invalid userid");
            }

            // klms_status starts at 90 and is replaced by the stored license state for type 2, or
            // when the container is license locked. The texts are set in sequence, so later steps
            // win: the stored-state text replaces any lock message above, types 3 and 4 replace
            // both, and the custom-name message further down replaces all of them when it applies.
            int klms_status = 90;
            if (mType == 2)  {
                klms_status = PreferenceManager.getStoredKlmsState(this, mUserId);
                textView.setText(KLMSUtils.getKLMSErrorText(this, klms_status));
                Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "KLMS Locked");
            } else if (LOCK_TYPE != null && LOCK_TYPE.equals(PersonaState.LICENSE_LOCKED)) {
                klms_status = PreferenceManager.getStoredKlmsState(this, mUserId);
                textView.setText(KLMSUtils.getKLMSErrorText(this, klms_status));
                Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "KLMS Locked");
            }
            if (mType == 3) {
                textView.setText(mResources.getString(R.string.external_storage_policy_update));
            }
            if (mType == 4) {
                Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "kiosk is being upgraded");
                textView.setText("Knox is upgrading, please wait.");
            }
            if (btn_ok != null) {
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            if (klms_status == 90 &&
                    mType == 2) {
                Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "currently license is okay.. finish "
                        + "this activity... ");
            }

            // Type 1 for a user id above 0 checks the lock again, which also rewrites LOCK_TYPE.
            // Once the container is neither SUPER_LOCKED nor TIMA_COMPROMISED, the screen
            // finishes. Example: user 10 with type 1 that is no longer locked closes right away.
            if (mUserId > 0 && mType == 1 &&
                    !isAdminLocked(this, mUserId)) {
                Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "currently admin lock freed " + mUserId);
                finish();
            }

            PersonaManager.KnoxContainerVersion version = PersonaManager.getKnoxContainerVersion();
            boolean isKnoxVersionPostV24;
            // A container version at or above 2.4.0 enables the custom-name message below; older
            // versions keep the text chosen above.
            if (version.compareTo(PersonaManager.KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_4_0) >= 0) {
                isKnoxVersionPostV24 = true;
            } else {
                isKnoxVersionPostV24 = false;
            }

            if (isKnoxVersionPostV24) {
                mPersona = (PersonaManager) this.getApplicationContext().getSystemService("persona");
                myKNOXName = mPersona.getKnoxNameChangedAsUser(mUserId);
                SpannableString message, linkText;

                // linkText holds the appended address alone, with the same trailing space. Its
                // length therefore marks where the address starts at the end of message.
                if (myKNOXName != null) {
                    knoxLogo.setImageResource(R.drawable.myknox_img_logo);
                    // The CSC country code "CHINA" or "CHN" selects the alternative address. An
                    // empty code, returned when no customer data is loaded, selects the default
                    // one.
                    String cscCountryCode = getCountryCodeFromCSC();
                    if (cscCountryCode.equals("CHINA") || cscCountryCode.equals("CHN")) {
                        linkText = new SpannableString("https://my.samsungknox.cn ");
                        message = new SpannableString(String.format(
                                mResources.getString(R.string.myknox_locked_by_admin_message),
                                "https://my.samsungknox.cn "));
                    } else {
                        linkText = new SpannableString("https://my.samsungknox.com ");
                        message = new SpannableString(String.format(
                                mResources.getString(R.string.myknox_locked_by_admin_message),
                                "https://my.samsungknox.com "));
                    }
                    // Linkify wraps the address in a URLSpan, and KnoxLinkMovementMethod later
                    // reads the first such span back as the address to open.
                    Linkify.addLinks(message, Linkify.ALL);
                    textView.setText(message);
                    // Switch to the link movement method only when the touch lands on the URL at the end of the text
                    textView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            // Example: message length 60 and linkText length 27 accept offsets 32
                            // through 59. Returning false leaves the touch to normal handling. The
                            // link movement method is installed only after such a touch.
                            if (event.getAction() == MotionEvent.ACTION_DOWN
                                    && getOffset(textView, event) >= message.length() - linkText.length() - 1
                                    && getOffset(textView, event) <= message.length() - 1) {
                                textView.setMovementMethod(KnoxLinkMovementMethod.getInstance());
                            }
                            return false;
                        }
                    });

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering can throw IllegalArgumentException. It is caught so that mActivity is
        // still cleared and super.onDestroy still runs.
        try {
            if (mObserver != null) {
                mObserver.unregisterPersonaObserver();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        mActivity = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every item is removed each time the menu is prepared, so the screen offers no options.
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this screen; the container state is left as it is.
        finish();
    }

    private class PersonaObserver extends AbstractPersonaObserver {

        /**
         * Binds the observer to one container id through the base class. The flag value is passed
         * on as given.
         */
        public PersonaObserver(Context context, int containerId, int flags) {
            super(context, containerId, flags);
        }

        @Override
        public void onSessionExpired() {
            Log.i("ContainerKLMSLockedActivity_overlay_post_zero", "IPersonaObserver.onSessionExpired()");
        }

        @Override
        public void onKeyGuardStateChanged(boolean isLocked) {
            Log.i("ContainerKLMSLockedActivity_overlay_post_zero", "IPersonaObserver.onKeyGuardStateChanged()");
        }

        @Override
        public void onStateChange(PersonaState newState, PersonaState previousState) {
            // finish here closes the enclosing activity. Example: LICENSE_LOCKED to LOCKED closes
            // the screen, while SUPER_LOCKED to LOCKED, or ADMIN_LOCKED to any state other than
            // LOCKED, does not.
            Log.i("ContainerKLMSLockedActivity_overlay_post_zero", "IPersonaObserver.onStateChange() " + "new state:" +
                    newState + " and old state : " + previousState + " aand mContainerId-" +containerId);
            if ((previousState.equals(PersonaState.ADMIN_LOCKED) ||
                    previousState.equals(PersonaState.LICENSE_LOCKED))
                    && newState.equals(PersonaState.LOCKED)) {
                 finish();
            }
        }
    }

    /**
     * Finishes the instance that last ran the non-kiosk onCreate, if there is one. It does nothing
     * once onDestroy has cleared the reference.
     */
    public static void finishContainerKLMSLockedActivity() {
         Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "finishContainerKLMSLockedActivity = " + mActivity);
         if (mActivity != null) {
             mActivity.finish();
         }
    }

    /**
     * Turns a touch point into a character offset. It subtracts the total left and top padding to
     * get layout coordinates, finds the line at that height, then the offset nearest that
     * horizontal position. It relies on the view being laid out, because getLayout is null before
     * that.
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

    /**
     * Returns an empty string when the parser is absent, not loaded, or has no country value, so
     * callers can call equals on the result without a null check.
     */
    public static String getCountryCodeFromCSC() {
        String country_code = "";
        final CscParser cscParser = CscParser.getCustomerInstance();
        if (cscParser != null && cscParser.isLoaded()) {
            country_code = cscParser.get("GeneralInfo.Country");
        } else {
            Log.d("ContainerKLMSLockedActivity_overlay_post_zero", "CscParser is null or no customer.xml");
        }
        if (country_code == null) {
            country_code = "";
        }
        return country_code;
    }

 /**
  * One shared instance is created on the first request and reused for every text view that
  * installs it.
  */
 public static class KnoxLinkMovementMethod extends LinkMovementMethod {
   private static KnoxLinkMovementMethod sInstance = null;

   public static KnoxLinkMovementMethod getInstance() {
       if (sInstance == null) sInstance = new KnoxLinkMovementMethod();
       return sInstance;
   }

   @Override
   public boolean onTouchEvent(TextView tv, Spannable sp, MotionEvent motionEvent) {
       boolean result = false;

       try {
           Log.d("KnoxLinkMovementMethod", "onTouchEvent is activated");

           if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
               CharSequence text = tv.getText();

               URLSpan[] link = ((Spannable)text).getSpans(0, text.length(), URLSpan.class);

               if (link.length != 0) {
                   int start = ((Spannable)text).getSpanStart(link[0]);
                   int end = ((Spannable)text).getSpanEnd(link[0]);
                   String url = text.subSequence(start, end).toString();

                   Intent intent = new Intent();
                   intent.setAction(Intent.ACTION_VIEW);
                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   intent.setData(Uri.parse(url));
                   tv.getContext().startActivity(intent);
                   ContainerKLMSLockedActivity.finishContainerKLMSLockedActivity();
               }
           }
       } catch (ActivityNotFoundException e) {
           Log.d("KnoxLinkMovementMethod", "ActivityNotFoundException "+ e);
       }
       // result is never changed, so every event is reported as not handled.
       return (result);
   }
 }
}
