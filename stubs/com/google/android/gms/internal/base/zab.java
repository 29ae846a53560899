/* Stand-in for the sign-in client's Binder base (not rebuilt): each transaction goes to zba. */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class zab extends Binder implements IInterface {

    public zab(String descriptor, int unused) {
        attachInterface(this, descriptor);
    }

    public IBinder asBinder() {
        return this;
    }

    public abstract boolean zba(int code, Parcel data, Parcel reply);

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        return zba(code, data, reply);
    }
}
