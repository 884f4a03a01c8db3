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

/**
 * The mirror of SmartSyncProcessor_Enable: it turns master sync off for the SmartSyncTimer delay
 * through its own one-shot alarm, and on each firing hands back to the enable side.
 */
public class SmartSyncProcessor_Disable extends BroadcastReceiver {
    /**
     * The delays that a timer index selects, the same 13 as SmartSyncProcessor_Enable's: 5, 10,
     * 15, 20, 25, 30, 45 minutes, then 1 to 6 hours.
     */
    static final long[] SYNC_DELAYS = {300000, 600000, 900000, 1200000, 1500000, 1800000, 2700000,
            3600000, 7200000, 10800000, 14400000, 18000000, 21600000};

    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    SharedPreferences preferences;
    boolean smartSyncEnabled;
    int syncTimerIndex;
    Intent serviceIntent;
    PermissionChecker permissionChecker;
    SmartSyncProcessor_Enable enableReceiver;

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
     * Arms a single alarm back to this receiver after the SmartSyncTimer delay and turns master
     * sync off for that time. Its request code differs from the enable side's, so each side
     * cancels only its own alarm.
     */
    public void scheduleSync(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        serviceIntent = new Intent(context, SmartSyncProcessor_Disable.class);
        pendingIntent = PendingIntent.getBroadcast(context, 1110998, serviceIntent, PendingIntent.FLAG_ONE_SHOT);

        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        smartSyncEnabled = preferences.getBoolean("SmartSync", false);
        syncTimerIndex = preferences.getInt("SmartSyncTimer", 0);

        // As on the enable side, an index outside the table arms nothing.
        if (smartSyncEnabled && pendingIntent != null && syncTimerIndex >= 0 && syncTimerIndex < SYNC_DELAYS.length) {
            long triggerAt = System.currentTimeMillis() + SYNC_DELAYS[syncTimerIndex];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            }

            if (ContentResolver.getMasterSyncAutomatically()) {
                ContentResolver.setMasterSyncAutomatically(false);
            }
        }
    }

    public void cancelSync(Context context) {
        Intent serviceIntent = new Intent(context, SmartSyncProcessor_Disable.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1110998, serviceIntent, PendingIntent.FLAG_ONE_SHOT);

        pendingIntent.cancel();
    }

    /**
     * Runs each time the alarm fires: lacking the phone-state permission it stops UBSPOptimizer,
     * as the enable side does; otherwise, while SmartSync is on, the enable side is scheduled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        permissionChecker = new PermissionChecker(context);
        enableReceiver = new SmartSyncProcessor_Enable();
        final String[] phonePermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        smartSyncEnabled = preferences.getBoolean("SmartSync", false);

        if (permissionChecker.lacksPermissions(phonePermissions)) {
            if (isServiceRunning(UBSPOptimizer.class, context)) {
                context.stopService(new Intent(context, UBSPOptimizer.class));
            }
        } else {
            if (smartSyncEnabled) enableReceiver.scheduleSync(context);
        }
    }
}
