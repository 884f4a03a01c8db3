/*
 * Tests the optimizer service's start and stop. granted() gives every test READ_PHONE_STATE and a
 * stored PerformanceMode, so a start that applies the stored core mode shows as the performance
 * governor. The tests vary what the start sees: the files directory, a userspace-only phone, a
 * package-replaced broadcast, a charger, a low battery, and Smart Sync switched on before the
 * service is built and destroyed directly.
 */
package exa.pro.core;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import app.power.processor.SmartSyncProcessor_Enable;
import exa.pro.ubs.r.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UBSPOptimizerTest extends AppTestCase {

    @Before
    public void granted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        prefs().edit().putBoolean("PerformanceMode", true).commit();
    }

    @Test
    public void startInstallsTheToolsAndAppliesTheStoredCoreMode() throws Exception {
        boot();
        // Both helper files must exist as regular files in the app's files directory after boot.
        assertTrue(new File(app.getFilesDir(), "optimize.sh").isFile());
        assertTrue(new File(app.getFilesDir(), "fstrim").isFile());
        assertEquals("performance", cpu("scaling_governor"));
        assertTrue(prefs().getBoolean("NonSystemDefault", false));
    }

    @Test
    public void withOnlyUserspaceAndNoFrequencyReadTheStartLeavesTheGovernorAlone() throws Exception {
        setCpu("scaling_available_governors", "userspace");
        setCpu("scaling_max_freq", "");
        boot();
        // running is set even though the governor is left alone, so the start itself completed.
        assertTrue(UBSPOptimizer.running);
        assertEquals("interactive", cpu("scaling_governor"));
    }

    @Test
    public void afterAnUpdateTheStartupPassIsSkippedOnce() throws Exception {
        // The package-replaced broadcast starts only the optimizer. The governor stays interactive
        // despite PerformanceMode, and ShouldDisableStartupInitialize ends false, so only this one
        // start skips the pass.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("UBSPOptimizer"), runStartedServices());
        assertEquals("interactive", cpu("scaling_governor"));
        assertFalse(prefs().getBoolean("ShouldDisableStartupInitialize", true));
    }

    @Test
    public void startedWhileChargingAppliesThePowerChargingChoices() throws Exception {
        prefs().edit().putBoolean("PowerCharging", true).putBoolean("PCTurnOffWifi", true)
                .putBoolean("PCTurnOffMobileData", true).commit();
        // USB power at start makes the service apply the PowerCharging choices without any plug
        // event.
        battery(60, BatteryManager.BATTERY_PLUGGED_USB);
        boot();
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertTrue(suLog().contains("svc data disable"));
    }

    @Test
    public void startedOnALowBatteryAppliesTheExtraOptimizationChoices() throws Exception {
        prefs().edit().putBoolean("ExtraOptimization", true).putBoolean("SilentMode", true)
                .putBoolean("TurnOnAirplaneMode", true).commit();
        // Eight percent counts as a low battery for the Extra Optimization choices.
        battery(8, 0);
        boot();
        assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        assertTrue(suLog().contains("settings put global airplane_mode_on 1"));
    }

    @Test
    public void stoppingWithSmartSyncSwitchedOnCancelsItsAlarms() throws Exception {
        prefs().edit().putBoolean("SmartSync", true).commit();
        // Smart Sync is marked on in both the main preferences and the SmartSyncSwitcher file
        // before the service exists.
        app.getSharedPreferences("SmartSyncSwitcher", Context.MODE_PRIVATE).edit().putBoolean("SmartSyncSwitcher", true).commit();
        // The service is built directly instead of through boot, and create alone must set running
        // and arm the enable alarm.
        ServiceController<UBSPOptimizer> optimizer = Robolectric.buildService(UBSPOptimizer.class).create();
        assertTrue(UBSPOptimizer.running);
        assertTrue(armed(SmartSyncProcessor_Enable.class, 1110999));
        // Destroying the service clears running and cancels the alarm.
        optimizer.destroy();
        assertFalse(UBSPOptimizer.running);
        assertFalse(armed(SmartSyncProcessor_Enable.class, 1110999));
    }
}
