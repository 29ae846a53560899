/*
 * What TicketWatch and PayWatch share. Each keeps <name>_on and <name>_url in norvonex_native
 * (set through the watchTicket and watchPay channel calls); schedule arms a repeating alarm to the
 * watcher while it is on and lifts it when it is off. On each alarm the address is asked on a
 * background thread, and an answer unlike <name>_seen posts a notification.
 */
package com.norvonex.norvonex;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.norvonex.app.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class Watch extends BroadcastReceiver {

    private final String name;

    Watch(String name) {
        this.name = name;
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("norvonex_native", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context ctx, String name) {
        return prefs(ctx).getBoolean(name + "_on", false);
    }

    static void schedule(Context ctx, String name, Class<? extends Watch> receiver) {
        AlarmManager alarms = ctx.getSystemService(AlarmManager.class);
        PendingIntent tick = PendingIntent.getBroadcast(ctx, name.hashCode(), new Intent(ctx, receiver),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarms == null) return;
        alarms.cancel(tick);
        if (!enabled(ctx, name)) return;
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, tick);
    }

    /** The intent a tap on this watcher's notification opens. */
    Intent open(Context ctx) {
        return new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public void onReceive(Context ctx, Intent in) {
        if (!enabled(ctx, name)) return;
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                check(ctx);
            } finally {
                pending.finish();
            }
        }).start();
    }

    /** Asks the address once; a changed answer is saved and posted. */
    void check(Context ctx) {
        String answer;
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(prefs(ctx).getString(name + "_url", "")).openConnection();
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            try (InputStream body = http.getInputStream()) {
                answer = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                http.disconnect();
            }
        } catch (Exception failed) {
            Log.w("AliVpn", name + " watch: " + failed.getClass().getSimpleName());
            return;
        }
        String seen = prefs(ctx).getString(name + "_seen", null);
        prefs(ctx).edit().putString(name + "_seen", answer).apply();
        // The first answer only sets what was seen.
        if (seen == null || seen.equals(answer)) return;
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        Prefs.channel(ctx, name, Prefs.tr(ctx, "\u067e\u06cc\u0627\u0645\u200c\u0647\u0627", "Updates"), NotificationManager.IMPORTANCE_DEFAULT);
        manager.notify(name, 0, Prefs.builder(NotificationManager.IMPORTANCE_DEFAULT, ctx, name)
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle("NorvoNex")
                .setContentText(Prefs.tr(ctx, "\u067e\u0627\u0633\u062e \u062a\u0627\u0632\u0647 \u0631\u0633\u06cc\u062f", "There is news, tap to see it"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, name.hashCode(), open(ctx),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
