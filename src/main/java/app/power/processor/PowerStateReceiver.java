/*
 * Reacts to power connect and disconnect broadcasts by applying the user's charging preferences
 * from the "GlobalPreferences" file. Each onReceive call rebuilds its system services and reads
 * the sticky battery broadcast to learn the plug type. It then reloads every preference and only
 * after that branches on the action. On connect with USB or AC power it starts worker services and
 * turns off radios, rotation and sound streams; on disconnect it restores rotation, Wi-Fi and
 * sound according to the smart options. The receiver gets broadcasts only after register() is
 * called on the constructor's context, and unregister() undoes that.
 */
package app.power.processor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import exa.pro.core.UBSPOptimizer;
import exa.pro.permission.PermissionChecker;
import exa.pro.worker.LightningChargeActivate;
import exa.pro.worker.LightningChargeDeactivate;
import exa.pro.worker.TurnOffGPS;
import exa.pro.worker.TurnOffMobileData;
import exa.pro.worker.TurnOffNFC;

public class PowerStateReceiver extends BroadcastReceiver {
    /**
     * Set by the constructor for register and unregister, then replaced in each onReceive by the
     * context the broadcast arrives with, so a later unregister uses that last one.
     */
    Context context;
    IntentFilter filter;
    Intent batteryStatus;
    PermissionChecker permissionChecker;
    SharedPreferences preferences;

    /**
     * Switches reloaded from preferences on every broadcast; each defaults to false when its key
     * is absent, so nothing is changed until the user turns an option on.
     */
    boolean powerChargingEnabled;
    boolean turnOffWifi;
    boolean turnOffBluetooth;
    boolean turnOffAutoRotate;
    boolean muteSystemSound;
    boolean muteNotificationSound;
    boolean muteAlarm;
    boolean muteMusic;
    boolean turnOffGps;
    boolean turnOffMobileData;
    boolean turnOffNfc;
    boolean lightningCharge;

    KeyguardManager keyguardManager;
    WifiManager wifiManager;
    /**
     * Both must be true, together with turnOffWifi, before Wi-Fi is turned back on at unplug.
     */
    boolean smartWifi;
    boolean turnOnWifi;

    /**
     * When true, auto-rotate stays off after unplug instead of being turned back on.
     */
    boolean extraOptimization;

    /**
     * With smartSound on, the two OnSmart flags below keep the system and notification streams
     * muted after unplug; alarm and music are not affected by them.
     */
    boolean smartSound;
    boolean muteSystemSoundOnSmart;
    boolean muteNotificationSoundOnSmart;

    AudioManager audioManager;
    BluetoothAdapter bluetoothAdapter;
    PowerManager powerManager;
    ContentResolver contentResolver;

    /**
     * Filled from the sticky battery broadcast; plugStatus holds the BatteryManager plug constant,
     * or -1 when the sticky intent or its extra is missing.
     */
    int batteryLevel;
    int batteryScale;
    int plugStatus;
    float batteryPercent;

    /**
     * Screen interactive state, read once per broadcast; only the Wi-Fi restore on unplug depends
     * on it.
     */
    boolean screenOn;

    /**
     * Builds the filter for the two power actions; nothing is registered until register is called.
     */
    public PowerStateReceiver(Context context) {
        this.context = context;

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    }

    /**
     * Writes the system accelerometer-rotation setting as 1 or 0. Writing system settings needs
     * the WRITE_SETTINGS grant, which on Android 6.0 and later is checked with
     * Settings.System.canWrite, as the callers below do before calling this.
     */
    public static void setAutoRotate(Context context, boolean enabled) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    /**
     * Scans the services ActivityManager reports as running and matches them by fully qualified
     * class name; Integer.MAX_VALUE removes the cap on the list. From Android 8.0 onward the list
     * holds only the calling app's own services.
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

    public void register() {
        this.context.registerReceiver(this, filter);
    }

    /**
     * Must follow register: unregisterReceiver throws IllegalArgumentException for a receiver that
     * is not registered.
     */
    public void unregister() {
        this.context.unregisterReceiver(this);
    }

