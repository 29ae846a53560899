/* Stand-in for Play services' GoogleApiManager (not rebuilt): a sign-out report is logged. */
package com.google.android.gms.common.api.internal;

import android.util.Log;

public final class GoogleApiManager {

    public static void reportSignOut() {
        Log.i("GoogleApiManager", "sign-out reported");
    }
}
