/*
 * Stand-in for the bound-service contract of the container migration agent, another app of the
 * device. A run hands the app a Stub that answers for the agent.
 */
package com.sec.knox.containeragent.migrationstate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMigrationRemoteService extends IInterface {

    int getMigrationCurrentState() throws RemoteException;

    void finishMigration() throws RemoteException;

    abstract class Stub extends Binder implements IMigrationRemoteService {
        private static final String DESCRIPTOR =
                "com.sec.knox.containeragent.migrationstate.IMigrationRemoteService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMigrationRemoteService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder without this local interface gives null here, whereas generated AIDL code
            // wraps it in a proxy for remote calls.
            return local instanceof IMigrationRemoteService ? (IMigrationRemoteService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
