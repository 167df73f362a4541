/*
 * Defines a Binder interface with a single call, onCallback(Bundle), across processes. Proxy
 * writes the interface token, a 0/1 presence flag and the bundle into a Parcel, sends it as
 * transaction code 1, and rethrows any exception the other side wrote back. Stub.onTransact reads
 * the same layout in the same order and calls onCallback on the local implementation. The token
 * string written by Proxy must match the one Stub enforces and attaches, or the call is rejected.
 */
package ralraro.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteCallback extends IInterface {
    static abstract class Stub extends Binder implements RemoteCallback {
        private static class Proxy implements RemoteCallback {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onCallback(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Must equal the token checked by enforceInterface in onTransact.
                    data.writeInterfaceToken("com.tencent.wns.ipc.IRemoteCallback");
                    if (bundle != null) {
                        // The flag lets the receiver tell a null bundle from an empty one; the
                        // reading order in onTransact mirrors this.
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes the call wait for the reply, so readException can rethrow what
                    // the remote side reported.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.tencent.wns.ipc.IRemoteCallback");
        }

        /**
         * In the same process this returns the local object itself. Otherwise calls go through a
         * Proxy.
         */
        public static RemoteCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iin = iBinder.queryLocalInterface("com.tencent.wns.ipc.IRemoteCallback");
            // Also falls back to a Proxy when the local object does not implement RemoteCallback.
            if (iin == null || !(iin instanceof RemoteCallback)) {
                return new Proxy(iBinder);
            }
            return (RemoteCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.tencent.wns.ipc.IRemoteCallback");
                    onCallback(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                // Answers the framework's descriptor query with the interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.tencent.wns.ipc.IRemoteCallback");
                    return true;
                default:
                    // Codes other than these two go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onCallback(Bundle bundle) throws RemoteException;
}
