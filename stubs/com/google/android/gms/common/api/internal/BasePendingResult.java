/* Stand-in for Play services' BasePendingResult (not rebuilt): holds the result once set. */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class BasePendingResult<R extends Result> {

    private R result;

    protected BasePendingResult(GoogleApiClient client) {
    }

    public abstract R createFailedResult(Status status);

    public final void setResult(R result) {
        this.result = result;
    }

    public final R await() {
        return result;
    }
}