    /**
     * True only for the USB or AC plug values. Wireless charging, 0 for unplugged and the -1
     * fallback all give false. For example, plugStatus 4 (wireless) makes every connect branch
     * below skip and lets the disconnect branches run.
     */
    protected boolean isPowerConnected() {
        return plugStatus == BatteryManager.BATTERY_PLUGGED_USB || plugStatus == BatteryManager.BATTERY_PLUGGED_AC;
    }

    @Override 
    public void onReceive(Context context, Intent intent) {
        // Each broadcast re-creates the permission checker and system services, so nothing depends
        // on state left by an earlier event.
        permissionChecker = new PermissionChecker(context);
        this.context = context;
        String[] phonePermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

        contentResolver = context.getContentResolver();
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // getDefaultAdapter returns null on devices without Bluetooth, hence the null checks
        // before each adapter use.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Passing a null receiver only fetches the last sticky ACTION_BATTERY_CHANGED intent
        // without registering anything; its EXTRA_PLUGGED tells whether power is still attached
        // when this event is handled.
        batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) plugStatus = -1;
        else plugStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // Every key is read with a false default; the "PC" keys hold the per-feature charging
        // options, and the rest are the smart-mode and optimization switches.
        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        powerChargingEnabled = preferences.getBoolean("PowerCharging", false);
        turnOffWifi = preferences.getBoolean("PCTurnOffWifi", false);
        turnOffBluetooth = preferences.getBoolean("PCTurnOffBluetooth", false);
        turnOffAutoRotate = preferences.getBoolean("PCTurnOffScreenAutoRotate", false);
        muteSystemSound = preferences.getBoolean("PCMuteSystemSound", false);
        muteNotificationSound = preferences.getBoolean("PCMuteNotificationSound", false);
        muteAlarm = preferences.getBoolean("PCMuteAlarm", false);
        muteMusic = preferences.getBoolean("PCMuteMusic", false);
        turnOffGps = preferences.getBoolean("PCTurnOffGPS", false);
        turnOffMobileData = preferences.getBoolean("PCTurnOffMobileData", false);
        turnOffNfc = preferences.getBoolean("PCTurnOffNFC", false);
        lightningCharge = preferences.getBoolean("LightningCharge", false);
        smartWifi = preferences.getBoolean("SmartWifi", false);
        turnOnWifi = preferences.getBoolean("TurnOnWifi", false);
        extraOptimization = preferences.getBoolean("ExtraOptimization", false);
        smartSound = preferences.getBoolean("SmartSound", false);
        muteSystemSoundOnSmart = preferences.getBoolean("MuteSystemSound", false);
        muteNotificationSoundOnSmart = preferences.getBoolean("MuteNotificationSound", false);

        // Percent is level over scale times 100, so level 45 with scale 100 gives 45.0. Float
        // division does not throw: a scale of 0 yields infinity, or NaN when the level is also 0.
        batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        batteryPercent = batteryLevel / (float) batteryScale * 100;

        // Stops UBSPOptimizer on every plug event when phone-state permission is lacking, before
        // any feature-specific work.
        if (permissionChecker.lacksPermissions(phonePermissions)) {
            if (isServiceRunning(UBSPOptimizer.class, context)) {
                Intent optimizerService = new Intent(context, UBSPOptimizer.class);
                context.stopService(optimizerService);
            }
        }

