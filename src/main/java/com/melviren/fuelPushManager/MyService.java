/*
 * Runs a background countdown that ticks once a second on a Handler, decrementing six timers kept
 * in the "TimeToNotify" preferences and posting a notification for each one as it runs out.
 * onCreate schedules the first tick. Each tick loads the stored values while isServiceActive is
 * false, writes every decremented value back, and reposts itself until all timers are past their
 * window. Other code can set the static StopService flag, which the next tick turns into clearing
 * the stored timers and stopping. showPush builds each notification with a launch intent for the
 * package in PackageName.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends  Service {
    public static String EnergyText;
    public static String ReminderText;
    public static boolean isServiceActive=false;
    public static boolean StopService=false;
    /**
     * The energy counter is in milliseconds and drops 1000 per tick; the other five count seconds
     * and drop 1 per tick.
     */
    int energyPushTimeLeft,reminderTimeLeft,healthTimeLeft,dailyTimeLeft,weeklyTimeLeft,monthlyTimeLeft;
    public final String PackageName="com.gs.jailbreak.amazingstickman";

    // Need handler for callbacks to the UI thread
    private final Handler mHandler = new Handler();

    // Create runnable for posting
    Runnable mUpdateTime = new Runnable() {
        public void run() {

            try {
                updateTime();
            } catch (Exception e) {
                // An exception in a tick stops the service; if it is thrown before the postDelayed
                // at the end of updateTime, no further tick is queued.
                stopSelf();

            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isServiceActive=false;
        StopService=false;
        // Removes any queued tick so only one chain of ticks runs, then posts the first one a
        // second later.
        stopTimer();
        Log.e("", " Service Start");
        mHandler.postDelayed(mUpdateTime, 1000);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The next tick reloads the timers, so one the game has just stored is counted from.
        isServiceActive=false;
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and reloads the stored timers.
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        // Cancels the queued tick so the runnable does not fire after the service is destroyed.
        stopTimer();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    void showPush(CharSequence title, CharSequence text, int ID) {
        Log.e("showPush", title.toString());

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int icon;
        Resources resources = getResources();
        try {
            // Uses the target package's own icon; if that package is not found, it falls back to a
            // drawable named app_icon looked up in it, which getIdentifier returns as 0 when
            // absent.
            ApplicationInfo info = getPackageManager().getApplicationInfo(PackageName, 0);
            icon=info.icon;
        } catch (PackageManager.NameNotFoundException e) {
            String iconName = "app_icon";
            icon = resources.getIdentifier(iconName, "drawable", PackageName);
            e.printStackTrace();
        }

        long when = System.currentTimeMillis(); // notification time

        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
        // The notification ID doubles as the request code, so each of the six notifications keeps
        // its own PendingIntent, and FLAG_CANCEL_CURRENT replaces an older one with the same ID.
        PendingIntent contentIntent = PendingIntent.getActivity(this, ID, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new Notification(icon, title, when);
        notification.setLatestEventInfo(this, title, text, contentIntent);

        // Tapping dismisses the notification; sound and vibration use the device defaults.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // Notifying with the same ID replaces an earlier notification for that timer rather than
        // stacking a new one.
        if (mNotificationManager != null)
            mNotificationManager.notify(ID, notification);
    }

    public void stopTimer() {

        try {
            mHandler.removeCallbacks(mUpdateTime);
        } catch (Exception e) {

        }
    }

    // Counts all stored timers down once a second, notifies when one runs out and stops when all have expired
    void updateTime() {
        Log.e("", " timer started ");
        // A stop request sets every stored timer just past its run-out before stopping, so the next
        // start neither resumes old countdowns nor notifies for them.
        if (StopService) {
            mHandler.removeCallbacks(mUpdateTime);
            Log.e("", " pause service called");
            SharedPreferences pref = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("TimeInMilis", -1000);
            editor.commit();
            editor.putInt("ReminderCallDuration", -1);
            editor.commit();
            editor.putInt("healthTimer", -1);
            editor.commit();
            editor.putInt("dailyLeaderBoardTimer", -1);
            editor.commit();
            editor.putInt("weaklyLeaderBoardTimer", -1);
            editor.commit();
            editor.putInt("MonthlyLeaderBoardTimer", -1);
            editor.commit();
            isServiceActive =false;
            stopSelf();

        }
        else {
            // Stored values are read only on the first tick after onCreate or onStartCommand resets
            // this flag. After that the in-memory counters are the source of truth.
            if(!isServiceActive){
                isServiceActive=true;
                SharedPreferences pref = getSharedPreferences("TimeToNotify", MODE_PRIVATE);
                // A missing key reads as 0, so that timer's first tick lands at -1000 or -1 and
                // notifies at once.
                int energy = pref.getInt("TimeInMilis", 0);
                Log.e("", " energyPushTime = " + energy);
                int timeReminder = pref.getInt("ReminderCallDuration", 0);
                Log.e("", " timeReminder = " + timeReminder);
                energyPushTimeLeft = energy;
                reminderTimeLeft = timeReminder;

                healthTimeLeft = pref.getInt("healthTimer", 0);
                dailyTimeLeft = pref.getInt("dailyLeaderBoardTimer", 0);
                weeklyTimeLeft = pref.getInt("weaklyLeaderBoardTimer", 0);
                monthlyTimeLeft = pref.getInt("MonthlyLeaderBoardTimer", 0);
            }

            energyPushTimeLeft=energyPushTimeLeft-1000;
            Log.e("", energyPushTimeLeft + "");
            SharedPreferences pref = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Each value is written back on every tick, so a restarted service resumes from the
            // last second counted rather than from the original duration.
            editor.putInt("TimeInMilis", energyPushTimeLeft);
            editor.commit();
            reminderTimeLeft=reminderTimeLeft-1;
            Log.e("", reminderTimeLeft+"");
            editor.putInt("ReminderCallDuration", reminderTimeLeft);
            editor.commit();
            healthTimeLeft = healthTimeLeft - 1;
            Log.e("Health Time Left", healthTimeLeft + "");
            editor.putInt("healthTimer", healthTimeLeft);
            editor.commit();

            dailyTimeLeft = dailyTimeLeft - 1;
            Log.e("Daily Time Left", dailyTimeLeft + "");
            editor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
            editor.commit();

            weeklyTimeLeft = weeklyTimeLeft - 1;
            Log.e("Weekly Time Left", weeklyTimeLeft + "");
            editor.putInt("weaklyLeaderBoardTimer", weeklyTimeLeft);
            editor.commit();

            monthlyTimeLeft = monthlyTimeLeft - 1;
            Log.e("Monthly Time Left", monthlyTimeLeft + "");
            editor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
            editor.commit();

            // Each window spans exactly one tick. Energy at 500 goes to -500 and notifies once,
            // and the following -1500 falls outside. The reminder goes from 1 to 0, then to -1 and
            // notifies, and the later -2 does not.
            if(energyPushTimeLeft < 0 && energyPushTimeLeft>=-1000){
                showPush("Energy is Full","Your Energy is full. Time to escape from prison.",1);
            }
            if (reminderTimeLeft < 0 && reminderTimeLeft >= -1) {

                showPush("Come Back!", "Come on. You just need few more hints and you will be free.", 2);
            }
            if (healthTimeLeft < 0 && healthTimeLeft >= -1) {
                showPush("Your purchase is complete", "Your purchase is complete", 3);
            }

            if (dailyTimeLeft < 0 && dailyTimeLeft >= -1) {
                showPush("Your upgrade is complete", "Your upgrade is complete", 4);
            }

            if (weeklyTimeLeft < 0 && weeklyTimeLeft >= -1) {
                showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);
            }

            if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1) {
                showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
            }

            // A timer that has just notified still sits inside its window (-1, or -1000 up to -1
            // for energy), so ticking continues at least once more. The service stops only when
            // all six are past their windows; otherwise the next tick is posted a second later.
            if(monthlyTimeLeft<-1 && weeklyTimeLeft<-1 && dailyTimeLeft<-1 && healthTimeLeft<-1
                    && reminderTimeLeft<-1 && energyPushTimeLeft<-1000){
                Log.e("", " Stopping Service " );
                stopSelf();
            }else{
                mHandler.postDelayed(mUpdateTime, 1000);
            }
        }
    }

}
