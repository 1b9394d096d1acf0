/*
 * Stand-in for the device framework's persona service, which Android 15 does not have. It is not
 * the real service: it keeps plain in-memory state that a run sets (containers, states, names,
 * kiosk mode) and that the app's calls change (switch, launch home, lock). Observers hear every
 * state change of their container. getSystemService("persona") returns the instance that
 * registerService hands to the host.
 */
package android.os;

import android.app.SystemServiceRegistry;
import android.content.Context;
import android.content.pm.AbstractPersonaObserver;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonaManager {

    public enum KnoxContainerVersion {
        KNOX_CONTAINER_VERSION_NONE,
        KNOX_CONTAINER_VERSION_2_4_0,
        KNOX_CONTAINER_VERSION_2_6_0
    }

    private static KnoxContainerVersion sVersion = KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_6_0;

    private final Map<Integer, PersonaInfo> mPersonas = new LinkedHashMap<>();
    private final Map<Integer, PersonaState> mStates = new HashMap<>();
    private final Map<Integer, Set<PersonaAttribute>> mAttributes = new HashMap<>();
    private final Map<String, String> mNames = new HashMap<>();
    private final Map<String, Bitmap> mIcons = new HashMap<>();
    private final List<AbstractPersonaObserver> mObservers = new ArrayList<>();
    private final PersonaPolicyManager mPolicy = new PersonaPolicyManager();
    private int mForegroundUser = 0;
    private boolean mFotaUpgrade = false;

    /**
     * Makes this instance what getSystemService("persona") returns from every context, as the
     * device's framework does at boot. The host only accepts registrations while it initializes.
     */
    public static void registerService(PersonaManager service) throws Exception {
        sVersion = KnoxContainerVersion.KNOX_CONTAINER_VERSION_2_6_0;
        Field initializing = SystemServiceRegistry.class.getDeclaredField("sInitializing");
        initializing.setAccessible(true);
        initializing.setBoolean(null, true);
        try {
            SystemServiceRegistry.registerStaticService("persona", PersonaManager.class, () -> service);
        } finally {
            initializing.setBoolean(null, false);
        }
    }

    // ----- what a run sets to describe the device -----

    public void addPersona(PersonaInfo info, PersonaState state) {
        mPersonas.put(info.id, info);
        mStates.put(info.id, state);
    }

    public void removePersona(int id) {
        mPersonas.remove(id);
        mStates.remove(id);
    }

    /** Moves a container to a new state and tells its observers. */
    public void setState(int id, PersonaState state) {
        PersonaState previous = mStates.put(id, state);
        for (AbstractPersonaObserver observer : new ArrayList<>(mObservers)) {
            if (observer.getContainerId() == id) {
                observer.onStateChange(state, previous);
            }
        }
    }

    public void setAttribute(int id, PersonaAttribute attribute) {
        mAttributes.computeIfAbsent(id, k -> EnumSet.noneOf(PersonaAttribute.class)).add(attribute);
    }

    /** A null component names the container itself, as getKnoxNameChangedAsUser reads it. */
    public void setKnoxNameChanged(String component, int id, String name) {
        mNames.put(component + "#" + id, name);
    }

    public void setKnoxIconChanged(String component, int id, Bitmap icon) {
        mIcons.put(component + "#" + id, icon);
    }

    public void setFOTAUpgrade(boolean upgrade) {
        mFotaUpgrade = upgrade;
    }

    public static void setKnoxContainerVersion(KnoxContainerVersion version) {
        sVersion = version;
    }

    // ----- what the app calls -----

    public static KnoxContainerVersion getKnoxContainerVersion() {
        return sVersion;
    }

    public static boolean isKnoxVersionSupported(KnoxContainerVersion version) {
        return sVersion.compareTo(version) >= 0;
    }

    /** Kiosk mode is on for the device while any of its containers runs in kiosk mode. */
    public static boolean isKioskModeEnabled(Context context) {
        PersonaManager service = (PersonaManager) context.getSystemService("persona");
        return service != null && service.isKioskContainerExistOnDevice();
    }

    public boolean isKioskModeEnabled(int id) {
        PersonaInfo info = mPersonas.get(id);
        return info != null && info.isKioskModeEnabled;
    }

    public boolean isKioskContainerExistOnDevice() {
        for (PersonaInfo info : mPersonas.values()) {
            if (info.isKioskModeEnabled) {
                return true;
            }
        }
        return false;
    }

    public PersonaInfo getPersonaInfo(int id) {
        return mPersonas.get(id);
    }

    public List<PersonaInfo> getPersonas() {
        return new ArrayList<>(mPersonas.values());
    }

    public List<PersonaInfo> getPersonas(boolean excludeDying) {
        return getPersonas();
    }

    public List<PersonaInfo> getPersonasForUser(int parentUser) {
        List<PersonaInfo> personas = new ArrayList<>();
        for (PersonaInfo info : mPersonas.values()) {
            if (info.getParentId() == parentUser) {
                personas.add(info);
            }
        }
        return personas;
    }

    public boolean exists(int id) {
        return mPersonas.containsKey(id);
    }

    public StateManager getStateManager(int id) {
        return new StateManager(id);
    }

    public int getForegroundUser() {
        return mForegroundUser;
    }

    public boolean switchPersona(int id) {
        if (id != 0 && !exists(id)) {
            return false;
        }
        mForegroundUser = id;
        return true;
    }

    public boolean launchPersonaHome(int id) {
        return switchPersona(id);
    }

    public void lockPersona(int id) {
        if (exists(id)) {
            setState(id, PersonaState.LOCKED);
        }
    }

    public boolean isFOTAUpgrade() {
        return mFotaUpgrade;
    }

    public String getKnoxNameChangedAsUser(int id) {
        return mNames.get(null + "#" + id);
    }

    public String getKnoxNameChanged(String component, int id) {
        return mNames.get(component + "#" + id);
    }

    public Bitmap getKnoxIconChanged(String component, int id) {
        return mIcons.get(component + "#" + id);
    }

    public Object getPersonaService(String name) {
        return "persona_policy".equals(name) ? mPolicy : null;
    }

    public void registerObserver(AbstractPersonaObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterObserver(AbstractPersonaObserver observer) {
        mObservers.remove(observer);
    }

    /** Answers for one container's state and attributes. */
    public class StateManager {
        private final int mId;

        StateManager(int id) {
            mId = id;
        }

        public PersonaState getState() {
            PersonaState state = mStates.get(mId);
            return state == null ? PersonaState.INVALID : state;
        }

        /** SUPER_LOCKED holds for both ADMIN_LOCKED and LICENSE_LOCKED. */
        public boolean inState(PersonaState state) {
            PersonaState current = getState();
            if (state == PersonaState.SUPER_LOCKED) {
                return current == PersonaState.ADMIN_LOCKED || current == PersonaState.LICENSE_LOCKED;
            }
            return current == state;
        }

        public boolean isAttribute(PersonaAttribute attribute) {
            Set<PersonaAttribute> attributes = mAttributes.get(mId);
            return attributes != null && attributes.contains(attribute);
        }
    }
}
