/*
 * Binder callback handed to the sign-in service. Incoming transactions are read from the parcel,
 * and the Status they carry completes the owning zbi pending result. The classId decides which
 * single transaction an instance accepts: 0 takes code 102 and 1 takes code 103, matching the two
 * requests zbi.doExecute sends, and a mismatch throws. Code 101 is read but left unhandled, and
 * unknown codes return false.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.internal.auth_api.zbc;
import com.google.android.gms.internal.base.zab;

import io.flutter.embedding.engine.FlutterJNI$$ExternalSyntheticLambda0;

public final class zbh extends zab implements IInterface {
    public final int $r8$classId;
    public final zbi zba;

    public zbh(zbi pendingResult, int classId) {
        super("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks", 1);
        this.$r8$classId = classId;
        this.zba = pendingResult;
    }

    @Override
    public final boolean zba(int code, Parcel parcel, Parcel reply) {
        BasePendingResult basePendingResult = this.zba;
        int classId = this.$r8$classId;
        switch (code) {
            case 101: {
                // Values are read in parcel order, account first and then status.
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) zbc.zba(parcel, GoogleSignInAccount.CREATOR);
                Status status = (Status) zbc.zba(parcel, Status.CREATOR);
                zbc.zbd(parcel);
                FlutterJNI$$ExternalSyntheticLambda0.m$1();
                // Returning false reports code 101 as not handled by this callback.
                return false;
            }
            case 102: {
                Status status = (Status) zbc.zba(parcel, Status.CREATOR);
                zbc.zbd(parcel);
                // Each instance only answers the transaction its classId was created for.
                switch (classId) {
                    case 0:
                        // This completes the pending result with the received status.
                        basePendingResult.setResult(status);
                        // A normal reply is written before true signals that the transaction was
                        // handled.
                        reply.writeNoException();
                        return true;
                    default:
                        // For example, an instance built with id 1 that receives 102 throws
                        // instead of completing the wrong request.
                        throw new UnsupportedOperationException();
                }
            }
            case 103: {
                Status status = (Status) zbc.zba(parcel, Status.CREATOR);
                zbc.zbd(parcel);
                switch (classId) {
                    case 1:
                        basePendingResult.setResult(status);
                        reply.writeNoException();
                        return true;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
            default:
                // Any other transaction code is left unhandled.
                return false;
        }
    }
}
