package ralraro.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface. Both processes must use the same descriptor string, or enforceInterface
 * rejects the call.
 */
public interface RemoteCallback extends IInterface {
    static abstract class Stub extends Binder implements RemoteCallback {
        private static class Proxy2 implements RemoteCallback {
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onCallback(Bundle bundle) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.tencent.wns.ipc.IRemoteCallback");
                    // A leading 1 or 0 marks whether a Bundle follows. onTransact reads it back in
                    // the same order.
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Transaction code 1 with flags 0 blocks until the other side replies.
                    // readException then rethrows an exception raised there.
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.tencent.wns.ipc.IRemoteCallback");
        }

        /**
         * In the same process this returns the local object itself. Otherwise calls go through a
         * Proxy2.
         */
        public static RemoteCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.tencent.wns.ipc.IRemoteCallback");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof RemoteCallback)) {
                return new Proxy2(iBinder);
            }
            return (RemoteCallback) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    parcel.enforceInterface("com.tencent.wns.ipc.IRemoteCallback");
                    onCallback(parcel.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(parcel) : null);
                    parcel2.writeNoException();
                    return true;
                // Answers this code with the descriptor string alone.
                case 1598968902:
                    parcel2.writeString("com.tencent.wns.ipc.IRemoteCallback");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }
    }

    void onCallback(Bundle bundle) throws RemoteException;
}
