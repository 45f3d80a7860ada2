/*
 * Checks the water reminder that RalroNexService posts as a notification. Each test shifts the
 * default time zone so local time is a chosen hour, gives a user a day's drinks on the stub cloud,
 * creates the service and reads what it posts. The service's first run comes about 10 s after
 * creation, so tests either poll up to 30 s for a notification or sleep past that run and expect
 * none. localHour changes the zone for the whole process, so the zone is saved per test and
 * restored after it.
 */
package com.sg.ralronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sg.ralronex.ui.activity.StartActivity;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/**
 * The first notification of a run takes seconds longer (its classes load), so the cases that expect
 * none run after one was posted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReminderTest extends AppTestCase {

    /**
     * Captured when JUnit builds the instance for each test, before localHour changes the zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Local time becomes about hour:xx now, through a fixed GMT offset. */
    private static void localHour(int hour) {
        int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // The offset is hour minus the UTC hour, brought into -12 to 11: at 20:00 UTC, hour 18
        // gives floorMod(10, 24) - 12 = -2, and 20 - 2 is 18; at 03:00 UTC it gives -9, and 3 - 9
        // wraps to 18.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(hour - utc + 12, 24) - 12)));
    }

    private static String userWhoDrank(int... drinks) {
        String mac = signInWithDispenser("厨房");
        putUser(mac, 0, user("小明", 65, 1));
        for (int ml : drinks) {
            // Each drink is logged at the current time, so it counts toward today.
            StubServers.cloud().drink(mac, 1, ml, System.currentTimeMillis());
        }
        return mac;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the one notification posted at the service's first run (10 s after it starts). */
    private static String notificationText() {
        // Polls every 50 ms for at most 30 s, then requires exactly one notification.
        long end = System.currentTimeMillis() + 30000;
        while (notifications().isEmpty() && System.currentTimeMillis() < end) {
            sleep(50);
        }
        assertEquals(1, notifications().size());
        return shadowOf(notifications().get(0)).getContentText().toString();
    }

    /** Nothing is posted by the service's first run, 10 s after it starts. */
    private static void assertNothingAtFirstRun() {
        // 11 s leaves a second past the first run at 10 s.
        sleep(11000);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void afterFourTheLauncherServiceTellsHowMuchIsLeft() {
        localHour(18);
        userWhoDrank(500, 700);
        Robolectric.buildActivity(StartActivity.class).setup();
        // Robolectric only records the service start, so the test creates the service from that
        // intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RalroNexService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RalroNexService.class, started).create();
        // Against the 3000 ml goal, 500 + 700 = 1200 ml drunk leaves 1800 ml, which is 60%.
        assertEquals("您的今日饮水量尚有60%未完成,还需饮水:1800ml", notificationText());
    }

    @Test
    public void anErrorAnswerIsAskedAgainAtTheNextRun() {
        localHour(18);
        String mac = userWhoDrank(500, 700);
        SharedPreferences prefs = app().getSharedPreferences("water", Context.MODE_PRIVATE);
        String saved = prefs.getString("session", null);
        // With twelve zeros in place of mac in the saved session, the first run posts nothing
        // within 15 s; restoring the session lets a later run within the next 50 s post.
        prefs.edit().putString("session", saved.replace(mac, "000000000000")).commit();
        Robolectric.buildService(RalroNexService.class).create();
        sleep(15000);
        assertTrue(notifications().isEmpty());
        prefs.edit().putString("session", saved).commit();
        sleep(50000);
        assertEquals("您的今日饮水量尚有60%未完成,还需饮水:1800ml", notificationText());
    }

    @Test
    public void atTheGoalItSaysDoneAndOnlyOnceADay() {
        localHour(18);
        // 1800 + 1200 reaches the 3000 ml goal exactly.
        userWhoDrank(1800, 1200);
        Robolectric.buildService(RalroNexService.class).create();
        assertEquals("您的今日饮水量已经完成,当前饮水量:3000ml", notificationText());

        notificationManager().cancelAll();
        // A second service created the same day must post nothing at its first run.
        Robolectric.buildService(RalroNexService.class).create();
        assertNothingAtFirstRun();
    }

    @Test
    public void beforeFourNothingIsPosted() {
        localHour(10);
        userWhoDrank(500);
        Robolectric.buildService(RalroNexService.class).create();
        assertNothingAtFirstRun();
    }

    @Test
    public void destroyedServicePostsNothing() {
        localHour(18);
        userWhoDrank(500);
        // Destroyed at once, so before its first run at 10 s.
        Robolectric.buildService(RalroNexService.class).create().destroy();
        assertNothingAtFirstRun();
    }
}
