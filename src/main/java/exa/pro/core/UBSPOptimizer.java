/*
 * Runs as a started Android service whose creation performs a one-time pass that adjusts radios,
 * sound, screen rotation, airplane mode and the CPU governor from boolean switches stored in the
 * GlobalPreferences file. onCreate first installs two raw-resource executables into app storage
 * and builds and registers four receivers. It then snapshots battery, plug type, screen, keyguard
 * and network state into fields that every later decision reads. The pass branches on charging,
 * then on lock and screen state, then on battery percentage, and finally picks a governor through
 * the apply methods, which use the detect methods to find one the kernel offers and write it with
 * root shell commands. onDestroy unregisters the same receivers and may cancel scheduled sync
 * jobs.
 */
package exa.pro.core;

import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;
import exa.pro.permission.PermissionChecker;
import app.power.processor.PowerStateReceiver;
import app.power.processor.PowerStateReceiver2;
import app.power.processor.ScreenOffReceiver;
import app.power.processor.SmartSyncProcessor_Disable;
import app.power.processor.SmartSyncProcessor_Enable;
import app.power.processor.SoundStateProcessor;
import exa.pro.ubs.r.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Most state lives in package-private fields filled in onCreate; helper methods that read context,
 * pluggedType or preferencesEditor give correct results only after onCreate has set them.
 */
public class UBSPOptimizer extends Service {
    /**
     * Static, so any class in the process can test whether the service is alive; set true at the
     * start of onCreate and false at the start of onDestroy, with no synchronization.
     */
    public static boolean running = false;
    /**
     * performanceMode, balanceMode, powerSaveMode and lightningCharge feed only the governor
     * choice at the end of onCreate, where the first true one in the order lightning charge (when
     * plugged in), performance, balance, power save wins.
     */
    boolean performanceMode;
    boolean balanceMode;
    boolean powerSaveMode;
    boolean lightningCharge;
    boolean romOptimize;

    /**
     * Fields with the pc prefix are acted on only in the charging branch, which runs when
     * PowerCharging is set and the device is on AC or USB power; the other switches apply in the
     * not-charging branch.
     */
    boolean pcTurnOffGps;
    boolean pcTurnOffMobileData;
    boolean pcTurnOffNfc;
    boolean turnOnAirplaneMode;
    boolean turnOffAirplaneMode;
    boolean turnOffNfc;
    boolean turnOnNfc;
    boolean smartWifi;
    boolean smartSync;
    boolean turnOnWifi;
    boolean turnOffWifi;
    boolean wifiProtection;
    boolean smartSound;
    boolean muteSystemSound;
    boolean muteNotificationSound;
    boolean powerCharging;
    boolean extraOptimization;
    boolean silentMode;
    boolean normalMode;

    boolean pcTurnOffWifi;
    boolean turnOffBluetooth;
    boolean turnOnBluetooth;

    boolean turnOffAutoRotate;

    boolean pcTurnOffBluetooth;
    boolean pcTurnOffAutoRotate;
    boolean pcMuteSystemSound;
    boolean pcMuteNotificationSound;
    boolean pcMuteAlarm;
    boolean pcMuteMusic;

    ScreenOffReceiver screenOffReceiver;
    SoundStateProcessor soundStateProcessor;
    PowerStateReceiver2 powerStateReceiver2;
    PowerStateReceiver powerStateReceiver;
    SmartSyncProcessor_Disable smartSyncDisable;
    SmartSyncProcessor_Enable smartSyncEnable;
    PermissionChecker permissionChecker;

    Context context;

    /**
     * Plug source read once in onCreate; it stays 0 if the sticky battery intent is null and is -1
     * when the extra is missing, and isPowerConnected treats both as not plugged in.
     */
    int pluggedType;
    Intent batteryIntent;
    int batteryLevel;
    int batteryScale;
    /**
     * Level over scale times 100, e.g. level 9 of scale 100 gives 9.0. When no battery intent came
     * back both stay 0, 0/0f is NaN, and NaN fails both the <= 10 and >= 11 tests, so neither
     * battery-driven step runs.
     */
    float batteryPercent;

