/*
 * Drives the charging optimization screen through MainUI and checks how its switches map to
 * GlobalPreferences keys and to device effects. The sub-switches store PCTurnOffWifi and
 * PCMuteSystemSound at once, while the effects are checked only after the master switch
 * (PowerCharging) is on. A choice made while unplugged is expected to act after boot and a plug-in
 * event. Other tests cover the root and non-root pages of its ViewFlipper, a confirm dialog under
 * AUTO_PILOT, and a double tap on the card.
 */
package exa.pro.powersaver;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import exa.pro.ubs.r.AppTestCase;
import exa.pro.ubs.r.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PowerChargingFragmentTest extends AppTestCase {

    @Test
    public void pluggedInTheMasterSwitchTurnsOffTheChosenOnes() throws Exception {
        // Battery at 60% on USB is sent before opening, so the screen reads a plugged-in state.
        battery(60, BatteryManager.BATTERY_PLUGGED_USB);
        open(R.id.chargingOptimizeCard, R.id.cardView);
        assertTrue(shown() instanceof PowerChargingFragment);
        turn(R.id.switch002, true);
        turn(R.id.switch005, true);
        assertTrue(prefs().getBoolean("PCTurnOffWifi", false));
        assertTrue(prefs().getBoolean("PCMuteSystemSound", false));
        // With the master switch on while plugged in, only the chosen effects appear: Wi-Fi off
        // and system sound muted, with music left unmuted and PCMuteMusic false.
        turn(R.id.switch001, true);
        assertTrue(prefs().getBoolean("PowerCharging", false));
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(prefs().getBoolean("PCMuteMusic", false));
    }

    @Test
    public void aSoundChoiceMadeUnpluggedIsKeptAndActsAtPlugIn() throws Exception {
        battery(60, 0);
        open(R.id.chargingOptimizeCard, R.id.cardView);
        turn(R.id.switch002, true);
        turn(R.id.switch001, true);
        turn(R.id.switch005, true);
        assertTrue(prefs().getBoolean("PCMuteSystemSound", false));
        // While unplugged nothing is checked yet; boot() starts the app's services and plug(true)
        // sends the AC power-connected broadcast that they must answer with the stored mute.
        boot();
        plug(true);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void rootGainedWhileOpenStaysOnTheRootPageAfterwards() throws Exception {
        denyRoot();
        open(R.id.chargingOptimizeCard, R.id.cardView);
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.viewFlipper);
        // Page 0 is the page shown without root, and page 1 is the root page.
        assertEquals(0, flipper.getDisplayedChild());
        grantRoot();
        // Root granted while the screen is open shows only after a pause and resume, and the
        // second round checks that the page does not fall back to 0.
        leaveAndReturn();
        assertEquals(1, flipper.getDisplayedChild());
        leaveAndReturn();
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void afterYesInTheWifiDialogTheNextUncheckAsksNoMore() {
        // AUTO_PILOT on with two options stored makes unchecking Wi-Fi ask first, so the key stays
        // true until the positive button is clicked.
        prefs().edit().putBoolean("AUTO_PILOT", true).putBoolean("PCTurnOffWifi", true)
                .putBoolean("PCMuteMusic", true).commit();
        open(R.id.chargingOptimizeCard, R.id.cardView);
        turn(R.id.switch002, false);
        assertTrue(prefs().getBoolean("PCTurnOffWifi", false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(prefs().getBoolean("PCTurnOffWifi", true));
        // Answering yes also clears AUTO_PILOT, which is why unchecking switch008 afterwards
        // stores PCMuteMusic false straight away with no dialog.
        assertFalse(prefs().getBoolean("AUTO_PILOT", true));
        turn(R.id.switch008, false);
        assertFalse(prefs().getBoolean("PCMuteMusic", true));
    }

    @Test
    public void aDoubleTapOnTheCardOpensThePowerChargingScreen() {
        open(R.id.chargingOptimizeCard);
        // Two clicks before settle() must still leave a PowerChargingFragment in the holder.
        doubleTap(R.id.cardView);
        assertTrue(shown() instanceof PowerChargingFragment);
    }
}
