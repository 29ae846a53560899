/*
 * Watches the support ticket's address while the watch is on: an inexact repeating alarm brings
 * this receiver, which asks the address in the background and posts a notification when the answer
 * differs from the last one seen. Tapping it opens MainActivity with the ticket id as open_ticket.
 */
package com.norvonex.norvonex;

import android.content.Context;
import android.content.Intent;

public final class TicketWatch extends Watch {

    /** The ticket a notification tap asked to open, until Flutter reads it. */
    public static volatile String openTicket;

    public TicketWatch() {
        super("ticket");
    }

    public static boolean enabled(Context ctx) {
        return enabled(ctx, "ticket");
    }

    public static void schedule(Context ctx) {
        schedule(ctx, "ticket", TicketWatch.class);
    }

    @Override
    Intent open(Context ctx) {
        return super.open(ctx).putExtra("open_ticket", prefs(ctx).getString("ticket_id", ""));
    }
}
