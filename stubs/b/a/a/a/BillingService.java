/*
 * Stands for the Play Store's in-app billing interface (version 3) as IAPHelper calls it, with the
 * store's public interface descriptor and transaction codes: Stub is the service side, and
 * Stub.asInterface gives the service's own object or a proxy sending the calls to its binder.
 * Bundles travel behind a presence flag.
 */
package b.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BillingService extends IInterface {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements BillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int TRANSACTION_getSkuDetails = 2;
        private static final int TRANSACTION_getBuyIntent = 3;
        private static final int TRANSACTION_getPurchases = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static BillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof BillingService ? (BillingService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle result;
            switch (code) {
                case TRANSACTION_getSkuDetails:
                    data.enforceInterface(DESCRIPTOR);
                    result = getSkuDetails(data.readInt(), data.readString(), data.readString(), readBundle(data));
                    break;
                case TRANSACTION_getBuyIntent:
                    data.enforceInterface(DESCRIPTOR);
                    result = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_getPurchases:
                    data.enforceInterface(DESCRIPTOR);
                    result = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
                    break;
                // Codes other than 2, 3 and 4 reach Binder.onTransact, which answers false. Calls
                // that the public billing interface also serves, such as isBillingSupported (code
                // 1) and consumePurchase (code 5), therefore fail in this stub.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }

        private static Bundle readBundle(Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        private static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            }
        }

        private static class Proxy implements BillingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(type);
                writeBundle(data, skusBundle);
                return call(TRANSACTION_getSkuDetails, data);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return call(TRANSACTION_getBuyIntent, data);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(type);
                data.writeString(continuationToken);
                return call(TRANSACTION_getPurchases, data);
            }

            private Bundle call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
