/*
 * Stand-in for the sign-in GmsClient (not rebuilt). Its service stands in for Play services: a
 * sign-out (102) or revoke (103) request is answered by calling the request's callback back with
 * the same code and a success Status.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.internal.auth_api.zbc;

public final class zbe extends GmsClient {

    public final GoogleSignInOptions zba;

    public zbe(GoogleSignInOptions options) {
        super(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                data.enforceInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
                IBinder callbacks = data.readStrongBinder();
                zbc.zba(data, GoogleSignInOptions.CREATOR);
                Parcel answer = Parcel.obtain();
                Parcel back = Parcel.obtain();
                try {
                    zbc.zbb(answer, new Status(0));
                    answer.setDataPosition(0);
                    callbacks.transact(code, answer, back, 0);
                    back.readException();
                } finally {
                    answer.recycle();
                    back.recycle();
                }
                reply.writeNoException();
                return true;
            }
        });
        this.zba = options;
    }

    @Override
    protected zbs createServiceInterface(IBinder binder) {
        return new zbs(binder);
    }
}
