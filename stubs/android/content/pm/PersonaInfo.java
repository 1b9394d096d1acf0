/*
 * Stand-in for the device framework's description of a container (persona), which Android 15
 * does not have. A run fills in the fields that describe its containers.
 */
package android.content.pm;

public class PersonaInfo {

    public int id;
    public int type;
    public boolean isUserManaged;
    public boolean isLightWeightContainer;
    public boolean isBBCContainer;
    public boolean isKioskModeEnabled;
    public boolean isEulaShown;
    public boolean isMigrated;
    private final int mParentId;

    public PersonaInfo(int id, int parentId) {
        this.id = id;
        mParentId = parentId;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getParentId() {
        return mParentId;
    }

    public boolean isMigratedPersona() {
        return isMigrated;
    }
}
