/*
 * Opens each root-page Smart Settings card, turns on its switches, and checks both the
 * GlobalPreferences keys stored and what the app's receivers and services then do. boot() starts
 * the services, and screen(false) or plug(true) sends the event they react to, so each effect is
 * checked after boot and the event. Effects are read back from the Wi-Fi and audio managers,
 * system settings, scheduled alarms, the su log and the cpufreq files.
 */
package exa.pro.powersaver;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import app.power.processor.SmartSyncProcessor_Disable;
import app.power.processor.SmartSyncProcessor_Enable;
import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each Smart Settings screen stores its choices, and the background code acts on them. */
public class SmartSettingScreensTest extends AppTestCase {

    /**
     * Turns each switch on in order, settling after each one.
     */
    private void check(int... ids) {
        for (int id : ids) {
            turn(id, true);
        }
    }

    private boolean stored(String key) {
        return prefs().getBoolean(key, false);
    }

    @Test
    public void smartWifiTurnsWifiOffAtScreenOff() throws Exception {
        open(R.id.smartSettingsCard, R.id.cardView003);
        check(R.id.switch1, R.id.switch3);
        // switch1 and switch3 store SmartWifi and TurnOffWifi, while WifiProtection must stay
        // false.
        assertTrue(stored("SmartWifi") && stored("TurnOffWifi") && !stored("WifiProtection"));
        boot();
        screen(false);
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
    }

    @Test
    public void smartSyncStartsTheCycleAtTheChosenDelayAndStopsIt() throws Exception {
        // Sync starts on so that the feature can be seen turning it off.
        ContentResolver.setMasterSyncAutomatically(true);
        open(R.id.smartSettingsCard, R.id.cardView004);
        ((Spinner) main.findViewById(R.id.spinner2)).setSelection(1);
        check(R.id.switch1);
        assertEquals(1, prefs().getInt("SmartSyncTimer", 0));
        assertTrue(stored("SmartSync"));
        assertTrue(app.getSharedPreferences("SmartSyncSwitcher", Context.MODE_PRIVATE).getBoolean("SmartSyncSwitcher", false));
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        long wait = alarms.get(0).getTriggerAtMs() - System.currentTimeMillis();
        // The single alarm must fire more than 540000 and at most 600000 ms from now, that is,
        // nine to ten minutes ahead.
        assertTrue(wait > 540000 && wait <= 600000);
        turn(R.id.switch1, false);
        // Turning the switch off must cancel both one-shot alarms; armed() asks with
        // FLAG_NO_CREATE, which returns null once the PendingIntent is gone.
        assertFalse(armed(SmartSyncProcessor_Disable.class, 1110998));
        assertFalse(armed(SmartSyncProcessor_Enable.class, 1110999));
    }

    @Test
    public void smartSoundMutesTheChosenSoundsAtScreenOff() throws Exception {
        open(R.id.smartSettingsCard, R.id.cardView005);
        check(R.id.switch1, R.id.switch2);
        boot();
        screen(false);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        // With switch1 and switch2 on, system sound is muted while notification sound stays
        // unmuted.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void smartBrightnessSetsTheBrightnessFromTheBattery() throws Exception {
        atHour(10);
        battery(60, 0);
        open(R.id.smartSettingsCard, R.id.cardView006);
        check(R.id.switch1);
        // At hour 10 with 60% battery, auto mode gives brightness 90, the same value the
        // brightness screen's own test sees at noon.
        assertEquals(90, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertTrue(stored("SmartBrightness") && stored("AutoMode"));
    }

    @Test
    public void romOptimizeRunsTheScriptAndFstrimAtBoot() throws Exception {
        String files = app.getFilesDir().getPath();
        open(R.id.smartSettingsCard, R.id.cardView001);
        boot();
        // A boot before the switch is on must not run the script, so the lines found later come
        // from ROMOptimize.
        assertFalse(suLog().contains(files + "/optimize.sh"));
        check(R.id.switch1);
        assertTrue(stored("ROMOptimize"));
        boot();
        List<String> log = suLog();
        assertTrue(log.contains(files + "/optimize.sh"));
        // fstrim runs on /system, /cache and /data, each time from the app's files directory.
        assertTrue(log.contains(files + "/fstrim -v /system"));
        assertTrue(log.contains(files + "/fstrim -v /cache"));
        assertTrue(log.contains(files + "/fstrim -v /data"));
    }

    @Test
    public void lightningChargeHoldsPowerSaveWhilePluggedIn() throws Exception {
        open(R.id.smartSettingsCard, R.id.cardView002);
        check(R.id.switch1);
        assertTrue(stored("LightningCharge"));
        boot();
        plug(true);
        // The governor is read from cpu0's scaling_governor file, which AppTestCase resets before
        // each test.
        assertEquals("powersave", cpu("scaling_governor"));
    }
}
