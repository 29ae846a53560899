/* Stand-in for Play services' GmsClient (not rebuilt): a client bound to one service Binder. */
package com.google.android.gms.common.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class GmsClient {

    private final IBinder binder;

    protected GmsClient(IBinder binder) {
        this.binder = binder;
    }

    protected abstract IInterface createServiceInterface(IBinder binder);

    public IInterface getService() {
        return createServiceInterface(binder);
    }
}
