/* Stand-in for Play services' precondition checks (not rebuilt). */
package com.google.android.gms.common.internal;

public final class zzae {

    public static void checkNotNull(String message, Object value) {
        if (value == null) throw new NullPointerException(message);
    }

    public static void checkArgument(String message, boolean ok) {
        if (!ok) throw new IllegalArgumentException(message);
    }
}
