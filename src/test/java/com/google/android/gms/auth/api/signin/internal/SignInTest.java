/*
 * Robolectric tests of the sign-in pending result, its callback and the sign-out path, each built
 * with a plain GoogleApiClient. They check four things: both request ids end with a successful
 * status; the callback throws for one transaction code and returns false for another; a failed
 * result refuses a success status; and the sign-out log is written only while no client is
 * registered.
 */
package com.google.android.gms.auth.api.signin.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.auth_api.zbc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void bothRequestsEndWithTheServiceStatus() {
        // Ids 0 and 1 run the same path, and each must end with a successful status.
        for (int id = 0; id < 2; id++) {
            zbi pending = new zbi(new GoogleApiClient(), id);
            pending.doExecute(new zbe(new GoogleSignInOptions()));
            assertTrue(((Status) pending.await()).isSuccess());
        }
    }

    @Test
    public void callbackRefusesTheOtherRequestsCode() {
        Parcel in = Parcel.obtain();
        // The status is written into the parcel, and the position is rewound to 0 so the callback
        // reads it from the start.
        zbc.zbb(in, new Status(0));
        in.setDataPosition(0);
        // Request 1 given code 102 throws, while code 7 on request 0 is not handled and gives
        // false.
        assertThrows(UnsupportedOperationException.class, () -> new zbh(new zbi(new GoogleApiClient(), 1), 1).zba(102, in, Parcel.obtain()));
        assertFalse(new zbh(new zbi(new GoogleApiClient(), 0), 0).zba(7, Parcel.obtain(), Parcel.obtain()));
    }

    @Test
    public void failedResultMustNotBeSuccess() {
        zbi pending = new zbi(new GoogleApiClient(), 0);
        // Status code 0 is success, so it is refused; the non-zero code 8 is kept, and the result
        // then reports failure.
        assertThrows(IllegalArgumentException.class, () -> pending.setFailedResult(new Status(0)));
        pending.setFailedResult(new Status(8));
        assertFalse(((Status) pending.await()).isSuccess());
    }

    @Test
    public void signOutIsReportedOnlyWithNoClients() {
        zbm.zbh(RuntimeEnvironment.getApplication());
        assertTrue(ShadowLog.getLogsForTag("GoogleApiManager").size() == 1);
        GoogleApiClient.zaa.add(new GoogleApiClient());
        try {
            zbm.zbh(RuntimeEnvironment.getApplication());
            // ShadowLog keeps every entry since the test began, so a count still at 1 means the
            // second call, made with one client present, logged nothing.
            assertTrue(ShadowLog.getLogsForTag("GoogleApiManager").size() == 1);
        } finally {
            // The static client collection is emptied in finally so later tests start with no
            // clients.
            GoogleApiClient.zaa.clear();
        }
    }
}
