/*
 * Each broadcast first sets ShouldDisableStartupInitialize in GlobalPreferences, then branches on
 * READ_PHONE_STATE. When PermissionChecker does not report that permission as lacking, the
 * receiver starts UBSPOptimizer unless that class's running flag is already set. Otherwise it
 * posts a notification whose tap opens MainUI. On API 16 and up the notification is built with the
 * framework builder, and below that with the support-library compat builder; both use the same
 * text, icon and ids.
 */
package exa.pro.update;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import exa.pro.core.UBSPOptimizer;
import exa.pro.permission.PermissionChecker;
import exa.pro.ubs.r.MainUI;
import exa.pro.ubs.r.R;

public class UpdateReceiver extends BroadcastReceiver {
    public UpdateReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PermissionChecker permissionChecker = new PermissionChecker(context);
        String[] permissionSet = new String[] {Manifest.permission.READ_PHONE_STATE};

        PendingIntent pIntent;
        Notification.Builder notificationBuilder;
        NotificationCompat.Builder compatNotificationBuilder;
        NotificationManager notificationManager;

        // put data to SharedPreference to mark that startup initialization should be skipped
        SharedPreferences globalPrefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = globalPrefs.edit();
        // The flag is written before the permission check, so it becomes true on both branches.
        prefsEditor.putBoolean("ShouldDisableStartupInitialize", true);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // the write may finish after onReceive returns.
        prefsEditor.apply();

        if(!permissionChecker.lacksPermissions(permissionSet)) {
            // start service
            if(!UBSPOptimizer.running) {
                // startService is skipped while the running flag is set, so a broadcast that
                // arrives during a run does not send the service another start.
                Intent ubspoIntent = new Intent(context, UBSPOptimizer.class);
                ubspoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(ubspoIntent);
            }
        }
        else {
            // send notification asking for permissions (Notification.Builder.build() requires API Level 16+)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Request code 1232129 with FLAG_UPDATE_CURRENT makes repeated posts reuse one
                // PendingIntent for MainUI instead of creating new ones.
                pIntent = PendingIntent.getActivity(context, 1232129, new Intent(context, MainUI.class), PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder = new Notification.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Lacks Permissions")
                        .setContentText("Tap here to grant application permissions")
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);
                Notification notification = notificationBuilder.build(); // API Level 16 required
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 1282129 means a later post replaces the earlier notification
                // instead of adding a second one. The fresh build() still auto-cancels because the
                // builder has setAutoCancel(true).
                notificationManager.notify(1282129, notificationBuilder.build()); // API Level 16 required
            }
            else {
                pIntent = PendingIntent.getActivity(context, 1232129, new Intent(context, MainUI.class), PendingIntent.FLAG_UPDATE_CURRENT);
                // The compat builder gets the same request code, id and content, so both API paths
                // look the same to the user.
                compatNotificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Lacks Permissions")
                        .setContentText("Tap here to grant application permissions")
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);
                Notification compatNotification = compatNotificationBuilder.build();
                compatNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1282129, compatNotificationBuilder.build());
            }
        }
    }
}