    KeyguardManager keyguardManager;
    PowerManager powerManager;
    WifiManager wifiManager;
    LocationManager locationManager;
    AudioManager audioManager;
    NfcManager nfcManager;
    NfcAdapter nfcAdapter;
    BluetoothAdapter bluetoothAdapter;

    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    /**
     * Snapshot taken once in onCreate; wifi protection reads it, so a wifi connection made after
     * creation is not seen.
     */
    boolean onWifiNetwork;

    SharedPreferences preferences;
    /**
     * One editor shared by onCreate and the apply governor methods; those methods rely on onCreate
     * having created it.
     */
    SharedPreferences.Editor preferencesEditor;
    /**
     * Screen state at creation only; later screen changes do not rerun the startup pass.
     */
    boolean screenOn;

    /**
     * Loaded from the ShouldDisableStartupInitialize preference; when true, this onCreate skips
     * the whole startup pass and writes the flag back to false, so only a single start is skipped.
     */
    public boolean shouldDisableStartupInitialize = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // requests.
        return null;
    }

    @Override
    public void onCreate() {
        // Set first so the flag is already true while the rest of onCreate runs.
        running = true;

        // Must be assigned before the installRawExecutable calls, which read this field to find
        // the app files directory.
        context = this.getApplicationContext();

        // Copy fstrim/optimize to device
        installRawExecutable("optimize.sh", R.raw.optimize);
        // Each file is copied only when it is not already present, so later starts leave an
        // installed copy in place.
        installRawExecutable("fstrim", R.raw.fstrim);

        // The four receivers are constructed here and registered before the startup pass;
        // onDestroy unregisters the same four, so a receiver added here must be added to both
        // places.
        screenOffReceiver = new ScreenOffReceiver(context);
        soundStateProcessor = new SoundStateProcessor(context);
        powerStateReceiver2 = new PowerStateReceiver2(context);
        powerStateReceiver = new PowerStateReceiver(context);

        smartSyncDisable = new SmartSyncProcessor_Disable();
        smartSyncEnable = new SmartSyncProcessor_Enable();

        permissionChecker = new PermissionChecker(context);
        // Only these permissions are tested below, and only from API 23; without them the
        // startup pass changes nothing there.
        String[] permissionsToCheck = {
                android.Manifest.permission.READ_PHONE_STATE
        };

        // Passing a null receiver returns the current sticky battery intent without registering
        // anything, giving one snapshot of level, scale and plug state.
        batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            // -1 marks a missing plug extra; level and scale fall back to 0.
            pluggedType = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        }
        // With scale 100 and integer levels the result is a whole number, so the gap between 10
        // and 11 in the battery tests is reached only with other scales, e.g. level 21 of scale
        // 200 gives 10.5, which matches neither branch.
        batteryPercent = (batteryLevel / (float) batteryScale) * 100;

        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        // getDefaultAdapter returns null on devices without NFC; every NFC step below checks
        // nfcAdapter for null first.
        nfcAdapter = nfcManager.getDefaultAdapter();
        // Null on devices without Bluetooth, which is why each Bluetooth step checks it before
        // enabling or disabling.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; the next line guards for
        // that and then yields false.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        onWifiNetwork = networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

        // isInteractive exists from API 20 (KITKAT_WATCH); older releases use isScreenOn for the
        // same answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = powerManager.isInteractive();
        } else {
            screenOn = powerManager.isScreenOn();
        }

        // All switches come from the private GlobalPreferences file and default to false, so a
        // missing key leaves that feature off.
        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        shouldDisableStartupInitialize = preferences.getBoolean("ShouldDisableStartupInitialize", false);
        performanceMode = preferences.getBoolean("PerformanceMode", false);
        balanceMode = preferences.getBoolean("BalanceMode", false);
        powerSaveMode = preferences.getBoolean("PowerSaveMode", false);
        lightningCharge = preferences.getBoolean("LightningCharge", false);
        romOptimize = preferences.getBoolean("ROMOptimize", false);
        pcTurnOffGps = preferences.getBoolean("PCTurnOffGPS", false);
        pcTurnOffMobileData = preferences.getBoolean("PCTurnOffMobileData", false);
        pcTurnOffNfc = preferences.getBoolean("PCTurnOffNFC", false);
        turnOnAirplaneMode = preferences.getBoolean("TurnOnAirplaneMode", false);
        turnOffAirplaneMode = preferences.getBoolean("TurnOffAirplaneMode", false);
        turnOffNfc = preferences.getBoolean("TurnOffNFC", false);
        turnOnNfc = preferences.getBoolean("TurnOnNFC", false);
        smartWifi = preferences.getBoolean("SmartWifi", false);
        turnOnWifi = preferences.getBoolean("TurnOnWifi", false);
        turnOffWifi = preferences.getBoolean("TurnOffWifi", false);
        wifiProtection = preferences.getBoolean("WifiProtection", false);
        smartSync = preferences.getBoolean("SmartSync", false);
        smartSound = preferences.getBoolean("SmartSound", false);
        muteSystemSound = preferences.getBoolean("MuteSystemSound", false);
        muteNotificationSound = preferences.getBoolean("MuteNotificationSound", false);
        powerCharging = preferences.getBoolean("PowerCharging", false);
        extraOptimization = preferences.getBoolean("ExtraOptimization", false);
        silentMode = preferences.getBoolean("SilentMode", false);
        normalMode = preferences.getBoolean("NormalMode", false);

        pcTurnOffWifi = preferences.getBoolean("PCTurnOffWifi", false);
        turnOffBluetooth = preferences.getBoolean("TurnOffBluetooth", false);
        turnOnBluetooth = preferences.getBoolean("TurnOnBluetooth", false);

        turnOffAutoRotate = preferences.getBoolean("TurnOffScreenAutoRotate", false);

        pcTurnOffBluetooth = preferences.getBoolean("PCTurnOffBluetooth", false);
        pcTurnOffAutoRotate = preferences.getBoolean("PCTurnOffScreenAutoRotate", false);
        pcMuteSystemSound = preferences.getBoolean("PCMuteSystemSound", false);
        pcMuteNotificationSound = preferences.getBoolean("PCMuteNotificationSound", false);
        pcMuteAlarm = preferences.getBoolean("PCMuteAlarm", false);
        pcMuteMusic = preferences.getBoolean("PCMuteMusic", false);

        // Both wake-lock preferences are reset to false on each creation; apply() writes them
        // asynchronously.
        preferencesEditor.putBoolean("ScreenBrightWakeLock", false);
        preferencesEditor.putBoolean("ScreenDimWakeLock", false);
        preferencesEditor.apply();

        // Register
        screenOffReceiver.register();
        soundStateProcessor.register();
        powerStateReceiver2.register();
        powerStateReceiver.register();

        // Everything up to the final else runs only when the skip flag is false, including the
        // governor step.
        if (!shouldDisableStartupInitialize) {
            // Smart sync schedules the opposite of the current master sync state: the disable
            // processor when auto-sync is on, the enable processor when it is off.
            if (smartSync) {
                if (ContentResolver.getMasterSyncAutomatically()) {
                    smartSyncDisable.scheduleSync(context);
                } else {
                    smartSyncEnable.scheduleSync(context);
                }
            }
            // The API 23 branch and the older one do the same steps. The one difference is that
            // when charging, this branch mutes streams with adjustStreamVolume while the other
            // uses setStreamMute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Permissions are need on API 23+
                // When lacksPermissions reports a missing permission, none of the radio, sound or
                // airplane steps inside run, though the governor step after this block still does.
                if (!permissionChecker.lacksPermissions(permissionsToCheck)) {
                    // The charging branch is taken only when PowerCharging is set and
                    // isPowerConnected is true. For example PowerCharging on while on wireless
                    // power, or PowerCharging off while on USB, both take this not-charging path.
                    if (!powerCharging || !isPowerConnected()) { // Do if power not charging
                        // Unlocked with the screen on turns features on; locked with the screen
                        // off turns them off. Unlocked with the screen off and locked with the
                        // screen on change nothing in this block.
                        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                            if (screenOn) {
                                // setWifiEnabled is called only when wifi is off, so an already-on
                                // radio is left alone.
                                if (smartWifi) { if (turnOnWifi && !wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(true); }
                                if (extraOptimization) {
                                    if (turnOnBluetooth && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                                        bluetoothAdapter.enable();
                                    }
                                    // NFC is toggled through a root shell call to the nfc system
                                    // service; the transaction number is chosen by API level and
                                    // has to stay in step with the matching turn-off calls further
                                    // down.
                                    if (turnOnNfc && nfcAdapter != null && Shell.SU.available()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            Shell.SU.run("service call nfc 6");
                                        } else {
                                            Shell.SU.run("service call nfc 5");
                                        }
                                    }
                                }
                            }
                        } else {
                            if (!screenOn) {
                                if (smartWifi && turnOffWifi) {
                                    // With wifi protection on, wifi is turned off only when the
                                    // creation-time snapshot showed no connected wifi network;
                                    // without protection it is turned off whenever enabled.
                                    if (wifiProtection) {
                                        if (!onWifiNetwork) {
                                            if (wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(false);
                                        }
                                    } else {
                                        if (wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(false);
                                    }
                                }
                                // Each mute sits in its own try, so a SecurityException from the
                                // audio service is logged and the remaining steps still run.
                                if (smartSound) {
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
                                }
                                if (extraOptimization) {
                                    // Rotation is written off without reading its current value
                                    // first.
                                    if (turnOffAutoRotate) setAutoRotate(context, false);
                                    if (turnOffBluetooth && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                        bluetoothAdapter.disable();
                                    }
                                    if (turnOffNfc && nfcAdapter != null && Shell.SU.available()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            Shell.SU.run("service call nfc 5");
                                        } else {
                                            Shell.SU.run("service call nfc 4");
                                        }
                                    }
                                }
                            }
                        }
                        // The battery steps run whatever the lock and screen state is, but only
                        // outside the charging branch.
                        if (extraOptimization) {
                            // At 10 percent or less the ringer goes silent and airplane mode turns
                            // on; at 11 or more the ringer goes normal and airplane mode turns
                            // off. Each change is made only when the current state differs.
                            if (batteryPercent <= 10.00) {
                                if (silentMode) {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                        try {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    }
                                }
                                if (turnOnAirplaneMode && !isAirplaneModeOn(context)) {
                                    // Writing the setting alone does not notify other apps; the
                                    // broadcast announces the airplane mode change. Both commands
                                    // go through one root shell call.
                                    if (Shell.SU.available()) Shell.SU.run(new String[]{"settings put global airplane_mode_on 1", "am broadcast -a android.intent.action.AIRPLANE_MODE"});
                                }
                            } else if (batteryPercent >= 11.00) {
                                if (normalMode) {
                                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                        try {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                        } catch (SecurityException e) {
                                            Log.e("error", "Device not allow us to change volume settings");
                                        }
                                    }
                                }
                                // Airplane mode off uses the same two-command root sequence with
                                // the value 0.
                                if (turnOffAirplaneMode && isAirplaneModeOn(context)) {
                                    if (Shell.SU.available()) Shell.SU.run(new String[]{"settings put global airplane_mode_on 0", "am broadcast -a android.intent.action.AIRPLANE_MODE"});
                                }
                            }
                        }
                    } else { // Do power charging processing
                        // Both the GPS and network providers are checked, so location is turned
                        // off when either one is on.
                        if (pcTurnOffGps) {
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                if (Shell.SU.available()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // From API 23 each provider is removed with its own
                                        // minus-prefixed entry; before that the whole allowed list
                                        // is set to empty.
                                        Shell.SU.run(new String[]{"settings put secure location_providers_allowed -wifi", "settings put secure location_providers_allowed -network", "settings put secure location_providers_allowed -gps"});
                                    } else {
                                        Shell.SU.run("settings put secure location_providers_allowed ''");
                                    }
                                }
                            }
                        }
                        // isMobileDataEnabled treats a missing setting as on, so the disable
                        // command also runs in that case.
                        if (pcTurnOffMobileData && Shell.SU.available()) {
                            if (isMobileDataEnabled()) Shell.SU.run("svc data disable");
                        }
                        if (pcTurnOffNfc && nfcAdapter != null && Shell.SU.available()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                Shell.SU.run("service call nfc 5");
                            } else {
                                Shell.SU.run("service call nfc 4");
                            }
                        }
                        // While charging, wifi is turned off whenever enabled, with no wifi
                        // protection check.
                        if (pcTurnOffWifi) { if (wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(false); }
                        if (pcTurnOffBluetooth && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            bluetoothAdapter.disable();
                        }
                        // The flags argument 0 requests no volume panel or sound along with the
                        // mute.
                        if (pcMuteSystemSound) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (pcMuteNotificationSound) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (pcMuteAlarm) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (pcMuteMusic) {
                            try {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                            } catch (SecurityException e) {
                                Log.e("error", "Device not allow us to change volume settings");
                            }
                        }
                        if (pcTurnOffAutoRotate) setAutoRotate(context, false);
                    }
                }
            } else { // Permissions are ok let's do our job
                // Same step sequence as the API 23 branch above.
                if (!powerCharging || !isPowerConnected()) { // Do if power not charging
                    // This branch has no permission check, so on these releases the startup pass
                    // always reaches the lock and screen tests.
                    if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                        if (screenOn) {
                            if (smartWifi) { if (turnOnWifi && !wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(true); }
                            if (extraOptimization) {
                                if (turnOnBluetooth && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.enable();
                                }
                                if (turnOnNfc && nfcAdapter != null && Shell.SU.available()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        Shell.SU.run("service call nfc 6");
                                    } else {
                                        Shell.SU.run("service call nfc 5");
                                    }
                                }
                            }
                        }
                    } else {
                        if (!screenOn) {
                            if (smartWifi && turnOffWifi) {
                                if (wifiProtection) {
                                    if (!onWifiNetwork) {
                                        if (wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(false);
                                    }
                                } else {
                                    if (wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(false);
                                }
                            }
                            if (smartSound) {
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
                            }
                            if (extraOptimization) {
                                if (turnOffAutoRotate) setAutoRotate(context, false);
                                if (turnOffBluetooth && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    bluetoothAdapter.disable();
                                }
                                if (turnOffNfc && nfcAdapter != null && Shell.SU.available()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        Shell.SU.run("service call nfc 5");
                                    } else {
                                        Shell.SU.run("service call nfc 4");
                                    }
                                }
                            }
                        }
                    }
                    // Same thresholds as the API 23 branch: at most 10 percent for silent and
                    // airplane on, at least 11 for normal and airplane off.
                    if (extraOptimization) {
                        if (batteryPercent <= 10.00) {
                            if (silentMode) {
                                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                    try {
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                }
                            }
                            if (turnOnAirplaneMode && !isAirplaneModeOn(context)) {
                                if (Shell.SU.available()) Shell.SU.run(new String[]{"settings put global airplane_mode_on 1", "am broadcast -a android.intent.action.AIRPLANE_MODE"});
                            }
                        } else if (batteryPercent >= 11.00) {
                            if (normalMode) {
                                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                                    try {
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                    } catch (SecurityException e) {
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }
                                }
                            }
                            if (turnOffAirplaneMode && isAirplaneModeOn(context)) {
                                if (Shell.SU.available()) Shell.SU.run(new String[]{"settings put global airplane_mode_on 0", "am broadcast -a android.intent.action.AIRPLANE_MODE"});
                            }
                        }
                    }
                } else { // Do power charging processing
                    if (pcTurnOffGps) {
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            if (Shell.SU.available()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Shell.SU.run(new String[]{"settings put secure location_providers_allowed -wifi", "settings put secure location_providers_allowed -network", "settings put secure location_providers_allowed -gps"});
                                } else {
                                    Shell.SU.run("settings put secure location_providers_allowed ''");
                                }
                            }
                        }
                    }
                    if (pcTurnOffMobileData && Shell.SU.available()) {
                        if (isMobileDataEnabled()) Shell.SU.run("svc data disable");
                    }
                    if (pcTurnOffNfc && nfcAdapter != null && Shell.SU.available()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Shell.SU.run("service call nfc 5");
                        } else {
                            Shell.SU.run("service call nfc 4");
                        }
                    }
                    if (pcTurnOffWifi) { if (wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(false); }
                    if (pcTurnOffBluetooth && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    }
                    if (pcMuteSystemSound) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (pcMuteNotificationSound) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (pcMuteAlarm) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (pcMuteMusic) {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                        } catch (SecurityException e) {
                            Log.e("error", "Device not allow us to change volume settings");
                        }
                    }
                    if (pcTurnOffAutoRotate) setAutoRotate(context, false);
                }
            }
            // Runs after both branches and regardless of the permission result; the first match
            // wins, so with lightning charge on and the device on AC or USB the power-save
            // governor is used even when performance mode is also set. With none of the four
            // switches true the governor is left as is.
            if (Shell.SU.available()) {
                if (lightningCharge && isPowerConnected()) {
                    applyPowerSaveGovernor();
                } else if (performanceMode) {
                    applyPerformanceGovernor();
                } else if (balanceMode) {
                    applyGeneralGovernor();
                } else if (powerSaveMode) {
                    applyPowerSaveGovernor();
                }
            }
        } else { // Skip this start once and reset the flag
            // Clears the skip flag so the next creation runs the full pass.
            preferencesEditor.putBoolean("ShouldDisableStartupInitialize", false);
            preferencesEditor.apply();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; each recreation
        // runs onCreate again, and with it the startup pass.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown so other classes see the service as stopped.
        running = false;
        Context context = this.getApplicationContext();

        // Cancel Smart Sync jobs when the switcher is set
        if (context.getSharedPreferences("SmartSyncSwitcher", Context.MODE_PRIVATE).getBoolean("SmartSyncSwitcher", false)) {
            smartSyncDisable.cancelSync(context);
            smartSyncEnable.cancelSync(context);
        }
        // Each receiver registered in onCreate is unregistered here; these fields are set only if
        // onCreate ran.
        screenOffReceiver.unregister();
        soundStateProcessor.unregister();
        powerStateReceiver2.unregister();
        powerStateReceiver.unregister();
    }

    /**
     * Static so other classes can call it without the service; writes 1 for on and 0 for off to
     * the accelerometer rotation setting, which requires permission to write system settings.
     */
    public static void setAutoRotate(Context context, boolean on) { // true = on
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on ? 1 : 0);
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1, writing only the bytes read;
     * e.g. a 2500-byte resource is written as 1024, 1024 and 452. Neither stream is closed here;
     * the caller closes both.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte buffer[] = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Copies a raw resource into the app files directory under the given name and marks it
     * executable, doing nothing when a file of that name already exists. The existence check is
     * what keeps an installed copy from being overwritten on later starts.
     */
    private void installRawExecutable(String targetFilename, int resourceId) {
        if (!context.getFileStreamPath(targetFilename).exists()) {
            try {
                InputStream input = getResources().openRawResource(resourceId);
                OutputStream output = context.openFileOutput(targetFilename, Context.MODE_PRIVATE);
                try {
                    copyStream(input, output);
                } finally {
                    // Closing in finally releases both streams even when the copy throws, before
                    // the catch deletes the file.
                    input.close();
                    output.close();
                }
            } catch (IOException e) {
                // A partial copy is removed, so the next start copies the file again.
                context.deleteFile(targetFilename);
                Log.e ("error", "Failed to copy file: " + targetFilename, e);
            }

            // Set the file to permission: rwxr-xr-x
            try {
                // chmod runs in a plain, non-root shell, which works because openFileOutput
                // created the file under the app's own user; the commands go in through stdin and
                // exit ends the shell.
                Process process = Runtime.getRuntime().exec("sh");
                DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
                // The path is built from getFilesDir, the same directory openFileOutput wrote to.
                stdin.writeBytes("chmod 755 " + context.getFilesDir() + "/" + targetFilename + "\n");
                stdin.writeBytes("exit\n");
                stdin.flush();
            } catch (IOException e) {
                Log.e("error", "CreateBoostFile failed to execute");
            }
        }
    }

    /**
     * Before API 17 the value is read from the System table, from 17 on from Global; a missing
     * value counts as off through the default 0.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0 : Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    protected boolean isPowerConnected() {
        // Only AC and USB count, so wireless charging or the -1 and 0 left by a missing extra or
        // intent give false. The value is the one read in onCreate, not the live plug state.
        return pluggedType == BatteryManager.BATTERY_PLUGGED_AC || pluggedType == BatteryManager.BATTERY_PLUGGED_USB;
    }

    protected boolean isMobileDataEnabled(){
        // Reads mobile_data from Global from API 17 and from Secure before that; the default 1
        // makes a missing value count as enabled.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1 : Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
    }

    /**
     * Each else-if calls detectPerformanceGovernor again, and every call runs a root chmod and
     * rereads the governor list before comparing.
     */
    protected void applyPerformanceGovernor() {
        if (Shell.SU.available()) {
            if ("performance".equals(detectPerformanceGovernor())) {
                // The governor node is opened with chmod 755, written, then set to 444 so it is
                // read-only again.
                Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"performance\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
            } else if ("userspace".equals(detectPerformanceGovernor())) {

                // Get CPU Max Frequency for userspace governor
                StringBuilder stringBuilder = new StringBuilder();
                // Output lines are joined without separators; a single line such as 1512000
                // becomes the speed written to scaling_setspeed after the governor is set to
                // userspace.
                List<String> maxFreq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"});
                if (maxFreq != null) for (String line : maxFreq) {
                    stringBuilder.append(line);
                }
                // With no frequency read there is no speed to pin, so nothing is written.
                try {
                    Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"\"" + Integer.valueOf(stringBuilder.toString()) + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""});
                } catch (NumberFormatException e) {
                    Log.e("error", "Failed to read CPU Max Frequency");
                }
            }
            // Set whenever root is available, even when detection returned null and no governor
            // was written, since it sits outside the if chain.
            preferencesEditor.putBoolean("NonSystemDefault", true);
            preferencesEditor.apply();
        }
    }

    /**
     * Writes the governor chosen by detectGeneralGovernor from elementalx, interactivex,
     * interactive, ondemandx and ondemand; the comparisons use equals, so the order of these
     * else-if tests does not change the result. Each test calls the detector again.
     */
    protected void applyGeneralGovernor() {
        if (Shell.SU.available()) {
            if ("elementalx".equals(detectGeneralGovernor())) {
                Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"elementalx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
            } else if ("interactivex".equals(detectGeneralGovernor())) {
                Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"interactivex\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
            } else if ("interactive".equals(detectGeneralGovernor())) {
                Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"interactive\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
            } else if ("ondemand".equals(detectGeneralGovernor())) {
                Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"ondemand\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
            } else if ("ondemandx".equals(detectGeneralGovernor())) {
                Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"ondemandx\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
            }
            preferencesEditor.putBoolean("NonSystemDefault", true);
            preferencesEditor.apply();
        }
    }

    /**
     * Prefers powersave, then conservative, then userspace pinned at the minimum frequency,
     * following the order in detectPowerSaveGovernor.
     */
    protected void applyPowerSaveGovernor() {
        if (Shell.SU.available()) {
            if ("powersave".equals(detectPowerSaveGovernor())) {
                Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"powersave\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
            } else if ("conservative".equals(detectPowerSaveGovernor())) {
                Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"conservative\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\""});
            } else if ("userspace".equals(detectPowerSaveGovernor())) {

                // Get CPU Minimum frequency for userspace
                StringBuilder stringBuilder = new StringBuilder();
                List<String> minFreq = Shell.SU.run(new String[]{"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"});
                if (minFreq != null) for (String line : minFreq) {
                    stringBuilder.append(line);
                }

                // With no frequency read there is no speed to pin, so nothing is written.
                try {
                    Shell.SU.run(new String[]{"chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"userspace\" > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "chmod \"444\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\"", "echo \"\"" + Integer.valueOf(stringBuilder.toString()) + " > \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_setspeed\""});
                } catch (NumberFormatException e) {
                    Log.e("error", "Failed to read CPU Minimum Frequency");
                }
            }
            preferencesEditor.putBoolean("NonSystemDefault", true);
            preferencesEditor.apply();
        }
    }

    /**
     * Returns performance if the kernel's available list contains it, else userspace, else null;
     * null also comes back when the list file is missing or unreadable, and callers then write no
     * governor.
     */
    protected String detectPerformanceGovernor() {
        String result = null;
        if (new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors").exists()) {
            // Makes the node readable for the non-root FileReader opened next.
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
            try {
                FileReader availableGovsReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                final BufferedReader availableGovsInfo = new BufferedReader(availableGovsReader);
                // Only the first line is read; the kernel lists all available governors on one
                // space-separated line.
                final String availableGovs = availableGovsInfo.readLine();
                availableGovsInfo.close();

                // contains is a substring test, so any listed name that includes performance also
                // matches.
                if (availableGovs.contains("performance")) {
                    result = "performance";
                } else if (availableGovs.contains("userspace")) {
                    result = "userspace";
                }
            } catch (IOException e) {
                Log.e("error", "Failed to read CPU Governor Info");
            }
        }
        return result;
    }

    protected String detectGeneralGovernor() {
        String result = null;
        if (new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors").exists()) {
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
            try {
                FileReader availableGovsReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                final BufferedReader availableGovsInfo = new BufferedReader(availableGovsReader);
                final String availableGovs = availableGovsInfo.readLine();
                availableGovsInfo.close();

                // interactivex and ondemandx are tested before interactive and ondemand because
                // the shorter names are substrings of the longer ones; reversing them would return
                // interactive on a kernel that lists only interactivex.
                if (availableGovs.contains("elementalx")) {
                    result = "elementalx";
                } else if (availableGovs.contains("interactivex")) {
                    result = "interactivex";
                } else if (availableGovs.contains("interactive")) {
                    result = "interactive";
                }  else if (availableGovs.contains("ondemandx")) {
                    result = "ondemandx";
                } else if (availableGovs.contains("ondemand")) {
                    result = "ondemand";
                }
            } catch (IOException e) {
                Log.e("error","Failed to read CPU Governor Info");
            }
        }
        return result;
    }

    /**
     * Same read as the other detectors, preferring powersave, then conservative, then userspace;
     * null when none is listed or the list cannot be read.
     */
    protected String detectPowerSaveGovernor() {
        String result = null;
        if (new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors").exists()) {
            Shell.SU.run("chmod \"755\" \"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\"");
            try {
                FileReader availableGovsReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
                final BufferedReader availableGovsInfo = new BufferedReader(availableGovsReader);
                final String availableGovs = availableGovsInfo.readLine();
                availableGovsInfo.close();

                if (availableGovs.contains("powersave")) {
                    result = "powersave";
                } else if (availableGovs.contains("conservative")) {
                    result = "conservative";
                } else if (availableGovs.contains("userspace")) {
                    result = "userspace";
                }
            } catch (IOException e) {
                Log.e("error","Failed to read CPU Governor Info");
            }
        }
        return result;
    }
}
