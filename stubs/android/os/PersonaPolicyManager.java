/*
 * Stand-in for the device framework's persona policy service, which Android 15 does not have.
 * It keeps, in memory, which containers have their switch notification enabled.
 */
package android.os;

import java.util.HashSet;
import java.util.Set;

public class PersonaPolicyManager {

    private final Set<Integer> mSwitchNotifEnabled = new HashSet<>();

    public void setSwitchNotifEnabled(int id, boolean enabled) {
        if (enabled) {
            mSwitchNotifEnabled.add(id);
        } else {
            mSwitchNotifEnabled.remove(id);
        }
    }

    public boolean getSwitchNotifEnabled(int id) {
        return mSwitchNotifEnabled.contains(id);
    }
}
