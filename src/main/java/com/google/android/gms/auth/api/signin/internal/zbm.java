/*
 * Shared sign-in helper with a logger tagged GoogleSignInCommon. zbh runs
 * SetBuilder.zba(context).zbb() and then inspects the shared GoogleApiClient.zaa set.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.common.logging.Logger;

import dagger.internal.SetBuilder;

import io.flutter.embedding.engine.FlutterJNI$$ExternalSyntheticLambda0;

import java.util.Iterator;
import java.util.Set;

public abstract class zbm {
    public static final Logger zba = new Logger("GoogleSignInCommon", new String[0]);

    public static void zbh(Context context) {
        Set set;
        SetBuilder.zba(context).zbb();
        set = GoogleApiClient.zaa;
        synchronized (set) {
        }
        Iterator it = set.iterator();
        // Sign-out is reported to GoogleApiManager only when that set holds no clients.
        if (!it.hasNext()) {
            GoogleApiManager.reportSignOut();
        } else {
            ((GoogleApiClient) it.next()).getClass();
            FlutterJNI$$ExternalSyntheticLambda0.m$1();
        }
    }
}
