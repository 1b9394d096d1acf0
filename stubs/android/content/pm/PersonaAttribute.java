/*
 * Stand-in for the device framework's container attributes, which Android 15 does not have.
 */
package android.content.pm;

public enum PersonaAttribute {
    PASSWORD_CHANGE_REQUEST,
    PASSWORD_CHANGE_REQUEST_ENFORCED
}
