/*
 * Stand-in for the enterprise SDK's manager of one container, which is not available off the
 * device. It only hands out that container's configuration policy.
 */
package com.sec.enterprise.knox.container;

public class KnoxContainerManager {

    private final int mContainerId;

    public KnoxContainerManager(int containerId) {
        mContainerId = containerId;
    }

    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return new ContainerConfigurationPolicy(mContainerId);
    }
}
