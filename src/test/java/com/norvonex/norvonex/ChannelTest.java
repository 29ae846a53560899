/*
 * Robolectric tests of MainActivity's norvonex/native channel, each driven through the Channel
 * helper as Flutter would. A call that opens a picker or a permission prompt is made with send.
 * The test then takes the started intent from the activity's shadow, feeds a result back by hand
 * and reads the reply from the holder, using waitFor when the reply comes only after the main
 * looper runs. Other calls use call, which sends and waits in one step. Launch intents with a
 * shared file or a ticket are checked to reach Flutter only once.
 */
package com.norvonex.norvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @Test
    public void startAnswersDeviceFactsAndRefusesUnknown() throws Exception {
        // A fixed ANDROID_ID is set before the activity starts; deviceKey is only checked to be 64
        // lowercase hex characters, that is 32 bytes.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "4f1d2a");
        Channel c = new Channel();
        assertTrue(((String) c.call("deviceKey", null)).matches("[0-9a-f]{64}"));
        assertTrue(((Map<?, ?>) c.call("netInfo", null)).containsKey("carrier"));
        assertTrue(c.call("launcherApps", null) instanceof java.util.List);
        assertTrue(c.call("ownLog", null) instanceof String);
        // An unknown method name comes back as notImplemented through the helper's Result.
        assertEquals("notImplemented", c.call("nothing", null));
    }

    @Test
    public void sharedFileAndTicketReachFlutterOnce() throws Exception {
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sub.txt");
        Files.write(shared.toPath(), "vless://a@b:1".getBytes());
        // One launching intent carries both a shared stream and a ticket id, so a single start
        // feeds both openedFile and openTicket.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
                .putExtra("open_ticket", "T-7");
        Channel c = new Channel(Robolectric.buildActivity(MainActivity.class, send));
        assertEquals("vless://a@b:1", ((Map<?, ?>) c.call("openedFile", null)).get("text"));
        // A second read gives null: the shared file is handed to Flutter once and then cleared.
        assertNull(c.call("openedFile", null));
        assertEquals("T-7", c.call("openTicket", null));
        // The ticket id likewise gives null on the second read.
        assertNull(c.call("openTicket", null));
    }

    @Test
    public void clipboardKnowsConfigsAndSubscriptions() throws Exception {
        Channel c = new Channel();
        ClipboardManager clip = c.activity.getSystemService(ClipboardManager.class);
        // Text holding config links comes back whole, a plain https address also comes back, and
        // text with neither gives null.
        clip.setPrimaryClip(ClipData.newPlainText("", "vless://id@host:443?x=1 trojan://p@h:1"));
        assertEquals("vless://id@host:443?x=1 trojan://p@h:1", c.call("clipboard", null));
        clip.setPrimaryClip(ClipData.newPlainText("", "https://sub.example.org/abc"));
        assertEquals("https://sub.example.org/abc", c.call("clipboard", null));
        clip.setPrimaryClip(ClipData.newPlainText("", "hello there"));
        assertNull(c.call("clipboard", null));
    }

    @Test
    public void pickedFileIsReadAndTextSaved() throws Exception {
        Channel c = new Channel();
        File picked = new File(c.activity.getCacheDir(), "a.conf");
        Files.write(picked.toPath(), "[Interface]".getBytes());
        // send, not call, because the reply only comes after the picker result is fed back below;
        // getNextStartedActivityForResult returns the picker intent the activity started.
        Object[] got = c.send("pickFile", null);
        Intent asked = shadowOf(c.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        // RESULT_OK with the file's uri as data completes the pick, and waitFor then runs the
        // looper until the read text arrives.
        shadowOf(c.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Channel.waitFor(got);
        assertEquals("[Interface]", ((Map<?, ?>) got[0]).get("text"));

        File dest = new File(c.activity.getCacheDir(), "out.txt");
        // The save picker is answered the same way; the reply true is checked along with the bytes
        // written to the chosen file.
        Object[] saved = c.send("saveText", Channel.args("text", "saved words"));
        asked = shadowOf(c.activity).getNextStartedActivityForResult().intent;
        shadowOf(c.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dest)));
        Channel.waitFor(saved);
        assertEquals(true, saved[0]);
        assertEquals("saved words", new String(Files.readAllBytes(dest.toPath())));
    }

    @Test
    public void receiptPhotoBecomesJpegOrNullOnCancel() throws Exception {
        Channel c = new Channel();
        File photo = new File(c.activity.getCacheDir(), "r.png");
        // A 40 by 20 PNG is the picked image; the reply must begin with FF D8, the JPEG
        // start-of-image marker.
        android.graphics.Bitmap big = android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            big.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Object[] got = c.send("receipt", null);
        Intent asked = shadowOf(c.activity).getNextStartedActivityForResult().intent;
        shadowOf(c.activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Channel.waitFor(got);
        byte[] jpeg = (byte[]) got[0];
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        Object[] none = c.send("receipt", null);
        shadowOf(c.activity).receiveResult(shadowOf(c.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The reply to a cancelled pick is checked with no waitFor: NONE is not null, so null here
        // means the answer arrived during receiveResult itself.
        assertNull(none[0]);
    }

    @Test
    public void notifyPermissionIsAskedAndAnswered() throws Exception {
        Channel c = new Channel();
        Object[] got = c.send("askNotify", null);
        // The permission is granted in the shadow, then the result for request code 4022 is
        // delivered by hand, and the reply true is present at once.
        shadowOf((Application) c.activity.getApplicationContext()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        c.activity.onRequestPermissionsResult(4022, new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(true, got[0]);
    }

    @Test
    public void placeWithoutLocationPermissionIsBlocked() throws Exception {
        Channel c = new Channel();
        Object[] got = c.send("place", null);
        // With no location grant, empty permission and result arrays for request 4023 make the
        // reply's state blocked.
        c.activity.onRequestPermissionsResult(4023, new String[0], new int[0]);
        assertEquals("blocked", ((Map<?, ?>) got[0]).get("state"));
    }

    @Test
    public void placeIsAnsweredWithAFix() throws Exception {
        Channel c = new Channel();
        // A coarse grant, location on, the network provider on and a fresh fix at 35.7, 51.4 let
        // place answer ok with that latitude.
        shadowOf((Application) c.activity.getApplicationContext()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = c.activity.getSystemService(android.location.LocationManager.class);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.7);
        fix.setLongitude(51.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
        Object[] got = c.send("place", null);
        // The same 4023 result is delivered, but here the reply comes later, so waitFor runs the
        // looper before it is read.
        c.activity.onRequestPermissionsResult(4023, new String[0], new int[0]);
        Channel.waitFor(got);
        assertEquals("ok", ((Map<?, ?>) got[0]).get("state"));
        // The latitude is a double and is compared within 0.001.
        assertEquals(35.7, (Double) ((Map<?, ?>) got[0]).get("lat"), 0.001);
    }

    @Test
    public void settingsPageOpens() throws Exception {
        Channel c = new Channel();
        // openSettings with what set to vpn answers true and starts the system VPN settings page.
        assertEquals(true, c.call("openSettings", Channel.args("what", "vpn")));
        assertEquals(android.provider.Settings.ACTION_VPN_SETTINGS, shadowOf(c.activity).getNextStartedActivity().getAction());
    }
}
