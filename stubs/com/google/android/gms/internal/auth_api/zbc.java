/* Stand-in for the sign-in parcel helpers (not rebuilt): a presence flag, then the Parcelable. */
package com.google.android.gms.internal.auth_api;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public final class zbc {

    public static Parcelable zba(Parcel parcel, Parcelable.Creator<? extends Parcelable> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void zbb(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    /** Refuses a parcel with unread bytes left. */
    public static void zbd(Parcel parcel) {
        if (parcel.dataAvail() > 0) throw new BadParcelableException("Parcel data not fully consumed");
    }
}
