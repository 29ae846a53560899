/*
 * Handles two system broadcasts, boot completed and this app's package replaced. First it rebuilds
 * schedules from saved state: reminder and sign-in nudge JSON from the norvonex_native preferences
 * go to Reminders and Prefs, and the ticket and payment watchers are rescheduled when enabled.
 * Reconnecting the VPN comes last and needs existing VPN consent; after an update it also needs
 * want_on, and after a boot it needs the Flutter autoStart flag.
 */
package com.norvonex.norvonex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import org.json.JSONArray;

/** راه‌اندازی دوباره‌ی زمان‌بندی یادآوری‌ها و پایش‌ها بعد از ریستارت گوشی و بعد از آپدیت
 *  برنامه؛ و وصلِ دوباره‌ی خودکار (بعد از ریبوت اگر «اتصالِ خودکار» فعال باشد، بعد از
 *  آپدیت اگر VPN روشن بوده)، فقط وقتی اجازه‌ی VPN از قبل داده شده باشد. */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent in) {
        String action = in.getAction();
        // Intents with no action are dropped, and so is any action other than the two above,
        // before anything is scheduled.
        if (action == null) return;
        boolean boot = action.equals(Intent.ACTION_BOOT_COMPLETED);
        if (!boot && !action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) return;

        // ادامه‌ی خودکارِ یادآوری‌ها بعد از ریستارت.
        SharedPreferences sp = ctx.getSharedPreferences("norvonex_native", Context.MODE_PRIVATE);
        String rem = sp.getString("reminders", null);
        if (rem != null) {
            try {
                // Malformed stored JSON throws here and is only logged, so the nudge, watchers and
                // reconnect steps still run.
                Reminders.schedule(ctx, new JSONArray(rem));
            } catch (Throwable t) {
                Log.w("AliVpn", "reminders", t);
            }
        }
        // و یادآوریِ ورود (اگر فعال بوده).
        String nudge = sp.getString("signin_nudge", null);
        if (nudge != null) {
            try {
                // The nudge channel falls back to "gift" when none was saved.
                Prefs.arm(ctx, new JSONArray(nudge),
                        sp.getString("signin_nudge_ch", "gift"));
            } catch (Throwable t) {
                Log.w("AliVpn", "signin nudge", t);
            }
        }

        // پایشِ تیکت‌ها (اگر فعال بوده).
        if (TicketWatch.enabled(ctx)) TicketWatch.schedule(ctx);
        // پایشِ پرداخت (اگر فعال بوده).
        if (PayWatch.enabled(ctx)) PayWatch.schedule(ctx);

        // بعد از آپدیتِ برنامه: پرچمِ update_reconnect پاک می‌شود و اگر VPN روشن بوده
        // (want_on) دوباره وصل می‌شود.
        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // The flag is cleared on every update, even when no reconnect follows.
            sp.edit().remove("update_reconnect").apply();
            if (!sp.getBoolean("want_on", false)) return;           // در آپدیت: فقط اگر VPN روشن بوده
        } else if (!action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            return;
        }
        // اتصالِ خودکار فقط بعد از ریبوت و فقط وقتی کاربر فعالش کرده باشد.
        if (boot && !ctx.getSharedPreferences("FlutterSharedPreferences",
                Context.MODE_PRIVATE).getBoolean("flutter.autoStart", false)) return;
        // prepare returns a consent intent when the user has not approved this app as a VPN yet; a
        // receiver cannot show that dialog, so it stops here.
        if (VpnService.prepare(ctx) != null) return; // اجازه داده نشده → خودکار وصل نمی‌کنیم
        try {
            // Any failure to start the saved connection is caught and logged, so the receiver
            // still returns normally.
            Prefs.startSaved(ctx);
        } catch (Throwable t) {
            Log.w("AliVpn", "boot connect", t);
        }
    }
}
