/*
 * Drives the battery and screen receivers through the AppTestCase helpers: each test stores its
 * flags through prefs() with commit(), so they are written before boot() and before any event
 * arrives. It then sends battery levels, hours and screen changes and checks the brightness,
 * Wi-Fi, stream mute or ringer state that results.
 */
package app.power.processor;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import exa.pro.ubs.r.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The battery and screen receivers, as UBSPOptimizer registers them after boot. */
public class PowerStateReceiver2Test extends AppTestCase {
    private WifiManager wifi;
    private AudioManager audio;

    @Before
    public void granted() {
        // Granted before every test, so phone-state checks such as the one in
        // SmartSyncProcessor_Disable.onReceive take the path that keeps UBSPOptimizer running.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reads the system brightness setting; it throws when the setting has never been written.
     */
    private int brightness() throws Settings.SettingNotFoundException {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    /**
     * At hour 10 with 60% battery the expected brightness is 90; at hour 22 with 15% it is 35, so
     * both inputs change the value.
     */
    @Test
    public void smartBrightnessInAutoModeFollowsTheBatteryAndTheHour() throws Exception {
        prefs().edit().putBoolean("SmartBrightness", true).putBoolean("AutoMode", true).commit();
        boot();
        atHour(10);
        battery(60, 0);
        assertEquals(90, brightness());
        atHour(22);
        battery(15, 0);
        assertEquals(35, brightness());
    }

    /**
     * The level of 90 arrives while the screen is off and the brightness is then forced to 200;
     * after unlock the test expects 110, the value worked out from that earlier battery report
     * rather than the forced one.
     */
    @Test
    public void smartBrightnessAtUnlockReadsTheStickyBatteryState() throws Exception {
        prefs().edit().putBoolean("SmartBrightness", true).putBoolean("AutoMode", true).commit();
        boot();
        atHour(10);
        screen(false);
        battery(90, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        screen(true);
        assertEquals(110, brightness());
    }

    @Test
    public void smartWifiTurnsWifiOffAtScreenOffAndOnAtUnlock() throws Exception {
        prefs().edit().putBoolean("SmartWifi", true).putBoolean("TurnOffWifi", true)
                .putBoolean("TurnOnWifi", true).commit();
        boot();
        screen(false);
        assertFalse(wifi.isWifiEnabled());
        screen(true);
        assertTrue(wifi.isWifiEnabled());
    }

    /**
     * The active network is a connected Wi-Fi, so screen-off leaves Wi-Fi enabled even though
     * TurnOffWifi is set.
     */
    @Test
    public void wifiProtectionKeepsAConnectedWifiOn() throws Exception {
        prefs().edit().putBoolean("SmartWifi", true).putBoolean("TurnOffWifi", true)
                .putBoolean("WifiProtection", true).commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        boot();
        screen(false);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void smartSoundMutesAtScreenOffAndSoundStateProcessorGivesBackAtUnlock() throws Exception {
        prefs().edit().putBoolean("SmartSound", true).putBoolean("MuteSystemSound", true)
                .putBoolean("MuteNotificationSound", true).commit();
        boot();
        screen(false);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        // The music stream stays unmuted, showing that only the two chosen streams are touched.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        screen(true);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
    }

    /**
     * The levels 9, 10 and 11 are sent in turn: the ringer stays normal at 9, is silent after 10
     * and is normal again after 11.
     */
    @Test
    public void extraOptimizationSilencesTheRingerAtExactlyTenAndRestoresItAtEleven() throws Exception {
        prefs().edit().putBoolean("ExtraOptimization", true).putBoolean("SilentMode", true)
                .putBoolean("NormalMode", true).commit();
        boot();
        battery(9, 0);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        battery(10, 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        battery(11, 0);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
