/* Stand-in for Play services' GoogleApiClient (not rebuilt): zaa is the set of live clients. */
package com.google.android.gms.common.api;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {

    public static final Set<GoogleApiClient> zaa = new HashSet<>();
}
