/*
 * Quick settings tile that mirrors the VPN state held in Prefs.last and toggles it on tap. While
 * the panel is listening, the instance is published in the static live field and refreshed through
 * show. A tap sends STOP to AliVpnService when the state is on or connecting. Otherwise it resumes
 * the saved connection in the background if VPN consent exists and last_vpn.json is present, and
 * in every other case it opens MainActivity.
 */
package com.norvonex.norvonex;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.norvonex.app.R;

import java.io.File;

/**
 * کلیدِ «اتصالِ سریع» در کشوی اعلان.
 */
public final class VpnTile extends TileService {
    public static final Handler ui = new Handler(Looper.getMainLooper());
    /** کلیدی که الان در کشو نمایش داده می‌شود. */
    public static volatile VpnTile live;

    @Override public void onStartListening() { super.onStartListening(); live = this; show(); }
    /**
     * The identity check stops an older instance from clearing a newer one that has already
     * started listening.
     */
    @Override public void onStopListening() { if (live == this) live = null; super.onStopListening(); }

    public void show() {
        Tile t = getQsTile();
        // getQsTile returns null when the tile is not bound, and then there is nothing to update.
        if (t == null) return;
        String last = Prefs.last;
        // Both "on" and "connecting" show as active. "blocked" and any other value show as
        // inactive, and only the subtitle tells them apart.
        boolean on = last.equals("on") || last.equals("connecting");
        t.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        t.setIcon(Icon.createWithResource(this, R.drawable.ic_vpn));
        t.setLabel("NorvoNex");
        // Subtitles exist only from API 29, so older devices show just the label, icon and state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String sub;
            switch (last) {
                case "on":         sub = Prefs.english(this) ? "Connected" : "وصل"; break;
                case "connecting": sub = Prefs.english(this) ? "Connecting…" : "در حال اتصال…"; break;
                case "blocked":    sub = Prefs.english(this) ? "Internet blocked" : "اینترنت بسته"; break;
                default:           sub = Prefs.english(this) ? "Off" : "قطع"; break;
            }
            t.setSubtitle(sub);
        }
        // None of the settings above reach the system UI until updateTile is called.
        t.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        String last = Prefs.last;
        // This is the same state test as in show, so a tap always acts on what the tile displays.
        if (last.equals("on") || last.equals("connecting")) {
            // ➊ قطعِ فوری بدون باز کردنِ برنامه.
            startService(new Intent(this, AliVpnService.class).setAction("com.norvonex.vpn.STOP"));
        } else {
            // ➋ اگر مجوزِ VPN هست و اتصالِ قبلی ذخیره شده، بدون باز کردنِ هیچ صفحه
            //    همان اتصال را ادامه می‌دهیم؛ در غیر این صورت برنامه باز می‌شود.
            boolean quick = false;
            try {
                // prepare returns null only when VPN consent has already been granted.
                if (VpnService.prepare(this) == null) {
                    if (new File(getFilesDir(), "last_vpn.json").exists()) {
                        Intent resume = new Intent(this, AliVpnService.class)
                                .setAction("com.norvonex.vpn.RESUME");
                        // From API 26 a service started from the background must be started as a
                        // foreground service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(resume); else startService(resume);
                        quick = true;
                    }
                }
            } catch (Throwable t) {
                // Only the exception class name is logged; quick stays false, so the app is opened
                // instead.
                Log.w("AliVpn", "tile: " + t.getClass().getSimpleName());
            }
            if (!quick) {
                Intent open = new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From API 34 startActivityAndCollapse takes a PendingIntent, while older versions
                // use the Intent overload. Request code 3 with FLAG_UPDATE_CURRENT reuses one
                // PendingIntent slot.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityAndCollapse(PendingIntent.getActivity(this, 3, open,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    startActivityAndCollapse(open);
                }
            }
        }
    }
}
