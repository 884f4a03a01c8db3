/*
 * Starts the application hibernator service when the screen turns off. It does not start it while
 * a call is active, when the screen is already back on, or when the hibernator instance check
 * reports it running. The receiver hears only ACTION_SCREEN_OFF, and only after register() is
 * called on the constructor's context; unregister() removes it.
 */
package app.power.processor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

import exa.pro.worker.ApplicationHibernatorIntentService;

public class ScreenOffReceiver extends BroadcastReceiver {
    Context context;
    IntentFilter filter;
    PowerManager powerManager;
    AudioManager audioManager;
    ApplicationHibernatorIntentService hibernatorService;

    boolean screenOn;

    public ScreenOffReceiver(Context context) {
        this.context = context;

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    public void register() {
        this.context.registerReceiver(this, filter);
    }

    public void unregister() {
        this.context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        hibernatorService = new ApplicationHibernatorIntentService();
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Re-reads the screen state because the screen may be on again by the time the broadcast
        // is handled; isInteractive exists from API 20.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) screenOn = powerManager.isInteractive();
        else screenOn = powerManager.isScreenOn();
        // running is an instance field, so the new instance made above, used only for this check,
        // reads its initial false.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) &&
                audioManager.getMode() != AudioManager.MODE_IN_CALL &&
                !screenOn &&
                !hibernatorService.running) {
            // Started as a plain service each time the conditions hold; an active phone call
            // (MODE_IN_CALL) suppresses it.
            Intent serviceIntent = new Intent(context, ApplicationHibernatorIntentService.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startService(serviceIntent);
        }
    }
}
