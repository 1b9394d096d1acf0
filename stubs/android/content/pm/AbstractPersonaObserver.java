/*
 * Stand-in for the device framework's container observer, which Android 15 does not have. It
 * registers with the persona stand-in of its context, which calls onStateChange on each state
 * change of containerId until unregisterPersonaObserver.
 */
package android.content.pm;

import android.content.Context;
import android.os.PersonaManager;

public abstract class AbstractPersonaObserver {

    protected int containerId;
    private final PersonaManager mPersona;

    public AbstractPersonaObserver(Context context, int containerId, int flags) {
        this.containerId = containerId;
        mPersona = (PersonaManager) context.getSystemService("persona");
        if (mPersona != null) {
            mPersona.registerObserver(this);
        }
    }

    public int getContainerId() {
        return containerId;
    }

    public void unregisterPersonaObserver() {
        if (mPersona != null) {
            mPersona.unregisterObserver(this);
        }
    }

    public abstract void onStateChange(PersonaState newState, PersonaState previousState);

    public abstract void onSessionExpired();

    public abstract void onKeyGuardStateChanged(boolean isLocked);
}
