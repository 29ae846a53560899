/*
 * Posts one reminder or sign-in nudge when its alarm fires: the extras key, title, text, channel
 * and channel_name come from Prefs.arm or Reminders.schedule. One notification id per key, so a
 * later alarm with the same key replaces it; nothing is posted while notifications are off.
 */
package com.norvonex.norvonex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvonex.app.R;

public final class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent in) {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        String key = String.valueOf(in.getStringExtra("key"));
        String channel = in.getStringExtra("channel") == null ? "reminders" : in.getStringExtra("channel");
        String name = in.getStringExtra("channel_name") == null ? channel : in.getStringExtra("channel_name");
        Prefs.channel(ctx, channel, name, NotificationManager.IMPORTANCE_DEFAULT);
        PendingIntent open = PendingIntent.getActivity(ctx, key.hashCode(), new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(key, 0, Prefs.builder(NotificationManager.IMPORTANCE_DEFAULT, ctx, channel)
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle(in.getStringExtra("title"))
                .setContentText(in.getStringExtra("text"))
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }
}
