/*
 * The VPN service. A start with no action or with RESUME reads the config that Prefs.write saved in
 * last_vpn.json, goes to the foreground and builds the tunnel; STOP closes it. Each state change
 * goes to Prefs.last, Prefs.listener and the quick-settings tile. The packet core that carries the
 * traffic is libXray, outside this app.
 */
package com.norvonex.norvonex;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.norvonex.app.R;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AliVpnService extends VpnService {

    /** The running tunnel's handle, 0 while it is down. */
    public static volatile int gamingHandle;

    /** The running tunnel's own address, null while it is down. */
    public static volatile String gamingSrc;

    private ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.norvonex.vpn.STOP".equals(intent.getAction())) {
            want(false);
            down("off");
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        Prefs.channel(this, "vpn", "NorvoNex", NotificationManager.IMPORTANCE_LOW);
        startForeground(7, Prefs.builder(NotificationManager.IMPORTANCE_LOW, this, "vpn").setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle("NorvoNex").setOngoing(true).build());
        want(true);
        state("connecting");
        try {
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                    new File(getFilesDir(), "last_vpn.json").toPath()), StandardCharsets.UTF_8));
            Builder builder = new Builder().setSession(saved.optString("name", "NorvoNex"))
                    .addAddress(InetAddress.getByName("10.7.0.2"), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("1.1.1.1"));
            JSONArray bypass = saved.optJSONArray("bypass");
            for (int i = 0; bypass != null && i < bypass.length(); i++) {
                try {
                    builder.addDisallowedApplication(bypass.getString(i));
                } catch (Exception gone) {
                    // An app that is no longer installed is left out.
                }
            }
            ParcelFileDescriptor established = builder.establish();
            if (established == null) throw new IllegalStateException("no consent");
            tunnel = established;
            gamingHandle = established.getFd();
            gamingSrc = "10.7.0.2";
            state("on");
        } catch (Throwable t) {
            Log.w("AliVpn", "start: " + t.getClass().getSimpleName());
            dropped();
        }
        return START_STICKY;
    }

    /** The system took the VPN away (another VPN, consent revoked). */
    @Override
    public void onRevoke() {
        dropped();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        down("off");
        super.onDestroy();
    }

    /** A tunnel that failed or dropped while wanted ends "off" with the drop notice. */
    private void dropped() {
        boolean wanted = getSharedPreferences("norvonex_native", Context.MODE_PRIVATE).getBoolean("want_on", false);
        want(false);
        down("off");
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (wanted) Prefs.noticeDropped(this);
    }

    private void down(String now) {
        gamingHandle = 0;
        gamingSrc = null;
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (Exception ignored) {
            }
            tunnel = null;
        }
        state(now);
    }

    private void want(boolean on) {
        getSharedPreferences("norvonex_native", Context.MODE_PRIVATE).edit().putBoolean("want_on", on).apply();
    }

    private static void state(String now) {
        Prefs.last = now;
        VpnTile.ui.post(() -> {
            Function1<String, Unit> listener = Prefs.getListener();
            if (listener != null) listener.invoke(now);
            VpnTile tile = VpnTile.live;
            if (tile != null) tile.show();
        });
    }
}
