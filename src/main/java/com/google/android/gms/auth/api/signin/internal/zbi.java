/*
 * Pending result for the two sign-in service calls, chosen by the classId given at construction.
 * doExecute sends request 102 for id 0 and request 103 for any other id. Each request carries a
 * new zbh callback with the same id plus the client's GoogleSignInOptions, and that callback later
 * completes this result with a Status. setFailedResult accepts only non-success statuses.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.zzae;
import com.google.android.gms.internal.auth_api.zbc;

public final class zbi extends BasePendingResult {
    public final int $r8$classId;

    public zbi(GoogleApiClient googleApiClient, int i) {
        super(googleApiClient);
        this.$r8$classId = i;
        // Construction fails when either the client or the sign-in API constant is null.
        zzae.checkNotNull("GoogleApiClient must not be null", googleApiClient);
        zzae.checkNotNull("Api must not be null", Auth.GOOGLE_SIGN_IN_API);
    }

    @Override
    public final Result createFailedResult(Status status) {
        // Both ids return the Status itself as the failed Result, since Status is a Result.
        switch (this.$r8$classId) {
            case 0:
                return status;
            default:
                return status;
        }
    }

    public final void doExecute(GmsClient gmsClient) {
        switch (this.$r8$classId) {
            case 0: {
                zbe signInClient = (zbe) gmsClient;
                zbs service = (zbs) signInClient.getService();
                // The callback gets id 0, so it accepts only the 102 reply.
                zbh callbacks = new zbh(this, 0);
                GoogleSignInOptions options = signInClient.zba;
                Parcel parcel = service.zba();
                // The request parcel holds the callback binder first and then the options.
                parcel.writeStrongBinder(callbacks);
                zbc.zbb(parcel, options);
                service.zbb(102, parcel);
                break;
            }
            // Any id other than 0 lands here; for example, id 1 sends code 103 with a callback of
            // id 1.
            default: {
                zbe signInClient = (zbe) gmsClient;
                zbs service = (zbs) signInClient.getService();
                zbh callbacks = new zbh(this, 1);
                GoogleSignInOptions options = signInClient.zba;
                Parcel parcel = service.zba();
                parcel.writeStrongBinder(callbacks);
                zbc.zbb(parcel, options);
                service.zbb(103, parcel);
                break;
            }
        }
    }

    public final void setFailedResult(Status status) {
        // A success status fails this check, so only failures become the result.
        zzae.checkArgument("Failed result must not be success", !status.isSuccess());
        setResult(createFailedResult(status));
    }
}
