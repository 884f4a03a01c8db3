/*
 * Runs the charger-plug receiver end to end. Each test commits switches to the shared preferences,
 * calls boot(), then calls plug(true) and plug(false), and checks the device state that
 * Robolectric shadows report afterwards. Changes that go through root (mobile data, location, NFC)
 * are checked by the commands recorded in suLog(), and governor changes by the cpu() file values.
 * The value plug returns is also checked for action names such as LightningChargeActivate, so both
 * the path taken and its effect are pinned down.
 */
package app.power.processor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNfcAdapter;

import exa.pro.ubs.r.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plug receiver, as UBSPOptimizer registers it after boot. */
public class PowerStateReceiverTest extends AppTestCase {

    @Before
    public void granted() {
        // Granted before every test because, as BootUpReceiverTest shows, boot starts nothing
        // without READ_PHONE_STATE.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void powerChargingTurnsOffAndMutesOnPlugInAndGivesBackOnUnplug() throws Exception {
        // PowerCharging is the master switch and the PC keys pick what it changes. SmartWifi with
        // TurnOnWifi is stored as well, and with both set the test expects Wi-Fi back on after the
        // unplug.
        prefs().edit().putBoolean("PowerCharging", true).putBoolean("PCTurnOffWifi", true)
                .putBoolean("PCMuteSystemSound", true).putBoolean("PCMuteMusic", true)
                .putBoolean("SmartWifi", true).putBoolean("TurnOnWifi", true).commit();
        boot();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        plug(true);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // The alarm stream must stay unmuted because only the system and music streams were
        // chosen.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_ALARM));
        plug(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Wi-Fi was seen off while plugged in, so being on here shows the unplug gave it back.
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void lightningChargeHoldsPowerSaveWhileChargingAndGivesBackTheCoreMode() throws Exception {
        // PerformanceMode is the stored core mode that must come back once charging ends.
        prefs().edit().putBoolean("LightningCharge", true).putBoolean("PerformanceMode", true).commit();
        boot();
        assertTrue(plug(true).contains("LightningChargeActivate"));
        // While plugged in, the governor is held at powersave even though performance is the
        // stored mode.
        assertEquals("powersave", cpu("scaling_governor"));
        assertTrue(plug(false).contains("LightningChargeDeactivate"));
        assertEquals("performance", cpu("scaling_governor"));
    }

    @Test
    public void powerChargingSendsTheRootCommandForMobileData() throws Exception {
        prefs().edit().putBoolean("PowerCharging", true).putBoolean("PCTurnOffMobileData", true).commit();
        boot();
        assertTrue(plug(true).contains("TurnOffMobileData"));
        // Mobile data goes through the root shell, so it shows in suLog rather than in a shadow.
        assertTrue(suLog().contains("svc data disable"));
    }

    @Test
    public void powerChargingTurnsLocationOffThroughRoot() throws Exception {
        // GPS is marked enabled first so that there is a provider for the plug-in to turn off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs().edit().putBoolean("PowerCharging", true).putBoolean("PCTurnOffGPS", true).commit();
        boot();
        assertTrue(plug(true).contains("TurnOffGPS"));
        assertTrue(suLog().contains("settings put secure location_providers_allowed -gps"));
        // The plug-in sends only the removing command and never the adding one.
        assertFalse(suLog().contains("settings put secure location_providers_allowed +gps"));
    }

    @Test
    public void lightningChargeLeavesAGovernorItDoesNotKnowAlone() throws Exception {
        // The phone offers only schedutil, which no mode maps to, and it is also the current
        // governor.
        setCpu("scaling_available_governors", "schedutil");
        setCpu("scaling_governor", "schedutil");
        prefs().edit().putBoolean("LightningCharge", true).putBoolean("PowerSaveMode", true).commit();
        boot();
        assertTrue(plug(true).contains("LightningChargeActivate"));
        assertTrue(plug(false).contains("LightningChargeDeactivate"));
        // After the unplug with PowerSaveMode stored, the governor is left at schedutil.
        assertEquals("schedutil", cpu("scaling_governor"));
        // A second cycle with performance stored must leave schedutil too. The receiver is still
        // in place from the earlier boot, so no new boot is needed.
        prefs().edit().putBoolean("PowerSaveMode", false).putBoolean("PerformanceMode", true).commit();
        plug(true);
        assertTrue(plug(false).contains("LightningChargeDeactivate"));
        assertEquals("schedutil", cpu("scaling_governor"));
    }

    @Test
    public void powerChargingTurnsNfcOffThroughRoot() throws Exception {
        // Both the package feature and the shadow's hardware flag are set so that NFC reads as
        // present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        prefs().edit().putBoolean("PowerCharging", true).putBoolean("PCTurnOffNFC", true).commit();
        boot();
        assertTrue(plug(true).contains("TurnOffNFC"));
        // The expected root command is matched as an exact string in the log.
        assertTrue(suLog().contains("service call nfc 5"));
    }
}
