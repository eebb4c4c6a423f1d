/*
 * Stands for the maps library's base of local binder stubs (the receiving side of an interface):
 * it answers queries for its descriptor with itself, checks the interface token of each incoming
 * call and hands the call to a(...) of the subclass.
 */
package b.b.a.a.c.b;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class g extends Binder implements IInterface {
    private final String mDescriptor;

    protected g(String descriptor) {
        mDescriptor = descriptor;
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // System codes (ping, dump, interface queries) go to Binder itself.
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(mDescriptor);
        return a(code, data, reply, flags);
    }

    /** Handles one call of the interface; false when the code is not one of its calls. */
    protected boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
