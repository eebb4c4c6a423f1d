/*
 * Stands for the maps library's base of binder proxies (the calling side of an interface): it
 * writes the interface token and sends each call to the remote binder.
 */
package b.b.a.a.c.b;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class a_2 implements IInterface {
    private final IBinder mRemote;
    private final String mDescriptor;

    protected a_2(IBinder remote, String descriptor) {
        mRemote = remote;
        mDescriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return mRemote;
    }

    /** A new call parcel, holding the interface token. */
    protected Parcel t() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(mDescriptor);
        return data;
    }

    /** Sends a call and returns its reply, after the remote exception, if any, is thrown. */
    protected Parcel a(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            mRemote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
        }
        return reply;
    }

    /** Sends a call whose reply holds nothing but the exception header. */
    protected void b(int code, Parcel data) throws RemoteException {
        a(code, data).recycle();
    }
}
