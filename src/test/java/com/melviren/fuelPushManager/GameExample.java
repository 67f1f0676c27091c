/*
 * Drives the MyServiceTest helpers second by second and prints instead of asserting. Each loop
 * pass may raise the stop flag, advances one simulated second, and reports the notifications
 * posted in it. The loop ends once the service has stopped itself, and the final stored values
 * show what each timer had left.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, with Robolectric as the phone: stores the six timers given as
 * -Dtimers=ENERGY_MS,REMINDER,HEALTH,DAILY,WEEKLY,MONTHLY, starts MyService, sets
 * MyService.StopService after -DstopAfter=N seconds when given, and prints each notification as
 * it is posted until the service stops itself. Run with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void run() {
        MyServiceTest phone = new MyServiceTest();
        // A missing property gives the default; each entry is trimmed. A non-integer throws
        // NumberFormatException, and fewer than six values fail inside start.
        int[] timers = Arrays.stream(System.getProperty("timers", "3000,2,1,4,0,3").split(","))
                .mapToInt(timer -> Integer.parseInt(timer.trim())).toArray();
        // The default -1 never matches, because second - 1 starts at 0. With stopAfter=0 the flag
        // is set before the first tick.
        int stopAfter = Integer.getInteger("stopAfter", -1);
        MyService service = phone.start(timers);
        // The loop has no bound of its own: it ends only when the service stops itself.
        for (int second = 1; !shadowOf(service).isStoppedBySelf(); second++) {
            if (second - 1 == stopAfter) {
                MyService.StopService = true;
                System.out.println("second " + stopAfter + ": the game sets StopService");
            }
            // Only ids whose notification was posted during this tick come back, so reposts from
            // earlier seconds are not printed again.
            for (int id : phone.tick()) {
                Notification n = shadowOf(phone.notificationManager).getNotification(id);
                System.out.println("second " + second + ": notification " + id + " \""
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", a tap opens "
                        + shadowOf(n.contentIntent).getSavedIntent().getComponent().getPackageName());
            }
            // Checked after the tick, so a stop is reported in the same second as that tick.
            if (shadowOf(service).isStoppedBySelf()) System.out.println("second " + second + ": the service stopped itself");
        }
        // A key the service never wrote shows as Integer.MIN_VALUE.
        int[] left = phone.stored();
        for (int i = 0; i < left.length; i++) System.out.println(MyServiceTest.KEYS[i] + " = " + left[i]);
    }
}
