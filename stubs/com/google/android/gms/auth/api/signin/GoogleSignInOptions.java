/* Stand-in for Play services' GoogleSignInOptions (not rebuilt): an empty Parcelable. */
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleSignInOptions implements Parcelable {

    public static final Parcelable.Creator<GoogleSignInOptions> CREATOR = new Parcelable.Creator<GoogleSignInOptions>() {
        public GoogleSignInOptions createFromParcel(Parcel in) {
            return new GoogleSignInOptions();
        }

        public GoogleSignInOptions[] newArray(int size) {
            return new GoogleSignInOptions[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing here, and createFromParcel ignores the parcel, unlike Play services' options,
     * which parcel their fields.
     */
    public void writeToParcel(Parcel out, int flags) {
    }
}
