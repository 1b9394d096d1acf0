/*
 * Stand-in for the device framework's container states, which Android 15 does not have.
 * SUPER_LOCKED names the group of ADMIN_LOCKED and LICENSE_LOCKED.
 */
package android.content.pm;

public enum PersonaState {
    INVALID,
    CREATING,
    ACTIVE,
    LOCKED,
    ADMIN_LOCKED,
    LICENSE_LOCKED,
    SUPER_LOCKED,
    TIMA_COMPROMISED,
    CONTAINER_APPS_URGENT_UPDATE
}
