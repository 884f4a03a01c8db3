/*
 * Keeps a Smart Sync timer cycle going with AlarmManager. scheduleSync turns global auto-sync on
 * and arms a one-shot wake-up alarm whose broadcast comes back to this class after the delay
 * picked in preferences, and cancelSync drops that pending alarm. When the alarm fires, onReceive
 * reloads the preferences. With READ_PHONE_STATE and SmartSync on, it calls
 * SmartSyncProcessor_Disable's scheduleSync; without the permission it stops UBSPOptimizer
 * instead. Both methods build the same PendingIntent from this class and request code 1110999,
 * which lets cancelSync find the alarm that scheduleSync set.
 */
package app.power.processor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import exa.pro.core.UBSPOptimizer;
import exa.pro.permission.PermissionChecker;

public class SmartSyncProcessor_Enable extends BroadcastReceiver {
    /**
     * Working fields are reassigned inside each method before use, so values from an earlier call
     * are never read.
     */
    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    SharedPreferences preferences;
    boolean smartSyncEnabled;
    int syncTimerIndex;
    Intent serviceIntent;
    PermissionChecker permissionChecker;
    SmartSyncProcessor_Disable disableReceiver;

    /**
     * Same running-service lookup as in PowerStateReceiver: it matches by class name over an
     * uncapped list, which from Android 8.0 holds only this app's own services.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing unless SmartSync is on. The alarm time is wall-clock now plus the chosen delay,
     * so index 8 gives 7,200,000 ms, two hours ahead. An index outside 0 to 12 arms no alarm but
     * still turns master sync on.
     */
    public void scheduleSync(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        serviceIntent = new Intent(context, SmartSyncProcessor_Enable.class);
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once. The fixed request code and
        // explicit component make every call here and in cancelSync resolve to the same
        // PendingIntent, and setting an alarm with an equal PendingIntent replaces the earlier
        // alarm rather than adding a second one.
        pendingIntent = PendingIntent.getBroadcast(context, 1110999, serviceIntent, PendingIntent.FLAG_ONE_SHOT);

        // The file name and keys are shared with the other receivers in this package.
        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        smartSyncEnabled = preferences.getBoolean("SmartSync", false);
        // Read with a default of 0, so a missing key means the 5-minute delay.
        syncTimerIndex = preferences.getInt("SmartSyncTimer2", 0);

        // Timer index selects the delay: 5, 10, 15, 20, 25, 30, 45 minutes, then 1 to 6 hours
        if (smartSyncEnabled && pendingIntent != null) {
            // Android 6.0 and later use setExactAndAllowWhileIdle so the alarm still fires in
            // Doze; 4.4 to 5.1 need setExact because set became inexact there; older releases
            // deliver set exactly. RTC_WAKEUP ties the time to the wall clock and wakes the
            // device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (syncTimerIndex == 0) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, pendingIntent);
                if (syncTimerIndex == 1) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000, pendingIntent);
                if (syncTimerIndex == 2) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900000, pendingIntent);
                if (syncTimerIndex == 3) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1200000, pendingIntent);
                if (syncTimerIndex == 4) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500000, pendingIntent);
                if (syncTimerIndex == 5) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1800000, pendingIntent);
                // Example from the table: index 6 adds 2,700,000 ms, which is 45 minutes.
                if (syncTimerIndex == 6) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2700000, pendingIntent);
                if (syncTimerIndex == 7) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, pendingIntent);
                if (syncTimerIndex == 8) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 7200000, pendingIntent);
                if (syncTimerIndex == 9) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10800000, pendingIntent);
                if (syncTimerIndex == 10) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 14400000, pendingIntent);
                if (syncTimerIndex == 11) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 18000000, pendingIntent);
                if (syncTimerIndex == 12) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 21600000, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (syncTimerIndex == 0) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, pendingIntent);
                if (syncTimerIndex == 1) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000, pendingIntent);
                if (syncTimerIndex == 2) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900000, pendingIntent);
                if (syncTimerIndex == 3) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1200000, pendingIntent);
                if (syncTimerIndex == 4) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500000, pendingIntent);
                if (syncTimerIndex == 5) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1800000, pendingIntent);
                if (syncTimerIndex == 6) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2700000, pendingIntent);
                if (syncTimerIndex == 7) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, pendingIntent);
                if (syncTimerIndex == 8) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 7200000, pendingIntent);
                if (syncTimerIndex == 9) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10800000, pendingIntent);
                if (syncTimerIndex == 10) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 14400000, pendingIntent);
                if (syncTimerIndex == 11) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 18000000, pendingIntent);
                if (syncTimerIndex == 12) alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 21600000, pendingIntent);
            } else {
                if (syncTimerIndex == 0) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, pendingIntent);
                if (syncTimerIndex == 1) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000, pendingIntent);
                if (syncTimerIndex == 2) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900000, pendingIntent);
                if (syncTimerIndex == 3) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1200000, pendingIntent);
                if (syncTimerIndex == 4) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500000, pendingIntent);
                if (syncTimerIndex == 5) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1800000, pendingIntent);
                if (syncTimerIndex == 6) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2700000, pendingIntent);
                if (syncTimerIndex == 7) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, pendingIntent);
                if (syncTimerIndex == 8) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 7200000, pendingIntent);
                if (syncTimerIndex == 9) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10800000, pendingIntent);
                if (syncTimerIndex == 10) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 14400000, pendingIntent);
                if (syncTimerIndex == 11) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 18000000, pendingIntent);
                if (syncTimerIndex == 12) alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 21600000, pendingIntent);
            }

            // Global auto-sync is switched on only if it is off, and only while SmartSync is
            // enabled; this static call needs the WRITE_SYNC_SETTINGS permission.
            if (!ContentResolver.getMasterSyncAutomatically()) {
                ContentResolver.setMasterSyncAutomatically(true);
            }
        }
    }

    /**
     * Rebuilds the PendingIntent with the same component and request code so it equals the one
     * scheduleSync used, then cancels it so the alarm can no longer deliver its broadcast. If
     * nothing was scheduled, getBroadcast creates a fresh PendingIntent and cancelling it has no
     * wider effect.
     */
    public void cancelSync(Context context) {
        Intent serviceIntent = new Intent(context, SmartSyncProcessor_Enable.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1110999, serviceIntent, PendingIntent.FLAG_ONE_SHOT);

        pendingIntent.cancel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new Disable receiver object is made on each broadcast just to call its scheduleSync.
        permissionChecker = new PermissionChecker(context);
        disableReceiver = new SmartSyncProcessor_Disable();
        final String[] phonePermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

        // Re-reads the settings because this runs when the alarm fires, possibly long after
        // scheduleSync, and the user may have turned SmartSync off in the meantime; in that case,
        // with the permission held, nothing is scheduled from here.
        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        smartSyncEnabled = preferences.getBoolean("SmartSync", false);
        syncTimerIndex = preferences.getInt("SmartSyncTimer2", 0);

        // Without READ_PHONE_STATE, only UBSPOptimizer is stopped and no new alarm is armed
        // here; with it and with SmartSync on, the disable side is scheduled instead.
        if (permissionChecker.lacksPermissions(phonePermissions)) {
            // Only a running optimizer is stopped; no alarm is armed and master sync is left as it
            // is.
            if (isServiceRunning(UBSPOptimizer.class, context)) {
                Intent optimizerService = new Intent(context, UBSPOptimizer.class);
                context.stopService(optimizerService);
            }
        } else {
            if (smartSyncEnabled) disableReceiver.scheduleSync(context);
        }
    }
}
