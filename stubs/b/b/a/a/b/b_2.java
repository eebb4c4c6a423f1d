/*
 * Stands for Play services' object wrapper interface: an object handed across a binder as an
 * opaque handle.
 */
package b.b.a.a.b;

import android.os.IBinder;
import android.os.IInterface;

public interface b_2 extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    /** Turns a binder into a wrapper: the local one where it lives here, else a proxy to it. */
    class a_2 extends b.b.a.a.c.b.a_2 implements b_2 {
        private a_2(IBinder remote) {
            super(remote, DESCRIPTOR);
        }

        public static b_2 a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof b_2 ? (b_2) local : new a_2(binder);
        }
    }
}
