/*
 * Arms the app's reminders, an array of objects with at, key, title, text, channel and
 * channel_name, to ReminderReceiver the way Prefs.arm arms the sign-in nudges. The entries armed
 * last time are lifted first, so the array replaces them.
 */
package com.norvonex.norvonex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Reminders {

    /** Request codes start here, one per entry; the count armed is kept in norvonex_native. */
    private static final int FIRST = 9200;

    public static void schedule(Context ctx, JSONArray all) {
        AlarmManager alarms = ctx.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        SharedPreferences sp = ctx.getSharedPreferences("norvonex_native", Context.MODE_PRIVATE);
        for (int i = 0; i < sp.getInt("reminders_armed", 0); i++) {
            PendingIntent old = PendingIntent.getBroadcast(ctx, FIRST + i, new Intent(ctx, ReminderReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (old == null) continue;
            alarms.cancel(old);
            old.cancel();
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < all.length(); i++) {
            JSONObject reminder = all.optJSONObject(i);
            // Like Prefs.arm, a moment less than a minute away is skipped.
            if (reminder == null || reminder.optLong("at") <= now + 60_000L) continue;
            alarms.set(AlarmManager.RTC_WAKEUP, reminder.optLong("at"), PendingIntent.getBroadcast(ctx, FIRST + i,
                    new Intent(ctx, ReminderReceiver.class)
                            .putExtra("key", reminder.optString("key", "reminder:" + i))
                            .putExtra("title", reminder.optString("title"))
                            .putExtra("text", reminder.optString("text"))
                            .putExtra("channel", reminder.optString("channel", "reminders"))
                            .putExtra("channel_name", reminder.optString("channel_name", "Reminders")),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        sp.edit().putInt("reminders_armed", all.length()).apply();
    }
}
