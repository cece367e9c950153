/*
 * Feeds StatusBarNotifications straight into AppNotificationService's callbacks and checks two
 * outcomes: whether the notification is still active, and what was archived. Settings are written
 * through the same SettingsManager the service reads, and CHAT is the only selected package. Each
 * test starts with the database helper reset and a freshly created service.
 */
package com.ixtevan.clearnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationServiceTest {
    private static final String CHAT = "com.example.chat";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsManager settings = new SettingsManager(app);
    private AppNotificationService service;

    @Before
    public void setUp() {
        // Drops the shared database helper so an earlier test's rows do not appear.
        Page.freshDatabase();
        // Only CHAT is selected, so notifications from any other package are left alone.
        settings.setPkgList(new HashSet<>(Collections.singletonList(CHAT)));
        service = Robolectric.buildService(AppNotificationService.class).create().get();
    }

    private StatusBarNotification notification(String pkg, int id, Notification.Builder builder, long postTime) {
        // uid 10001 and a null tag; postTime is the time that the time-window rules look at.
        return new StatusBarNotification(pkg, pkg, id, null, 10001, 0, builder.build(), Process.myUserHandle(), null, postTime);
    }

    private StatusBarNotification notification(int id, String text, long postTime) {
        // The title "Alice" becomes the archived mainText and the text becomes the subText, as
        // clearsAtOnceAndArchives checks.
        return notification(CHAT, id, new Notification.Builder(app, "chat").setContentTitle("Alice").setContentText(text), postTime);
    }

    /** Posts it as Android does, and answers whether it is still shown. */
    private boolean kept(StatusBarNotification sbn) {
        // Registered as active first, as Android does, so a false answer means the service
        // cancelled it.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        return Arrays.asList(service.getActiveNotifications()).contains(sbn);
    }

    private static long today(int hrs, int min) {
        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute are set; seconds and milliseconds stay at the current time's.
        calendar.set(Calendar.HOUR_OF_DAY, hrs);
        calendar.set(Calendar.MINUTE, min);
        return calendar.getTimeInMillis();
    }

    private JSONArray archive() {
        // At most ten rows, newest first.
        return new NotificationUtil(app).retrieveRecentNotifications();
    }

    @Test
    public void clearsAtOnceAndArchives() throws Exception {
        // With default settings, a selected notification that is not ongoing is cancelled at once.
        assertFalse(kept(notification(1, "Lunch?", System.currentTimeMillis())));
        // A ticker and a group do not stop the clearing.
        assertFalse(kept(notification(CHAT, 2, new Notification.Builder(app, "chat").setTicker("Team")
                .setContentTitle("Bob").setGroup("team"), System.currentTimeMillis())));

        JSONArray archive = archive();
        assertEquals(2, archive.length());
        // The two rows may share a timestamp, so the Alice row is picked by its mainText rather
        // than by its position.
        JSONObject plain = archive.getJSONObject(archive.getJSONObject(0).getString("mainText").equals("Alice") ? 0 : 1);
        assertEquals(CHAT, plain.getString("pkg"));
        assertEquals("Lunch?", plain.getString("subText"));
    }

    @Test
    public void clearsLaterByTimerUnlessRemovedFirst() throws Exception {
        // A nonzero interval defers clearing: both notifications stay and both are scheduled.
        settings.setInterval("1");
        StatusBarNotification later = notification(1, "Lunch?", System.currentTimeMillis());
        StatusBarNotification removed = notification(2, "Dinner?", System.currentTimeMillis());
        assertTrue(kept(later));
        assertTrue(kept(removed));
        assertEquals(2, settings.getScheduledSize());

        // Removing one before its timer fires takes it off the schedule.
        service.onNotificationRemoved(removed, null);
        assertEquals(1, settings.getScheduledSize());
        // Polls up to 100 times at 50 ms, about five seconds, for the timer to clear and archive
        // the other notification.
        for (int i = 0; i < 100 && archive().length() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("Lunch?", archive().getJSONObject(0).getString("subText"));
        assertEquals(1, archive().length());
        // Only the removed one is still active: onNotificationRemoved was called directly, so the
        // shadow still lists it, and no timer cancelled it.
        assertEquals(Collections.singletonList(removed), Arrays.asList(service.getActiveNotifications()));
        // The entry that fired has left the schedule too.
        assertEquals(0, settings.getScheduledSize());
    }

    @Test
    public void cancelScheduleFromThePluginEmptiesTheSchedule() throws Exception {
        // Page launches MainActivity and its plugin; the service is built again afterwards because
        // Page resets the database helper.
        Page page = new Page();
        service = Robolectric.buildService(AppNotificationService.class).create().get();
        // An interval given as text with a unit, as the page sends it.
        settings.setInterval("2 Minutes");
        assertTrue(kept(notification(1, "Lunch?", System.currentTimeMillis())));
        assertEquals(1, settings.getScheduledSize());

        page.call("cancelSchedule");
        // Robolectric only records the service start that the plugin makes, so the test passes
        // that intent to onStartCommand itself.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals(0, settings.getScheduledSize());
    }

    @Test
    public void timeWindowDecidesAndTheActionValueTurnsItRound() {
        settings.setTimeFlag(true);
        settings.setActionValue("Clear Notifications");
        // With no hours set here, the default window covers 10:30 but not noon.
        assertFalse(kept(notification(1, "in", today(10, 30))));
        assertTrue(kept(notification(2, "out", today(12, 0))));
        // A window from 22 to 6 wraps past midnight: 23:00 and 2:00 fall inside, noon falls
        // outside.
        settings.setFromHrs(22);
        settings.setToHrs(6);
        assertFalse(kept(notification(3, "late", today(23, 0))));
        assertFalse(kept(notification(4, "early", today(2, 0))));
        assertTrue(kept(notification(5, "noon", today(12, 0))));

        // "Do not clear" inverts the window: inside is kept, outside is cleared.
        settings.setActionValue("Do not clear Notifications");
        assertTrue(kept(notification(6, "early", today(2, 0))));
        assertFalse(kept(notification(7, "noon", today(12, 0))));
    }

    @Test
    public void filterTextDecidesUnderEitherActionValue() {
        settings.setTextFlag(true);
        // Stored in upper case, yet it matches "promo" in the text, so the match ignores case.
        settings.setFilterTexts(new HashSet<>(Collections.singletonList("PROMO")));
        settings.setActionValue("Clear Notifications");
        assertFalse(kept(notification(1, "50% promo today", System.currentTimeMillis())));
        assertTrue(kept(notification(2, "Lunch?", System.currentTimeMillis())));

        // The same inversion as for the time window.
        settings.setActionValue("Do not clear Notifications");
        assertTrue(kept(notification(3, "50% promo today", System.currentTimeMillis())));
        assertFalse(kept(notification(4, "Lunch?", System.currentTimeMillis())));
    }

    @Test
    public void leavesAloneUnselectedOngoingAndToggledOff() {
        // Not in the selected list, so it stays.
        assertTrue(kept(notification("com.example.mail", 1, new Notification.Builder(app, "mail").setContentText("Hi"),
                System.currentTimeMillis())));
        // Ongoing notifications stay even when their package is selected.
        assertTrue(kept(notification(CHAT, 2, new Notification.Builder(app, "chat").setOngoing(true),
                System.currentTimeMillis())));
        // With the master toggle off, nothing is cleared.
        settings.setMToggle(false);
        assertTrue(kept(notification(3, "Lunch?", System.currentTimeMillis())));
        // Nothing that was kept is archived.
        assertEquals(0, archive().length());
    }
}
