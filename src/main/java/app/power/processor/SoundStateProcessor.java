package app.power.processor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Runtime-registered receiver for unlock. While SmartSound is on, it gives back the system and
 * notification sounds that PowerStateReceiver2 turned down at screen-off, each only when its
 * MuteSystemSound or MuteNotificationSound option is set.
 */
public class SoundStateProcessor extends BroadcastReceiver {
    Context context;
    IntentFilter filter;
    AudioManager audioManager;
    SharedPreferences preferences;

    boolean smartSound;
    boolean muteSystemSound;
    boolean muteNotificationSound;

    /**
     * ACTION_USER_PRESENT reaches only receivers registered at runtime, so register must be
     * called on a live context.
     */
    public SoundStateProcessor(Context context) {
        this.context = context;

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
    }

    public void register() {
        this.context.registerReceiver(this, filter);
    }

    public void unregister() {
        this.context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        smartSound = preferences.getBoolean("SmartSound", false);
        muteSystemSound = preferences.getBoolean("MuteSystemSound", false);
        muteNotificationSound = preferences.getBoolean("MuteNotificationSound", false);

        if (smartSound) {
            // Same grant rule as the screen-off path that turned the streams down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
                return;
            }
            if (muteSystemSound) {
                giveBack(AudioManager.STREAM_SYSTEM);
            }
            if (muteNotificationSound) {
                giveBack(AudioManager.STREAM_NOTIFICATION);
            }
        }
    }

    /**
     * Undoes the screen-off step: ADJUST_UNMUTE from API 23, setStreamMute before it.
     */
    private void giveBack(int stream) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                audioManager.setStreamMute(stream, false);
            }
        } catch (SecurityException e) {
            Log.e("error", "Device not allow us to change volume settings");
        }
    }
}
