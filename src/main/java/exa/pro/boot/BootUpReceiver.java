/*
 * Boot-time receiver that checks the phone-state permission. When it is granted, the receiver
 * clears a startup flag in private preferences and starts two services. Otherwise it posts a
 * tappable notification that opens the main screen, using the platform builder on Jelly Bean and
 * later and the support builder below that. Both notification paths use the same request code and
 * notification id, so a repeated notice replaces the earlier one rather than stacking.
 */
package exa.pro.boot;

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
import exa.pro.worker.ROMOptimize;

public class BootUpReceiver extends BroadcastReceiver {

    /**
     * Overwritten with the context of each broadcast on every onReceive call.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        // lacksPermission is negated, so the services start only when the permission is already
        // held.
        if (!new PermissionChecker(context).lacksPermission(Manifest.permission.READ_PHONE_STATE)) {
            // Get the SharedPreferences for the App then set the MODE_PRIVATE option
            SharedPreferences preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
            // Resets the flag to false on each boot where the permission is held; apply writes in
            // the background, so the receiver does not block on disk.
            SharedPreferences.Editor editor = preferences.edit();
            // put boolean value to false
            editor.putBoolean("ShouldDisableStartupInitialize", false);
            // Apply the new values's changes for the SharedPreferences
            editor.apply();

            // Start helper services
            Intent optimizerService = new Intent(context, UBSPOptimizer.class);
            optimizerService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started before the second service, though both starts are asynchronous requests to
            // the system.
            context.startService(optimizerService);

            // Start services which intend to do some job on boot up
            Intent romOptimizeService = new Intent(context, ROMOptimize.class);
            optimizerService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(romOptimizeService);

        } else {
            // The platform Notification.Builder.build call exists only from Jelly Bean on, so
            // older versions need the compatibility builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //Create PendingIntent for notification
                PendingIntent pendingIntentDevice = PendingIntent.getActivity(context,
                        1232129, new Intent(context, MainUI.class), PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder notifyBuilder = new Notification.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Lacks Permissions")
                        .setContentText("Tap here to grant application permissions")
                        .setContentIntent(pendingIntentDevice)
                        .setAutoCancel(true);

                // setAutoCancel above already sets this flag on the notification that build
                // produces.
                notifyBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Send new notification to notify user
                notificationManager.notify(1282129, notifyBuilder.build());
            } else {
                PendingIntent pendingIntentDevice = PendingIntent.getActivity(context,
                        1232129, new Intent(context, MainUI.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // The support library builder gives the same tap-to-open, auto-dismissing notice
                // on versions before Jelly Bean.
                NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Lacks Permissions")
                        .setContentText("Tap here to grant application permissions")
                        .setContentIntent(pendingIntentDevice)
                        .setAutoCancel(true);

                notifyBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Reuses id 1282129, so a later boot without the permission updates this notice
                // instead of adding another.
                notificationManager.notify(1282129, notifyBuilder.build());
            }
        }
    }
}