        // isInteractive exists from API 20 (KITKAT_WATCH); older releases only have isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) screenOn = powerManager.isInteractive();
        else screenOn = powerManager.isScreenOn();
        // Lightning Charge holds the power-save governor while charging and gives back the saved
        // core mode on unplug; both root workers get the plug state read above.
        if (lightningCharge) {
            // The action and the sticky plug state must agree, so a connect event whose battery
            // status already shows unplugged starts nothing. The extra carries the raw plug value,
            // for example 1 for AC or 2 for USB.
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) && isPowerConnected()) {
                context.startService(new Intent(context, LightningChargeActivate.class).putExtra("plugged", plugStatus));
            }
            // Deactivation likewise needs the sticky status to show no USB or AC power; with
            // wireless charging still attached it runs anyway, because isPowerConnected is false
            // then.
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) && !isPowerConnected()) {
                context.startService(new Intent(context, LightningChargeDeactivate.class).putExtra("plugged", plugStatus));
            }
        }
        // Master switch for all charging actions; when it is false, only the Lightning Charge and
        // UBSPOptimizer handling above can happen.
        if (powerChargingEnabled) {
            // Connect actions run only when the action and a USB or AC plug are both confirmed.
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) && isPowerConnected()) {
                // Location, mobile data and NFC need root, so their workers do it.
                if (turnOffGps) context.startService(new Intent(context, TurnOffGPS.class));
                if (turnOffMobileData) context.startService(new Intent(context, TurnOffMobileData.class));
                if (turnOffNfc) context.startService(new Intent(context, TurnOffNFC.class));
                // The worker services above start on every release. On Android 6.0 and later,
                // everything in this branch waits on the write-settings grant, so without it
                // Wi-Fi, Bluetooth, rotation and sound are all left alone, not only rotation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(context)) {
                        // Wi-Fi and Bluetooth are switched only when they are currently on, so a
                        // radio that is already off triggers no call.
                        if (turnOffWifi && wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(false);
                        }
                        if (turnOffBluetooth && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            bluetoothAdapter.disable();
                        }
                        if (turnOffAutoRotate) {
                            setAutoRotate(context, false);
                        }
                        // Each stream has its own try block, so a SecurityException on one stream
                        // is logged and the remaining streams are still muted.
                        if (muteSystemSound) {
                            try {
                                // Flag 0 shows no volume UI.
                                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteNotificationSound) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteAlarm) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteMusic) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    }
                } else {
                    // Before Android 6.0 the write-settings grant needs no runtime check, and
                    // muting uses setStreamMute because ADJUST_MUTE only exists from API 23.
                    if (turnOffWifi && wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(false);
                    }
                    if (turnOffBluetooth && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    }
                    if (turnOffAutoRotate) {
                        setAutoRotate(context, false);
                    }
                    if (muteSystemSound) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (muteNotificationSound) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (muteAlarm) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (muteMusic) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                }
            }

            // Restores only when the sticky status confirms there is no USB or AC power.
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) && !isPowerConnected()) {
                // Wi-Fi comes back only when the user is looking at an unlocked screen and all
                // three Wi-Fi options are on; unplugging with the screen off or on the lock screen
                // leaves Wi-Fi off. This check sits outside the write-settings guard, so it runs
                // on every release.
                if (screenOn && !keyguardManager.inKeyguardRestrictedInputMode() && turnOffWifi && smartWifi && turnOnWifi && !wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(context)) {
                        // Turns rotation on rather than back to its state before charging. A user
                        // who had rotation off before plugging in gets it on after unplug, unless
                        // ExtraOptimization is set.
                        if (turnOffAutoRotate && !extraOptimization) {
                            setAutoRotate(context, true);
                        }
                        // Plain mode unmutes each stream whose charging mute option is on. Options
                        // are read at unplug time, so a mute option enabled while charging still
                        // causes an unmute here.
                        if (!smartSound) {
                            if (muteSystemSound) {
                                try {
                                    // Unmuting gives back the level the stream had before.
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            if (muteNotificationSound) {
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            if (muteAlarm) {
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            if (muteMusic) {
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        } else {
                            // In smart mode, system and notification stay muted when their OnSmart
                            // flag is set. For example, SmartSound, MuteSystemSound and
                            // PCMuteSystemSound all true leave the system stream muted, while
                            // alarm and music are unmuted as in plain mode.
                            if (!muteSystemSoundOnSmart && muteSystemSound) {
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            if (!muteNotificationSoundOnSmart && muteNotificationSound) {
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            if (muteAlarm) {
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                            if (muteMusic) {
                                try {
                                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                } catch (SecurityException e) {
                                    Log.e("error", "Device not allow us to change volume settings");
                                }
                            }
                        }
                    }
                } else {
                    // Same restore rules as the 6.0+ branch, without the write-settings check,
                    // using setStreamMute(false) to undo the earlier mute.
                    if (turnOffAutoRotate && !extraOptimization) {
                        setAutoRotate(context, true);
                    }
                    if (!smartSound) {
                        if (muteSystemSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteNotificationSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteAlarm) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteMusic) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    } else {
                        if (!muteSystemSoundOnSmart && muteSystemSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (!muteNotificationSoundOnSmart && muteNotificationSound) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteAlarm) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (muteMusic) {
                            try {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                    }
                }
            }
        }
    }
}
