/*
 * Changes device settings in response to battery, unlock and screen-off broadcasts, following
 * on/off switches saved in the "GlobalPreferences" store. register() subscribes this instance
 * through the context given to the constructor, and unregister() must later be called on that same
 * instance. Each onReceive call first reloads system services, network and screen state, the saved
 * switches and the battery percentage into fields, so no value carries from one broadcast to the
 * next. It then branches on API level and action. Battery changes set brightness and the ringer
 * mode, unlock turns radios on and sets brightness, and screen off turns radios off, mutes streams
 * and disables auto-rotate.
 */
package app.power.processor;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import exa.pro.core.UBSPOptimizer;
import exa.pro.permission.PermissionChecker;

import java.util.Calendar;
import java.util.Date;

/**
 * Only context and intentFilter keep their values between broadcasts. Every other field is
 * assigned at the start of onReceive before any branch reads it.
 */
public class PowerStateReceiver2 extends BroadcastReceiver {

    /**
     * Used only by register() and unregister(). onReceive works with the context passed to it,
     * whose parameter hides this field.
     */
    Context context;
    /**
     * Built by the constructor with exactly the three actions that onReceive tests, and passed
     * unchanged to registerReceiver.
     */
    IntentFilter intentFilter;
    AudioManager audioManager;
    /**
     * Active network at the latest broadcast, or null when no network is active. It only feeds
     * onWifi.
     */
    NetworkInfo networkInfo;
    ConnectivityManager connectivityManager;
    /**
     * Default adapter, which the platform returns as null on a device without Bluetooth. Every use
     * below checks for null before calling it.
     */
    BluetoothAdapter bluetoothAdapter;
    PowerManager powerManager;
    ContentResolver resolver;
    /**
     * Source of all the switch fields below. It is read again on each broadcast, so a switch saved
     * elsewhere takes effect from the next broadcast.
     */
    SharedPreferences preferences;
    PermissionChecker permissionChecker;
    WifiManager wifiManager;
    /**
     * Whether the device was interactive when the broadcast arrived. The unlock blocks need it
     * true and the screen-off blocks need it false.
     */
    boolean screenOn;
    /**
     * True only when an active network exists, is connected and is of Wi-Fi type. It lets
     * wifiProtection keep a connected Wi-Fi on at screen off.
     */
    boolean onWifi;
    /**
     * Derived from the "level" and "scale" extras of the battery state, e.g. level 45 with scale 50
     * gives 90.0.
     */
    float batteryPercent;
    /**
     * Maximum battery level from the battery state, or 0 when no battery state was found. It is
     * the divisor of batteryPercent.
     */
    int batteryScale;
    /**
     * Raw battery level from the battery state, or 0 when no battery state was found.
     */
    int batteryLevel;
    /**
     * User switches read on each broadcast. Each one defaults to false when its key is missing, so
     * with nothing saved every optional step below is skipped.
     */
    boolean
            turnOffWifi,
            turnOnWifi,
            wifiProtection,
            autoMode,
            dayMode,
            nightMode,
            muteSystemSound,
            muteNotificationSound,
            powerCharging,
            extraOptimization,
            silentMode,
            normalMode,
            turnOffAutoRotate,
            smartWifi,
            smartBrightness,
            smartSound,
            turnOnBluetooth,
            turnOffBluetooth;

    /**
     * Must be called before any broadcast reaches onReceive, and paired with unregister() on the
     * same instance. No Handler is passed, so the platform delivers broadcasts on the main thread
     * of this process.
     */
    public void register(){
        context.registerReceiver(this, intentFilter);
    }

    /**
     * The framework throws IllegalArgumentException when the receiver is not currently registered,
     * so this must follow a matching register().
     */
    public void unregister(){
        context.unregisterReceiver(this);
    }

