/*
 * Calls the update and tunnel-timing methods through Channel's activity under Robolectric and
 * checks each reply. The first test queues a download, queries an id the download manager never
 * issued, then removes the update along with a file at Prefs.file. The second answers datagrams on
 * a loopback socket so that awgProbe and awgPing, backed by the LibXray stub, can time a real UDP
 * round trip.
 */
package com.norvonex.norvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndTunnelTest {

    @Test
    public void updateIsQueuedCheckedAndRemoved() throws Exception {
        Channel c = new Channel();
        Object id = c.call("downloadUpdate", Channel.args("url", "https://example.org/NorvoNex.apk"));
        // The reply to downloadUpdate is the download manager id, so the queued request is looked
        // up by it in the shadow DownloadManager.
        DownloadManager.Request queued = shadowOf(c.activity.getSystemService(DownloadManager.class)).getRequest((Long) id);
        assertEquals("https://example.org/NorvoNex.apk", shadowOf(queued).getUri().toString());
        // 9999 was never queued, so its status is gone and its hash is empty.
        assertEquals("gone", ((Map<?, ?>) c.call("updateStatus", Channel.args("id", 9999L))).get("state"));
        assertEquals("", c.call("updateHash", Channel.args("id", 9999L)));
        // A made-up signature over these bytes must not verify.
        assertEquals(false, c.call("verifyUpdate", Channel.args("data", "apk".getBytes(), "signature", "MEUCIQ==")));
        // Nothing was downloaded, so nothing can be installed: the downloads list opens instead.
        assertEquals("downloads", c.call("installUpdate", Channel.args("id", 9999L)));
        // Creates the file Prefs.file names, so the test can see removeUpdate delete it.
        Prefs.file(c.activity).getParentFile().mkdirs();
        assertTrue(Prefs.file(c.activity).createNewFile());
        assertEquals(true, c.call("removeUpdate", Channel.args("id", id)));
        assertFalse(Prefs.file(c.activity).exists());
    }

    @Test
    public void probeAndPingMeasureAnEchoedRoundTrip() throws Exception {
        // Port 0 takes any free port on loopback, and the port is read back for the endpoint
        // strings.
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Echoes two datagrams, one for the first probe and one for the ping made with a
            // handle set. The receive that is still pending ends when try-with-resources closes
            // the socket, and the thread then exits quietly.
            Thread answer = new Thread(() -> {
                try {
                    for (int i = 0; i < 2; i++) {
                        DatagramPacket got = new DatagramPacket(new byte[1500], 1500);
                        echo.receive(got);
                        echo.send(new DatagramPacket(got.getData(), got.getLength(), got.getSocketAddress()));
                    }
                } catch (Exception closed) {
                }
            });
            answer.start();
            Channel c = new Channel();
            String at = "127.0.0.1:" + echo.getLocalPort();
            // The uapi text has CRLF endings and an indented endpoint line, and the assertion
            // expects the probe to find the endpoint anyway.
            assertTrue((Integer) c.call("awgProbe", Channel.args("uapi", "private_key=aa\r\n  endpoint=" + at + "\r\n")) >= 0);
            // Expected -1 before any tunnel handle or source is set.
            assertEquals(-1, c.call("awgPing", null));
            // Points the stub's ping at the echo socket instead of dst on port 53.
            System.setProperty("libxray.ping", at);
            // A non-zero handle and a source address let the stub ping send. The finally resets
            // them and the property so that later tests in this JVM do not see them.
            AliVpnService.gamingHandle = 5;
            AliVpnService.gamingSrc = "10.7.0.2";
            try {
                assertTrue((Integer) c.call("awgPing", Channel.args("timeout", 2000)) >= 0);
            } finally {
                AliVpnService.gamingHandle = 0;
                AliVpnService.gamingSrc = null;
                System.clearProperty("libxray.ping");
            }
            // Nothing answers on port 9, so the receive fails or times out after 300 ms and the
            // probe gives -1.
            assertEquals(-1, c.call("awgProbe", Channel.args("uapi", "endpoint=127.0.0.1:9", "timeout", 300)));
        }
    }
}
