/*
 * Runs AliVpnService, VpnTile and BootReceiver under Robolectric and checks the state they leave
 * behind. Tunnel shadows VpnService.Builder.establish, so the service gets a pipe end instead of a
 * VPN device. The tests share static state: Prefs.last, AliVpnService.gamingHandle and gamingSrc.
 * They also share the norvonex_native and FlutterSharedPreferences preferences. A saved config is
 * a last_vpn.json file in the app's files dir, written by Prefs.write.
 */
package com.norvonex.norvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {

    /**
     * The Application that Robolectric gives every component in a test, so started services and
     * preferences are read back from it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** The host has no VPN device: here the tunnel is one end of a pipe. */
    @Implements(android.net.VpnService.Builder.class)
    public static class Tunnel {
        @Implementation
        protected android.os.ParcelFileDescriptor establish() throws java.io.IOException {
            // Index 0 is the read end of the new pipe.
            return android.os.ParcelFileDescriptor.createPipe()[0];
        }
    }

    @Test
    @Config(shadows = Tunnel.class)
    public void startFromSavedConfigAndStop() throws Exception {
        Channel c = new Channel();
        // send leaves the reply slot empty until the activity receives the consent result
        // delivered on the next line.
        Object[] consent = c.send("prepareVpn", null);
        shadowOf(c.activity).receiveResult(shadowOf(c.activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
        assertEquals(true, consent[0]);
        // A null prepare result means consent is already given, so the second prepareVpn answers
        // true at once.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, c.call("prepareVpn", null));
        assertEquals(true, c.call("startVpn", Channel.args("config", "{}", "name", "Home", "bypass", Arrays.asList("com.bank"))));
        // startVpn only asks for the service. The test builds the service from that intent and
        // drives onStartCommand itself, then idles the main looper so that posted work runs.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        ServiceController<AliVpnService> service = Robolectric.buildService(AliVpnService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("on", c.call("vpnState", null));
        // c.states holds each state sent to the Flutter side, in order.
        assertEquals(Arrays.asList("connecting", "on"), c.states);
        // A non-zero handle shows the tunnel is up, and stopping sets it back to 0.
        assertNotEquals(0, AliVpnService.gamingHandle);
        assertTrue(app.getSharedPreferences("norvonex_native", Context.MODE_PRIVATE).getBoolean("want_on", false));

        assertEquals(true, c.call("stopVpn", null));
        // stopVpn also goes out as a started-service intent, delivered here to the same service
        // instance with start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", Prefs.last);
        assertEquals(0, AliVpnService.gamingHandle);
        assertNull(AliVpnService.gamingSrc);
        assertFalse(app.getSharedPreferences("norvonex_native", Context.MODE_PRIVATE).getBoolean("want_on", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startWithoutSavedConfigEndsOffWithDropNotice() {
        // Built with no saved config, the service cannot start a tunnel. It ends off and posts
        // notification 8.
        Robolectric.buildService(AliVpnService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", Prefs.last);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8));
    }

    @Test
    public void tileTapStopsOrResumes() throws Exception {
        VpnTile tile = Robolectric.buildService(VpnTile.class).create().get();
        // Prefs.last decides the tile's action: on gives STOP, and off gives RESUME.
        Prefs.last = "on";
        tile.onClick();
        assertEquals("com.norvonex.vpn.STOP", shadowOf(app).getNextStartedService().getAction());

        Prefs.last = "off";
        // RESUME also needs consent, given by a null prepare result, and a saved config in
        // last_vpn.json.
        ShadowVpnService.setPrepareResult(null);
        Prefs.write(new java.io.File(app.getFilesDir(), "last_vpn.json"), "{}", "Home", Arrays.asList(), null, null);
        tile.onClick();
        assertEquals("com.norvonex.vpn.RESUME", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void bootReconnectsOnlyWithAutoStart() {
        // A saved config alone does not reconnect. flutter.autoStart must also be true in
        // FlutterSharedPreferences, and consent must be given.
        Prefs.write(new java.io.File(app.getFilesDir(), "last_vpn.json"), "{}", "Home", Arrays.asList(), null, null);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("flutter.autoStart", true).commit();
        ShadowVpnService.setPrepareResult(null);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AliVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
