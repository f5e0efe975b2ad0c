/*
 * Tests the RanKeepOnline foreground service: its notification and channel, the away timer that
 * paused starts, and the ways the service ends. Each test calls start as the game would, then
 * builds the service from the Intent that start sent, since Robolectric starts no service by
 * itself. The controller is kept so tearDown can destroy the service and check that isRunning goes
 * false. Timers run on the paused main looper and advance only through runFor.
 */
package com.ralravik.clientgs.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RanKeepOnlineTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Application app = activity.getApplication();
    private ServiceController<RanKeepOnline> service;

    /** Starts it as the game does, then does the host's part: creates the service it asked for. */
    private RanKeepOnline start(String text, String channelName) {
        assertTrue(RanKeepOnline.start(activity, text, channelName));
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1, as the system's first start would.
        service = Robolectric.buildService(RanKeepOnline.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    @After
    public void tearDown() {
        service.destroy();
        // isRunning is static, so destroying the service must reset it, or the next test would
        // still see it running.
        assertFalse(RanKeepOnline.isRunning());
    }

    private static void runFor(long millis) {
        // Moves the main looper's clock forward by millis and runs everything due by then, so the
        // away delay passes without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startShowsOneLowImportanceNotification() {
        start("Still here", "Away time");

        assertTrue(RanKeepOnline.isRunning());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted: the foreground one.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification note = shadowOf(manager).getAllNotifications().get(0);
        // The title is fixed; only the text comes from the caller.
        assertEquals("Client GS", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Still here", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationChannel channel = manager.getNotificationChannel(note.getChannelId());
        assertEquals("ran_keep_online", channel.getId());
        assertEquals("Away time", channel.getName().toString());
        // The channel id is fixed, while its name comes from the second argument; low importance
        // means the notification makes no sound.
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void emptyTextAndChannelNameFallBackToTheDefaults() {
        // Covers both kinds of missing input: an empty string for the text and null for the
        // channel name.
        start("", null);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Online."));
        assertEquals("Online while away", manager.getNotificationChannel("ran_keep_online").getName().toString());
    }

    @Test
    public void pauseStopsItWhenTheAwayTimeRunsOut() {
        RanKeepOnline svc = start("", "");
        // timeUpCount is static and shared across tests, so the checks count from this value.
        int before = RanKeepOnline.timeUpCount();

        RanKeepOnline.paused(true, 2);
        // With an away time of 2, 1900 ms is still short of the 2000 ms timer. The next 100 ms
        // reaches it, so the count rises by one and the service stops itself.
        runFor(1900);
        assertEquals(before, RanKeepOnline.timeUpCount());
        assertFalse(shadowOf(svc).isStoppedBySelf());
        runFor(100);
        assertEquals(before + 1, RanKeepOnline.timeUpCount());
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void resumeCancelsTheAwayTimer() {
        RanKeepOnline svc = start("", "");
        int before = RanKeepOnline.timeUpCount();

        RanKeepOnline.paused(true, 1);
        // Resuming before any time passes must cancel the pending timer; 5000 ms is well past the
        // one second it would have taken.
        RanKeepOnline.paused(false, 1);
        runFor(5000);
        assertEquals(before, RanKeepOnline.timeUpCount());
        assertFalse(shadowOf(svc).isStoppedBySelf());
        assertTrue(RanKeepOnline.isRunning());
    }

    @Test
    public void swipingTheTaskAwayOrStopEndsIt() {
        RanKeepOnline svc = start("", "");

        // Removing the task must stop the service from inside, seen as a stopSelf. stop below goes
        // through the Context instead and shows up as a stopped-service Intent.
        svc.onTaskRemoved(new Intent());
        assertTrue(shadowOf(svc).isStoppedBySelf());

        RanKeepOnline.stop(activity);
        assertEquals(RanKeepOnline.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
