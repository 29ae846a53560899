/* Stand-in for Play services' Auth (not rebuilt): the sign-in API key. */
package com.google.android.gms.auth.api;

public final class Auth {

    public static final Object GOOGLE_SIGN_IN_API = new Object();
}
