/* Stand-in for the sign-in storage reached as SetBuilder (not rebuilt): zbb clears it. */
package dagger.internal;

import android.content.Context;

public final class SetBuilder {

    private final Context context;

    private SetBuilder(Context context) {
        this.context = context;
    }

    public static SetBuilder zba(Context context) {
        return new SetBuilder(context);
    }

    public void zbb() {
        context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
