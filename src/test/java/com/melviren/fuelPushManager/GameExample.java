package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences pref = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
        String[] timers = System.getProperty("timers", "3000,2,1,4,0,3").split(",");
        SharedPreferences.Editor editor = pref.edit();
        for (int i = 0; i < MyServiceTest.KEYS.length; i++) editor.putInt(MyServiceTest.KEYS[i], Integer.parseInt(timers[i].trim()));
        editor.commit();
        int stopAfter = Integer.getInteger("stopAfter", -1);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        for (int second = 1; !shadowOf(service).isStoppedBySelf(); second++) {
            if (second - 1 == stopAfter) {
                MyService.StopService = true;
                System.out.println("second " + stopAfter + ": the game sets StopService");
            }
            long before = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            for (int id = 1; id <= 6; id++) {
                Notification n = shadowOf(notificationManager).getNotification(id);
                if (n != null && n.when > before) {
                    System.out.println("second " + second + ": notification " + id + " \""
                            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", a tap opens "
                            + shadowOf(n.contentIntent).getSavedIntent().getComponent().getPackageName());
                }
            }
            if (shadowOf(service).isStoppedBySelf()) System.out.println("second " + second + ": the service stopped itself");
        }
        for (String key : MyServiceTest.KEYS) System.out.println(key + " = " + pref.getInt(key, 0));
    }
}
