/*
 * Tests the Extra Optimization screen, whose flipper shows child 1 when root is available and
 * child 0 when it is denied. Each child has its own master and option switches: switch001,
 * switch002 and switch006 on child 1, switch1 and switch6 on child 0. Battery level decides the
 * preset the master switch applies: at 8 percent a silent ringer, no auto-rotate and airplane mode
 * through root; at 50 percent the normal ringer. Further tests cover root gained while the screen
 * is open, the rotate option at screen-off, NFC commands, and the AUTO_PILOT confirmation.
 */
package exa.pro.powersaver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExtraOptimizationFragmentTest extends AppTestCase {
    /** Opens Extra Optimization from its dashboard card, as the user does. */
    private ViewFlipper openScreen() {
        open(R.id.extraOptimizationCard);
        assertTrue(shown() instanceof ExtraOptimizationFragment);
        return (ViewFlipper) main.findViewById(R.id.viewFlipper);
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void withRootTheMasterSwitchAppliesThePresetForALowBattery() throws Exception {
        // Eight percent with no charger selects the low-battery preset.
        battery(8, 0);
        assertEquals(1, openScreen().getDisplayedChild());
        turn(R.id.switch001, true);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        // Auto-rotate is read back as 0 from system settings.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        // The preset stores all six keys as true, both airplane keys included.
        for (String key : new String[]{"ExtraOptimization", "SilentMode", "NormalMode", "TurnOffScreenAutoRotate",
                "TurnOnAirplaneMode", "TurnOffAirplaneMode"}) {
            assertTrue(key, prefs().getBoolean(key, false));
        }
        assertTrue(suLog().contains("settings put global airplane_mode_on 1"));
    }

    @Test
    public void withoutRootTheBasicMasterSwitchSetsTheNormalRingerForAFullBattery() throws Exception {
        denyRoot();
        // The ringer starts silent so that the change to normal can be seen.
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        battery(50, 0);
        assertEquals(0, openScreen().getDisplayedChild());
        turn(R.id.switch1, true);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertTrue(prefs().getBoolean("ExtraOptimization", false));
        assertTrue(prefs().getBoolean("NormalMode", false));
        // The basic page sends no root commands at all.
        assertTrue(suLog().isEmpty());
    }

    @Test
    public void rootGainedWhileOpenStaysOnTheRootPageAfterwards() throws Exception {
        denyRoot();
        assertEquals(0, openScreen().getDisplayedChild());
        grantRoot();
        // Once root is granted, leaving and returning shows the root page. The second round checks
        // that it stays there.
        leaveAndReturn();
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.viewFlipper)).getDisplayedChild());
        leaveAndReturn();
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }

    @Test
    public void turningTheRotateOptionOffLeavesRotationAloneAtScreenOff() throws Exception {
        prefs().edit().putBoolean("ExtraOptimization", true).putBoolean("TurnOffScreenAutoRotate", true).commit();
        battery(50, 0);
        openScreen();
        // Unchecking stores false and leaves rotation at 1. After boot and screen-off it is still
        // 1, so the stored choice is honoured later.
        turn(R.id.switch006, false);
        assertFalse(prefs().getBoolean("TurnOffScreenAutoRotate", true));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        boot();
        screen(false);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void withoutRootTurningTheBasicRotateOptionOffIsStored() throws Exception {
        denyRoot();
        prefs().edit().putBoolean("ExtraOptimization", true).putBoolean("TurnOffScreenAutoRotate", true).commit();
        battery(50, 0);
        assertEquals(0, openScreen().getDisplayedChild());
        turn(R.id.switch6, false);
        assertFalse(prefs().getBoolean("TurnOffScreenAutoRotate", true));
    }

    @Test
    public void switchedOnWithNfcOffChosenItSendsNoNfcOnCommand() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        prefs().edit().putBoolean("TurnOffNFC", true).commit();
        battery(50, 0);
        openScreen();
        NfcAdapter nfc = ((NfcManager) app.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
        // NFC is already off when the master switch goes on with TurnOffNFC chosen, and the
        // asserted command must not be sent.
        shadowOf(nfc).setEnabled(false);
        turn(R.id.switch001, true);
        assertTrue(prefs().getBoolean("ExtraOptimization", false));
        assertFalse(suLog().contains("service call nfc 6"));
    }

    @Test
    public void underAutoPilotAnUncheckAsksNoKeepsTheSwitchYesClearsTheAutoPilot() throws Exception {
        // With AUTO_PILOT stored, unchecking an option opens a confirmation dialog first.
        prefs().edit().putBoolean("AUTO_PILOT", true).putBoolean("SilentMode", true).commit();
        battery(50, 0);
        openScreen();
        Switch silent = (Switch) main.findViewById(R.id.switch002);
        turn(R.id.switch002, false);
        // Answering no keeps the switch checked and SilentMode stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(silent.isChecked());
        assertTrue(prefs().getBoolean("SilentMode", false));
        turn(R.id.switch002, false);
        // Answering yes unchecks the switch, clears SilentMode and turns AUTO_PILOT off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(silent.isChecked());
        assertFalse(prefs().getBoolean("SilentMode", true));
        assertFalse(prefs().getBoolean("AUTO_PILOT", true));
    }
}
