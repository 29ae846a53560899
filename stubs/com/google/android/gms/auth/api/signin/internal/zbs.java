/* Stand-in for the sign-in service proxy (not rebuilt): sends a request parcel to the service. */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class zbs implements IInterface {

    private final IBinder remote;

    public zbs(IBinder remote) {
        this.remote = remote;
    }

    public IBinder asBinder() {
        return remote;
    }

    public Parcel zba() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken("com.google.android.gms.auth.api.signin.internal.ISignInService");
        return parcel;
    }

    public void zbb(int code, Parcel parcel) {
        Parcel reply = Parcel.obtain();
        try {
            parcel.setDataPosition(0);
            remote.transact(code, parcel, reply, 0);
            reply.readException();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }
}
