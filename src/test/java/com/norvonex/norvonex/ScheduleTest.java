/*
 * Robolectric tests of the alarm-driven parts: sign-in nudges, reminders, re-arming after a
 * package replace, and the ticket watch. Alarms are armed through channel calls or a receiver and
 * then inspected in ShadowAlarmManager. The fire method plays the system's part by handing an
 * alarm's saved intent to ReminderReceiver. Posted notifications are read back from the
 * NotificationManager shadow by tag and id 0. The ticket test runs a local HTTP server and calls
 * check directly, so no alarm has to go off.
 */
package com.norvonex.norvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Robolectric gives each test a fresh application, so these shadows start with no alarms and
     * no notifications.
     */
    final Application app = RuntimeEnvironment.getApplication();

    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    final NotificationManager notes = app.getSystemService(NotificationManager.class);

    /**
     * Builds a one-entry JSON array whose at lies fromNow ms ahead; for example, at(3_600_000,
     * "Renew") gives one entry an hour away, titled Renew, with text t and no key.
     */
    static String at(long fromNow, String title) {
        return "[{\"at\":" + (System.currentTimeMillis() + fromNow) + ",\"title\":\"" + title + "\",\"text\":\"t\"}]";
    }

    /** Fires the next armed alarm's broadcast at its receiver, as the system would. */
    Intent fire() {
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        Intent sent = shadowOf(next.operation).getSavedIntent();
        // The saved intent goes straight to onReceive on the test thread, so the notification
        // exists as soon as this returns.
        new ReminderReceiver().onReceive(app, sent);
        return sent;
    }

    @Test
    public void nudgeIsArmedPostedAndCancelled() throws Exception {
        Channel c = new Channel();
        // The first nudge is 30 s ahead, under the one-minute floor, so it is skipped; the second
        // is an hour away and is the only one armed, which the count of 1 below checks.
        assertEquals(true, c.call("scheduleNudges", Channel.args("nudges", at(30_000, "too near") .replace("]", ",{\"at\":" + (System.currentTimeMillis() + 3_600_000) + ",\"title\":\"Come back\"}]"), "notice", "Gifts")));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("signin:2", fire().getStringExtra("key"));
        Notification posted = shadowOf(notes).getNotification("signin:2", 0);
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("gift", posted.getChannelId());

        assertEquals(true, c.call("cancelNudges", null));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // cancelNudges must lift every alarm and also remove the saved signin_nudge string.
        assertNull(app.getSharedPreferences("norvonex_native", Context.MODE_PRIVATE).getString("signin_nudge", null));
    }

    @Test
    public void remindersReplaceTheOldOnesAndPost() throws Exception {
        Channel c = new Channel();
        c.call("reminders", Channel.args("reminders", at(7_200_000, "old")));
        // The second call first lifts the alarm armed at request code 9200 by the first call, then
        // arms its own there, so one alarm remains.
        assertEquals(true, c.call("reminders", Channel.args("reminders", at(3_600_000, "Renew"))));
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent sent = fire();
        // The entry has no key, so Reminders gives it reminder:0 from its index 0, and that key is
        // the notification's tag.
        assertEquals("Renew", shadowOf(notes).getNotification("reminder:0", 0).extras.getString(Notification.EXTRA_TITLE));

        shadowOf(notes).setNotificationsEnabled(false);
        notes.cancelAll();
        // With notifications off, the same intent fired again posts nothing, because
        // ReminderReceiver returns before notify.
        new ReminderReceiver().onReceive(app, sent);
        assertEquals(0, shadowOf(notes).size());
    }

    @Test
    public void bootRearmsSavedRemindersAndNudges() throws Exception {
        // commit writes synchronously, so the saved reminder and nudge are in place before
        // BootReceiver reads them; one of each, both an hour ahead, gives two alarms.
        app.getSharedPreferences("norvonex_native", Context.MODE_PRIVATE).edit()
                .putString("reminders", at(3_600_000, "r")).putString("signin_nudge", at(3_600_000, "n")).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void ticketWatchPostsOnChangeAndOpensTheTicket() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>("no reply");
        // Port 0 takes a free port, and the handler answers whatever answer holds, so the reply
        // can change between checks.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.get().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Channel c = new Channel();
            c.call("watchTicket", Channel.args("on", true, "id", "T-9", "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/t"));
            assertTrue(TicketWatch.enabled(app));
            assertEquals(1, alarms.getScheduledAlarms().size());
            // The first check only records no reply as seen, so nothing is posted; the changed
            // answer on the second check posts under the tag ticket.
            new TicketWatch().check(app);
            assertEquals(0, shadowOf(notes).size());
            answer.set("answered");
            new TicketWatch().check(app);
            Notification posted = shadowOf(notes).getNotification("ticket", 0);
            assertNotNull(posted);

            // The notification's content intent starts a new activity, and its open_ticket extra,
            // taken from the saved ticket_id, reaches Flutter as T-9.
            Intent open = shadowOf(posted.contentIntent).getSavedIntent();
            Channel opened = new Channel(org.robolectric.Robolectric.buildActivity(MainActivity.class, open));
            assertEquals("T-9", opened.call("openTicket", null));

            c.call("watchTicket", Channel.args("on", false));
            // Turning the watch off makes schedule cancel the repeating alarm without arming a new
            // one.
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        } finally {
            // stop(0) closes the server without waiting for open exchanges, even when an assertion
            // failed.
            server.stop(0);
        }
    }
}