    /**
     * Writes the system auto-rotate value as 1 for on or 0 for off. Writing system settings needs
     * the write-settings permission, and on API 23 and later onReceive calls this only inside its
     * Settings.System.canWrite check.
     */
    public static void setAutoRotate(Context context,boolean enabled){
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    /**
     * Uses the local hour in the default time zone and returns true for hours 8 through 19
     * inclusive, so 19:59 counts as day and 20:00 does not. Its hours are the exact complement of
     * isNightHours, so together the two cover all 24 hours.
     */
    protected boolean isDayHours(){
        // Create a new date
        Date date = new Date();

        // Get calendar instance
        Calendar calendar = Calendar.getInstance();

        // Assign date to calendar
        calendar.setTime(date);

        // If hour is between 8 and 19
        boolean dayHours = calendar.get(Calendar.HOUR_OF_DAY) == 8 ||
        calendar.get(Calendar.HOUR_OF_DAY) == 9 ||
        calendar.get(Calendar.HOUR_OF_DAY) == 10 ||
        calendar.get(Calendar.HOUR_OF_DAY) == 11 ||
        calendar.get(Calendar.HOUR_OF_DAY) == 12 ||
        calendar.get(Calendar.HOUR_OF_DAY) == 13 ||
        calendar.get(Calendar.HOUR_OF_DAY) == 14 ||
        calendar.get(Calendar.HOUR_OF_DAY) == 15 ||
        calendar.get(Calendar.HOUR_OF_DAY) == 16 ||
        calendar.get(Calendar.HOUR_OF_DAY) == 17 ||
        calendar.get(Calendar.HOUR_OF_DAY) == 18 ||
        calendar.get(Calendar.HOUR_OF_DAY) == 19;

        return dayHours;
    }

    /**
     * Returns true for hours 20 through 23 and 0 through 7, so 07:59 counts as night and 08:00
     * does not.
     */
    protected boolean isNightHours(){
        // Create a new date
        Date date = new Date();

        // Get calendar instance
        Calendar calendar = Calendar.getInstance();

        // Assign date to calendar
        calendar.setTime(date);

        // If hour is between 20 and 7
        boolean nightHours = calendar.get(Calendar.HOUR_OF_DAY) == 20 ||
                calendar.get(Calendar.HOUR_OF_DAY) == 21 ||
                calendar.get(Calendar.HOUR_OF_DAY) == 22 ||
                calendar.get(Calendar.HOUR_OF_DAY) == 23 ||
                calendar.get(Calendar.HOUR_OF_DAY) == 0  ||
                calendar.get(Calendar.HOUR_OF_DAY) == 1  ||
                calendar.get(Calendar.HOUR_OF_DAY) == 2  ||
                calendar.get(Calendar.HOUR_OF_DAY) == 3  ||
                calendar.get(Calendar.HOUR_OF_DAY) == 4  ||
                calendar.get(Calendar.HOUR_OF_DAY) == 5  ||
                calendar.get(Calendar.HOUR_OF_DAY) == 6  ||
                calendar.get(Calendar.HOUR_OF_DAY) == 7;

        return nightHours;
    }

    /**
     * Asks ActivityManager for up to Integer.MAX_VALUE running services so the list is not cut
     * short, then compares fully qualified class names. On Android 8.0 and later
     * getRunningServices reports only the caller's own services. An empty list gives false.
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
     * Only stores the context and builds the filter. No system service is touched until the first
     * broadcast, and none arrives before register() is called.
     */
    public PowerStateReceiver2(Context context){
        this.context = context;
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    /**
     * The three action blocks in each API branch are separate if statements. Each intent carries
     * one action, so at most one block runs per call. The service check that comes first runs for
     * every action and on every API level.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        // Holds the permissions whose lack stops the running UBSPOptimizer service further down.
        String[] phonePermissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
        };

        // Services are looked up on each broadcast rather than once in the constructor. They come
        // from the context passed to this method, not from the field.
        permissionChecker = new PermissionChecker(context);
        resolver = context.getContentResolver();
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active. The next line treats that case as not on Wi-Fi.
        networkInfo = connectivityManager.getActiveNetworkInfo();

        // Example: a device connected only to mobile data gives false here, so with wifiProtection
        // on, the screen-off block still turns Wi-Fi off.
        onWifi = networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

        // isInteractive exists only from API 20, KITKAT_WATCH. Older releases use isScreenOn
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            screenOn = powerManager.isInteractive();
        else
            screenOn = powerManager.isScreenOn();

        // Read the user's settings
        preferences = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        // Key strings are case-sensitive. They must match exactly the keys used by whatever writes
        // this store, or the switch silently reads as false.
        smartWifi = preferences.getBoolean("SmartWifi", false);
        turnOnWifi = preferences.getBoolean("TurnOnWifi", false);
        turnOffWifi = preferences.getBoolean("TurnOffWifi", false);
        wifiProtection = preferences.getBoolean("WifiProtection", false);
        smartBrightness = preferences.getBoolean("SmartBrightness", false);
        autoMode = preferences.getBoolean("AutoMode", false);
        dayMode = preferences.getBoolean("DayMode", false);
        nightMode = preferences.getBoolean("NightMode", false);
        smartSound = preferences.getBoolean("SmartSound", false);
        muteSystemSound = preferences.getBoolean("MuteSystemSound", false);
        muteNotificationSound = preferences.getBoolean("MuteNotificationSound", false);
        powerCharging = preferences.getBoolean("PowerCharging", false);
        extraOptimization = preferences.getBoolean("ExtraOptimization", false);
        silentMode = preferences.getBoolean("SilentMode", false);
        normalMode = preferences.getBoolean("NormalMode", false);
        turnOffBluetooth = preferences.getBoolean("TurnOffBluetooth", false);
        turnOnBluetooth = preferences.getBoolean("TurnOnBluetooth", false);
        // The field name and the key differ here: turnOffAutoRotate is read from the key
        // "TurnOffScreenAutoRotate".
        turnOffAutoRotate = preferences.getBoolean("TurnOffScreenAutoRotate", false);

        // getting Battery Percentage. Unlock and screen off carry no level, so those read the
        // sticky battery state, as UBSPOptimizer does.
        Intent batteryIntent = intent.hasExtra("level") ? intent
                : context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Example: a screen-off intent has no "level" extra, so the sticky battery state is read.
        // With level 80 and scale 100 there, batteryPercent becomes 80.0.
        batteryLevel = batteryIntent == null ? 0 : batteryIntent.getIntExtra("level", 0);
        // With no battery state at all, both values are 0. In that case 0/0 gives a NaN
        // float, every comparison below is false, and no brightness or ringer change happens.
        batteryScale = batteryIntent == null ? 0 : batteryIntent.getIntExtra("scale", 0);
        // The cast to float before dividing matters. Integer division of 45 by 100 would give 0,
        // while this gives 0.45 and then 45.0.
        batteryPercent = ((float) batteryLevel / batteryScale) * 100;

        // Runs before any action check, so it happens on every broadcast type. It only proceeds
        // when the permissions are lacking and the service is found running.
        if ((permissionChecker.lacksPermissions(phonePermissions)) && isServiceRunning(UBSPOptimizer.class,context))
            context.stopService(new Intent(context,UBSPOptimizer.class));

        // Only from API 23 (M) can the write-settings grant be missing at run time, so only this
        // branch checks it. The else branch runs the same kinds of actions without that check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // When the grant is missing, none of the three action blocks runs. That includes the
            // Wi-Fi, Bluetooth and sound steps, which write no system setting themselves.
            if (Settings.System.canWrite(context)) {

                // Battery broadcasts arrive often. Each one that passes the checks writes
                // brightness again, replacing any manual change made since the previous one.
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

                    // On this branch, brightness follows battery changes only while the screen is
                    // interactive. The pre-23 battery block has no screenOn test.
                    if (screenOn && smartBrightness){

                        // The modes are checked in order: autoMode, then dayMode, then nightMode,
                        // and the first one set wins. With none of them set, brightness is left
                        // alone.
                        if (autoMode){

                            // Day time
                            if (isDayHours()){

                                // The else-if branches below belong to this chain despite their
                                // indentation. Values are on the 0–255 scale of SCREEN_BRIGHTNESS.
                                // Example: level 55 of 100 gives 55.0, which fails the 70 test,
                                // matches the 50–69 band and writes 90.
                                if (batteryPercent >= 70)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 110);

                            else if (batteryPercent >= 50 && batteryPercent <= 69)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                            else if (batteryPercent >= 20 && batteryPercent <= 49)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 70);

                            else if (batteryPercent >= 10 && batteryPercent <= 19)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                            else if (batteryPercent <= 9)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);

                            }

                            // Night time
                            else if (isNightHours()){

                                // For each battery band, the night value is lower than the day
                                // value. Example: 55.0 writes 65 here, against 90 in the day
                                // table.
                                if (batteryPercent >= 70)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 80);

                                else if (batteryPercent >= 50 && batteryPercent <= 69)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 65);

                                else if (batteryPercent >= 20 && batteryPercent <= 49)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                                else if (batteryPercent >= 10 && batteryPercent <= 19)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 35);

                                else if (batteryPercent <= 9)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 20);

                            }

                        }

                        // If Day Mode
                        else if (dayMode){

                            // Same bands and values as the daytime auto table, but applied at any
                            // hour.
                            if (batteryPercent >= 70)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 110);

                            else if (batteryPercent >= 50 && batteryPercent <= 69)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                            else if (batteryPercent >= 20 && batteryPercent <= 49)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 70);

                            else if (batteryPercent >= 10 && batteryPercent <= 19)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                            else if (batteryPercent <= 9)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);

                        }

                        // If Night Mode
                        else if (nightMode){

                            // Same bands and values as the nighttime auto table, but applied at
                            // any hour.
                            if (batteryPercent >= 70)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 80);

                            else if (batteryPercent >= 50 && batteryPercent <= 69)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 65);

                            else if (batteryPercent >= 20 && batteryPercent <= 49)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                            else if (batteryPercent >= 10 && batteryPercent <= 19)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 35);

                            else if (batteryPercent <= 9)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 20);

                        }

                    }

                    // Ringer changes depend only on extraOptimization and their own switches. They
                    // do not depend on smartBrightness or on screen state.
                    if (extraOptimization){

                        if (silentMode){

                            // This uses exact float equality, so only a computed 10.0 matches,
                            // such as level 10 of 100 or level 5 of 50. A value of 9.0 or 12.0
                            // leaves the ringer unchanged. The current-mode test stops repeated
                            // broadcasts at the same level from setting it again.
                            if ((batteryPercent == 10) && (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {

                                try {
                                    // setRingerMode can throw SecurityException, for example when
                                    // switching to silent needs Do Not Disturb access. The catch
                                    // only logs, so the rest of the broadcast handling continues.
                                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                }catch (SecurityException e){
                                    Log.e("error", "Device not allow us to change volume settings");
                                }

                            }

                        }

                            // This is a separate if, so it runs even when silentMode is also on.
                            // At 11.0 it restores the normal ringer, one point above the value
                            // that silences it.
                            if (normalMode){

                                // Example: level 11 of 100 gives 11.0. That sets normal mode if
                                // the ringer is currently silent or vibrate.
                                if ((batteryPercent == 11) && (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)) {

                                    try {
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                    }catch (SecurityException e){
                                        Log.e("error", "Device not allow us to change volume settings");
                                    }

                                }

                            }

                    }


                } // End of Battery Changed Action

                // If user present the screen
                if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) && screenOn) {

                    // This block runs only for an unlock broadcast that arrived while the screen
                    // was sampled as interactive.
                    if (smartWifi){

                        // Only turns Wi-Fi on. Turning it off is handled in the screen-off block
                        // under turnOffWifi.
                        if (turnOnWifi && (!wifiManager.isWifiEnabled()))
                            wifiManager.setWifiEnabled(true);

                    }

                    // Same mode order and brightness tables as the battery block, applied once at
                    // unlock. The action test has already required screenOn, so no extra test is
                    // needed here.
                    if (smartBrightness){

                        if (autoMode){

                            // Day time
                            if (isDayHours()){

                                if (batteryPercent >= 70)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 110);

                                else if (batteryPercent >= 50 && batteryPercent <= 69)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                                else if (batteryPercent >= 20 && batteryPercent <= 49)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 70);

                                else if (batteryPercent >= 10 && batteryPercent <= 19)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                                else if (batteryPercent <= 9)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);

                            }

                            // Night time
                            else if (isNightHours()){

                                if (batteryPercent >= 70)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 80);

                                else if (batteryPercent >= 50 && batteryPercent <= 69)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 65);

                                else if (batteryPercent >= 20 && batteryPercent <= 49)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                                else if (batteryPercent >= 10 && batteryPercent <= 19)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 35);

                                else if (batteryPercent <= 9)
                                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 20);

                            }

                        }

                        // If Day Mode
                        else if (dayMode){

                            if (batteryPercent >= 70)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 110);

                            else if (batteryPercent >= 50 && batteryPercent <= 69)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                            else if (batteryPercent >= 20 && batteryPercent <= 49)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 70);

                            else if (batteryPercent >= 10 && batteryPercent <= 19)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                            else if (batteryPercent <= 9)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);

                        }

                        // If Night Mode
                        else if (nightMode){

                            if (batteryPercent >= 70)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 80);

                            else if (batteryPercent >= 50 && batteryPercent <= 69)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 65);

                            else if (batteryPercent >= 20 && batteryPercent <= 49)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                            else if (batteryPercent >= 10 && batteryPercent <= 19)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 35);

                            else if (batteryPercent <= 9)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 20);

                        }
                    }

                    // At unlock only the Bluetooth-on step exists. The matching off step is in the
                    // screen-off block.
                    if (extraOptimization){

                        if(turnOnBluetooth){

                                // A null adapter means the device has no Bluetooth, so the step is
                                // skipped. An adapter that is already on is left as it is.
                                if ((bluetoothAdapter != null) && (!bluetoothAdapter.isEnabled()))
                                    bluetoothAdapter.enable();

                        }

                    }

                } // End of User Present Action

                // If screen off
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && audioManager.getMode()!= AudioManager.MODE_IN_CALL && !screenOn) {

                    // Reached only for a screen-off broadcast while getMode reports no call in
                    // progress and the screen was sampled as non-interactive.
                    if (smartWifi) {

                        if (turnOffWifi) {

                            // With wifiProtection on, Wi-Fi stays on while it is the connected
                            // active network. Example: at screen off with a Wi-Fi connection,
                            // onWifi is true and nothing is disabled.
                            if (wifiProtection) {

                                if (!onWifi) {

                                    if (wifiManager.isWifiEnabled())
                                        wifiManager.setWifiEnabled(false);

                                }

                            } else {

                                // Without wifiProtection, Wi-Fi is disabled whenever it is
                                // enabled, even if it is connected.
                                if (wifiManager.isWifiEnabled())
                                    wifiManager.setWifiEnabled(false);

                            }
                        }
                    }

                    // Each stream is muted inside its own try, so a failure on the system stream
                    // does not stop the notification stream from being muted.
                    if (smartSound){

                        if (muteSystemSound){

                            try {
                                // Mutes the stream with no UI flags. On this path the muting is
                                // done through adjustStreamVolume rather than setStreamMute.
                                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                            }catch (SecurityException e){
                                Log.e("error", "Device not allow us to change volume settings");
                            }

                        }

                        if (muteNotificationSound){

                            try {
                                // Same call as for the system stream, applied to the notification
                                // stream, with the same logging on SecurityException.
                                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                            }catch (SecurityException e){
                                Log.e("error", "Device not allow us to change volume settings");
                            }

                        }

                    }

                    // Auto-rotate and Bluetooth-off run only with extraOptimization on, and each
                    // also needs its own switch.
                    if (extraOptimization){

                        // This sits inside the canWrite check, which the system-settings write in
                        // setAutoRotate needs.
                        if (turnOffAutoRotate)
                            setAutoRotate(context,false);

                        if (turnOffBluetooth){

                            // Disables Bluetooth only when it is currently enabled. Devices
                            // without an adapter skip this step.
                            if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled()))
                                bluetoothAdapter.disable();

                        }

                    }

                }

            } // End of canWrite

        } // End of SDK 23

        else { // SDK below 23

            // Before API 23 there is no canWrite check. Brightness follows battery changes
            // whenever smartBrightness is on, whatever the screen state.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

                if (smartBrightness){

                    // Same mode order and brightness tables as the API 23 branch.
                    if (autoMode){

                        // Day time
                        if (isDayHours()){

                            if (batteryPercent >= 70)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 110);

                            else if (batteryPercent >= 50 && batteryPercent <= 69)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                            else if (batteryPercent >= 20 && batteryPercent <= 49)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 70);

                            else if (batteryPercent >= 10 && batteryPercent <= 19)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                            else if (batteryPercent <= 9)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);

                        }

                        // Night time
                        else if (isNightHours()){

                            if (batteryPercent >= 70)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 80);

                            else if (batteryPercent >= 50 && batteryPercent <= 69)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 65);

                            else if (batteryPercent >= 20 && batteryPercent <= 49)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                            else if (batteryPercent >= 10 && batteryPercent <= 19)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 35);

                            else if (batteryPercent <= 9)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 20);

                        }

                    }

                    // If Day Mode
                    else if (dayMode){

                        if (batteryPercent >= 70)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 110);

                        else if (batteryPercent >= 50 && batteryPercent <= 69)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                        else if (batteryPercent >= 20 && batteryPercent <= 49)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 70);

                        else if (batteryPercent >= 10 && batteryPercent <= 19)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                        else if (batteryPercent <= 9)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);

                    }

                    // If Night Mode
                    else if (nightMode){

                        if (batteryPercent >= 70)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 80);

                        else if (batteryPercent >= 50 && batteryPercent <= 69)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 65);

                        else if (batteryPercent >= 20 && batteryPercent <= 49)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                        else if (batteryPercent >= 10 && batteryPercent <= 19)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 35);

                        else if (batteryPercent <= 9)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 20);

                    }

                }

                // Same exact-percentage ringer rule as the API 23 branch: silent at 10.0 and
                // normal at 11.0, each guarded by a current-mode test.
                if (extraOptimization){

                    if (silentMode){

                        if ((batteryPercent == 10) && (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {

                            try {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            }catch (SecurityException e){
                                Log.e("error", "Device not allow us to change volume settings");
                            }

                        }

                    }

                    // Independent of silentMode, as on the API 23 branch. It matches only a
                    // computed 11.0.
                    if (normalMode){

                        if ((batteryPercent == 11) && (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)) {

                            try {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            }catch (SecurityException e){
                                Log.e("error", "Device not allow us to change volume settings");
                            }

                        }

                    }

                }

            }

            // If user present the screen
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) && screenOn){

                // The order here is brightness, then Wi-Fi, then Bluetooth, while the API 23
                // branch turns Wi-Fi on before setting brightness. The steps share no state, so
                // the order does not change the result.
                if (smartBrightness){

                    if (autoMode){

                        // Day time
                        if (isDayHours()){

                            if (batteryPercent >= 70)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 110);

                            else if (batteryPercent >= 50 && batteryPercent <= 69)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                            else if (batteryPercent >= 20 && batteryPercent <= 49)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 70);

                            else if (batteryPercent >= 10 && batteryPercent <= 19)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                            else if (batteryPercent <= 9)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);

                        }

                        // Night time
                        else if (isNightHours()){

                            if (batteryPercent >= 70)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 80);

                            else if (batteryPercent >= 50 && batteryPercent <= 69)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 65);

                            else if (batteryPercent >= 20 && batteryPercent <= 49)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                            else if (batteryPercent >= 10 && batteryPercent <= 19)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 35);

                            else if (batteryPercent <= 9)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 20);

                        }

                    }

                    // If Day Mode
                    else if (dayMode){

                        if (batteryPercent >= 70)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 110);

                        else if (batteryPercent >= 50 && batteryPercent <= 69)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 90);

                        else if (batteryPercent >= 20 && batteryPercent <= 49)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 70);

                        else if (batteryPercent >= 10 && batteryPercent <= 19)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                        else if (batteryPercent <= 9)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 30);

                    }

                    // If Night Mode
                    else if (nightMode){

                        if (batteryPercent >= 70)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 80);

                        else if (batteryPercent >= 50 && batteryPercent <= 69)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 65);

                        else if (batteryPercent >= 20 && batteryPercent <= 49)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 50);

                        else if (batteryPercent >= 10 && batteryPercent <= 19)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 35);

                        else if (batteryPercent <= 9)
                            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 20);

                    }

                }

                // Turns Wi-Fi on at unlock only when it is currently off. The off step is in the
                // screen-off block below.
                if (smartWifi){

                    if (turnOnWifi && (!wifiManager.isWifiEnabled()))
                        wifiManager.setWifiEnabled(true);

                }

                // Bluetooth is turned on only with both extraOptimization and turnOnBluetooth on,
                // and only when an adapter exists.
                if (extraOptimization){

                    if(turnOnBluetooth){

                        if ((bluetoothAdapter != null) && (!bluetoothAdapter.isEnabled()))
                            bluetoothAdapter.enable();

                    }

                }

            } // End of Present Action

            // If screen off
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && audioManager.getMode()!= AudioManager.MODE_IN_CALL && !screenOn) {

                // Same Wi-Fi rules as the API 23 branch: wifiProtection keeps a connected Wi-Fi
                // on, and otherwise Wi-Fi is turned off.
                if (smartWifi) {

                    if (turnOffWifi) {

                        if (wifiProtection) {

                            // Example: on mobile data only, onWifi is false, so an enabled Wi-Fi
                            // is turned off here.
                            if (!onWifi) {

                                if (wifiManager.isWifiEnabled())
                                    wifiManager.setWifiEnabled(false);

                            }

                        } else {

                            if (wifiManager.isWifiEnabled())
                                wifiManager.setWifiEnabled(false);

                        }
                    }
                }

                // ADJUST_MUTE exists only from API 23, so this branch mutes streams with
                // setStreamMute instead of adjustStreamVolume.
                if (smartSound){

                    if (muteSystemSound){

                        try {
                            // A SecurityException is logged and ignored, so the notification
                            // stream below is still processed.
                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM,true);
                        }catch (SecurityException e){
                            Log.e("error", "Device not allow us to change volume settings");
                        }

                    }

                    if (muteNotificationSound){

                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION,true);
                        }catch (SecurityException e){
                            Log.e("error", "Device not allow us to change volume settings");
                        }

                    }

                }

                // Same extraOptimization steps as the API 23 branch, each under its own switch.
                if (extraOptimization){

                    // Called here without a canWrite test, because that check exists only from API
                    // 23.
                    if (turnOffAutoRotate)
                        setAutoRotate(context,false);

                    if (turnOffBluetooth){

                        // Checks for null and for the current state before disabling, as the API
                        // 23 branch does.
                        if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled()))
                            bluetoothAdapter.disable();

                    }

                }

            }

        }

    } // End of onReceive


}
