/*
 * Stand-in for the enterprise SDK's container configuration policy, which is not available off
 * the device. Whether a container enforces authentication is kept in memory per container, off
 * until a run sets it.
 */
package com.sec.enterprise.knox.container;

import java.util.HashSet;
import java.util.Set;

public class ContainerConfigurationPolicy {

    private static final Set<Integer> sEnforceAuth = new HashSet<>();
    private final int mContainerId;

    ContainerConfigurationPolicy(int containerId) {
        mContainerId = containerId;
    }

    public boolean setEnforceAuthForContainer(boolean enforce) {
        if (enforce) {
            sEnforceAuth.add(mContainerId);
        } else {
            sEnforceAuth.remove(mContainerId);
        }
        return true;
    }

    public boolean getEnforceAuthForContainer() {
        return sEnforceAuth.contains(mContainerId);
    }
}
