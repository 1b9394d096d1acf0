/*
 * Stand-in for the device's enterprise management SDK entry point, which is not available off the
 * device. It hands out the container managers whose policies a run sets in memory.
 */
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.container.KnoxContainerManager;

public class EnterpriseKnoxManager {

    private static final EnterpriseKnoxManager sInstance = new EnterpriseKnoxManager();

    public static EnterpriseKnoxManager getInstance() {
        return sInstance;
    }

    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        return new KnoxContainerManager(containerId);
    }
}
