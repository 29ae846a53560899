/* Stand-in for Play services' GoogleSignInAccount (not rebuilt): an empty Parcelable. */
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleSignInAccount implements Parcelable {

    public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new Parcelable.Creator<GoogleSignInAccount>() {
        public GoogleSignInAccount createFromParcel(Parcel in) {
            return new GoogleSignInAccount();
        }

        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing here, and createFromParcel ignores the parcel, unlike Play services' account,
     * which parcels its fields.
     */
    public void writeToParcel(Parcel out, int flags) {
    }
}
