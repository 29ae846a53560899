/* Stand-in for Play services' Status (not rebuilt): a status code, 0 or below being success. */
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class Status implements Result, Parcelable {

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        public Status createFromParcel(Parcel in) {
            return new Status(in.readInt());
        }

        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code <= 0;
    }

    public Status getStatus() {
        return this;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only the code is parcelled here; Play services' Status also writes its message and
     * resolution.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(code);
    }
}
