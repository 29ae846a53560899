/*
 * Watches the payment's address while the watch is on, as TicketWatch does for the ticket: a
 * changed answer posts a notification that opens the app.
 */
package com.norvonex.norvonex;

import android.content.Context;

public final class PayWatch extends Watch {

    public PayWatch() {
        super("pay");
    }

    public static boolean enabled(Context ctx) {
        return enabled(ctx, "pay");
    }

    public static void schedule(Context ctx) {
        schedule(ctx, "pay", PayWatch.class);
    }
}
