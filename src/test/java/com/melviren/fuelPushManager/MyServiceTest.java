/*
 * Tests the countdown service under Robolectric. start writes the six timers into the
 * "TimeToNotify" preferences and starts the service. tick runs one simulated second of the main
 * looper and reports the notification ids posted during it, and stored reads back what the service
 * wrote. Each test calls start first, since the service reads the preferences when it starts, then
 * alternates ticks with checks on notifications, preferences and self-stop.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * The order matches the arguments of start and the values of stored. The first test's schedule
     * shows that the notification for KEYS[i] has id i + 1.
     */
    static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
            "dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
    final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    MyService start(int... timers) {
        SharedPreferences.Editor editor = pref.edit();
        // At least six values are needed, and extra ones are ignored. commit writes synchronously,
        // so the values are in place before the service reads them on start.
        for (int i = 0; i < KEYS.length; i++) editor.putInt(KEYS[i], timers[i]);
        editor.commit();
        // Flags 0 and start id 1 stand for an ordinary first start.
        return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
    }

    int[] stored() {
        int[] values = new int[KEYS.length];
        // Integer.MIN_VALUE marks a key the preferences do not hold.
        for (int i = 0; i < KEYS.length; i++) values[i] = pref.getInt(KEYS[i], Integer.MIN_VALUE);
        return values;
    }

    /** Advances the clock one second and returns the ids of the notifications posted in it. */
    List<Integer> tick() {
        // Read before advancing the clock, so anything posted during this second carries a later
        // when.
        long before = System.currentTimeMillis();
        // Runs the main-looper tasks due within the next second, which include the service's next
        // countdown step.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        List<Integer> ids = new ArrayList<>();
        for (int id = 1; id <= 6; id++) {
            Notification notification = shadowOf(notificationManager).getNotification(id);
            // getNotification returns the latest notification for that id, so the when filter
            // drops ones posted in earlier seconds.
            if (notification != null && notification.when > before) ids.add(id);
        }
        return ids;
    }

    @Test
    public void notifiesEachTimerOnceAtItsTickAndStopsItselfOnceAllArePast() throws Exception {
        MyService service = start(3000, 2, 1, 4, 0, 3);
        // A timer stored as v posts at tick v + 1, with energy counted in 1000 ms steps. The 0 (id
        // 5) posts at second 1, while 3000 ms and 3 (ids 1 and 6) post together at second 4. The 4
        // posts at second 5, and second 6 posts nothing.
        List<List<Integer>> expected = List.of(List.of(5), List.of(3), List.of(2), List.of(1, 6), List.of(4), List.of());
        for (int second = 1; second <= 6; second++) {
            // Checked before every tick, including the sixth, so the service stops only during the
            // tick after its last post.
            assertFalse("stopped before second " + second, shadowOf(service).isStoppedBySelf());
            assertEquals("posted at second " + second, expected.get(second - 1), tick());
        }
        assertTrue(shadowOf(service).isStoppedBySelf());

        String[] texts = {"Energy is Full", "Your Energy is full. Time to escape from prison.",
                "Come Back!", "Come on. You just need few more hints and you will be free.",
                "Your purchase is complete", "Your purchase is complete",
                "Your upgrade is complete", "Your upgrade is complete",
                "Weekly competition has ended", "Click to Claim Your Rewards",
                "Monthly competition has ended", "Click to Claim Your Rewards"};
        int appIcon = context.getPackageManager().getApplicationInfo(service.PackageName, 0).icon;
        // A zero icon would let the per-notification icon check below pass even if no icon were
        // set.
        assertNotEquals(0, appIcon);
        for (int id = 1; id <= 6; id++) {
            Notification notification = shadowOf(notificationManager).getNotification(id);
            // For id n, the title is at index 2n-2 and the text at 2n-1 (id 1 uses indexes 0 and
            // 1).
            assertEquals(texts[2 * id - 2], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(texts[2 * id - 1], notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(appIcon, notification.icon);
            // Masked, because other flags may be set as well.
            assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
            assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
            assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
            assertEquals(new ComponentName(service.PackageName, "android.app.Activity"),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        }
    }

    @Test
    public void writesWhatIsLeftEachTickAndAStartOrRecreatedServiceResumesFromIt() {
        MyService first = start(10000, 10, 10, 10, 10, 10);
        tick();
        tick();
        // After two ticks, 10000 ms becomes 8000 and each 10 becomes 8.
        assertArrayEquals(new int[] {8000, 8, 8, 8, 8, 8}, stored());

        // The game stores a new health timer and starts the running service again.
        pref.edit().putInt("healthTimer", 20).commit();
        // A null intent with start id 2, as when the system restarts a sticky service.
        assertEquals(Service.START_STICKY, first.onStartCommand(null, 0, 2));
        tick();
        // Health is reread from the preferences, so 20 becomes 19. The others drop from 8 to 7, a
        // single step rather than two, so restarting did not queue a second countdown.
        assertArrayEquals(new int[] {7000, 7, 19, 7, 7, 7}, stored());

        // The process dies, and its queued tick with it; the system creates the service again.
        first.stopTimer();
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        tick();
        // The new instance resumes from the stored 7000, 7 and 19.
        assertArrayEquals(new int[] {6000, 6, 18, 6, 6, 6}, stored());
    }

    @Test
    public void aStopRequestEndsEveryTimerAndStopsAndALaterStartRunsOnlyTheNewOnes() {
        MyService service = start(10000, 10, 10, 10, 10, 10);
        tick();
        MyService.StopService = true;
        tick();
        // After one tick every value is 9 (9000 for energy). The stop request then writes -1 to
        // each, and -1000 for energy.
        assertArrayEquals(new int[] {-1000, -1, -1, -1, -1, -1}, stored());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(MyService.isServiceActive);
        // Duration.ZERO means nothing is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // The game starts it again with only the health timer set: the others stay quiet.
        pref.edit().putInt("healthTimer", 5).commit();
        MyService again = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        // Timers that are already negative do not post again. They keep counting down (-1 to -2,
        // -1000 to -2000) while health goes from 5 to 4, so the service keeps running.
        assertEquals(List.of(), tick());
        assertArrayEquals(new int[] {-2000, -2, 4, -2, -2, -2}, stored());
        assertFalse(shadowOf(again).isStoppedBySelf());
    }
}
